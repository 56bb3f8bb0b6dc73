package com.realsil.sdk.example;

import android.app.Application;

import com.realsil.sdk.core.algorithm.CRC16;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.core.DfuThreadCallback;
import com.realsil.sdk.dfu.core.usb.UsbDfuTask;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.usb.port.UsbPortManager;
import com.realsil.sdk.stubs.usb.ShadowUsbDongleConnection;
import com.realsil.sdk.stubs.usb.UsbDongle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * J11: a USB upgrade of the dongle stand-in with a two-image firmware file, by the core
 * UsbDfuTask; it prints the states, the progress the dongle reports and what the dongle holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDongleConnection.class)
public class UsbDfuTaskExample {

    @Test
    public void usbUpgrade() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The port manager is one per process; this run has an application of its own.
        UsbPortManager.instance = null;
        UsbDongle dongle = UsbDongle.attach(app, 256);

        // The firmware file: per image a 12-byte header (IC type, id, version, length, CRC16),
        // then the payload.
        File file = new File(app.getFilesDir(), "dongle.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int id = 1; id <= 2; id++) {
                byte[] payload = new byte[400 * id];
                for (int i = 0; i < payload.length; i++) {
                    payload[i] = (byte) (i + id);
                }
                int crc = CRC16.calcCrc16(payload, 0, payload.length);
                out.write(new byte[]{5, (byte) id, 0, 1, 0, 0, 0, (byte) payload.length,
                        (byte) (payload.length >> 8), 0, (byte) crc, (byte) (crc >> 8)});
                out.write(payload);
            }
        }

        DfuConfig config = new DfuConfig();
        config.setAddress(UsbDongle.DEVICE_NAME);
        config.setEndPointAddrs(UsbDongle.ENDPOINT_IN, UsbDongle.ENDPOINT_OUT);
        config.setPrimaryIcType(5);
        config.setFilePath(file.getPath());
        DfuThreadCallback callback = new DfuThreadCallback() {
            @Override
            public void onProcessStateChanged(int state) {
                System.out.println("[J11] state " + DfuConstants.parseOtaState(state));
            }

            @Override
            public void onUsbProgressChanged(DfuProgressInfo info) {
                System.out.println("[J11] dongle holds " + info.getBytesSent() + " bytes of image "
                        + String.format("0x%04X", info.getCurImageId()));
            }

            @Override
            public void onError(int errorCode) {
                System.out.println("[J11] error " + errorCode);
            }
        };
        UsbDfuTask task = new UsbDfuTask(app, callback, config);
        task.start();
        task.join(60000);
        for (byte[] image : dongle.getReceivedImages()) {
            System.out.println("[J11] dongle received an image of " + image.length + " bytes");
        }

        config.setFilePath(new File(app.getFilesDir(), "missing.bin").getPath());
        UsbDfuTask missing = new UsbDfuTask(app, callback, config);
        missing.start();
        missing.join(10000);
        task.getUsbPort().disconnect();
    }
}
