/*
 * Plain JUnit checks, with no Android runtime, of OtaDeviceInfo parsing, image version decoding,
 * vendor id extraction and version formatting.
 */
package com.realsil.sdk.dfu;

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
        // Offset 3 skips the first three bytes, and nine remain: icType 9, otaVersion 0, flags
        // 0x06, mechanism 3, banks 1 and 2, size bytes 0x20 0x01, temp buffer 0x80, and no app
        // data.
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
        // A fresh object has no PnP ID and no image values, so both derived results are empty.
        assertEquals(0, info.getVendorId());
        assertEquals(0, info.getExistImageVersionInfos().size());
        // The first entry is absent (indication 0), the second is bit 4 in a single bank, and the
        // trailing 7 is an incomplete entry that is ignored.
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
}
