/*
 * STAND-IN: a USB DFU dongle for tests and the example under Robolectric. It is no real device and
 * no vendor firmware; it plays the dongle's side of the USB upgrade protocol (see the README).
 */
package com.realsil.sdk.stubs.usb;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import com.realsil.sdk.stubs.FirmwareFile;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The dongle: one HID interface with a bulk IN endpoint 0x82 and a bulk OUT endpoint 0x02, listed
 * by the UsbManager with permission granted. Host commands are vendor control transfers
 * (bmRequestType 0x41, bRequest = opcode); its reports are IN frames of a little-endian int32 type
 * followed by a payload. It keeps every image it received.
 * <p>
 * Opcodes: 1 report the bulk buffer size, 2 start receiving an image, 3 check it and report
 * completion (or a CRC error), 4 stop, 5 check it and activate it, 10 reset: the dongle leaves the
 * bus (the UsbManager no longer lists it, and its open connections fail). Image data may come in
 * any split (the header on its own or glued to the first packet); each bulk packet is answered
 * with the count of bytes received. An image is a 12-byte header, then the payload; header bytes
 * 7..9 hold the payload length and bytes 10..11 its CRC-16/CCITT-FALSE (both little-endian). An
 * image checks when both match what came in.
 * Connect with {@link ShadowUsbDongleConnection} in the test's shadows.
 */
public class UsbDongle {
    public static final String DEVICE_NAME = "/dev/bus/usb/001/002";
    public static final int ENDPOINT_IN = 0x82;
    public static final int ENDPOINT_OUT = 0x02;

    private static final int REPORT_BULK_BUFFER_SIZE = 1;
    private static final int REPORT_CRC_ERROR = 3;
    private static final int REPORT_RECEIVED_LENGTH = 4;
    private static final int REPORT_DFU_COMPLETE = 5;

    private static final Map<String, UsbDongle> DONGLES = new ConcurrentHashMap<>();

    private final int bulkBufferSize;
    private final UsbManager usbManager;
    private final UsbDevice device;
    private ByteArrayOutputStream receiving;
    private final List<byte[]> images = new ArrayList<>();
    private byte[] activeImage;

    private UsbDongle(int bulkBufferSize, UsbManager usbManager, UsbDevice device) {
        this.bulkBufferSize = bulkBufferSize;
        this.usbManager = usbManager;
        this.device = device;
    }

    /** Plugs a dongle in: the UsbManager lists it under {@link #DEVICE_NAME}, permission granted. */
    public static UsbDongle attach(Context context, int bulkBufferSize) {
        UsbInterface hid = new UsbInterface(0, 0, "DFU", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{
                new UsbEndpoint(ENDPOINT_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(ENDPOINT_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "DFU", 0, 50);
        configuration.setInterfaces(new Parcelable[]{hid});
        UsbDevice device = new UsbDevice.Builder(DEVICE_NAME, 0x1234, 0x5678, 0, 0, 0,
                "Stand-in", "USB DFU dongle", "1.0", new UsbConfiguration[]{configuration},
                "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        UsbDongle dongle = new UsbDongle(bulkBufferSize, usbManager, device);
        DONGLES.put(DEVICE_NAME, dongle);
        return dongle;
    }

    static UsbDongle find(UsbDevice device) {
        return device == null ? null : DONGLES.get(device.getDeviceName());
    }

    /** Every image that came in, header included, in the order received. */
    public synchronized List<byte[]> getReceivedImages() {
        List<byte[]> all = new ArrayList<>(images);
        if (receiving != null) {
            all.add(receiving.toByteArray());
        }
        return all;
    }

    /** The image activated by opcode 5, or null. */
    public synchronized byte[] getActiveImage() {
        return activeImage;
    }

    /** A control transfer; reports go to {@code reports}. Returns the length, or -1 (stall). */
    synchronized int control(int requestType, int request, int length, Queue<byte[]> reports) {
        if (requestType != 0x41) {
            return -1;
        }
        switch (request) {
            case 1:
                reports.add(frame(REPORT_BULK_BUFFER_SIZE, bulkBufferSize));
                break;
            case 2:
                finishImage();
                receiving = new ByteArrayOutputStream();
                break;
            case 3:
                reports.add(checkImage() ? frame(REPORT_DFU_COMPLETE, -1) : frame(REPORT_CRC_ERROR, -1));
                break;
            case 5:
                if (checkImage()) {
                    activeImage = images.get(images.size() - 1);
                } else {
                    reports.add(frame(REPORT_CRC_ERROR, -1));
                }
                break;
            case 4:
                receiving = null;
                break;
            case 10:
                receiving = null;
                DONGLES.remove(device.getDeviceName());
                Shadows.shadowOf(usbManager).removeUsbDevice(device);
                break;
            default:
                return -1;
        }
        return length;
    }

    /** Bulk OUT data; answered with the count of image bytes received so far. */
    synchronized int receive(byte[] data, int offset, int length, Queue<byte[]> reports) {
        if (receiving == null) {
            return -1;
        }
        receiving.write(data, offset, length);
        reports.add(frame(REPORT_RECEIVED_LENGTH, receiving.size()));
        return length;
    }

    private void finishImage() {
        if (receiving != null) {
            images.add(receiving.toByteArray());
            receiving = null;
        }
    }

    /** Ends the image being received and checks it against its header. */
    private boolean checkImage() {
        finishImage();
        return !images.isEmpty() && isValid(images.get(images.size() - 1));
    }

    private static boolean isValid(byte[] image) {
        if (image.length < 12) {
            return false;
        }
        int length = (image[7] & 0xFF) | (image[8] & 0xFF) << 8 | (image[9] & 0xFF) << 16;
        int crc = (image[10] & 0xFF) | (image[11] & 0xFF) << 8;
        return length == image.length - 12 && crc == FirmwareFile.crc16(image, 12, length);
    }

    private static byte[] frame(int type, int value) {
        ByteBuffer frame = ByteBuffer.allocate(value < 0 ? 4 : 8).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(type);
        if (value >= 0) {
            frame.putInt(value);
        }
        return frame.array();
    }
}
