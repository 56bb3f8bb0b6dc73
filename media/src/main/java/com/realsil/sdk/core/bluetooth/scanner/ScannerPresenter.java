/*
 * Runs device discovery for one ScannerCallback. init registers a receiver for classic results and
 * adapter on/off changes, scanDevice starts or stops the LE scan and classic discovery that the
 * scan mode picks, and onDestroy undoes both. Results from the LE callback and from the receiver
 * both go through onDeviceFound, which drops late results, filters by the mode's device type and
 * reports each address once per scan. mScanning, mScanPending and mFoundAddresses hold the shared
 * state, and a main-thread handler ends each scan after the configured period.
 */
package com.realsil.sdk.core.bluetooth.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.realsil.sdk.core.logger.ZLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds Bluetooth devices for a {@link ScannerCallback}: the adapter's paired devices, and a scan
 * that runs for the period of its {@link ScannerParams}. The scan mode picks the transport: 0 dual
 * (LE scan and classic discovery), 17 GATT (LE scan), 32 SPP (classic discovery); the strict forms
 * 18 and 33 keep only devices of exactly that type (LE, or classic), paired ones included.
 */
public class ScannerPresenter {

    public static final int SCAN_MODE_DUAL = 0;
    public static final int SCAN_MODE_GATT = 17;
    public static final int SCAN_MODE_GATT_STRICT = 18;
    public static final int SCAN_MODE_SPP = 32;
    public static final int SCAN_MODE_SPP_STRICT = 33;

    /**
     * Values passed to onScanStateChanged.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_SCANNING = 1;

    private final Context mContext;
    private final ScannerParams mScannerParams;
    private final ScannerCallback mCallback;
    /**
     * Bound to the main looper, so the stop timer fires on the main thread whichever thread
     * started the scan.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter mBluetoothAdapter;
    /** Addresses already reported by the running scan: each device is reported once per scan. */
    private final Set<String> mFoundAddresses = new HashSet<>();

    /**
     * Volatile because the scan callback, the receiver and the timer read it outside the lock that
     * scanDevice holds.
     */
    private volatile boolean mScanning = false;
    /** A scan was asked for while Bluetooth was off; it starts when Bluetooth comes on. */
    private volatile boolean mScanPending = false;
    /**
     * Touched only by init and onDestroy, which keep registration and unregistration paired.
     */
    private boolean mReceiverRegistered = false;

    /**
     * When the period ends this stops the scan and reports STATE_IDLE.
     */
    private final Runnable mStopRunnable = () -> scanDevice(false);

    private final ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The record may be absent; then the name stays null and onDeviceFound falls back to
            // the device's own name.
            byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
            // LE is only the fallback type; the device's own type wins when known.
            onDeviceFound(result.getDevice(), name, record, BluetoothDevice.DEVICE_TYPE_LE);
        }

        @Override
        public void onScanFailed(int errorCode) {
            ZLogger.w("le scan failed: " + errorCode);
            // A failed LE scan stops the whole scan, classic discovery included in dual mode.
            scanDevice(false);
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                onDeviceFound(device, intent.getStringExtra(BluetoothDevice.EXTRA_NAME), null,
                        BluetoothDevice.DEVICE_TYPE_CLASSIC);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                // Only a start that scanDevice deferred restarts here; the trigger callback comes
                // first, then the usual STATE_SCANNING.
                if (state == BluetoothAdapter.STATE_ON && mScanPending) {
                    mCallback.onAutoScanTrigger();
                    scanDevice(true);
                } else if (state == BluetoothAdapter.STATE_OFF && mScanning) {
                    scanDevice(false);
                }
            }
        }
    };

    /**
     * @param scannerParams null scans in dual mode for the default period
     */
    public ScannerPresenter(Context context, ScannerParams scannerParams, ScannerCallback callback) {
        // The application context outlives any Activity, so holding it and registering the
        // receiver on it does not keep a screen alive.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mScannerParams = scannerParams != null ? scannerParams : new ScannerParams(SCAN_MODE_DUAL);
        mCallback = callback != null ? callback : new ScannerCallback();
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        // Falls back to the default adapter when the system service gives none; null means no
        // Bluetooth, as isBluetoothSupported reports.
        mBluetoothAdapter = adapter != null ? adapter : BluetoothAdapter.getDefaultAdapter();
    }

    /** Listens for discovered classic devices and for Bluetooth being switched on or off. */
    public void init() {
        // A second init does nothing, so the receiver is never registered twice.
        if (mReceiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter);
        mReceiverRegistered = true;
    }

    public boolean isBluetoothSupported() {
        return mBluetoothAdapter != null;
    }

    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public boolean isScanning() {
        return mScanning;
    }

    /** The new mode applies from the next scan. */
    public void setScanMode(int mode) {
        mScannerParams.setScanMode(mode);
    }

    /** @return the adapter's paired devices that the scan mode accepts; empty when Bluetooth is off */
    public List<ExtendedBluetoothDevice> getPairedDevices() {
        List<ExtendedBluetoothDevice> devices = new ArrayList<>();
        if (!isBluetoothEnabled()) {
            return devices;
        }
        try {
            Set<BluetoothDevice> bonded = mBluetoothAdapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice device : bonded) {
                    // Non-strict modes accept every type, so only the strict modes filter paired
                    // devices.
                    if (acceptsType(device.getType())) {
                        devices.add(new ExtendedBluetoothDevice(device, device.getName(), null));
                    }
                }
            }
        } catch (SecurityException e) {
            ZLogger.w("no permission to read paired devices: " + e.getMessage());
        }
        return devices;
    }

    /**
     * Starts or stops a scan. A start while Bluetooth is off waits for it to come on; a running scan
     * stops by itself after the scan period.
     */
    public synchronized void scanDevice(boolean start) {
        // Cancels any pending stop first, so an old timer cannot end a new scan early.
        mHandler.removeCallbacks(mStopRunnable);
        if (!start) {
            mScanPending = false;
            // Stopping an idle presenter reports nothing, so STATE_IDLE is sent once per scan.
            if (mScanning) {
                mScanning = false;
                stopTransports();
                mCallback.onScanStateChanged(STATE_IDLE);
            }
            return;
        }
        // A restart stops the running transports without reporting idle; wasScanning below then
        // skips a second STATE_SCANNING.
        if (mScanning) {
            stopTransports();
        }
        if (!isBluetoothEnabled()) {
            ZLogger.w("bluetooth is off, the scan starts when it is on");
            // Deferred: the receiver starts the scan on STATE_ON, but only once init has
            // registered it.
            mScanPending = true;
            return;
        }
        mScanPending = false;
        // Cleared for each scan, so a restarted scan reports devices it has already seen again.
        mFoundAddresses.clear();
        boolean wasScanning = mScanning;
        mScanning = true;
        if (!wasScanning) {
            mCallback.onScanStateChanged(STATE_SCANNING);
        }
        int mode = mScannerParams.getScanMode();
        boolean started = false;
        try {
            // Dual mode runs both transports. An unlisted mode runs neither, so the scan reports
            // SCANNING and then at once IDLE.
            if (mode == SCAN_MODE_DUAL || mode == SCAN_MODE_GATT || mode == SCAN_MODE_GATT_STRICT) {
                started = startLeScan();
            }
            if (mode == SCAN_MODE_DUAL || mode == SCAN_MODE_SPP || mode == SCAN_MODE_SPP_STRICT) {
                // |= keeps the LE result, so dual mode counts as started when either transport
                // started.
                started |= mBluetoothAdapter.startDiscovery();
            }
        } catch (SecurityException e) {
            ZLogger.w("no permission to scan: " + e.getMessage());
        }
        if (!started) {
            ZLogger.w("scan not started, mode=" + mode);
            // Runs the stop path under the same lock, which works because Java monitors are
            // reentrant.
            scanDevice(false);
        } else if (mScanning && mScannerParams.getScanPeriod() > 0) {
            // A period of 0 or less posts no timer, so the scan runs until stopped.
            mHandler.postDelayed(mStopRunnable, mScannerParams.getScanPeriod());
        }
    }

    /** Stops any scan and stops listening. */
    public void onDestroy() {
        // Stopping first cancels the timer and both transports before the receiver goes away.
        scanDevice(false);
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
    }

    private boolean startLeScan() {
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // No filters: every advertiser is reported, and filtering happens in onDeviceFound.
        scanner.startScan(null, settings, mLeScanCallback);
        return true;
    }

    private void stopTransports() {
        try {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                // stopScan is called whether or not an LE scan was started; it throws
                // IllegalStateException when Bluetooth is off, which is caught below.
                scanner.stopScan(mLeScanCallback);
            }
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
        } catch (SecurityException | IllegalStateException e) {
            ZLogger.w("stop scan: " + e.getMessage());
        }
    }

    private void onDeviceFound(BluetoothDevice device, String name, byte[] scanRecord, int foundType) {
        // Results that arrive after a stop are dropped.
        if (!mScanning || device == null) {
            return;
        }
        int type = foundType;
        try {
            if (name == null) {
                name = device.getName();
            }
            // The device's own type overrides the transport's. For example, a dual-mode device
            // found by classic discovery has type DUAL and is rejected in SPP strict mode.
            if (device.getType() != BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                type = device.getType();
            }
        } catch (SecurityException e) {
            ZLogger.w("no permission to read the device: " + e.getMessage());
        }
        if (!acceptsType(type)) {
            return;
        }
        synchronized (mFoundAddresses) {
            // add returns false for an address already reported; locking the set makes check and
            // add one step for results arriving on different threads.
            if (!mFoundAddresses.add(device.getAddress())) {
                return;
            }
        }
        // Called outside the set lock, so a slow callback does not hold up other results.
        mCallback.onNewDevice(new ExtendedBluetoothDevice(device, name, scanRecord));
    }

    /**
     * Strict modes accept exactly one type, so DUAL and UNKNOWN devices pass neither; the other
     * modes accept all.
     */
    private boolean acceptsType(int type) {
        int mode = mScannerParams.getScanMode();
        if (mode == SCAN_MODE_GATT_STRICT) {
            return type == BluetoothDevice.DEVICE_TYPE_LE;
        } else if (mode == SCAN_MODE_SPP_STRICT) {
            return type == BluetoothDevice.DEVICE_TYPE_CLASSIC;
        }
        return true;
    }
}
