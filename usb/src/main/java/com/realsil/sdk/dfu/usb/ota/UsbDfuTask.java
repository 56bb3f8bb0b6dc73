/*
 * Drives a firmware upgrade over a USB port through UsbPortManager. It takes its endpoint
 * addresses from the dongle configuration and registers gattCallback with the port manager. That
 * callback turns port events into task state. Connection changes wake connect(), which waits on
 * mConnectionLock. Incoming packets are sorted by type: they can hand read data to waiters on
 * mReadLock, update the bytes-sent progress, or set writeAck and wake ackLock. sendPacket and
 * sendCommand write through the port and throw OtaException on abort or on any nonzero error
 * state. loadImageFiles fills pendingImageInputStreams, which prepareCurrentImage then reads to
 * pick the current and next image.
 */
package com.realsil.sdk.dfu.usb.ota;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.exception.OtaException;
import com.realsil.sdk.dfu.image.FirmwareLoaderX;
import com.realsil.sdk.dfu.image.LoadParams;
import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.internal.base.BaseDfuTask;
import com.realsil.sdk.dfu.core.DfuThreadCallback;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.usb.port.UsbPortCallback;
import com.realsil.sdk.dfu.usb.port.UsbPortManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public abstract class UsbDfuTask extends BaseDfuTask {
    /**
     * Kept in step with getDfuProgressInfo() for file count, current index and per-image setup.
     * This object is the one passed to OtaCallback.onProgress.
     */
    public DfuProgressInfo progressInfo;
    public Object ackLock = new Object();
    /**
     * Set by gattCallback under ackLock: true only for packet type 5, false for types 3 and 10.
     */
    public boolean writeAck;
    /**
     * Cleared to null at the start of every sendPacket and sendCommand call.
     */
    public volatile byte[] responseBytes = null;
    public UsbPortManager gatt;

    /**
     * Defaults only. initialize() replaces both with the dongle configuration's endpoint
     * addresses.
     */
    public int endPointIn = 130;
    public int endPointOut = 2;

    public DfuProgressInfo getProgressInfo() {
        if (progressInfo == null) {
            progressInfo = new DfuProgressInfo();
        }
        return progressInfo;
    }

    /**
     * The constructor calls initialize(), so the endpoints and port callback are set up before the
     * task is used.
     */
    public UsbDfuTask(Context context, DfuConfig dfuConfig, OtaCallback callBack) {
        super(context, dfuConfig, callBack);
        initialize();
    }

    @Override
    public void initialize() {
        super.initialize();

        progressInfo = new DfuProgressInfo();
        writeAck = false;
        endPointIn = getDfuConfig().getDongleConfig().getEndPointInAddr();
        endPointOut = getDfuConfig().getDongleConfig().getEndPointOutAddr();
        getGatt();
        initialized = true;
        ZLogger.d("initialize success");
    }

    public UsbPortCallback gattCallback = new UsbPortCallback() {
        @Override
        public void onStateChanged(int state) {
            super.onStateChanged(state);
            // States 768 and 0 both release the wait in connect(). The port's 768 becomes the
            // task's connected state 515, which connect() requires afterwards.
            if (state == 768) {
                synchronized (mConnectionLock) {
                    setConnectionState(515);
                    isConnectedCallbackCome = true;
                    mConnectionLock.notifyAll();
                }

            } else if (state == 0) {
                synchronized (mConnectionLock) {
                    setConnectionState(0);
                    isConnectedCallbackCome = true;
                    mConnectionLock.notifyAll();
                }
            }
        }

        @Override
        public void onDataReceived(byte[] rxData) {
            super.onDataReceived(rxData);
            // Arrays shorter than four bytes parse to null and are dropped without waking anyone.
            ResponsePacket packet = ResponsePacket.parse(rxData);
            if (packet != null) {
                // Type 1 and any unlisted type share one path, and type 2 is ignored.
                switch (packet.type) {
                    case 1:
                    default:
                        // The whole raw packet is stored, four-byte type header included, not just
                        // the payload.
                        mReadRxData = rxData;
                        synchronized (mReadLock) {
                            mReadRequestCompleted = true;
                            mReadLock.notifyAll();
                        }
                        break;
                    case 2:
                        break;
                    case 4:
                        // The payload's first four bytes, read little-endian, are the bytes-sent
                        // count, so 00 10 00 00 gives 4096. A shorter payload changes nothing and
                        // sends no progress.
                        final ByteBuffer sentSizeBuffer = ByteBuffer.wrap(packet.payload);
                        sentSizeBuffer.order(ByteOrder.LITTLE_ENDIAN);

                        if (sentSizeBuffer.remaining() >= 4) {
                            getProgressInfo().setBytesSent(sentSizeBuffer.getInt(0));
                            notifyProgress();
                        }
                        break;
                    case 3:
                        // Types 3 and 5 both set error state 517. They differ only in the writeAck
                        // value handed to ackLock waiters.
                        mErrorState = 517;
                        synchronized (ackLock) {
                            writeAck = false;
                            ackLock.notifyAll();
                        }
                        break;
                    case 5:
                        mErrorState = 517;
                        synchronized (ackLock) {
                            writeAck = true;
                            ackLock.notifyAll();
                        }
                        break;
                    case 10:
                        // The error code comes from the payload's first four little-endian bytes.
                        // If fewer are present, the old mErrorState stays, but waiters are still
                        // woken with writeAck false.
                        final ByteBuffer errorBuffer = ByteBuffer.wrap(packet.payload);
                        errorBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        if (errorBuffer.remaining() >= 4) {
                            mErrorState = errorBuffer.getInt(0);
                        }
                        ZLogger.v(String.format("mErrorState=0x%04X", mErrorState));
                        synchronized (ackLock) {
                            writeAck = false;
                            ackLock.notifyAll();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Lazily fetches the port manager and attaches gattCallback only when it is first created.
     * innerCheck re-attaches it later.
     */
    public UsbPortManager getGatt() {
        if (gatt == null) {
            gatt = UsbPortManager.getInstance(mContext);
            gatt.setCallback(gattCallback);
        }
        return gatt;
    }

    /**
     * Returns the resulting error state, where 0 means connected. A port connect result of 1
     * counts as already connected and returns 0 at once, without waiting.
     */
    public int connect(String address) {
        setConnectionState(256);
        mErrorState = 0;
        isConnectedCallbackCome = false;
        if (DBG) ZLogger.d("Connecting to device..." + address);
        if (getGatt().connect(address, endPointIn, endPointOut) == 1) {
            ZLogger.d("already connected");
            return 0;
        }
        try {
            synchronized (mConnectionLock) {
                // A callback or error that arrived before this lock was taken skips the wait, so
                // an early notify is not lost.
                if (isConnectedCallbackCome || mErrorState != 0)
                    ;
                else {
                    if (DBG) ZLogger.d("wait for connect gatt for 32000 ms");
                    // Waits up to 32 seconds. A timeout leaves isConnectedCallbackCome false,
                    // which maps to 260 below.
                    mConnectionLock.wait(32000);
                }
            }
        } catch (InterruptedException e) {
            ZLogger.w("sleeping interrupted:" + e);
            // An interrupted wait is reported as error 259, and the checks below then leave it
            // unchanged.
            mErrorState = 259;
        }
        // With no earlier error, a missing callback gives 260. A callback that reported state 0
        // instead of 768 (task state 515) gives 264.
        if (mErrorState == 0) {
            if (!isConnectedCallbackCome) {
                ZLogger.w("wait for connect, but can not connect with no callback");
                mErrorState = 260;
            } else if (mConnectionState != 515) {
                ZLogger.w("connect with some error, please check. mConnectionState=" + mConnectionState);
                mErrorState = 264;
            }
        }
        if (mErrorState == 0) {
            if (DBG) ZLogger.v("connected the device which going to upgrade");
        }
        return mErrorState;
    }

    public void disconnect() {
        // States 0 and 1280 are both treated as already disconnected, so repeated calls return at
        // once.
        if (mConnectionState == 0
                || mConnectionState == 1280) {
            if (DBG) ZLogger.d("already disconnect");
            return;
        }
        if (gatt != null) {
            // State 1024 is set before the port disconnect so that waitUntilDisconnected() waits
            // from a disconnecting state.
            setConnectionState(1024);
            if (DBG) ZLogger.d("disconnect()");
            gatt.disconnect();
            waitUntilDisconnected();
        } else {
            if (DBG) ZLogger.v("gatt == null");
            setConnectionState(0);
        }
    }

    /**
     * The errorState argument is only logged. The port is disconnected whatever its value.
     */
    public void terminateConnection(int errorState) {
        if (DBG) ZLogger.d(String.format("terminateConnection, error = 0x%04X", errorState));
        getGatt().disconnect();
    }

    /**
     * Sends a packet to UsbPort.
     * This method blocks until the packet is sent.
     *
     * @param value The packet to send
     * @param size  数据的长度
     * @param forceExecute send even if the task has been aborted
     * @return true, 传送成功， false, 传送失败
     */
    public boolean sendPacket(byte[] value, int size, boolean forceExecute) {
        // forceExecute lets a packet go out after an abort. A null value or negative size returns
        // false without touching the port.
        if (!forceExecute && mAborted)
            throw new OtaException("user aborted", 4128);
        if (value == null || size < 0) {
            ZLogger.w("value == null || size < 0");
            return false;
        }

        int retryCnt = 0;
        boolean result = false;
        responseBytes = null;
        mWriteRetransFlag = true;
        // A failed write sets error 267, and the check at the end of the pass turns it into an
        // OtaException. A successful write clears mWriteRetransFlag and ends the loop.
        while (mWriteRetransFlag) {
            mWriteRequestCompleted = false;
            if (retryCnt > 0) {
                try {
                    if (DBG) ZLogger.d("re-send command just wait a while");
                    // From the second pass on, the loop waits a second and rechecks mAborted
                    // before writing again.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (mAborted)
                    throw new OtaException("user aborted", 4128);
            }

            result = getGatt().sendBytes(value, size);
            if (!result) {
                ZLogger.w("writePacket failed");
                mErrorState = 267;
                mWriteRetransFlag = true;
            } else {
                mWriteRequestCompleted = true;
                mWriteRetransFlag = false;
            }

            if (mErrorState == 0
                    && retryCnt > 3) {
                ZLogger.e("send command reach max try time");
                mErrorState = 268;
            } else {
                retryCnt++;
            }
            // Any nonzero mErrorState throws here, even one set earlier by gattCallback such as
            // 517, so a successful write can still end in an exception.
            if (mErrorState != 0) {
                throw new OtaException("Error while send command", mErrorState);
            }
        }
        return result;
    }


    /**
     * Follows the same pattern as sendPacket but goes through the port's typed sendCommand. It
     * does no null or size check, and the abort check cannot be bypassed.
     */
    public boolean sendCommand(int type, byte[] payload) {
        boolean result = false;
        if (mAborted) {
            throw new OtaException("user aborted", 4128);
        }

        int retryCnt = 0;
        responseBytes = null;
        mWriteRequestCompleted = false;
        // The loop ends when a write succeeds. A failed write sets 267, which the check below
        // throws.
        while (!mWriteRequestCompleted) {
            mWriteRequestCompleted = false;
            if (retryCnt > 0) {
                try {
                    if (DBG) ZLogger.v("re-send command just wait a while");
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (mAborted)
                    throw new OtaException("user aborted", 4128);
            }

            result = getGatt().sendCommand(type, payload);
            if (!result) {
                ZLogger.w("writePacket failed");
                mErrorState = 267;
                mWriteRetransFlag = true;
            } else {
                mWriteRequestCompleted = true;
                mWriteRetransFlag = false;
            }

            if (mErrorState == 0
                    && retryCnt > 3) {
                ZLogger.e("send command reach max try time");
                mErrorState = 268;
            } else {
                retryCnt++;
            }
            if (mErrorState != 0) {
                throw new OtaException("Error while send command", mErrorState);
            }
        }
        return result;
    }


    /**
     * Image section size checks are turned off for this load. An empty or null result throws
     * OtaException 4097.
     */
    public void loadImageFiles() {
        // Closes the streams of any earlier load before replacing the list.
        if (pendingImageInputStreams != null) {
            for (BaseBinInputStream stream : pendingImageInputStreams) {
                closeInputStream(stream);
            }
        }
        pendingImageInputStreams = FirmwareLoaderX.loadImageFile(new LoadParams.Builder()
                .setPreferredIcType(getDfuConfig().getPrimaryIcType())
                .binParameters(getDfuConfig().getBinParameters())
                .with(mContext)
                .setIcCheckEnabled(getDfuConfig().isIcCheckEnabled())
                .setSectionSizeCheckEnabled(false)
                .build());
        if (pendingImageInputStreams == null || pendingImageInputStreams.size() <= 0) {
            ZLogger.w("pendingImageInputStreams == null || pendingImageInputStreams.size() <= 0");
            throw new OtaException("laod image file error", 4097);
        }

        int imageFileCount = pendingImageInputStreams.size();
        // Both progress objects get the file count before prepareCurrentImage reads it back from
        // getDfuProgressInfo().
        getDfuProgressInfo().setMaxFileCount(imageFileCount);
        getProgressInfo().setMaxFileCount(imageFileCount);
        prepareCurrentImage();
        // The flag is set only after the list loaded and the first image was prepared, because
        // either failure throws first.
        imageFileLoaded = true;
    }

    /**
     * Selects the image at getNextFileIndex(). An index out of range falls back to 0, so with 3
     * files an index of 3 or -1 restarts at file 0.
     */
    public void prepareCurrentImage() {
        final int imageFileCount = getDfuProgressInfo().getMaxFileCount();
        int index = getDfuProgressInfo().getNextFileIndex();
        if (index < 0 || index >= imageFileCount) {
            ZLogger.d("invalid mCurrentUploadImageFileIndex: " + index + ", reset to 0");
            index = 0;
        }
        getDfuProgressInfo().setCurrentFileIndex(index);
        getProgressInfo().setCurrentFileIndex(index);

        mCurBinInputStream = pendingImageInputStreams.get(index);
        if (mCurBinInputStream != null) {
            ZLogger.d(String.format("mCurBinInputStream's binId=0x%04X", mCurBinInputStream.getBinId()));

            // Both progress objects are set up from the stream's remaining size, so the totals
            // cover only bytes not yet read.
            getDfuProgressInfo().initialize(mCurBinInputStream.getBinId(),
                    mCurBinInputStream.getImageId(),
                    mCurBinInputStream.getImageVersion(),
                    mCurBinInputStream.remainSizeInBytes(),
                    getDfuConfig().isThroughputEnabled());
            getProgressInfo().initialize(mCurBinInputStream.getBinId(),
                    mCurBinInputStream.getImageId(),
                    mCurBinInputStream.getImageVersion(),
                    mCurBinInputStream.remainSizeInBytes(),
                    getDfuConfig().isThroughputEnabled());
        } else {
            ZLogger.w("mCurBinInputStream == null");
        }
        // The next stream is null when the current image is the last, for example index 2 of 3
        // files.
        final int nextIndex = index + 1;
        if (nextIndex < imageFileCount) {
            mNextBinInputStream = pendingImageInputStreams.get(nextIndex);
        } else {
            mNextBinInputStream = null;
        }
    }


    public void notifyProgress() {
        // Progress goes out only when the thread callback is an OtaCallback, and it carries
        // progressInfo rather than getDfuProgressInfo().
        DfuThreadCallback callback = mThreadCallback;
        if (callback != null && callback instanceof OtaCallback) {
            ((OtaCallback) callback).onProgress(getProgressInfo());
        } else {
            ZLogger.v(VDBG, "no ThreadCallback registered ");
        }
    }

    // true when bit 0x800 is not set
    public boolean isFlagDisabled(int flag) {
        // For example, 0x0801 gives false and 0x0400 gives true.
        return (flag & 0x800) == 0;
    }

    @Override
    public int innerCheck() {
        // Re-registers gattCallback after the base checks pass, so port events reach this task
        // even if the port's callback was changed after getGatt() first set it.
        final int res = super.innerCheck();
        if (res != 0) {
            return res;
        }
        getGatt().setCallback(gattCallback);
        return 0;
    }

    public boolean isNotAborted() {
        // Reads the same mAborted flag that sendPacket and sendCommand check before and between
        // writes.
        return !mAborted;
    }
}
