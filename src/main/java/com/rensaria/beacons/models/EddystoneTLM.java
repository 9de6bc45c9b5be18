/*
 * Decodes an Eddystone telemetry frame from raw scan bytes into battery, temperature, frame count
 * and uptime, and keeps the raw bytes, which EddystoneBeacon parcels.
 */
package com.rensaria.beacons.models;

public class EddystoneTLM {

    byte[] scanData;
    int battery;
    double temperature;
    long advertisingFrames;
    long secondsFromReboot;

    // Unencrypted TLM frame: version, battery (mV), temperature (8.8 fixed point), PDU count, time since power-on (0.1 s)
    public EddystoneTLM(byte[] scanData) {
        this.scanData = scanData;
        // Reads bytes 13 through 24, so an array shorter than 25 bytes throws
        // ArrayIndexOutOfBoundsException.
        this.battery = ((scanData[13] & 0xff) << 8) | (scanData[14] & 0xff);
        // The cast to short keeps the sign: bytes 0x19 0x80 give 25.5, and bytes 0xFF 0x80 give
        // -0.5.
        this.temperature = ((short) (((scanData[15] & 0xff) << 8) | (scanData[16] & 0xff))) / 256.0;
        this.advertisingFrames = readUnsignedInt(scanData, 17);
        // Integer division drops the tenths, so 1234 becomes 123.
        this.secondsFromReboot = readUnsignedInt(scanData, 21) / 10;
    }

    private static long readUnsignedInt(byte[] data, int offset) {
        long value = 0;
        for (int i = offset; i < offset + 4; i++) {
            // Builds the value big-endian in a long, so a set top bit stays positive: FF FF FF FF
            // gives 4294967295.
            value = (value << 8) | (data[i] & 0xff);
        }
        return value;
    }

    public int getBattery() {
        return this.battery;
    }

    public double getTemperature() {
        return this.temperature;
    }

    public long getAdvertisingFrames() {
        return this.advertisingFrames;
    }

    public long getSecondsFromReboot() {
        return this.secondsFromReboot;
    }
}
