/*
 * Collects the UUIDs and the one opcode used to talk to the OTA service while the device runs its
 * application. One characteristic switches the device into OTA mode, and the others carry the MAC,
 * the patch, app and patch extension versions, and the device-info value.
 */
package com.realsil.sdk.dfu.ota;

import java.util.UUID;

/**
 * The OTA service of a device running its application: this SDK's own UUIDs. The image version
 * characteristics of the same service are the short UUIDs 0xFFE0..0xFFEE.
 */
public interface OtaProfile {
    UUID OTA_SERVICE = UUID.fromString("399de500-5e52-4e0c-a41f-3aebc0df5d56");
    /** Written with {@link #OPCODE_ENTER_OTA_MODE} to switch the device into OTA mode. */
    UUID OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC = UUID.fromString("399de501-5e52-4e0c-a41f-3aebc0df5d56");
    /** The device's 6-byte MAC, read for IC types 4 and 5. */
    UUID OTA_DEVICE_MAC_CHARACTERISTIC_UUID = UUID.fromString("399de502-5e52-4e0c-a41f-3aebc0df5d56");
    UUID OTA_PATCH_VERSION_CHARACTERISTIC_UUID = UUID.fromString("399de503-5e52-4e0c-a41f-3aebc0df5d56");
    UUID OTA_APP_VERSION_CHARACTERISTIC_UUID = UUID.fromString("399de504-5e52-4e0c-a41f-3aebc0df5d56");
    UUID OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID = UUID.fromString("399de505-5e52-4e0c-a41f-3aebc0df5d56");
    /** The device info that {@link com.realsil.sdk.dfu.model.OtaDeviceInfo#parse(byte[])} reads. */
    UUID OTA_DEVICE_INFO_CHARACTERISTIC_UUID = UUID.fromString("399de506-5e52-4e0c-a41f-3aebc0df5d56");

    /**
     * A one-byte value; as an interface field it is a single array shared by every reader.
     */
    byte[] OPCODE_ENTER_OTA_MODE = {0x01};
}
