/*
 * Pairs a 16-bit UUID with a raw value, stored as given; OtaDeviceInfo builds these for its debug
 * list.
 */
package com.realsil.sdk.dfu.ota;

/**
 * One characteristic value the target reported, keyed by its 16-bit UUID, for the debug list.
 */
public class CharacteristicInfo {
    public int key;
    public byte[] value;

    public CharacteristicInfo(int key, byte[] value) {
        this.key = key;
        this.value = value;
    }
}
