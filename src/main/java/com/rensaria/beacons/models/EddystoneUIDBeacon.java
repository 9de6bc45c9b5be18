/*
 * Eddystone UID beacon whose identity is the 16 bytes after the tx power, kept as an upper-case
 * UUID string. Copies and parcels carry that string instead of the scan bytes.
 */
package com.rensaria.beacons.models;

import android.os.Parcel;

import java.util.Arrays;

public class EddystoneUIDBeacon extends EddystoneBeacon {

    String uid;

    // Namespace (10 bytes) and instance (6 bytes) follow the tx power of the UID frame
    public EddystoneUIDBeacon(byte[] scanData) {
        super(EddystoneType.UID, scanData);
        // copyOfRange excludes index 29, so this takes bytes 13 through 28 and yields the
        // hyphenated 8-4-4-4-12 hex form.
        this.uid = getGuidFromByteArray(Arrays.copyOfRange(scanData, 13, 29)).toString().toUpperCase();
    }

    /**
     * Used only by getCopyType: the implicit super call sets the beacon kind, and getCopy then
     * fills in power, MAC and the rest.
     */
    private EddystoneUIDBeacon(String uid) {
        this.eddystoneType = EddystoneType.UID;
        this.uid = uid;
    }

    public String getUID() {
        return this.uid;
    }

    @Override
    protected BeaconHW getCopyType() {
        EddystoneUIDBeacon copy = new EddystoneUIDBeacon(this.uid);
        copy.telemetry = this.telemetry;
        return copy;
    }

    // PARCELABLE
    public EddystoneUIDBeacon(Parcel in) {
        super(in);
        this.uid = in.readString();
    }

    public static final Creator<EddystoneUIDBeacon> CREATOR = new Creator<EddystoneUIDBeacon>() {
        public EddystoneUIDBeacon createFromParcel(Parcel in) {
            return new EddystoneUIDBeacon(in);
        }

        public EddystoneUIDBeacon[] newArray(int size) {
            return new EddystoneUIDBeacon[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.uid);
    }
    // END PARCELABLE
}
