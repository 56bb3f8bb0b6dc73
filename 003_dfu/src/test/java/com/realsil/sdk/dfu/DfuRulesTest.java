package com.realsil.sdk.dfu;

import com.realsil.sdk.dfu.image.BinIndicator;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.ota.ImageVersionInfo;
import com.realsil.sdk.dfu.utils.DfuUtils;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The parsing and formatting rules the views and the upgrade tasks rest on.
 */
public class DfuRulesTest {

    @Test
    public void parseReadsTheDeviceInfoLayoutFromAnOffset() {
        OtaDeviceInfo info = new OtaDeviceInfo(2);
        info.parse(new byte[]{0x10, 0x0D, 1, 9, 0, 0x06, 3, 1, 2, 0x20, 0x01, (byte) 0x80}, 3);
        assertEquals(9, info.icType);
        assertFalse(info.isAesEncryptEnabled());
        assertEquals(1, info.getAesEncryptMode());
        assertTrue(info.isBufferCheckEnabled());
        assertEquals(3, info.getUpdateMechanism());
        assertEquals(1, info.appFreeBank);
        assertEquals(0x0120, info.maxBufferchecksize);
        assertEquals(128, info.otaTempBufferSize);

        // A short value (older ICs) sets what it holds and leaves the rest.
        info.parse(new byte[]{3, 0});
        assertEquals(3, info.icType);
        assertEquals(0, info.otaVersion);
        assertEquals(0x0120, info.maxBufferchecksize);
    }

    @Test
    public void imageVersionsSkipAbsentImagesAndVendorIdComesFromPnpId() {
        OtaDeviceInfo info = new OtaDeviceInfo(2);
        assertEquals(0, info.getVendorId());
        assertEquals(0, info.getExistImageVersionInfos().size());
        info.setImageVersionValues(new byte[]{0, 0, 1, 1, 1, 1, 4, 3, (byte) 0xFF, 0, 0, (byte) 0x80, 7});
        List<ImageVersionInfo> images = info.getExistImageVersionInfos();
        assertEquals(1, images.size());
        assertEquals(4, images.get(0).getBitNumber());
        assertEquals(0x800000FF, images.get(0).getVersion());
        info.setPnpId(new byte[]{1, 0x5D, 0x01, 0, 0, 0, 0});
        assertEquals(0x015D, info.getVendorId());
        assertEquals("1.2.3.4", DfuUtils.formatImageVersion(0x01020304));
        assertEquals("255.0.0.1", DfuUtils.formatImageVersion(0xFF000001));
    }

    @Test
    public void batteryTextAndDrawableLevelFollowThePercentage() {
        assertEquals("Unknown", DfuUtils.formatBatteryLevel(-1));
        assertEquals("Unknown", DfuUtils.formatBatteryLevel(101));
        assertEquals("0%", DfuUtils.formatBatteryLevel(0));
        int[][] levels = {{-1, 0}, {0, 1}, {20, 1}, {21, 2}, {50, 2}, {80, 3}, {81, 4}, {100, 4}, {255, 0}};
        for (int[] l : levels) {
            assertEquals("level " + l[0], l[1], DfuUtils.getBatteryLevel(l[0]));
        }
    }

    @Test
    public void keysAndBufferSizesAreFormattedInWholeGroups() {
        assertEquals("", DfuUtils.formatLinkKey(null));
        assertEquals("00112233 44", DfuUtils.formatLinkKey(new byte[]{0, 0x11, 0x22, 0x33, 0x44}));
        assertEquals(16, DfuUtils.adjustBufferCheckMtuSize(0));
        assertEquals(16, DfuUtils.adjustBufferCheckMtuSize(31));
        assertEquals(240, DfuUtils.adjustBufferCheckMtuSize(244));
    }

    @Test
    public void constantsNameCodesAndKeepTheNumber() {
        assertEquals("IC type 200", DfuConstants.parseIcType((byte) 200));
        assertEquals("Single bank Bank0 free Unknown bank (7)", DfuConstants.parseAppBankInfo(0) + " "
                + DfuConstants.parsePatchBankInfo(1) + " " + DfuConstants.parseAppBankInfo(7));
        assertEquals("TRANSFERRING(0x0109)", DfuConstants.parseOtaState(265));
        assertEquals("STARTED|COMPLETED(0x0102)", DfuConstants.parseOtaState(258));
        assertEquals("UNKNOWN(0x0999)", DfuConstants.parseOtaState(0x999));
        assertEquals("OTA_MODE_ALIGNED_PACKETS(0x11)", DfuConstants.parseOtaMode(17));
        assertEquals("OTA_MODE(0x10)", DfuConstants.parseOtaMode(16));
    }

    @Test
    public void binNamesShareOneTableAcrossBanks() {
        assertEquals("App", BinIndicator.parseBitNumber(3, 2));
        assertEquals("App", BinIndicator.parseBitNumber(3, 18));
        assertEquals("Image 40", BinIndicator.parseBitNumber(5, 40));
        assertEquals("Config", BinIndicator.parseSubBinId(5, 5));
        assertEquals("Bin 0x0100", BinIndicator.parseSubBinId(5, 0x100));
    }
}
