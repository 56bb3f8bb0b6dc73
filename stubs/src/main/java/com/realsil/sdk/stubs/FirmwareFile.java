/*
 * STAND-IN: the maker's firmware build tool, for tests and the example. It is no vendor tool; it
 * writes firmware files in the format the SDK reads (see the README).
 */
package com.realsil.sdk.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds firmware files: one or more images, one after the other. Each image is a 12-byte header
 * (IC type u8, image id u16, version u32, payload length u24, CRC-16/CCITT-FALSE of the payload
 * u16, all little-endian), then the payload.
 */
public final class FirmwareFile {

    private FirmwareFile() {
    }

    /**
     * @return one image: its header, then the payload
     */
    public static byte[] image(int icType, int imageId, int version, byte[] payload) {
        int length = payload.length;
        return ByteBuffer.allocate(12 + length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) icType).putShort((short) imageId).putInt(version)
                .putShort((short) length).put((byte) (length >> 16))
                .putShort((short) crc16(payload, 0, length)).put(payload).array();
    }

    /**
     * Writes the images one after the other to {@code file}.
     *
     * @return the file
     */
    public static File write(File file, byte[]... images) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] image : images) {
                out.write(image);
            }
        }
        return file;
    }

    /**
     * CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF.
     */
    public static int crc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
