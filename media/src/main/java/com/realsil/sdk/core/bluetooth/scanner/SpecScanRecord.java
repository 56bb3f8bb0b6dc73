/*
 * Parses a raw advertising record once, in parseFromBytes, into a list of service UUIDs and a map
 * from company id to manufacturer data, and keeps the raw bytes alongside. Parsing walks the
 * structures in order and hands each UUID list to parseUuids with the UUID width of its type. The
 * getters only read the results, so an instance does not change after parsing.
 */
package com.realsil.sdk.core.bluetooth.scanner;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A raw BLE advertising record split into its fields. The record is a run of structures
 * [length][type][length - 1 data bytes]; a length of 0 ends it, and a structure that runs past the
 * end is dropped. Read here: the service UUID lists (16, 32 and 128 bit, complete or incomplete)
 * and manufacturer specific data (a little-endian company id, then the data).
 */
public class SpecScanRecord {

    private static final int TYPE_UUID16_INCOMPLETE = 0x02;
    private static final int TYPE_UUID16 = 0x03;
    private static final int TYPE_UUID32_INCOMPLETE = 0x04;
    private static final int TYPE_UUID32 = 0x05;
    private static final int TYPE_UUID128_INCOMPLETE = 0x06;
    private static final int TYPE_UUID128 = 0x07;
    private static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /** Bluetooth base UUID: a 16 or 32-bit UUID takes the place of its first 32 bits. */
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;
    /**
     * Low 32 bits of the base UUID's most significant half; with BASE_UUID_LSB it completes a
     * short UUID shifted into the top 32 bits.
     */
    private static final long BASE_UUID_MSB_LOW = 0x00001000L;

    private final List<ParcelUuid> serviceUuids;
    private final SparseArray<byte[]> manufacturerSpecificData;
    private final byte[] bytes;

    private SpecScanRecord(List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerSpecificData,
                           byte[] bytes) {
        this.serviceUuids = serviceUuids;
        this.manufacturerSpecificData = manufacturerSpecificData;
        this.bytes = bytes;
    }

    /**
     * @return the parsed record, or null when there is no record (a paired device has none)
     */
    public static SpecScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        List<ParcelUuid> uuids = new ArrayList<>();
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        int pos = 0;
        while (pos < scanRecord.length) {
            // Reads the length byte and moves pos to the type byte; the structure then spans
            // length bytes from pos.
            int length = scanRecord[pos++] & 0xFF;
            // For example, a 5-byte record starting with length 5 gives pos 1, and 1 + 5 > 5 stops
            // parsing; structures already read are kept, and a zero length also stops at trailing
            // padding.
            if (length == 0 || pos + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos] & 0xFF;
            int start = pos + 1;
            int dataLength = length - 1;
            switch (type) {
                case TYPE_UUID16_INCOMPLETE:
                case TYPE_UUID16:
                    parseUuids(scanRecord, start, dataLength, 2, uuids);
                    break;
                case TYPE_UUID32_INCOMPLETE:
                case TYPE_UUID32:
                    parseUuids(scanRecord, start, dataLength, 4, uuids);
                    break;
                case TYPE_UUID128_INCOMPLETE:
                case TYPE_UUID128:
                    parseUuids(scanRecord, start, dataLength, 16, uuids);
                    break;
                case TYPE_MANUFACTURER_SPECIFIC_DATA:
                    if (dataLength >= 2) {
                        // Little-endian: bytes 0x34 0x12 give company id 0x1234; a structure with
                        // fewer than 2 data bytes is skipped.
                        int companyId = (scanRecord[start] & 0xFF) | ((scanRecord[start + 1] & 0xFF) << 8);
                        byte[] data = new byte[dataLength - 2];
                        System.arraycopy(scanRecord, start + 2, data, 0, data.length);
                        // A later structure with the same company id replaces the earlier one.
                        manufacturerData.put(companyId, data);
                    }
                    break;
                default:
                    break;
            }
            // Moves past type and data to the next length byte.
            pos += length;
        }
        // An empty UUID list becomes null, as getServiceUuids promises; the manufacturer map is
        // kept even when empty.
        return new SpecScanRecord(uuids.isEmpty() ? null : uuids, manufacturerData, scanRecord);
    }

    /** Reads little-endian UUIDs of uuidLength bytes each; a trailing partial one is dropped. */
    private static void parseUuids(byte[] record, int start, int length, int uuidLength,
                                   List<ParcelUuid> out) {
        // Only whole UUIDs fit the loop bound: 5 data bytes of 16-bit UUIDs give two UUIDs and
        // drop the last byte.
        for (int offset = start; offset + uuidLength <= start + length; offset += uuidLength) {
            UUID uuid;
            if (uuidLength == 16) {
                long lsb = 0;
                long msb = 0;
                for (int i = 0; i < 8; i++) {
                    // The first 8 bytes, least significant first, make the low half and the next 8
                    // the high half, so the 16 bytes are the UUID fully reversed.
                    lsb |= (record[offset + i] & 0xFFL) << (8 * i);
                    msb |= (record[offset + 8 + i] & 0xFFL) << (8 * i);
                }
                uuid = new UUID(msb, lsb);
            } else {
                long value = 0;
                for (int i = 0; i < uuidLength; i++) {
                    value |= (record[offset + i] & 0xFFL) << (8 * i);
                }
                // Bytes 0x12 0x18 give value 0x1812. Shifted, with the low bits added, this is
                // 0x0000181200001000, and with the base low half the UUID becomes
                // 00001812-0000-1000-8000-00805F9B34FB, the HOGP constant.
                uuid = new UUID((value << 32) | BASE_UUID_MSB_LOW, BASE_UUID_LSB);
            }
            out.add(new ParcelUuid(uuid));
        }
    }

    /** @return the advertised service UUIDs, or null when the record lists none */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /** @return the data after the company id, or null when the record holds none for that id */
    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return manufacturerSpecificData.get(manufacturerId);
    }
}
