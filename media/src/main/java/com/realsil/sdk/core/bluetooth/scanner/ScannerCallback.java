package com.realsil.sdk.core.bluetooth.scanner;

/**
 * Receives what a {@link ScannerPresenter} finds. Subclasses override what they need; the calls may
 * come from any thread.
 */
public class ScannerCallback {

    /** A device found by the running scan, reported once per scan. */
    public void onNewDevice(ExtendedBluetoothDevice device) {
    }

    /** @param state 1 while a scan runs, 0 when it has stopped */
    public void onScanStateChanged(int state) {
    }

    /** Bluetooth came on while a scan was wanted, and the presenter starts that scan by itself. */
    public void onAutoScanTrigger() {
    }
}
