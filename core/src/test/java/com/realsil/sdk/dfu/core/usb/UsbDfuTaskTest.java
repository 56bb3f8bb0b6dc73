/*
 * Runs UsbDfuTask under Robolectric with a shadowed USB connection and an attached UsbDongle that
 * records the images it receives. Each test builds a DfuConfig naming the dongle, its two
 * endpoints and IC type 5, starts the task and joins it for at most 60 s, then checks the
 * collected states, errors and USB progress. One test sends two images and expects both back byte
 * for byte, headers included, ending in 258 (0x102). The other points at a missing file and
 * expects only error 4100 and state 260 (0x104), with nothing received.
 */
package com.realsil.sdk.dfu.core.usb;

import android.app.Application;

import com.realsil.sdk.dfu.core.DfuThreadCallback;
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
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDongleConnection.class)
public class UsbDfuTaskTest {
    private static final int IC_TYPE = 5;

    private Application app;
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    private final List<Integer> usbProgress = new CopyOnWriteArrayList<>();
    /**
     * The lists are copy-on-write because the task's worker adds to them while the test thread
     * reads them after join.
     */
    private final DfuThreadCallback callback = new DfuThreadCallback() {
        @Override
        public void onProcessStateChanged(int state) {
            states.add(state);
        }

        @Override
        public void onUsbProgressChanged(DfuProgressInfo info) {
            usbProgress.add(info.getBytesSent());
        }

        @Override
        public void onError(int errorCode) {
            errors.add(errorCode);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The port manager is a process-wide singleton; each test starts from its own application.
        UsbPortManager.instance = null;
    }

    @After
    public void tearDown() {
        // Disconnects the shared port manager so an open connection does not carry into the next
        // test.
        UsbPortManager.getInstance(app).disconnect();
    }

    /** One image: the 12-byte header, then the payload. */
    static byte[] image(int id, int payloadSize) {
        byte[] payload = new byte[payloadSize];
        for (int i = 0; i < payloadSize; i++) {
            // Each byte is i*31+id truncated to a byte, so images with different ids carry
            // different bytes.
            payload[i] = (byte) (i * 31 + id);
        }
        return FirmwareFile.image(IC_TYPE, id, 0x00010002, payload);
    }

    private UsbDfuTask runTask(String filePath) throws InterruptedException {
        DfuConfig config = new DfuConfig();
        config.setAddress(UsbDongle.DEVICE_NAME);
        config.setEndPointAddrs(UsbDongle.ENDPOINT_IN, UsbDongle.ENDPOINT_OUT);
        config.setPrimaryIcType(IC_TYPE);
        config.setFilePath(filePath);
        UsbDfuTask task = new UsbDfuTask(app, callback, config);
        task.start();
        // join returns after 60 s even if the task is still running; the assertions then see
        // whatever was reported by that time.
        task.join(60000);
        return task;
    }

    @Test
    public void upgradeSendsEveryImageWithItsHeaderAndEndsInSuccess() throws Exception {
        UsbDongle dongle = UsbDongle.attach(app, 256);
        byte[] first = image(0x0101, 1000);
        byte[] second = image(0x0202, 300);
        File file = FirmwareFile.write(new File(app.getFilesDir(), "firmware.bin"), first, second);

        runTask(file.getPath());

        assertEquals(Collections.emptyList(), errors);
        assertEquals(258, (int) states.get(states.size() - 1));
        assertTrue(states.contains(526));
        List<byte[]> received = dongle.getReceivedImages();
        assertEquals(2, received.size());
        assertArrayEquals(first, received.get(0));
        assertArrayEquals(second, received.get(1));
        // The dongle reports the bytes of the current image it holds, header included.
        assertTrue(usbProgress.contains(first.length));
        assertEquals(second.length, (int) usbProgress.get(usbProgress.size() - 1));
    }

    @Test
    public void missingFileReports4100WithoutConnecting() throws Exception {
        UsbDongle dongle = UsbDongle.attach(app, 256);

        runTask(new File(app.getFilesDir(), "missing.bin").getPath());

        // singletonList means exactly one error was reported, not just that 4100 was among the
        // errors.
        assertEquals(Collections.singletonList(4100), errors);
        assertTrue(states.contains(260));
        assertTrue(dongle.getReceivedImages().isEmpty());
    }
}
