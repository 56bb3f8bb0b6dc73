/*
 * Shares the scaffolding of a BLE upgrade session between the thread form and the task form. run()
 * calls initialize() to copy the DfuConfig and obtain the adapter and the scanner.
 * loadImageFiles() checks the address and the file, and reloadBinInputStreams() loads the images
 * for the device info and picks the current and next image from the progress index. The subclass
 * then sends packets, calling onPacketSent and onDataPacketWritten after each one. Every wait for
 * a callback event is bounded by a timeout, and abort() notifies every lock so any wait returns at
 * once.
 */
package com.realsil.sdk.dfu.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.text.TextUtils;

import com.realsil.sdk.core.bluetooth.BluetoothHelper;
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.ScannerPresenter;
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.transaction.SpeedControl;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.image.BinFactory;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.utils.AesJni;
import com.realsil.sdk.dfu.utils.DfuUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs one BLE upgrade session on its own thread; the caller starts it with {@link #start()}.
 * <p>
 * It holds the state both BLE forms share. The thread form (GattDfuThread) reads it under plain
 * names (processState, userAborted, curBinInputStream, ...), the task form (GattDfuTask) under
 * m-prefixed names (mProcessState, mAborted, mCurBinInputStream, ...). Where one value has two
 * names, the setters here ({@link #setProcessState}, {@link #setConnectionState},
 * {@link #abort()}) write both, and the two notification locks are one object.
 */
public class BaseDfuThread extends Thread {
    /** The task form's "aborting" state, set by {@link #abort()}. */
    protected static final int STATE_ABORTING = 525;
    /** The task form's "waiting for activeImage()" state. */
    protected static final int STATE_PENDING_ACTIVE_IMAGE = 523;

    protected Context mContext;
    /**
     * Both callback fields hold the same object, set in the constructor, one name for each form.
     */
    protected DfuThreadCallback dfuThreadCallback;
    protected DfuThreadCallback mThreadCallback;
    protected DfuConfig mDfuConfig;

    /** Notifications, CCCD and MTU waits; {@link #mNotificationLock} is the same object. */
    protected final Object mLock = new Object();
    /**
     * A final alias of mLock, so a wait or notify on either name uses the same monitor; that is
     * why notifyNotificationLock() only calls notifyLock().
     */
    protected final Object mNotificationLock = mLock;
    protected final Object mConnectionLock = new Object();
    protected final Object mWriteLock = new Object();
    protected final Object mCharacteristicReadCalledLock = new Object();
    protected final Object mRemoteBusyLock = new Object();
    /**
     * Guards the scan result: scan() waits on it, the scanner callback notifies it when a device
     * matches, and abort() notifies it too.
     */
    private final Object scanLock = new Object();

    protected volatile boolean userAborted = false;
    protected volatile boolean mAborted = false;
    protected boolean initialized = false;

    protected volatile int processState;
    protected volatile int mProcessState;
    protected volatile int connectionState;
    protected volatile int mConnectionState;
    protected volatile int errorState;
    protected volatile int mErrorState;

    protected BluetoothManager bluetoothManager;
    protected BluetoothAdapter bluetoothAdapter;
    protected BluetoothAdapter mBluetoothAdapter;

    protected String mDeviceAddress;
    protected String mTargetAddress;
    protected String mFilePath;
    protected int otaWorkMode;
    protected int mOtaWorkMode;
    protected int fileIndicator = BinFactory.FILE_INDICATOR_ALL;
    protected int versionCheckMechanism;
    protected byte[] secretKey;
    protected byte[] mSecretKey;
    protected boolean automaticActiveEnabled;
    protected boolean mAutoActiveEnabled;
    protected AesJni aesJni;
    protected AesJni mAesCipher;
    protected SpeedControl mSpeedControl;
    protected ScannerPresenter mScannerPresenter;

    protected boolean inOtaMode;
    protected boolean mSkipEnterOtaMode;
    protected boolean otaEnvironmentPrepared;
    protected boolean mOtaEnvironmentPrepared;
    protected boolean imageFilesLoaded;
    protected boolean mBinInputStreamLoaded;
    protected List<BaseBinInputStream> pendingImageInputStreams;
    protected List<BaseBinInputStream> mBinInputStreams = new ArrayList<>();
    protected BaseBinInputStream curBinInputStream;
    protected BaseBinInputStream mCurBinInputStream;
    protected BaseBinInputStream nextBinInputStream;
    protected BaseBinInputStream mNextBinInputStream;
    /**
     * Grown here by reloadBinInputStreams to at least the number of images; it is only ever grown
     * here.
     */
    protected int[] mSentImageIds = new int[0];
    protected int bytesSentBuffer;
    protected int mBytesSentBuffer;
    protected DfuProgressInfo dfuProgressInfo = new DfuProgressInfo();
    protected OtaDeviceInfo mOtaDeviceInfo = new OtaDeviceInfo(2);
    private final ThroughputManager throughputManager = new ThroughputManager();

    protected volatile boolean imageSendOver;
    protected volatile boolean mImageTransferCompleted;
    protected volatile boolean mConnectionCallbackReceived;
    protected volatile boolean mWriteCalled;
    protected volatile boolean mWriteRetry;
    protected volatile boolean mCharacteristicReadCalled;
    protected volatile byte[] mReadValue;
    protected boolean mRemoteBusy;
    /** -1 means "do not seek". */
    protected int mImageUpdateOffset;
    protected int mOriginalFwVersion;
    protected int mRemoteOtaFunctionInfo;
    /**
     * 20 until initialize() replaces it with the config's maximum packet size; the two buffer
     * sizes below are replaced the same way.
     */
    protected int mPacketSize = 20;
    protected int mMaxBufferCheckSize = 256;
    protected int mCurrentMaxBufferSize = 256;
    /**
     * 16 by default, the 20-byte packet less 4; setBufferCheckMtuSize() replaces it.
     */
    protected int mBufferCheckMtuSize = 20 - 4;

    /**
     * Written by scan() before the scan starts and read by matches() on the scanner's callback,
     * hence volatile; foundAddress is written on the callback and read by scan().
     */
    private volatile boolean scanForOtaMode;
    private volatile String foundAddress;

    public BaseDfuThread(Context context, DfuThreadCallback callback) {
        this(context, null, callback);
    }

    public BaseDfuThread(Context context, DfuConfig dfuConfig, DfuThreadCallback callback) {
        this.mContext = context;
        this.mDfuConfig = dfuConfig;
        this.dfuThreadCallback = callback;
        this.mThreadCallback = callback;
    }

    public DfuConfig getDfuConfig() {
        // A thread built without a config gets an empty DfuConfig on the first call, so
        // initialize() reads defaults instead of failing on null.
        if (mDfuConfig == null) {
            mDfuConfig = new DfuConfig();
        }
        return mDfuConfig;
    }

    protected OtaDeviceInfo getOtaDeviceInfo() {
        return mOtaDeviceInfo;
    }

    public DfuProgressInfo getDfuProgressInfo() {
        return dfuProgressInfo;
    }

    public ThroughputManager getThroughputManager() {
        return throughputManager;
    }

    /**
     * Reads the config and makes the Bluetooth objects. {@link #run()} calls it when the session
     * is not initialized yet.
     */
    protected void initialize() {
        DfuConfig config = getDfuConfig();
        mDeviceAddress = config.getAddress();
        mFilePath = config.getFilePath();
        // Each chained assignment gives the thread form's name and the task form's name the same
        // value.
        otaWorkMode = mOtaWorkMode = config.getOtaWorkMode();
        fileIndicator = config.getFileIndicator();
        versionCheckMechanism = config.getVersionCheckMechanism();
        secretKey = mSecretKey = config.getSecretKey();
        automaticActiveEnabled = mAutoActiveEnabled = config.isAutomaticActiveEnabled();
        mPacketSize = config.getMaxPacketSize();
        mMaxBufferCheckSize = config.getMaxBufferCheckSize();
        // Starts at the configured maximum; setMaxBufferSize() may lower it once the device
        // reports its buffer.
        mCurrentMaxBufferSize = mMaxBufferCheckSize;
        mSpeedControl = new SpeedControl(mPacketSize, config.getControlSpeed(),
                config.isSpeedControlEnabled());
        aesJni = mAesCipher = new AesJni();
        // Without a context no manager is obtained, and the process-wide default adapter is used
        // instead.
        if (mContext != null && bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        bluetoothAdapter = mBluetoothAdapter = bluetoothManager != null
                ? bluetoothManager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
        // The scanner is created even when no adapter was found; only initialized records that
        // case, and loadImageFiles() then returns 4114.
        mScannerPresenter = new ScannerPresenter(mContext, createScannerParams(), scannerCallback);
        mScannerPresenter.init();
        initialized = mBluetoothAdapter != null;
    }

    protected ScannerParams createScannerParams() {
        return new ScannerParams(17);
    }

    /**
     * The session's first step; a subclass does its work after calling it.
     */
    @Override
    public void run() {
        // A subclass that already called initialize() and got an adapter is not initialized twice.
        // Without an adapter, initialized stays false and the next run() tries again.
        if (!initialized) {
            initialize();
        }
    }

    /**
     * Stops the session: marks it aborted, moves to {@link #STATE_ABORTING} and wakes every wait.
     */
    public boolean abort() {
        userAborted = true;
        mAborted = true;
        // The state is stored and reported to the callback before any waiter is woken, so a woken
        // worker already reads 525 from mProcessState.
        setProcessState(STATE_ABORTING);
        // scanLock is in the list, so a running scan() ends at once with 4128 instead of waiting
        // out its timeout.
        for (Object lock : new Object[]{mLock, mConnectionLock, mWriteLock,
                mCharacteristicReadCalledLock, mRemoteBusyLock, scanLock}) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
        return true;
    }

    /**
     * @return true when the images wait for activation ({@link #STATE_PENDING_ACTIVE_IMAGE}); the
     * subclass then activates them (silentMode) or resets the device
     */
    public boolean activeImage(boolean silentMode) {
        // Returns false in every other state, for example while still transferring; this base
        // class performs no activation itself.
        return mProcessState == STATE_PENDING_ACTIVE_IMAGE;
    }

    public void setProcessState(int state) {
        updateProcessState(state, true);
    }

    /**
     * Stores the process state under both names and, when {@code notify}, reports it.
     */
    protected void updateProcessState(int state, boolean notify) {
        processState = state;
        mProcessState = state;
        ZLogger.d(true, "processState=0x" + Integer.toHexString(state));
        // With notify false the state is stored and logged, but the callback hears nothing.
        if (notify && dfuThreadCallback != null) {
            dfuThreadCallback.onProcessStateChanged(state);
        }
    }

    public void setConnectionState(int state) {
        connectionState = state;
        mConnectionState = state;
    }

    protected boolean isDisconnected() {
        // setConnectionState() writes both names together, so this check and isRemoteDisconnected
        // agree after it; 0 counts as disconnected.
        return connectionState == 0;
    }

    protected boolean isRemoteDisconnected() {
        return mConnectionState == 0;
    }

    /**
     * @return false once the session is aborted
     */
    protected boolean checkProcessState() {
        return !mAborted;
    }

    protected void notifyLock() {
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    protected void notifyNotificationLock() {
        notifyLock();
    }

    protected int getBondState(String address) {
        // An invalid address returns BOND_NONE without asking the adapter, because
        // getRemoteDevice() rejects such an address with an exception.
        if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return BluetoothDevice.BOND_NONE;
        }
        return mBluetoothAdapter.getRemoteDevice(address).getBondState();
    }

    /**
     * Checks the session's parameters in this order: 4114 not initialized, 4112 bad address,
     * 4098 empty path, 4099 not a .bin file, 4100 missing file.
     *
     * @return 0 or the first error
     */
    protected int loadImageFiles() {
        // The checks stop at the first failure, so their order decides the number: a missing file
        // under a bad address reports 4112, not 4100.
        if (!initialized) {
            return 4114;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(mDeviceAddress)) {
            return 4112;
        }
        if (TextUtils.isEmpty(mFilePath)) {
            return 4098;
        }
        // The extension is compared ignoring case, so fw.BIN passes; any other extension fails
        // with 4099 before the file's existence is checked.
        if (!"BIN".equalsIgnoreCase(FileUtils.getFileExtensionFromUrl(mFilePath))) {
            return 4099;
        }
        if (!FileUtils.exists(mFilePath)) {
            return 4100;
        }
        return 0;
    }

    /**
     * Loads the images of the file again for the current device info and selects the image at
     * the progress's current file index.
     *
     * @throws DfuException 4097 when no image is left for the device
     */
    protected void reloadBinInputStreams() {
        // Streams from an earlier load are closed before the list is replaced; on the first call
        // the list is empty.
        for (BaseBinInputStream stream : mBinInputStreams) {
            closeInputStream(stream);
        }
        mBinInputStreams = BinFactory.loadImageBinFile(mFilePath, fileIndicator, getOtaDeviceInfo(),
                versionCheckMechanism);
        if (mBinInputStreams == null || mBinInputStreams.isEmpty()) {
            throw new DfuException("no image to send", 4097);
        }
        // Copying keeps the ids already stored and pads with zeros: a length-1 array and three
        // images give {id0, 0, 0}.
        if (mSentImageIds.length < mBinInputStreams.size()) {
            mSentImageIds = Arrays.copyOf(mSentImageIds, mBinInputStreams.size());
        }
        getDfuProgressInfo().setMaxFileCount(mBinInputStreams.size());
        reloadCurrentBinInputStream();
        mBinInputStreamLoaded = true;
    }

    /**
     * Selects the image at the progress's current file index (the first one when the index is
     * out of range) and the one after it.
     */
    protected void reloadCurrentBinInputStream() {
        int count = mBinInputStreams.size();
        // The index is used only when it lies inside the list: index 3 with two images falls back
        // to 0, and the corrected value is written back to the progress.
        int index = getDfuProgressInfo().getCurrentFileIndex();
        if (index < 0 || index >= count) {
            index = 0;
        }
        getDfuProgressInfo().setCurrentFileIndex(index);
        mCurBinInputStream = count > 0 ? mBinInputStreams.get(index) : null;
        if (mCurBinInputStream != null) {
            // Restarts the progress for the selected image's id and version.
            getDfuProgressInfo().initialize(mCurBinInputStream.getImageId(),
                    mCurBinInputStream.getImageVersion(), mCurBinInputStream.remainSizeInBytes());
        }
        // On the last image the next stream is null.
        mNextBinInputStream = index + 1 < count ? mBinInputStreams.get(index + 1) : null;
    }

    /**
     * Selects the next image; {@link DfuProgressInfo#sendOver()} has already moved the index on.
     */
    protected void switchToNextImage() {
        reloadCurrentBinInputStream();
    }

    /**
     * Moves the current stream to where the device stopped.
     *
     * @param offset    the device's offset, header included
     * @param hasOtaCmd true to read through {@code read(byte[], int)}
     */
    protected void seekBinInputStream(int offset, boolean hasOtaCmd) {
        try {
            int position = 0;
            // An offset of 0, or no current stream, leaves position at 0, so bytesSent is reset to
            // 0.
            if (offset != 0 && mCurBinInputStream != null) {
                byte[] buffer = new byte[getDfuProgressInfo().getImageSizeInBytes()];
                // The header is not part of the buffer, so its size is taken off the offset and
                // the result kept between 0 and the image size. With header size H, offset H+100
                // skips 100 bytes, and any offset at or below H skips none.
                int skip = Math.min(Math.max(offset - BaseBinInputStream.HEADER_SIZE, 0), buffer.length);
                // The read's return value becomes bytesSent; a negative return is clamped to 0
                // below.
                position = hasOtaCmd ? mCurBinInputStream.read(buffer, skip)
                        : mCurBinInputStream.read(buffer, 0, skip);
            }
            getDfuProgressInfo().setBytesSent(Math.max(position, 0));
        } catch (IOException e) {
            ZLogger.e(e.toString());
            // An IOException ends the session as DfuException 257, which is unchecked, so callers
            // need no throws clause.
            throw new DfuException("Error while reading file", 257);
        }
    }

    /**
     * An image over 102400 bytes skips the bytes from 104000 to 143348, as the thread form does.
     */
    protected void checkBinInputStream(BaseBinInputStream is) {
        // Applies only when bytesSent equals 104000 exactly: bytesSent then becomes 143348 and the
        // stream skips 39348 bytes. A packet that passes over 104000 without stopping on it leaves
        // the stream as it is.
        if (getDfuProgressInfo().getImageSizeInBytes() > 102400
                && getDfuProgressInfo().getBytesSent() == 104000) {
            try {
                getDfuProgressInfo().setBytesSent(143348);
                is.skip(143348 - 104000);
            } catch (IOException e) {
                // A failed skip is only logged, and by then bytesSent has already been moved.
                ZLogger.e(e.toString());
            }
        }
    }

    /**
     * @return the 16-bit XOR of the little-endian byte pairs of {@code buf[0..len)} (an odd last
     * byte counts as a pair with 0), its two bytes swapped as the thread form's report sends it
     */
    protected int calculateChecksum(byte[] buf, int len) {
        int checksum = 0;
        for (int i = 0; i < len; i += 2) {
            // For example, {0x12, 0x34} gives the pair 0x3412, returned as 0x1234; {0x01, 0x02,
            // 0x03} gives 0x0201 ^ 0x0003 = 0x0202, which reads the same swapped.
            checksum ^= (buf[i] & 0xFF) | (i + 1 < len ? (buf[i + 1] & 0xFF) << 8 : 0);
        }
        return (checksum & 0xFF) << 8 | checksum >> 8;
    }

    /**
     * @param remoteSize the buffer the device has: the configured size when it holds that much,
     *                   else half of it
     */
    protected void setMaxBufferSize(int remoteSize) {
        // With the configured 256, a device reporting 300 gets 256 and one reporting 200 gets 100.
        mCurrentMaxBufferSize = remoteSize >= mMaxBufferCheckSize ? mMaxBufferCheckSize : remoteSize / 2;
    }

    protected void setBufferCheckMtuSize(int remoteSize) {
        mBufferCheckMtuSize = DfuUtils.adjustBufferCheckMtuSize(remoteSize);
    }

    /**
     * @return true (stop, no retry) unless the error carries the 0x800 connection-state flag
     */
    protected boolean isFatalError(int error) {
        // For example, 4128 (0x1020) and 265 (0x109) lack 0x800 and are fatal, while 0x0801 is
        // not.
        return (error & 0x800) == 0;
    }

    /**
     * Called after each data packet write completes: ends the image when all of it is sent and
     * reports the progress.
     */
    protected void onDataPacketWritten() {
        // Volatile, so the worker sees the end of the image set here even if the write completes
        // on another thread.
        mImageTransferCompleted = getDfuProgressInfo().isFileSendOver();
        if (mThreadCallback != null) {
            mThreadCallback.onProgressChanged(getDfuProgressInfo());
        }
    }

    /**
     * Called after each data packet is sent: waits (once, up to 60 s) while the device says it is
     * busy.
     */
    protected void onPacketSent() {
        synchronized (mRemoteBusyLock) {
            // A single wait, not a loop: it returns on any notify of the lock, including
            // abort()'s, or after 60 s whether or not the device is still busy. Nothing is waited
            // for when the device is not busy or the session is already aborted.
            if (mRemoteBusy && !mAborted) {
                try {
                    mRemoteBusyLock.wait(60000);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait and is only logged; wait() clears the thread's
                    // interrupt flag when it throws.
                    ZLogger.w(e.toString());
                }
            }
        }
    }

    /**
     * Waits up to 30 s for {@link #mConnectionState} 0; the GATT callback notifies
     * {@link #mConnectionLock}.
     */
    protected void waitUntilDisconnected() {
        synchronized (mConnectionLock) {
            // Returns at once when already disconnected or aborted; otherwise it waits once, for
            // up to 30 s, and abort() also ends that wait.
            if (mConnectionState != 0 && !mAborted) {
                try {
                    mConnectionLock.wait(30000);
                } catch (InterruptedException e) {
                    ZLogger.w(e.toString());
                }
            }
        }
    }

    /**
     * Before a second round of connection attempts: scans for the configured address.
     *
     * @throws DfuException 265 when the device is not found within 31 s
     */
    protected void prepareReconnect() {
        // scan(false) matches on the configured address itself, not on advertising data.
        scan(false, 31000);
    }

    /**
     * Scans for the device in OTA mode: its manufacturer data (company id 93, or the vendor id of
     * the device info) is its 6-byte MAC for IC types 4 and 5, else its address in array order.
     * The found address becomes {@link #mTargetAddress}.
     *
     * @throws DfuException 265 when no such device is found in time
     */
    protected void scanOtaDevice(long timeoutMs) {
        scan(true, timeoutMs);
    }

    private void scan(boolean otaMode, long timeoutMs) {
        scanForOtaMode = otaMode;
        // Cleared before the scan starts, so an address left over from an earlier scan cannot
        // count.
        foundAddress = null;
        // The scan starts before scanLock is taken, so the callback may report a match first; the
        // loop tests foundAddress before each wait and so does not miss it.
        mScannerPresenter.scanDevice(true);
        synchronized (scanLock) {
            long end = System.currentTimeMillis() + timeoutMs;
            long left;
            // Loops because wait() can return early. Each pass waits only for the time left, and
            // the loop ends on a match, an abort or the deadline.
            while (foundAddress == null && !mAborted && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    scanLock.wait(left);
                } catch (InterruptedException e) {
                    // An interrupt stops the waiting; with no address found, the method then
                    // throws.
                    break;
                }
            }
        }
        // The scan is stopped on every path, whether by match, abort or timeout, before the result
        // is judged.
        mScannerPresenter.scanDevice(false);
        if (foundAddress == null) {
            // 4128 when abort() ended the wait, 265 when time ran out.
            throw new DfuException("device not found", mAborted ? 4128 : 265);
        }
        mTargetAddress = foundAddress;
    }

    private boolean matches(ExtendedBluetoothDevice device) {
        BluetoothDevice bluetoothDevice = device.getDevice();
        if (!scanForOtaMode) {
            return bluetoothDevice != null && bluetoothDevice.getAddress().equals(mDeviceAddress);
        }
        SpecScanRecord record = SpecScanRecord.parseFromBytes(device.getScanRecord());
        if (record == null) {
            return false;
        }
        // A vendor id known from the device info replaces the default company id 93.
        int vendorId = getOtaDeviceInfo().getVendorId() > 0 ? getOtaDeviceInfo().getVendorId() : 93;
        byte[] data = record.getManufacturerSpecificData(vendorId);
        if (data == null) {
            return false;
        }
        if (getOtaDeviceInfo().icType == 4 || getOtaDeviceInfo().icType == 5) {
            // For IC types 4 and 5 the whole data must equal the device MAC byte for byte, so any
            // extra or missing byte fails the match.
            return Arrays.equals(getOtaDeviceInfo().getDeviceMac(), data);
        }
        String address = BluetoothHelper.formatAddressPositive(data);
        // Other IC types compare the address formatted from the data with the configured device
        // address.
        return address != null && address.equals(mDeviceAddress);
    }

    private final ScannerCallback scannerCallback = new ScannerCallback() {
        @Override
        public void onNewDevice(ExtendedBluetoothDevice device) {
            super.onNewDevice(device);
            // Runs on the scanner's callback. foundAddress is set and notified under scanLock so
            // the waiting scan() sees it.
            if (device != null && device.getDevice() != null && matches(device)) {
                synchronized (scanLock) {
                    foundAddress = device.getDevice().getAddress();
                    scanLock.notifyAll();
                }
            }
        }
    };

    protected void closeInputStream(BaseBinInputStream is) {
        if (is != null) {
            // A failing close is logged, not thrown, so callers that close several streams go on
            // with the rest.
            try {
                is.close();
            } catch (IOException e) {
                ZLogger.e("closeInputStream fail: " + e.toString());
            }
        }
    }
}
