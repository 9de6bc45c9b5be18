/*
 * Runs the beacons SDK end to end: starting the manager launches ScannerBLEService, which
 * downloads the organisation's beacons and assets from the test backend, then reacts to
 * advertisements fed straight into the Bluetooth adapter's LE scan callback. Tests check the
 * stored beacons and assets, tracked events, notifications, broadcasts, the content shown when a
 * notification is opened, wake-up beacons, beacons going out of range, the tracker's sends and the
 * reboot receiver. The scanner and its callback are kept in fields; runUntil fills the callback
 * once the service registers it, and stopScanner destroys the service after each test. Most tests
 * begin with startScanner, which waits until the downloads are done before advertising anything.
 */
package com.rensaria.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.webkit.WebView;

import com.rensaria.beacons.activities.ContentActivity;
import com.rensaria.beacons.factory.Factory;
import com.rensaria.beacons.managers.BeaconScannerManager;
import com.rensaria.beacons.models.BeaconHW;
import com.rensaria.beacons.models.IBeacon;
import com.rensaria.beacons.receivers.RebootReceiver;
import com.rensaria.beacons.services.ScannerBLEService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

import host.HostTestCase;

public class BeaconsTest extends HostTestCase {

    static final String ORG = "YOUR_ORGANIZATION_KEY", KEY = "YOUR_API_SECRET";
    static final String UUID_1 = "B9407F30-F5F8-466E-AFF9-25556B57FE6D", WAKE_UP_UUID = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";

    /**
     * Set by startScanner; tests that never start the scanner leave it null, which stopScanner
     * allows for.
     */
    private ServiceController<ScannerBLEService> scanner;
    /**
     * Stays null until the service registers its LE scan callback; advertise fails before then.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;

    @After
    public void stopScanner() {
        if (scanner != null) {
            scanner.destroy();
        }
    }

    /** Runs the main looper as the phone, giving the device a location whenever the service asks for one. */
    private boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        // The location and its coordinates are set once; each poll below only refreshes its time.
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.1);
        location.setLongitude(-0.2);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return idleUntil(() -> {
            location.setTime(System.currentTimeMillis());
            shadowOf(locationManager).simulateLocation(location);
            // Keeps the first callback the adapter holds; once set it is not replaced, even when
            // the service registers a new one.
            if (scanCallback == null && !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty()) {
                scanCallback = shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().iterator().next();
            }
            return condition.getAsBoolean();
        }, timeoutMillis);
    }

    /**
     * Needs the location permission granted before start, so the manager starts the service right
     * away; the service is then built from the very intent the manager started.
     */
    private void startScanner() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new RensariaBeaconManager(app, ORG, KEY).start(app);
        Intent intent = shadowOf(app).getNextStartedService();
        scanner = Robolectric.buildService(ScannerBLEService.class, intent).create().startCommand(0, 1);
        // The wait includes the type 2 asset 502-1002, so tests only advertise once that download
        // is on disk.
        assertTrue(runUntil(() -> scanCallback != null && Factory.getFileManager(app).existAsset("502-1002", 2), 40000));
    }

    private void advertise(String mac, int rssi, byte[] record) {
        scanCallback.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), rssi, record);
    }

    /**
     * Records the string form of each matching broadcast's beacon extra; an intent without the
     * extra still counts, as "null".
     */
    private List<String> broadcasts(String action) {
        List<String> beacons = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                beacons.add(String.valueOf(intent.getParcelableExtra("rensaria_beacon_hw")));
            }
        }
        return beacons;
    }

    private int trackedEvents() {
        // The array's first entry is not an event, as BeaconModelsTest reads the first event at
        // index 1, so one is subtracted.
        return Factory.getDataManager(app).getAllTrackEvents(ORG, System.currentTimeMillis()).length() - 1;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startStoresTheOrganisationsBeaconsDownloadsTheirAssetsAndSendsTheDeviceContext() {
        // "~~~" is "fn5+" in base64: the requests' params carry a '+'
        Factory.getDataManager(app).saveSegmentation("note", "~~~~~~");
        startScanner();

        // The backend lists three beacons; only assets 501-1001 and 503-1003 of type 1 are on
        // disk, and 504-1004 is not.
        assertEquals(3, Factory.getDataManager(app).getRensariaBeacons().size());
        assertTrue(Factory.getFileManager(app).existAsset("501-1001", 1));
        assertTrue(Factory.getFileManager(app).existAsset("503-1003", 1));
        assertFalse(Factory.getFileManager(app).existAsset("504-1004", 1));
        assertTrue(Factory.getPrefsManager(app).isUsingServerConf());
        // 10 is the interval from the server's configuration, which is in use as isUsingServerConf
        // shows.
        assertEquals(10, Factory.getDataManager(app).getCurrentConf(app).getBluetoothScanInterval());
        assertTrue(runUntil(() -> !backend.recorded("beacons.logDeviceContext").isEmpty(), 5000));
        assertTrue(backend.recorded("beacons.logDeviceContext").get(0).contains("~~~~~~"));
    }

    @Test
    public void aKnownBeaconCloseByIsTrackedAndNotifiedAndFarAwayOnlyTracked() throws Exception {
        startScanner();

        // At -95 the beacon is tracked and broadcast as in range but too far to notify.
        advertise("00:00:00:00:00:01", -95, ScanRecords.iBeacon(UUID_1, 1, 1, -59));
        assertEquals(1, trackedEvents());
        assertNull(shadowOf(notifications()).getNotification(1001));
        assertEquals(1, broadcasts("com.rensaria.beacons.BEACON_IN_RANGE").size());

        // A second address with the same frame is a new detection; at -55 it is close enough to
        // notify under id 1001.
        advertise("00:00:00:00:00:02", -55, ScanRecords.iBeacon(UUID_1, 1, 1, -59));
        assertEquals(2, trackedEvents());
        Notification notification = shadowOf(notifications()).getNotification(1001);
        assertEquals("Welcome to Casa Aliaga", shadowOf(notification).getContentText());
        assertTrue(runUntil(() -> !backend.recorded("magicSign").isEmpty(), 5000));

        // Opening the notification shows the content and tracks the opening and the click-through
        ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // The content is shown as HTML loaded with loadDataWithBaseURL, built from the beacon's
        // text and the local asset path.
        WebView webView = findWebView(activity);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("Welcome to Casa Aliaga"));
        assertTrue(page.data.contains("Ask at the reception for today&#39;s offer."));
        assertTrue(page.data.contains("<img width=\"100%\" src=\"file://" + Factory.getFileManager(app).getAssetPath("501-1001", 1)));
        // Opening the content is the third event; loading the click-through page is the fourth.
        assertEquals(3, trackedEvents());
        shadowOf(webView).getWebViewClient().onLoadResource(webView, "https://app-backend.example/assets/offer.html");
        assertEquals(4, trackedEvents());
    }

    @Test
    public void withEventsBehavior1TheContentIsBroadcastInsteadOfNotified() throws Exception {
        // eventsBehavior is changed only for the start, so the SDK reads 1, and put back in
        // finally so a failed start leaves the backend as before.
        JSONObject sdkConf = backend.data().getJSONObject("beacons").getJSONObject("sdkConf");
        sdkConf.put("eventsBehavior", 1);
        try {
            startScanner();
        } finally {
            sdkConf.put("eventsBehavior", 0);
        }

        advertise("00:00:00:00:00:08", -55, ScanRecords.iBeacon(UUID_1, 1, 1, -59));
        assertNull(shadowOf(notifications()).getNotification(1001));
        Intent detected = null;
        // Keeps the last matching broadcast in case more than one was sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            detected = "com.rensaria.beacons.BEACON_DETECTED".equals(intent.getAction()) ? intent : detected;
        }
        assertEquals(1001, ((com.rensaria.beacons.models.RensariaBeacon) detected.getParcelableExtra("rensaria_beacon_detected")).getBeaconId());
    }

    @Test
    public void theVideoContentIsShownWithItsPlayer() {
        startScanner();

        // Minor 2 is the beacon whose content is the type 2 video asset, notified under id 1002.
        advertise("00:00:00:00:00:03", -60, ScanRecords.iBeacon(UUID_1, 1, 2, -59));
        Notification notification = shadowOf(notifications()).getNotification(1002);
        ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        WebView webView = findWebView(activity);
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<video id=\"video\" width=\"100%\" src=\"file://" + Factory.getFileManager(app).getAssetPath("502-1002", 2)));
        assertTrue(page.contains("The garden"));

        // Loading its own video is no click-through: the content has none
        int opened = trackedEvents();
        shadowOf(webView).getWebViewClient().onLoadResource(webView, "file://" + Factory.getFileManager(app).getAssetPath("502-1002", 2));
        assertEquals(opened, trackedEvents());
    }

    @Test
    public void anUnknownBeaconIsIgnoredAndAWakeUpBeaconFetchesItsBeacon() {
        startScanner();

        // An iBeacon with a UUID the organisation does not use fires no event and no broadcast.
        advertise("00:00:00:00:00:04", -55, ScanRecords.iBeacon("11111111-2222-3333-4444-555555555555", 1, 1, -59));
        assertEquals(0, trackedEvents());
        assertTrue(broadcasts("com.rensaria.beacons.BEACON_IN_RANGE").isEmpty());

        // Waits for a scan window, since the wake-up advertisement only reaches the service while
        // a callback is registered.
        assertTrue(runUntil(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty(), 10000));
        advertise("00:00:00:00:00:05", -55, ScanRecords.iBeacon(WAKE_UP_UUID, 7, 7, -59));
        // The wake-up beacon makes the service ask the backend, which adds a fourth beacon; the
        // request carries the UUID in lower case.
        assertTrue(runUntil(() -> Factory.getDataManager(app).getRensariaBeacons().size() == 4, 20000));
        assertTrue(backend.recorded("beacons.wakeUp").get(0).contains(WAKE_UP_UUID.toLowerCase()));

        // The wake-up came during a scan window: the scan goes on with the next window of the interval
        long nextWindow = System.currentTimeMillis() + 10500;
        assertTrue(runUntil(() -> System.currentTimeMillis() > nextWindow && !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty(), 15000));
    }

    @Test
    public void anEddystoneUidBeaconIsFoundAndGoesOutOfRangeWhenNoLongerSeen() throws Exception {
        startScanner();

        advertise("00:00:00:00:00:06", -50, ScanRecords.eddystoneUID("EDD1EBEAC04E5DEFA017", "0123456789AB", -20));
        assertEquals(1, trackedEvents());
        assertNotNull(shadowOf(notifications()).getNotification(1003));

        // Reads the service's private manager by reflection to age its stored beacon; renaming the
        // field breaks this lookup.
        Field field = ScannerBLEService.class.getDeclaredField("beaconScannerManager");
        field.setAccessible(true);
        BeaconScannerManager manager = (BeaconScannerManager) field.get(scanner.get());
        BeaconHW seen = manager.getDetectedBeacons().get("00:00:00:00:00:06");
        manager.getDetectedBeacons().put("00:00:00:00:00:06", aged(seen));
        // The aged beacon is dropped and broadcast out of range once.
        manager.checkDisapearedBeacons();

        assertTrue(manager.getDetectedBeacons().isEmpty());
        assertEquals(1, broadcasts("com.rensaria.beacons.BEACON_OUT_OF_RANGE").size());
    }

    /** The same beacon as last detected a minute ago. */
    static BeaconHW aged(BeaconHW beacon) throws Exception {
        // Depends on BeaconHW.writeToParcel writing an int, an int, a string and an int before the
        // last-detection long: those four are copied, the long is replaced by a time 60000 ms ago,
        // and the rest is appended unchanged. If that order changes the copy is read back wrong.
        Parcel seen = Parcel.obtain();
        beacon.writeToParcel(seen, 0);
        seen.setDataPosition(0);
        Parcel old = Parcel.obtain();
        old.writeInt(seen.readInt());
        old.writeInt(seen.readInt());
        old.writeString(seen.readString());
        old.writeInt(seen.readInt());
        seen.readLong();
        old.writeLong(System.currentTimeMillis() - 60000);
        old.appendFrom(seen, seen.dataPosition(), seen.dataAvail());
        old.setDataPosition(0);
        // Each BeaconHW subclass is rebuilt through its own CREATOR so the copy keeps its kind.
        return (BeaconHW) ((android.os.Parcelable.Creator<?>) beacon.getClass().getField("CREATOR").get(null)).createFromParcel(old);
    }

    @Test
    public void trackedEventsReachTheBackendAndAreDeletedOnceAccepted() throws Exception {
        startScanner();
        advertise("00:00:00:00:00:07", -95, ScanRecords.iBeacon(UUID_1, 1, 1, -59));
        assertEquals(1, trackedEvents());

        // A beacon seen while the send is out, in the second it started, stays and goes out with the next send
        com.rensaria.beacons.context.DeviceContext sending = new com.rensaria.beacons.context.DeviceContext(app) {
            boolean seen;

            @Override
            public String getAdvertisingId() {
                if (!seen) {
                    seen = true;
                    // Fired from inside the send, when the tracker asks the context for the
                    // advertising id, so this beacon is stored while the first send is out.
                    advertise("00:00:00:00:00:09", -95, ScanRecords.iBeacon(UUID_1, 1, 1, -59));
                }
                return super.getAdvertisingId();
            }
        };
        // Stops the tracker the service started so only this one, with the overriding context,
        // sends.
        Factory.getTrackerManager(app).stopTracker();
        Factory.getTrackerManager(app).startTracker(ORG, KEY, 2, sending, false);

        assertTrue(runUntil(() -> backend.recorded("beacons.logBeaconData").size() == 2, 10000));
        // The first send carries the event of beacon 1001; the beacon seen during it goes out in
        // the second.
        assertTrue(backend.recorded("beacons.logBeaconData").get(0).contains("1001"));
        assertTrue(runUntil(() -> trackedEvents() == 0, 5000));
    }

    @Test
    public void afterARebootTheSdkStartsAgainOnlyWithSavedKeys() {
        // Without a saved organization and API key the receiver starts nothing.
        new RebootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        Factory.getPrefsManager(app).setOrganizationId(ORG);
        Factory.getPrefsManager(app).setApiKey(KEY);
        new RebootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(ScannerBLEService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Searches only the direct children of the activity's root view and returns null when none is
     * a WebView.
     */
    static WebView findWebView(android.app.Activity activity) {
        android.view.ViewGroup content = (android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) {
                return (WebView) content.getChildAt(i);
            }
        }
        return null;
    }
}
