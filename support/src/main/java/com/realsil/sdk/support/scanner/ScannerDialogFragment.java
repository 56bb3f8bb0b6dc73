/*
 * Shows a Bluetooth device picker inside a dialog. onCreate builds a ScannerPresenter from the
 * optional serialized ScannerParams in the arguments. onCreateDialog inflates the list and a scan
 * button, initializes the presenter and starts a scan on first creation. Presenter callbacks post
 * newly found devices to the UI thread for the adapter and relabel the button by scan state.
 * Tapping an item stops scanning, cancels the dialog and hands the device to the listener; the
 * presenter is destroyed in onDestroyView.
 */
package com.realsil.sdk.support.scanner;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.ScannerPresenter;
import com.realsil.sdk.support.R;

public class ScannerDialogFragment extends DialogFragment {
    public final static String TAG = "ScannerDialogFragment";
    public final static String EXTRA_KEY_SCAN_PARAMS = "scannerParams";

    private ScannerPresenter scannerPresenter;
    private OnDeviceSelectedListener deviceSelectedListener;
    private ScannerDeviceAdapter deviceAdapter;
    private AlertDialog dialog;
    private Button scanButton;

    /**
     * Sets an empty argument bundle, so onCreate finds no scan params and hands null to the
     * presenter; no selection listener is set.
     */
    public static ScannerDialogFragment getInstance(Context context) {
        ScannerDialogFragment scanDialog = new ScannerDialogFragment();
        scanDialog.setArguments(new Bundle());
        return scanDialog;
    }

    /**
     * The listener is kept only in a field, not in the arguments; if the bundle is null, no
     * arguments are set at all.
     */
    public static ScannerDialogFragment getInstance(Bundle bundle,
                                                    OnDeviceSelectedListener listener) {
        ScannerDialogFragment scanDialog = new ScannerDialogFragment();
        if (null != bundle) {
            scanDialog.setArguments(bundle);
        }
        scanDialog.deviceSelectedListener = listener;
        return scanDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScannerParams scanParams = null;
        Bundle args = getArguments();
        if (null != args) {
            scanParams = (ScannerParams) args.getSerializable(EXTRA_KEY_SCAN_PARAMS);
        }
        // The presenter must exist before onCreateDialog, which initializes it and may start a
        // scan through it.
        scannerPresenter = new ScannerPresenter(getContext(), scanParams, scannerCallback);
    }

    @Override
    public void onDestroyView() {
        // Releases the presenter together with the dialog's views so scanning work does not
        // outlive the list it fills.
        scannerPresenter.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        if (null != deviceSelectedListener) {
            deviceSelectedListener = null;
        }
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.rtksdk_dialog_scanner, null);

        // create the device list
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        RecyclerView devicesRecyclerView = dialogView.findViewById(R.id.devices_list);
        devicesRecyclerView.setLayoutManager(llm);
        devicesRecyclerView.setHasFixedSize(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rtksdk_title_scanner);
        builder.setView(dialogView);
        dialog = builder.create();

        deviceAdapter = new ScannerDeviceAdapter(getActivity(), new ScannerDeviceAdapter.OnAdapterListener() {
            @Override
            public void onDataSetChanged() {
            }

            @Override
            public void onItemClick(ExtendedBluetoothDevice entity) {
                // Scanning is stopped before the dialog closes so no further devices are appended;
                // the listener is told only afterwards.
                scannerPresenter.scanDevice(false);
                dialog.cancel();
                if (null != deviceSelectedListener) {
                    deviceSelectedListener.onDeviceSelected(entity);
                }
            }
        });
        devicesRecyclerView.setAdapter(deviceAdapter);

        scanButton = dialogView.findViewById(R.id.action_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.action_scan) {
                    // While a scan runs the button reads cancel and closes the whole dialog;
                    // otherwise it starts a new scan.
                    if (scannerPresenter.isScanning()) {
                        dialog.cancel();
                    } else {
                        startScan();
                    }
                }
            }
        });

        scannerPresenter.init();

        // Scanning starts automatically only on first creation; after a state restore the user
        // must press the button.
        if (null == savedInstanceState) {
            startScan();
        }
        return dialog;
    }

    /**
     * Resets the list to the paired devices before scanning, so earlier results are discarded and
     * discovered devices are appended after the paired ones.
     */
    private void startScan() {
        scanButton.setText(R.string.rtksdk_action_cancel);
        deviceAdapter.setEntityList(scannerPresenter.getPairedDevices());
        scannerPresenter.scanDevice(true);
    }

    private ScannerCallback scannerCallback = new ScannerCallback() {
        @Override
        public void onNewDevice(ExtendedBluetoothDevice device) {
            super.onNewDevice(device);
            // Results are moved to the UI thread before touching the adapter; once the fragment
            // has no activity, they are dropped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    addDevice(device);
                });
            }
        }

        private void addDevice(ExtendedBluetoothDevice device) {
            deviceAdapter.appendEntity(device);
        }

        @Override
        public void onScanStateChanged(int newScanState) {
            super.onScanStateChanged(newScanState);
            // state 1: scanning in progress
            if (newScanState == ScannerPresenter.STATE_SCANNING) {
                scanButton.setText(R.string.rtksdk_action_cancel);
            } else {
                scanButton.setText(R.string.rtksdk_action_scan);
            }
        }
    };

    /**
     * Receives the device the user tapped, after scanning has stopped and the dialog has been
     * cancelled.
     */
    public interface OnDeviceSelectedListener {
        void onDeviceSelected(ExtendedBluetoothDevice device);
    }
}
