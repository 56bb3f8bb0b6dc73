/*
 * Holds a service UUID constant to compare against the UUIDs read from a scan record; the class
 * cannot be instantiated.
 */
package com.realsil.sdk.core.bluetooth.scanner;

import android.os.ParcelUuid;

/**
 * Service UUIDs that a scan record is checked for.
 */
public final class SpecBluetoothUuid {

    /** HID over GATT: the HID service 0x1812. */
    public static final ParcelUuid HOGP = ParcelUuid.fromString("00001812-0000-1000-8000-00805F9B34FB");

    private SpecBluetoothUuid() {
    }
}
