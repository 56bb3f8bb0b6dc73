/*
 * Opens a USB device, claims a HID interface that has the configured IN and OUT endpoint
 * addresses, and moves bytes over it using two worker threads. connect() starts a ConnectThread,
 * which finds the device by name and asks for permission through a broadcast when needed. It then
 * hands the opened connection to onConnected, which starts a ConnectedThread that polls the IN
 * endpoint and passes each packet to the UsbPortCallback. The state field is guarded by the
 * service lock: it becomes 512 while connecting, 768 once connected, and 0 on stop, failure or
 * loss. write and writeControl send only while the state is 768.
 */
package com.realsil.sdk.dfu.usb.port;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.text.TextUtils;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;

import java.util.HashMap;
import java.util.Locale;

public class UsbPortService {
    private boolean ready = false;

    private UsbManager usbManager;
    /**
     * Holds the last device that ConnectThread found. It is reused when a later lookup by name or
     * by matchesDevice finds nothing, so a retry after a permission grant still has a device to
     * open.
     */
    private UsbDevice previousUsbDevice;
    private ConnectThread connectThread = null;
    private ConnectedThread connectedThread = null;
    private Context context = null;

    /**
     * Only ever compared by value: 0 after stop, failure or loss, 512 while a ConnectThread runs,
     * and 768 once a ConnectedThread is started.
     */
    private int state;

    private String deviceName;
    /**
     * Both addresses are matched exactly against UsbEndpoint.getAddress(), so they must include
     * the direction bit.
     */
    private int endpointOutAddress;
    private int endpointInAddress;

    UsbPortCallback callback;

    /**
     * The constructor only stores settings and registers the permission receiver. Nothing is
     * opened until connect() runs, and the receiver stays registered until stop().
     */
    public UsbPortService(Context context, String deviceName, int endIn, int endOut, UsbPortCallback callback) {
        this.context = context;
        this.deviceName = deviceName;
        this.endpointInAddress = endIn;
        this.endpointOutAddress = endOut;
        this.callback = callback;
        this.state = 0;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // Register for USB permission results
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        this.context.registerReceiver(permissionReceiver, filter);
    }

    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Handles the answer to the permission request made by ConnectThread. On a grant for the
     * device whose name equals deviceName, it calls connect() again, and that attempt now passes
     * the hasPermission check. On a denial it calls stop(), which also unregisters this receiver.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // This locks the receiver object, not the service; connect() and stop() each take
                // the service lock themselves.
                synchronized (this) {
                    if (deviceName == null) {
                        return;
                    }

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        UsbDevice usbDevice = null;
                        try {
                            // If reading the extra fails, usbDevice stays null, so the grant is
                            // ignored and the receiver does not throw.
                            usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        } catch (Exception e) {
                            ZLogger.e(e.toString());
                        }
                        if ((usbDevice != null) && deviceName.equals(usbDevice.getDeviceName())) {
                            ZLogger.d("permission granted for device" + usbDevice);
                            //call method to set up device communication
                            connect();
                        }
                    } else {
                        ZLogger.w("usb permission denied");
                        stop();
                    }
                }
            }
        }
    };

    /**
     * Closes any earlier ConnectThread connection and ConnectedThread before starting a fresh
     * attempt, so the service holds at most one of each; calling it twice simply restarts the
     * attempt.
     */
    protected synchronized void connect() {
        ZLogger.v("connect to usb device : " + deviceName);

        if (connectThread != null) {
            connectThread.closeConnection();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.close();
            connectedThread = null;
        }

        // The state is reported before the thread starts, so a quick failure in run() still shows
        // as 512 -> 0 afterwards.
        setState(512);

        connectThread = new ConnectThread(deviceName);
        connectThread.start();
    }

    /**
     * Returns false in this class. As a result, the search used when deviceName is empty finds
     * nothing and ConnectThread never requests permission; an overriding subclass decides which
     * devices qualify.
     */
    public boolean matchesDevice(UsbDevice usbDevice) {
        return false;
    }

    /**
     * On each run it finds, checks and opens the device. If it claims a HID interface with both
     * endpoints, it passes the connection to onConnected; otherwise it closes what it opened and
     * calls stop().
     */
    private class ConnectThread extends Thread {
        String deviceName;
        UsbDevice mmDevice;
        UsbInterface usbInterface;
        UsbDeviceConnection connection;

        UsbEndpoint endpointIn = null;
        UsbEndpoint endpointOut = null;

        public ConnectThread(String deviceName) {
            this.deviceName = deviceName;
            this.mmDevice = null;
            this.connection = null;
            this.usbInterface = null;
        }

        public void run() {
            ZLogger.i( " BEGIN mConnectThread");
            setName("ConnectThread");
            mmDevice = null;
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

            // An empty name means taking the first device in the list that matchesDevice accepts;
            // when several match, HashMap order decides which one is taken.
            if (TextUtils.isEmpty(deviceName)) {
                ZLogger.d("UsbDeviceName is empty. Trying to find Gp device...");
                for (String key : deviceList.keySet()) {
                    UsbDevice usbDevice = deviceList.get(key);
                    if (matchesDevice(usbDevice)) {
                        mmDevice = usbDevice;
                        break;
                    }
                }
            } else {
                ZLogger.d("UsbDeviceName not empty. Trying to open it..." + deviceName);
                mmDevice = deviceList.get(deviceName);
            }

            if (mmDevice == null && previousUsbDevice != null) {
                ZLogger.d("use previousUsbDevice instead, " + previousUsbDevice.getDeviceName());
                mmDevice = previousUsbDevice;
            }

            if (mmDevice != null) {
                ZLogger.d(mmDevice.toString());
                // The device is remembered before the permission check, so it is found again when
                // a grant triggers connect().
                previousUsbDevice = mmDevice;
                if (!usbManager.hasPermission(mmDevice)) {
                    ZLogger.w("no permission, start to request permission");
                    // request permission
                    UsbDevice usbDevice = mmDevice;
                    // This run ends without opening anything; the permission answer arrives later
                    // at permissionReceiver.
                    mmDevice = null;
                    if (matchesDevice(usbDevice)) {
                        PendingIntent pendingIntent;
                        // The system fills the grant and the device into the intent, so it must be
                        // mutable; API 31 and up want that said with FLAG_MUTABLE, which needs an
                        // explicit intent from API 34.
                        Intent permissionIntent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            pendingIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, PendingIntent.FLAG_MUTABLE);
                        } else {
                            pendingIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, 0);
                        }
                        usbManager.requestPermission(usbDevice, pendingIntent);
                    }
                } else {
                    connection = usbManager.openDevice(mmDevice);
                    if (connection != null) {
                        // start claim interface
                        synchronized (UsbPortService.this) {
                            // Cleared before onConnected runs, because onConnected closes any
                            // connectThread it still sees, and that would close the connection
                            // just opened and handed over.
                            connectThread = null;
                        }
                        int count = mmDevice.getInterfaceCount();
                        for (int i = 0; i < count; i++) {
                            UsbInterface iface = mmDevice.getInterface(i);
                            // Only HID-class interfaces are claimed; passing force=true makes the
                            // system detach any kernel driver bound to the interface.
                            if(iface.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                                ZLogger.v(">> " + iface.toString());
                                if (connection.claimInterface(iface, true)) {
                                    // endpointIn and endpointOut are fields, so a match found on
                                    // an earlier HID interface is kept while later interfaces are
                                    // scanned.
                                    for (int j = 0; j < iface.getEndpointCount(); j++) {
                                        UsbEndpoint endpoint = iface.getEndpoint(j);
                                        if (endpoint.getAddress() == endpointOutAddress) {
                                            ZLogger.d(String.format(Locale.US, "address=0x%02X, type=%d, direction=%d", endpoint.getAddress(), endpoint.getType(), endpoint.getDirection()));
                                            this.endpointOut = endpoint;
                                        } else if (endpoint.getAddress() == endpointInAddress) {
                                            ZLogger.d(String.format(Locale.US, "address=0x%02X, type=%d, direction=%d", endpoint.getAddress(), endpoint.getType(), endpoint.getDirection()));
                                            this.endpointIn = endpoint;
                                        } else {
                                            ZLogger.v(String.format(Locale.US, "address=0x%02X, type=%d, direction=%d", endpoint.getAddress(), endpoint.getType(), endpoint.getDirection()));
                                        }
                                    }
                                }
                                // An interface is accepted only once both endpoints are known. For
                                // example, OUT found on interface 0 and IN found on interface 1
                                // selects interface 1.
                                if(endpointIn != null && endpointOut != null) {
                                    usbInterface = iface;
                                    break;
                                }
                            }else {
                                ZLogger.v(iface.toString());
                            }
                        }
                        if (usbInterface != null) {
                            UsbPortService.this.onConnected(connection, usbInterface, endpointIn, endpointOut);
                        } else {
                            ZLogger.w("no found special interface");
                            closeConnection();
                            // onConnectionFailed already sets the state to 0 and notifies, so the
                            // stop() that follows sees no state change and only clears the threads
                            // and the receiver.
                            onConnectionFailed();
                            // disconnect
                            UsbPortService.this.stop();
                        }
                    } else {
                        onConnectionFailed();
                        // disconnect
                        UsbPortService.this.stop();
                    }
                }
            } else {
                // No device was found by name, by matchesDevice or from the remembered one, so
                // stop() sets the state to 0 and unregisters the receiver.
                ZLogger.w("Cannot find usb device");
                // disconnect
                UsbPortService.this.stop();
            }
        }

        /**
         * Releases the claimed interface only when one was selected, then closes the connection.
         * Exceptions are logged so that teardown from connect(), onConnected or stop() keeps
         * going.
         */
        void closeConnection() {
            try {
                if (connection != null) {
                    if (usbInterface != null) {
                        connection.releaseInterface(usbInterface);
                    }
                    connection.close();
                    connection = null;
                }
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }
    }

    /**
     * Loop flag for ConnectedThread.run, held by the service rather than the thread. run() resets
     * it to false at start and close() sets it to true, so a new reader clears the flag left by
     * the previous one's close().
     */
    boolean stopped;

    /**
     * Owns the open connection after onConnected. Its run loop reads the IN endpoint, while write
     * and writeControl send on the caller's thread.
     */
    private class ConnectedThread extends Thread {
        UsbDeviceConnection connection;
        UsbInterface usbInterface;
        UsbEndpoint endpointIn = null;
        UsbEndpoint endpointOut = null;

        public ConnectedThread(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint endIn, UsbEndpoint endOut) {
            ZLogger.d("UsbPortService, create ConnectedThread");
            this.connection = connection;
            this.usbInterface = usbInterface;
            this.endpointIn = endIn;
            this.endpointOut = endOut;
        }

        @Override
        public void run() {

            // stop() sets the state to 0 first, so onConnectionLost finds no change and does not
            // notify a second time.
            if (endpointOut == null || endpointIn == null) {
                ZLogger.w("this.mmEndOut == null || this.mmEndIn == null");
                // disconnect
                UsbPortService.this.stop();
                onConnectionLost();
                return;
            }

            ZLogger.d("endpoint out: " + endpointOut + "\nendpoint in: " + endpointIn);

            stopped = false;

            while (!stopped) {
                try {
                    int length = 1024;
                    int count;
                    byte[] buf = new byte[length];

                    // A local copy is taken because close() may set connection to null from
                    // another thread between the check and the transfer.
                    UsbDeviceConnection readConnection = connection;
                    if (readConnection != null) {
                        // Blocks for up to 150000 ms for at most 1024 bytes. A timeout or error
                        // returns a negative count, which is skipped in the same way as 0.
                        count = readConnection.bulkTransfer(endpointIn, buf, length, 150000);
                    } else {
                        count = 0;
                    }

                    // For example, a 7-byte packet gives count 7 and the callback receives a new
                    // 7-byte array. The callback runs on this read thread.
                    if (count > 0) {
                        byte[] data = new byte[count];
                        System.arraycopy(buf, 0, data, 0, count);
                        ZLogger.v(String.format(Locale.US, ">>: (%d) %s", count, DataConverter.bytes2Hex(data)));
                        if (callback != null) {
                            callback.onDataReceived(data);
                        } else {
                            ZLogger.v(ready, "no callback registered");
                        }
                    }

                    // Sleep is the only call here that throws InterruptedException, so an
                    // interrupt ends the loop through onConnectionLost.
                    Thread.sleep(30);

                } catch (InterruptedException e) {
                    onConnectionLost();
                    break;
                }
            }

            ZLogger.d("Closing Usb work");
        }

        /**
         * Sets the loop flag and closes the connection; the run loop exits after its current
         * bulkTransfer returns, and later writes see no connection and return false.
         */
        void close() {
            try {
                stopped = true;

                if (connection != null) {
                    connection.releaseInterface(usbInterface);
                    connection.close();
                    connection = null;
                }
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }

        /**
         * Write to the connected OutStream.
         *
         * @param buffer The bytes to write
         */
        synchronized boolean write(byte[] buffer) {

            if (buffer == null || buffer.length <= 0) {
                return false;
            }

            if (connection == null) {
                ZLogger.w("mmConnection == null");
                return false;
            }

            // write and writeControl both lock this thread object, so bulk writes and control
            // writes never overlap, while reads run unlocked on the thread itself.
            int count;
            try {

                ZLogger.v(String.format(Locale.US, "<< (%d)%s", buffer.length, DataConverter.bytes2Hex(buffer)));

                count = connection.bulkTransfer(endpointOut, buffer, buffer.length, 150000);
                ZLogger.v( "bulkTransfer : " + count);
                // Only the sign is checked. A 64-byte buffer that transfers 64 bytes returns true,
                // and a negative count from a failed or timed-out transfer returns false.
                return count >= 0;
            } catch (Exception e) {

                ZLogger.e("bulkTransfer : " + e.toString());

                return false;
            }
        }

        /**
         * Sends a vendor control request whose request code is type and whose payload is data;
         * null data sends a zero-length request.
         */
        synchronized boolean writeControl(int type, byte[] data) {
            if (connection == null) {
                ZLogger.w("mmConnection == null");
                return false;
            }

            int count;
            try {

                ZLogger.v(String.format(Locale.US, "<<(0x%08X)%s",
                        type,
                        DataConverter.bytes2Hex(data)));

                // host to device, vendor request, recipient interface
                count = connection.controlTransfer(0x41,
                        type,
                        0,
                        4,
                        data,
                        (data != null) ? (data.length) : 0,
                        150000);
                ZLogger.v( "controlTransfer : " + count);
                // As in write, any non-negative count counts as success.
                return count >= 0;
            } catch (Exception e) {
                ZLogger.e("controlTransfer : " + e.toString());
                return false;
            }
        }
    }

    /**
     * Runs on the ConnectThread after it has cleared connectThread, so the first block normally
     * finds nothing. The second block closes any older ConnectedThread before the new one takes
     * over the connection.
     */
    protected synchronized void onConnected(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint endIn, UsbEndpoint endOut) {

        ZLogger.v("connected");

        // Cancel the thread that completed the connection
        if (connectThread != null) {
            connectThread.closeConnection();
            connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.close();
            connectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(connection, usbInterface, endIn, endOut);
        connectedThread.start();

        // The state becomes 768 only after the reader starts, so data can reach the callback
        // shortly before write and writeControl begin to accept calls.
        setState(768);
    }

    /**
     * The state goes to 0 first, which makes write and writeControl refuse at once. Repeated calls
     * only repeat the teardown; a second unregisterReceiver throws, and the exception is logged.
     */
    public synchronized void stop() {
        ZLogger.v("stop usbport");
        setState(0);

        try {
            if (connectThread != null) {
                connectThread.closeConnection();
                connectThread = null;
            }
            if (connectedThread != null) {
                connectedThread.close();
                connectedThread = null;
            }
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }

        try {
            context.unregisterReceiver(permissionReceiver);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
    }

    /**
     * The lock covers only the state check and the snapshot of connectedThread. The transfer
     * itself runs unlocked, so a write waiting up to 150000 ms does not block stop(), connect() or
     * setState.
     */
    public boolean write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (state != 768) {
                return false;
            }
            r = connectedThread;
        }

        if (r != null) {
            return r.write(out);
        }
        return false;
    }

    /**
     * Follows the same pattern as write: returns false unless connected, and otherwise returns the
     * result of the control transfer.
     */
    public boolean writeControl(int type, byte[] data) {
        ConnectedThread r;
        synchronized (this) {
            if (state != 768) {
                return false;
            }
            r = connectedThread;
        }

        if (r != null) {
            return r.writeControl(type, data);
        }
        return false;
    }


    /**
     * Notifies only on a real change, such as 512 -> 768; setting 0 when the state is already 0 is
     * logged and dropped. The callback runs while the service lock is held.
     */
    protected synchronized void setState(int state) {
        if (this.state != state) {
            ZLogger.d(String.format(Locale.US, "state: %04X -> %04X", this.state, state));
            this.state = state;

            if (callback != null) {
                callback.onStateChanged(state);
            } else {
                ZLogger.v(ready, "no callback registered");
            }
        } else {
            ZLogger.d(ready, "STATE NOT CHANGE");
        }
    }

    protected int getState() {
        return state;
    }

    /**
     * Both this and onConnectionLost only move the state to 0 and notify; tearing down threads and
     * the connection is left to stop().
     */
    protected void onConnectionFailed() {
        ZLogger.d("connectionToFailed");
        setState(0);
    }

    protected void onConnectionLost() {
        ZLogger.d("connectionLost ");
        setState(0);
    }

}
