/*
 * Extends the DfuAdapter helper callback with a USB progress hook that does nothing unless a
 * subclass overrides it.
 */
package com.realsil.sdk.dfu.usb;

import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.utils.DfuAdapter;

/**
 * {@link com.realsil.sdk.dfu.utils.DfuAdapter} DFU Callback
 *
 * 用于usb蓝牙DFU升级中回调相关升级数据
 */
public abstract class UsbDfuAdapterCallback extends DfuAdapter.DfuHelperCallback {

    public void onUsbProgressChanged(DfuProgressInfo dfuProgressInfo) {

    }
}
