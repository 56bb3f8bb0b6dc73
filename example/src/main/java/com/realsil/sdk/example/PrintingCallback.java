/*
 * Upgrade callback shared by the BLE and USB core examples: states, device info, dongle reports
 * and errors are always printed with the job's tag, while progress reports are filtered by the
 * step given at construction.
 */
package com.realsil.sdk.example;

import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.core.DfuThreadCallback;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

/**
 * A caller's upgrade callback: it prints, under the job's tag, the states, the device info, the
 * errors, the progress the dongle reports and the progress at the end of each image and each
 * {@code progressStep} bytes (none if 0).
 */
class PrintingCallback extends DfuThreadCallback {
    private final String tag;
    private final int progressStep;

    PrintingCallback(String tag, int progressStep) {
        this.tag = tag;
        this.progressStep = progressStep;
    }

    @Override
    public void onProcessStateChanged(int state) {
        System.out.println(tag + " state " + DfuConstants.parseOtaState(state));
    }

    @Override
    public void onDeviceInfoChanged(OtaDeviceInfo info) {
        System.out.println(tag + " device info: " + info);
    }

    @Override
    public void onProgressChanged(DfuProgressInfo info) {
        // The && keeps a step of 0 from reaching the modulo, so 0 silences progress without
        // dividing by zero. With step 128, only reports whose byte count is an exact multiple,
        // such as 256, print, plus the one marking the file sent.
        if (progressStep > 0 && (info.isFileSendOver() || info.getBytesSent() % progressStep == 0)) {
            System.out.println(tag + " progress " + info);
        }
    }

    @Override
    public void onUsbProgressChanged(DfuProgressInfo info) {
        // Dongle reports ignore progressStep, and the image id prints as four hex digits, so 1
        // prints as 0x0001.
        System.out.println(tag + " dongle holds " + info.getBytesSent() + " bytes of image "
                + String.format("0x%04X", info.getCurImageId()));
    }

    @Override
    public void onError(int errorCode) {
        System.out.println(tag + " error " + errorCode);
    }
}
