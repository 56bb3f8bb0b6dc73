/*
 * Keeps one shared manager per process that owns at most one UsbPortService at a time. connect
 * replaces or reuses that port depending on its state, and portCallback passes the port's state
 * changes and received data on to whatever callback setCallback last stored. send and sendCommand
 * write only while the port reports state 768.
 */
package com.realsil.sdk.dfu.usb.port;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;

public class UsbPortManager {
    /**
     * Double-checked locking on a volatile field creates the instance once with the application
     * context; the context passed to later calls is ignored.
     */
    public static volatile UsbPortManager instance;

    public UsbPortService port = null;

    public Context context;

    public UsbPortCallback callback;

    /**
     * The callback field is read on each event, so setCallback can swap the listener without
     * recreating the port.
     */
    public UsbPortCallback portCallback = new UsbPortCallback() {

        @Override
        public void onStateChanged(int state) {
            super.onStateChanged(state);
            if (null != callback) {
                callback.onStateChanged(state);
            }
        }

        @Override
        public void onDataReceived(byte[] buffer) {
            super.onDataReceived(buffer);
            if (null != callback) {
                callback.onDataReceived(buffer);
            }
        }
    };

    public UsbPortManager(final Context context) {
        this.context = context;
    }

    public static UsbPortManager getInstance(Context context) {
        if (instance == null) {
            synchronized (UsbPortManager.class) {
                if (instance == null) {
                    instance = new UsbPortManager(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    public void setCallback(UsbPortCallback callback) {
        this.callback = callback;
    }

    /**
     * start a new connect request
     *
     * @return 0  success
     * 1  already connected.
     * 2  is connecting.
     */
    public int connect(String deviceName, int endpointInAddress,
                       int endpointOutAddress) {
        if (port != null) {
            // port states: 768 connected, 512 connecting, 0 closed
            if (port.getState() == 768) {
                ZLogger.w("DEVICE_ALREADY_OPEN ");
                return 1;
            }

            if (port.getState() == 512) {
                ZLogger.w("UsbPort is already connecting");
                return 2;
            }

            // A closed port is stopped and dropped before a new one is built below.
            if (port.getState() == 0) {
                ZLogger.w("UsbPort is not open, try to closing port");
                port.stop();
                port = null;
            }
        }

        port = new UsbPortService(context, deviceName, endpointInAddress, endpointOutAddress,
                portCallback);
        // A return of 0 only means a new port was created and its connect() was called.
        port.connect();
        return 0;
    }

    /**
     * disconnect
     */
    public void disconnect() {
        if (port != null) {
            port.stop();
            // Clearing the reference makes the next connect build a fresh port.
            port = null;
        }
    }

    /**
     * send bytes
     *
     * @param count  : push size
     */
    public boolean sendBytes(byte[] buffer, int count) {
        if (buffer == null || buffer.length <= 0) {
            return false;
        }

        // count caps the length. For example, a 20-byte buffer with count 8 sends the first 8
        // bytes, and count 50 sends all 20. A count of 0 or less returns false.
        int size = Math.min(buffer.length, count);

        // If count is 0 or less, size is 0 or less and nothing is sent.
        if (size <= 0) {
            return false;
        }

        // The copy passes exactly size bytes to send, not the whole buffer.
        byte[] tmp = new byte[size];
        System.arraycopy(buffer, 0, tmp, 0, size);

        return send(tmp);
    }

    /**
     * write data to the port if it is connected
     */
    public boolean send(byte[] b) {
        if (port == null) {
            ZLogger.w("mPort == null");
            return false;
        }

        if (port.getState() == 768) {
            return port.write(b);
        } else {
            ZLogger.d("usb not connected");
            return false;
        }
    }

    /**
     * send a control command to the port if it is connected
     */
    public boolean sendCommand(int commandType, byte[] b) {
        if (port == null) {
            ZLogger.w("mPort == null");
            return false;
        }

        if (port.getState() == 768) {
            // Control commands follow the same connected-state check as send.
            return port.writeControl(commandType, b);
        } else {
            ZLogger.d("usb not connected");
            return false;
        }
    }
}
