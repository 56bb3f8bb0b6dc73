/*
 * Holds the state every upgrade task shares. The constructor copies the address, file path, file
 * indicator and work mode out of the DfuConfig and builds the SpeedControl. The subclass then
 * calls initialize() to clear the abort flag and the error before its run() drives the procedure.
 * The volatile flags and the two lock objects are written on the transport's callback thread and
 * read by the worker. State changes go through notifyProcessState, which records processState so
 * isIdle() can test it and then reports it; progress goes out through notifyDfuProgress.
 */
package com.realsil.sdk.dfu.core;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.transaction.SpeedControl;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

import java.io.IOException;
import java.util.List;

/**
 * Base of the upgrade tasks: a Thread whose subclass runs the whole procedure in run(). It keeps
 * the config's values, the state shared with the transport's callback thread and the progress, and
 * reports states and progress to the thread callback.
 */
public abstract class BaseDfuTask extends Thread {
    protected Context mContext;
    protected DfuThreadCallback threadCallback;
    /**
     * Kept private and reached through getDfuConfig(). The fields below are copied from it once in
     * the constructor, so later changes to this config object do not update them.
     */
    private DfuConfig dfuConfig;

    protected DfuProgressInfo dfuProgressInfo;
    protected OtaDeviceInfo otaDeviceInfo;
    private ThroughputManager throughput;
    protected SpeedControl speedControl;

    protected boolean initialized;
    protected boolean imageLoaded;
    protected boolean otaEnvironmentPrepared;
    protected boolean fileTransferDone;
    protected boolean resendRequired;
    protected boolean packetWritten;

    /** Values taken from the config. */
    protected String deviceAddress;
    /**
     * Unlike deviceAddress, this is never set here; it stays null until a subclass assigns it.
     */
    protected String connectAddress;
    protected String updateFilePath;
    protected int updateFileType;
    protected int otaWorkMode;
    protected boolean otaWorkModeEnabled;

    protected BaseBinInputStream curBinInputStream;
    protected BaseBinInputStream nextBinInputStream;
    protected List<BaseBinInputStream> pendingImageInputStreams;

    protected int activeImageSize;
    protected int imageUpdateOffset;
    /** Bytes a bulk write may carry until the device reports its buffer size. */
    protected int maxPacketSize = 512;

    /** Written on the transport's callback thread and read by the worker. */
    protected final Object connectionLock = new Object();
    /**
     * Volatile, so the worker sees a change made on the callback thread even when it reads outside
     * connectionLock.
     */
    protected volatile boolean connectionCallbackReceived;
    protected final Object readCalledLock = new Object();
    protected volatile boolean readCalled;
    protected volatile byte[] readValue;
    protected volatile boolean aborted;
    protected volatile int errorState;
    protected volatile int connectionState;
    protected volatile int processState;

    public BaseDfuTask(Context context, DfuConfig dfuConfig, DfuThreadCallback threadCallback) {
        this.mContext = context;
        this.dfuConfig = dfuConfig;
        this.threadCallback = threadCallback;
        this.dfuProgressInfo = new DfuProgressInfo();

        deviceAddress = dfuConfig.getAddress();
        updateFilePath = dfuConfig.getFilePath();
        updateFileType = dfuConfig.getFileIndicator();
        otaWorkMode = dfuConfig.getOtaWorkMode();
        imageUpdateOffset = 0;
        // Field initializers run before this body, so maxPacketSize is still 512 when the
        // SpeedControl is built.
        speedControl = new SpeedControl(maxPacketSize, dfuConfig.getControlSpeed(),
                dfuConfig.isSpeedControlEnabled());
    }

    /**
     * Sets up the task; the subclass calls it from its own constructor, after this one.
     */
    protected void initialize() {
        aborted = false;
        errorState = 0;
    }

    public abstract boolean activeImage(boolean isFlagAffectActiveImage);

    public DfuConfig getDfuConfig() {
        return dfuConfig;
    }

    public DfuProgressInfo getDfuProgressInfo() {
        return dfuProgressInfo;
    }

    public OtaDeviceInfo getOtaDeviceInfo() {
        return otaDeviceInfo;
    }

    public ThroughputManager getThroughput() {
        // Made on the first call; later calls return the same instance.
        if (throughput == null) {
            throughput = new ThroughputManager();
        }
        return throughput;
    }

    /**
     * Idle before the procedure starts and once it has ended: only the running states have the
     * 0x200 bit (0x202..0x20E); done, aborted and error are 0x102..0x104.
     */
    public boolean isIdle() {
        // For example, 523 (0x20B) & 0x200 is nonzero, so the task is busy; 258 (0x102) gives 0,
        // so it is idle. The initial 0 also counts as idle.
        return (processState & 0x200) == 0;
    }

    protected void setConnectionState(int state) {
        connectionState = state;
    }

    /**
     * Marks the connection closed; the transport itself is released by the subclass.
     */
    protected void closeConnection() {
        setConnectionState(0);
    }

    protected void notifyProcessStateChanged(int state) {
        notifyProcessState(state, true);
    }

    /**
     * Stores the state and, when notify is set, reports it to the callback.
     */
    protected void notifyProcessState(int state, boolean notify) {
        // Stored before the callback runs, so a callback that calls isIdle() already sees the new
        // state.
        processState = state;
        ZLogger.d("processState: " + DfuConstants.parseOtaState(state));
        // With notify false the state is only recorded and logged.
        if (notify && threadCallback != null) {
            threadCallback.onProcessStateChanged(state);
        }
    }

    protected void notifyDfuProgress() {
        if (threadCallback != null) {
            threadCallback.onProgressChanged(getDfuProgressInfo());
        }
    }

    /**
     * Wakes the worker out of a sleep or a wait so that it sees the abort at once.
     */
    protected void interruptProcess() {
        // Only a live thread other than the caller is interrupted: the worker calling this on
        // itself needs no wake-up, and a finished thread has nothing to wake.
        if (isAlive() && Thread.currentThread() != this) {
            interrupt();
        }
    }

    /**
     * Ends an abort request; the worker posts the aborted state itself when it stops.
     */
    protected void finishAbort() {
        ZLogger.d("abort requested in " + DfuConstants.parseOtaState(processState));
    }

    protected void closeInputStream(BaseBinInputStream inputStream) {
        if (inputStream == null) {
            return;
        }
        // An IOException is logged, not thrown, so a caller closing several streams goes on with
        // the rest.
        try {
            inputStream.close();
        } catch (IOException e) {
            ZLogger.w(e.toString());
        }
    }
}
