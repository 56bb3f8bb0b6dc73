/*
 * Gathers in one interface the UUIDs and the enter-OTA opcode that the BLE task uses, each read
 * from DfuProfile, OtaProfile or GattProfile, so both BLE forms stay on the same values. The
 * nested classes group them by service: Dfu for a device already in OTA mode, Ota for one running
 * normally, and Dis for device information.
 */
package com.realsil.sdk.dfu.core.gatt;

import com.realsil.sdk.dfu.core.DfuProfile;
import com.realsil.sdk.dfu.ota.GattProfile;
import com.realsil.sdk.dfu.ota.OtaProfile;

import java.util.UUID;

/**
 * The GATT services and characteristics GattDfuTask uses: the same values as GattDfuThread's
 * DfuProfile, OtaProfile and GattProfile.
 */
public interface GattDfuProfile {
    /**
     * Interface fields are implicitly public static final; this one names the standard client
     * characteristic configuration descriptor.
     */
    UUID CLIENT_CHARACTERISTIC_CONFIG = DfuProfile.CLIENT_CHARACTERISTIC_CONFIG;

    /**
     * The DFU service of a device in OTA mode (defaults; DfuConfig may name others).
     */
    class Dfu {
        /**
         * Classes nested in an interface are implicitly static, so these constants are read as
         * GattDfuProfile.Dfu.DFU_SERVICE without an instance.
         */
        public static final UUID DFU_SERVICE = DfuProfile.DFU_SERVICE_UUID;
        public static final UUID DFU_DATA_CHARACTERISTIC = DfuProfile.DFU_DATA_UUID;
        public static final UUID DFU_CONTROL_POINT_CHARACTERISTIC = DfuProfile.DFU_CONTROL_POINT_UUID;
    }

    /**
     * The OTA service of a device in normal mode.
     */
    class Ota {
        public static final UUID OTA_SERVICE = OtaProfile.OTA_SERVICE;
        public static final UUID OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC = OtaProfile.OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC;
        public static final UUID OTA_DEVICE_MAC_CHARACTERISTIC_UUID = OtaProfile.OTA_DEVICE_MAC_CHARACTERISTIC_UUID;
        public static final UUID OTA_PATCH_VERSION_CHARACTERISTIC_UUID = OtaProfile.OTA_PATCH_VERSION_CHARACTERISTIC_UUID;
        public static final UUID OTA_APP_VERSION_CHARACTERISTIC_UUID = OtaProfile.OTA_APP_VERSION_CHARACTERISTIC_UUID;
        public static final UUID OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID = OtaProfile.OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID;
        public static final UUID OTA_DEVICE_INFO_CHARACTERISTIC_UUID = OtaProfile.OTA_DEVICE_INFO_CHARACTERISTIC_UUID;
        /**
         * Refers to the same array as OtaProfile's, not a copy, so changing an element here
         * changes it there too.
         */
        public static final byte[] OPCODE_ENTER_OTA_MODE = OtaProfile.OPCODE_ENTER_OTA_MODE;
    }

    /**
     * The Device Information service.
     */
    class Dis {
        public static final UUID DEVICE_INFORMATION_SERVICE = GattProfile.DEVICE_INFORMATION_SERVICE;
        public static final UUID DIS_PNP_ID_CHARACTERISTIC = GattProfile.DIS_PNP_ID_CHARACTERISTIC;
    }
}
