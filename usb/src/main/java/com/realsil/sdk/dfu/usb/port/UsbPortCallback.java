/*
 * Receives port state changes and incoming data; both default implementations ignore them.
 */
package com.realsil.sdk.dfu.usb.port;

public abstract class UsbPortCallback {

    public void onStateChanged(int state) {

    }
    public void onDataReceived(byte[] value) {

    }
}
