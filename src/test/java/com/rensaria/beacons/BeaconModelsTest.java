/*
 * Checks the beacon models and the scanner without the service: each frame builder from
 * ScanRecords must parse back to its values, and BeaconScannerManager must turn a stream of scan
 * results into enter, update and exit callbacks. The scanner test drives the Bluetooth adapter's
 * registered LE scan callback by hand, one advertisement at a time, and ages a stored beacon to
 * make it disappear. The last tests cover SDKConf comparison and that beacons and their events can
 * be stored, the database reopened, and the events read back.
 */
package com.rensaria.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.rensaria.beacons.factory.Factory;
import com.rensaria.beacons.managers.BeaconScannerManager;
import com.rensaria.beacons.managers.DataManager;
import com.rensaria.beacons.models.BeaconHW;
import com.rensaria.beacons.models.EddystoneBeacon;
import com.rensaria.beacons.models.EddystoneTLM;
import com.rensaria.beacons.models.EddystoneUIDBeacon;
import com.rensaria.beacons.models.EddystoneURLBeacon;
import com.rensaria.beacons.models.IBeacon;
import com.rensaria.beacons.models.SDKConf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import host.HostTestCase;

public class BeaconModelsTest extends HostTestCase {

    @Test
    public void eddystoneFramesParseToTheirValues() {
        EddystoneUIDBeacon uid = new EddystoneUIDBeacon(ScanRecords.eddystoneUID("EDD1EBEAC04E5DEFA017", "0123456789AB", -20));
        assertEquals("EDD1EBEA-C04E-5DEF-A017-0123456789AB", uid.getUID());
        assertEquals(EddystoneBeacon.EddystoneType.UID, uid.getEddystoneType());

        // Scheme code 0x03 and suffix code 0x07 are the Eddystone-URL codes for the https prefix
        // and the .com ending, which the parser expands around the encoded text.
        EddystoneURLBeacon url = new EddystoneURLBeacon(ScanRecords.eddystoneURL(0x03, "casa-aliaga", 0x07, -20));
        assertEquals("https://casa-aliaga.com", url.getUrl());
        assertEquals(EddystoneBeacon.EddystoneType.URL, url.getEddystoneType());

        // Temperature is 8.8 fixed point, so -0x0180, which is -384, over 256 gives -1.5; the time
        // since power-on counts tenths of a second, so 36005 gives 3600 whole seconds.
        EddystoneTLM tlm = new EddystoneTLM(ScanRecords.eddystoneTLM(3000, -0x0180, 1000, 36005));
        assertEquals(3000, tlm.getBattery());
        assertEquals(-1.5, tlm.getTemperature(), 0.0001);
        assertEquals(1000, tlm.getAdvertisingFrames());
        assertEquals(3600, tlm.getSecondsFromReboot());

        IBeacon iBeacon = new IBeacon(ScanRecords.iBeacon(BeaconsTest.UUID_1, 258, 3, -59));
        assertEquals(BeaconsTest.UUID_1, iBeacon.getUUIDString());
        assertEquals(258, iBeacon.getMajor());
        assertEquals(3, iBeacon.getMinor());
    }

    @Test
    public void theScannerEntersUpdatesWithTelemetryAndDropsBeaconsNoLongerSeen() throws Exception {
        List<String> calls = new ArrayList<>();
        List<BeaconHW> updated = new ArrayList<>();
        // Obtains the shared data manager before the scanner is set up.
        com.rensaria.beacons.factory.Factory.getDataManager(app);
        BeaconScannerManager manager = new BeaconScannerManager(null);
        manager.initScannerDetection(app);
        manager.setOnBeaconsCallback(new BeaconScannerManager.OnBeaconsCallback() {
            public void onBeaconEnterInRange(BeaconHW beacon) {
                calls.add("enter " + beacon.getMac());
            }

            public void onBeaconInRangeUpdated(BeaconHW beacon) {
                calls.add("update " + beacon.getMac());
                updated.add(beacon);
            }

            public void onBeaconExitOfRange(BeaconHW beacon) {
                calls.add("exit " + beacon.getMac());
            }
        });
        manager.startScannerDetection();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getLeScanCallbacks().iterator().next();

        // A telemetry frame from an address not yet seen and a record that is no beacon both fire
        // no callback.
        callback.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:10"), -70, ScanRecords.eddystoneTLM(2900, 0x1780, 5, 10));
        callback.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:11"), -70, new byte[]{0x02, 0x01, 0x06});
        assertTrue(calls.isEmpty());

        // The UID frame makes the beacon known and fires the enter; the telemetry frame that
        // follows attaches to it and fires the first update with the newer RSSI of -65.
        callback.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:10"), -70, ScanRecords.eddystoneUID("EDD1EBEAC04E5DEFA017", "0123456789AB", -20));
        callback.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:10"), -65, ScanRecords.eddystoneTLM(2900, 0x1780, 5, 10));
        assertEquals(2900, ((EddystoneBeacon) updated.get(0)).getTelemetry().getBattery());
        // 0x1780 is 6016, and 6016 over 256 is 23.5 degrees.
        assertEquals(23.5, ((EddystoneBeacon) updated.get(0)).getTelemetry().getTemperature(), 0.0001);
        assertEquals(-65, updated.get(0).getRSSI());
        // An iBeacon frame from the same address updates the stored beacon, which keeps its kind
        callback.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:10"), -60, ScanRecords.iBeacon(BeaconsTest.UUID_1, 1, 1, -59));
        assertEquals(-60, updated.get(1).getRSSI());
        assertEquals(BeaconHW.BeaconType.EDDYSTONE, updated.get(1).getType());

        // The beacons were just seen, so this check removes nothing: the count stays at one enter
        // plus two updates.
        manager.checkDisapearedBeacons();
        assertEquals(3, calls.size());
        // Replaces the stored beacon with a copy last seen a minute earlier, so the next check
        // treats it as gone.
        manager.getDetectedBeacons().put("00:00:00:00:00:10", BeaconsTest.aged(updated.get(0)));
        manager.checkDisapearedBeacons();
        assertEquals("exit 00:00:00:00:00:10", calls.get(3));
        assertTrue(manager.getDetectedBeacons().isEmpty());
    }

    @Test
    public void sdkConfComparesEqualConfigurationsAndNeedsAWakeUpUuid() {
        SDKConf conf = new SDKConf();
        // Two fresh configurations compare equal; turning wake-up mode on in one makes them
        // differ.
        assertTrue(conf.isEqual(new SDKConf()));
        conf.setWakeUpMode(true);
        assertFalse(conf.isEqual(new SDKConf()));
        // Wake-up mode is on but no wake-up UUID was set, so no beacon counts as a wake-up beacon.
        assertFalse(conf.isWakeUpBeacon(new IBeacon(ScanRecords.iBeacon(BeaconsTest.UUID_1, 1, 1, -59))));
    }

    @Test
    public void storedBeaconsAndTheirEventsSurviveEmptyTablesAReopenedDatabaseAndUrlBeacons() throws Exception {
        DataManager data = Factory.getDataManager(app);
        // Each table is a list of rows whose first row names the columns; regions and contents
        // have that row only, so they are empty tables.
        JSONObject beacons = new JSONObject()
                .put("beacons", new JSONArray("[[\"beaconId\",\"organizationId\",\"uuid\"],[7,\"ORG_7\",\"u\"]]"))
                .put("regions", new JSONArray("[[\"uuid\",\"major\"]]"))
                .put("contents", new JSONArray("[[\"contentId\",\"beaconId\"]]"));
        assertTrue(data.saveBeacons(beacons));

        // Closes and builds a new DataManager so the event below is written through a reopened
        // database.
        data.closeDataBase();
        data = new DataManager(app);
        EddystoneURLBeacon url = new EddystoneURLBeacon(ScanRecords.eddystoneURL(0x03, "casa-aliaga", 0x07, -20));
        data.saveBeaconEvent(BeaconsTest.ORG, 0, data.getRensariaBeacons().get(0), url);
        JSONArray events = data.getAllTrackEvents(BeaconsTest.ORG, System.currentTimeMillis() + 1000);
        // Row 1 is the first event, and its fifth entry holds the radio data with the URL of the
        // Eddystone-URL frame.
        assertEquals("https://casa-aliaga.com", events.getJSONArray(1).getJSONObject(4).getString("URLEddystone"));
    }
}
