/*
 * Runs a firmware update to a USB-attached device, one image at a time, and reports progress and
 * errors through the thread callback. executeOtaProcedure checks preconditions and then runs
 * runOtaLoop. Each pass of the loop connects through prepareConnection, sends one image through
 * sendImage, and then either activates the images and finishes or sends a start-DFU command and
 * waits for the device's acknowledgement before the next image. Commands and reads share the
 * inherited state mErrorState, ackLock, mReadLock and MAX_PACKET_SIZE with the callback side of
 * the parent task. Every error path goes through notifyError, which closes the image stream and
 * sets mAborted.
 */
package com.realsil.sdk.dfu.usb.ota;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.exception.OtaException;
import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class UsbOtaTask extends UsbDfuTask {
    public UsbOtaTask(Context context, OtaCallback callback, DfuConfig dfuConfig) {
        super(context, dfuConfig, callback);
    }

    @Override
    public void executeOtaProcedure() {
        // A nonzero result from innerCheck is reported at once, and nothing is sent to the device.
        int errorNumber = innerCheck();

        if (errorNumber != 0) {
            notifyError(errorNumber);
            return;
        }
        try {
            notifyStateChanged(514);

            // Both fields are reset again before each later image; any nonzero mOtaWorkMode turns
            // otaModeEnabled on.
            mOtaDeviceAddress = mDeviceAddress;
            otaModeEnabled = mOtaWorkMode != 0;

            runOtaLoop();

            // The stream is closed whether the loop finished or returned false after an error.
            closeInputStream(mCurBinInputStream);
        } catch (Exception e) {
            ZLogger.w(e.toString());
            notifyError(0);
        }

        ZLogger.d(DBG, "DfuThread stopped");
        if (mProcessState == 525) {
            notifyStateChanged(259);
        }
    }

    @Override
    public int getStatus() {
        // This task reports a fixed status of 0.
        return 0;
    }

    @Override
    public boolean activeImage(boolean reset) {
        // runOtaLoop activates images itself through sendActivateImage, so this entry point always
        // refuses.
        ZLogger.d("not support");
        return false;
    }

    @Override
    public void abortInner() {
        super.abortInner();
        // The device is told to stop DFU after the parent's abort handling.
        sendStopDfu();
    }

    @Override
    public void notifyError(int errorNumber, boolean terminateConnection) {
        // Once aborted, every later error is reported as 4128, the number the class throws for a
        // user abort.
        if (mAborted) {
            errorNumber = 4128;
        }

        // State 260 is sent for every error except an abort.
        if (errorNumber != 4128) {
            notifyStateChanged(260, true);
        }

        ZLogger.d(DBG, String.format("error = 0x%04X", errorNumber));
        if (terminateConnection) {
            sendExceptionReset();
        }

        closeInputStream(mCurBinInputStream);
        terminateConnection(errorNumber);

        if (mThreadCallback != null) {
            mThreadCallback.onError(errorNumber);
        }
        // Setting mAborted last makes connectDevice, readBulkBufferSize and uploadFirmwareImage
        // throw, and makes the loop return at its next abort check.
        mAborted = true;
    }

    /**
     * Returns true only after the last image has been sent and activation was attempted. failOfOta
     * counts failures over the whole run, not per image, and is never reset.
     */
    public final boolean runOtaLoop() {
        boolean done = false;
        int failOfOta = 0;
        do {
            if (!isNotAborted()) {
                notifyError(4128, true);
                return false;
            }

            try {
                // stage 1, prepare connection
                if (!prepareConnection()) {
                    // prepareConnection has already reported error 4097 when it returns false.
                    return false;
                }

                // stage 2, send pending image
                if (!sendImage()) {
                    // sendImage returns false only after it has reported an abort.
                    return false;
                }

                // stage 3, confirm next action
                mBytesSentBuffer += getDfuProgressInfo().getBytesSent();

                if (getDfuProgressInfo().isLastImageFile()) {
                    ZLogger.d("no pending image file to upload.");
                    getDfuProgressInfo().setActiveImageSize(mBytesSentBuffer);
                    // activate the image and reset
                    sendActivateImage();

                    // now the dfu procedure is complete
                    notifyStateChanged(258);
                    done = true;
                } else {
                    // continue for multi-images update
                    ZLogger.d("has pending image file to upload");
                    mOtaDeviceAddress = mDeviceAddress;
                    otaModeEnabled = mOtaWorkMode != 0;

                    mBytesSentBuffer = 0;
                    // This blocks until the device acknowledges start-DFU, then the loop
                    // reconnects for the next image.
                    waitForUsbOta();
                }
            } catch (DfuException e) {
                ZLogger.e(DfuConstants.parseOtaState(mProcessState) + ", " + e.toString());

                int errorState = e.getErrorNumber();
                // An abort sends the exception reset, but error 4097 (no image stream) does not.
                if (errorState == 4128) {
                    notifyError(errorState, true);
                    return done;
                }

                if (errorState == 4097) {
                    notifyError(errorState, false);
                    return done;
                }

                failOfOta++;
                // A retry happens only in work mode 0, on the first failure of the run, and when
                // isFlagDisabled is false for the error. The loop then sleeps and starts again at
                // prepareConnection.
                if (mOtaWorkMode == 0
                        && failOfOta < 2
                        && !isFlagDisabled(errorState)) {
                    // retry
                    terminateConnection(errorState);
                } else {
                    // On a failure that is not retried, the device is reset and, in work mode 0,
                    // the task waits for it to disconnect before reporting.
                    sendExceptionReset();

                    if (mOtaWorkMode == 0) {
                        waitUntilDisconnected();
                    }

                    notifyError(errorState, false);
                    return done;
                }
            }

            try {
                // This one-second pause comes before a retry and between images.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (!done);

        return done;
    }

    public final boolean prepareConnection() {
        connectDevice(mOtaDeviceAddress);
        setConnectionState(515);

        // Prepare OTA Environment
        if (!otaEnvironmentPrepared) {
            // The first pass reads the bulk buffer size and loads all image files; later passes
            // only prepare the current image.
            prepareOtaEnvironment();
        } else {
            prepareCurrentImage();
        }

        // A null stream means there is no image to send, and error 4097 ends the loop without a
        // reset.
        if (mCurBinInputStream == null) {
            notifyError(4097);
            return false;
        }
        return true;
    }

    public final void waitForUsbOta() {
        notifyStateChanged(521);


        // writeAck is cleared before sending so that an acknowledgement from an earlier image is
        // not counted.
        writeAck = false;
        sendStartDfu();
        try {
            synchronized (ackLock) {
                // A report that came before the wait has already set writeAck or mErrorState.
                if (!writeAck && mErrorState == 0) {
                    // The wait is at most 900000 ms (15 minutes).
                    ackLock.wait(15 * 60 * 1000);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (writeAck) {
            ZLogger.d("usb ota finished");
        } else {
            if (mErrorState != 0) {
                throw new OtaException("start dfu failed", mErrorState);
            } else {
                ZLogger.w("wait usb ota timeout");
                // A timeout with no error from the device is thrown as 4128, which runOtaLoop
                // handles like an abort.
                throw new OtaException("start dfu failed", 4128);
            }
        }
    }

    public final void prepareOtaEnvironment() {
        // The flag stays false if a step below throws, so the next prepareConnection repeats the
        // whole preparation.
        otaEnvironmentPrepared = false;
        notifyStateChanged(517);

        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mOtaDeviceInfo = new OtaDeviceInfo(2);

        readBulkBufferSize();

        loadImageFiles();

        otaEnvironmentPrepared = true;

        ZLogger.d("Ota Environment prepared.");
    }

    public final void connectDevice(String address) {
        if (mAborted) {
            throw new OtaException("user aborted", 4128);
        }

        notifyStateChanged(516);
        // There are two rounds, each with up to getRetransConnectTimes attempts; an abort in
        // either round is thrown with its own message.
        int ret = connectDeviceWithRetry(address, getDfuConfig().getRetransConnectTimes());
        if (ret != 0) {
            if (ret == 4128) {
                throw new OtaException("aborted, connectRemoteDevice failed", ret);
            }

            // one more round of connection attempts
            ret = connectDeviceWithRetry(address, getDfuConfig().getRetransConnectTimes());
            if (ret != 0) {
                if (ret == 4128) {
                    throw new OtaException("aborted, connectRemoteDevice failed", ret);
                }
                throw new OtaException("connectRemoteDevice failed", ret);
            }
        }
    }

    /**
     * The do-while makes at least one attempt even when retryTimes is 0 or less. With retryTimes 3
     * it tries three times, sleeps 1.6 s after each failure, and returns the last failure code.
     */
    public final int connectDeviceWithRetry(String address, int retryTimes) {
        int tryCount = 0;
        int ret;
        do {
            if (!isNotAborted()) {
                return 4128;
            }

            ret = connect(address);
            if (ret == 0) {
                return 0;
            }

            // 133 is GATT_ERROR, with or without the 0x800 flag
            if ((ret & ~0x800) != 133) {
                disconnect();
            } else {
                ZLogger.w(DBG, "connect fail with GATT_ERROR, do not need disconnect");
            }
            setConnectionState(1280);
            try {
                Thread.sleep(1600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (++tryCount < retryTimes);

        return ret;
    }

    public final boolean sendImage() {
        if (!isNotAborted()) {
            notifyError(4128, true);
            return false;
        }

        notifyStateChanged(526);
        ZLogger.v(DBG, String.format("mOtaWorkMode=0x%02X, ICType=0x%02X", mOtaWorkMode,
                getOtaDeviceInfo().icType));

        ZLogger.v(getDfuProgressInfo().toString());
        // A rejected start-download throws 279, which runOtaLoop may retry.
        sendStartDownload();

        // reload the image and skip to the update offset when they differ
        if (getDfuProgressInfo().getBytesSent() != mImageUpdateOffset) {
            ZLogger.w("mBytesSent != mImageUpdateOffset, reload image bin file");
            imageFileLoaded = false;
            loadImageFiles();
            // After reloading, the stream is moved to mImageUpdateOffset so that sending resumes
            // where the device expects it.
            alignmentSendBytes(mImageUpdateOffset, false);
        }

        getDfuProgressInfo().start();
        uploadFirmwareImage(mCurBinInputStream);
        getDfuProgressInfo().sendOver();

        return true;
    }

    /**
     * Failures are logged and mErrorState is cleared so that later waits do not see a stale error.
     * sendStopDfu and sendActivateImage follow the same pattern but return false.
     */
    public final void sendExceptionReset() {
        try {
            ZLogger.v(DBG, String.format("<< OPCODE_DFU_CMD_EXCEPTION(0x%04X)", 10));
            boolean ret = sendCommand(10, null);
            ZLogger.d(String.format("reset system : %b", ret));
        } catch (DfuException e) {
            ZLogger.e(String.format(
                    "Send OPCODE_DFU_CMD_EXCEPTION failed, ignore it, errorcode= 0x%04X",
                    e.getErrorNumber()));
            mErrorState = 0;
        }
    }

    public final boolean sendStopDfu() {
        try {
            ZLogger.v(DBG, String.format("<< OPCODE_DFU_CMD_STOP_DFU(0x%04X)", 4));
            boolean ret = sendCommand(4, null);
            ZLogger.d(String.format("stop dfu : %b", ret));
            return ret;
        } catch (DfuException e) {
            ZLogger.e(String.format(
                    "Send OPCODE_DFU_CMD_STOP_DFU failed, ignore it, errorcode= 0x%04X",
                    e.getErrorNumber()));
            mErrorState = 0;
        }
        return false;
    }

    public final boolean sendActivateImage() {
        try {
            ZLogger.v(DBG, String.format("<< OPCODE_DFU_CMD_ACTIVE_IMAGE_AND_RESET(0x%04X)", 5));
            boolean ret = sendCommand(5, null);
            ZLogger.d(String.format("sendOver : %b", ret));
            return ret;
        } catch (DfuException e) {
            ZLogger.e(String.format(
                    "Send OPCODE_DFU_CMD_SEND_OVER failed, ignore it, errorcode= 0x%04X",
                    e.getErrorNumber()));
            mErrorState = 0;
        }
        return false;
    }

    public final void sendStartDownload() {
        ZLogger.v(DBG, String.format("<< OPCODE_DFU_CMD_START_DOWNLOAD(0x%04X)", 2));
        boolean ret = sendCommand(2, null);
        ZLogger.d(String.format("start download : %b", ret));
        if (!ret) {
            throw new OtaException("start download failed", 279);
        }
    }

    /**
     * Unlike the reset, stop and activate commands, a false result here throws 279.
     */
    public final void sendStartDfu() {
        ZLogger.d(DBG, String.format(Locale.US, "<< OPCODE_DFU_CMD_START_DFU(0x%04X)", 3));
        boolean ret = sendCommand(3, null);
        ZLogger.v(String.format("start dfu : %b", ret));
        if (!ret) {
            throw new OtaException("start dfu failed", 279);
        }
    }

    /**
     * Only a null response throws (270). An unparsable packet or a payload shorter than 4 bytes
     * still returns true and keeps the current MAX_PACKET_SIZE.
     */
    public final boolean readBulkBufferSize() {
        if (mAborted) {
            throw new OtaException("user aborted", 4128);
        }

        ZLogger
                .d(DBG, String.format(
                        Locale.US, "<< OPCODE_DFU_CMD_GET_BULK_BUFFER_SIZE (0x%02X)", 1));

        byte response[] = readResponse(1);
        if (response != null) {
            ResponsePacket packet = ResponsePacket.parse(response);
            if (packet != null) {
                ByteBuffer payload = ByteBuffer.wrap(packet.payload);
                payload.order(ByteOrder.LITTLE_ENDIAN);
                if (payload.remaining() >= 4) {
                    // The first four payload bytes are little-endian: 00 08 00 00 gives 2048,
                    // which is above 12 and becomes MAX_PACKET_SIZE; a value of 12 or less is
                    // ignored.
                    int bulkBufferSize = payload.getInt(0);
                    // a packet must hold the 12-byte image header and some image data
                    if (bulkBufferSize > BaseBinInputStream.HEADER_SIZE) {
                        MAX_PACKET_SIZE = bulkBufferSize;
                    } else {
                        ZLogger.w("ignore invalid bulk buffer size: " + bulkBufferSize);
                    }
                    ZLogger.d("MAX_PACKET_SIZE=" + MAX_PACKET_SIZE);
                }

            }
            return true;
        } else {
            ZLogger.e("readBulkBufferSize failed");
            throw new OtaException("readBulkBufferSize failed", 270);
        }
    }

    public final byte[] readResponse(int opCode) {

        // These are cleared before the command is sent, so only a reply to this request can fill
        // them.
        mErrorState = 0;
        mReadRxData = null;
        mReadRequestCompleted = false;
        if (!getGatt().sendCommand(opCode, null)) {
            return null;
        }
        // We have to wait for confirmation
        synchronized (mReadLock) {
            try {
                // The thread waits up to 15 s, and only if no reply or error has arrived yet and
                // the connection state is 515.
                if ((mErrorState == 0) && !mReadRequestCompleted
                        && (mConnectionState == 515)) {
                    mReadLock.wait(15000);
                }
            } catch (final InterruptedException e) {
                ZLogger.w("sleeping interrupted:" + e);
                mErrorState = 259;
            }
        }

        // If the wait ends with no reply and no error, the result becomes 261; an interrupted wait
        // gives 259.
        if (mErrorState == 0 && !mReadRequestCompleted) {
            ZLogger.d(DBG, "read value but no callback");
            mErrorState = 261;
        }

        if (mErrorState == 0) {
            return mReadRxData;
        }
        throw new OtaException("Error while send command", mErrorState);
    }


    /**
     * Each packet is at most MAX_PACKET_SIZE bytes. The first packet is the 12-byte header
     * followed by body bytes: with 2048 it reads up to 2036 body bytes and sends 2048.
     */
    public final void uploadFirmwareImage(final BaseBinInputStream is) {
        ZLogger.v(DBG, "uploadFirmwareImage");
        mErrorState = 0;
        lastPacketTransferred = false;

        byte[] buf = new byte[MAX_PACKET_SIZE];// send buffer length
        int headSend = 1;
        // Inside this method the loop ends only by the end-of-file return or by a thrown
        // exception, unless lastPacketTransferred becomes true.
        while (!lastPacketTransferred) {
            if (mAborted) {
                throw new OtaException("user aborted", 4128);
            }

            startSpeedControl();
            ZLogger.v(getDfuProgressInfo().toString());
            int sendSize = 0;
            try {
                if (headSend == 1) {
                    // the first packet starts with the 12-byte image header
                    int headSize = BaseBinInputStream.HEADER_SIZE;
                    System.arraycopy(is.getHeaderBuf(), 0, buf, 0, headSize);
                    int bodySize = MAX_PACKET_SIZE - headSize;

                    byte[] bodyBuf = new byte[bodySize];
                    sendSize = is.read(bodyBuf, bodySize);
                    if (sendSize > 0) {
                        System.arraycopy(bodyBuf, 0, buf, headSize, sendSize);
                        sendSize += headSize;
                    } else {
                        sendSize = headSize;
                    }

                    ZLogger.v("buffer 2:" + DataConverter.bytes2Hex(buf));
                    // The header bytes are added to the image size, and the bytes-sent count
                    // restarts at 0 for this image.
                    getDfuProgressInfo().addImageSizeInBytes(headSize);
                    getDfuProgressInfo().setBytesSent(0);

                    headSend = 0;
                } else {
                    sendSize = is.read(buf, MAX_PACKET_SIZE);
                }

                // Near the end, the progress count decides the size: with 500 bytes remaining and
                // a 2048 packet size, 500 bytes are sent.
                if (getDfuProgressInfo().getRemainSizeInBytes() < MAX_PACKET_SIZE) {
                    ZLogger.v(DBG, "reach the end of the file, only read some");
                    sendSize = getDfuProgressInfo().getRemainSizeInBytes();
                }

                if (sendSize > 0) {
                    // Progress advances only when sendPacket reports success.
                    if (sendPacket(buf, sendSize, false)) {
                        getDfuProgressInfo().addBytesSent(sendSize);
                        notifyProcessChanged();
                    }
                } else {
                    // A read that returns nothing is normal only after the progress info says the
                    // whole file was sent; otherwise it throws 257.
                    if (getDfuProgressInfo().isFileSendOver()) {
                        ZLogger.i("image file has already been send over");
                        return;
                    }
                    ZLogger.e("Error while reading file with size: " + sendSize);
                    throw new OtaException("Error while reading file", 257);
                }
            } catch (final IOException e) {
                throw new OtaException("Error while reading file", 257);
            }

            blockSpeedControl();
        }
    }
}
