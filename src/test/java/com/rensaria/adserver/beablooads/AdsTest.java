/*
 * Exercises the ad view SDK on a plain host activity against the test backend: fetching and
 * showing an ad, reporting load errors, the offline mode that stores a zone's ads and rotates them
 * without network, the zone configuration the server sends back, clicks opening the ad page, and
 * the tracker that sends and then deletes stored events. startAds is the common path: it wires a
 * listener that appends to loads, then the tests poll loads, the tracked events or the backend's
 * recorded requests. Tests that change the server zone rely on restoreServerZone to put it back.
 * The last tests go straight to DataManager, FileManager and CacheManager to check the stored
 * data.
 */
package com.rensaria.adserver.beablooads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.rensaria.adserver.beablooads.activities.AdActivity;
import com.rensaria.adserver.beablooads.context.AdContext;
import com.rensaria.adserver.beablooads.factory.Factory;
import com.rensaria.adserver.beablooads.managers.CacheManager;
import com.rensaria.adserver.beablooads.managers.DataManager;
import com.rensaria.adserver.beablooads.managers.FileManager;
import com.rensaria.adserver.beablooads.managers.TrackerManager;
import com.rensaria.adserver.beablooads.models.Ad;
import com.rensaria.adserver.beablooads.models.TrackEvent;
import com.rensaria.adserver.beablooads.models.ZoneConf;
import com.rensaria.adserver.beablooads.views.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import host.HostTestCase;

public class AdsTest extends HostTestCase {

    private static final String ORG = "YOUR_ORGANIZATION_KEY", ZONE = "YOUR_AD_ZONE_KEY";

    /**
     * JUnit makes a new instance per test, so this list starts empty in each one; entries are
     * "loaded" or "error " followed by the listener's code.
     */
    private final List<String> loads = new ArrayList<>();

    private AdView startAds(String zone, AdView.AdMode mode) {
        return startAds(zone, mode, AdView.ROTATION_DURATION_DEFAULT);
    }

    /**
     * Mode and rotation are set before startAds, so the first load already uses them.
     */
    private AdView startAds(String zone, AdView.AdMode mode, int rotationSeconds) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdView adView = new AdView(activity, ORG, zone);
        activity.setContentView(adView);
        adView.setOnAdLoadListeners(new AdView.OnAdLoadListeners() {
            public void onNewAdLoaded(AdView view) {
                loads.add("loaded");
            }

            public void onAdLoadError(AdView view, int errorCode, String message) {
                loads.add("error " + errorCode);
            }
        });
        adView.setAdMode(mode);
        adView.setAdRotationDuration(rotationSeconds);
        adView.startAds();
        return adView;
    }

    /**
     * Reads the zone's tracked events up to the current time; each call queries again, so tests
     * can poll it as events are added.
     */
    private List<TrackEvent> tracked() {
        return Factory.getDataManager(app).getAllTrackEvents(System.currentTimeMillis(), ZONE, ORG, "");
    }

    @Test
    public void onlineModeShowsTheServersAdAndTracksTheImpression() {
        AdView adView = startAds(ZONE, AdView.AdMode.MODE_ONLINE);

        assertTrue(idleUntil(() -> loads.contains("loaded"), 15000));
        assertNotNull(((ImageView) adView.getChildAt(0)).getDrawable());
        assertEquals(View.VISIBLE, adView.getVisibility());
        // The zone answers with one of two ads, 101 or 102, and either may be picked, so both ids
        // are accepted.
        assertTrue(tracked().get(0).getContentId() == 101 || tracked().get(0).getContentId() == 102);
        assertEquals(TrackerManager.AdEvent.IMPRESSION, tracked().get(0).getEvent());
    }

    @Test
    public void anEmptyAnswerTellsTheListenerOfTheError() {
        // A zone the backend does not know gets an empty answer, which must reach the listener as
        // an error rather than as a load.
        startAds("UNKNOWN_ZONE", AdView.AdMode.MODE_ONLINE);

        assertTrue(idleUntil(() -> !loads.isEmpty(), 15000));
        assertEquals("error -2", loads.get(0));
    }

    /**
     * Edits the backend's zone data in place and returns it, so the change holds for every later
     * request in the test.
     */
    private JSONObject serverZone(int workMode, int secondsBetween, int refreshTime) throws Exception {
        return backend.data().getJSONObject("zones").getJSONObject(ZONE)
                .put("workMode", workMode).put("secondsBetween", secondsBetween).put("refreshTime", refreshTime);
    }

    /**
     * Resets the zone to workMode 1 with 60 and 60 after each test, since serverZone changes the
     * backend's data in place.
     */
    @After
    public void restoreServerZone() throws Exception {
        serverZone(1, 60, 60);
    }

    @Test
    public void offlineModePrefetchesTheZonesAdsAndRotatesThemWithTheNetworkOff() throws Exception {
        // workMode 2 maps to MODE_OFFLINE, as zoneConfMapsTheServerCodesAndSurvivesTheDatabase
        // checks, with 10 seconds between ads.
        serverZone(2, 10, 30);
        startAds(ZONE, AdView.AdMode.MODE_OFFLINE, 10);
        DataManager data = Factory.getDataManager(app);
        // Waits for both of the zone's ads to be stored and the first one shown, which tracks one
        // impression.
        assertTrue(idleUntil(() -> data.getOfflineAds(ORG, "", ZONE).size() == 2 && tracked().size() == 1, 15000));
        // The disk key joins content id, organization, the empty argument and zone with dashes, so
        // the empty middle part gives the double dash: 101, ORG, "" and ZONE become
        // "101-ORG--ZONE".
        assertNotNull(Factory.getFileManager(app).getImageFromDisk("101-" + ORG + "--" + ZONE));
        // From here on any new ad must come from what was stored, since the network is off.
        setOnline(false);
        long first = tracked().get(0).getContentId();

        assertTrue(idleUntil(() -> tracked().size() == 2, 15000));
        // A second impression with another content id shows the rotation moved on to the other
        // stored ad.
        assertNotEquals(first, tracked().get(1).getContentId());
    }

    @Test
    public void aDifferentServerZoneConfigurationSwitchesModeAndTimes() throws Exception {
        // The server's values differ from the view's own, so mode and both times must change to
        // what the zone sends: offline, 20 and 40.
        serverZone(2, 20, 40);
        AdView adView = startAds(ZONE, AdView.AdMode.MODE_ONLINE);

        assertTrue(idleUntil(() -> adView.getAdMode() == AdView.AdMode.MODE_OFFLINE, 15000));
        assertEquals(20, adView.getAdRotationDuration());
        assertEquals(40, adView.getAdRefreshTime());
    }

    @Test
    public void tappingTheAdTracksAClickAndOpensItsUrl() {
        AdView adView = startAds(ZONE, AdView.AdMode.MODE_ONLINE);
        assertTrue(idleUntil(() -> loads.contains("loaded"), 15000));

        // The click must both track a CLICK event and start AdActivity with the ad's page.
        adView.performClick();

        assertTrue(tracked().stream().anyMatch(event -> event.getEvent() == TrackerManager.AdEvent.CLICK));
        Intent intent = shadowOf((Activity) adView.getContext()).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the intent the click started, so it gets the same extras.
        AdActivity adActivity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        WebView page = find(adActivity, WebView.class);
        assertEquals("https://app-backend.example/assets/offer.html", shadowOf(page).getLastLoadedUrl());
        // A link the web view can't load opens in the app that handles it
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=com.ralnelio.app.CasaAliaga");
        assertEquals(Uri.parse("market://details?id=com.ralnelio.app.CasaAliaga"), shadowOf(adActivity).getNextStartedActivity().getData());
        // After the intercepted link the web view still shows the ad page, so the link was not
        // loaded in it.
        assertEquals("https://app-backend.example/assets/offer.html", shadowOf(page).getLastLoadedUrl());
        find(adActivity, Button.class).performClick();
        assertTrue(adActivity.isFinishing());

        // A second instance checks that the back key alone also finishes the activity.
        AdActivity second = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(second.isFinishing());
    }

    @Test
    public void trackedEventsReachTheAdServerAndAreDeletedOnceAccepted() {
        // Both events are stored before the tracker starts, so they go out in its first send.
        TrackerManager tracker = new TrackerManager(app);
        tracker.trackEvent(ORG, "", ZONE, 101, TrackerManager.AdEvent.IMPRESSION);
        tracker.trackEvent(ORG, "", ZONE, 102, TrackerManager.AdEvent.CLICK);
        // A click made while the send is out, in the second it started, stays and goes out with the next send
        AdContext sending = new AdContext(app) {
            boolean clicked;

            @Override
            public JSONObject toJson() {
                if (!clicked) {
                    clicked = true;
                    tracker.trackEvent(ORG, "", ZONE, 103, TrackerManager.AdEvent.CLICK);
                }
                return super.toJson();
            }
        };

        // The overridden context is what the tracker serialises for the request, so the third
        // click is stored right as the send begins.
        tracker.startTracker(ORG, ZONE, "", 2, sending);

        // Three requests arrive, one per event; the click tracked during the first send goes out
        // last, in the third.
        assertTrue(idleUntil(() -> backend.recorded("ads.logEvents").size() == 3, 10000));
        assertTrue(backend.recorded("ads.logEvents").get(1).contains("\"ContentID\":102"));
        assertTrue(backend.recorded("ads.logEvents").get(2).contains("\"ContentID\":103"));
        // Each event is deleted once the server accepted it, so the store ends empty, the late
        // click included.
        assertTrue(idleUntil(() -> tracked().isEmpty(), 5000));
        tracker.stopTracker();
    }

    @Test
    public void zoneConfMapsTheServerCodesAndSurvivesTheDatabase() {
        // "lif" maps to the LIF criteria and mode code 2 to MODE_OFFLINE; any other string falls
        // back to ROUND_ROBIN and code 9 to MODE_SYNC.
        ZoneConf lif = new ZoneConf("lif", 2, 15, 45);
        assertEquals(AdView.AdRotationCriteria.LIF, lif.getAdRotationCriteria());
        assertEquals(AdView.AdMode.MODE_OFFLINE, lif.getAdMode());
        ZoneConf other = new ZoneConf("other", 9, 15, 45);
        assertEquals(AdView.AdRotationCriteria.ROUND_ROBIN, other.getAdRotationCriteria());
        assertEquals(AdView.AdMode.MODE_SYNC, other.getAdMode());

        DataManager data = Factory.getDataManager(app);
        // A registered view has no server configuration until one is stored, so the first read is
        // null.
        data.registerAdView(ORG, "", ZONE);
        assertNull(data.getServerZoneConf(ORG, "", ZONE));
        data.updateAdViewZoneConf(ORG, "", ZONE, lif);
        ZoneConf stored = data.getServerZoneConf(ORG, "", ZONE);
        assertEquals(AdView.AdRotationCriteria.LIF, stored.getAdRotationCriteria());
        assertEquals(AdView.AdMode.MODE_OFFLINE, stored.getAdMode());
        assertEquals(15, stored.getSecondsBetween());
        assertEquals(45, stored.getRefreshTime());
        // Storing null clears the configuration, so the view reads as unconfigured again.
        data.updateAdViewZoneConf(ORG, "", ZONE, null);
        assertNull(data.getServerZoneConf(ORG, "", ZONE));
        // A zone never registered also reads as null.
        assertFalse(data.getServerZoneConf(ORG, "", "OTHER") != null);
    }

    @Test
    public void aDatabaseUpgradedFromVersion2StoresOfflineAds() {
        // Writes a database at version 2 with the old tables under the name the SDK opens, so the
        // DataManager below opens it through its upgrade path.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("RensariaMobileSDKDB"), null);
        old.execSQL("CREATE TABLE bb_ads (contentId long, position INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE bb_events (contentId long, zoneId TEXT, time long, event INTEGER)");
        old.setVersion(2);
        old.close();

        DataManager data = Factory.getDataManager(app);
        // Saving an offline ad only works if the upgrade created the tables it needs.
        data.saveAd(new Ad(101, "", 1, 0, 0), ORG, "", ZONE);
        assertEquals(1, data.getOfflineAds(ORG, "", ZONE).size());
    }

    @Test
    public void adImagesAreCachedAfterAClearStoredPerAdAndAnUnopenedCacheHoldsNothing() throws Exception {
        CacheManager cache = Factory.getCacheManager(app);
        // Clears first so the bitmap read below can only come from this put.
        cache.clearCache();
        cache.put("101", new FileInputStream("stubs/data/assets/ad1.png"));
        assertNotNull(cache.getBitmap("101"));

        FileManager files = Factory.getFileManager(app);
        files.saveImageToDisk("https://ads.adserver.example/assets/ad1.png", "1-" + ZONE);
        files.saveImageToDisk("https://ads.adserver.example/assets/ad1.png", "101-" + ZONE);
        // Deleting the images of ad 1 must not remove the image of ad 101, whose name starts with
        // the same digit.
        files.deleteOfflineAdImages(new Ad(1, "", 1, 0, 0), "-" + ZONE);
        assertNull(files.getImageFromDisk("1-" + ZONE));
        assertNotNull(files.getImageFromDisk("101-" + ZONE));

        // Replaces the cache folder with a plain file of the same name, so a new CacheManager
        // cannot use it as a folder.
        File folder = cache.getCacheFolder();
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
        folder.createNewFile();
        CacheManager unopened = new CacheManager(app);
        // The cache that failed to open reports nothing stored and clearCache does not throw.
        assertFalse(unopened.containsKey("101"));
        unopened.clearCache();
    }

    /**
     * Looks only at the direct children of the activity's root view and returns null when none has
     * the type, which then fails the caller with a NullPointerException.
     */
    private static <T extends View> T find(Activity activity, Class<T> type) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) {
                return type.cast(root.getChildAt(i));
            }
        }
        return null;
    }
}
