/*
 * Holds what is learned about the upgrade target. parse fills the layout fields and the private
 * flag fields from the device-info value, and the setters store values read separately: the MAC,
 * the versions, the battery level, the PnP ID and the image version list. The vendor id, the
 * present-image list and the debug list are worked out again from the stored raw arrays on every
 * call, so a newly set array changes their next result. parse may run more than once, and each run
 * overwrites only the fields its value is long enough to reach. toString gathers every field for
 * logging.
 */
package com.realsil.sdk.dfu.model;

import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.dfu.ota.CharacteristicInfo;
import com.realsil.sdk.dfu.ota.ImageVersionIndicator;
import com.realsil.sdk.dfu.ota.ImageVersionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What the target reports about itself before an upgrade. {@link #parse(byte[], int)} reads the
 * OTA device-info value (little-endian; a shorter value leaves the later fields as they are):
 * <pre>
 * offset size field
 *   0     1   icType
 *   1     1   otaVersion (0: fixed patch/app version characteristics; else image version list)
 *   2     1   flags: bit0 AES on, bit1 AES on every 16-byte block (else the first block only),
 *                    bit2 buffer check on
 *   3     1   update mechanism (1: activate after each image, 3: activate when the temp buffer
 *             is full)
 *   4     1   appFreeBank      (0 single bank, 1 bank 0 free, 2 bank 1 free)
 *   5     1   patchFreeBank    (same codes)
 *   6     2   maxBufferchecksize, bytes
 *   8     1   otaTempBufferSize, in 4 KiB units
 *   9     4   appData0..appData3, one byte each
 * </pre>
 * The image version values ({@link #setImageVersionValues}) are 6-byte entries: bit number,
 * indication ({@link ImageVersionIndicator}), version (u32).
 */
public class OtaDeviceInfo {
    /** 16-bit UUIDs of the values listed by {@link #getDebugCharacteristicInfos()}. */
    private static final int BATTERY_LEVEL_UUID = 0x2A19;
    private static final int PNP_ID_UUID = 0x2A50;

    /**
     * Fields that parse writes; they are public and plain, so callers may also set them, as the
     * firmware loading test does with icType to change which images match.
     */
    public int icType;
    public int otaVersion;
    public int appFreeBank;
    public int patchFreeBank;
    /**
     * Bytes, read from two little-endian bytes: 0x20 then 0x01 gives 0x0120, which is 288.
     */
    public int maxBufferchecksize;
    /**
     * Raw count of 4 KiB units, not bytes: a stored 128 means 512 KiB.
     */
    public int otaTempBufferSize;
    public int appData0;
    public int appData1;
    public int appData2;
    public int appData3;

    /**
     * Fixed at construction and read only by toString.
     */
    private final int protocolType;
    private boolean aesEncryptEnabled;
    /**
     * Always 0 or 1, since parse keeps a single flag bit; it is set from bit1 even when AES is
     * off.
     */
    private int aesEncryptMode;
    private boolean bufferCheckEnabled;
    private int updateMechanism;
    /**
     * The setters below store the arrays they are given without copying, so a caller that changes
     * such an array afterwards changes what this object reports.
     */
    private byte[] deviceMac;
    private int patchVersion;
    private int appVersion;
    private int patchExtensionVersion;
    /** -1 until the battery level is read. */
    private int batteryLevel = -1;
    private byte[] pnpId;
    /**
     * Kept raw; getExistImageVersionInfos decodes it again on every call.
     */
    private byte[] imageVersionValues;

    /**
     * @param protocolType the link the info comes over; every caller passes 2
     */
    public OtaDeviceInfo(int protocolType) {
        this.protocolType = protocolType;
    }

    public void parse(byte[] data) {
        // Reads the layout from the start of the value.
        parse(data, 0);
    }

    /**
     * Reads the device-info layout above from {@code data[offset..]}.
     */
    public void parse(byte[] data, int offset) {
        // A null value leaves every field as it was.
        if (data == null) {
            return;
        }
        // n is the number of bytes available from offset. Each field below is written only when
        // its last byte lies inside them, and an offset at or past the end makes n zero or
        // negative, so nothing is written.
        int n = data.length - offset;
        // The & 0xFF reads each byte unsigned, so 0x80 gives 128 rather than -128.
        if (n > 0) icType = data[offset] & 0xFF;
        if (n > 1) otaVersion = data[offset + 1] & 0xFF;
        if (n > 2) {
            // Worked: flags 0x06 gives AES off, mode 1 from bit1 and buffer check on from bit2;
            // flags 0x01 gives AES on with mode 0.
            int flags = data[offset + 2] & 0xFF;
            aesEncryptEnabled = (flags & 0x01) != 0;
            aesEncryptMode = (flags >> 1) & 0x01;
            bufferCheckEnabled = (flags & 0x04) != 0;
        }
        if (n > 3) updateMechanism = data[offset + 3] & 0xFF;
        if (n > 4) appFreeBank = data[offset + 4] & 0xFF;
        if (n > 5) patchFreeBank = data[offset + 5] & 0xFF;
        // Needs both bytes, so a value with exactly 7 bytes from offset leaves the old size in
        // place.
        if (n > 7) maxBufferchecksize = (data[offset + 6] & 0xFF) | (data[offset + 7] & 0xFF) << 8;
        if (n > 8) otaTempBufferSize = data[offset + 8] & 0xFF;
        // Each app data byte is optional on its own: a value of 10 bytes from offset sets appData0
        // only.
        if (n > 9) appData0 = data[offset + 9] & 0xFF;
        if (n > 10) appData1 = data[offset + 10] & 0xFF;
        if (n > 11) appData2 = data[offset + 11] & 0xFF;
        if (n > 12) appData3 = data[offset + 12] & 0xFF;
    }

    public boolean isAesEncryptEnabled() {
        return aesEncryptEnabled;
    }

    /**
     * @return 0 to encrypt the first 16-byte block of a packet only, 1 for every full block
     */
    public int getAesEncryptMode() {
        return aesEncryptMode;
    }

    public boolean isBufferCheckEnabled() {
        return bufferCheckEnabled;
    }

    public int getUpdateMechanism() {
        return updateMechanism;
    }

    public byte[] getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(byte[] deviceMac) {
        this.deviceMac = deviceMac;
    }

    public int getPatchVersion() {
        return patchVersion;
    }

    public void setPatchVersion(int patchVersion) {
        this.patchVersion = patchVersion;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }

    public int getPatchExtensionVersion() {
        return patchExtensionVersion;
    }

    public void setPatchExtensionVersion(int patchExtensionVersion) {
        this.patchExtensionVersion = patchExtensionVersion;
    }

    /**
     * @return the battery percentage, -1 when it was not read
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    /**
     * @param pnpId the PnP ID value: vendor id source, vendor id (u16), product id, version
     */
    public void setPnpId(byte[] pnpId) {
        this.pnpId = pnpId;
    }

    /**
     * @return the vendor id from the PnP ID, 0 when unknown
     */
    public int getVendorId() {
        // Bytes 1 and 2 hold the vendor id; without them the answer is 0, the same result as when
        // no PnP ID is set.
        if (pnpId == null || pnpId.length < 3) {
            return 0;
        }
        // Little-endian: {1, 0x5D, 0x01, ...} gives 0x015D.
        return (pnpId[1] & 0xFF) | (pnpId[2] & 0xFF) << 8;
    }

    public void setImageVersionValues(byte[] imageVersionValues) {
        this.imageVersionValues = imageVersionValues;
    }

    /**
     * @return the images present on the target, from the image version values; empty when none
     */
    public List<ImageVersionInfo> getExistImageVersionInfos() {
        // A new list on each call, so callers may keep or change it.
        List<ImageVersionInfo> infos = new ArrayList<>();
        if (imageVersionValues == null) {
            return infos;
        }
        // Steps over whole 6-byte entries only: a 13-byte value yields entries at 0 and 6 and
        // drops its last byte.
        for (int i = 0; i + 6 <= imageVersionValues.length; i += 6) {
            int indication = imageVersionValues[i + 1] & 0xFF;
            // Absent images are skipped, so a position in the list need not match the entry's
            // position in the value.
            if (indication == ImageVersionIndicator.NOT_PRESENT) {
                continue;
            }
            // The version is a u32 stored little-endian in bytes 2..5: FF 00 00 80 gives
            // 0x800000FF, a negative int, which DfuUtils.formatImageVersion still prints as
            // 128.0.0.255.
            int version = (imageVersionValues[i + 2] & 0xFF) | (imageVersionValues[i + 3] & 0xFF) << 8
                    | (imageVersionValues[i + 4] & 0xFF) << 16 | (imageVersionValues[i + 5] & 0xFF) << 24;
            infos.add(new ImageVersionInfo(imageVersionValues[i] & 0xFF, indication, version));
        }
        return infos;
    }

    /**
     * @return the raw values read besides the device info (battery level, PnP ID), for debugging
     */
    public List<CharacteristicInfo> getDebugCharacteristicInfos() {
        List<CharacteristicInfo> infos = new ArrayList<>();
        // The -1 default keeps an unread battery level out, while a level set to 0 is listed.
        if (batteryLevel >= 0) {
            infos.add(new CharacteristicInfo(BATTERY_LEVEL_UUID, new byte[]{(byte) batteryLevel}));
        }
        // Battery comes first, then the PnP ID, so with both set the PnP entry is at index 1.
        if (pnpId != null) {
            infos.add(new CharacteristicInfo(PNP_ID_UUID, pnpId));
        }
        return infos;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits and hex plain whatever the device locale; the vendor id
        // prints as 0x0000 when no PnP ID is set.
        return String.format(Locale.US, "OtaDeviceInfo{protocolType=%d, icType=0x%02X, otaVersion=%d, "
                        + "aes=%b, aesMode=%d, bufferCheck=%b, updateMechanism=%d, appFreeBank=%d, "
                        + "patchFreeBank=%d, maxBufferchecksize=%d, otaTempBufferSize=%d, "
                        + "appData=%d/%d/%d/%d, mac=%s, patch=%d, app=%d, patchExtension=%d, "
                        + "battery=%d, vendorId=0x%04X, imageVersions=%s}",
                protocolType, icType, otaVersion, aesEncryptEnabled, aesEncryptMode,
                bufferCheckEnabled, updateMechanism, appFreeBank, patchFreeBank, maxBufferchecksize,
                otaTempBufferSize, appData0, appData1, appData2, appData3,
                DataConverter.bytes2Hex(deviceMac), patchVersion, appVersion, patchExtensionVersion,
                batteryLevel, getVendorId(), DataConverter.bytes2Hex(imageVersionValues));
    }
}
