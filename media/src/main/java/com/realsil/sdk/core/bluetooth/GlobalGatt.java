/*
 * Keeps one BluetoothGatt per device address and fans each of its events out to every callback
 * registered for that address. connect registers the caller's callback, then either reuses the
 * stored connection or creates a new one. A new connection's only framework callback is a
 * Forwarder bound to the address. The Forwarder records the connection state, which isConnected
 * reads, and walks the address's callback list for every event. The three maps are guarded by the
 * singleton's lock; framework calls such as connect and close are made after the lock is released,
 * and closeGatt drops all three entries together so a later connect starts afresh.
 */
package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.realsil.sdk.core.logger.ZLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One GATT connection per device address, shared by everyone who registers a callback for that
 * address. The connection is made through {@link BluetoothDevice#connectGatt}; every GATT event
 * of a connection is handed to each callback registered for its address.
 */
public final class GlobalGatt {
    /**
     * Created lazily by getInstance under the class lock, so every caller shares the same maps.
     */
    private static GlobalGatt instance;

    /**
     * Connection objects by address; entries are added only by connect and removed only by
     * closeGatt.
     */
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    /**
     * Last state seen by the Forwarder: the new state on success, STATE_DISCONNECTED on any
     * failing status; absent until the first event arrives.
     */
    private final Map<String, Integer> connectionStates = new HashMap<>();
    /**
     * Each list is a CopyOnWriteArrayList, so dispatch iterates a snapshot and a callback may
     * register or unregister while being called without a ConcurrentModificationException.
     */
    private final Map<String, List<BluetoothGattCallback>> callbacks = new HashMap<>();

    private GlobalGatt() {
    }

    public static synchronized GlobalGatt getInstance() {
        if (instance == null) {
            instance = new GlobalGatt();
        }
        return instance;
    }

    /**
     * Registers {@code callback} for the address and connects. A device already connected is
     * reported to that callback as connected again; a known but disconnected one reconnects.
     *
     * @return false when the address is invalid or Bluetooth is not available
     */
    public boolean connect(String address, BluetoothGattCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // checkBluetoothAddress accepts only the upper-case colon form, e.g. "00:11:22:AA:BB:CC";
        // a lower-case address fails here and nothing is registered.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            ZLogger.w("GlobalGatt: cannot connect to " + address);
            return false;
        }
        // The callback is registered before the lookup so it already receives the events of a
        // connection created or resumed below.
        registerCallback(address, callback);
        BluetoothGatt gatt;
        synchronized (this) {
            // Only the lookup holds the lock; the framework calls below run without it.
            gatt = gatts.get(address);
        }
        if (gatt != null) {
            // Already connected: no framework event will come for this callback, so it gets a
            // synthetic STATE_CONNECTED with GATT_SUCCESS on the caller's thread.
            if (isConnected(address)) {
                if (callback != null) {
                    callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                            BluetoothProfile.STATE_CONNECTED);
                }
                return true;
            }
            // Known but not connected: the stored object reconnects and keeps the same Forwarder
            // and callback list.
            return gatt.connect();
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // connectGatt ignores the context argument, so none is needed here.
        gatt = device.connectGatt(null, false, new Forwarder(address));
        synchronized (this) {
            gatts.put(address, gatt);
        }
        // A null result is stored too; the map then reads as unknown and the next connect tries
        // connectGatt again.
        return gatt != null;
    }

    public synchronized BluetoothGatt getBluetoothGatt(String address) {
        return gatts.get(address);
    }

    public synchronized boolean isConnected(String address) {
        Integer state = connectionStates.get(address);
        // No event seen yet gives null, which counts as not connected.
        return state != null && state == BluetoothProfile.STATE_CONNECTED;
    }

    public void registerCallback(String address, BluetoothGattCallback callback) {
        // A null callback is ignored, so connect with null only opens the connection.
        if (callback == null) {
            return;
        }
        synchronized (this) {
            List<BluetoothGattCallback> list = callbacks.get(address);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                callbacks.put(address, list);
            }
            // Duplicates are found with equals, so an object registered twice is still called once
            // per event.
            if (!list.contains(callback)) {
                list.add(callback);
            }
        }
    }

    public synchronized void unRegisterCallback(String address, BluetoothGattCallback callback) {
        List<BluetoothGattCallback> list = callbacks.get(address);
        if (list != null) {
            // An emptied list stays in the map until closeGatt; dispatch over it calls nothing.
            list.remove(callback);
        }
    }

    /**
     * Closes the connection of the address and forgets its callbacks.
     */
    public void closeGatt(String address) {
        BluetoothGatt gatt;
        synchronized (this) {
            // All three entries go together; a later connect for the address creates a new
            // connection, and only its own callback is registered again.
            gatt = gatts.remove(address);
            connectionStates.remove(address);
            callbacks.remove(address);
        }
        if (gatt != null) {
            // close runs outside the lock.
            gatt.close();
        }
    }

    /**
     * Returns the live list, which is safe to iterate because of copy-on-write, or a fresh empty
     * list, so the dispatch loops need no null check.
     */
    private List<BluetoothGattCallback> callbacksOf(String address) {
        synchronized (this) {
            List<BluetoothGattCallback> list = callbacks.get(address);
            return list != null ? list : new ArrayList<BluetoothGattCallback>();
        }
    }

    /**
     * The one callback given to the framework for a connection; it hands each event on.
     */
    private class Forwarder extends BluetoothGattCallback {
        private final String address;

        Forwarder(String address) {
            this.address = address;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The state is stored before forwarding, so a callback that calls isConnected sees the
            // new state; a failing status counts as disconnected whatever newState says.
            synchronized (GlobalGatt.this) {
                connectionStates.put(address, status == BluetoothGatt.GATT_SUCCESS
                        ? newState : BluetoothProfile.STATE_DISCONNECTED);
            }
            for (BluetoothGattCallback cb : callbacksOf(address)) {
                cb.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (BluetoothGattCallback cb : callbacksOf(address)) {
                cb.onServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            for (BluetoothGattCallback cb : callbacksOf(address)) {
                cb.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        /**
         * Both the older form and the form carrying the value are forwarded as they come, so each
         * registered callback gets the same form the framework delivered.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            for (BluetoothGattCallback cb : callbacksOf(address)) {
                cb.onCharacteristicRead(gatt, characteristic, value, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            for (BluetoothGattCallback cb : callbacksOf(address)) {
                cb.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            for (BluetoothGattCallback cb : callbacksOf(address)) {
                cb.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            for (BluetoothGattCallback cb : callbacksOf(address)) {
                cb.onCharacteristicChanged(gatt, characteristic, value);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            for (BluetoothGattCallback cb : callbacksOf(address)) {
                cb.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            for (BluetoothGattCallback cb : callbacksOf(address)) {
                cb.onMtuChanged(gatt, mtu, status);
            }
        }
    }
}
