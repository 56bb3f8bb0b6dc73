/*
 * Formats a byte array as a colon-separated Bluetooth address.
 */
package com.realsil.sdk.core.bluetooth;

import java.util.Locale;

/**
 * Bluetooth address formatting.
 */
public final class BluetoothHelper {

    private BluetoothHelper() {
    }

    /**
     * @return the first six bytes in array order as an upper-case "XX:XX:XX:XX:XX:XX" address,
     * or null when fewer than six bytes (or null) are given
     */
    public static String formatAddressPositive(byte[] addr) {
        if (addr == null || addr.length < 6) {
            return null;
        }
        // Each byte is masked with 0xFF, so a negative byte such as (byte) 0xDA prints as DA
        // rather than FFFFFFDA, and bytes past the sixth are ignored.
        return String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X", addr[0] & 0xFF,
                addr[1] & 0xFF, addr[2] & 0xFF, addr[3] & 0xFF, addr[4] & 0xFF, addr[5] & 0xFF);
    }
}
