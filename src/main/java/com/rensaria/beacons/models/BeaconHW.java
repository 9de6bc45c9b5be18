/*
 * Base of the detected-beacon types, holding what every advertisement shares: beacon kind,
 * calibrated power, device MAC, last RSSI and the time of the last detection. Subclasses supply
 * getCopyType and toJson, and getCopy fills the subclass instance with these common fields. The
 * Parcel constructor and writeToParcel carry the same five fields in the same order, ahead of any
 * subclass data.
 */
package com.rensaria.beacons.models;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.json.JSONObject;

public abstract class BeaconHW implements Parcelable {

    // Default scan interval (SDKConf) and scan window (ScannerBLEService.scan) of the scanner
    private static final long OUT_OF_RANGE_MILLIS = (30 + 5) * 1000;

    public enum BeaconType {
        IBEACON, EDDYSTONE
    }

    BeaconType type;
    int power;
    String mac;
    int rssi;
    long lastDetection;

    public BeaconHW() {
    }

    public void setMac(BluetoothDevice device) {
        this.mac = device.getAddress();
    }

    public String getMac() {
        return this.mac;
    }

    public void setRSSI(int rssi) {
        this.rssi = rssi;
    }

    public int getRSSI() {
        return this.rssi;
    }

    public int getPower() {
        return this.power;
    }

    public void updateDetectionTime() {
        this.lastDetection = System.currentTimeMillis();
    }

    public BeaconType getType() {
        return this.type;
    }

    public boolean hasChanged(BeaconHW beacon) {
        // Counts as unchanged only when the other beacon has the same kind and MAC; RSSI, power
        // and detection time are ignored, and a null beacon counts as changed.
        return beacon == null || beacon.type != this.type || !TextUtils.equals(beacon.mac, this.mac);
    }

    public boolean isOutOfRange() {
        // True once more than 35 seconds have passed since updateDetectionTime was last called, or
        // at once if it was never called, since lastDetection then stays 0.
        return System.currentTimeMillis() - this.lastDetection > OUT_OF_RANGE_MILLIS;
    }

    public BeaconHW getCopy() {
        // The subclass creates the instance with its own identity fields, and the shared fields
        // are then overwritten here.
        BeaconHW copy = getCopyType();
        copy.type = this.type;
        copy.power = this.power;
        copy.mac = this.mac;
        copy.rssi = this.rssi;
        copy.lastDetection = this.lastDetection;
        return copy;
    }

    protected abstract BeaconHW getCopyType();

    public abstract JSONObject toJson();

    protected static UUID getGuidFromByteArray(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Reads the first 16 bytes as two big-endian longs; an array shorter than 16 bytes throws
        // BufferUnderflowException.
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    // PARCELABLE
    public BeaconHW(Parcel in) {
        // The kind is stored by ordinal, so reordering BeaconType changes which kind a written
        // ordinal maps to.
        this.type = BeaconType.values()[in.readInt()];
        this.power = in.readInt();
        this.mac = in.readString();
        this.rssi = in.readInt();
        this.lastDetection = in.readLong();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type.ordinal());
        dest.writeInt(this.power);
        dest.writeString(this.mac);
        dest.writeInt(this.rssi);
        dest.writeLong(this.lastDetection);
    }
    // END PARCELABLE
}
