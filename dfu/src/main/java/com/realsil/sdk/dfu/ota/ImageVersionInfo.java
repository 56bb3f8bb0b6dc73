/*
 * An immutable record of one decoded 6-byte image version entry; getExistImageVersionInfos creates
 * one per present entry, with the bit number and indication already read unsigned.
 */
package com.realsil.sdk.dfu.ota;

/**
 * The version of one image on the target: its bit number, where it sits (see
 * {@link ImageVersionIndicator}) and its version.
 */
public class ImageVersionInfo {
    private final int bitNumber;
    private final int indication;
    private final int version;

    public ImageVersionInfo(int bitNumber, int indication, int version) {
        this.bitNumber = bitNumber;
        this.indication = indication;
        this.version = version;
    }

    public int getBitNumber() {
        return bitNumber;
    }

    public int getIndication() {
        return indication;
    }

    public int getVersion() {
        return version;
    }
}
