/*
 * Plain holder for one image's id, bit number, version and size; nothing checks the values.
 */
package com.realsil.sdk.dfu.image;

/**
 * One image inside a firmware file. Bit numbers 16 and up are the bank 1 copies of 0..15.
 */
public class SubFileInfo {
    public int binId;
    public int bitNumber;
    public int version;
    /** Bytes. */
    public int size;
}
