/*
 * Manages the device push token and shows incoming push messages. registerIfNeeded fetches a token
 * from InstanceID in the background and saves it as unsent. sendTokenToRensariaServer registers
 * that token through the web service manager and records whether it was accepted, and clearToken
 * undoes both. showNotification tracks the receipt, then posts a notification whose tap opens
 * ContentActivity.
 */
package com.rensaria.pushnotifications.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.rensaria.pushnotifications.activities.ContentActivity;
import com.rensaria.pushnotifications.factory.Factory;
import com.rensaria.pushnotifications.utils.Utils;

public class NotificationsManager {

    /**
     * Scope string passed to InstanceID both when getting and when deleting the token.
     */
    private static final String SCOPE = "GCM";

    /**
     * Gets a push token when none is kept, off the main thread, and sends it to the Rensaria server
     */
    public static void registerIfNeeded(final Context context) {
        // An empty stored token is the only trigger, so this method never replaces a token that is
        // already stored.
        if ("".equals(Factory.getPreferencesManager(context).getPushToken())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String authEntity = Factory.getPreferencesManager(context).getAuthEntity();
                        // getToken blocks on the network, which is why this runs on its own
                        // thread.
                        String token = InstanceID.getInstance(context).getToken(authEntity, SCOPE);
                        Factory.getPreferencesManager(context).setPushToken(token);
                        // The sent flag is reset so the new token passes the not-yet-sent check in
                        // sendTokenToRensariaServer.
                        Factory.getPreferencesManager(context).setTokenSent(false);
                        sendTokenToRensariaServer(context);
                    } catch (Exception e) {
                        // On failure nothing is stored, so the token stays empty and the next call
                        // tries again.
                        Utils.printErrorLog(NotificationsManager.class.getName(), "Push token not available");
                    }
                }
            }).start();
        }
    }

    public static void clearToken(Context context) {
        try {
            // This runs on the calling thread, and the local token and flag below are cleared
            // whether or not it succeeds.
            InstanceID.getInstance(context).deleteToken(Factory.getPreferencesManager(context).getAuthEntity(), SCOPE);
        } catch (Exception e) {
            Utils.printErrorLog(NotificationsManager.class.getName(), "Push token not deleted");
        }
        Factory.getPreferencesManager(context).setPushToken("");
        Factory.getPreferencesManager(context).setTokenSent(false);
    }

    /**
     * Sends the kept push token to the Rensaria server, if it has not accepted it yet
     */
    public static void sendTokenToRensariaServer(Context context) {
        PreferencesManager prefsManager = Factory.getPreferencesManager(context);
        String token = prefsManager.getPushToken();
        if (!"".equals(token) && !prefsManager.isTokenSent()) {
            // A false result leaves the flag unset, so a later call sends the token again.
            boolean accepted = Factory.getWSManager(context).registerToken(prefsManager.getOrganizationId(), prefsManager.getApiKey(), token);
            prefsManager.setTokenSent(accepted);
        }
    }

    /**
     * Shows a received push message as a notification that opens its click-through URL
     */
    public static void showNotification(Context context, long notificationId, String message, String clickThroughURL) {
        String organizationId = Factory.getPreferencesManager(context).getOrganizationId();
        TrackerManager.trackNotificationReceivedEvent(context, organizationId, notificationId);

        Intent intent = new Intent(context, ContentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("clickThroughURL", clickThroughURL);
        // The notification id doubles as the request code, so each id keeps its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras when an id repeats.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String iconName = Factory.getPreferencesManager(context).getNotificationIconName();
        // getIdentifier returns 0 for an unknown name, and that result, like an empty name, falls
        // back to the app icon.
        int icon = "".equals(iconName) ? 0 : context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        if (icon == 0) {
            icon = context.getApplicationInfo().icon;
        }

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(contentIntent)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The int cast keeps only the low 32 bits, so ids 1 and 4294967297 share one notification
        // slot and the newer one replaces the older.
        notificationManager.notify((int) notificationId, notification);
    }
}
