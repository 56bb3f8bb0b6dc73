/*
 * Splits a firmware file into images and then filters them. readImages() reads header after
 * header, each followed by the payload length it gives, and numbers images by position.
 * loadImageBinFile() keeps an image only if its bit is set, its IC type matches and, when asked,
 * its version is newer. The whole file is read into memory, and read failures become a
 * DfuException.
 */
package com.realsil.sdk.dfu.image;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.ota.ImageVersionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a firmware file (the format is described in {@link BaseBinInputStream}) into one stream
 * per image.
 */
public final class BinFactory {
    /** A file indicator that selects every image. */
    public static final int FILE_INDICATOR_ALL = 0xFFFFFFFF;
    /** Version check mechanisms: load every image, or only those newer than the device's. */
    public static final int VERSION_CHECK_NONE = 0;
    public static final int VERSION_CHECK_NEWER = 1;

    private BinFactory() {
    }

    /**
     * @param fileIndicator         bit mask of the images to load; bit n selects the file's n-th
     *                              image (its indicator bit number)
     * @param otaDeviceInfo         the device: an image for another IC type is left out; with
     *                              {@link #VERSION_CHECK_NEWER} so is an image whose version is not
     *                              above the version the device reports for its bit number
     * @param versionCheckMechanism {@link #VERSION_CHECK_NONE} or {@link #VERSION_CHECK_NEWER}
     * @return the selected images in file order
     * @throws DfuException 257 when the file cannot be read or an image is cut short
     */
    public static List<BaseBinInputStream> loadImageBinFile(String filePath, int fileIndicator,
                                                            OtaDeviceInfo otaDeviceInfo,
                                                            int versionCheckMechanism) {
        List<BaseBinInputStream> images = new ArrayList<>();
        for (BaseBinInputStream image : readImages(filePath)) {
            int bit = image.getIndicatorBitNumber();
            // Only bits 0..31 can be masked, so an image at index 32 or later is never dropped
            // here. Example: indicator 0x5 keeps indexes 0 and 2 and skips 1.
            if (bit < 32 && (fileIndicator & (1 << bit)) == 0) {
                continue;
            }
            // A null device skips both the IC type and the version check, leaving only the
            // indicator mask.
            if (otaDeviceInfo != null && image.getIcType() != otaDeviceInfo.icType) {
                ZLogger.w("image 0x" + Integer.toHexString(image.getImageId()) + " is for IC type "
                        + image.getIcType() + ", the device is " + otaDeviceInfo.icType);
                continue;
            }
            if (versionCheckMechanism == VERSION_CHECK_NEWER && otaDeviceInfo != null
                    && !isNewer(image, otaDeviceInfo.getExistImageVersionInfos())) {
                continue;
            }
            images.add(image);
        }
        return images;
    }

    /**
     * @param fileIndicator bit mask of the indicator bit numbers to load, as in loadImageBinFile
     * @param icType        the IC type the images must be built for
     * @return the selected images in file order
     * @throws DfuException 257 when the file cannot be read or an image is cut short
     */
    public static List<BaseBinInputStream> loadImages(String filePath, int fileIndicator, int icType) {
        // This device info carries only the IC type; with VERSION_CHECK_NONE no device versions
        // are consulted.
        OtaDeviceInfo target = new OtaDeviceInfo(2);
        target.icType = icType;
        return loadImageBinFile(filePath, fileIndicator, target, VERSION_CHECK_NONE);
    }

    /**
     * @return every image of the file, in file order
     */
    public static List<BaseBinInputStream> readImages(String filePath) {
        List<BaseBinInputStream> images = new ArrayList<>();
        try (InputStream in = new FileInputStream(new File(filePath))) {
            byte[] header = new byte[BaseBinInputStream.HEADER_SIZE];
            int n;
            // A return of 0 means the file ended right after the previous image, which ends the
            // loop normally; an empty file yields an empty list.
            while ((n = readFully(in, header)) > 0) {
                byte[] payload = new byte[BaseBinInputStream.payloadLength(header)];
                // A partial header, or a payload shorter than its declared length, aborts the
                // whole read instead of returning the images before it.
                if (n < header.length || readFully(in, payload) < payload.length) {
                    throw new DfuException("image cut short in " + filePath, 257);
                }
                // The header buffer is reused for the next image, so each stream gets its own
                // copy; images.size() before adding is this image's 0-based index.
                images.add(new BaseBinInputStream(header.clone(), payload, images.size()));
            }
        } catch (IOException e) {
            throw new DfuException("cannot read " + filePath + ": " + e, 257);
        }
        return images;
    }

    private static boolean isNewer(BaseBinInputStream image, List<ImageVersionInfo> existing) {
        for (ImageVersionInfo info : existing) {
            if (info.getBitNumber() == image.getIndicatorBitNumber()) {
                // Versions compare unsigned, so 0x80000000 counts as above 0x7FFFFFFF. An equal
                // version is not newer, so that image is dropped.
                return Integer.compareUnsigned(image.getImageVersion(), info.getVersion()) > 0;
            }
        }
        // An image whose bit number the device does not report counts as newer and is kept.
        return true;
    }

    private static int readFully(InputStream in, byte[] b) throws IOException {
        int total = 0;
        int n;
        // Loops because one read() may return fewer bytes than asked. It stops at a full buffer or
        // at end of stream and returns the count actually filled.
        while (total < b.length && (n = in.read(b, total, b.length - total)) > 0) {
            total += n;
        }
        return total;
    }
}
