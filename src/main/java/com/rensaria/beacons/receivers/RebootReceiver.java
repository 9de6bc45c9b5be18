/*
 * Whenever this receiver gets a broadcast, it reads the saved organization id and API key and, if
 * both are non-empty, creates a beacon manager with them and starts it.
 */
package com.rensaria.beacons.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rensaria.beacons.RensariaBeaconManager;
import com.rensaria.beacons.factory.Factory;
import com.rensaria.beacons.managers.PreferencesManager;

public class RebootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		PreferencesManager prefManager = Factory.getPrefsManager(context);
		String organizationId = prefManager.getOrganizationId();
		String apiKey = prefManager.getApiKey();

		// Only an empty string counts as missing here, because a null value also passes this
		// check.
		if (!"".equals(organizationId) && !"".equals(apiKey)) {
			RensariaBeaconManager bbManager = new RensariaBeaconManager(context, organizationId, apiKey);
			bbManager.start(context);
		}

	}

}
