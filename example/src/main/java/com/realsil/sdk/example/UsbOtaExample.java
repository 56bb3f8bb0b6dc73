/*
 * Runs a USB upgrade of an attached dongle through UsbOtaTask with a one-image file, using an
 * inline OtaCallback that prints states, the dongle's byte counts and errors. After the bounded
 * wait it prints the size of the image the dongle activated. It then disconnects the task's port
 * manager and prints what send and sendCommand return with no port connected.
 */
package com.realsil.sdk.example;

import android.app.Application;

import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.usb.ota.OtaCallback;
import com.realsil.sdk.dfu.usb.ota.UsbOtaTask;
import com.realsil.sdk.dfu.usb.port.UsbPortManager;
import com.realsil.sdk.stubs.FirmwareFile;
import com.realsil.sdk.stubs.usb.ShadowUsbDongleConnection;
import com.realsil.sdk.stubs.usb.UsbDongle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * USB OTA: a USB upgrade of the dongle stand-in by UsbOtaTask (the OTA form); it prints the states,
 * the progress the dongle reports and what the dongle holds, then what the port manager answers
 * once no port is connected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDongleConnection.class)
public class UsbOtaExample {

    @Test
    public void usbOtaUpgrade() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The port manager is one per process; this run has an application of its own.
        UsbPortManager.instance = null;
        UsbDongle dongle = UsbDongle.attach(app, 256);

        // The firmware file, as the firmware build tool writes it: one image for IC type 0.
        byte[] payload = new byte[1000];
        for (int i = 0; i < payload.length; i++) {
            // Each byte is i cut to eight bits, so the 1000 bytes repeat 0 to 255 and index 300
            // holds 44.
            payload[i] = (byte) i;
        }
        // image takes IC type, image id, version and payload as in writeFirmware, here IC type 0,
        // id 1 and version 2.
        File file = FirmwareFile.write(new File(app.getFilesDir(), "ota.bin"), FirmwareFile.image(0, 1, 2, payload));

        DfuConfig config = new DfuConfig();
        config.setAddress(UsbDongle.DEVICE_NAME);
        config.setEndPointAddrs(UsbDongle.ENDPOINT_IN, UsbDongle.ENDPOINT_OUT);
        config.setFilePath(file.getPath());
        OtaCallback callback = new OtaCallback() {
            @Override
            public void onProcessStateChanged(int state) {
                System.out.println("[usb ota] state " + DfuConstants.parseOtaState(state));
            }

            @Override
            public void onProgress(DfuProgressInfo info) {
                System.out.println("[usb ota] dongle received " + info.getBytesSent() + " bytes");
            }

            @Override
            public void onError(int errorCode) {
                System.out.println("[usb ota] error " + errorCode);
            }
        };
        UsbOtaTask task = new UsbOtaTask(app, callback, config);
        task.start();
        // join waits at most 60 seconds, and the dongle is read afterwards whether or not the task
        // ended.
        task.join(60000);
        byte[] active = dongle.getActiveImage();
        // getActiveImage may be null when nothing was activated, which prints as 0 bytes.
        System.out.println("[usb ota] dongle activated an image of "
                + (active == null ? 0 : active.length) + " bytes");

        UsbPortManager port = task.getGatt();
        port.disconnect();
        // Both calls run after disconnect, so they show the manager's answers with no port
        // connected, and sendCommand is given a null payload.
        System.out.println("[usb ota] no port: send " + port.send(new byte[]{1})
                + ", sendCommand " + port.sendCommand(1, null));
    }
}
