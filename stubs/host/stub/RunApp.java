// Stand-in for the phone: starts the CasaAliaga app from the launcher inside Robolectric, against the stub
// backend, and does what the phone and Google's services would do (grants the location permission when asked,
// runs the services the app starts, fires due alarms, gives a location, hands the BLE scan one advertisement of
// each beacon of the stub's data, delivers one push message, finishes page loads as the WebView engine would).
// It prints what happens, then what the screen shows, and saves a screenshot to target/screen.png.
// Run: mvn -B test -Dtest=RunApp [-Drun.seconds=60]
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralnelio.app.CasaAliaga.R;
import com.ralnelio.app.CasaAliaga.activities.MainActivity;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    private Application app;
    private StubBackend backend;
    private int serviceStarts;
    private String lastPage = "", lastBanner = "";
    private final Set<Integer> notified = new HashSet<>();
    private boolean permissionAnswered, beaconsHanded, pushDelivered;

    @Test
    public void run() throws Exception {
        backend = StubBackend.start();
        app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + Long.getLong("run.seconds", 60) * 1000;

        System.out.println("phone: launching CasaAliaga");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            answerPermission(activity);
            runStartedServices();
            fireDueAlarms();
            giveLocation();
            handBeacons();
            deliverPush();
            report(activity);
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        printScreen(activity);
        saveScreenshot(activity);
    }

    private void answerPermission(MainActivity activity) {
        // Only the first permission request is granted, with no dialog; Android answers each
        // requestPermissions call with its own onRequestPermissionsResult.
        if (!permissionAnswered && shadowOf(activity).getLastRequestedPermission() != null) {
            permissionAnswered = true;
            System.out.println("phone: the user allows the location permission");
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            System.out.println("phone: running " + service.getSimpleName());
            // A new service instance is built for each start, and none is destroyed; Android
            // reuses a running service and calls only onStartCommand again.
            Robolectric.buildService(service, intent).create().startCommand(0, ++serviceStarts);
        }
    }

    private void fireDueAlarms() throws Exception {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Only PendingIntent alarms fire, and every alarm type is checked against wall-clock
            // time, unlike Android's elapsed-realtime types, which follow time since boot.
            if (alarm.operation != null && alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                System.out.println("phone: alarm fired");
                // Each fired alarm is set again as repeating, even a one-shot one that Android
                // drops after firing.
                alarmManager.setRepeating(alarm.getType(), alarm.getTriggerAtMs() + alarm.getIntervalMs(), alarm.getIntervalMs(), alarm.operation);
                alarm.operation.send();
            }
        }
    }

    private void giveLocation() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The same fixed location goes to every listener on each pass, whatever interval and
        // distance each one asked for.
        if (!shadowOf(locationManager).getLocationUpdateListeners().isEmpty()) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(40.1);
            location.setLongitude(-0.2);
            location.setTime(System.currentTimeMillis());
            shadowOf(locationManager).simulateLocation(location);
        }
    }

    private void handBeacons() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Only the first scan callback gets advertisements, each beacon once and all at RSSI -55,
        // unlike a real scan, which keeps reporting what it hears.
        if (beaconsHanded || shadowOf(adapter).getLeScanCallbacks().isEmpty()) {
            return;
        }
        beaconsHanded = true;
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getLeScanCallbacks().iterator().next();
        JSONArray beacons = backend.data().getJSONObject("beacons").getJSONArray("beacons");
        for (int i = 0; i < beacons.length(); i++) {
            JSONObject beacon = beacons.getJSONObject(i);
            UUID uuid = UUID.fromString(beacon.getString("uuid"));
            byte[] record = beacon.getInt("major") == 0
                    ? advertisement(new int[]{0x02, 0x01, 0x06, 0x03, 0x03, 0xAA, 0xFE, 0x17, 0x16, 0xAA, 0xFE, 0x00, 0xEC}, uuid, -1, -1, 0)
                    : advertisement(new int[]{0x02, 0x01, 0x06, 0x1A, 0xFF, 0x4C, 0x00, 0x02, 0x15}, uuid, beacon.getInt("major"), beacon.getInt("minor"), -59);
            System.out.println("phone: BLE advertisement of beacon " + beacon.getLong("beaconId") + " (" + uuid + "), near");
            callback.onLeScan(adapter.getRemoteDevice(String.format("00:00:00:00:10:%02X", i)), -55, record);
        }
    }

    private static byte[] advertisement(int[] header, UUID uuid, int major, int minor, int power) {
        byte[] record = new byte[header.length + 16 + (major < 0 ? 2 : 5)];
        for (int i = 0; i < header.length; i++) {
            record[i] = (byte) header[i];
        }
        for (int i = 0; i < 8; i++) {
            record[header.length + i] = (byte) (uuid.getMostSignificantBits() >> (56 - 8 * i));
            record[header.length + 8 + i] = (byte) (uuid.getLeastSignificantBits() >> (56 - 8 * i));
        }
        if (major >= 0) {
            int at = header.length + 16;
            record[at] = (byte) (major >> 8);
            record[at + 1] = (byte) major;
            record[at + 2] = (byte) (minor >> 8);
            record[at + 3] = (byte) minor;
            record[at + 4] = (byte) power;
        }
        return record;
    }

    private void deliverPush() throws Exception {
        // Only the first push message in the data is delivered, once, after any token has been
        // registered.
        if (pushDelivered || backend.recorded("push.registerToken").isEmpty()) {
            return;
        }
        pushDelivered = true;
        JSONObject message = backend.data().getJSONObject("push").getJSONArray("messages").getJSONObject(0);
        Intent intent = new Intent();
        intent.setClassName(app, "com.rensaria.pushnotifications.services.PushListenerService");
        intent.putExtra("from", "YOUR_GCM_SENDER_ID");
        for (String key : new String[]{"notificationId", "message", "clickThroughURL"}) {
            intent.putExtra(key, message.getString(key));
        }
        System.out.println("phone: push message " + message.getString("notificationId") + " received");
        app.startService(intent);
    }

    private void report(MainActivity activity) throws Exception {
        WebView webView = activity.findViewById(R.id.webview);
        String page = shadowOf(webView).getLastLoadedUrl();
        // Robolectric's WebView loads nothing, so both client callbacks run at once here; a URL
        // loaded again right after itself is not seen, though a real WebView reports every load.
        if (page != null && !page.equals(lastPage)) {
            lastPage = page;
            System.out.println("screen: page loaded " + page);
            shadowOf(webView).getWebViewClient().onPageStarted(webView, page, null);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        }
        String banner = banner(activity);
        if (!banner.equals(lastBanner)) {
            lastBanner = banner;
            System.out.println("screen: banner " + banner);
        }
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            if (notified.add(System.identityHashCode(notification))) {
                System.out.println("screen: notification \"" + shadowOf(notification).getContentTitle() + "\": " + shadowOf(notification).getContentText());
            }
        }
    }

    private static String banner(MainActivity activity) throws Exception {
        View rensaria = activity.findViewById(R.id.adView);
        if (activity.findViewById(R.id.rl_ad_container).getVisibility() != View.VISIBLE) {
            return "none";
        }
        if (rensaria.getVisibility() == View.VISIBLE) {
            Field field = rensaria.getClass().getDeclaredField("currentAd");
            field.setAccessible(true);
            Object ad = field.get(rensaria);
            return "Rensaria, ad " + (ad == null ? "loading" : ad.getClass().getMethod("getContentId").invoke(ad));
        }
        return activity.findViewById(R.id.googleAdView).getVisibility() == View.VISIBLE ? "Google" : "none";
    }

    private static void printScreen(MainActivity activity) throws Exception {
        System.out.println("screen now:");
        System.out.println("  page " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        System.out.println("  banner " + banner(activity));
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("  text \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void saveScreenshot(MainActivity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: saved target/screen.png");
    }
}
