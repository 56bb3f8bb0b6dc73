/*
 * Drives UsbPortManager directly against the simulated dongle. It checks the states its callback
 * reports and when send, sendBytes and sendCommand succeed. States arrive on another thread into a
 * blocking queue. nextState waits up to ten seconds for each and returns -1 on timeout, so a
 * missing state fails the equality assertion instead of hanging.
 */
package com.realsil.sdk.dfu.usb.port;

import android.app.Application;

import com.realsil.sdk.stubs.usb.ShadowUsbDongleConnection;
import com.realsil.sdk.stubs.usb.UsbDongle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDongleConnection.class)
public class UsbPortManagerTest {
    private final LinkedBlockingQueue<Integer> states = new LinkedBlockingQueue<>();
    private UsbPortManager port;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the singleton makes getInstance build a fresh manager for each test.
        UsbPortManager.instance = null;
        port = UsbPortManager.getInstance(app);
        port.setCallback(new UsbPortCallback() {
            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }
        });
    }

    @After
    public void tearDown() {
        port.disconnect();
    }

    private int nextState() throws InterruptedException {
        Integer state = states.poll(10, TimeUnit.SECONDS);
        return state == null ? -1 : state;
    }

    @Test
    public void sendsOnlyWhileAPortIsConnected() throws Exception {
        UsbDongle.attach(RuntimeEnvironment.getApplication(), 256);
        byte[] data = {1, 2, 3};
        // Before any connect, all three send paths return false.
        assertFalse(port.send(data));
        assertFalse(port.sendBytes(data, 3));
        assertFalse(port.sendCommand(1, null));

        // The first connect returns 0 and is followed by states 512 and 768. A second connect on
        // the open port returns 1, and only then is a command accepted.
        assertEquals(0, port.connect(UsbDongle.DEVICE_NAME, UsbDongle.ENDPOINT_IN, UsbDongle.ENDPOINT_OUT));
        assertEquals(512, nextState());
        assertEquals(768, nextState());
        assertEquals(1, port.connect(UsbDongle.DEVICE_NAME, UsbDongle.ENDPOINT_IN, UsbDongle.ENDPOINT_OUT));
        assertTrue(port.sendCommand(1, null));

        // disconnect reports 0, after which sending fails again.
        port.disconnect();
        assertEquals(0, nextState());
        assertFalse(port.sendCommand(1, null));
        assertFalse(port.send(data));
    }

    @Test
    public void aDeviceThatIsNotListedEndsTheAttemptInState0() throws Exception {
        // A path with no listed device reports 512 and then 0. A retry again returns 0, unlike the
        // second connect above, which returned 1, so the failed attempt is not counted as
        // connected.
        assertEquals(0, port.connect("/dev/bus/usb/009/009", 0x82, 0x02));
        assertEquals(512, nextState());
        assertEquals(0, nextState());
        assertEquals(0, port.connect("/dev/bus/usb/009/009", 0x82, 0x02));
    }
}
