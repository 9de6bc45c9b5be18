/*
 * Holds the identity of an iBeacon (UUID, major, minor) on top of the shared BeaconHW state, built
 * from a UUID string and major, from raw scan bytes, or from a Parcel. hasChanged compares these
 * fields once the superclass check finds no change, and getCopyType, toJson and writeToParcel
 * export them. The Parcel constructor must read fields in the same order writeToParcel writes
 * them.
 */
package com.rensaria.beacons.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IBeacon extends BeaconHW implements Parcelable {

    UUID uuid;
    long major;
    long minor;

    public IBeacon(String uuid, long major) {
        this.type = BeaconType.IBEACON;
        this.uuid = UUID.fromString(uuid);
        this.major = major;
    }

    /**
     * Reads fixed offsets of the scan record: bytes 9 to 24 form the UUID, 25 to 26 the major and
     * 27 to 28 the minor (both big-endian), and byte 29 the power, so the array needs at least 30
     * bytes or an ArrayIndexOutOfBoundsException is thrown.
     */
    public IBeacon(byte[] scanData) {
        this.type = BeaconType.IBEACON;
        this.power = scanData[29];
        this.uuid = getGuidFromByteArray(Arrays.copyOfRange(scanData, 9, 25));
        // Masking with 0xff turns signed bytes into 0 to 255, so bytes 0x01 and 0xFF give
        // 1*256+255=511 rather than 255.
        this.major = (scanData[25] & 0xff) * 0x100 + (scanData[26] & 0xff);
        this.minor = (scanData[27] & 0xff) * 0x100 + (scanData[28] & 0xff);
    }

    @Override
    public boolean hasChanged(BeaconHW beacon) {
        boolean hasChanged = super.hasChanged(beacon);
        if (!hasChanged) {
            // Only reached when the superclass reports no change, and the cast requires the
            // argument to be an IBeacon or a ClassCastException is thrown.
            hasChanged = !((IBeacon) beacon).uuid.toString().equals(this.uuid.toString()) ||
                    ((IBeacon) beacon).major != this.major ||
                    ((IBeacon) beacon).minor != this.minor;
        }

        return hasChanged;

    }

    private IBeacon(UUID uuid, long major, long minor) {

        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public long getMajor() {
        return this.major;
    }

    public long getMinor() {
        return this.minor;
    }

    public String getUUIDString() {
        // Upper-cases the UUID text for display, while hasChanged and the Parcel use the
        // unmodified toString form.
        return this.uuid.toString().toUpperCase();
    }

    public String getMajorString() {
        return "" + this.major;
    }

    public String getMinorString() {
        return "" + this.minor;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public void setMajor(long major) {
        this.major = major;
    }

    public void setMinor(long minor) {
        this.minor = minor;
    }

    // PARCELABLE
    public IBeacon(Parcel in) {
        // Superclass fields come first, then the UUID string, major and minor, mirroring
        // writeToParcel.
        super(in);
        this.uuid = UUID.fromString(in.readString());
        this.major = in.readLong();
        this.minor = in.readLong();
    }

    public static final Creator<IBeacon> CREATOR = new Creator<IBeacon>() {
        public IBeacon createFromParcel(Parcel in) {
            return new IBeacon(in);
        }

        public IBeacon[] newArray(int size) {
            return new IBeacon[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(this.uuid.toString());
        dest.writeLong(this.major);
        dest.writeLong(this.minor);

    }

    // END PARCELABLE

    @Override
    protected BeaconHW getCopyType() {
        return new IBeacon(this.uuid, this.major, this.minor);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", this.uuid);
            json.put("major", this.major);
            json.put("minor", this.minor);
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers get null rather than a partly filled object when any put fails.
            json = null;
        }

        return json;
    }
}
