/*
 * Runs a USB upgrade of an attached dongle through the core UsbDfuTask with a file of 400- and
 * 800-byte images for IC type 5, then starts a second task on a path that was never written. The
 * shared callback prints states, errors and the dongle's reports but no task progress, and the
 * test prints each image the dongle received. The port taken from the first task is disconnected
 * only after both tasks have been joined.
 */
package com.realsil.sdk.example;

import android.app.Application;

import com.realsil.sdk.dfu.core.DfuThreadCallback;
import com.realsil.sdk.dfu.core.usb.UsbDfuTask;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.usb.port.UsbPortManager;
import com.realsil.sdk.stubs.usb.ShadowUsbDongleConnection;
import com.realsil.sdk.stubs.usb.UsbDongle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * USB core: a USB upgrade of the dongle stand-in with a two-image firmware file, by the core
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
        // The dongle is attached after the reset above, so the manager used by the tasks is built
        // for this run's application.
        UsbDongle dongle = UsbDongle.attach(app, 256);

        File file = GattDfuThreadExample.writeFirmware(new File(app.getFilesDir(), "dongle.bin"), 5, 400);

        DfuConfig config = new DfuConfig();
        config.setAddress(UsbDongle.DEVICE_NAME);
        config.setEndPointAddrs(UsbDongle.ENDPOINT_IN, UsbDongle.ENDPOINT_OUT);
        // The primary IC type 5 matches the IC type the firmware file is written for.
        config.setPrimaryIcType(5);
        config.setFilePath(file.getPath());
        // The task's own progress is left out: the dongle reports what it holds.
        DfuThreadCallback callback = new PrintingCallback("[usb core]", 0);
        UsbDfuTask task = new UsbDfuTask(app, callback, config);
        task.start();
        // join waits at most 60 seconds, and the dongle's images are read afterwards whether or
        // not the task ended.
        task.join(60000);
        for (byte[] image : dongle.getReceivedImages()) {
            System.out.println("[usb core] dongle received an image of " + image.length + " bytes");
        }

        config.setFilePath(new File(app.getFilesDir(), "missing.bin").getPath());
        UsbDfuTask missing = new UsbDfuTask(app, callback, config);
        missing.start();
        missing.join(10000);
        // The disconnect comes last, after the second task's bounded wait, so neither task loses
        // the port while running.
        task.getUsbPort().disconnect();
    }
}
