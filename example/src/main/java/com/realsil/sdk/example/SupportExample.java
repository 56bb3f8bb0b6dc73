/*
 * Drives three support screens under Robolectric on a prepared host. The scanner screen lists one
 * LE scan result added to the shadow scanner, and a click on its first row sets the activity
 * result, whose device address and HOGP flag are printed. The file picker gets a resolvable picker
 * app and a RESULT_OK with a file URI, and each local-info action is resolved and opened on
 * LocalActivity to print its toolbar title.
 */
package com.realsil.sdk.example;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.realsil.sdk.support.scanner.ScannerActivity;
import com.realsil.sdk.support.ui.LocalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Support: pick a Bluetooth device from the scanner screen (the host's Bluetooth, played by
 * Robolectric, finds one keyboard advertising the HID service), pick a firmware file, and open the
 * local info screen; it prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportExample {

    @Test
    public void supportScreens() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted and the adapter enabled before any screen is built, so the
        // scanner screen starts on a host with Bluetooth on and scanning permitted.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        byte[] keyboard = {2, 0x01, 0x06, 3, 0x03, 0x12, 0x18, 4, 0x09, 'K', 'b', 'd'};
        // The result carries the advertising bytes above as parsed by ScanRecord, an RSSI of -40
        // and a timestamp of 0.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(
                adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), ScanRecord.parseFromBytes(keyboard), -40, 0));

        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        RecyclerView list = scanner.findViewById(R.id.devices_list);
        // RecyclerView binds rows only during layout. Without this measure and layout at 480 by
        // 800, the view holder for position 0 would be null and the click would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        System.out.println("[support] devices listed: " + list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent result = shadowOf(scanner).getResultIntent();
        // A result without the device extra would throw on getAddress, while a missing HOGP extra
        // prints false.
        System.out.println("[support] result code: " + shadowOf(scanner).getResultCode()
                + ", device: " + ((BluetoothDevice) result.getParcelableExtra(ScannerActivity.EXTRA_KEY_DEVICE)).getAddress()
                + ", HOGP: " + result.getBooleanExtra(ScannerActivity.EXTRA_KEY_DEVICE_HOGP, false));

        PickFirmwareActivity picker = Robolectric.buildActivity(PickFirmwareActivity.class).setup().get();
        // The host has a picker app; it returns the file the user chose.
        ResolveInfo pickerApp = new ResolveInfo();
        pickerApp.activityInfo = new ActivityInfo();
        pickerApp.activityInfo.packageName = "com.example.files";
        pickerApp.activityInfo.name = "Picker";
        // Registers the picker app for a GET_CONTENT intent of any type in the openable category,
        // so an intent of that shape has an activity to resolve to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), pickerApp);
        picker.openFileChooser("*/*");
        // receiveResult hands RESULT_OK and the file URI to the activity's onActivityResult for
        // the intent it started. It needs openFileChooser to have started an activity for result,
        // since otherwise the shadow returns null here.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/firmware.bin")));

        // The local info screen, opened by its actions: the manifest's intent filter resolves them.
        for (String action : new String[]{"rtk.action.local.DEVICE_INFO", "rtk.action.local.DEPENDENCE_INFO"}) {
            // resolveActivity returns null when no activity declares the action, so both actions
            // must be in the manifest's filter or this line throws.
            ActivityInfo target = app.getPackageManager().resolveActivity(new Intent(action), 0).activityInfo;
            // The intent keeps the action and names the resolved class explicitly, so the screen
            // receives the action it was opened by.
            LocalActivity local = Robolectric.buildActivity(LocalActivity.class,
                    new Intent(action).setClassName(target.packageName, target.name)).setup().get();
            System.out.println("[support] " + action + " opens " + target.name + ": "
                    + ((Toolbar) local.findViewById(R.id.toolbar_actionbar)).getTitle());
        }
    }
}
