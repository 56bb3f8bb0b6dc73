/*
 * Runs GattDfuThread from start to finish against the BleDfuDevice stub under Robolectric. Each
 * test attaches a stub device, writes a firmware file with FirmwareFile, starts the thread with a
 * DfuConfig holding the address and path, and waits up to 20 seconds for it. A Recorder callback
 * collects states, errors, progress and device info for the assertions. Activation is requested
 * afterwards through activeImage, and its effect is read back from the stub's active images.
 */
package com.realsil.sdk.dfu.core;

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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GattDfuThreadTest {
    private static final String ADDRESS = "00:E0:4C:23:99:87";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Deterministic bytes i*7+seed, wrapping at 256; different seeds keep the two images' contents
     * apart, so a swap or mix-up fails the byte comparison.
     */
    static byte[] payload(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i * 7 + seed);
        }
        return b;
    }

    /**
     * Callbacks arrive from the DFU thread while the test thread reads, hence the copy-on-write
     * lists and the volatile field.
     */
    static class Recorder extends DfuThreadCallback {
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
            // Copies the three numbers at call time instead of keeping the info object.
            progress.add(new int[]{info.getCurImageId(), info.getBytesSent(), info.getImageSizeInBytes()});
        }

        @Override
        public void onError(int errorCode) {
            errors.add(errorCode);
        }
    }

    private GattDfuThread start(Recorder recorder, String path) {
        DfuConfig config = new DfuConfig();
        config.setAddress(ADDRESS);
        config.setFilePath(path);
        GattDfuThread thread = new GattDfuThread(RuntimeEnvironment.getApplication(), recorder, config);
        thread.start();
        return thread;
    }

    @Test
    public void sendsBothImagesAndActivatesThem() throws Exception {
        BleDfuDevice device = new BleDfuDevice(ADDRESS).attach();
        byte[] first = payload(1000, 1);
        byte[] second = payload(700, 2);
        File file = FirmwareFile.write(folder.newFile("fw.bin"), FirmwareFile.image(3, 0x0101, 0x01000001, first),
                FirmwareFile.image(3, 0x0102, 0x01000002, second));
        Recorder recorder = new Recorder();
        GattDfuThread thread = start(recorder, file.getPath());
        // Waits at most 20 seconds; a thread still running after that shows up as failed
        // assertions, not as a hung test.
        thread.join(20000);

        // Only the final state is pinned, and of the earlier states only 264 must appear.
        assertEquals(266, (int) recorder.states.get(recorder.states.size() - 1));
        assertTrue(recorder.states.contains(264)); // entered OTA mode, found by its advertisement
        assertNotNull(recorder.deviceInfo);
        assertEquals(3, recorder.deviceInfo.icType);
        // Starting from {0,0,0}, every record must either name a different image or report more
        // bytes than the one before, so progress never stands still or goes back within an image.
        int[] last = {0, 0, 0};
        for (int[] p : recorder.progress) {
            assertTrue(p[0] != last[0] || p[1] > last[1]);
            last = p;
        }
        assertArrayEquals(new int[]{0x0102, 700, 700}, last);
        // The first image must have reached its full 1000 bytes before the switch.
        assertTrue(recorder.progress.stream().anyMatch(p -> p[0] == 0x0101 && p[1] == 1000));
        // The transfer alone activates nothing on the stub.
        assertEquals(0, device.getActiveImages().size());

        // activeImage(true) then activates both images in file order, and their bytes match the
        // payloads exactly.
        assertTrue(thread.activeImage(true));
        assertEquals(268, (int) recorder.states.get(recorder.states.size() - 1));
        List<byte[]> active = device.getActiveImages();
        assertEquals(2, active.size());
        assertArrayEquals(first, active.get(0));
        assertArrayEquals(second, active.get(1));
        assertEquals(0, recorder.errors.size());
    }

    @Test
    public void anImageShorterThanTheFirstBufferIsSentWholeOnTheBufferCheckPath() throws Exception {
        // IC type 5 takes the buffer-check path; the 97-byte second image is six 16-byte blocks
        // plus one byte.
        BleDfuDevice device = new BleDfuDevice(ADDRESS).setIcType(5).attach();
        byte[] first = payload(1100, 3);
        byte[] second = payload(97, 4);
        File file = FirmwareFile.write(folder.newFile("short.bin"), FirmwareFile.image(5, 0x0101, 0x01000001, first),
                FirmwareFile.image(5, 0x0102, 0x01000002, second));
        Recorder recorder = new Recorder();
        GattDfuThread thread = start(recorder, file.getPath());
        thread.join(20000);

        // The error list serves as the failure message, so a failing run shows the codes.
        assertTrue(recorder.errors.toString(), thread.activeImage(true));
        assertEquals(0, recorder.errors.size());
        List<byte[]> active = device.getActiveImages();
        assertEquals(2, active.size());
        assertArrayEquals(first, active.get(0));
        assertArrayEquals(second, active.get(1));
    }

    @Test
    public void aShortDeviceValueEndsTheSessionThroughOnError() throws Exception {
        // A one-byte patch extension version is the short value; exactly one error is expected,
        // and no state or image checks are made.
        new BleDfuDevice(ADDRESS).setPatchExtensionVersion((byte) 1).attach();
        File file = FirmwareFile.write(folder.newFile("fw.bin"), FirmwareFile.image(3, 0x0101, 0x01000001, payload(100, 5)));
        Recorder recorder = new Recorder();
        start(recorder, file.getPath()).join(20000);
        assertEquals(1, recorder.errors.size());
    }

    @Test
    public void aFileThatIsNotBinIsRefused() throws Exception {
        new BleDfuDevice(ADDRESS).attach();
        // The same kind of image content, but under a .txt name; the one error reported must be
        // 4099.
        File file = FirmwareFile.write(folder.newFile("fw.txt"), FirmwareFile.image(3, 1, 0x01000001, payload(10, 0)));
        Recorder recorder = new Recorder();
        start(recorder, file.getPath()).join(20000);
        assertEquals(1, recorder.errors.size());
        assertEquals(4099, (int) recorder.errors.get(0));
    }
}
