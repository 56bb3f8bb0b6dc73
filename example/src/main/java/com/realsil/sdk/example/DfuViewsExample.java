/*
 * Fills the four dfu info views of one screen with a device's info and a firmware file's info,
 * then walks each view tree and prints its visible text views that have ids. One OtaDeviceInfo
 * feeds both the device and target views, and one BinInfo feeds both the file and image views.
 * Each batch of updates is followed by idling the main looper before printing, and the file view
 * is then sent an error and printed again.
 */
package com.realsil.sdk.example;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.realsil.sdk.dfu.image.SubFileInfo;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.view.DeviceInfoView;
import com.realsil.sdk.dfu.view.FileInfoView;
import com.realsil.sdk.dfu.view.ImageInfoView;
import com.realsil.sdk.dfu.view.TargetInfoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Info views: a screen holding the dfu views (layout dfu_views_example) shows a device's info and
 * a firmware file's info; it prints every visible value the views show.
 */
@RunWith(RobolectricTestRunner.class)
public class DfuViewsExample {

    @Test
    public void dfuViews() {
        // setup() drives the activity through create, start and resume, so the views exist once
        // the layout is set.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.dfu_views_example);

        // Device info: the device-info characteristic's bytes, as the upgrade task reads them.
        OtaDeviceInfo info = new OtaDeviceInfo(2);
        // The setters that follow add the address, app version, battery level and PnP id to the
        // parsed info.
        info.parse(new byte[]{5, 0, 0x05, 1, 1, 2, 0x00, 0x04, 8, 1, 2, 3, 4});
        info.setDeviceMac(new byte[]{0x00, 0x1A, 0x7D, (byte) 0xDA, 0x71, 0x13});
        info.setAppVersion(0x01020304);
        info.setBatteryLevel(76);
        info.setPnpId(new byte[]{1, 0x5D, 0x00, 0x34, 0x12, 0x01, 0x00});
        DeviceInfoView deviceInfoView = activity.findViewById(R.id.device_info);
        // getRemoteDevice takes the same address that the MAC bytes above spell in array order.
        deviceInfoView.setDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:13"));
        deviceInfoView.showTargetInfo(info);
        ((TargetInfoView) activity.findViewById(R.id.target_info)).showTargetInfo(info);

        // File info: a firmware file with two images, one for bank 1.
        BinInfo bin = new BinInfo();
        bin.fileName = "firmware.bin";
        bin.path = "/sdcard/firmware.bin";
        bin.fileSize = 8192;
        bin.icType = 5;
        bin.version = 0x01000002;
        bin.subFileInfos = new ArrayList<>();
        // Bits 2 and 18 give image versions 0x01000002 and 0x01000012 and sizes 4002 and 4018
        // bytes, and both images share binId 3.
        for (int bit : new int[]{2, 18}) {
            SubFileInfo sub = new SubFileInfo();
            sub.bitNumber = bit;
            sub.binId = 3;
            sub.version = 0x01000000 | bit;
            sub.size = 4000 + bit;
            bin.subFileInfos.add(sub);
        }
        ((FileInfoView) activity.findViewById(R.id.file_info)).onSuccess(bin);
        ((ImageInfoView) activity.findViewById(R.id.image_info)).onSuccess(bin);
        // Runs the main looper's pending work, so anything the views posted reaches their text
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.findViewById(R.id.device_info), "[device]");
        print(activity.findViewById(R.id.target_info), "[target]");
        print(activity.findViewById(R.id.file_info), "[file]");
        print(activity.findViewById(R.id.image_info), "[image]");

        ((FileInfoView) activity.findViewById(R.id.file_info)).onError("Not a firmware file");
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.findViewById(R.id.file_info), "[file after onError]");
    }

    /** Prints each visible text view that has an id, as name=text. */
    private static void print(View view, String prefix) {
        // A hidden view ends the walk for its whole subtree, so nothing inside a gone or invisible
        // group is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A text view without an id is neither printed nor descended into, and because a TextView
        // is not a ViewGroup, the else branch only reaches containers.
        if (view instanceof TextView && view.getId() != View.NO_ID) {
            System.out.println(prefix + " " + view.getResources().getResourceEntryName(view.getId())
                    + "=" + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), prefix);
            }
        }
    }
}
