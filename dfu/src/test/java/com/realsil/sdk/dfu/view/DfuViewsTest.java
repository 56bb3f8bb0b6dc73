/*
 * Builds each info view in a plain Robolectric activity, gives it an OtaDeviceInfo or a BinInfo,
 * lays it out, and reads back the text, visibility and drawable level of its child views by id.
 * show() moves a view into the single FrameLayout screen and runs measure and layout at 1080 px
 * wide, which a RecyclerView needs before it creates rows. The input values are chosen so that
 * each shown string can be traced back to a byte of the input.
 */
package com.realsil.sdk.dfu.view;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.realsil.sdk.dfu.R;
import com.realsil.sdk.dfu.image.SubFileInfo;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/**
 * Info views: the views built from the part's layouts inside a screen, showing what they are given.
 */
@RunWith(RobolectricTestRunner.class)
public class DfuViewsTest {
    private Activity activity;
    private FrameLayout screen;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new FrameLayout(activity);
        activity.setContentView(screen);
    }

    private <T extends View> T show(T view) {
        screen.removeAllViews();
        screen.addView(view);
        // The width is exact and the height at most 8000, so the lists are tall enough to lay out
        // all their rows.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
        screen.layout(0, 0, 1080, screen.getMeasuredHeight());
        return view;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void deviceAndTargetInfoViewsShowTheParsedDeviceInfo() {
        OtaDeviceInfo info = new OtaDeviceInfo(2);
        // Parsed as IC type 5, AES on (flags 0x01), buffer check off, patch bank 2 (bank 1 free),
        // maximum buffer-check size 0x0800 = 2048, and app data 1, 2, 3, 4.
        info.parse(new byte[]{5, 1, 0x01, 1, 1, 2, 0x00, 0x08, 4, 1, 2, 3, 4});
        info.setDeviceMac(new byte[]{0x00, 0x1A, 0x7D, (byte) 0xDA, 0x71, 0x13});
        info.setBatteryLevel(55);
        info.setPnpId(new byte[]{1, 0x5D, 0x00, 0x34, 0x12, 0x01, 0x00});
        // Three image entries: bit 2 in bank 0 with version 0x01020304, bit 3 absent, and bit 18
        // in bank 1 with version 0x00000105; only two of them reach the list.
        info.setImageVersionValues(new byte[]{2, 1, 4, 3, 2, 1, 3, 0, 9, 9, 9, 9, 18, 2, 5, 1, 0, 0});

        DeviceInfoView device = new DeviceInfoView(activity, Robolectric.buildAttributeSet().build());
        device.setDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:13"));
        device.showTargetInfo(info);
        show(device);
        // Both the Bluetooth device's address and the MAC from the info are shown, and here they
        // are the same bytes.
        assertEquals("00:1A:7D:DA:71:13", text(device, R.id.target_device_bd_addr));
        assertEquals("00:1A:7D:DA:71:13", text(device, R.id.target_device_mac));
        assertEquals("IC type 5", text(device, R.id.tvTargetIcTypeInfo));
        assertEquals("ON", text(device, R.id.tvTargetAes_Mode));
        assertEquals("OFF", text(device, R.id.tvTargetBufferCheckInfo));
        assertEquals("Bank1 free", text(device, R.id.tvTargetPatchBankInfo));
        assertEquals("2048", text(device, R.id.tvTargeMaxBufferCheckSizeInfo));
        assertEquals("4", text(device, R.id.tvTargetAppData3Version));
        assertEquals(View.VISIBLE, device.findViewById(R.id.trTargetAppData3Version).getVisibility());
        assertEquals(View.GONE, device.findViewById(R.id.ll_image_version_0).getVisibility());
        // A battery level of 55 gives "55%" and drawable level 3, the same band
        // DfuUtils.getBatteryLevel gives for 55.
        assertEquals("55%", text(device, R.id.tv_battery_level));
        assertEquals(3, ((ImageView) device.findViewById(R.id.iv_battery_level)).getDrawable().getLevel());

        // Row 1 is the bit-18 entry because the absent bit-3 entry was dropped; its version 0x0105
        // prints as 0.0.1.5.
        RecyclerView images = device.findViewById(R.id.image_version_list);
        assertEquals(2, images.getChildCount());
        View bank1 = images.getChildAt(1);
        assertEquals("18 App Bank1 0.0.1.5", text(bank1, R.id.tv_bitnumber) + " " + text(bank1, R.id.tv_name)
                + " " + text(bank1, R.id.tv_indicator) + " " + text(bank1, R.id.tv_version));

        // Row 0 is the battery level and row 1 the PnP ID. The row shows the UUID in lower-case
        // hex and the value in four-byte groups, while a long click copies the value without
        // spaces and shows a toast.
        RecyclerView debug = device.findViewById(R.id.debug_characteristic_info_list);
        View pnpRow = debug.getChildAt(1);
        assertEquals("0x2a50 015D0034 120100", text(pnpRow, R.id.text_key) + " " + text(pnpRow, R.id.text_value));
        pnpRow.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("015D0034120100", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copy to Clipboard", ShadowToast.getTextOfLatestToast());

        // A null info blanks the MAC and battery text and empties both lists.
        device.showTargetInfo(null);
        show(device);
        assertEquals("", text(device, R.id.target_device_mac) + text(device, R.id.tv_battery_level));
        assertEquals(0, images.getChildCount() + debug.getChildCount());

        // Above IC type 3 versions are formatted; an older IC shows them raw, has no MAC and hides
        // the extra rows; clearUi blanks the values.
        OtaDeviceInfo old = new OtaDeviceInfo(2);
        // The old IC is type 3 with otaVersion 0 and flags 0x04, so AES is off and buffer check is
        // on; its banks stay 0, which is shown as single bank.
        old.parse(new byte[]{3, 0, 0x04});
        old.setAppVersion(0x0102);
        TargetInfoView target = show(new TargetInfoView(activity, Robolectric.buildAttributeSet().build()));
        // The IC type 5 info shows 0x01020304 formatted, while the IC type 3 info shows 0x0102 as
        // its decimal 258.
        info.setAppVersion(0x01020304);
        target.showTargetInfo(info);
        assertEquals("1.2.3.4", text(target, R.id.oldFwVersionTextView));
        target.showTargetInfo(old);
        assertEquals("", text(target, R.id.target_device_mac));
        assertEquals("258", text(target, R.id.oldFwVersionTextView));
        assertEquals("OFF ON Single bank", text(target, R.id.tvTargetAes_Mode) + " "
                + text(target, R.id.tvTargetBufferCheckInfo) + " " + text(target, R.id.tvTargetBankInfo));
        assertEquals(View.GONE, target.findViewById(R.id.trTargetPatchBankInfo).getVisibility());
        target.clearUi();
        assertEquals("", text(target, R.id.oldFwVersionTextView) + text(target, R.id.tvTargetIcTypeInfo));
    }

    /**
     * Every sub-file gets binId 3; only the bit number, version and size vary.
     */
    private static SubFileInfo subFile(int bitNumber, int version, int size) {
        SubFileInfo s = new SubFileInfo();
        s.bitNumber = bitNumber;
        s.binId = 3;
        s.version = version;
        s.size = size;
        return s;
    }

    @Test
    public void fileViewsShowTheBinInfoAndItsSubFiles() {
        BinInfo bin = new BinInfo();
        bin.fileName = "fw.bin";
        bin.path = "/sdcard/fw.bin";
        // The file size 4096 and version 7 are shown only when there are no sub-files, as the
        // second onSuccess checks.
        bin.fileSize = 4096;
        bin.icType = 3;
        bin.version = 7;
        bin.subFileInfos = new ArrayList<>();
        bin.subFileInfos.add(subFile(2, 0x01000002, 1000));
        bin.subFileInfos.add(subFile(18, 0x01000003, 2000));

        FileInfoView file = new FileInfoView(activity, Robolectric.buildAttributeSet().build());
        // With sub-files, the file size row is hidden and the list has one row per sub-file.
        file.onSuccess(bin);
        show(file);
        assertEquals("fw.bin IC type 3 File loaded", text(file, R.id.file_name) + " "
                + text(file, R.id.tv_ic_type) + " " + text(file, R.id.file_status));
        assertEquals(View.GONE, file.findViewById(R.id.ll_file_size).getVisibility());
        RecyclerView rows = file.findViewById(R.id.lv_subfile);
        View row = rows.getChildAt(1);
        assertEquals("App Bank1 2000 bytes 1.0.0.3", text(row, R.id.file_type) + " " + text(row, R.id.tv_bank)
                + " " + text(row, R.id.file_size) + " " + text(row, R.id.file_version));
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.tv_bank).getVisibility());

        // Without sub-files, the view falls back to the whole file's size and version, and the
        // list adapter is emptied.
        bin.subFileInfos = null;
        file.onSuccess(bin);
        assertEquals("4096 bytes 7", text(file, R.id.file_size) + " " + text(file, R.id.newFwVersionTextView));
        assertEquals(0, rows.getAdapter().getItemCount());
        // onError replaces the status text and colours it red.
        file.onError("bad file");
        assertEquals("bad file", text(file, R.id.file_status));
        assertEquals(ContextCompat.getColor(activity, R.color.material_red_500),
                ((TextView) file.findViewById(R.id.file_status)).getCurrentTextColor());

        // ImageInfoView shows the path and the total size of the same BinInfo.
        ImageInfoView image = new ImageInfoView(activity, Robolectric.buildAttributeSet().build());
        image.onSuccess(bin);
        assertEquals("/sdcard/fw.bin 4096 bytes", text(image, R.id.text_file_path) + " " + text(image, R.id.file_size));

        ListView list = new ListView(activity);
        // The adapter is set on a ListView, and getView builds row 0 for IC type 5 without a
        // layout pass.
        DetailFileInfoAdapter adapter = new DetailFileInfoAdapter(activity, null);
        list.setAdapter(adapter);
        ArrayList<SubFileInfo> subFiles = new ArrayList<>();
        subFiles.add(subFile(2, 0x01000002, 1000));
        adapter.setEntityList((byte) 5, subFiles);
        View detail = adapter.getView(0, null, list);
        assertEquals("App 1000 bytes 1.0.0.2", text(detail, R.id.file_type) + " " + text(detail, R.id.file_size)
                + " " + text(detail, R.id.file_version));
    }
}
