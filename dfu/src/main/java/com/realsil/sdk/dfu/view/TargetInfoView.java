/*
 * Inflates a layout of target device details into itself and fills it from two sources. setDevice
 * writes the Bluetooth name and address. showTargetInfo writes the OTA details reported by the
 * device: MAC, versions, bank, IC type, AES and buffer-check flags. showTargetInfo chooses its
 * layout from the reported IC type. Above 3 it shows formatted versions plus six extra rows.
 * Otherwise it shows raw numbers and hides those rows. Passing null to showTargetInfo, or calling
 * clearUi, blanks the detail fields but leaves the name and address views and the row visibility
 * as they were.
 */
package com.realsil.sdk.dfu.view;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.realsil.sdk.core.bluetooth.BluetoothHelper;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.R;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.utils.DfuUtils;

/**
 * Lays out the details in a RelativeLayout built from the rtk_dfu_view_target_info layout.
 */
public class TargetInfoView extends RelativeLayout {
    private TextView deviceNameView;
    private TextView deviceAddressView;
    private TextView deviceMacView;
    private TextView oldFwVersionView;
    private TextView oldPatchVersionView;
    private TextView patchExtendInfoView;
    private TextView bankInfoView;
    private TextView icTypeInfoView;
    private TextView bufferCheckInfoView;
    private TextView aesModeView;

    private LinearLayout patchBankInfoRow;
    private TextView patchBankInfoView;
    private LinearLayout maxBufferCheckSizeRow;
    private TextView maxBufferCheckSizeView;
    private LinearLayout appData0Row;
    private TextView appData0View;
    private LinearLayout appData1Row;
    private TextView appData1View;
    private LinearLayout appData2Row;
    private TextView appData2View;
    private LinearLayout appData3Row;
    private TextView appData3View;
    /**
     * The name and address from the most recent setDevice call. Both are null after that call
     * receives null.
     */
    private String deviceName;
    private String deviceAddress;
    private OtaDeviceInfo deviceInfo;

    /**
     * This is the only constructor, the one the layout inflater uses when the view is declared in
     * XML, so creating the view in code also needs an AttributeSet argument.
     */
    public TargetInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Passing this as root attaches the inflated children directly to this view, so the
        // lookups below search them.
        View rootView = View.inflate(getContext(), R.layout.rtk_dfu_view_target_info, this);
        deviceNameView = rootView.findViewById(R.id.target_device_name);
        deviceAddressView = rootView.findViewById(R.id.target_device_bd_addr);
        deviceMacView = rootView.findViewById(R.id.target_device_mac);
        oldFwVersionView = rootView.findViewById(R.id.oldFwVersionTextView);
        oldPatchVersionView = rootView.findViewById(R.id.oldPatchVersionTextView);

        // The LinearLayout fields are whole rows, label plus value. They are hidden or shown
        // together in showTargetInfo, while the matching TextViews only hold the values.
        patchBankInfoRow = rootView.findViewById(R.id.trTargetPatchBankInfo);
        maxBufferCheckSizeRow = rootView.findViewById(R.id.trTargeMaxBufferCheckSizeInfo);
        appData0Row = rootView.findViewById(R.id.trTargetAppData0Version);
        appData1Row = rootView.findViewById(R.id.trTargetAppData1Version);
        appData2Row = rootView.findViewById(R.id.trTargetAppData2Version);
        appData3Row = rootView.findViewById(R.id.trTargetAppData3Version);

        bankInfoView = rootView.findViewById(R.id.tvTargetBankInfo);
        patchExtendInfoView = rootView.findViewById(R.id.tvTargetPatchExtendInfo);
        patchBankInfoView = rootView.findViewById(R.id.tvTargetPatchBankInfo);
        icTypeInfoView = rootView.findViewById(R.id.tvTargetIcTypeInfo);
        aesModeView = rootView.findViewById(R.id.tvTargetAes_Mode);
        bufferCheckInfoView = rootView.findViewById(R.id.tvTargetBufferCheckInfo);
        maxBufferCheckSizeView = rootView.findViewById(R.id.tvTargeMaxBufferCheckSizeInfo);
        appData0View = rootView.findViewById(R.id.tvTargetAppData0Version);
        appData1View = rootView.findViewById(R.id.tvTargetAppData1Version);
        appData2View = rootView.findViewById(R.id.tvTargetAppData2Version);
        appData3View = rootView.findViewById(R.id.tvTargetAppData3Version);
    }

    /**
     * Clears every detail value but leaves deviceNameView and deviceAddressView, so the connected
     * device stays identified while its details are reset.
     */
    public void clearUi() {
        deviceMacView.setText(null);
        oldFwVersionView.setText(null);
        oldPatchVersionView.setText(null);
        patchExtendInfoView.setText(null);
        bankInfoView.setText(null);
        icTypeInfoView.setText(null);
        patchBankInfoView.setText(null);
        aesModeView.setText(null);
        bufferCheckInfoView.setText(null);
        maxBufferCheckSizeView.setText(null);
        appData0View.setText(null);
        appData1View.setText(null);
        appData2View.setText(null);
        appData3View.setText(null);
    }

    /**
     * A null device clears both cached strings and their views. Otherwise both are read from the
     * device and shown.
     */
    public void setDevice(BluetoothDevice device) {
        if (device == null) {
            deviceName = null;
            deviceAddress = null;
        } else {
            deviceName = device.getName();
            deviceAddress = device.getAddress();
        }
        deviceNameView.setText(deviceName);
        deviceAddressView.setText(deviceAddress);
    }

    public void showTargetInfo(OtaDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        if (this.deviceInfo != null) {
            // The MAC comes from the device info, while deviceAddressView shows the address from
            // setDevice, so the two come from separate calls.
            deviceMacView.setText(BluetoothHelper.formatAddressPositive(deviceInfo.getDeviceMac()));
            bankInfoView.setText(DfuConstants.parseAppBankInfo(this.deviceInfo.appFreeBank));
            icTypeInfoView.setText(DfuConstants.parseIcType(this.deviceInfo.icType));
            // Both flags are shown as the literal text "ON" or "OFF".
            aesModeView.setText(this.deviceInfo.isAesEncryptEnabled() ? "ON" : "OFF");
            bufferCheckInfoView.setText(this.deviceInfo.isBufferCheckEnabled() ? "ON" : "OFF");

            // IC types above 3 report formatted versions and the extra bank/buffer/app data rows
            if (this.deviceInfo.icType > 3) {
                oldPatchVersionView.setText(DfuUtils.formatImageVersion(deviceInfo.getPatchVersion()));
                oldFwVersionView.setText(DfuUtils.formatImageVersion(deviceInfo.getAppVersion()));
                patchExtendInfoView.setText(DfuUtils.formatImageVersion(deviceInfo.getPatchExtensionVersion()));
                patchBankInfoView.setText(DfuConstants.parsePatchBankInfo(this.deviceInfo.patchFreeBank));
                // The maximum buffer check size and the four app data values are shown as plain
                // decimal numbers.
                maxBufferCheckSizeView.setText(String.valueOf(this.deviceInfo.maxBufferchecksize));
                appData0View.setText(String.valueOf(this.deviceInfo.appData0));
                appData1View.setText(String.valueOf(this.deviceInfo.appData1));
                appData2View.setText(String.valueOf(this.deviceInfo.appData2));
                appData3View.setText(String.valueOf(this.deviceInfo.appData3));
                // The rows are made visible again here because an earlier call for an IC type of 3
                // or below may have hidden them.
                patchBankInfoRow.setVisibility(VISIBLE);
                maxBufferCheckSizeRow.setVisibility(VISIBLE);
                appData0Row.setVisibility(VISIBLE);
                appData1Row.setVisibility(VISIBLE);
                appData2Row.setVisibility(VISIBLE);
                appData3Row.setVisibility(VISIBLE);
            } else {
                // Versions are shown as raw decimal integers without DfuUtils formatting.
                oldPatchVersionView.setText(String.valueOf(deviceInfo.getPatchVersion()));
                oldFwVersionView.setText(String.valueOf(deviceInfo.getAppVersion()));//fw
                patchExtendInfoView.setText(String.valueOf(deviceInfo.getPatchExtensionVersion()));

                // The patch bank, buffer size and app data texts are not rewritten in this branch.
                // Their rows are hidden instead.
                patchBankInfoRow.setVisibility(GONE);
                maxBufferCheckSizeRow.setVisibility(GONE);
                appData0Row.setVisibility(GONE);
                appData1Row.setVisibility(GONE);
                appData2Row.setVisibility(GONE);
                appData3Row.setVisibility(GONE);
            }
        } else {
            // This clears the same fields as clearUi, and row visibility stays as the previous
            // call left it.
            deviceMacView.setText(null);
            oldFwVersionView.setText(null);
            oldPatchVersionView.setText(null);
            patchExtendInfoView.setText(null);
            bankInfoView.setText(null);
            icTypeInfoView.setText(null);
            patchBankInfoView.setText(null);
            aesModeView.setText(null);
            bufferCheckInfoView.setText(null);
            maxBufferCheckSizeView.setText(null);
            appData0View.setText(null);
            appData1View.setText(null);
            appData2View.setText(null);
            appData3View.setText(null);
        }
    }
}
