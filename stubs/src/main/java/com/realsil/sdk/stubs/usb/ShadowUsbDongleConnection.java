/*
 * STAND-IN: the USB link to the stand-in dongle (UsbDongle) under Robolectric. Robolectric's own
 * UsbDeviceConnection shadow answers no control transfer; this one hands transfers to the dongle.
 */
package com.realsil.sdk.stubs.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Each opened connection has its own queue of the dongle's reports; a bulk IN read takes one
 * report (waiting at most the timeout, and returning -1 once the connection is closed). Once the
 * dongle has left the bus, a read fails and interrupts its thread, as a reader woken by the link's
 * loss.
 * Use with {@code @Config(shadows = ShadowUsbDongleConnection.class)}.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbDongleConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;
    private final LinkedBlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    private UsbDongle dongle() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return closed ? null : UsbDongle.find(device);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index,
                                  byte[] buffer, int length, int timeout) {
        UsbDongle dongle = dongle();
        // Value, index, buffer and timeout are ignored and buffer is never read or filled, unlike
        // UsbDeviceConnection, which sends value and index in the setup packet and data through
        // buffer.
        return dongle == null ? -1 : dongle.control(requestType, request, length, reports);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length,
                               int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            UsbDongle dongle = dongle();
            return dongle == null ? -1 : dongle.receive(buffer, offset, length, reports);
        }
        byte[] report;
        try {
            long waited = 0;
            // A timeout of 0 gives -1 after one 50 ms poll, unlike UsbDeviceConnection, where 0
            // waits without limit.
            do {
                report = reports.poll(50, TimeUnit.MILLISECONDS);
                waited += 50;
            } while (report == null && !closed && waited < timeout && dongle() != null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        if (report == null) {
            if (!closed && dongle() == null) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }
        int count = Math.min(length, report.length);
        System.arraycopy(report, 0, buffer, offset, count);
        return count;
    }

    @Implementation
    protected void close() {
        closed = true;
    }
}
