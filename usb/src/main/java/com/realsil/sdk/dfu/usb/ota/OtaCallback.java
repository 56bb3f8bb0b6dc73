package com.realsil.sdk.dfu.usb.ota;

import com.realsil.sdk.dfu.core.DfuThreadCallback;
import com.realsil.sdk.dfu.model.DfuProgressInfo;

/**
 * onProgress does nothing by default, so subclasses override only what they need.
 */
public abstract class OtaCallback extends DfuThreadCallback {
    /**
     * For the OTA procedure. apk can be notified current otaProgressInfo.
     *
     * @param dfuProgressInfo current ota progress information
     */
    public void onProgress(DfuProgressInfo dfuProgressInfo) {

    }
}
