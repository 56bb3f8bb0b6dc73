/*
 * Plain holder of display data for one firmware file. The fields are public and unchecked, and
 * subFileInfos stays null until a caller assigns it.
 */
package com.realsil.sdk.dfu.model;

import com.realsil.sdk.dfu.image.SubFileInfo;

import java.util.ArrayList;

/**
 * A firmware file as the file views show it: name, path, size, version, IC type and the images
 * it holds.
 */
public class BinInfo {
    public String fileName;
    public String path;
    /** Bytes. */
    public long fileSize;
    public byte icType;
    public int version;
    public ArrayList<SubFileInfo> subFileInfos;
}
