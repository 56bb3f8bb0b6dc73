/*
 * Checks ResponsePacket.parse. The first four bytes form the type in little-endian order, and any
 * later bytes become the payload. Exactly four bytes leave the payload null, and null or empty
 * input yields null.
 */
package com.realsil.sdk.dfu.usb.ota;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ResponsePacketTest {

    @Test
    public void parseReadsALittleEndianTypeAndThePayloadAfterIt() {
        ResponsePacket received = ResponsePacket.parse(new byte[]{4, 0, 0, 0, 0x00, 0x10, 0, 0});
        assertEquals(4, received.type);
        assertArrayEquals(new byte[]{0x00, 0x10, 0, 0}, received.payload);

        ResponsePacket typeOnly = ResponsePacket.parse(new byte[]{1, 2, 3, (byte) 0x84});
        assertEquals(0x84030201, typeOnly.type);
        assertNull(typeOnly.payload);

        assertNull(ResponsePacket.parse(null));
        assertNull(ResponsePacket.parse(new byte[0]));
    }
}
