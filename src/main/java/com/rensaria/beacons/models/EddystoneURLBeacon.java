/*
 * Eddystone URL beacon that rebuilds the advertised URL from the frame. One byte picks a scheme
 * prefix, and each byte after it is either an expansion code or a literal character.
 */
package com.rensaria.beacons.models;

import android.os.Parcel;

public class EddystoneURLBeacon extends EddystoneBeacon {

    /**
     * Each prefix sits at the index of its scheme code.
     */
    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    String url;

    // The URL frame: scheme prefix and encoded URL follow the tx power, up to the end of the service data
    public EddystoneURLBeacon(byte[] scanData) {
        super(EddystoneType.URL, scanData);
        StringBuilder url = new StringBuilder();
        int scheme = scanData[13] & 0xff;
        // A scheme byte of 4 or more adds no prefix, and decoding still goes on.
        if (scheme < SCHEMES.length) {
            url.append(SCHEMES[scheme]);
        }
        // Byte 7 is taken as the length of the data that starts at byte 8, so a value of 17 stops
        // the loop before index 25; the min keeps a short array from being read past its end.
        int end = Math.min(scanData.length, 8 + (scanData[7] & 0xff));
        for (int i = 14; i < end; i++) {
            int code = scanData[i] & 0xff;
            if (code < EXPANSIONS.length) {
                url.append(EXPANSIONS[code]);
            } else {
                // Any byte of 14 or more, unprintable ones included, is appended as a single char.
                url.append((char) code);
            }
        }
        this.url = url.toString();
    }

    /**
     * Used only by getCopyType; it keeps the decoded URL string, not the scan bytes.
     */
    private EddystoneURLBeacon(String url) {
        this.eddystoneType = EddystoneType.URL;
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    @Override
    protected BeaconHW getCopyType() {
        EddystoneURLBeacon copy = new EddystoneURLBeacon(this.url);
        copy.telemetry = this.telemetry;
        return copy;
    }

    // PARCELABLE
    public EddystoneURLBeacon(Parcel in) {
        super(in);
        this.url = in.readString();
    }

    public static final Creator<EddystoneURLBeacon> CREATOR = new Creator<EddystoneURLBeacon>() {
        public EddystoneURLBeacon createFromParcel(Parcel in) {
            return new EddystoneURLBeacon(in);
        }

        public EddystoneURLBeacon[] newArray(int size) {
            return new EddystoneURLBeacon[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.url);
    }
    // END PARCELABLE
}
