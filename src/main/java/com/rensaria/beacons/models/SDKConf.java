/*
 * Holds the SDK's runtime settings: refresh, push and Bluetooth scan intervals, Wi‑Fi and feature
 * flags, wake-up beacon mode with its UUID, and an events-behaviour code. Instances come from
 * defaults, a database Cursor row, a JSON object or a Parcel, and are written back out through
 * getContentValues or writeToParcel. The JSON path and the setters clamp each interval to a
 * minimum, but the Cursor and Parcel paths copy stored values as they are. Callers can use
 * intervalsHaveChanged or isEqual to compare a newly received configuration against the current
 * one.
 */
package com.rensaria.beacons.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKConf implements Parcelable {

    /**
     * These field initialisers are the defaults, and they stay in place for any value a
     * constructor does not overwrite.
     */
    int contentRefreshInterval = 60;
    int dataPushInterval = 30;
    int contentPushInterval = 30;
    int bluetoothScanInterval = 30;
    boolean downloadOnlyWifi = true;
    boolean magicSignEnabled = false;
    boolean wakeUpMode = false;
    String wakeUpUUID = "";
    int eventsBehaivor = 0;

    public SDKConf() {
    }

    /**
     * The Cursor must already be positioned on a row; the column names match the keys written by
     * getContentValues.
     */
    public SDKConf(Cursor cursor) {
        contentRefreshInterval = cursor.getInt(cursor.getColumnIndex("contentRefreshInterval"));
        dataPushInterval = cursor.getInt(cursor.getColumnIndex("dataPushInterval"));
        contentPushInterval = cursor.getInt(cursor.getColumnIndex("contentPushInterval"));
        bluetoothScanInterval = cursor.getInt(cursor.getColumnIndex("bluetoothScanInterval"));
        // Booleans are stored as integers, and only 1 counts as true.
        downloadOnlyWifi = cursor.getInt(cursor.getColumnIndex("downloadOnlyWifi")) == 1;
        magicSignEnabled = cursor.getInt(cursor.getColumnIndex("magicSignEnabled")) == 1;
        wakeUpMode = cursor.getInt(cursor.getColumnIndex("wakeUpMode")) == 1;
        // When wake-up mode is off, the stored UUID is ignored and the field keeps its
        // empty-string default.
        if (wakeUpMode) {
            wakeUpUUID = cursor.getString(cursor.getColumnIndex("wakeUpUUID"));
        }
        eventsBehaivor = cursor.getInt(cursor.getColumnIndex("eventsBehavior"));
    }

    /**
     * A missing or mistyped key throws a JSONException, which is caught here. Fields assigned
     * before the failure keep their parsed values, and the rest keep their defaults. For example,
     * if "wakeUpMode" is absent, both Wi‑Fi and magic-sign values are already set, but wakeUpMode
     * and eventsBehaivor stay false and 0.
     */
    public SDKConf(JSONObject json) {
        try {
            // Intervals go through the setters so the minimums are enforced; the flags are
            // assigned directly.
            this.setContentRefreshInterval(json.getInt("contentRefreshInterval"));
            this.setDataPushInterval(json.getInt("dataPushInterval"));
            this.setContentPushInterval(json.getInt("contentPushInterval"));
            this.setBluetoothScanInterval(json.getInt("bluetoohScanInterval"));
            this.downloadOnlyWifi = json.getBoolean("downloadOnlyWifi");
            this.magicSignEnabled = json.getBoolean("magicSignEnabled");
            this.wakeUpMode = json.getBoolean("wakeUpMode");
            if (this.wakeUpMode && json.has("wakeUpUUID")) {
                this.wakeUpUUID = json.getString("wakeUpUUID");
            }
            this.eventsBehaivor = json.getInt("eventsBehavior");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getContentRefreshInterval() {
        return contentRefreshInterval;
    }

    public void setContentRefreshInterval(int contentRefreshInterval) {
        // Values below 60 are raised to 60, so a server value of 45 becomes 60.
        this.contentRefreshInterval = (contentRefreshInterval < 60) ? 60 : contentRefreshInterval;
    }

    public int getDataPushInterval() {
        return dataPushInterval;
    }

    public void setDataPushInterval(int dataPushInterval) {
        this.dataPushInterval = (dataPushInterval < 30) ? 30 : dataPushInterval;
    }

    public int getContentPushInterval() {
        return contentPushInterval;
    }

    public void setContentPushInterval(int contentPushInterval) {
        this.contentPushInterval = (contentPushInterval < 30) ? 30 : contentPushInterval;
    }

    public int getBluetoothScanInterval() {
        return this.bluetoothScanInterval;
    }

    public void setBluetoothScanInterval(int interval) {
        // The Bluetooth scan floor is 3, much lower than the 30 used for the push intervals.
        this.bluetoothScanInterval = (interval <3 ) ? 3: interval;
    }

    public boolean isDownloadOnlyWifi() {
        return downloadOnlyWifi;
    }

    public void setDownloadOnlyWifi(boolean downloadOnlyWifi) {
        this.downloadOnlyWifi = downloadOnlyWifi;
    }

    public boolean isMagicSignEnabled() {
        return magicSignEnabled;
    }

    public void setMagicSignEnabled(boolean magicSignEnabled) {
        this.magicSignEnabled = magicSignEnabled;
    }

    public boolean isWakeUpMode() {
        return wakeUpMode;
    }

    public void setWakeUpMode(boolean wakeUpMode) {
        this.wakeUpMode = wakeUpMode;
    }

    public String getWakeUpUUID() {
        return wakeUpUUID;
    }

    public void setWakeUpUUID(String wakeUpUUID) {
        this.wakeUpUUID = wakeUpUUID;
    }

    public int getEventsBehaivor() {
        return eventsBehaivor;
    }

    public void setEventsBehaivor(int eventsBehaivor) {
        this.eventsBehaivor = eventsBehaivor;
    }

    /**
     * Only the three timing intervals are compared, so a change to the scan interval or to any
     * flag returns false here.
     */
    public boolean intervalsHaveChanged(SDKConf conf) {
        return (contentRefreshInterval != conf.getContentRefreshInterval() ||
                dataPushInterval != conf.getDataPushInterval() ||
                contentPushInterval != conf.getContentPushInterval());
    }

    public boolean isWakeUpBeacon(BeaconHW beacon) {
        // The order of the checks matters. The type test runs before the cast to IBeacon, and the
        // empty check runs before UUID.fromString. UUID.fromString throws IllegalArgumentException
        // if a non-empty wakeUpUUID is not valid UUID text.
        return (this.isWakeUpMode() && beacon.getType() == BeaconHW.BeaconType.IBEACON && !TextUtils.isEmpty(wakeUpUUID) && (UUID.fromString(wakeUpUUID).equals(((IBeacon) beacon).getUUID())));
    }

    public boolean isEqual(SDKConf conf) {
        return !(contentRefreshInterval != conf.getContentRefreshInterval() ||
                dataPushInterval != conf.getDataPushInterval() ||
                downloadOnlyWifi != conf.isDownloadOnlyWifi() ||
                magicSignEnabled != conf.isMagicSignEnabled() ||
                wakeUpMode != conf.isWakeUpMode() ||
                !wakeUpUUID.equals(conf.getWakeUpUUID()) ||
                eventsBehaivor != conf.getEventsBehaivor() ||
                bluetoothScanInterval != conf.getBluetoothScanInterval());
    }

    /**
     * Keys and 1/0 boolean encoding mirror the Cursor constructor, so a row written here reads
     * back into an equal object.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("contentRefreshInterval", contentRefreshInterval);
        values.put("dataPushInterval", dataPushInterval);
        values.put("contentPushInterval", contentPushInterval);
        values.put("bluetoothScanInterval", bluetoothScanInterval);
        values.put("downloadOnlyWifi", downloadOnlyWifi ? 1 : 0);
        values.put("magicSignEnabled", magicSignEnabled ? 1 : 0);
        values.put("wakeUpMode", wakeUpMode ? 1 : 0);
        values.put("wakeUpUUID", wakeUpUUID);
        values.put("eventsBehavior", eventsBehaivor);
        return values;
    }

    // PARCELABLE

    public SDKConf(Parcel in) {
        contentRefreshInterval = in.readInt();
        dataPushInterval = in.readInt();
        contentPushInterval = in.readInt();
        bluetoothScanInterval = in.readInt();
        downloadOnlyWifi = in.readInt() == 1;
        magicSignEnabled = in.readInt() == 1;
        wakeUpMode = in.readInt() == 1;
        wakeUpUUID = in.readString();
        eventsBehaivor = in.readInt();
    }

    /**
     * Required by Android to rebuild instances from a Parcel and to allocate typed arrays.
     */
    public static final Creator<SDKConf> CREATOR = new Creator<SDKConf>() {
        public SDKConf createFromParcel(Parcel in) {
            return new SDKConf(in);
        }

        public SDKConf[] newArray(int size) {
            return new SDKConf[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(contentRefreshInterval);
        dest.writeInt(dataPushInterval);
        dest.writeInt(contentPushInterval);
        dest.writeInt(bluetoothScanInterval);
        dest.writeInt(downloadOnlyWifi ? 1 : 0);
        dest.writeInt(magicSignEnabled ? 1 : 0);
        dest.writeInt(wakeUpMode ? 1 : 0);
        // The UUID is written as a string, even when it is empty.
        dest.writeString(wakeUpUUID);
        dest.writeInt(eventsBehaivor);
    }

    // END PARCELABLE

}
