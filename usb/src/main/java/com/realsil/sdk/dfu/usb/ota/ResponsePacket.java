/*
 * Wraps one packet received over the USB port: the first four bytes hold a little-endian type and
 * any bytes after them are the payload.
 */
package com.realsil.sdk.dfu.usb.ota;

public class ResponsePacket {
    public int type;
    public byte[] payload;

    public static ResponsePacket parse(byte[] src) {
        if (src != null && src.length >= 4) {
            ResponsePacket packet = new ResponsePacket();
            // Masks stop sign extension, so bytes 04 00 00 00 give type 4. Input under four bytes
            // returns null. Exactly four bytes leaves payload null.
            packet.type = src[3] << 24 & 0xff000000 | src[2] << 16 & 0xff0000 | src[1] << 8
                    & 0xff00 | src[0] & 0xff;
            if (src.length > 4) {
                packet.payload = new byte[src.length - 4];
                System.arraycopy(src, 4, packet.payload, 0, src.length - 4);
            }
            return packet;
        }
        return null;
    }
}
