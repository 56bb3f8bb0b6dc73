/*
 * Runs a BLE upgrade of an attached device with a firmware file of 400- and 800-byte images
 * through a GattDfuTask, whose callback prints states, device info and progress every 128 bytes.
 * The test thread pumps the main looper until the task thread ends, then prints the task's
 * activeImage answer and each image the device holds.
 */
package com.realsil.sdk.example;

import android.os.Looper;

import com.realsil.sdk.dfu.core.DfuThreadCallback;
import com.realsil.sdk.dfu.core.gatt.GattDfuTask;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.stubs.ble.BleDfuDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * BLE task: a BLE upgrade of the device stand-in (IC type 5, buffer check) with a two-image
 * firmware file, by GattDfuTask; it prints the states, the device info, the progress and what the device
 * holds at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class GattDfuTaskExample {

    @Test
    public void bleUpgradeTask() throws Exception {
        String address = "00:E0:4C:23:99:89";
        // The device is given IC type 5, the same IC type the firmware file below is written for.
        BleDfuDevice device = new BleDfuDevice(address).setIcType(5).attach();

        File file = GattDfuThreadExample.writeFirmware(File.createTempFile("firmware", ".bin"), 5, 400);

        DfuConfig config = new DfuConfig();
        config.setAddress(address);
        config.setFilePath(file.getPath());
        DfuThreadCallback callback = new PrintingCallback("[ble task]", 128);
        // Built on the main looper: the task discovers services through a Handler on it.
        GattDfuTask task = new GattDfuTask(RuntimeEnvironment.getApplication(), callback, config);
        task.start();
        // The task's Handler work is posted to the main looper, which runs only when this thread
        // idles it. Each pass advances the looper clock by 100 ms and runs what is due, then
        // sleeps so the task thread can move on, and there is no timeout.
        while (task.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        System.out.println("[ble task] activeImage(true): " + task.activeImage(true));
        for (byte[] image : device.getActiveImages()) {
            System.out.println("[ble task] device holds an active image of " + image.length + " bytes");
        }
        file.delete();
    }
}
