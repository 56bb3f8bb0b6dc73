/*
 * Full 128-bit UUIDs made by placing the short ones in the Bluetooth base UUID,
 * 0000xxxx-0000-1000-8000-00805f9b34fb, so they can be matched against discovered services.
 */
package com.realsil.sdk.dfu.ota;

import java.util.UUID;

/**
 * Standard Bluetooth services the upgrade reads: Battery (0x180F, Battery Level 0x2A19) and Device
 * Information (0x180A, PnP ID 0x2A50).
 */
public interface GattProfile {
    UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    UUID BATTERY_READ_CHARACTERITIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    UUID DIS_PNP_ID_CHARACTERISTIC = UUID.fromString("00002a50-0000-1000-8000-00805f9b34fb");
}
