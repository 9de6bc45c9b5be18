/*
 * Base of the Eddystone beacons. It records whether the frame was a UID or a URL frame, the
 * calibrated power, and any telemetry attached later. The UID and URL subclasses parse their
 * identity from the scan data; a telemetry-only beacon uses the no-argument constructor and leaves
 * the Eddystone type null. The parcel stores the Eddystone type and the raw telemetry bytes after
 * the shared beacon fields.
 */
package com.rensaria.beacons.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class EddystoneBeacon extends BeaconHW implements Parcelable {

    public enum EddystoneType {
        UID, URL
    }

    EddystoneType eddystoneType;
    EddystoneTLM telemetry;

    // Telemetry-only frame: no eddystone type
    public EddystoneBeacon() {
        this.type = BeaconType.EDDYSTONE;
    }

    EddystoneBeacon(EddystoneType eddystoneType, byte[] scanData) {
        this.type = BeaconType.EDDYSTONE;
        this.eddystoneType = eddystoneType;
        // Byte 12 is read as a signed Java byte: 0xEE is -18, so power becomes -59.
        this.power = scanData[12] - 41;
    }

    public EddystoneType getEddystoneType() {
        return this.eddystoneType;
    }

    public EddystoneTLM getTelemetry() {
        return this.telemetry;
    }

    public void setTelemetry(EddystoneTLM telemetry) {
        this.telemetry = telemetry;
    }

    @Override
    protected BeaconHW getCopyType() {
        EddystoneBeacon copy = new EddystoneBeacon();
        // The copy shares the same EddystoneTLM object instead of getting a duplicate.
        copy.telemetry = this.telemetry;
        return copy;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (this.telemetry != null) {
                json.put("batteryLevel", this.telemetry.getBattery());
                json.put("temperature", this.telemetry.getTemperature());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // An empty object is returned when there is no telemetry, and null only when put
            // throws.
            json = null;
        }
        return json;
    }

    // PARCELABLE
    public EddystoneBeacon(Parcel in) {
        super(in);
        int eddystoneType = in.readInt();
        // Any negative ordinal reads back as a null type, which matches the -1 written below.
        this.eddystoneType = eddystoneType < 0 ? null : EddystoneType.values()[eddystoneType];
        byte[] telemetryData = in.createByteArray();
        // Telemetry is rebuilt by parsing the saved scan bytes again, so its values are
        // recomputed, not read back.
        this.telemetry = telemetryData == null ? null : new EddystoneTLM(telemetryData);
    }

    public static final Creator<EddystoneBeacon> CREATOR = new Creator<EddystoneBeacon>() {
        public EddystoneBeacon createFromParcel(Parcel in) {
            return new EddystoneBeacon(in);
        }

        public EddystoneBeacon[] newArray(int size) {
            return new EddystoneBeacon[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.eddystoneType == null ? -1 : this.eddystoneType.ordinal());
        dest.writeByteArray(this.telemetry == null ? null : this.telemetry.scanData);
    }
    // END PARCELABLE
}
