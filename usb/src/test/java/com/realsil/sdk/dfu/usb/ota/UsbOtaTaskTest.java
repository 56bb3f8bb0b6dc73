/*
 * Runs UsbOtaTask against a simulated USB dongle under Robolectric, with ShadowUsbDongleConnection
 * in place of the device connection. Each test attaches a dongle, writes or omits a firmware file,
 * starts the task on its own thread and joins it. Meanwhile the callback collects states, errors
 * and bytes-sent counts into lists that the test thread reads afterwards.
 */
package com.realsil.sdk.dfu.usb.ota;

import android.app.Application;

import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.usb.port.UsbPortManager;
import com.realsil.sdk.stubs.FirmwareFile;
import com.realsil.sdk.stubs.usb.ShadowUsbDongleConnection;
import com.realsil.sdk.stubs.usb.UsbDongle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDongleConnection.class)
public class UsbOtaTaskTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the singleton gives each test a fresh port manager, so no connection from an
        // earlier test carries over.
        UsbPortManager.instance = null;
    }

    @After
    public void tearDown() {
        // Disconnects whatever the task left open, so the next test starts from a closed port.
        UsbPortManager.getInstance(app).disconnect();
    }

    /** One image for IC type 0: the 12-byte header, then the payload. */
    static byte[] firmware(int payloadSize) {
        byte[] payload = new byte[payloadSize];
        for (int i = 0; i < payloadSize; i++) {
            // A varying byte pattern, so a byte that is dropped or sent to the wrong place shows
            // up in the array comparison.
            payload[i] = (byte) (i * 7);
        }
        return FirmwareFile.image(0, 0x0305, 0x01020304, payload);
    }

    /**
     * The callback runs on another thread while the asserts run here, hence copy-on-write lists.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    private final List<Integer> progress = new CopyOnWriteArrayList<>();

    private UsbOtaTask start(File file) {
        DfuConfig config = new DfuConfig();
        config.setAddress(UsbDongle.DEVICE_NAME);
        config.setEndPointAddrs(UsbDongle.ENDPOINT_IN, UsbDongle.ENDPOINT_OUT);
        config.setFilePath(file.getPath());
        OtaCallback callback = new OtaCallback() {
            @Override
            public void onProcessStateChanged(int state) {
                states.add(state);
            }

            @Override
            public void onProgress(DfuProgressInfo info) {
                progress.add(info.getBytesSent());
            }

            @Override
            public void onError(int errorCode) {
                errors.add(errorCode);
            }
        };
        UsbOtaTask task = new UsbOtaTask(app, callback, config);
        task.start();
        return task;
    }

    @Test
    public void upgradeSendsTheImageToTheDongle() throws Exception {
        UsbDongle dongle = UsbDongle.attach(app, 256);
        // The 3000 payload bytes plus the 12-byte header exceed the initial 512-byte
        // MAX_PACKET_SIZE, so the image takes more than one write.
        byte[] firmware = firmware(3000);
        File file = FirmwareFile.write(new File(app.getFilesDir(), "firmware.bin"), firmware);
        UsbOtaTask task = start(file);
        // The timed join returns even if the task hangs, so the asserts below fail instead of
        // blocking the test.
        task.join(60000);

        // The failure message carries the errors and the states for diagnosis.
        assertTrue(errors.toString() + states, errors.isEmpty());
        // The last reported state must be 258, and 526 must appear among the states.
        assertEquals(258, (int) states.get(states.size() - 1));
        assertTrue(states.contains(526));
        // The dongle's active image must equal the whole file, header included.
        assertArrayEquals(firmware, dongle.getActiveImage());
        assertFalse(progress.isEmpty());
    }

    @Test
    public void aMissingFileIsReportedOnceTheResetDongleHasLeftTheBus() throws Exception {
        UsbDongle.attach(app, 256);
        UsbOtaTask task = start(new File(app.getFilesDir(), "missing.bin"));
        task.join(10000);

        // The task must end within the 10 s join, with 257, the code loadImageFile throws for an
        // unreadable file, as the only error.
        assertFalse(task.isAlive());
        assertEquals(Collections.singletonList(257), errors);
    }
}
