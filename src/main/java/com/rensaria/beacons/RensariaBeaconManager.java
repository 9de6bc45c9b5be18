/*
 * Sets up and launches the beacon scanner: the constructor writes the organization id and API key
 * into the beacons preferences, and start then launches ScannerBLEService.
 */
package com.rensaria.beacons;

import android.content.Context;
import android.content.Intent;

import com.rensaria.beacons.factory.Factory;
import com.rensaria.beacons.services.ScannerBLEService;

public class RensariaBeaconManager {

	Context context;

	public RensariaBeaconManager(Context context, String organizationId, String apiKey) {
		this.context = context;
		// These writes happen in the constructor, so the keys are stored before start can run.
		Factory.getPrefsManager(context).setOrganizationId(organizationId);
		Factory.getPrefsManager(context).setApiKey(apiKey);
	}

	// Starts the scanner service, which reads the keys from the preferences
	public void start(Context context) {
		context.startService(new Intent(context, ScannerBLEService.class));
	}
}
