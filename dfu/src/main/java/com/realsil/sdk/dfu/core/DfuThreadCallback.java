package com.realsil.sdk.dfu.core;

import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

/**
 * What an upgrade session reports to its caller. Every method does nothing until the caller
 * overrides it. The calls come from the session's thread or from Bluetooth callback threads.
 */
public class DfuThreadCallback {

    /**
     * The session moved to another process state (the numbers are listed by
     * {@link com.realsil.sdk.dfu.DfuConstants#parseOtaState(int)}), for example to "waiting for
     * activeImage()" or to the final success state.
     */
    public void onProcessStateChanged(int state) {
    }

    /**
     * The device info was read from the device.
     */
    public void onDeviceInfoChanged(OtaDeviceInfo otaDeviceInfo) {
    }

    /**
     * More bytes of the current image reached the device (BLE).
     */
    public void onProgressChanged(DfuProgressInfo dfuProgressInfo) {
    }

    /**
     * More bytes of the current image reached the dongle (USB).
     */
    public void onUsbProgressChanged(DfuProgressInfo dfuProgressInfo) {
    }

    /**
     * The session stopped with an error number.
     */
    public void onError(int errorCode) {
    }
}
