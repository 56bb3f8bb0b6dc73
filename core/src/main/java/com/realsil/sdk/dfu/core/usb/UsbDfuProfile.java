/*
 * Holds the numeric command opcodes and report types of the USB upgrade protocol, and
 * BaseUsbDfuTask switches on the Event values in onDataReceived to route each device report to the
 * waiting worker thread.
 */
package com.realsil.sdk.dfu.core.usb;

public interface UsbDfuProfile {
    /**
     * Command opcodes, sent to the device with controlTransfer.
     */
    class Dfu {
        public static final int OPCODE_DFU_CMD_GET_BULK_BUFFER_SIZE =      0x0001;
        public static final int OPCODE_DFU_CMD_START_DOWNLOAD =            0x0002;
        public static final int OPCODE_DFU_CMD_START_DFU =                 0x0003;
        public static final int OPCODE_DFU_CMD_STOP_DFU =                  0x0004;
        public static final int OPCODE_DFU_CMD_EXCEPTION =                 0x000A;
    }

    class Ota {

    }

    /**
     * Report types carried in ResponsePacket.type and dispatched in onDataReceived.
     */
    class Event{
        /**
         * No case in onDataReceived matches 0, so such a report falls to the default branch and is
         * read as a command response.
         */
        public static final int REPORT_NONE = 0;
        public static final int REPORT_BULK_BUFFER_SIZE = 1;
        public static final int REPORT_CRC_RESULT_OK = 2;
        public static final int REPORT_CRC_RESULT_ERROR = 3;
        public static final int REPORT_IMAGE_TRANS_LEN = 4;
        public static final int REPORT_DFU_COMPLETE = 5;
    }

}
