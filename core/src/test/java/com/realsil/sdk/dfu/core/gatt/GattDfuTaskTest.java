/*
 * Drives GattDfuTask end to end under Robolectric against an attached BleDfuDevice. Each test
 * writes a firmware file of one or two images to a temporary folder, starts the task on its own
 * thread and pumps the main looper until that thread ends. A Recorder callback collects states,
 * errors, progress and device info for the assertions. The first test expects the transfer to stop
 * in 523 (0x20B, pending activation) until activeImage(true) writes both images and reaches 258
 * (0x102). The second aborts mid-transfer and expects error 4128 and state 259 (0x103).
 */
package com.realsil.sdk.dfu.core.gatt;

import android.os.Looper;

import com.realsil.sdk.dfu.core.DfuThreadCallback;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.stubs.FirmwareFile;
import com.realsil.sdk.stubs.ble.BleDfuDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * BLE task: the task form of the BLE upgrade against the BLE device stand-in (IC type 5, buffer check).
 */
@RunWith(RobolectricTestRunner.class)
public class GattDfuTaskTest {
    private static final String ADDRESS = "00:E0:4C:23:99:88";
    private static final int IC_TYPE = 5;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each byte is i*13+seed truncated to a byte, so seed 1 gives 1, 14, 27, and so on. Images
     * with different seeds therefore differ, and a misplaced byte fails assertArrayEquals.
     */
    static byte[] payload(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i * 13 + seed);
        }
        return b;
    }

    static class Recorder extends DfuThreadCallback {
        /**
         * Copy-on-write lists, because the task's worker adds to them while the test thread reads
         * them.
         */
        final List<Integer> states = new CopyOnWriteArrayList<>();
        final List<Integer> errors = new CopyOnWriteArrayList<>();
        final List<int[]> progress = new CopyOnWriteArrayList<>();
        volatile OtaDeviceInfo deviceInfo;

        @Override
        public void onProcessStateChanged(int state) {
            states.add(state);
        }

        @Override
        public void onDeviceInfoChanged(OtaDeviceInfo otaDeviceInfo) {
            deviceInfo = otaDeviceInfo;
        }

        @Override
        public void onProgressChanged(DfuProgressInfo info) {
            // Copies the values out at call time instead of keeping the info object, so each entry
            // holds what was reported then.
            progress.add(new int[]{info.getCurImageId(), info.getBytesSent(), info.getImageSizeInBytes()});
        }

        @Override
        public void onError(int errorCode) {
            errors.add(errorCode);
        }

        int lastState() {
            // Throws if no state has been recorded yet.
            return states.get(states.size() - 1);
        }
    }

    private GattDfuTask start(DfuThreadCallback callback, File file) {
        DfuConfig config = new DfuConfig();
        config.setAddress(ADDRESS);
        config.setFilePath(file.getPath());
        // Only the address and the path are set; every other config value keeps its default.
        GattDfuTask task = new GattDfuTask(RuntimeEnvironment.getApplication(), callback, config);
        task.start();
        return task;
    }

    /**
     * Runs the main looper (service discovery is posted to it) until the task's thread ends.
     */
    static void runUntilDone(Thread task) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        // The loop also ends at the 60 s deadline, so a hung task makes the assertions fail
        // instead of blocking the run.
        while (task.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    @Test
    public void sendsBothImagesAndActivatesThem() throws Exception {
        BleDfuDevice device = new BleDfuDevice(ADDRESS).setIcType(IC_TYPE).attach();
        byte[] first = payload(1000, 1);
        byte[] second = payload(700, 2);
        Recorder recorder = new Recorder();
        GattDfuTask task = start(recorder, FirmwareFile.write(folder.newFile("fw.bin"),
                FirmwareFile.image(IC_TYPE, 0x0101, 0x01000001, first),
                FirmwareFile.image(IC_TYPE, 0x0102, 0x01000002, second)));
        runUntilDone(task);

        assertEquals(523, recorder.lastState());
        assertTrue(recorder.states.contains(520)); // entered OTA mode, found by its advertisement
        assertNotNull(recorder.deviceInfo);
        assertEquals(IC_TYPE, recorder.deviceInfo.icType);
        assertTrue(recorder.progress.stream().anyMatch(p -> p[0] == 0x0101 && p[1] == 1000));
        int[] last = recorder.progress.get(recorder.progress.size() - 1);
        assertArrayEquals(new int[]{0x0102, 700, 700}, last);
        assertEquals(0, device.getActiveImages().size());

        assertTrue(task.activeImage(true));
        assertEquals(258, recorder.lastState());
        List<byte[]> active = device.getActiveImages();
        assertEquals(2, active.size());
        assertArrayEquals(first, active.get(0));
        assertArrayEquals(second, active.get(1));
        assertEquals(0, recorder.errors.size());
    }

    @Test
    public void abortDuringTheTransferReports4128() throws Exception {
        BleDfuDevice device = new BleDfuDevice(ADDRESS).setIcType(IC_TYPE).attach();
        final GattDfuTask[] task = new GattDfuTask[1];
        Recorder recorder = new Recorder() {
            @Override
            public void onProgressChanged(DfuProgressInfo info) {
                super.onProgressChanged(info);
                if (progress.size() == 20) { // 308 of 1000 bytes sent
                    // abort() is called on the thread that reports progress, from inside the
                    // callback. The task is held in a one-element array so this anonymous class
                    // can reach a task that is started after the class is built.
                    task[0].abort();
                }
            }
        };
        task[0] = start(recorder, FirmwareFile.write(folder.newFile("fw.bin"),
                FirmwareFile.image(IC_TYPE, 0x0101, 0x01000001, payload(1000, 1))));
        runUntilDone(task[0]);

        assertEquals(1, recorder.errors.size());
        assertEquals(4128, (int) recorder.errors.get(0));
        assertEquals(259, recorder.lastState());
        // Fewer than 40 reports shows the transfer stopped soon after the abort instead of running
        // to the end.
        assertTrue(recorder.progress.size() < 40);
        assertEquals(0, device.getActiveImages().size());
    }
}
