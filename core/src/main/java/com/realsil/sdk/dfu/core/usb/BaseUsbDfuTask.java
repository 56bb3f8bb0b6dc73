/*
 * Holds the USB-side state of a firmware upgrade task. It loads the image files, tracks progress
 * in two progress objects, and turns packets and state changes from the USB port into flags that
 * waiting threads check. The port callback sets connectionCallbackReceived, readValue and
 * readCalled, errorState or otaFinished, then notifies connectionLock, readCalledLock or otaLock.
 * The waiting code clears its flag before sending and then waits on the matching lock. abort()
 * sets aborted and wakes the connection and OTA waits. loadImageFiles() must run before
 * selectCurrentImage() or seekToImageOffset(), since both read pendingImageInputStreams and
 * curBinInputStream.
 */
package com.realsil.sdk.dfu.core.usb;

import android.content.Context;
import android.text.TextUtils;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.core.BaseDfuTask;
import com.realsil.sdk.dfu.core.DfuThreadCallback;
import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.image.BinFactory;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.usb.ota.ResponsePacket;
import com.realsil.sdk.dfu.usb.port.UsbPortCallback;
import com.realsil.sdk.dfu.usb.port.UsbPortManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class BaseUsbDfuTask extends BaseDfuTask {
    /**
     * Set true by the DFU-complete report and false by the CRC-error report, both under otaLock;
     * read after the wait on otaLock to tell success from failure or timeout.
     */
    protected boolean otaFinished;

    /**
     * Progress fed from the device's own reports (transferred length, completion) and passed out
     * through onUsbProgressChanged. It is kept apart from getDfuProgressInfo(), which the subclass
     * advances after its own writes.
     */
    protected DfuProgressInfo progressInfo;
    /**
     * Monitor for the wait on the DFU result, notified by the callback reports and by abort().
     */
    protected Object otaLock = new Object();


    public DfuProgressInfo getUsbDfuProgressInfo() {
        if(progressInfo == null){
            progressInfo = new DfuProgressInfo();
        }
        return progressInfo;
    }

    protected UsbPortManager usbPort;

    /**
     * initialize() runs after this class's field initializers, so usbPortCallback already exists
     * when getUsbPort() registers it.
     */
    public BaseUsbDfuTask(Context context, DfuConfig dfuConfig, DfuThreadCallback threadCallback) {
        super(context, dfuConfig, threadCallback);
        initialize();
    }

    @Override
    protected void initialize() {
        super.initialize();
        progressInfo  = new DfuProgressInfo();
        otaFinished = false;
        otaDeviceInfo = new OtaDeviceInfo(2);
        // Obtains the port here so the callback is registered before any connect.
        getUsbPort();
    }

    /**
     * Always returns true. On a running task it marks aborted, reports state 525 and calls the
     * onAbort() hook. In every case it then wakes threads waiting on connectionLock and otaLock,
     * so a pending connect or DFU wait returns at once instead of running to its timeout.
     */
    public boolean abort() {
        if (isIdle()) {
            ZLogger.d("already in idle state");
        } else {
            ZLogger.v( "wait to abort");

            aborted = true;

            notifyProcessState(525, true);
            onAbort();
        }

        interruptProcess();

        synchronized (connectionLock) {
            connectionLock.notifyAll();
        }

        synchronized (otaLock) {
            otaLock.notifyAll();
        }

        finishAbort();
        return true;
    }

    /**
     * Hook run only when abort() finds the task not idle; empty here.
     */
    protected void onAbort(){

    }

    /**
     * Throws DfuException 4097 when BinFactory yields no images. Both progress objects get the
     * same file count, and selectCurrentImage() then picks the stream at the current index.
     */
    protected void loadImageFiles() throws DfuException {
        // Closes the streams of a previous load before the list is replaced.
        if (pendingImageInputStreams != null) {
            for (BaseBinInputStream stream : pendingImageInputStreams) {
                closeInputStream(stream);
            }
        }
        pendingImageInputStreams = BinFactory.loadImages(updateFilePath, updateFileType,
                getDfuConfig().getPrimaryIcType());
        if (pendingImageInputStreams == null
                || (pendingImageInputStreams != null && pendingImageInputStreams.size() <= 0)) {
            ZLogger.w(
                    "pendingImageInputStreams == null || pendingImageInputStreams.size() <= 0");
            throw new DfuException(
                    "laod image file error", 4097);
        }
        getDfuProgressInfo().setMaxFileCount(pendingImageInputStreams.size());
        getUsbDfuProgressInfo().setMaxFileCount(pendingImageInputStreams.size());

        selectCurrentImage();
        imageLoaded = true;
    }

    /**
     * Keeps the index held in getDfuProgressInfo() when it is within 0..count-1 and otherwise
     * starts over at 0; with 3 files, an index of 3 becomes 0. It needs a non-empty
     * pendingImageInputStreams, since get(0) on an empty list throws IndexOutOfBoundsException.
     * The chosen stream seeds both progress objects with its id, version and remaining size.
     * nextBinInputStream becomes the following file, or null after the last.
     */
    protected void selectCurrentImage(){
        int maxFileCount = getDfuProgressInfo().getMaxFileCount();
        int currentFileIndex = getDfuProgressInfo().getCurrentFileIndex();
        if (currentFileIndex < 0 || currentFileIndex >= maxFileCount) {
            ZLogger.d("invalid mCurrentUploadImageFileIndex: " + currentFileIndex + ", reset to 0");
            currentFileIndex = 0;
        }
        getDfuProgressInfo().setCurrentFileIndex(currentFileIndex);
        getUsbDfuProgressInfo().setCurrentFileIndex(currentFileIndex);
        curBinInputStream = pendingImageInputStreams.get(currentFileIndex);
        if (curBinInputStream != null) {
            ZLogger.d(String.format(
                    "mCurBinInputStream's binId=0x%04X", curBinInputStream.getBinId()));
            getDfuProgressInfo().initialize(curBinInputStream.getImageId(), curBinInputStream.getImageVersion(),
                    curBinInputStream.remainSizeInBytes());
            getUsbDfuProgressInfo().initialize(curBinInputStream.getImageId(), curBinInputStream.getImageVersion(),
                    curBinInputStream.remainSizeInBytes());
        } else {
            ZLogger.w( "mCurBinInputStream == null");
        }

        if (currentFileIndex + 1 < maxFileCount) {
            nextBinInputStream = pendingImageInputStreams.get(currentFileIndex + 1);
        } else {
            nextBinInputStream = null;
        }
    }

    /**
     * Reads the current image up to the given offset, less the 12-byte image header,
     * and records the bytes read as sent.
     *
     * @param startOffset    offset within the image, zero to read nothing
     * @param skipFileHeader whether the header-skipping read of the stream is used
     */
    protected void seekToImageOffset(int startOffset, boolean skipFileHeader) {
        try {
            int read = 0;
            if (startOffset != 0) {
                // The stream position excludes the header, so the offset drops by HEADER_SIZE: a
                // start offset of 1036 reads 1024 bytes, and offsets below the header size are
                // clamped to 0.
                int offset = startOffset - BaseBinInputStream.HEADER_SIZE;
                offset = Math.max(offset, 0);

                // The whole-image buffer is only scratch space; the bytes read are discarded and
                // only their count is kept.
                byte[] buffer = new byte[getDfuProgressInfo().getImageSizeInBytes()];
                if (skipFileHeader) {
                    read = curBinInputStream.read(buffer, offset);
                } else {
                    read = curBinInputStream.read(buffer, 0, offset);
                }

            }
            // bytesSent is overwritten, and a zero offset resets it to 0. A read failure is a
            // file error, 257.
            getDfuProgressInfo().setBytesSent(read);
        } catch (IOException e) {
            ZLogger.e(e.toString());
            // DfuException leaves a method with no throws clause here, so it is an unchecked
            // exception.
            throw new DfuException("Error while reading file", 257);
        }
    }

    /**
     * Reports the device-side progress object, not getDfuProgressInfo(); the callback calls it
     * when a transferred-length report arrives.
     */
    protected void notifyProgressChanged() {
        if (threadCallback != null) {
            threadCallback.onUsbProgressChanged(getUsbDfuProgressInfo());
        } else {
            ZLogger.d("no ThreadCallback registed ");
        }
    }

    /**
     * Example: 0x0105 has no 0x800 bit and returns true, while 0x0905 returns false, which a
     * subclass may treat as retryable.
     */
    protected boolean shouldAbortOnError(int errorCode){

        // errors without the 0x800 flag end the upgrade
        if ((errorCode & 0x800) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 when ready, otherwise the first failing code: 4114 not initialized, 4098 empty
     * path, 4099 suffix other than bin (compared ignoring case), 4100 missing file. The callback
     * is set again on every run, not only when getUsbPort() first obtains the port.
     */
    protected int checkPreconditions(){
        getUsbPort().setCallback(usbPortCallback);
        // check precondition
        if (!initialized) {
            ZLogger.w("DfuThread not initialized");
            return 4114;
        }

        // check suffix
        if (TextUtils.isEmpty(updateFilePath)) {
            ZLogger.w(true,
                    "the file path string is null");
            return 4098;
        }

        if (!"BIN".equalsIgnoreCase(FileUtils.getSuffix(updateFilePath))) {
            ZLogger.w(true,
                    "the file suffix is not right");
            return 4099;
        }

        // check file path
        if (!FileUtils.exists(updateFilePath)) {
            ZLogger.w(true,
                    "the bin file not exist, path: " + updateFilePath);
            return 4100;
        }

        return 0;
    }

    protected boolean isNotAborted(){
        return !aborted;
    }

    /**
     * Registers the callback only when the port is first obtained; checkPreconditions() registers
     * it again on each run.
     */
    public UsbPortManager getUsbPort() {
        if(usbPort == null) {
            usbPort = UsbPortManager.getInstance(mContext);
            usbPort.setCallback(usbPortCallback);
        }
        return usbPort;
    }

    /**
     * Hands results from port events to the task thread through the shared fields and their locks.
     */
    private UsbPortCallback usbPortCallback = new UsbPortCallback() {
        @Override
        public void onStateChanged(int connectionState) {
            super.onStateChanged(connectionState);
            // Port state 768 maps to connection state 514, which connect() treats as success, and
            // port state 0 maps to 0. Other port states change nothing and wake no one, so
            // connect() keeps waiting until its timeout.
            if(connectionState == 768){
                setConnectionState(514);
                synchronized (connectionLock) {
                    connectionCallbackReceived = true;
                    connectionLock.notifyAll();
                }

            }else if(connectionState == 0){
                setConnectionState(0);
                synchronized (connectionLock) {
                    connectionCallbackReceived = true;
                    connectionLock.notifyAll();
                }
            }
        }


        @Override
        public void onDataReceived(byte[] packet) {
            super.onDataReceived(packet);
            // Packets that do not parse are dropped without waking anyone.
            ResponsePacket rxPacket = ResponsePacket.parse(packet);
            if(rxPacket == null) return;

            switch (rxPacket.type){
                case UsbDfuProfile.Event.REPORT_BULK_BUFFER_SIZE:
                    // The raw packet, not the parsed one, is handed over, and readBulkBufferSize()
                    // parses it again.
                    readValue = packet;
                    synchronized (readCalledLock) {
                        readCalled = true;
                        readCalledLock.notifyAll();
                    }
                    break;
                case UsbDfuProfile.Event.REPORT_CRC_RESULT_OK:
                    break;
                case UsbDfuProfile.Event.REPORT_CRC_RESULT_ERROR:
                    // errorState 517 wakes startDfuAndWait(), which throws it because otaFinished
                    // stays false.
                    errorState = 517;
                    synchronized (otaLock) {
                        otaFinished = false;
                        otaLock.notifyAll();
                    }
                    break;
                case UsbDfuProfile.Event.REPORT_IMAGE_TRANS_LEN:
                    // The length is little-endian in the first four payload bytes, so 00 10 00 00
                    // gives 4096; shorter payloads are ignored.
                    ByteBuffer sentSizeBuffer = ByteBuffer.wrap(rxPacket.payload);
                    sentSizeBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    if(sentSizeBuffer.remaining() >=4){
                        getUsbDfuProgressInfo().setBytesSent(sentSizeBuffer.getInt(0));
                        notifyProgressChanged();
                    }
                    break;
                case UsbDfuProfile.Event.REPORT_DFU_COMPLETE:
                    getUsbDfuProgressInfo().sendOver();
                    synchronized (otaLock) {
                        otaFinished = true;
                        otaLock.notifyAll();
                    }
                    break;
                // Any other parsed type is taken as the answer to a pending control command.
                default:
                    readValue = packet;
                    synchronized (readCalledLock) {
                        readCalled = true;
                        readCalledLock.notifyAll();
                    }
                    break;
            }
        }
    };
}
