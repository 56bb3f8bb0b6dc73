/*
 * Runs a USB firmware upgrade on its own thread. run() checks preconditions, then performUpgrade()
 * loops over the image files. For each file it connects the port, sends start-download, writes the
 * 12-byte header and the image in packets of at most maxPacketSize, then sends start-DFU and waits
 * for the device's completion report. Commands and bulk writes go through the port synchronously,
 * while replies arrive on the port callback in BaseUsbDfuTask and are read through errorState,
 * readValue and otaFinished. Failures end in abortWithError(), which reports the code, closes the
 * stream, drops the connection and sets aborted so later steps stop.
 */
package com.realsil.sdk.dfu.core.usb;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.core.DfuThreadCallback;
import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.usb.ota.ResponsePacket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class UsbDfuTask extends BaseUsbDfuTask implements UsbDfuProfile{
    private volatile byte[] responseBuffer = null;
    private volatile boolean responseReceived = false;
    private volatile boolean responsePending = false;

    public UsbDfuTask(Context context, DfuThreadCallback callback, DfuConfig config){
        super(context, config, callback);
    }

    /**
     * initialized is set only here, after the base setup; checkPreconditions() returns 4114 while
     * it is false.
     */
    @Override
    protected void initialize(){
        super.initialize();

        initialized = true;
        ZLogger.d( "initialize success");
    }

    /**
     * The first pass reads the bulk buffer size and loads all images; later passes only reselect
     * the image at the progress object's current index. Connection state is forced to 514 even
     * when the port reported the device as already connected. Returns false after reporting 4097
     * when no stream is selected.
     */
    private boolean prepareTransfer() throws DfuException {
        connectDevice(connectAddress);

        setConnectionState(514);

        if (!otaEnvironmentPrepared) {
            prepareOtaEnvironment();
        } else {
            selectCurrentImage();
        }

        if (curBinInputStream == null) {
            notifyError(4097);
            return false;
        }
        return true;
    }

    /**
     * A failed precondition returns from inside the try, so the stopped log and the 525 check
     * below do not run on that path. Any exception from the upgrade is reported as error 0, or as
     * 4128 once aborted.
     */
    @Override
    public void run() {
        super.run();
        try {
            this.setName("UsbDfuTask");
            ZLogger.i("UsbDfuTask running...");
            int condition = checkPreconditions();
            if(condition != 0){
                notifyError(condition);
                return;
            }

            notifyProcessStateChanged(514);

            if(getDfuConfig().isThroughputEnabled()){
                getThroughput().start();
            }
            connectAddress = deviceAddress;

            otaWorkModeEnabled = (otaWorkMode != 0);
            performUpgrade();


            closeInputStream(curBinInputStream);
        }catch (Exception e){
            e.printStackTrace();
            ZLogger.e(e.toString());
            notifyError(0);
        }
        ZLogger.d(true,  "DfuThread stopped");
        // State 525 is set by abort(); once the thread ends it is reported as 259.
        if (processState
                == 525) {
            notifyProcessStateChanged(
                    259);
        }
    }

    /**
     * Each pass handles one image file and ends in a 1 s pause. For the last image it records the
     * active size, waits for the device to finish DFU and reports 258. Otherwise it clears the
     * per-file state, waits for DFU on this image and loops on. Returns true only when line finish
     * = true was reached, that is, after the last image's DFU completed.
     */
    private boolean performUpgrade() {
        int reTryUpdate = 0;
        boolean finish = false;
        do {
            if (isNotAborted()) {
                try {
                    if (!prepareTransfer()) {
                        return false;
                    }

                    if (!transferImage()) {
                        return false;
                    }

                    // Reset to 0 after each non-last image below.
                    activeImageSize += getDfuProgressInfo()
                            .getBytesSent();

                    if (getDfuProgressInfo().isLastImageFile()) {
                        ZLogger.d("no pendding image file to upload.");
                        if (getDfuConfig().isThroughputEnabled()) {
                            getThroughput().sendOver();
                        }
                        getDfuProgressInfo().setActiveImageSize(activeImageSize);

                        startDfuAndWait();
                        notifyProcessStateChanged(
                                258);

                        finish = true;
                    } else {
                        ZLogger.d("has pendding image file to upload");

                        connectAddress = deviceAddress;
                        otaWorkModeEnabled = (otaWorkMode != 0);
                        activeImageSize = 0;

                        startDfuAndWait();
                    }

                } catch (DfuException e) {
                    ZLogger.e(DfuConstants.parseOtaState(processState) + ", " + e.toString());
                    int error = e.getErrorNumber();
                    // 4128 (abort, or DFU wait ending without a result) ends with a reset command;
                    // 4097 (image load failure) ends without one.
                    if (error == 4128) {
                        abortWithError(error, true);
                        return finish;
                    } else if (error == 4097) {
                        abortWithError(error, false);
                        return finish;
                    } else {
                        // A retry happens only in work mode 0, only for codes carrying the 0x800
                        // bit, and at most once. The first such failure makes reTryUpdate 1 and
                        // loops after dropping the connection; a second makes it 2 and gives up.
                        reTryUpdate++;

                        // retry the upgrade
                        if (otaWorkMode == 0
                                && reTryUpdate < 2
                                && !shouldAbortOnError(error)) {
                            terminateConnection(error);
                        } else {
                            // send the ic reset command
                            sendResetCommand();

                            if (otaWorkMode == 0) {
                                closeConnection();
                            }

                            // The reset was sent just above, so resetNecessary is false here to
                            // avoid sending it twice.
                            abortWithError(error, false);
                            return finish;
                        }
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                abortWithError(4128,
                        true);
                return false;
            }

        } while (!finish);
        return finish;
    }

    /**
     * Waits up to 15 minutes (15*60*1000 = 900000 ms) for the callback's DFU-complete or CRC-error
     * report and returns on completion. It throws the callback's errorState, such as 517 for a CRC
     * error, or 4128 when the wait ends without either. That covers the timeout, a wake-up from
     * abort() and a swallowed interrupt.
     */
    private void startDfuAndWait() throws DfuException {
        notifyProcessStateChanged(521);

        // Cleared before the command is sent, so a completion left over from an earlier image
        // cannot end this wait.
        otaFinished = false;
        sendStartDfuCommand();
        try {
            synchronized (otaLock){
                // A report that came before the wait has already set otaFinished or errorState.
                if (!otaFinished && errorState == 0) {
                    otaLock.wait(15 * 60 * 1000);
                }
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (otaFinished) {
            ZLogger.d(
                    "usb ota finished");
            return;
        }

        if (errorState != 0) {
            throw new DfuException(
                    "start dfu failed", errorState);
        } else {
            ZLogger.w("wait usb ota timeout");
            throw new DfuException(
                    "start dfu failed", 4128);
        }
    }

    /**
     * Not supported by this task; always returns false.
     */
    @Override
    public boolean activeImage(boolean isFlagAffectActiveImage) {
        ZLogger.d("not support");
        return false;
    }

    /**
     * otaEnvironmentPrepared is cleared first and set only at the end, so an exception from the
     * size read or the image load leaves it false and the next pass redoes the whole preparation.
     * The throughput total is the sum of getImageSize() over all loaded images.
     */
    private void prepareOtaEnvironment() throws DfuException {
        otaEnvironmentPrepared = false;

        notifyProcessStateChanged(
                517);

        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        otaDeviceInfo = new OtaDeviceInfo(2);
        readBulkBufferSize();

        /* Load Image file.*/
        loadImageFiles();
        int totalBytes = 0;
        if (pendingImageInputStreams != null
                && pendingImageInputStreams.size() > 0) {
            for (BaseBinInputStream is : pendingImageInputStreams) {
                totalBytes += is.getImageSize();
            }
        }

        if(getDfuConfig().isThroughputEnabled()) {
            getThroughput().setTotalBytes(totalBytes);
        }

        otaEnvironmentPrepared = true;
        ZLogger.d(
                "Ota Environment prepared.");
    }

    /**
     * Makes up to two rounds of connectWithRetries() with three attempts each, so at most six
     * connects. An abort in either round throws 4128; otherwise the second round's failing code is
     * thrown.
     */
    private void connectDevice(String deviceAddress) throws DfuException {
        if (isNotAborted()) {
            notifyProcessStateChanged(516);

            int retryTimes = 3;
            int connectResult = connectWithRetries(deviceAddress, retryTimes);
            if (connectResult != 0) {
                if (connectResult
                        == 4128) {
                    throw new DfuException(
                            "aborted, connectRemoteDevice failed",
                            connectResult);
                }
                connectResult = connectWithRetries(deviceAddress, retryTimes);

                if (connectResult != 0) {
                    if (connectResult
                            == 4128) {
                        throw new DfuException(
                                "aborted, connectRemoteDevice failed",
                                connectResult);
                    } else {
                        throw new DfuException(
                                "connectRemoteDevice failed",
                                connectResult);
                    }
                }
            }

        } else {
            throw new DfuException("user aborted",
                    4128);
        }

    }

    /**
     * Returns 0 on the first successful attempt, 4128 if aborted before an attempt, or the last
     * failing code after retryTimes attempts (cnt 0, 1 and 2 for 3). Every failed attempt, the
     * last included, sets state 1280 and sleeps 1.6 s.
     */
    private int connectWithRetries(String deviceAddress, int retryTimes) {
        int connectResult;
        int cnt = 0;
        do {
            if (!isNotAborted()) {
                connectResult = 4128;
                return connectResult;
            }
            connectResult = connect(deviceAddress);
            if (0
                    == connectResult) {
                return 0;
            }

            // 133 is GATT_ERROR
            if ((connectResult & ~0x800) != 133) {
                // Reached only when the masked code is not 133. Because the 0x800 bit is masked
                // off first, 0x885 also counts as 133 and skips this disconnect.
                disconnect();
            } else {
                ZLogger.w(true,
                        "connect fail with GATT_ERROR, do not need disconnect");
            }

            setConnectionState(
                    1280);

            try {
                Thread.sleep(1600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (++cnt < retryTimes);
        return connectResult;
    }

    /**
     * Returns false only when already aborted, after reporting 4128 with a reset; otherwise it
     * returns true or throws.
     */
    private boolean transferImage() throws DfuException {
        if (!isNotAborted()) {
            abortWithError(4128, true);
            return false;
        }

        notifyProcessStateChanged(
                526);

        ZLogger.v(true,
                String.format("mOtaWorkMode=%s, ICType=%s",
                        DfuConstants.parseOtaMode(otaWorkMode),
                        DfuConstants.parseIcType(
                                getOtaDeviceInfo().icType)));

        ZLogger.v( getDfuProgressInfo().toString());
        sendStartDownloadCommand();

        // When bytesSent differs from the resume offset, the streams are reopened from the start
        // and advanced to imageUpdateOffset, which also sets bytesSent to the bytes skipped. The
        // reload goes through selectCurrentImage(), so a valid file index is kept.
        if(getDfuProgressInfo().getBytesSent() != imageUpdateOffset){
            ZLogger.w("mBytesSent != mImageUpdateOffset, reload image bin file");
            imageLoaded = false;
            loadImageFiles();
            seekToImageOffset(imageUpdateOffset,false);
        }

        getDfuProgressInfo().start();

        // write the 12-byte image header to the device
        if (writeBulkPacket(curBinInputStream.getHeaderBuf(), BaseBinInputStream.HEADER_SIZE, false)) {
            // The header counts toward bytesSent and the image size only when its write succeeds.
            getDfuProgressInfo().addImageSizeInBytes(BaseBinInputStream.HEADER_SIZE);
            getDfuProgressInfo().addBytesSent(BaseBinInputStream.HEADER_SIZE);
            notifyDfuProgress();
        }
        uploadImage(curBinInputStream);


        getDfuProgressInfo().sendOver();
        return true;
    }

    /**
     * Throws 4128 if aborted and 270 if no reply value comes back; errors inside the wait throw
     * their own codes. A reply that does not parse, has fewer than 4 payload bytes or holds a size
     * of 0 or less keeps the earlier maxPacketSize. Otherwise always returns true.
     */
    private boolean readBulkBufferSize() throws DfuException {
        if (aborted) {
            throw new
                    DfuException("user aborted",
                    4128);
        }

        ZLogger.d(true,
                String.format(Locale.US,"<< OPCODE_DFU_CMD_GET_BULK_BUFFER_SIZE (0x%02X)",UsbDfuProfile.Dfu.OPCODE_DFU_CMD_GET_BULK_BUFFER_SIZE));

        byte[] value = sendControlAndReadResponse(UsbDfuProfile.Dfu.OPCODE_DFU_CMD_GET_BULK_BUFFER_SIZE);
        if(value == null){
            ZLogger.e("readBulkBufferSize failed");
            throw new
                    DfuException("readBulkBufferSize failed",
                    270);
        }

        ResponsePacket packet = ResponsePacket.parse(value);
        if(packet!= null) {
            ByteBuffer payload = ByteBuffer.wrap(packet.payload);
            payload.order(ByteOrder.LITTLE_ENDIAN);
            if(payload.remaining() >=4){
                // Little-endian in the first four payload bytes, so 00 02 00 00 gives 512.
                int bulkBufferSize = payload.getInt(0);
                if (bulkBufferSize > 0) {
                    maxPacketSize = bulkBufferSize;
                } else {
                    ZLogger.w("invalid bulk buffer size: " + bulkBufferSize);
                }
                ZLogger.d("MAX_PACKET_SIZE=" + maxPacketSize);
            }
        }
        return true;
    }

    @Override
    protected void onAbort() {
        super.onAbort();
        sendStopDfuCommand();
    }

    /**
     * Failures are logged and errorState is cleared, so a failed stop command does not fail later
     * checks that test errorState.
     */
    private void sendStopDfuCommand(){
        try {
            ZLogger.v(true, String.format("<< OPCODE_DFU_CMD_STOP_DFU(0x%04X)", UsbDfuProfile.Dfu.OPCODE_DFU_CMD_STOP_DFU));
            boolean success = sendCommand(UsbDfuProfile.Dfu.OPCODE_DFU_CMD_STOP_DFU, null);
            ZLogger.d(String.format("stop dfu : %b", success));
        } catch (DfuException e) {
            ZLogger.e(
                    "Send OPCODE_DFU_CMD_STOP_DFU failed, ignore it, errorcode= " + e.getErrorNumber());
            errorState = 0;
        }
    }

    /**
     * Handled like the stop command: a failure is logged and errorState goes back to 0.
     */
    private void sendResetCommand(){
        try {
            ZLogger.v(true, String.format("<< OPCODE_DFU_CMD_EXCEPTION(0x%04X)", UsbDfuProfile.Dfu.OPCODE_DFU_CMD_EXCEPTION));
            boolean success = sendCommand(UsbDfuProfile.Dfu.OPCODE_DFU_CMD_EXCEPTION, null);
            ZLogger.d(String.format("reset system : %b", success));
        } catch (DfuException e) {
            ZLogger.e(
                    "Send OPCODE_DFU_CMD_EXCEPTION failed, ignore it, errorcode= " + e.getErrorNumber());
            errorState = 0;
        }
    }

    /**
     * Throws 279 if sendCommand() returns false; sendCommand() itself throws for an abort or a
     * rejected send.
     */
    private void sendStartDownloadCommand() throws DfuException {
        ZLogger.v(true, String.format("<< OPCODE_DFU_CMD_START_DOWNLOAD(0x%04X)", UsbDfuProfile.Dfu.OPCODE_DFU_CMD_START_DOWNLOAD));
        boolean success = sendCommand(UsbDfuProfile.Dfu.OPCODE_DFU_CMD_START_DOWNLOAD , null);
        ZLogger.d(String.format("start download : %b", success));
        if(!success)
            throw new DfuException("start download failed",279);
    }
    /**
     * Same handling as start-download, for the start-DFU command.
     */
    private void sendStartDfuCommand() throws DfuException {
        ZLogger.d(true, String.format(Locale.US,"<< OPCODE_DFU_CMD_START_DFU(0x%04X)", UsbDfuProfile.Dfu.OPCODE_DFU_CMD_START_DFU));
        boolean success = sendCommand(UsbDfuProfile.Dfu.OPCODE_DFU_CMD_START_DFU , null);

        ZLogger.v(
                String.format("start dfu : %b", success));
        if(!success)
            throw new DfuException("start dfu failed",279);
    }

    /**
     * Sends the rest of the image in packets sized min(maxPacketSize, image size), never below 0;
     * 2048 and a 1000-byte image give a 1000-byte buffer. A packet counts as sent only after a
     * successful write. The loop ends by the break once the file is sent over, or by an exception:
     * 4128 on abort, 257 on a read error or an empty read before the end.
     */
    private void uploadImage(BaseBinInputStream is) throws DfuException {
        ZLogger.d(
                String.format(Locale.US,
                        "uploadFirmwareImageForBeeUpdate: %s",DfuConstants.parseOtaMode(otaWorkMode)));

        errorState = 0;
        fileTransferDone = false;
        byte[] data = new byte[Math.max(0, Math.min(maxPacketSize,
                getDfuProgressInfo().getImageSizeInBytes()))];
        while (!fileTransferDone){
            if (aborted) {
                throw new
                        DfuException("user aborted",
                        4128);
            }

            // When speedControl is set, start() runs before each read and block() after each
            // write.
            if (speedControl
                    != null) {
                speedControl
                        .start();
            }

            ZLogger.v(getDfuProgressInfo().toString());

            int length;
            try {
                length = is.read(data, data.length);
                // Near the end the length comes from the remaining size, not from read(). With 300
                // bytes left and a packet size of 2048, only 300 are sent. Once nothing remains
                // the length is 0, which ends the loop if the file is sent over.
                if(getDfuProgressInfo().getRemainSizeInBytes() < maxPacketSize){
                    ZLogger.i(true,"reach the end of the file, only read some");
                    length = getDfuProgressInfo().getRemainSizeInBytes();
                }
                if (length <= 0) {
                    if(getDfuProgressInfo().isFileSendOver()){
                        ZLogger.i("image file has already been send over");
                        break;
                    }
                    ZLogger.e(
                            "Error while reading file with size: " + length);
                    throw new DfuException(
                            "Error while reading file",
                            257);
                }
            } catch (IOException e) {
                throw new DfuException(
                        "Error while reading file",
                        257);
            }

            if (writeBulkPacket(data, length,false)) {

                getDfuProgressInfo().addBytesSent(length);
                notifyDfuProgress();
            }

            if (speedControl
                    != null) {
                speedControl
                        .block();
            }
        }
    }

    /**
     * Reports the error without sending the reset command.
     */
    private void notifyError( int errorCode){
        abortWithError(errorCode, false);
    }

    /**
     * Once aborted, any code is reported as 4128, and 4128 skips process state 260. It optionally
     * resets the device, closes the current stream, disconnects the port and passes the code to
     * onError(). Last it sets aborted, so later checks in the loop stop.
     */
    private void abortWithError(int error, boolean resetNecessary){
        if(aborted){
            error = 4128;
        }

        if(error != 4128) {
            notifyProcessState(
                    260, true);
        }
        ZLogger.d(true,
                String.format("error = 0x%04X", error));

        if (resetNecessary) {
            sendResetCommand();
        }

        closeInputStream(curBinInputStream);

        terminateConnection(error);
        if (threadCallback
                != null) {
            threadCallback
                    .onError(error);
        }
        aborted = true;
    }

    /**
     * Disconnects the port whatever the connection state; the error is only logged.
     */
    private void terminateConnection(int error){
        ZLogger.d(true,
                String.format("terminateConnection, error = 0x%04X", error));
        getUsbPort().disconnect();
    }

    /**
     * States 0 and 1280 count as already disconnected. Otherwise it moves to 1024, disconnects the
     * port and closes the connection; with no port it only sets state 0.
     */
    private void disconnect(){
        if ((connectionState ==
                0 || connectionState ==
                1280)) {
            ZLogger.d(true,
                    "already disconnect");
            return;
        }

        if (usbPort != null) {
            setConnectionState(
                    1024);
            ZLogger.d(true,
                    "disconnect()");
            usbPort.disconnect();
            closeConnection();
        } else {
            ZLogger.d(true,
                    "gatt == null");
            setConnectionState(
                    0);
        }
    }

    /**
     * Returns 0 once the port reports 768, connection state 514. Otherwise it returns 259 when
     * interrupted, 260 when no callback arrives within 32 s, or 264 for any other state.
     */
    private int connect(String deviceAddress) {
        setConnectionState(
                256);

        // Reset the state
        errorState = 0;
        // Cleared before the port call, so a state callback that arrives during the call is seen
        // by the check below and the wait is skipped.
        connectionCallbackReceived = false;

        ZLogger.d(true,
                "Connecting to device..." + deviceAddress);
        int result = getUsbPort().connect(deviceAddress,
                getDfuConfig().getDongleConfig().getEndPointInAddr(),
                getDfuConfig().getDongleConfig().getEndPointOutAddr());
        // Port result 1 returns success at once, without waiting and without setting state 514;
        // prepareTransfer() sets that state afterwards.
        if(result == 1){ //already connected
            ZLogger.d("already connected");
            return 0;
        }else {
            try {
                synchronized (connectionLock) {
                    if (!connectionCallbackReceived && errorState == 0) {
                        ZLogger.d(true,
                                "wait for connect gatt for 32000 ms");
                        connectionLock.wait(
                                32000);
                    }
                }
            } catch (InterruptedException e) {
                ZLogger.e(
                        "Sleeping interrupted : " + e.toString());
                errorState = 259;
            }

            // Only a clean wait is classified. No callback gives 260, and a callback whose state
            // is not 514, such as 0 from a disconnect report, gives 264.
            if (errorState == 0) {
                if (!connectionCallbackReceived) {
                    ZLogger.w(
                            "wait for connect, but can not connect with no callback");
                    errorState = 260;
                } else if (connectionState
                        != 514) {
                    ZLogger.w(
                            "connect with some error, please check. mConnectionState=" + connectionState);
                    errorState = 264;
                }
            }

            if (errorState
                    != 0) {
                if (connectionState
                        == 256) {
                }
            } else {
                ZLogger.v(true,
                        "connected the RCU which going to upgrade");
            }
        }

        return errorState;
    }

    /**
     * Clears errorState, readValue and readCalled before sending, so only a reply to this command
     * counts. Returns null without waiting when the port rejects the command. It waits up to 15 s
     * only while connected (state 514), throws 261 when no reply came and 259 on interrupt, and
     * otherwise returns the raw packet stored by the callback.
     */
    private byte[] sendControlAndReadResponse(int cmd)throws DfuException{

        errorState = 0;

        readValue = null;

        readCalled = false;

        if (!getUsbPort().sendCommand(cmd, null)){
            return null;
        }
        synchronized (readCalledLock) {
            try {
                if (errorState == 0  //no error
                        && !readCalled
                        && (connectionState == 514)) {
                    readCalledLock.wait(15000);
                }
            } catch (InterruptedException e) {
                ZLogger.e(
                        "mCharacteristicReadCalledLock Sleeping interrupted,e:" + e);
                errorState = 259;
            }
        }

        if (errorState == 0
                && !readCalled) {
            ZLogger.d(true,
                    "read value but no callback");
            errorState = 261;
        }

        if (errorState != 0) {
            throw new
                    DfuException("Error while send command",
                    errorState);
        }
        return readValue;
    }


    /**
     * Returns false for null data or a negative size without sending; otherwise it returns true or
     * throws. cancelOnAborted true skips the abort check, but every caller here passes false. A
     * failed send sets errorState to 267, and the check at the end of that pass throws it. Any
     * non-zero errorState, including 517 set by the port callback, also makes a successful write
     * throw.
     */
    private boolean writeBulkPacket(byte[] value, int size, boolean cancelOnAborted) throws DfuException {
        if (!cancelOnAborted) {
            if (aborted) {
                throw new
                        DfuException("user aborted",
                        4128);
            }
        }

        if (value == null || size < 0) {
            ZLogger.w("value == null || size < 0");
            return false;
        }

        boolean result = false;
        int sendCmdCounter = 0;
        responseBuffer = null;
        resendRequired = true;
        while (resendRequired) {
            packetWritten = false;
            if (sendCmdCounter > 0) {
                try {
                    ZLogger.d(true,
                            "re-send command just wait a while");
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (aborted) {
                    throw new
                            DfuException("user aborted",
                            4128);
                }
            }

            result = getUsbPort().sendBytes(value, size);

            if (!result) {
                ZLogger.w("writePacket failed");

                errorState = 267;

                resendRequired = true;
                result = false;
            } else {
                packetWritten = true;
                resendRequired = false;
            }

            if (errorState == 0
                    && sendCmdCounter > 3
                    ) {
                ZLogger.e(
                        "send command reach max try time");
                errorState = 268;
            } else {
                sendCmdCounter++;
            }

            if (errorState != 0) {
                throw new
                        DfuException("Error while send command",
                        errorState);
            }
        }
        return result;
    }

    /**
     * Sends one control command with an optional payload, with the same abort check and error
     * handling as writeBulkPacket(). It returns true once the port accepts the command, throws
     * 4128 when aborted and throws 267 when the port rejects it.
     */
    private boolean sendCommand(int cmd, byte[] value) throws DfuException {
        if (aborted) {
            throw new
                    DfuException("user aborted",
                    4128);
        }

        boolean result = false;
        int sendCmdCounter = 0;
        responseBuffer = null;
        packetWritten = false;

        while (!packetWritten) {
            packetWritten = false;
            if (sendCmdCounter > 0) {
                try {
                    ZLogger.d(true,
                            "re-send command just wait a while");
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (aborted) {
                    throw new
                            DfuException("user aborted",
                            4128);
                }
            }

            result = getUsbPort().sendCommand(cmd, value);

            if (!result) {
                ZLogger.w("writePacket failed");

                errorState = 267;

                resendRequired = true;
                result = false;
            } else {
                packetWritten = true;
                resendRequired = false;
            }

            if (errorState == 0
                    && sendCmdCounter > 3
                    ) {
                ZLogger.e(
                        "send command reach max try time");
                errorState = 268;
            } else {
                sendCmdCounter++;
            }

            if (errorState != 0) {
                throw new
                        DfuException("Error while send command",
                        errorState);
            }

        }

        return result;
    }

}
