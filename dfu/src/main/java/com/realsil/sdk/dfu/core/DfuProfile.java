/*
 * Holds the fixed UUIDs a session uses by default to find the OTA service, its data and control
 * point characteristics, and the descriptor written to turn on notifications.
 */
package com.realsil.sdk.dfu.core;

import java.util.UUID;

/**
 * The DFU service of a device in OTA mode. The service and characteristic UUIDs are this SDK's
 * own defaults (a {@link com.realsil.sdk.dfu.model.DfuConfig} may name others); the CCCD is the
 * standard Client Characteristic Configuration descriptor.
 */
public interface DfuProfile {
    UUID DFU_SERVICE_UUID = UUID.fromString("b97a3890-20f4-4d4e-b8a5-a373b3efec8c");
    UUID DFU_DATA_UUID = UUID.fromString("b97a3891-20f4-4d4e-b8a5-a373b3efec8c");
    UUID DFU_CONTROL_POINT_UUID = UUID.fromString("b97a3892-20f4-4d4e-b8a5-a373b3efec8c");
    UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
