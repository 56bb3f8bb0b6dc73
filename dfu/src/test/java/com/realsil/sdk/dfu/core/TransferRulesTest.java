/*
 * Each test builds its own inputs: GattDfuThreadTest.payload for image bytes, FirmwareFile for
 * files in a temporary folder, and fixed keys and blocks for AES. The counters, the image headers,
 * the reads and the ciphertexts are compared against values worked out from those inputs.
 */
package com.realsil.sdk.dfu.core;

import com.realsil.sdk.core.algorithm.CRC16;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.image.BinFactory;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.utils.AesJni;
import com.realsil.sdk.stubs.FirmwareFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules the BLE upgrade rests on: progress counting, the firmware file format, AES and CRC.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void progressCountsEachImageAndMovesOnAfterSendOver() {
        DfuProgressInfo progress = new DfuProgressInfo();
        progress.setMaxFileCount(2);
        // Image 0x0101 of 100 bytes; a negative addBytesSent takes bytes back, so 60 then -20
        // leaves 40 sent and 60 remaining.
        progress.initialize(0x0101, 1, 100);
        progress.addBytesSent(60);
        progress.addBytesSent(-20);
        assertEquals(60, progress.getRemainSizeInBytes());
        // 40 + 60 reaches the full 100, which marks the image as sent.
        progress.addBytesSent(60);
        assertTrue(progress.isFileSendOver());

        // Calling sendOver twice moves the file index only once, to 1, and keeps the image id and
        // its 100 sent bytes.
        progress.sendOver();
        progress.sendOver();
        assertEquals(1, progress.getCurrentFileIndex());
        assertEquals(0x0101, progress.getCurImageId());
        assertEquals(100, progress.getBytesSent());
        assertFalse(progress.isLastImageFile());

        // initialize starts the second image from zero, and addImageSizeInBytes grows its size: 50
        // + 12 gives 62 remaining.
        progress.initialize(0x0102, 1, 50);
        assertEquals(0, progress.getBytesSent());
        assertFalse(progress.isFileSendOver());
        progress.addImageSizeInBytes(12);
        assertEquals(62, progress.getRemainSizeInBytes());
        // With a maximum of two files, this sendOver makes the second one the last.
        progress.sendOver();
        assertTrue(progress.isLastImageFile());
    }

    @Test
    public void firmwareFileIsReadImageByImage() throws Exception {
        byte[] first = GattDfuThreadTest.payload(30, 1);
        // 70000 bytes is more than 16 bits can count, so sizes past 65535 are covered.
        byte[] second = GattDfuThreadTest.payload(70000, 2);
        File file = FirmwareFile.write(folder.newFile("fw.bin"), FirmwareFile.image(3, 0x0101, 0x01000001, first),
                FirmwareFile.image(3, 0x0102, 0x01000002, second));
        OtaDeviceInfo device = new OtaDeviceInfo(2);
        device.icType = 3;

        // An indicator of -1 has every bit set and selects all images that match the device's IC
        // type.
        List<BaseBinInputStream> images = BinFactory.loadImageBinFile(file.getPath(), -1, device, 0);
        assertEquals(2, images.size());
        BaseBinInputStream image = images.get(1);
        assertEquals(0x0102, image.getImageId());
        assertEquals(0x01000002, image.getImageVersion());
        assertEquals(70000, image.getImageSize());
        assertEquals(1, image.getIndicatorBitNumber());
        // Header bytes 10 and 11 hold the CRC16 of the image payload, low byte first.
        assertEquals(CRC16.calcCrc16(second, 0, second.length),
                (image.getHeaderBuf()[10] & 0xFF) | (image.getHeaderBuf()[11] & 0xFF) << 8);
        byte[] buffer = new byte[20];
        // Reads move through the payload in order: reading 20 bytes leaves 69980, and skipping
        // 69970 leaves 10, so the next 20-byte read returns 10 and the one after returns -1.
        assertEquals(20, image.read(buffer, 20));
        assertArrayEquals(Arrays.copyOf(second, 20), buffer);
        assertEquals(69980, image.remainSizeInBytes());
        image.skip(69970);
        assertEquals(10, image.read(buffer, 20));
        assertEquals(-1, image.read(buffer, 20));

        // Bit n of the file indicator selects the n-th image; another IC type matches none.
        assertEquals(0x0102, BinFactory.loadImageBinFile(file.getPath(), 0b10, device, 0).get(0).getImageId());
        device.icType = 5;
        assertEquals(0, BinFactory.loadImageBinFile(file.getPath(), -1, device, 0).size());

        // Bytes appended after the two images make readImages fail with DfuException error 257
        // instead of returning the images.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(new byte[]{3, 3, 1, 0, 0, 0, 0, 100, 0, 0, 0, 0, 1, 2});
        }
        try {
            BinFactory.readImages(file.getPath());
            fail();
        } catch (DfuException e) {
            assertEquals(257, e.getErrorNumber());
        }
    }

    @Test
    public void aesEncryptsOneBlockAndCrcIsCcittFalse() {
        byte[] key = new byte[32];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) i;
        }
        byte[] block = new byte[20];
        for (int i = 0; i < 16; i++) {
            // The 16-byte block 00 11 22 ... ff sits at offset 4, which shows that aesEncrypt
            // reads from the offset.
            block[i + 4] = (byte) (i * 0x11);
        }
        AesJni aes = new AesJni();
        // Mode 3 needs 32 key bytes, so a 16-byte key is refused.
        assertFalse(aes.aesInit(3, Arrays.copyOf(key, 16)));
        // FIPS-197 appendix C.3 (AES-256) and C.1 (AES-128)
        assertTrue(aes.aesInit(3, key));
        assertEquals("8ea2b7ca516745bfeafc49904b496089", hex(aes.aesEncrypt(block, 4, 16)));
        // Mode 1 with the same 32-byte key uses only its first 16 bytes.
        assertTrue(aes.aesInit(1, key));
        assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", hex(aes.aesEncrypt(block, 4, 16)));

        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // 0x29B1 is the CCITT-FALSE result for the check string "123456789".
        assertEquals(0x29B1, CRC16.calcCrc16(check, 0, check.length));
    }

    /**
     * Lower-case hex, to match the expected strings.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
