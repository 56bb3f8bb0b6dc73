/*
 * Mutable settings that ScannerPresenter reads at each scan start: the scan mode and the scan
 * period.
 */
package com.realsil.sdk.core.bluetooth.scanner;

import java.io.Serializable;

/**
 * What a {@link ScannerPresenter} scans for: the scan mode (0 dual, 17 GATT, 18 GATT strict,
 * 32 SPP, 33 SPP strict) and how long one scan runs.
 */
public class ScannerParams implements Serializable {

    /**
     * Fixed, so a serialized instance stays readable while the class keeps the same fields.
     */
    private static final long serialVersionUID = 1L;

    /** A scan stops by itself after this many milliseconds unless the caller sets another period. */
    public static final long DEFAULT_SCAN_PERIOD = 10000L;

    private int scanMode;
    private long scanPeriod = DEFAULT_SCAN_PERIOD;

    public ScannerParams(int scanMode) {
        this.scanMode = scanMode;
    }

    public int getScanMode() {
        return scanMode;
    }

    /**
     * No check is made; a value outside the listed modes makes ScannerPresenter start no transport
     * and report the scan stopped at once.
     */
    public void setScanMode(int scanMode) {
        this.scanMode = scanMode;
    }

    public long getScanPeriod() {
        return scanPeriod;
    }

    /**
     * @param scanPeriod milliseconds; 0 or less scans until {@link ScannerPresenter#scanDevice(boolean)}
     *                   stops it
     */
    public void setScanPeriod(long scanPeriod) {
        this.scanPeriod = scanPeriod;
    }
}
