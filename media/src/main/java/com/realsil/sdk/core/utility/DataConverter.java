/*
 * Renders byte arrays as upper-case hex text, packed or with a space between bytes, through one
 * shared loop that gives "" for null.
 */
package com.realsil.sdk.core.utility;

/**
 * Byte-array formatting for logs and copied values.
 */
public final class DataConverter {

    private DataConverter() {
    }

    /**
     * @return the bytes as upper-case hex without separators ("0A1B"), "" for null
     */
    public static String bytes2Hex(byte[] data) {
        return format(data, "");
    }

    /**
     * @return the bytes as upper-case hex, one space between bytes ("0A 1B"), "" for null
     */
    public static String bytes2HexWithSeparate(byte[] data) {
        return format(data, " ");
    }

    private static String format(byte[] data, String separator) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // The separator goes only between bytes, never after the last; an empty array gives
            // "".
            if (i > 0) {
                sb.append(separator);
            }
            // Masking makes the byte unsigned, so -1 prints as "FF" rather than "FFFFFFFF".
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
