/*
 * SQLite store for push tracking events and push configuration, keyed by organization id. Events
 * are added with a timestamp, read back as a JSON table up to a time limit, and deleted with that
 * same limit. Configurations are kept as one row per organization and per server-or-local flag.
 * The database is opened writable once in the constructor and held for the object's life.
 */
package com.rensaria.pushnotifications.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rensaria.pushnotifications.models.Conf;

import java.util.Calendar;

import org.json.JSONArray;

public class DataManager {

    private SQLiteDatabase db;

    public DataManager(Context context) {
        db = new DatabaseHelper(context).getWritableDatabase();
    }

    public void saveTrackEvent(String organizationId, int type, long notificationId) {
        ContentValues event = new ContentValues();
        event.put("organizationId", organizationId);
        event.put("type", type);
        event.put("notificationId", notificationId);
        // The time is the moment of insertion in epoch milliseconds, which getEvents and the
        // delete compare against.
        event.put("time", Calendar.getInstance().getTimeInMillis());
        db.insert("bb_push_events", null, event);
    }

    public JSONArray getEvents(String organizationId, long untilMillis) {
        JSONArray events = new JSONArray();

        // The first row names the columns
        JSONArray header = new JSONArray();
        header.put("type");
        header.put("time");
        header.put("notificationId");
        // Output shape: [["type","time","notificationId"],[2,5000,42],...], with data rows in
        // ascending time order.
        events.put(header);

        // Rows stamped exactly at untilMillis are included. This matches the condition in
        // deleteAllTrackEventsUntilTime, so both methods cover the same range for the same limit.
        Cursor cursor = db.query("bb_push_events", new String[]{"type", "time", "notificationId"},
                "organizationId = ? AND time <= ?", new String[]{organizationId, untilMillis + ""},
                null, null, "time");
        while (cursor.moveToNext()) {
            JSONArray event = new JSONArray();
            event.put(cursor.getInt(0));
            event.put(cursor.getLong(1));
            event.put(cursor.getLong(2));
            events.put(event);
        }
        cursor.close();
        return events;
    }

    public void deleteAllTrackEventsUntilTime(String organizationId, long untilMillis) {
        db.delete("bb_push_events", "organizationId = ? AND time <= ?", new String[]{organizationId, untilMillis + ""});
    }

    /**
     * Returns null when no row matches; the unique pair in the schema allows at most one match.
     */
    public Conf getConf(boolean serverConf, String organizationId) {
        Conf conf = null;
        Cursor cursor = db.query("bb_push_conf", null, "organizationId = ? AND serverConfiguration = ?",
                new String[]{organizationId, serverConf ? "1" : "0"}, null, null, null);
        if (cursor.moveToFirst()) {
            conf = new Conf(cursor);
        }
        cursor.close();
        return conf;
    }

    public void saveConf(String organizationId, boolean serverConf, Conf conf) {
        // With CONFLICT_REPLACE and the unique pair in the schema, a second save for the same
        // organization and flag replaces the row instead of adding one.
        ContentValues contentValues = conf.getContentValues(organizationId);
        contentValues.put("serverConfiguration", serverConf ? 1 : 0);
        db.insertWithOnConflict("bb_push_conf", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Database name and schema version 1; onCreate runs only when the database does not
            // exist yet.
            super(context, "RensariaPushNotificationsSDK", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE bb_push_events (organizationId TEXT, type INTEGER, notificationId INTEGER, time INTEGER)");
            db.execSQL("CREATE TABLE bb_push_conf (organizationId TEXT, serverConfiguration INTEGER, pushMode INTEGER, "
                    + "pollingInterval INTEGER, dataPushInterval INTEGER, UNIQUE (organizationId, serverConfiguration))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
