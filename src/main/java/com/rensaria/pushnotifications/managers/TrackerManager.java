package com.rensaria.pushnotifications.managers;

import android.content.Context;

import com.rensaria.pushnotifications.RensariaPushNotificationsManager;
import com.rensaria.pushnotifications.factory.Factory;
import com.rensaria.pushnotifications.utils.Utils;

import java.util.Calendar;

import org.json.JSONArray;

public class TrackerManager {

    /**
     * Registers an event when a notification is received
     * @param context
     * @param id Id of the notification
     */
    public static void trackNotificationReceivedEvent(Context context, String organizationId, long id) {

        Factory.getDataManager(context).saveTrackEvent(organizationId, RensariaPushNotificationsManager.EVENT_IMPRESSION, id);
    }

    /**
     * Registers an event when the user interacts with a notification
     * @param context
     * @param id Id of the notification
     */
    public static void trackClickEvent(Context context, String organizationId, long id) {

        Factory.getDataManager(context).saveTrackEvent(organizationId, RensariaPushNotificationsManager.EVENT_CLICK, id);
    }

    /**
     * Send all registred TrackEvents to the server
     * @param context
     */
    public static void sendTrackEvents(Context context, String organizationId, String apiKey){

        if(Utils.isOnline(context)) {
            // The cutoff is taken once, so events saved while the upload is in flight are newer
            // than it and survive the delete below.
            long currentMilis = Calendar.getInstance().getTimeInMillis();
            JSONArray array = Factory.getDataManager(context).getEvents(organizationId, currentMilis);
            // Uploads only when more than one event is stored; a single event waits for a later
            // call.
            if(array!=null && array.length()>1) {
                boolean success = Factory.getWSManager(context).sendLogData(organizationId, apiKey, array);
                if(success){
                    // Events are removed only after the server accepted them, so a failed send
                    // keeps them for the next attempt.
                    Factory.getDataManager(context).deleteAllTrackEventsUntilTime(organizationId, currentMilis);
                }
            }
        }
    }
}
