/*
 * Starts beacon scanning for the app: initBeaconsSDK builds a RensariaBeaconManager with an
 * organization key and API secret, then starts it at once.
 */
package com.ralnelio.app.CasaAliaga.application;

import android.app.Application;

import com.rensaria.beacons.RensariaBeaconManager;

public class CasaAliagaApplication extends Application {

    // ---------------------------------- BEACONS ------------------------------------

    public void initBeaconsSDK() {
        RensariaBeaconManager bbBeaconManager = new RensariaBeaconManager(this, "YOUR_ORGANIZATION_KEY", "YOUR_API_SECRET");
        bbBeaconManager.start(this);
    }
}
