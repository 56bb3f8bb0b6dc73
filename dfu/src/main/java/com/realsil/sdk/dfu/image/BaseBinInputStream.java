/*
 * Wraps one image that is already in memory. The header getters decode fields from the stored
 * bytes on each call. read, readPacket and skip share one cursor, position, which only moves
 * forward from 0 to the payload length. So remainSizeInBytes() counts down to 0, and each payload
 * byte is returned once.
 */
package com.realsil.sdk.dfu.image;

import java.io.IOException;
import java.io.InputStream;

/**
 * One image of a firmware file, read as a stream of its payload.
 * <p>
 * The firmware file format: a file holds one or more images, one after the other and nothing
 * else. Each image is a 12-byte header followed by its payload. All numbers are little-endian:
 * <pre>
 * offset size field
 *   0     1   IC type the image is built for
 *   1     2   image id
 *   3     4   image version
 *   7     3   payload length in bytes (N)
 *  10     2   CRC-16/CCITT-FALSE of the payload (as CRC16 computes it), for the device to check
 *  12     N   payload
 * </pre>
 * An image's indicator bit number is its index in the file (0 for the first image).
 * The header goes to the device as it is ({@link #getHeaderBuf()}); the read methods return the
 * payload only.
 */
public class BaseBinInputStream extends InputStream {
    public static final int HEADER_SIZE = 12;

    private final byte[] headerBuf;
    private final byte[] payload;
    private final int indexInFile;
    private int position;

    /**
     * @param headerBuf the 12-byte header
     * @param payload     the payload the header describes
     * @param indexInFile the image's index in its file
     */
    public BaseBinInputStream(byte[] headerBuf, byte[] payload, int indexInFile) {
        this.headerBuf = headerBuf;
        this.payload = payload;
        this.indexInFile = indexInFile;
    }

    public byte[] getHeaderBuf() {
        return headerBuf;
    }

    public int getIcType() {
        return headerBuf[0] & 0xFF;
    }

    /**
     * @return the image's bit in a file indicator: its index in the file
     */
    public int getIndicatorBitNumber() {
        return indexInFile;
    }

    public int getImageId() {
        return readU16(headerBuf, 1);
    }

    /**
     * @return the image id: an image is addressed by the same number in the USB upgrade
     */
    public int getBinId() {
        return getImageId();
    }

    public int getImageVersion() {
        // Joins two 16-bit reads into the 32-bit version: bytes 3..6 holding 01 02 03 04 give
        // 0x04030201.
        return readU16(headerBuf, 3) | readU16(headerBuf, 5) << 16;
    }

    /**
     * @return the payload length in bytes
     */
    public int getImageSize() {
        return payload.length;
    }

    /**
     * @return the payload bytes not read yet
     */
    public int remainSizeInBytes() {
        return payload.length - position;
    }

    @Override
    public int read() {
        // Masking with 0xFF returns 0..255, so a byte such as 0xF0 comes back as 240 and is never
        // mistaken for the -1 end marker.
        return position < payload.length ? payload[position++] & 0xFF : -1;
    }

    /**
     * Reads up to {@code len} bytes into {@code b[0..]}.
     *
     * @return the count read, -1 at the end of the payload
     */
    public int read(byte[] b, int len) throws IOException {
        return read(b, 0, len);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // A request for no bytes returns 0 even at the end of the payload, as the InputStream
        // contract asks; only a positive request can see -1.
        if (len <= 0) {
            return 0;
        }
        if (position >= payload.length) {
            return -1;
        }
        // The copy is clipped to what is left: with 100 bytes remaining and len 256, 100 bytes are
        // copied and the next call returns -1.
        int n = Math.min(len, payload.length - position);
        System.arraycopy(payload, position, b, off, n);
        position += n;
        return n;
    }

    /**
     * Reads one packet: as many bytes as {@code b} holds, fewer at the end.
     */
    public int readPacket(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public long skip(long n) throws IOException {
        // Clamping to 0..remaining means a negative n skips nothing and a large n stops at the
        // payload end, so position never passes payload.length.
        long skipped = Math.max(0, Math.min(n, payload.length - position));
        position += (int) skipped;
        return skipped;
    }

    static int readU16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    /**
     * @return the payload length a header gives
     */
    static int payloadLength(byte[] header) {
        // The length is 24 bits taken from bytes 7..9: 00 10 02 gives 0x021000, which is 135168
        // bytes. BinFactory sizes each payload buffer from this value.
        return readU16(header, 7) | (header[9] & 0xFF) << 16;
    }
}
