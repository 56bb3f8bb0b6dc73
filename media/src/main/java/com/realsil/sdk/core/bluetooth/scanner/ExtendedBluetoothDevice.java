/*
 * Plain holder pairing a BluetoothDevice with the name and advertising bytes seen for it, built by
 * the scanner when it reports a device.
 */
package com.realsil.sdk.core.bluetooth.scanner;

import android.bluetooth.BluetoothDevice;

/**
 * A paired or scanned device with what the scan saw of it: its name and raw advertising record
 * (null for a paired device or a classic discovery).
 */
public class ExtendedBluetoothDevice {

    public BluetoothDevice device;
    public String name;
    /**
     * Kept as given, not copied; SpecScanRecord.parseFromBytes can split it into fields.
     */
    public byte[] scanRecord;

    public ExtendedBluetoothDevice(BluetoothDevice device, String name, byte[] scanRecord) {
        this.device = device;
        this.name = name;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}
