/*
 * Schedules, cancels and checks a repeating alarm that starts ServerCommunicationService. All
 * three rebuild the same PendingIntent, with request code 0 and the same service intent, so the
 * system treats them as one alarm.
 */
package com.rensaria.pushnotifications.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.rensaria.pushnotifications.services.ServerCommunicationService;

public class AlarmsManager {

    /**
     * Starts a repeating alarm that runs the ServerCommunicationService every <seconds>
     */
    public static void startAlarm_ServerCommunication(Context context, int seconds) {
        // Calls made while an alarm is set do nothing, so a new interval takes effect only after
        // stopAlarm_ServerCommunication.
        if (isServerCommunicationAlarmActive(context)) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long interval = seconds * 1000L;
        // The first run comes one interval from now: 300 seconds means a start 300,000 ms later
        // and every 300,000 ms after that, waking the device.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval,
                getServerCommunicationIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void stopAlarm_ServerCommunication(Context context) {
        PendingIntent pendingIntent = getServerCommunicationIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            // Cancelling the PendingIntent as well lets isServerCommunicationAlarmActive report
            // false afterwards.
            pendingIntent.cancel();
        }
    }

    public static boolean isServerCommunicationAlarmActive(Context context) {
        // FLAG_NO_CREATE returns null instead of creating an intent, which makes this an existence
        // test.
        return getServerCommunicationIntent(context, PendingIntent.FLAG_NO_CREATE) != null;
    }

    private static PendingIntent getServerCommunicationIntent(Context context, int flags) {
        Intent intent = new Intent(context, ServerCommunicationService.class);
        return PendingIntent.getService(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }
}
