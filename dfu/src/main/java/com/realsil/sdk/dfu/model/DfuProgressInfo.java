/*
 * Keeps per-image counters (bytesSent against imageSizeInBytes) and per-file counters
 * (currentFileIndex against maxFileCount) in plain unsynchronized fields. The imageSendOver flag
 * ties the two, so sendOver() advances the file index once per initialize(). While maxFileCount is
 * still 0, isLastImageFile() is already true.
 */
package com.realsil.sdk.dfu.model;

import java.util.Locale;

/**
 * Progress of an upgrade: which image of the file is being sent, its size and the bytes sent so
 * far. {@link #initialize} starts an image at 0 bytes; {@link #sendOver()} marks it finished and
 * moves the file index on to the next image, so that {@link #isLastImageFile()} is true once the
 * last image has been sent. The current image id and bytes sent stay until the next initialize.
 */
public class DfuProgressInfo {
    private int binId;
    private int curImageId;
    private int imageVersion;
    private int imageSizeInBytes;
    private int bytesSent;
    private int currentFileIndex;
    private int maxFileCount;
    private int activeImageSize;
    private boolean throughputEnabled;
    private long startTime;
    private boolean imageSendOver;

    public DfuProgressInfo() {
    }

    public void initialize(int imageId, int imageVersion, int imageSizeInBytes) {
        // The short form uses the image id as the bin id too and keeps the current throughput
        // flag.
        initialize(imageId, imageId, imageVersion, imageSizeInBytes, throughputEnabled);
    }

    public void initialize(int binId, int imageId, int imageVersion, int imageSizeInBytes,
                           boolean throughputEnabled) {
        this.binId = binId;
        this.curImageId = imageId;
        this.imageVersion = imageVersion;
        this.imageSizeInBytes = imageSizeInBytes;
        this.throughputEnabled = throughputEnabled;
        this.bytesSent = 0;
        // Clearing the flag lets the next sendOver() advance the file index again;
        // currentFileIndex itself is left as it is.
        this.imageSendOver = false;
    }

    /**
     * Starts timing the transfer.
     */
    public void start() {
        startTime = System.currentTimeMillis();
    }

    /**
     * The current image is sent: the file index moves on to the next image (once per image).
     */
    public void sendOver() {
        // Repeated calls for the same image are ignored: two calls after one initialize() move the
        // index by 1, not 2.
        if (!imageSendOver) {
            imageSendOver = true;
            currentFileIndex++;
        }
    }

    /**
     * @return true once every image of the file has been sent
     */
    public boolean isLastImageFile() {
        // Example: with 3 images, three initialize and sendOver rounds raise the index to 3, and
        // this becomes true.
        return currentFileIndex >= maxFileCount;
    }

    public boolean isFileSendOver() {
        // Uses >=, so a count past the size also counts as done, and an image of size 0 is done at
        // once.
        return bytesSent >= imageSizeInBytes;
    }

    public int getRemainSizeInBytes() {
        // Can go negative when bytesSent passes the size, for example through setBytesSent().
        return imageSizeInBytes - bytesSent;
    }

    public int getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(int bytesSent) {
        this.bytesSent = bytesSent;
    }

    /**
     * @param bytes may be negative, to take back bytes that must be sent again
     */
    public void addBytesSent(int bytes) {
        this.bytesSent += bytes;
    }

    public int getImageSizeInBytes() {
        return imageSizeInBytes;
    }

    public void addImageSizeInBytes(int bytes) {
        this.imageSizeInBytes += bytes;
    }

    public int getCurImageId() {
        return curImageId;
    }

    public int getCurrentFileIndex() {
        return currentFileIndex;
    }

    public void setCurrentFileIndex(int currentFileIndex) {
        this.currentFileIndex = currentFileIndex;
    }

    /**
     * @return the index of the image to send next: sendOver() has already moved past the sent one
     */
    public int getNextFileIndex() {
        return currentFileIndex;
    }

    public int getMaxFileCount() {
        return maxFileCount;
    }

    public void setMaxFileCount(int maxFileCount) {
        this.maxFileCount = maxFileCount;
    }

    public void setActiveImageSize(int activeImageSize) {
        this.activeImageSize = activeImageSize;
    }

    @Override
    public String toString() {
        // The file number is shown 1-based. The percent uses long math and is clamped to 0..100:
        // 5000 of 20000 bytes shows 25%, and a size of 0 shows 0% rather than dividing by zero.
        return String.format(Locale.US, "DfuProgressInfo{file %d/%d, binId=0x%04X, imageId=0x%04X, version=0x%08X,"
                        + " %d/%d bytes (%d%%), activeImageSize=%d, throughput=%b, startTime=%d}", currentFileIndex + 1, maxFileCount,
                binId, curImageId, imageVersion, bytesSent, imageSizeInBytes, imageSizeInBytes <= 0 ? 0
                        : (int) Math.min(100L, Math.max(0L, bytesSent * 100L / imageSizeInBytes)), activeImageSize,
                throughputEnabled, startTime);
    }
}
