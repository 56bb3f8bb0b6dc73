/*
 * Tests ScannerActivity against Robolectric's Bluetooth shadows and provides two helpers that
 * ScannerDialogFragmentTest reuses. bluetoothWithDevices sets up an enabled adapter with one
 * bonded device and two LE scan results. tapRow lays out a device list and clicks the row with a
 * given address. The setup must run before the activity is built, because the activity lists the
 * bonded devices and starts its scan as it comes up. The main test walks through the rows, the
 * stop, scan and scan-mode menu items and the result of a tap; the other covers unsupported
 * Bluetooth.
 */
package com.realsil.sdk.support.scanner;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.support.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    /** Flags, then the complete 16-bit service list, then the name. */
    static final byte[] HOGP_RECORD = {2, 0x01, 0x06, 3, 0x03, 0x12, 0x18, 4, 0x09, 'K', 'b', 'd'};
    /**
     * Each structure is a length byte that counts its type byte and its data; the UUID bytes are
     * little-endian, and the two records differ only in that UUID and in the name.
     */
    static final byte[] BATTERY_RECORD = {2, 0x01, 0x06, 3, 0x03, 0x0F, 0x18, 4, 0x09, 'B', 'a', 't'};

    private BluetoothAdapter adapter;
    private ShadowBluetoothLeScanner leScanner;

    /** Bluetooth on, one paired device, and two devices that an LE scan finds. */
    static BluetoothAdapter bluetoothWithDevices() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the activity's checks pass for the newer scan and connect
        // permissions and for location.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(paired).setName("Headset");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        // Results added here are what the shadow scanner delivers once a scan starts, with RSSI
        // -40 and -60 and timestamp 0.
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"),
                ScanRecord.parseFromBytes(HOGP_RECORD), -40, 0));
        scanner.addScanResult(new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"),
                ScanRecord.parseFromBytes(BATTERY_RECORD), -60, 0));
        return adapter;
    }

    /** Taps the row of the address, laying the list out first. */
    static void tapRow(RecyclerView list, String address) {
        // A fixed 480 by 1600 layout makes the RecyclerView create view holders; without it
        // findViewHolderForAdapterPosition has no holder to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        ScannerDeviceAdapter rows = (ScannerDeviceAdapter) list.getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++) {
            ExtendedBluetoothDevice device = rows.getEntity(i);
            if (address.equals(device.device.getAddress())) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        // Reached only when no row has the address, which fails the calling test.
        throw new AssertionError("no row for " + address);
    }

    @Before
    public void setUp() {
        adapter = bluetoothWithDevices();
        leScanner = shadowOf(adapter.getBluetoothLeScanner());
    }

    @Test
    public void listsPairedAndFoundDevicesAndReturnsTheTappedOne() {
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.devices_list);
        // Three rows: the bonded device, listed first, and the two scan results; one LE scan runs
        // right after setup.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Headset", ((ScannerDeviceAdapter) list.getAdapter()).getEntity(0).name);
        assertEquals(1, leScanner.getActiveScans().size());

        // Stop, scan, and the scan-mode popup: SPP scans by classic discovery, not by LE.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_stop));
        assertEquals(0, leScanner.getActiveScans().size());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_scan_mode));
        ListView modes = findListView(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < modes.getAdapter().getCount(); i++) {
            // Matched by the row's text; the click passes i as both the position and the id.
            if ("SPP".equals(modes.getAdapter().getItem(i).toString())) {
                modes.performItemClick(modes, i, i);
            }
        }
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_scan));
        assertTrue(adapter.isDiscovering());
        assertEquals(0, leScanner.getActiveScans().size());

        // Back to an LE scan in a new screen: the tapped device comes back with its HOGP flag.
        adapter.cancelDiscovery();
        // cancelDiscovery above leaves the adapter idle before a fresh screen starts its own scan.
        activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        tapRow(activity.findViewById(R.id.devices_list), "AA:BB:CC:DD:EE:01");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("AA:BB:CC:DD:EE:01", ((BluetoothDevice) result.getParcelableExtra("device")).getAddress());
        // Read with default false, so this passes only if the activity put the extra and set it to
        // true.
        assertTrue(result.getBooleanExtra("device_hogp", false));

        activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        tapRow(activity.findViewById(R.id.devices_list), "AA:BB:CC:DD:EE:02");
        // Read with default true, so this passes only if the extra is present and false for the
        // second device.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("device_hogp", true));
        TextView address = activity.findViewById(R.id.tv_device_bluetooth_address);
        assertTrue(address.getText().toString().startsWith("Local address"));
    }

    @Test
    public void withoutBluetoothItTellsSoAndFinishes() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // A finish in onCreate is followed by onDestroy alone.
        ActivityController<ScannerActivity> controller = Robolectric.buildActivity(ScannerActivity.class).create();
        ScannerActivity activity = controller.get();
        assertTrue(activity.isFinishing());
        // The address text stays empty when Bluetooth is unsupported.
        assertEquals("", ((TextView) activity.findViewById(R.id.tv_device_bluetooth_address)).getText().toString());
        controller.destroy();
    }

    /**
     * Depth-first search for the first ListView in the popup's content; returns null when there is
     * none.
     */
    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
