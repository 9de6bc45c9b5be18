/*
 * Drives the push-notification SDK against the stub backend supplied by HostTestCase. manager()
 * builds a configured RensariaPushNotificationsManager. Tests then act through init, through
 * services started with Robolectric, or through DataManager directly. Results are checked in what
 * the backend recorded, in the shadows of AlarmManager and NotificationManager, and in what the
 * SDK stored through Factory. Asynchronous results are awaited with idleUntil polling instead of
 * fixed delays.
 */
package com.rensaria.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.gms.iid.InstanceID;
import com.rensaria.pushnotifications.activities.ContentActivity;
import com.rensaria.pushnotifications.factory.Factory;
import com.rensaria.pushnotifications.managers.DataManager;
import com.rensaria.pushnotifications.managers.NotificationsManager;
import com.rensaria.pushnotifications.managers.TrackerManager;
import com.rensaria.pushnotifications.models.Conf;
import com.rensaria.pushnotifications.services.PushListenerService;
import com.rensaria.pushnotifications.services.RefreshTokenService;
import com.rensaria.pushnotifications.services.ServerCommunicationService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import host.HostTestCase;

public class PushNotificationsTest extends HostTestCase {

    /**
     * Tests expect the stub backend to accept KEY and reject other secrets; ORG is also the key
     * under which events and configurations are stored.
     */
    private static final String ORG = "YOUR_ORGANIZATION_KEY", KEY = "YOUR_API_SECRET";

    /**
     * The unknown-key test calls only this constructor before a static NotificationsManager call,
     * so that test depends on the constructor's settings reaching it.
     */
    private RensariaPushNotificationsManager manager(String apiKey) {
        RensariaPushNotificationsManager manager = new RensariaPushNotificationsManager(app, "YOUR_GCM_SENDER_ID", ORG, apiKey);
        manager.setRensariaEnvironment(RensariaPushNotificationsManager.ENV_WORLDWIDE);
        return manager;
    }

    /**
     * Reads the application's scheduled alarms, their repeat intervals and the intents they fire.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void initRegistersThePushTokenAndSchedulesServerCommunication() throws Exception {
        manager(KEY).init(app);

        // The token is read back after init so the assertion compares against the one the SDK
        // registered for this sender.
        String token = InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM");
        assertTrue(idleUntil(() -> backend.recorded("push.registerToken").contains(token), 10000));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // init schedules ServerCommunicationService every 30000 ms; a server configuration later
        // moves it to 60000.
        assertEquals(30000, alarm.getIntervalMs());
        assertEquals(ServerCommunicationService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(idleUntil(() -> Factory.getPreferencesManager(app).isTokenSent(), 5000));
    }

    @Test
    public void anUnknownApiKeyGetsNoAuthTokenAndRegistersNothing() {
        // Only the constructor runs here, with a secret the backend rejects.
        manager("WRONG_SECRET");
        Factory.getPreferencesManager(app).setPushToken("a-token");

        NotificationsManager.sendTokenToRensariaServer(app);

        assertFalse(Factory.getPreferencesManager(app).isTokenSent());
        // An empty string, not null, is what a missing auth token reads back as.
        assertEquals("", Factory.getPreferencesManager(app).getRensariaAuthToken());
        assertTrue(backend.recorded("push.registerToken").isEmpty());
    }

    @Test
    public void serverCommunicationSendsEventsSavesTheConfigurationAndMovesTheAlarm() {
        // "~~~" is "fn5+" in base64: the configuration request's params carry a '+'
        manager(KEY).addSegmentationParam("note", "~~~~~~");
        // The 30-second alarm is scheduled directly instead of through init, so the test can check
        // that the service replaces it rather than adding a second one.
        com.rensaria.pushnotifications.managers.AlarmsManager.startAlarm_ServerCommunication(app, 30);
        // Queues one event for ORG carrying 77, the value logData must contain.
        TrackerManager.trackClickEvent(app, ORG, 77);

        // startCommand runs the service once; idleUntil waits up to 15 seconds for it to stop
        // itself.
        ServiceController<ServerCommunicationService> service = Robolectric.buildService(ServerCommunicationService.class).create().startCommand(0, 1);

        assertTrue(idleUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 15000));
        assertEquals(1, backend.recorded("push.logData").size());
        assertTrue(backend.recorded("push.logData").get(0).contains("77"));
        // getEvents returns one leading element before the event rows, so a length of 1 means the
        // sent click is no longer stored.
        assertEquals(1, Factory.getDataManager(app).getEvents(ORG, System.currentTimeMillis()).length());
        assertNotNull(Factory.getDataManager(app).getConf(true, ORG));
        // A single alarm with a 60000 ms interval shows the 30-second one was replaced, not
        // joined.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(60000, alarms().peekNextScheduledAlarm().getIntervalMs());

        // The app started again, its push token kept, keeps the server's interval
        Factory.getPreferencesManager(app).setPushToken("kept-token");
        manager(KEY).init(app);
        assertEquals(60000, alarms().peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void aReceivedMessageIsNotifiedAndOpeningItShowsTheUrlAndTracksTheClick() throws Exception {
        RensariaPushNotificationsManager manager = manager(KEY);
        manager.setNotificationIcon("ic_stat");
        // The message comes from the stub backend's data, so the test and the backend share its
        // text, URL and id.
        JSONObject message = backend.data().getJSONObject("push").getJSONArray("messages").getJSONObject(0);
        Intent push = new Intent(app, PushListenerService.class);
        // The sender is set to the id the manager was constructed with.
        push.putExtra("from", "YOUR_GCM_SENDER_ID");
        for (String key : new String[]{"notificationId", "message", "clickThroughURL"}) {
            push.putExtra(key, message.getString(key));
        }

        Robolectric.buildService(PushListenerService.class, push).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is expected under id 9001, the same number later stored in the third
        // events element.
        Notification notification = shadowOf(notifications).getNotification(9001);
        assertEquals(message.getString("message"), shadowOf(notification).getContentText());
        // The icon name given to setNotificationIcon must resolve to a drawable in the app's
        // package, and the small icon must carry that resource id.
        assertEquals(app.getResources().getIdentifier("ic_stat", "drawable", app.getPackageName()), notification.getSmallIcon().getResId());

        // The saved content intent is started unchanged, so ContentActivity sees exactly the
        // extras the SDK put in it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, open).setup().get();
        WebView webView = (WebView) findWebView(activity.getWindow().getDecorView());
        assertEquals(message.getString("clickThroughURL"), shadowOf(webView).getLastLoadedUrl());
        JSONArray events = Factory.getDataManager(app).getEvents(ORG, System.currentTimeMillis());
        // Three elements: the leading one, then one row per stored event. The second element has 1
        // at index 0; the third has 2 at index 0 and 9001 at index 2.
        assertEquals(3, events.length());
        assertEquals(1, events.getJSONArray(1).getInt(0));
        assertEquals(2, events.getJSONArray(2).getInt(0));
        assertEquals(9001, events.getJSONArray(2).getLong(2));
    }

    /**
     * Depth-first and in child order, returning the first WebView found or null. A WebView is
     * returned before its own children are examined.
     */
    private static android.view.View findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aTokenRefreshRegistersANewToken() throws Exception {
        manager(KEY).init(app);
        String first = InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM");
        // Waiting for the first registration before starting the refresh fixes the recorded order:
        // index 0 holds the first token and index 1 the refreshed one.
        assertTrue(idleUntil(() -> backend.recorded("push.registerToken").contains(first), 10000));

        Robolectric.buildService(RefreshTokenService.class).create().startCommand(0, 1);

        assertTrue(idleUntil(() -> backend.recorded("push.registerToken").size() == 2, 10000));
        String second = backend.recorded("push.registerToken").get(1);
        assertNotEquals(first, second);
        // The refreshed token must also replace the one kept in preferences.
        assertEquals(second, Factory.getPreferencesManager(app).getPushToken());
    }

    @Test
    public void publicSettingsReadBackWhatWasSet() {
        // Only setters and getters run here, with no backend call; ENV_CHINA replaces the
        // ENV_WORLDWIDE set by manager().
        RensariaPushNotificationsManager manager = manager(KEY);
        assertFalse(manager.isTestMode());
        manager.setTestMode(true);
        manager.addSegmentationParam("gender", "MEN");
        manager.addSegmentationParam("age", "30");
        manager.setRensariaEnvironment(RensariaPushNotificationsManager.ENV_CHINA);
        manager.setNotificationIcon("ic_stat");

        assertTrue(manager.isTestMode());
        assertEquals("MEN", manager.getSegmentationParam("gender"));
        assertEquals("30", manager.getSegmentationParam("age"));
        // A key never added reads back as null.
        assertNull(manager.getSegmentationParam("city"));
        assertEquals(RensariaPushNotificationsManager.ENV_CHINA, manager.getRensariaEnvironment());
        assertEquals("ic_stat", manager.getNotificationIconName());
        assertEquals(ORG, manager.getOrganizationId());
        assertEquals(KEY, manager.getApiKey());
        // The sender id given to the constructor is what getAuthEntity returns.
        assertEquals("YOUR_GCM_SENDER_ID", manager.getAuthEntity());
    }

    @Test
    public void eventsAreKeptPerOrganizationAndDeletedUpToATime() throws Exception {
        DataManager data = Factory.getDataManager(app);
        data.saveTrackEvent(ORG, 1, 5);
        data.saveTrackEvent("OTHER", 1, 6);
        // until is read after the first two saves, and the 5 ms sleep keeps the third save's time
        // strictly after it.
        long until = System.currentTimeMillis();
        Thread.sleep(5);
        data.saveTrackEvent(ORG, 2, 7);

        // The 2 is the leading element plus the event with 5; the event with 7 is after until and
        // excluded.
        assertEquals(2, data.getEvents(ORG, until).length());
        data.deleteAllTrackEventsUntilTime(ORG, until);
        JSONArray left = data.getEvents(ORG, System.currentTimeMillis());
        // After deletion only the leading element and the event with 7 remain; OTHER keeps its
        // leading element and its event with 6.
        assertEquals(2, left.length());
        assertEquals(7, left.getJSONArray(1).getLong(2));
        assertEquals(2, data.getEvents("OTHER", System.currentTimeMillis()).length());
    }

    @Test
    public void confKeepsServerAndUserConfigurationsApartAndClampsIntervals() throws Exception {
        DataManager data = Factory.getDataManager(app);
        Conf server = new Conf(new JSONObject("{\"pushMode\":1,\"dataPushInterval\":5}"));
        // An interval of 5 reads back as 30, while 90 is kept below, so low intervals are raised
        // to at least 30.
        assertEquals(30, server.getDataPushInterval());
        assertFalse(server.hasSameDataPushInterval(null));

        data.saveConf(ORG, true, server);
        // Saving with true leaves the false slot empty, so server and user configurations are
        // stored apart.
        assertNull(data.getConf(false, ORG));
        assertEquals(server, data.getConf(true, ORG));
        // Saving again under the same flag and organization overwrites the earlier configuration.
        data.saveConf(ORG, true, new Conf(new JSONObject("{\"pushMode\":1,\"dataPushInterval\":90}")));
        assertEquals(90, data.getConf(true, ORG).getDataPushInterval());
    }
}
