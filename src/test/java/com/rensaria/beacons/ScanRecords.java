/*
 * Builds raw advertisement byte arrays for tests. Each public method starts from a fixed header
 * made by bytes or eddystone, appends its fields, and returns the buffer's contents. Fields are
 * appended through write (big-endian integers), hex (pairs of hex digits) or direct single-byte
 * writes. ByteArrayOutputStream.write(int) keeps only the low eight bits, so an argument above 255
 * or below zero contributes just its low byte.
 */
package com.rensaria.beacons;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/** BLE advertisements as a beacon sends them. */
final class ScanRecords {

    /**
     * The UUID is written as 16 bytes, most significant half first, so they follow the hex digits'
     * order in the string. Major and minor take two big-endian bytes each, so major 0x1234 gives
     * 0x12 then 0x34, and power takes one byte.
     */
    static byte[] iBeacon(String uuid, int major, int minor, int power) {
        ByteArrayOutputStream out = bytes(0x02, 0x01, 0x06, 0x1A, 0xFF, 0x4C, 0x00, 0x02, 0x15);
        UUID id = UUID.fromString(uuid);
        write(out, id.getMostSignificantBits(), 8);
        write(out, id.getLeastSignificantBits(), 8);
        write(out, major, 2);
        write(out, minor, 2);
        out.write(power);
        return out.toByteArray();
    }

    static byte[] eddystoneUID(String namespace, String instance, int power) {
        ByteArrayOutputStream out = eddystone(0x17, 0x00);
        out.write(power);
        // Namespace and instance are parsed as one joined hex string, so their combined length
        // must be even; an odd length makes substring throw.
        hex(out, namespace + instance);
        return bytes(out, 0x00, 0x00);
    }

    static byte[] eddystoneURL(int scheme, String url, int expansion, int power) {
        // The length byte is computed from the URL's character count: a 10-character url gives 6 +
        // 10 + 1 = 17.
        ByteArrayOutputStream out = eddystone(6 + url.length() + 1, 0x10);
        out.write(power);
        out.write(scheme);
        // The length byte counts characters, so it matches the bytes written only when each
        // character encodes to a single byte in the default charset.
        out.writeBytes(url.getBytes());
        out.write(expansion);
        return out.toByteArray();
    }

    static byte[] eddystoneTLM(int millivolts, int temperature256, long frames, long tenthsOfSecond) {
        // Millivolts and temperature256 follow the zero byte as two big-endian bytes each, then
        // frames and tenthsOfSecond as four each.
        ByteArrayOutputStream out = eddystone(0x11, 0x20);
        out.write(0x00);
        write(out, millivolts, 2);
        write(out, temperature256, 2);
        write(out, frames, 4);
        write(out, tenthsOfSecond, 4);
        return out.toByteArray();
    }

    /**
     * Returns the stream still open so the caller appends the frame body; only length and
     * frameType vary between frames.
     */
    private static ByteArrayOutputStream eddystone(int length, int frameType) {
        return bytes(0x02, 0x01, 0x06, 0x03, 0x03, 0xAA, 0xFE, length, 0x16, 0xAA, 0xFE, frameType);
    }

    private static ByteArrayOutputStream bytes(int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int value : values) {
            out.write(value);
        }
        return out;
    }

    /**
     * Appends trailing bytes to a stream already built and ends the build by returning its array.
     */
    private static byte[] bytes(ByteArrayOutputStream out, int... values) {
        for (int value : values) {
            out.write(value);
        }
        return out.toByteArray();
    }

    /**
     * Emits the low length bytes of value, most significant first: 0x0102 with length 2 shifts by
     * 8 then 0, writing 0x01 then 0x02. An int argument is sign-extended, so -1 with length 4
     * writes four 0xFF bytes.
     */
    private static void write(ByteArrayOutputStream out, long value, int length) {
        for (int i = length - 1; i >= 0; i--) {
            out.write((int) (value >> (8 * i)));
        }
    }

    /**
     * Reads two characters at a time as one base-16 byte, so "0a" becomes 10.
     */
    private static void hex(ByteArrayOutputStream out, String hex) {
        for (int i = 0; i < hex.length(); i += 2) {
            out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
        }
    }
}
