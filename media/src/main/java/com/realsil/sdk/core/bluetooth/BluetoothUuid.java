/*
 * Expands 16-bit UUIDs into full UUIDs.
 */
package com.realsil.sdk.core.bluetooth;

import java.util.UUID;

/**
 * UUIDs built on the Bluetooth base UUID.
 */
public final class BluetoothUuid {

    private BluetoothUuid() {
    }

    /**
     * @return the 128-bit form {@code 0000xxxx-0000-1000-8000-00805f9b34fb} of a 16-bit UUID
     */
    public static UUID fromShortValue(int shortUuid) {
        // The short value sits in bits 32 to 47 of the high half, so 0x180F gives
        // 0000180f-0000-1000-8000-00805f9b34fb, and bits above 16 are dropped.
        return new UUID(((long) (shortUuid & 0xFFFF) << 32) | 0x1000L, 0x800000805F9B34FBL);
    }
}
