/*
 * Turns the numeric codes of the upgrade code into log and display text. Each parse method maps
 * the number through a switch and formats it with Locale.US. Every result keeps the raw number, so
 * an unknown code still shows its value.
 */
package com.realsil.sdk.dfu;

import java.util.Locale;

/**
 * Readable names for the codes the upgrade tasks log and the views show.
 */
public final class DfuConstants {

    /**
     * Private, so the class is never instantiated and is used only through its static methods.
     */
    private DfuConstants() {
    }

    /**
     * @return "IC type N"; the number is read unsigned, so a byte field may be passed as is
     */
    public static String parseIcType(int icType) {
        // For example, -1 and 0xFF both give "IC type 255".
        return String.format(Locale.US, "IC type %d", icType & 0xFF);
    }

    /**
     * The application bank the target leaves free for the new image: 0 = single bank, 1 = bank 0
     * free, 2 = bank 1 free.
     */
    public static String parseAppBankInfo(int appFreeBank) {
        return parseBank(appFreeBank);
    }

    /**
     * The patch bank the target leaves free, with the same codes as {@link #parseAppBankInfo}.
     */
    public static String parsePatchBankInfo(int patchFreeBank) {
        return parseBank(patchFreeBank);
    }

    private static String parseBank(int freeBank) {
        switch (freeBank) {
            case 0:
                return "Single bank";
            case 1:
                return "Bank0 free";
            case 2:
                return "Bank1 free";
            default:
                // For example, 5 gives "Unknown bank (5)".
                return String.format(Locale.US, "Unknown bank (%d)", freeBank);
        }
    }

    /**
     * Process states. The thread form runs 0x101..0x10C in order; the task and USB forms use
     * 0x2xx and reuse 0x102/0x103/0x104 for done/aborted/error, so those names carry both.
     */
    public static String parseOtaState(int state) {
        String name;
        switch (state) {
            case 0x101: name = "INITIALIZING"; break;
            case 0x102: name = "STARTED|COMPLETED"; break;
            case 0x103: name = "SCAN_TARGET|ABORTED"; break;
            case 0x104: name = "CONNECTING|ERROR"; break;
            case 0x105: name = "PREPARE_OTA_ENVIRONMENT"; break;
            case 0x106: name = "ENTER_OTA_MODE"; break;
            case 0x107: name = "SCAN_OTA_MODE_DEVICE"; break;
            case 0x108: name = "CONNECT_OTA_MODE_DEVICE"; break;
            case 0x109: name = "TRANSFERRING"; break;
            case 0x10A: name = "PENDING_ACTIVE_IMAGE"; break;
            case 0x10B: name = "ACTIVE_IMAGE_RESET"; break;
            case 0x10C: name = "ACTIVATED"; break;
            case 0x202: name = "START"; break;
            case 0x203: name = "START"; break;
            case 0x204: name = "CONNECTING"; break;
            case 0x205: name = "PREPARE_OTA_ENVIRONMENT"; break;
            case 0x206: name = "ENTER_OTA_MODE"; break;
            case 0x208: name = "CONNECT_OTA_MODE_DEVICE"; break;
            case 0x209: name = "UPLOADING|WAITING_DEVICE"; break;
            case 0x20B: name = "PENDING_ACTIVE_IMAGE"; break;
            case 0x20C: name = "ACTIVE_IMAGE_RESET"; break;
            case 0x20D: name = "ABORTING"; break;
            case 0x20E: name = "TRANSFERRING"; break;
            // Codes not listed, such as 0x207 or 0x20A, fall here.
            default: name = "UNKNOWN"; break;
        }
        // For example, 0x20E gives "TRANSFERRING(0x020E)".
        return String.format(Locale.US, "%s(0x%04X)", name, state);
    }

    /**
     * Work modes: 0 starts from the running application and enters OTA mode; any other value
     * means the target is already in OTA mode. 2 (thread form) and 17 (task form) send
     * 256-byte-aligned packets; 18 reads the device info through the control point.
     */
    public static String parseOtaMode(int mode) {
        String name;
        switch (mode) {
            case 0: name = "NORMAL"; break;
            case 2:
            case 17: name = "OTA_MODE_ALIGNED_PACKETS"; break;
            case 18: name = "OTA_MODE_CONTROL_POINT_INFO"; break;
            default: name = "OTA_MODE"; break;
        }
        // For example, 17 gives "OTA_MODE_ALIGNED_PACKETS(0x11)", and 1 gives "OTA_MODE(0x01)".
        return String.format(Locale.US, "%s(0x%02X)", name, mode);
    }
}
