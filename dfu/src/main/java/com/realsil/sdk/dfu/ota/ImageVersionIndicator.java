/*
 * Turns an image indication code into display text; only NOT_PRESENT is a named constant, and
 * getExistImageVersionInfos uses it to drop absent entries.
 */
package com.realsil.sdk.dfu.ota;

import java.util.Locale;

/**
 * Where an image sits on the target: 0 = not present, 1 = bank 0, 2 = bank 1, 3 = single bank.
 */
public final class ImageVersionIndicator {
    public static final int NOT_PRESENT = 0;

    private ImageVersionIndicator() {
    }

    /**
     * Codes outside 0..3 return their number, as in "Unknown (7)", printed with Locale.US digits.
     */
    public static String parseImageIndicator(int indication) {
        switch (indication) {
            case NOT_PRESENT:
                return "Not present";
            case 1:
                return "Bank0";
            case 2:
                return "Bank1";
            case 3:
                return "Single bank";
            default:
                return String.format(Locale.US, "Unknown (%d)", indication);
        }
    }
}
