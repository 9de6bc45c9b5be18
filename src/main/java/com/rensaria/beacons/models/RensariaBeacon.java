/*
 * A configured beacon as stored by the app, with its proximity class, an optional magic sign URL,
 * the last detection time and optional content. It is built from a database row, which can also
 * hold the content columns, and it travels as a Parcelable that nests its BeaconContent.
 * isInmediate checks a live BeaconHW reading against the proximity class, and canShow gates
 * display on the time since lastDetection.
 */
package com.rensaria.beacons.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class RensariaBeacon implements Parcelable {

    // Proximity classes: 1 immediate, 2 near, 3 far
    private static final double IMMEDIATE_DISTANCE = 0.5, NEAR_DISTANCE = 3;

    long beaconId;
    String organizationId;
    int proximity;
    String magicSignUrl;
    long lastDetection;
    BeaconContent content;

    /**
     * With withContent set, the cursor row must also hold the BeaconContent columns; the detection
     * time comes from the column named last_detection.
     */
    public RensariaBeacon(Cursor cursor, boolean withContent) {
        this.beaconId = cursor.getLong(cursor.getColumnIndex("beaconId"));
        this.organizationId = cursor.getString(cursor.getColumnIndex("organizationId"));
        this.proximity = cursor.getInt(cursor.getColumnIndex("proximity"));
        this.magicSignUrl = cursor.getString(cursor.getColumnIndex("magicSignUrl"));
        this.lastDetection = cursor.getLong(cursor.getColumnIndex("last_detection"));
        if (withContent) {
            this.content = new BeaconContent(cursor);
        }
    }

    public long getBeaconId() {
        return beaconId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public BeaconContent getContent() {
        return content;
    }

    public long getLastDetection() {
        return lastDetection;
    }

    public void setLastDetection(long lastDetection) {
        this.lastDetection = lastDetection;
    }

    // The distance estimated from the RSSI and the calibrated power falls within the beacon's proximity
    public boolean isInmediate(BeaconHW beacon) {
        double distance = getDistance(beacon.getRSSI(), beacon.getPower());
        // Proximity 1 needs a distance under 0.5 and proximity 2 a distance under 3, while any
        // other value accepts every distance. The -1 returned when RSSI or power is 0 passes both
        // tests.
        if (proximity == 1) {
            return distance < IMMEDIATE_DISTANCE;
        } else if (proximity == 2) {
            return distance < NEAR_DISTANCE;
        }
        return true;
    }

    private static double getDistance(int rssi, int power) {
        if (rssi == 0 || power == 0) {
            return -1;
        }
        // With both values in negative dBm the ratio is positive. RSSI -59 at power -59 gives
        // ratio 1.0 and distance 0.89976 + 0.111 ≈ 1.01, which is near but not immediate. RSSI -50
        // gives a ratio of about 0.85 and a distance of 0.85^10 ≈ 0.19, which is immediate.
        double ratio = rssi * 1.0 / power;
        return ratio < 1.0 ? Math.pow(ratio, 10) : 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }

    public boolean canShow(int seconds) {
        // The L suffix keeps seconds * 1000 in long arithmetic, so values past about 24.8 days do
        // not overflow. An argument of 0 passes whenever lastDetection is not in the future.
        return System.currentTimeMillis() - lastDetection >= seconds * 1000L;
    }

    public boolean hasMagicSign(BeaconHW beacon) {
        // Null and "" both mean the beacon has no magic sign.
        return magicSignUrl != null && !"".equals(magicSignUrl);
    }

    public String getMagicSignUrl() {
        return magicSignUrl;
    }

    // PARCELABLE
    public RensariaBeacon(Parcel in) {
        beaconId = in.readLong();
        organizationId = in.readString();
        proximity = in.readInt();
        magicSignUrl = in.readString();
        lastDetection = in.readLong();
        // The flag written below is 1 when content follows, and BeaconContent's Parcel constructor
        // then reads the nested fields.
        if (in.readInt() == 1) {
            content = new BeaconContent(in);
        }
    }

    public static final Creator<RensariaBeacon> CREATOR = new Creator<RensariaBeacon>() {
        public RensariaBeacon createFromParcel(Parcel in) {
            return new RensariaBeacon(in);
        }

        public RensariaBeacon[] newArray(int size) {
            return new RensariaBeacon[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(beaconId);
        dest.writeString(organizationId);
        dest.writeInt(proximity);
        dest.writeString(magicSignUrl);
        dest.writeLong(lastDetection);
        dest.writeInt(content != null ? 1 : 0);
        if (content != null) {
            content.writeToParcel(dest);
        }
    }
    // END PARCELABLE
}
