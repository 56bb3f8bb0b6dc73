/*
 * Gives the OTA tasks a shared skeleton: the constructor copies the address and work mode from the
 * config, start() runs the subclass's executeOtaProcedure on this thread, and abort() may be
 * called from another thread. The volatile flags and buffers, with mConnectionLock and mReadLock,
 * carry results from the port's callback thread to the worker, which waits on the locks. State
 * changes go through notifyStateChanged, which stores mProcessState before reporting it. Progress
 * goes through notifyProcessChanged with the one DfuProgressInfo this task owns.
 */
package com.realsil.sdk.dfu.internal.base;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.transaction.SpeedControl;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.core.DfuThreadCallback;
import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

import java.io.IOException;
import java.util.List;

/**
 * Base of the OTA tasks: a Thread that runs {@link #executeOtaProcedure()} once the caller starts
 * it, and {@link #abort()} to stop it. It keeps the config's values, the state shared with the
 * port's callback thread and the progress, and reports states and progress to the callback.
 */
public abstract class BaseDfuTask extends Thread {
    protected static final boolean DBG = true;
    protected static final boolean VDBG = false;

    protected Context mContext;
    protected DfuThreadCallback mThreadCallback;
    private final DfuConfig mDfuConfig;
    /**
     * Created once with the task. The same object is passed to every onProgressChanged, so a
     * receiver that keeps it sees later updates.
     */
    private final DfuProgressInfo mDfuProgressInfo = new DfuProgressInfo();
    /**
     * Null until startSpeedControl first runs; blockSpeedControl does nothing before that.
     */
    private SpeedControl mSpeedControl;
    protected OtaDeviceInfo mOtaDeviceInfo;

    /**
     * innerCheck refuses with 4114 while this is false; nothing in this class sets it to true.
     */
    protected boolean initialized;
    protected boolean imageFileLoaded;
    protected boolean otaEnvironmentPrepared;
    protected boolean otaModeEnabled;
    protected boolean lastPacketTransferred;

    /** Values taken from the config. */
    protected String mDeviceAddress;
    protected String mOtaDeviceAddress;
    protected int mOtaWorkMode;
    /**
     * Always starts at 0 in the constructor, whatever the config holds.
     */
    protected int mImageUpdateOffset;

    protected BaseBinInputStream mCurBinInputStream;
    protected BaseBinInputStream mNextBinInputStream;
    protected List<BaseBinInputStream> pendingImageInputStreams;
    protected int mBytesSentBuffer;
    /** Bytes a bulk write may carry until the device reports its buffer size. */
    protected int MAX_PACKET_SIZE = 512;

    /** Written on the port's callback thread and read by the worker. */
    protected final Object mConnectionLock = new Object();
    protected volatile boolean isConnectedCallbackCome;
    protected final Object mReadLock = new Object();
    protected volatile boolean mReadRequestCompleted;
    protected volatile byte[] mReadRxData;
    protected volatile boolean mWriteRetransFlag;
    protected volatile boolean mWriteRequestCompleted;
    protected volatile boolean mAborted;
    /**
     * Cleared to 0 by initialize.
     */
    protected volatile int mErrorState;
    protected volatile int mConnectionState;
    /**
     * The last state given to notifyStateChanged, stored even when it is not reported.
     */
    protected volatile int mProcessState;

    /**
     * Only the address and work mode are copied here. mOtaDeviceAddress stays null, and other
     * config values are read later through getDfuConfig or startSpeedControl.
     */
    public BaseDfuTask(Context context, DfuConfig dfuConfig, DfuThreadCallback threadCallback) {
        this.mContext = context;
        this.mDfuConfig = dfuConfig;
        this.mThreadCallback = threadCallback;
        mDeviceAddress = dfuConfig.getAddress();
        mOtaWorkMode = dfuConfig.getOtaWorkMode();
        mImageUpdateOffset = 0;
    }

    @Override
    public void run() {
        executeOtaProcedure();
    }

    /**
     * The whole upgrade, run on this thread.
     */
    protected abstract void executeOtaProcedure();

    public abstract int getStatus();

    public abstract boolean activeImage(boolean reset);

    /**
     * Reports the error and ends the upgrade; terminateConnection also resets the device.
     */
    public abstract void notifyError(int errorNumber, boolean terminateConnection);

    /**
     * Clears only the abort flag and the error state. The load, environment and connection flags
     * keep their values.
     */
    public void initialize() {
        mAborted = false;
        mErrorState = 0;
    }

    /**
     * @return 0, or the error that keeps the upgrade from starting
     */
    public int innerCheck() {
        // Example: this returns 4114 before initialized becomes true, and 0 afterwards.
        return initialized ? 0 : 4114;
    }

    /**
     * Stops the upgrade: the subclass's abortInner() runs first, while it may still talk to the
     * device; the worker then ends and reports the aborted state.
     */
    public void abort() {
        abortInner();
        mAborted = true;
        // The interrupt wakes a worker blocked in a wait such as waitUntilDisconnected, which then
        // returns early. It is skipped when the thread has ended or when abort runs on the worker
        // itself.
        if (isAlive() && Thread.currentThread() != this) {
            interrupt();
        }
    }

    protected void abortInner() {
        // The base reports 525. A subclass that overrides abortInner without calling super reports
        // nothing here.
        notifyStateChanged(525);
    }

    public DfuConfig getDfuConfig() {
        return mDfuConfig;
    }

    public DfuProgressInfo getDfuProgressInfo() {
        return mDfuProgressInfo;
    }

    public OtaDeviceInfo getOtaDeviceInfo() {
        return mOtaDeviceInfo;
    }

    protected void setConnectionState(int state) {
        mConnectionState = state;
    }

    /**
     * Waits at most 30 s for the connection state to fall to 0 or 1280 (connect failed); the port
     * callback wakes it.
     */
    protected void waitUntilDisconnected() {
        // The deadline is fixed before the lock is taken, so each pass waits only for the time
        // left, and a notify that does not change the state just loops again.
        long end = System.currentTimeMillis() + 30000;
        synchronized (mConnectionLock) {
            long left;
            // Example: a state of 768 keeps waiting, while 0 or 1280 ends the loop before any
            // wait.
            while (mConnectionState != 0 && mConnectionState != 1280
                    && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    mConnectionLock.wait(left);
                } catch (InterruptedException e) {
                    ZLogger.w(e.toString());
                    return;
                }
            }
        }
        // Reached after a timeout. The method still returns normally, so callers must check
        // mConnectionState themselves.
        if (mConnectionState != 0 && mConnectionState != 1280) {
            ZLogger.w("wait for disconnect timeout, connectionState=" + mConnectionState);
        }
    }

    protected void notifyError(int errorNumber) {
        notifyError(errorNumber, false);
    }

    protected void notifyStateChanged(int state) {
        notifyStateChanged(state, true);
    }

    /**
     * Stores the state and, when notify is set, reports it to the callback.
     */
    protected void notifyStateChanged(int state, boolean notify) {
        mProcessState = state;
        ZLogger.d("processState: " + DfuConstants.parseOtaState(state));
        // Without a callback, the state is still stored and logged.
        if (notify && mThreadCallback != null) {
            mThreadCallback.onProcessStateChanged(state);
        }
    }

    /**
     * Reports the host's count of bytes written.
     */
    protected void notifyProcessChanged() {
        if (mThreadCallback != null) {
            mThreadCallback.onProgressChanged(getDfuProgressInfo());
        }
    }

    /**
     * The SpeedControl is built once, with MAX_PACKET_SIZE as it is at that moment; a later change
     * to MAX_PACKET_SIZE does not reach it. Each call restarts the same object.
     */
    protected void startSpeedControl() {
        if (mSpeedControl == null) {
            mSpeedControl = new SpeedControl(MAX_PACKET_SIZE, mDfuConfig.getControlSpeed(),
                    mDfuConfig.isSpeedControlEnabled());
        }
        mSpeedControl.start();
    }

    protected void blockSpeedControl() {
        if (mSpeedControl != null) {
            mSpeedControl.block();
        }
    }

    /**
     * Reads the current image up to the given offset, less the 12-byte image header, and records
     * the bytes read as sent.
     *
     * @param startOffset    offset within the image, zero to read nothing
     * @param skipFileHeader whether the header-skipping read of the stream is used
     */
    protected void alignmentSendBytes(int startOffset, boolean skipFileHeader) {
        try {
            int read = 0;
            if (startOffset != 0) {
                // Example: a startOffset of 112 gives offset 100, and a startOffset of 8 gives
                // offset 0.
                int offset = Math.max(startOffset - BaseBinInputStream.HEADER_SIZE, 0);
                // The buffer spans the whole image size. The bytes read are discarded and only
                // their count is kept.
                byte[] buffer = new byte[getDfuProgressInfo().getImageSizeInBytes()];
                if (skipFileHeader) {
                    read = mCurBinInputStream.read(buffer, offset);
                } else {
                    read = mCurBinInputStream.read(buffer, 0, offset);
                }
            }
            // bytesSent becomes the count actually read, which can be less than offset if the
            // stream ends early. It becomes 0 when startOffset is 0, and keeps its old value after
            // an IOException.
            getDfuProgressInfo().setBytesSent(read);
        } catch (IOException e) {
            ZLogger.e(e.toString());
        }
    }

    /**
     * Null is ignored and a failing close is only logged, so callers can close both streams
     * without checks.
     */
    protected void closeInputStream(BaseBinInputStream inputStream) {
        if (inputStream == null) {
            return;
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            ZLogger.w(e.toString());
        }
    }
}
