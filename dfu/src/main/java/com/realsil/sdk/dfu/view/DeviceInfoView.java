/*
 * Fills a device-information layout with what is known about a target Bluetooth device. setDevice
 * shows the name and address. showTargetInfo takes an OtaDeviceInfo, shows its MAC, IC type,
 * encryption and buffer-check flags and battery, and then chooses which rows are visible. IC types
 * above 3 reveal the patch-bank row, the max buffer-check size row and four app-data rows. OTA
 * version 0 uses fixed version fields, while other OTA versions pass the per-image versions to
 * ImageVersionAdapter. Debug characteristics go to DebugInfoAdapter. A null info blanks the
 * fields, and clearUi blanks text only.
 */
package com.realsil.sdk.dfu.view;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.realsil.sdk.core.bluetooth.BluetoothHelper;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.R;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.utils.DfuUtils;

public class DeviceInfoView extends RelativeLayout{
    private String deviceName;
    private String deviceAddress;
    /**
     * Last value passed to showTargetInfo, or null before any call and after a null call.
     */
    private OtaDeviceInfo deviceInfo;

    private TextView deviceNameText, deviceAddressText;
    private TextView deviceMacText;
    private TextView oldFwVersionText;
    private TextView oldPatchVersionText;
    private TextView patchExtendInfoText;
    private TextView bankInfoText;
    private TextView icTypeInfoText;
    private TextView bufferCheckInfoText;
    private TextView patchBankInfoText;
    private TextView aesModeText;
    private TextView maxBufferCheckSizeText;
    private TextView appData0VersionText;
    private TextView appData1VersionText;
    private TextView appData2VersionText;
    private TextView appData3VersionText;
    private TextView batteryLevelText;
    private ImageView batteryLevelImage;
    /**
     * Block of fixed version fields used when the OTA version is 0; it is hidden when per-image
     * versions go to imageVersionList instead.
     */
    private LinearLayout imageVersion0Layout;
    private LinearLayout patchBankInfoLayout;
    /**
     * This row and the four app-data rows below are made visible only for IC types above 3.
     */
    private LinearLayout maxBufferCheckSizeLayout;
    private LinearLayout appData0Layout;
    private LinearLayout appData1Layout;
    private LinearLayout appData2Layout;
    private LinearLayout appData3Layout;
    private RecyclerView imageVersionList;
    private ImageVersionAdapter imageVersionAdapter;
    private RecyclerView debugInfoList;
    private DebugInfoAdapter debugInfoAdapter;

    public DeviceInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this view as root attaches the layout's children directly, and every
        // findViewById below depends on that having happened first.
        View rootView = View.inflate(getContext(), R.layout.rtk_dfu_view_device_info, this);

        deviceNameText = rootView.findViewById(R.id.target_device_name);
        deviceAddressText = rootView.findViewById(R.id.target_device_bd_addr);
        batteryLevelText = rootView.findViewById(R.id.tv_battery_level);
        batteryLevelImage = rootView.findViewById(R.id.iv_battery_level);

        deviceMacText = rootView.findViewById(R.id.target_device_mac);
        //version 0
        imageVersion0Layout = rootView.findViewById(R.id.ll_image_version_0);
        oldFwVersionText = rootView.findViewById(R.id.oldFwVersionTextView);
        oldPatchVersionText = rootView.findViewById(R.id.oldPatchVersionTextView);
        patchBankInfoLayout = rootView.findViewById(R.id.trTargetPatchBankInfo);
        //version 1
        imageVersionList = rootView.findViewById(R.id.image_version_list);
        // Both lists get empty adapters here, at construction, so showTargetInfo can call
        // setEntityList on them before any data arrives.
        initImageVersionList();
        debugInfoList = rootView.findViewById(R.id.debug_characteristic_info_list);
        initDebugInfoList();

        //version 0 & version 1
        patchExtendInfoText = rootView.findViewById(R.id.tvTargetPatchExtendInfo);
        bankInfoText = rootView.findViewById(R.id.tvTargetBankInfo);
        icTypeInfoText = rootView.findViewById(R.id.tvTargetIcTypeInfo);
        aesModeText = rootView.findViewById(R.id.tvTargetAes_Mode);
        bufferCheckInfoText = rootView.findViewById(R.id.tvTargetBufferCheckInfo);
        patchBankInfoText = rootView.findViewById(R.id.tvTargetPatchBankInfo);
        maxBufferCheckSizeLayout = rootView.findViewById(R.id.trTargeMaxBufferCheckSizeInfo);
        maxBufferCheckSizeText = rootView.findViewById(R.id.tvTargeMaxBufferCheckSizeInfo);
        appData0Layout = rootView.findViewById(R.id.trTargetAppData0Version);
        appData0VersionText = rootView.findViewById(R.id.tvTargetAppData0Version);
        appData1Layout = rootView.findViewById(R.id.trTargetAppData1Version);
        appData1VersionText = rootView.findViewById(R.id.tvTargetAppData1Version);
        appData2Layout = rootView.findViewById(R.id.trTargetAppData2Version);
        appData2VersionText = rootView.findViewById(R.id.tvTargetAppData2Version);
        appData3Layout = rootView.findViewById(R.id.trTargetAppData3Version);
        appData3VersionText = rootView.findViewById(R.id.tvTargetAppData3Version);
    }

    /**
     * Vertical list. setHasFixedSize tells RecyclerView that adapter changes do not alter the
     * RecyclerView's own size, so it can skip relayout of itself on updates.
     */
    private void initImageVersionList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        imageVersionList.setLayoutManager(layoutManager);
        imageVersionList.setHasFixedSize(true);

        imageVersionAdapter = new ImageVersionAdapter(getContext(), null);
        imageVersionList.setAdapter(imageVersionAdapter);
    }

    /**
     * Same setup as the image version list, with DebugInfoAdapter starting on a null list.
     */
    private void initDebugInfoList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        debugInfoList.setLayoutManager(layoutManager);
        debugInfoList.setHasFixedSize(true);

        debugInfoAdapter = new DebugInfoAdapter(getContext(), null);
        debugInfoList.setAdapter(debugInfoAdapter);
    }

    /**
     * Only text is cleared here. Row visibility, the battery text and image, the name and address,
     * and both lists keep their current state, unlike showTargetInfo(null), which also resets the
     * battery and empties both lists.
     */
    public void clearUi() {
        deviceMacText.setText(null);
        oldFwVersionText.setText(null);
        oldPatchVersionText.setText(null);
        patchExtendInfoText.setText(null);
        bankInfoText.setText(null);
        icTypeInfoText.setText(null);
        patchBankInfoText.setText(null);
        aesModeText.setText(null);
        bufferCheckInfoText.setText(null);
        maxBufferCheckSizeText.setText(null);
        appData0VersionText.setText(null);
        appData1VersionText.setText(null);
        appData2VersionText.setText(null);
        appData3VersionText.setText(null);
    }

    /**
     * A null device clears both the stored name and address and their views.
     */
    public void setDevice(BluetoothDevice device){
        if(device == null){
            deviceName = null;
            deviceAddress = null;
        }else{
            deviceName = device.getName();
            deviceAddress = device.getAddress();
        }

        deviceNameText.setText(deviceName);
        deviceAddressText.setText(deviceAddress);
    }

    public void showTargetInfo(OtaDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        if (this.deviceInfo != null) {
            deviceMacText.setText(BluetoothHelper.formatAddressPositive(deviceInfo.getDeviceMac()));
            icTypeInfoText.setText(DfuConstants.parseIcType(this.deviceInfo.icType));
            aesModeText.setText(this.deviceInfo.isAesEncryptEnabled() ? "ON" : "OFF");
            bufferCheckInfoText.setText(this.deviceInfo.isBufferCheckEnabled() ? "ON" : "OFF");

            batteryLevelText.setText(DfuUtils.formatBatteryLevel(this.deviceInfo.getBatteryLevel()));
            // Text and image are derived separately from the same battery reading: the image uses
            // a drawable level from DfuUtils.getBatteryLevel rather than the raw value.
            batteryLevelImage.setImageLevel(DfuUtils.getBatteryLevel(this.deviceInfo.getBatteryLevel()));

            // For IC types up to 3 the extended rows are set to GONE, so they take no space, but
            // their old text is not cleared. With icType 5, for example, all six rows are filled
            // and shown.
            if (this.deviceInfo.icType > 3) {
                maxBufferCheckSizeText.setText(String.valueOf(this.deviceInfo.maxBufferchecksize));
                patchBankInfoText.setText(DfuConstants.parsePatchBankInfo(this.deviceInfo.patchFreeBank));
                appData0VersionText.setText(String.valueOf(this.deviceInfo.appData0));
                appData1VersionText.setText(String.valueOf(this.deviceInfo.appData1));
                appData2VersionText.setText(String.valueOf(this.deviceInfo.appData2));
                appData3VersionText.setText(String.valueOf(this.deviceInfo.appData3));

                patchBankInfoLayout.setVisibility(View.VISIBLE);
                maxBufferCheckSizeLayout.setVisibility(View.VISIBLE);
                appData0Layout.setVisibility(View.VISIBLE);
                appData1Layout.setVisibility(View.VISIBLE);
                appData2Layout.setVisibility(View.VISIBLE);
                appData3Layout.setVisibility(View.VISIBLE);
            } else {
                patchBankInfoLayout.setVisibility(View.GONE);
                maxBufferCheckSizeLayout.setVisibility(View.GONE);
                appData0Layout.setVisibility(View.GONE);
                appData1Layout.setVisibility(View.GONE);
                appData2Layout.setVisibility(View.GONE);
                appData3Layout.setVisibility(View.GONE);
            }

            // OTA version 0 uses the fixed fields. For IC types above 3 their versions are
            // formatted with formatImageVersion; otherwise they are printed as plain numbers.
            if (this.deviceInfo.otaVersion == 0) {
                imageVersion0Layout.setVisibility(View.VISIBLE);
                if (this.deviceInfo.icType > 3) {
                    oldPatchVersionText.setText(DfuUtils.formatImageVersion(deviceInfo.getPatchVersion()));
                    oldFwVersionText.setText(DfuUtils.formatImageVersion(deviceInfo.getAppVersion()));
                    patchExtendInfoText.setText(DfuUtils.formatImageVersion(deviceInfo.getPatchExtensionVersion()));
                } else {
                    oldPatchVersionText.setText(String.valueOf(deviceInfo.getPatchVersion()));
                    oldFwVersionText.setText(String.valueOf(deviceInfo.getAppVersion()));
                    patchExtendInfoText.setText(String.valueOf(deviceInfo.getPatchExtensionVersion()));
                }
                bankInfoText.setText(DfuConstants.parseAppBankInfo(this.deviceInfo.appFreeBank));
                // Emptying the per-image list keeps rows from an earlier OTA-version-1 device from
                // remaining on screen.
                imageVersionAdapter.setEntityList(null);
            } else {
                imageVersion0Layout.setVisibility(View.GONE);
                // Config is set before the list, so rows bound from the new list use this device's
                // IC type.
                imageVersionAdapter.updateConfig(this.deviceInfo.otaVersion, this.deviceInfo.icType);
                imageVersionAdapter.setEntityList(this.deviceInfo.getExistImageVersionInfos());
            }
            debugInfoAdapter.setEntityList(this.deviceInfo.getDebugCharacteristicInfos());
        } else {
            deviceMacText.setText(null);
            batteryLevelText.setText(null);
            // Level 0 is the empty battery state when no info is known.
            batteryLevelImage.setImageLevel(0);
            // With no info the fixed-version block is shown with blank fields. The extended rows
            // keep whatever visibility they last had.
            imageVersion0Layout.setVisibility(View.VISIBLE);
            oldFwVersionText.setText(null);
            oldPatchVersionText.setText(null);
            patchExtendInfoText.setText(null);
            imageVersionAdapter.setEntityList(null);
            bankInfoText.setText(null);
            icTypeInfoText.setText(null);
            patchBankInfoText.setText(null);
            aesModeText.setText(null);
            bufferCheckInfoText.setText(null);
            maxBufferCheckSizeText.setText(null);
            appData0VersionText.setText(null);
            appData1VersionText.setText(null);
            appData2VersionText.setText(null);
            appData3VersionText.setText(null);
            debugInfoAdapter.setEntityList(null);
        }
    }
}
