/*
 * Robolectric tests of SpecScanRecord.parseFromBytes on raw advertising data: one record mixes
 * 16-, 32- and 128-bit service UUID lists with manufacturer data, and the other feeds null and a
 * record with no UUID list.
 */
package com.realsil.sdk.core.bluetooth.scanner;

import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SpecScanRecordTest {

    @Test
    public void readsUuidListsOfEachWidthAndManufacturerData() {
        // Each field is a length byte counting the type byte and data, then the type; 0x02, 0x05
        // and 0x07 list UUIDs of 16, 32 and 128 bits, and 0xFF data starts with a company id, low
        // byte first.
        byte[] record = {
                5, 0x02, 0x12, 0x18, 0x0F, 0x18,                     // incomplete 16-bit: 0x1812, 0x180F
                5, 0x05, 0x78, 0x56, 0x34, 0x12,                     // 32-bit: 0x12345678
                17, 0x07, 0x0F, 0x0E, 0x0D, 0x0C, 0x0B, 0x0A, 0x09, 0x08,
                0x07, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01, 0x00,      // 128-bit, little-endian
                5, (byte) 0xFF, 0x5D, 0x00, 0x01, 0x02,              // company 0x005D (93), data 01 02
                0, 0, 0};                                            // padding ends the record
        SpecScanRecord parsed = SpecScanRecord.parseFromBytes(record);
        // Short UUIDs are expected widened into the Bluetooth base UUID and kept in record order,
        // with 0x1812 equal to SpecBluetoothUuid.HOGP.
        assertEquals(Arrays.asList(SpecBluetoothUuid.HOGP,
                ParcelUuid.fromString("0000180F-0000-1000-8000-00805F9B34FB"),
                ParcelUuid.fromString("12345678-0000-1000-8000-00805F9B34FB"),
                ParcelUuid.fromString("00010203-0405-0607-0809-0A0B0C0D0E0F")), parsed.getServiceUuids());
        assertArrayEquals(new byte[]{1, 2}, parsed.getManufacturerSpecificData(93));
        assertNull(parsed.getManufacturerSpecificData(76));
    }

    @Test
    public void noRecordOrNoUuidsGiveNullAndAnOverrunningFieldIsDropped() {
        assertNull(SpecScanRecord.parseFromBytes(null));
        // Flags, then manufacturer data that claims more bytes than the record holds.
        SpecScanRecord parsed = SpecScanRecord.parseFromBytes(new byte[]{2, 0x01, 0x06, 9, (byte) 0xFF, 0x5D, 0x00, 0x01});
        // Flags alone give a null UUID list, not an empty one, and the overrunning field yields no
        // data for company 93.
        assertNull(parsed.getServiceUuids());
        assertNull(parsed.getManufacturerSpecificData(93));
    }
}
