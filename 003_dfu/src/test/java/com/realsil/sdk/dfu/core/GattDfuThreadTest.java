package com.realsil.sdk.dfu.core;

import com.realsil.sdk.core.algorithm.CRC16;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.stubs.ble.BleDfuDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
     * Writes a firmware file: per image the 12-byte header (IC type 3, id, version, length,
     * CRC16) and the payload.
     */
    static File writeFirmware(File file, int[] ids, byte[]... payloads) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < payloads.length; i++) {
                byte[] p = payloads[i];
                int crc = CRC16.calcCrc16(p, 0, p.length);
                out.write(new byte[]{3, (byte) ids[i], (byte) (ids[i] >> 8), (byte) (i + 1), 0, 0, 1,
                        (byte) p.length, (byte) (p.length >> 8), (byte) (p.length >> 16), (byte) crc, (byte) (crc >> 8)});
                out.write(p);
            }
        }
        return file;
    }

    static byte[] payload(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i * 7 + seed);
        }
        return b;
    }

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
        config.setOtaWorkMode(1);
        GattDfuThread thread = new GattDfuThread(RuntimeEnvironment.getApplication(), recorder, config);
        thread.start();
        return thread;
    }

    @Test
    public void sendsBothImagesAndActivatesThem() throws Exception {
        BleDfuDevice device = new BleDfuDevice(ADDRESS).attach();
        byte[] first = payload(1000, 1);
        byte[] second = payload(700, 2);
        File file = writeFirmware(folder.newFile("fw.bin"), new int[]{0x0101, 0x0102}, first, second);
        Recorder recorder = new Recorder();
        GattDfuThread thread = start(recorder, file.getPath());
        thread.join(20000);

        assertEquals(266, (int) recorder.states.get(recorder.states.size() - 1));
        assertNotNull(recorder.deviceInfo);
        assertEquals(3, recorder.deviceInfo.icType);
        int[] last = {0, 0, 0};
        for (int[] p : recorder.progress) {
            assertTrue(p[0] != last[0] || p[1] > last[1]);
            last = p;
        }
        assertArrayEquals(new int[]{0x0102, 700, 700}, last);
        assertTrue(recorder.progress.stream().anyMatch(p -> p[0] == 0x0101 && p[1] == 1000));
        assertEquals(0, device.getActiveImages().size());

        assertTrue(thread.activeImage(true));
        assertEquals(268, (int) recorder.states.get(recorder.states.size() - 1));
        List<byte[]> active = device.getActiveImages();
        assertEquals(2, active.size());
        assertArrayEquals(first, active.get(0));
        assertArrayEquals(second, active.get(1));
        assertEquals(0, recorder.errors.size());
    }

    @Test
    public void aFileThatIsNotBinIsRefused() throws Exception {
        new BleDfuDevice(ADDRESS).attach();
        File file = writeFirmware(folder.newFile("fw.txt"), new int[]{1}, payload(10, 0));
        Recorder recorder = new Recorder();
        start(recorder, file.getPath()).join(20000);
        assertEquals(1, recorder.errors.size());
        assertEquals(4099, (int) recorder.errors.get(0));
    }
}
