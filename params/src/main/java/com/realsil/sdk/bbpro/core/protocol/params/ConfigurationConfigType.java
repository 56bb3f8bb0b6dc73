/*
 * Byte constants numbering configuration types 0 through 4; interface fields are implicitly public
 * static final.
 */
package com.realsil.sdk.bbpro.core.protocol.params;

public interface ConfigurationConfigType {

    byte LE_NAME = 0x0;
    byte BREDR_NAME = 0x1;
    byte AUDIO_LATENCY = 0x2;
    byte SUPPORTED_CODES = 0x3;
    byte RFD = 0x4;
}
