/*
 * Computes a 16-bit CRC bit by bit, most significant bit first, over a slice of a byte array.
 */
package com.realsil.sdk.core.algorithm;

/**
 * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF, no reflection, no final XOR), the
 * checksum the upgrade compares with the one the remote reports for a buffer.
 */
public final class CRC16 {

    private CRC16() {
    }

    /**
     * @return the CRC of {@code length} bytes from {@code offset}, unsigned (0..0xFFFF)
     */
    public static int calcCrc16(byte[] buf, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            // Only bit 15 is tested and the result is masked at the end, so bits the int shifts
            // push above 16 never change the answer. An empty slice returns 0xFFFF without reading
            // buf.
            crc ^= (buf[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
