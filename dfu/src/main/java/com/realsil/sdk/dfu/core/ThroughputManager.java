/*
 * Times one transfer in wall-clock milliseconds and turns the byte count into an average rate.
 * Call start(), then setTotalBytes(), then sendOver(); the rate can also be read before
 * sendOver().
 */
package com.realsil.sdk.dfu.core;

import com.realsil.sdk.core.logger.ZLogger;

import java.util.Locale;

/**
 * Measures the speed of a transfer: {@link #start()} when it begins, {@link #setTotalBytes(int)}
 * with the total bytes to send, {@link #sendOver()} when everything is sent.
 */
public class ThroughputManager {
    private long startTime;
    private long endTime;
    private int totalBytes;

    public void start() {
        startTime = System.currentTimeMillis();
        endTime = 0;
    }

    /**
     * @param totalBytes the bytes of all images together
     */
    public void setTotalBytes(int totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void sendOver() {
        endTime = System.currentTimeMillis();
        ZLogger.d(String.format(Locale.US, "throughput: %d bytes in %d ms, %d bytes/s", totalBytes,
                endTime - startTime, getBytesPerSecond()));
    }

    /**
     * @return the average speed between start() and sendOver() (or now, before sendOver())
     */
    public long getBytesPerSecond() {
        long ms = (endTime != 0 ? endTime : System.currentTimeMillis()) - startTime;
        // Example: 150000 bytes over 3000 ms gives 150000 * 1000 / 3000 = 50000 bytes/s. The long
        // multiplication keeps large totals from overflowing int. A zero or negative interval
        // returns 0 instead of dividing by zero.
        return ms > 0 ? totalBytes * 1000L / ms : 0;
    }
}
