/*
 * When the instance-ID token is refreshed, drops the stored token first and then runs registration
 * again from that cleared state.
 */
package com.rensaria.pushnotifications.services;

import com.rensaria.pushnotifications.managers.NotificationsManager;
import com.google.android.gms.iid.InstanceIDListenerService;

public class RefreshTokenService extends InstanceIDListenerService {

	@Override
	public void onTokenRefresh () {
		
		super.onTokenRefresh ();
		
		NotificationsManager.clearToken (this);
		NotificationsManager.registerIfNeeded (this);
	}
}
