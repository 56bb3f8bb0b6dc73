/*
 * Turns a characteristic's property bit field into readable names for log output.
 */
package com.realsil.sdk.core.bluetooth.impl;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * GATT helpers for logs.
 */
public final class BluetoothGattImpl {

    private BluetoothGattImpl() {
    }

    /**
     * @return the characteristic property bits as names, e.g. "properties(0x0A): READ|WRITE"
     */
    public static String parseProperty(int properties) {
        // Names are appended in ascending bit order, joined by '|': 0x12 gives "properties(0x12):
        // READ|NOTIFY". With no known bit set, e.g. 0, the text after the colon is empty.
        StringBuilder sb = new StringBuilder();
        append(sb, properties, BluetoothGattCharacteristic.PROPERTY_BROADCAST, "BROADCAST");
        append(sb, properties, BluetoothGattCharacteristic.PROPERTY_READ, "READ");
        append(sb, properties, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, "WRITE_NO_RESPONSE");
        append(sb, properties, BluetoothGattCharacteristic.PROPERTY_WRITE, "WRITE");
        append(sb, properties, BluetoothGattCharacteristic.PROPERTY_NOTIFY, "NOTIFY");
        append(sb, properties, BluetoothGattCharacteristic.PROPERTY_INDICATE, "INDICATE");
        append(sb, properties, BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE, "SIGNED_WRITE");
        append(sb, properties, BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS, "EXTENDED_PROPS");
        // %02X pads to two digits but widens for larger values; bits without a name appear only in
        // that hex number.
        return String.format("properties(0x%02X): %s", properties, sb);
    }

    private static void append(StringBuilder sb, int properties, int bit, String name) {
        if ((properties & bit) != 0) {
            // The separator goes before every name but the first.
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(name);
        }
    }
}
