/*
 * A checked exception type for USB DFU errors, with integer error codes kept as constants; the
 * code values are not consecutive.
 */
package com.realsil.sdk.dfu.usb;

public class UsbException extends Exception {

    public static final int ERROR_NA = 0x0000;

    public static final int ERROR_FLASH_WRITE_EXCEPTION = 0x0001;

    public static final int ERROR_GATT_DISCOVER_SERVICE_FAILED = 0x0002;

    public static final int ERROR_CONNECT_ERROR = 0x0008;

    public static final int ERROR_IMAGE_VALID_FAIL = 0x0018;
}
