/*
 * Holds one piece of content attached to a beacon, filled either from a database row or from a
 * Parcel. The class is not Parcelable itself. RensariaBeacon writes it into its own parcel through
 * the package-private writeToParcel and reads it back with the Parcel constructor.
 */
package com.rensaria.beacons.models;

import android.database.Cursor;
import android.os.Parcel;

public class BeaconContent {

    long contentId;
    long beaconId;
    int type; // 1: image, 2: video
    String title;
    String description;
    String notificationText;
    String assetURL;
    String clickThrough;
    long lastUpdate;

    /**
     * The cursor must sit on a row that carries every column named below. RensariaBeacon passes
     * its own cursor here, so a beacon query that asks for content must return these columns
     * alongside the beacon's own.
     */
    public BeaconContent(Cursor cursor) {
        this.contentId = cursor.getLong(cursor.getColumnIndex("contentId"));
        this.beaconId = cursor.getLong(cursor.getColumnIndex("beaconId"));
        this.type = cursor.getInt(cursor.getColumnIndex("type"));
        this.title = cursor.getString(cursor.getColumnIndex("title"));
        this.description = cursor.getString(cursor.getColumnIndex("description"));
        this.notificationText = cursor.getString(cursor.getColumnIndex("notificationText"));
        this.assetURL = cursor.getString(cursor.getColumnIndex("assetURL"));
        this.clickThrough = cursor.getString(cursor.getColumnIndex("clickThrough"));
        this.lastUpdate = cursor.getLong(cursor.getColumnIndex("lastUpdate"));
    }

    public long getContentId() {
        return contentId;
    }

    public long getBeaconId() {
        return beaconId;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public String getAssetURL() {
        return assetURL;
    }

    public String getClickThrough() {
        return clickThrough;
    }

    public boolean hasClickThrough() {
        // Null and "" both count as having no click-through.
        return clickThrough != null && !"".equals(clickThrough);
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    // PARCEL (inside RensariaBeacon)
    BeaconContent(Parcel in) {
        contentId = in.readLong();
        beaconId = in.readLong();
        type = in.readInt();
        title = in.readString();
        description = in.readString();
        notificationText = in.readString();
        assetURL = in.readString();
        clickThrough = in.readString();
        lastUpdate = in.readLong();
    }

    void writeToParcel(Parcel dest) {
        dest.writeLong(contentId);
        dest.writeLong(beaconId);
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(notificationText);
        dest.writeString(assetURL);
        dest.writeString(clickThrough);
        dest.writeLong(lastUpdate);
    }
}
