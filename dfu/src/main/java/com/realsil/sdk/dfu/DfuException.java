/*
 * Pairs a failure message with the number reported for it. BaseDfuThread throws it with 257, 265,
 * 4097 and 4128.
 */
package com.realsil.sdk.dfu;

/**
 * An upgrade failure with the error number that the callback reports. It is unchecked: the USB
 * task catches it around calls that declare no checked exception.
 */
public class DfuException extends RuntimeException {
    private final int errorNumber;

    public DfuException(String message, int errorNumber) {
        super(message);
        this.errorNumber = errorNumber;
    }

    public int getErrorNumber() {
        return errorNumber;
    }
}
