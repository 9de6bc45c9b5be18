/*
 * Receives a push message and hands its id, text and click-through URL to NotificationsManager for
 * display.
 */
package com.rensaria.pushnotifications.services;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.rensaria.pushnotifications.managers.NotificationsManager;

public class PushListenerService extends GcmListenerService {

	@Override
	public void onMessageReceived (String from, Bundle data) {
		
		// A missing id becomes 0; a non-numeric one throws NumberFormatException before any
		// notification is shown.
		long notificationId = Long.parseLong (data.getString ("notificationId", "0"));
		
		NotificationsManager.showNotification (this, notificationId, data.getString ("message"), data.getString ("clickThroughURL"));
	}
}
