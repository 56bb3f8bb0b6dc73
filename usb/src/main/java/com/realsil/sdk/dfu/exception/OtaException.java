/*
 * Carries a message and an error number, handing both unchanged to the DfuException constructor.
 */
package com.realsil.sdk.dfu.exception;

import com.realsil.sdk.dfu.DfuException;

/**
 * An upgrade failure thrown by the USB task; unchecked, and caught as a DfuException.
 */
public class OtaException extends DfuException {

    public OtaException(String message, int errorNumber) {
        super(message, errorNumber);
    }
}
