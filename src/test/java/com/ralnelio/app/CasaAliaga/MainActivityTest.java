/*
 * Drives the app's main screen under Robolectric against the test backend and checks what the user
 * sees: which page the web view loads, which of the two banner views shows, the no-connection
 * panel, the loading bar and the pull-to-refresh reloads. Several tests toggle the network with
 * setOnline before or after start(), so the order of those calls decides whether the activity
 * fetches its configuration or falls back to what PreferencesManager saved. The helpers simulate
 * gestures and web view callbacks directly, since nothing renders. The last two tests read the
 * started-service queue to see whether the beacons scanner was launched.
 */
package com.ralnelio.app.CasaAliaga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralnelio.app.CasaAliaga.activities.MainActivity;
import com.ralnelio.app.CasaAliaga.managers.PreferencesManager;
import com.ralnelio.app.CasaAliaga.managers.WSManager;
import com.rensaria.adserver.beablooads.views.AdView;
import com.rensaria.beacons.services.ScannerBLEService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import host.HostTestCase;

public class MainActivityTest extends HostTestCase {

    /**
     * The page the backend's configuration answers with; wrongKeysGetNoConfiguration asserts it is
     * the only URL received.
     */
    private static final String PAGE = "https://app-backend.example/assets/index.html";

    /**
     * setup() takes the activity through create, start and resume, so any work done on resume has
     * already been queued when this returns.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Passes the check and a 10000 limit to idleUntil, comparing against the URL the shadow last
     * saw loaded, not whether the page finished.
     */
    private static boolean loaded(WebView webView, String url) {
        return idleUntil(() -> url.equals(shadowOf(webView).getLastLoadedUrl()), 10000);
    }

    /**
     * Fires the client's start and finish callbacks by hand, since nothing loads a real page, then
     * runs the main looper for one second so anything the activity posted from onPageFinished has
     * run before the caller asserts.
     */
    private static void finishLoading(WebView webView) {
        shadowOf(webView).getWebViewClient().onPageStarted(webView, PAGE, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Needs the network on: the banner check allows 20 seconds because the ad is fetched after the
     * page.
     */
    @Test
    public void onlineStartLoadsTheConfiguredPageSavesItAndShowsTheChosenBanner() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);

        assertTrue(loaded(webView, PAGE));
        assertEquals(PAGE, new PreferencesManager(app).getLastURL());
        // With the default ad server the own ad view shows and the other stays hidden;
        // offlineStartUsesTheSavedPageAndAdServer covers the reverse with ad server 1.
        View rensaria = activity.findViewById(R.id.adView);
        assertTrue(idleUntil(() -> rensaria.getVisibility() == View.VISIBLE, 20000));
        assertEquals(View.GONE, activity.findViewById(R.id.googleAdView).getVisibility());
    }

    @Test
    public void theBannerStoppedOnPauseStartsAgainOnResume() {
        // Keeps the controller rather than the activity so the test can drive pause and resume
        // itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AdView banner = controller.get().findViewById(R.id.adView);
        assertTrue(idleUntil(() -> alive(banner), 20000));

        controller.pause();
        assertTrue(idleUntil(() -> !alive(banner), 20000));
        controller.resume();
        assertTrue(idleUntil(() -> alive(banner), 20000));
    }

    /**
     * Reads the private isAlive flag of AdView by reflection; if that field is renamed the lookup
     * fails and the test fails with an AssertionError instead of passing silently.
     */
    private static boolean alive(AdView banner) {
        try {
            Field alive = AdView.class.getDeclaredField("isAlive");
            alive.setAccessible(true);
            return alive.getBoolean(banner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void wrongKeysGetNoConfiguration() {
        List<String> received = new ArrayList<>();
        // The wrong secret is sent first, so a reply to it would be the first entry and make the
        // final list differ.
        new WSManager(app).getConfiguration("YOUR_ORGANIZATION_KEY", "WRONG_SECRET", (url, adServer) -> received.add(url));
        new WSManager(app).getConfiguration("YOUR_ORGANIZATION_KEY", "YOUR_API_SECRET", (url, adServer) -> received.add(url));

        assertTrue(idleUntil(() -> received.size() == 1, 10000));
        // A condition that is never true, so this call only lets up to 1000 more pass before the
        // list is checked; a late answer to the wrong keys would then show up as a second entry.
        idleUntil(() -> false, 1000);
        assertEquals(Collections.singletonList(PAGE), received);
    }

    @Test
    public void offlineStartUsesTheSavedPageAndAdServer() {
        setOnline(false);
        // Seeds what an earlier online run would have saved, so the offline start has a page and
        // ad server 1 to fall back on.
        new PreferencesManager(app).setLastURL("https://app-backend.example/assets/offer.html");
        new PreferencesManager(app).setAdServer(1);
        MainActivity activity = start();

        assertEquals("https://app-backend.example/assets/offer.html", shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(idleUntil(() -> activity.findViewById(R.id.googleAdView).getVisibility() == View.VISIBLE, 5000));
        // Ad server 1 selects the other banner view; the no-connection panel stays hidden because
        // a saved page exists.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_no_connection).getVisibility());
    }

    @Test
    public void offlineStartWithNothingSavedShowsNoConnectionAndRetryFetchesOnceOnline() {
        setOnline(false);
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);
        // Nothing was saved and there is no network, so the panel is the only thing shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_no_connection).getVisibility());
        // No refresh spinner was left turning: a pull, once online, refreshes
        setOnline(true);
        pull(activity.findViewById(R.id.swipe_container));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // Goes offline again so the first retry below finds no network.
        setOnline(false);

        // An offline retry must not show the loading bar, since nothing will load to hide it
        // again.
        activity.findViewById(R.id.btn_retry).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.pb_loading).getVisibility());

        setOnline(true);
        activity.findViewById(R.id.btn_retry).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pb_loading).getVisibility());
        assertTrue(loaded(webView, PAGE));
        // Only the finish callback hides the loading bar, so the check waits for finishLoading.
        finishLoading(webView);
        assertEquals(View.GONE, activity.findViewById(R.id.pb_loading).getVisibility());
    }

    @Test
    public void pullToRefreshReloadsOnlineAndShowsNoConnectionOffline() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);
        assertTrue(loaded(webView, PAGE));
        finishLoading(webView);
        View swipe = activity.findViewById(R.id.swipe_container);

        pull(swipe);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // A user pull also switches the cache off, so the reload fetches from the network.
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());

        finishLoading(webView);
        setOnline(false);
        pull(swipe);
        // Offline, the pull does not reload: the count stays at the 1 from the online pull.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_no_connection).getVisibility());

        // The error stopped the spinner: back online, a pull reloads again
        setOnline(true);
        pull(swipe);
        assertEquals(2, shadowOf(webView).getReloadInvocations());
    }

    /**
     * Drags from y 10 to y 400 in the horizontal middle over 150 ms, a 390 px pull that the swipe
     * layout treats as a refresh; the up event ends the gesture.
     */
    private static void pull(View view) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, x, 400, 0));
    }

    @Test
    public void aShortPullDoesNotRefresh() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);
        // Marks the page finished first so a refresh, if one were triggered, would not be blocked
        // by a load still running.
        finishLoading(webView);
        View swipe = activity.findViewById(R.id.swipe_container);
        long time = SystemClock.uptimeMillis();
        // Only a 30 px drag, far short of the 390 px used by pull, so the layout must not refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 10, 40, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 10, 40, 0));

        assertEquals(0, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void aFailedPageShowsNoConnectionAndBackWalksTheHistory() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);
        assertTrue(loaded(webView, PAGE));

        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the error also has to hide the loading bar.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", PAGE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_no_connection).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pb_loading).getVisibility());

        // Back steps through the web history while the web view can go back and finishes the
        // activity only once it cannot.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectivityChangesSwitchTheCacheMode() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);

        setOnline(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // An always-true condition with a zero limit, used only so the broadcast is handled before
        // the cache mode is read.
        idleUntil(() -> true, 0);
        assertEquals(WebSettings.LOAD_CACHE_ONLY, webView.getSettings().getCacheMode());

        setOnline(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> true, 0);
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
    }

    @Test
    public void bluetoothOffShowsAToastOnResume() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Offline so the start does not fetch; the toast comes from the resume check on the
        // disabled adapter.
        setOnline(false);
        start();

        assertEquals(app.getString(R.string.bluetooth_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationPermissionGrantedAtStartStartsTheBeaconsScanner() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setOnline(false);
        start();

        // Permission granted before start, so no request is made and the scanner starts on the
        // first launch.
        assertTrue(scannerStarted());
    }

    @Test
    public void locationPermissionGrantedWhenAskedStartsTheBeaconsScanner() {
        setOnline(false);
        MainActivity activity = start();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is asked for at start and, until answered, no scanner service is started.
        assertTrue(!scannerStarted());

        // Passes the grant result straight back to the activity as the system would.
        activity.onRequestPermissionsResult(145, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(scannerStarted());
    }

    /**
     * Drains the queue of started services: each call consumes what it reads, so a later call sees
     * only services started after it.
     */
    private boolean scannerStarted() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (ScannerBLEService.class.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }
}
