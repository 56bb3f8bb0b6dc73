/*
 * Static helpers with no shared state, used for display text and for the buffer-check packet size.
 */
package com.realsil.sdk.dfu.utils;

import java.util.Locale;

/**
 * Formatting of versions, keys and battery levels, and the buffer-check packet size rule.
 */
public final class DfuUtils {

    private DfuUtils() {
    }

    /**
     * @return the version's four bytes, most significant first: 0x01020304 gives "1.2.3.4"
     */
    public static String formatImageVersion(int version) {
        return String.format(Locale.US, "%d.%d.%d.%d", (version >>> 24) & 0xFF,
                (version >> 16) & 0xFF, (version >> 8) & 0xFF, version & 0xFF);
    }

    /**
     * @return upper-case hex in groups of four bytes ("00112233 4455"), "" for null
     */
    public static String formatLinkKey(byte[] key) {
        if (key == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < key.length; i++) {
            // A space goes before bytes 4, 8, 12 and so on; an empty key gives "".
            if (i > 0 && i % 4 == 0) {
                sb.append(' ');
            }
            sb.append(String.format(Locale.US, "%02X", key[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * @return "N%" for a level of 0..100, "Unknown" otherwise (-1 = not read)
     */
    public static String formatBatteryLevel(int level) {
        // This range check also covers the -1 that OtaDeviceInfo holds before a read.
        if (level < 0 || level > 100) {
            return "Unknown";
        }
        return level + "%";
    }

    /**
     * @return the battery drawable's level: 0 unknown, 1 up to 20%, 2 up to 50%, 3 up to 80%,
     * 4 above
     */
    public static int getBatteryLevel(int level) {
        if (level < 0 || level > 100) {
            return 0;
        }
        // The bounds are inclusive: 20 gives 1, 21 gives 2, 55 gives 3 and 81 gives 4.
        if (level <= 20) {
            return 1;
        }
        if (level <= 50) {
            return 2;
        }
        return level <= 80 ? 3 : 4;
    }

    /**
     * @return the remote's buffer-check packet size cut to whole 16-byte (AES) blocks, at least 16
     */
    public static int adjustBufferCheckMtuSize(int size) {
        // Rounds down to whole blocks, then raises the result to one block: 100 gives 96, 20 gives
        // 16, and 10, 0 and negative sizes give 16.
        return Math.max(16, size / 16 * 16);
    }
}
