/*
 * Builds a two-image firmware file and runs a BLE upgrade of an attached device through a
 * GattDfuThread on its own thread, waiting at most 20 seconds. It prints the thread's activeImage
 * answer and each image the device holds. It then runs a second GattDfuThread synchronously with a
 * path where no file was written, so that run's output prints under the same tag.
 */
package com.realsil.sdk.example;

import com.realsil.sdk.dfu.core.DfuThreadCallback;
import com.realsil.sdk.dfu.core.GattDfuThread;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.stubs.FirmwareFile;
import com.realsil.sdk.stubs.ble.BleDfuDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

/**
 * BLE thread: a BLE upgrade of the device stand-in with a two-image firmware file, by GattDfuThread; it
 * prints the states, the device info, the progress and what the device holds at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class GattDfuThreadExample {

    /**
     * Writes a firmware file as the firmware build tool does: two images (ids 1 and 2, version 1)
     * for {@code icType}, of {@code size} and twice {@code size} bytes.
     */
    static File writeFirmware(File file, int icType, int size) throws IOException {
        byte[][] images = new byte[2][];
        for (int id = 1; id <= 2; id++) {
            // The image id scales the payload: size 300 gives 300 bytes for id 1 and 600 for id 2.
            // Each byte is (i + id) cut to eight bits, so i = 300 with id 2 stores 46.
            byte[] payload = new byte[size * id];
            for (int i = 0; i < payload.length; i++) {
                payload[i] = (byte) (i + id);
            }
            images[id - 1] = FirmwareFile.image(icType, id, 1, payload);
        }
        return FirmwareFile.write(file, images);
    }

    @Test
    public void bleUpgrade() throws Exception {
        String address = "00:E0:4C:23:99:87";
        BleDfuDevice device = new BleDfuDevice(address).attach();

        File file = writeFirmware(File.createTempFile("firmware", ".bin"), 3, 300);

        DfuConfig config = new DfuConfig();
        config.setAddress(address);
        config.setFilePath(file.getPath());
        DfuThreadCallback callback = new PrintingCallback("[ble thread]", 100);
        GattDfuThread thread = new GattDfuThread(RuntimeEnvironment.getApplication(), callback, config);
        thread.start();
        // join is bounded, so the prints below run even if the upgrade has not ended in 20
        // seconds.
        thread.join(20000);
        System.out.println("[ble thread] activeImage(true): " + thread.activeImage(true));
        for (byte[] image : device.getActiveImages()) {
            System.out.println("[ble thread] device holds an active image of " + image.length + " bytes");
        }

        // Swaps the .bin ending for .txt, a path this run never writes, and calls run() rather
        // than start() so this second upgrade finishes before the file is deleted.
        config.setFilePath(file.getPath().replace(".bin", ".txt"));
        new GattDfuThread(RuntimeEnvironment.getApplication(), callback, config).run();
        file.delete();
    }
}
