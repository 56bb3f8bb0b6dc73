/*
 * Turns image numbers into display names with two fixed tables, and falls back to a label holding
 * the number when a table has no entry.
 */
package com.realsil.sdk.dfu.image;

import java.util.Locale;

/**
 * Names of the images in a firmware file, by bit number (IC types up to 3, and the target's image
 * version list) or by sub bin id (IC types above 3). The names are the same for every IC type.
 */
public final class BinIndicator {
    private static final String[] BIT_NAMES = {"Patch", "Patch extension", "App", "App data 0",
            "App data 1", "App data 2", "App data 3", "Config", "DSP"};
    private static final String[] BIN_ID_NAMES = {null, "Patch", "Patch extension", "App",
            "App data", "Config", "DSP", "Boot"};

    private BinIndicator() {
    }

    /**
     * @return the image's name; bit numbers 16..31 name the bank 1 copy of 0..15
     */
    public static String parseBitNumber(int icType, int bitNumber) {
        // Example: bit 18 maps to 2 and so to "App"; bit 40 has no entry and gives "Image 40".
        int bit = bitNumber >= 16 && bitNumber < 32 ? bitNumber - 16 : bitNumber;
        if (bit >= 0 && bit < BIT_NAMES.length) {
            return BIT_NAMES[bit];
        }
        return String.format(Locale.US, "Image %d", bitNumber);
    }

    public static String parseSubBinId(int icType, int binId) {
        // Id 0 and negative ids have no name, so id 0 gives "Bin 0x0000".
        if (binId > 0 && binId < BIN_ID_NAMES.length) {
            return BIN_ID_NAMES[binId];
        }
        return String.format(Locale.US, "Bin 0x%04X", binId);
    }
}
