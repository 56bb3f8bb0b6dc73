/*
 * Makes one BinFactory call from the load parameters. The file path, the file indicator and the
 * version check mechanism come from the bin parameters. A target device info carrying the
 * preferred IC type is passed only when the IC check is on; otherwise the target stays null.
 */
package com.realsil.sdk.dfu.image;

import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

import java.util.List;

/**
 * Loads the images that {@link LoadParams} names from a firmware file through {@link BinFactory}
 * (the format is described in {@link BaseBinInputStream}).
 */
public final class FirmwareLoaderX {

    private FirmwareLoaderX() {
    }

    /**
     * @return the selected images in file order; with the IC check on, only those built for the
     * preferred IC type
     * @throws com.realsil.sdk.dfu.DfuException 257 when the file cannot be read
     */
    public static List<BaseBinInputStream> loadImageFile(LoadParams params) {
        DfuConfig.BinParameters bin = params.getBinParameters();
        OtaDeviceInfo target = null;
        // Only icType is set on the target; its other fields keep whatever the OtaDeviceInfo(2)
        // constructor gives them.
        if (params.isIcCheckEnabled()) {
            target = new OtaDeviceInfo(2);
            target.icType = params.getPreferredIcType();
        }
        return BinFactory.loadImageBinFile(bin.getFilePath(), bin.getFileIndicator(), target,
                bin.getVersionCheckMechanism());
    }
}
