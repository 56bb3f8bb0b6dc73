/*
 * Tests ScannerDialogFragment hosted in a plain BaseActivity, using the Bluetooth setup and row
 * tapping from ScannerActivityTest. The scan button reads Cancel while a scan runs, and pressing
 * it then closes the dialog. Once the scan period has passed, the button reads Scan and starts a
 * new scan. A tapped row goes to the listener, here a list's add, and the fragment then leaves the
 * manager.
 */
package com.realsil.sdk.support.scanner;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerDialogFragmentTest {

    @Test
    public void scansListsAndReportsTheTappedDevice() {
        // Must run before the dialog is shown, so its scan sees the bonded device and the two
        // results.
        ScannerActivityTest.bluetoothWithDevices();
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        List<ExtendedBluetoothDevice> picked = new ArrayList<>();

        // While the first scan runs, the button closes the dialog.
        ScannerDialogFragment fragment = ScannerDialogFragment.getInstance(null, picked::add);
        fragment.show(host.getSupportFragmentManager(), ScannerDialogFragment.TAG);
        // Runs the show transaction now, so getDialog returns the created dialog.
        host.getSupportFragmentManager().executePendingTransactions();
        Dialog dialog = fragment.getDialog();
        Button button = dialog.findViewById(R.id.action_scan);
        assertEquals(3, ((RecyclerView) dialog.findViewById(R.id.devices_list)).getAdapter().getItemCount());
        assertEquals("Cancel", button.getText().toString());
        button.performClick();
        // Runs the posted dismissal before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // Once the scan period is over the button scans again; a tap reports the device and closes.
        Bundle args = new Bundle();
        args.putSerializable(ScannerDialogFragment.EXTRA_KEY_SCAN_PARAMS, new ScannerParams(17));
        fragment = ScannerDialogFragment.getInstance(args, picked::add);
        fragment.show(host.getSupportFragmentManager(), ScannerDialogFragment.TAG);
        host.getSupportFragmentManager().executePendingTransactions();
        dialog = fragment.getDialog();
        button = dialog.findViewById(R.id.action_scan);
        // Advances the main looper's clock by the default period, which the test relies on to end
        // the scan so that the button reads Scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScannerParams.DEFAULT_SCAN_PERIOD));
        assertEquals("Scan", button.getText().toString());
        button.performClick();
        assertEquals("Cancel", button.getText().toString());
        RecyclerView list = dialog.findViewById(R.id.devices_list);
        assertEquals(3, list.getAdapter().getItemCount());
        ScannerActivityTest.tapRow(list, "AA:BB:CC:DD:EE:02");
        // Lets the posted callback and dismissal run before the listener's list and the fragment
        // manager are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, picked.size());
        assertEquals("AA:BB:CC:DD:EE:02", picked.get(0).getDevice().getAddress());
        assertNull(host.getSupportFragmentManager().findFragmentByTag(ScannerDialogFragment.TAG));
    }
}
