/*
 * Shows a live list of paired and nearby Bluetooth devices and returns the one the user taps to
 * the caller. ScannerParams and a title arrive as intent extras. When no params are given, the
 * local adapter address is shown and the user may also choose the scan mode. A ScannerPresenter
 * does the scanning and reports through scannerCallback, whose handlers post to the UI thread to
 * update deviceAdapter. Scanning starts in onResume and stops in onPause; a tap stops it, sets
 * deviceSelected so later callbacks are ignored, and finishes with RESULT_OK carrying the device
 * and a HOGP flag.
 */
package com.realsil.sdk.support.scanner;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.realsil.sdk.core.bluetooth.ReflectionHelper;
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.ScannerPresenter;
import com.realsil.sdk.core.bluetooth.scanner.SpecBluetoothUuid;
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.view.LineItemDecoration;

public class ScannerActivity extends BaseActivity {

    public static final String TAG = "ScannerActivity";

    /**
     * Intent extras read in onCreate; the params extra is cast to ScannerParams, and when it is
     * absent the scan-mode selection is switched on.
     */
    public static final String EXTRA_KEY_SCAN_PARAMS = "scannerParams";
    public static final String EXTRA_KEY_TITLE = "title";

    /**
     * Result extras set on a tap: the device itself, and whether its advertised service UUIDs
     * include HOGP.
     */
    public static final String EXTRA_KEY_DEVICE = "device";
    public static final String EXTRA_KEY_DEVICE_HOGP = "device_hogp";

    @Keep
    protected ScannerParams mScannerParams;

    /**
     * Set on a tap and never cleared, so every scanner callback after the tap is ignored while the
     * activity finishes.
     */
    private boolean deviceSelected = false;
    /**
     * True when no ScannerParams were supplied; controls the address line and the scan-mode menu
     * item.
     */
    private boolean scanModeSelectable;

    private Toolbar mToolbar;
    private TextView bluetoothAddressView;
    private RecyclerView mRecyclerView;

    private ScannerPresenter scannerPresenter;
    private ScannerDeviceAdapter deviceAdapter;

    private ScannerCallback scannerCallback = new ScannerCallback() {

        // Appends only while the presenter reports an active scan. The check runs on the
        // callback's thread and the append is posted to the UI thread, where all adapter changes
        // happen.
        @Override
        public void onNewDevice(final ExtendedBluetoothDevice device) {
            super.onNewDevice(device);
            if (!deviceSelected) {
                if (scannerPresenter != null && scannerPresenter.isScanning()) {
                    runOnUiThread(() -> appendDevice(device));
                }
            }
        }

        @Override
        public void onScanStateChanged(int state) {
            // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the scan and stop
            // items and the progress view match the new scan state.
            super.onScanStateChanged(state);
            if (!deviceSelected) {
                runOnUiThread(() -> refreshDeviceList());
            }
        }

        @Override
        public void onAutoScanTrigger() {
            // Replaces the whole list with the paired devices, dropping any devices appended by
            // the previous scan.
            super.onAutoScanTrigger();
            if (!deviceSelected) {
                runOnUiThread(() -> updatePairedDevices());
            }
        }

        private void updatePairedDevices() {
            deviceAdapter.setEntityList(scannerPresenter.getPairedDevices());
        }

        private void refreshDeviceList() {
            invalidateOptionsMenu();
            deviceAdapter.notifyDataSetChanged();
        }

        private void appendDevice(ExtendedBluetoothDevice device) {
            deviceAdapter.appendEntity(device);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rtksdk_activity_scanner);
        String title = null;
        Intent intent = getIntent();
        if (null != intent) {
            mScannerParams = (ScannerParams) intent.getSerializableExtra(EXTRA_KEY_SCAN_PARAMS);
            title = intent.getStringExtra(EXTRA_KEY_TITLE);
        }

        // Decided before the presenter is built; a null mScannerParams is handed to the presenter
        // as it is.
        scanModeSelectable = mScannerParams == null;
        mToolbar = findViewById(R.id.toolbar_actionbar);
        if (mToolbar != null) {
            mToolbar.setTitle(title);
            setSupportActionBar(mToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        bluetoothAddressView = findViewById(R.id.tv_device_bluetooth_address);
        mRecyclerView = findViewById(R.id.devices_list);

        scannerPresenter = new ScannerPresenter(this, mScannerParams, scannerCallback);
        // Without Bluetooth support the activity finishes before init and initRecyclerView run.
        if (!scannerPresenter.isBluetoothSupported()) {
            ZLogger.w("This device do not support Bluetooth");
            new AlertDialog.Builder(this)
                    .setMessage("This device do not support Bluetooth")
                    .create()
                    .show();
            finish();
            return;
        }

        if (scanModeSelectable) {
            // The local address is read through ReflectionHelper from the presenter's adapter and
            // is shown only in the selectable mode.
            String address = ReflectionHelper.getBluetoothAddress(
                    this, scannerPresenter.getBluetoothAdapter());
            bluetoothAddressView.setText(getString(R.string.rtksdk_device_bluetooth_address, address));
            bluetoothAddressView.setVisibility(View.VISIBLE);
        } else {
            bluetoothAddressView.setVisibility(View.GONE);
        }

        scannerPresenter.init();
        initRecyclerView();
    }

    @Override
    protected void onPause() {
        // Stops scanning before the activity leaves the foreground; onResume starts it again.
        scannerPresenter.scanDevice(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!scannerPresenter.isBluetoothEnabled()) {
            ZLogger.d("start bluetooth");
            // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
            // fire an intent to display a dialog asking the user to grant permission to enable it.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 35 is matched in onActivityResult, which finishes the activity if the
            // user declines. startScan below runs right away, without waiting for that answer.
            startActivityForResult(enableBtIntent, 35);
        }

        startScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != scannerPresenter) {
            scannerPresenter.onDestroy();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rtksdk_menu_scanner, menu);
        // The scan-mode item is visible only when the caller supplied no params. Scan and stop
        // swap on isScanning, and the refresh item shows a progress view while a scan runs.
        menu.findItem(R.id.menu_scan_mode).setVisible(scanModeSelectable);
        if (!scannerPresenter.isScanning()) {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Stops the scan before leaving so no callback updates a closing screen.
            scannerPresenter.scanDevice(false);
            onBackPressed();
        } else if (id == R.id.menu_scan) {
            startScan();
        } else if (id == R.id.menu_stop) {
            scannerPresenter.scanDevice(false);
        } else if (id == R.id.menu_scan_mode) {
            selectScanMode();
        }
        // Every item is reported as consumed, whether it was handled or not.
        return true;
    }

    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new LineItemDecoration(this, LinearLayoutManager.VERTICAL, 8));
        deviceAdapter = new ScannerDeviceAdapter(this, new ScannerDeviceAdapter.OnAdapterListener() {
            @Override
            public void onItemClick(ExtendedBluetoothDevice device) {
                // The flag is set before the scan is stopped, so any state-change callback caused
                // by the stop no longer refreshes the list.
                deviceSelected = true;
                scannerPresenter.scanDevice(false);
                Intent intent = new Intent();
                intent.putExtra(EXTRA_KEY_DEVICE, device.device);
                // Parses the raw advertising bytes; a record that fails to parse or lists no
                // service UUIDs leaves isHogpDevice false.
                SpecScanRecord scanRecord = SpecScanRecord.parseFromBytes(device.scanRecord);
                boolean isHogpDevice = false;
                if (scanRecord != null &&
                        scanRecord.getServiceUuids() != null) {
                    isHogpDevice = scanRecord.getServiceUuids().contains(SpecBluetoothUuid.HOGP);
                }
                intent.putExtra(EXTRA_KEY_DEVICE_HOGP, isHogpDevice);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void onDataSetChanged() {

            }
        });
        mRecyclerView.setAdapter(deviceAdapter);
    }

    /**
     * select scan mode
     */
    public void selectScanMode() {
        // The popup is anchored to the toolbar, and each choice goes to onScanModeSelected.
        PopupMenu popup = new PopupMenu(this, mToolbar);
        popup.setOnMenuItemClickListener(this::onScanModeSelected);
        popup.getMenuInflater().inflate(R.menu.rtksdk_menu_scan_mode, popup.getMenu());
        popup.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        popup.show();
    }

    /**
     * Each scan starts from a list reset to the paired devices, and onNewDevice appends scan
     * results after them.
     */
    public synchronized void startScan() {
        deviceAdapter.setEntityList(scannerPresenter.getPairedDevices());
        scannerPresenter.scanDevice(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 35 is handled here; every result is also passed on to super.
        switch (requestCode) {
            case 35:
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now Enabled
                    showShortToast(R.string.rtksdk_toast_bt_enable);
                } else {
                    // User did not enable Bluetooth or an error occurred
                    showShortToast(R.string.rtksdk_toast_bt_not_enable);
                    finish();
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps each of the five scan-mode menu ids to the matching presenter mode; an unknown id
     * changes nothing, and the single return reports every item as handled.
     */
    private boolean onScanModeSelected(MenuItem item) {

        final int id = item.getItemId();

        if (R.id.action_scan_mode_dual == id) {
            scannerPresenter.setScanMode(ScannerPresenter.SCAN_MODE_DUAL);
        } else if (R.id.action_scan_mode_gatt == id) {
            scannerPresenter.setScanMode(ScannerPresenter.SCAN_MODE_GATT);
        } else if (R.id.action_scan_mode_gatt_strict == id) {
            scannerPresenter.setScanMode(ScannerPresenter.SCAN_MODE_GATT_STRICT);
        } else if (R.id.action_scan_mode_spp == id) {
            scannerPresenter.setScanMode(ScannerPresenter.SCAN_MODE_SPP);
        } else if (R.id.action_scan_mode_spp_strict == id) {
            scannerPresenter.setScanMode(ScannerPresenter.SCAN_MODE_SPP_STRICT);
        }
        return true;
    }
}
