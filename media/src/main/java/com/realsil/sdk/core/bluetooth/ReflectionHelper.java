/*
 * Finds the local Bluetooth address in up to three steps, stopping at the first that yields a
 * usable value, and falling back to the adapter's first answer.
 */
package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.provider.Settings;

import com.realsil.sdk.core.logger.ZLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads what Android hides from applications through reflection.
 */
public final class ReflectionHelper {

    /** What BluetoothAdapter.getAddress() gives an application since Android 6 instead of the MAC. */
    private static final String HIDDEN_ADDRESS = "02:00:00:00:00:00";

    private ReflectionHelper() {
    }

    /**
     * @return the local adapter's Bluetooth address: the adapter's own answer, else the one its
     * service holds, else the secure setting; null when none is readable or the adapter is null
     */
    public static String getBluetoothAddress(Context context, BluetoothAdapter adapter) {
        if (adapter == null) {
            return null;
        }
        String address = null;
        try {
            // Without the needed permission this throws SecurityException, and the method goes on
            // to the fallbacks.
            address = adapter.getAddress();
        } catch (SecurityException e) {
            ZLogger.w("getAddress: " + e.getMessage());
        }
        // The placeholder counts as no answer, as does null.
        if (address != null && !HIDDEN_ADDRESS.equals(address)) {
            return address;
        }
        try {
            // Reaches the adapter's private service field and calls getAddress on whatever object
            // it holds; a missing field or method, or an exception from the call, ends this step
            // quietly.
            Field serviceField = BluetoothAdapter.class.getDeclaredField("mService");
            serviceField.setAccessible(true);
            Object service = serviceField.get(adapter);
            if (service != null) {
                Method getAddress = service.getClass().getMethod("getAddress");
                Object value = getAddress.invoke(service);
                if (value instanceof String && !HIDDEN_ADDRESS.equals(value)) {
                    return (String) value;
                }
            }
        } catch (Exception e) {
            ZLogger.d("no address through the adapter service: " + e);
        }
        // A null context skips this step.
        String setting = context == null ? null
                : Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
        // When every step fails, the adapter's first answer is returned, which can be null or the
        // placeholder.
        return setting != null ? setting : address;
    }
}
