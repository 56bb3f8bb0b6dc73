/*
 * Runs a firmware update of a Bluetooth LE device over GATT on its own worker thread. It connects,
 * and in work mode 0 it can first switch the device into its update mode and connect to it again
 * after a scan. It then discovers the OTA, DFU and device-information services, reads device and
 * version data, and streams each image through the DFU data characteristic while sending opcodes
 * to the DFU control point. Each GATT call starts on the worker and blocks on a lock until
 * gattCallback stores the result in shared volatile fields (mErrorState, mConnectionState,
 * notification and read values) and calls notifyAll. run drives transferImages, which repeats
 * prepareConnection, uploadImage and activation once per image and reports failures through
 * handleError.
 */
package com.realsil.sdk.dfu.core.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.realsil.sdk.core.bluetooth.BluetoothUuid;
import com.realsil.sdk.core.bluetooth.GlobalGatt;
import com.realsil.sdk.core.bluetooth.impl.BluetoothGattImpl;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.ScannerPresenter;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.core.algorithm.CRC16;
import com.realsil.sdk.dfu.core.BaseDfuThread;
import com.realsil.sdk.dfu.core.DfuThreadCallback;
import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The connection, write, read, notification and busy locks, mErrorState and the progress state are
 * assigned here but not declared here, so they come from BaseDfuThread. The worker methods below
 * wait on them and gattCallback fills them, so each wait must start only after its flag has been
 * cleared.
 */
public class GattDfuTask extends BaseDfuThread implements GattDfuProfile {

    /**
     * Fetched in initialize. While it is non-null, connect and closeGatt go through it by device
     * address instead of calling connectGatt and close directly.
     */
    private GlobalGatt globalGatt;

    /**
     * The connection made by the most recent connect call. Every read, write and notification
     * setup uses it, and a failed attempt closes it before the next attempt replaces it.
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * These defaults apply until initialize parses the config strings. A parse failure there
     * leaves the failing UUID and the ones parsed after it at these values.
     */
    private UUID dfuServiceUuid = Dfu.DFU_SERVICE;
    private UUID dfuDataUuid = Dfu.DFU_DATA_CHARACTERISTIC;
    private UUID dfuControlPointUuid = Dfu.DFU_CONTROL_POINT_CHARACTERISTIC;

    private BluetoothGattCharacteristic disPnpIdCharacteristic;
    //#--OTA Service--#
    private BluetoothGattService otaService;
    /**
     * Set to write-without-response in discoverOtaService and written only by enterOtaMode. While
     * it is null, enterOtaMode returns false and prepareConnection reports error 280.
     */
    private BluetoothGattCharacteristic otaEnterModeCharacteristic;
    private BluetoothGattCharacteristic otaDeviceMacCharacteristic;
    private BluetoothGattCharacteristic otaAppVersionCharacteristic;
    private BluetoothGattCharacteristic otaPatchVersionCharacteristic;
    private BluetoothGattCharacteristic otaPatchExtensionCharacteristic;
    private BluetoothGattCharacteristic otaDeviceInfoCharacteristic;
    /**
     * Rebuilt on each OTA service discovery from consecutive short UUIDs. readVersionInfo reads it
     * in list order when the device's otaVersion is not 0.
     */
    private List<BluetoothGattCharacteristic> imageVersionCharacteristics;

    //#--DFU Service--#
    private BluetoothGattService dfuService;
    /**
     * Carries every DFU opcode. discoverDfuService gives it the default write type, so each write
     * waits for a write callback before the next step.
     */
    private BluetoothGattCharacteristic dfuControlPointCharacteristic;
    /**
     * Receives raw image packets without response. Each successful write callback on this UUID
     * adds the packet length to the progress count.
     */
    private BluetoothGattCharacteristic dfuDataCharacteristic;

    //notification
    private volatile byte[] mNotificationValue = null;
    /**
     * Set only by onDescriptorWrite after a successful CCCD write. setNotification clears it
     * before writing and checks it after the wait to decide whether error 266 is raised.
     */
    private volatile boolean mDescriptorWritten = false;
    /**
     * Set before waiting in waitForNotification and cleared just before the wait. Only a callback
     * that sets it again shows that a notification arrived within the timeout.
     */
    private volatile boolean mNotificationReceived = false;
    /**
     * Cleared by requestMtu before the request and set by onMtuChanged whatever the status, so
     * requestMtu only learns that a callback came, not whether it succeeded.
     */
    private volatile boolean mMtuChanged = false;

    private int mMtuSize = 23;

    public GattDfuTask(Context context, DfuThreadCallback callback, DfuConfig dfuConfig) {
        super(context, dfuConfig, callback);
    }

    /**
     * Parses the three DFU UUIDs from the config. The initialized flag is set even when parsing
     * throws, because the defaults remain usable.
     */
    @Override
    protected void initialize() {
        super.initialize();

        this.globalGatt = GlobalGatt.getInstance();

        try {
            this.dfuServiceUuid = UUID.fromString(getDfuConfig().getDfuServiceUuid());
            this.dfuDataUuid = UUID.fromString(getDfuConfig().getDfuDataUuid());
            this.dfuControlPointUuid = UUID.fromString(getDfuConfig().getDfuControlPointUuid());
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        }

        this.initialized = true;
    }

    @Override
    protected ScannerParams createScannerParams() {
        // The 31 s scan period matches the 31000 ms passed to scanOtaDevice in prepareConnection.
        ScannerParams scannerParams = new ScannerParams(ScannerPresenter.SCAN_MODE_GATT);
        scannerParams.setScanPeriod(31000L);

        return scannerParams;
    }

    /**
     * connect remote device or ota device
     */
    private boolean prepareConnection() throws DfuException {
        // Work mode 0 may switch the device into its update mode and reconnect. Every other mode
        // uploads over the first connection and never enters OTA mode.
        if (mOtaWorkMode == 0) {
            // mSkipEnterOtaMode is true on a retry, or after mechanism 3 hands over, so the device
            // is taken to be advertising in update mode already.
            if (mSkipEnterOtaMode) {
                if (TextUtils.isEmpty(mTargetAddress)) {
                    // An empty or null target address, which transferImages sets for mechanism 3,
                    // makes the code scan for the device before connecting.
                    scanOtaDevice(31000L);
                }

                connectOtaRemoteDevice(mTargetAddress);

                // The environment (device info, versions and image streams) is built once. Later
                // reconnects only reload the current stream so the transfer can continue.
                if (!mOtaEnvironmentPrepared) {
                    prepareOtaEnvironment();
                } else {
                    reloadCurrentBinInputStream();
                }

                // No stream for the current image means there is nothing to send, so error 4097 is
                // reported without a device reset.
                if (null == mCurBinInputStream) {
                    notifyError(4097);
                    return false;
                }
            } else {
                // The first connection goes to the normal device. Its info is read here, before
                // the switch, because the reboot into update mode ends this connection.
                connectRemoteDevice(mTargetAddress);

                if (!mOtaEnvironmentPrepared) {
                    prepareOtaEnvironment();
                } else {
                    reloadCurrentBinInputStream();
                }

                if (null == mCurBinInputStream) {
                    notifyError(4097);
                    return false;
                }

                // enterOtaMode returns false when the enter-mode characteristic is missing or the
                // write could not be started, and that is reported as 280.
                if (!enterOtaMode()) {
                    notifyError(280);
                    return false;
                }

                // After the switch the device reboots and advertises again, so it is found by a
                // scan before connecting a second time.
                scanOtaDevice(31000L);

                connectOtaRemoteDevice(mTargetAddress);
            }

            // The DFU characteristics are checked on the connection that will carry the upload. A
            // non-zero code (262 or 263) goes to the retry logic in transferImages.
            int serviceSearchResult = checkDfuCharacteristics();
            if (0 != serviceSearchResult) {
                throw new DfuException("load dfu service failed", serviceSearchResult);
            }
            // From now on a retry connects straight to the device in update mode instead of
            // sending the enter command again.
            mSkipEnterOtaMode = true;
        } else {
            // In other modes the DFU characteristics must already exist on the normal connection.
            // They are checked before the environment is prepared because readDeviceInfo in mode
            // 18 writes to the control point.
            connectRemoteDevice(mTargetAddress);

            int serviceSearchResult = checkDfuCharacteristics();
            if (0 != serviceSearchResult) {
                throw new DfuException("load dfu service failed", serviceSearchResult);
            }

            if (!mOtaEnvironmentPrepared) {
                prepareOtaEnvironment();
            } else {
                reloadCurrentBinInputStream();
            }

            if (null == mCurBinInputStream) {
                notifyError(4097);
                return false;
            }
        }

        return true;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this task, so the task
     * must be constructed on a thread that has a Looper. The delayed discovery then runs on that
     * thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Discovery runs only while the connection is still in state 513, which the connected callback
     * sets. A disconnect or an earlier state change in the meantime makes the delayed run do
     * nothing.
     */
    private Runnable discoverServicesRunnable = new Runnable() {
        @Override
        public void run() {
            if (mConnectionState == 513) {
                ZLogger.v(">> mBondState: " + getBondState(mTargetAddress));
                discoverServices();
            }
        }
    };

    /**
     * Starts discovery on the current connection. Failing to start, or having no connection, sets
     * 258 and wakes connect() at once instead of letting it wait 32 s.
     */
    private boolean discoverServices() {
        boolean discoverServicesResult = false;

        if (bluetoothGatt == null) {
            ZLogger.w("mBluetoothGatt == null");

            mErrorState = 258;
            try {
                synchronized (mConnectionLock) {
                    mConnectionCallbackReceived = true;
                    mConnectionLock.notifyAll();
                }
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
            return discoverServicesResult;
        }

        // When the task is already aborted no discovery is started and nothing is woken here, so
        // connect() waits for another callback or its timeout.
        if (!mAborted) {
            ZLogger.d(true, "Attempting to start service discovery...");
            discoverServicesResult = bluetoothGatt.discoverServices();
            ZLogger.d(true, "discoverServices " + (discoverServicesResult ? "succeed" : "failed"));

            if (!discoverServicesResult) {
                mErrorState = 258;
                try {
                    synchronized (mConnectionLock) {
                        mConnectionCallbackReceived = true;
                        mConnectionLock.notifyAll();
                    }
                } catch (Exception e) {
                    ZLogger.e(e.toString());
                }
            }
        } else {
            ZLogger.w("task already aborted, ignore");
        }

        return discoverServicesResult;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Records every connection-state change. All paths except the first connected event fall
        // through to the notify at the end, which releases connect() or any other waiter on
        // mConnectionLock.
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (mAborted) {
                        ZLogger.w("task already aborted, ignore");
                        return;
                    }
                    // Discovery is delayed 1600 ms in both the bonded and the unbonded case.
                    int delayTime = gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED ? 1600 : 1600;
                    // Only the first connected event schedules discovery and returns without
                    // waking connect(), which keeps waiting for the discovery result. A repeated
                    // connected event while already in 513 falls through and wakes connect(),
                    // which then sees state 513 rather than 514 and returns 264.
                    if (delayTime > 0 && mConnectionState != 513) {
                        setConnectionState(513);
                        ZLogger.d("delay to discover service for : " + delayTime);
                        if (mHandler != null) {
                            // Removing any pending run first keeps a single delayed discovery even
                            // if connected events repeat.
                            mHandler.removeCallbacks(discoverServicesRunnable);
                            mHandler.postDelayed(discoverServicesRunnable, delayTime);
                        } else {
                            discoverServices();
                        }
                        return;
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A clean disconnect while image data is being sent (process state 521) is
                    // turned into an error, e.g. status 0 gives 0x800, so the blocked transfer
                    // fails instead of hanging.
                    if (mProcessState == 521) {
                        mErrorState = 0x800 | status;
                        ZLogger.i(true, "disconnect in OTA process, mErrorState: " + mErrorState);
                    }
                    setConnectionState(0);
                }
            } else {
                // Any non-success status is recorded with the 0x800 flag. For example status 133
                // becomes 0x885 (2181), which connectWithRetry recognises by masking the flag off.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    setConnectionState(0);
                }

                mErrorState = 0x800 | status;
            }

            // Wakes the worker waiting in connect() so it can read mConnectionState and
            // mErrorState.
            synchronized (mConnectionLock) {
                mConnectionCallbackReceived = true;
                mConnectionLock.notifyAll();
            }
        }

        // A successful discovery fills the OTA, DFU and DIS characteristic fields and moves the
        // connection to 514. connect(), readCharacteristic, writeWithRetry and waitForNotification
        // all require 514 before they wait.
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (mAborted) {
                ZLogger.w("task already aborted, ignore");
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                discoverOtaService(gatt);
                discoverDfuService(gatt);
                discoverDisService(gatt);

                setConnectionState(514);
            } else {
                mErrorState = 0x800 | status;
            }

            synchronized (mConnectionLock) {
                mConnectionCallbackReceived = true;
                mConnectionLock.notifyAll();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                UUID dscUuid = descriptor.getUuid();
                if (CLIENT_CHARACTERISTIC_CONFIG.equals(dscUuid)) {
                    mDescriptorWritten = true;
                }
            } else {
                mErrorState = 0x400 | status;
            }
            notifyNotificationLock();
        }

        // Handles write confirmations. Progress for data packets is counted here rather than in
        // the upload loops, and mWriteRetry tells writeWithRetry whether to send the same bytes
        // again.
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mWriteRetry = false;
                UUID characteristicUuid = characteristic.getUuid();
                // Control-point writes only clear mWriteRetry on success; counting sent bytes
                // applies to the data characteristic alone.
                if (dfuDataUuid != null && dfuDataUuid.equals(characteristicUuid)) {
                    if (value != null) {
                        getDfuProgressInfo().addBytesSent(value.length);
                        onDataPacketWritten();
                    } else {
                        ZLogger.w("characteristic'value is null, exception");
                    }
                }
            } else if (status == BluetoothGatt.GATT_FAILURE || status == BluetoothGatt.GATT_CONNECTION_CONGESTED) {
                UUID characteristicUuid = characteristic.getUuid();
                if (dfuDataUuid != null && dfuDataUuid.equals(characteristicUuid)) {
                    // A congested status on a data packet is treated as delivered: it is counted
                    // and not resent.
                    if (status == BluetoothGatt.GATT_CONNECTION_CONGESTED) {
                        mWriteRetry = false;
                        if (value != null) {
                            getDfuProgressInfo().addBytesSent(value.length);
                            onDataPacketWritten();
                        } else {
                            ZLogger.w("characteristic'value is null, exception");
                        }
                    } else {
                        // GATT_FAILURE on a data packet leaves mErrorState at 0 and sets
                        // mWriteRetry, so writeWithRetry waits 1 s and resends the same packet.
                        mWriteRetry = true;
                        ZLogger.d(true, "write image packet error, status=" + status + ", please retry.");
                    }
                }
            } else {
                // Any other failing status, on any characteristic, becomes 0x400 plus the status,
                // e.g. 0x0D gives 0x40D, and writeWithRetry throws it.
                mErrorState = 0x400 | status;
                ZLogger.w(true, String.format("Characteristic write error: 0x%04X",
                        mErrorState));

            }
            // The write lock is signalled on every outcome so the waiting writeWithRetry never
            // depends on its 15 s timeout once a callback arrives.
            synchronized (mWriteLock) {
                mWriteCalled = true;
                mWriteLock.notifyAll();
            }
        }

        // Stores the value for readCharacteristic on success or records 0x400 plus the status,
        // then wakes the reader in both cases.
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mReadValue = characteristic.getValue();
            } else {
                mErrorState = 0x400 | status;
                ZLogger.e(String.format(Locale.US, "read Characteristic error:0x%04X",
                        mErrorState));
            }
            synchronized (mCharacteristicReadCalledLock) {
                mCharacteristicReadCalled = true;
                mCharacteristicReadCalledLock.notifyAll();
            }
        }

        // The new MTU is only logged and the status is not checked. The flag and the notify
        // release the wait in requestMtu.
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            ZLogger.v("mtu=" + mtu);
            mMtuChanged = true;
            notifyNotificationLock();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            handleNotification(characteristic.getValue());
        }

        // Parses control-point notifications laid out as [0]=response type, [1]=request opcode,
        // then payload; the callers read a status byte at index 2. Values shorter than 2 bytes,
        // and response types other than 16, are dropped.
        private synchronized void handleNotification(byte[] value) {
            if (value == null || value.length < 2) {
                ZLogger.w("notification data invalid");
                return;
            }

            final int responseType = (value[0] & 0xFF);
            final int requestOpCode = (value[1] & 0xFF);
            ZLogger.v(true, String.format("responseType = %02X , requestOpCode = %02X",
                    responseType, requestOpCode));
            if (responseType == 16) {
                switch (requestOpCode) {
                    // The reply to the connection parameter update (opcode 7) is stored like any
                    // other response so the wait in updateConnectionParameters returns.
                    case 7:
                        synchronized (mNotificationLock) {
                            ZLogger.i("ignore connection parameters notification");
                            mNotificationValue = value;
                            mNotificationReceived = true;
                            mNotificationLock.notifyAll();
                        }
                        break;
                    // Opcode 8 is an unsolicited busy report and does not touch
                    // mNotificationValue, so it never satisfies a pending response wait. For
                    // example {0x10, 0x08, 0x01} sets mRemoteBusy to true, and a 2-byte form reads
                    // as not busy.
                    case 8:
                        int busyMode = 0;
                        if (value.length >= 3) {
                            busyMode = value[2];
                        }
                        ZLogger.d("remote state changed, busyMode=" + busyMode);
                        synchronized (mRemoteBusyLock) {
                            mRemoteBusy = busyMode == 1;
                            mRemoteBusyLock.notifyAll();
                        }
                        break;
                    // Every other opcode's reply becomes the value that waitForNotification
                    // returns.
                    default:
                        synchronized (mNotificationLock) {
                            mNotificationValue = value;
                            mNotificationReceived = true;
                            mNotificationLock.notifyAll();
                        }
                        break;
                }
            }
        }
    };

    @Override
    public boolean abort() {
        // A pending delayed discovery is removed so it cannot start discovery after the abort.
        if (mHandler != null) {
            mHandler.removeCallbacks(discoverServicesRunnable);
        }
        return super.abort();
    }

    @Override
    public void run() {
        // Loads the image files first. A non-zero result is reported without connecting to
        // anything.
        super.run();
        try {
            this.setName("GattDfuTask");
            ZLogger.i("GattDfuTask running.");

            int errorCode = loadImageFiles();
            if (errorCode != 0) {
                notifyError(errorCode);
                return;
            }

            setProcessState(514);

            if (getDfuConfig().isThroughputEnabled()) {
                getThroughputManager().start();
            }

            // Each run starts from the configured device address, and only work mode 0 starts with
            // the enter-OTA-mode step.
            mTargetAddress = mDeviceAddress;
            mSkipEnterOtaMode = mOtaWorkMode != 0;
            transferImages();
            // The stream is closed here after transferImages returns on any path, so handleError
            // and the activation steps closing it earlier does no harm.
            closeInputStream(mCurBinInputStream);
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
            // Any unexpected exception ends the task through notifyError with code 0, so no device
            // reset is sent.
            notifyError(0);
        }
        ZLogger.d(true, "DfuThread stopped");

        // An abort requested while running ends in process state 259 once the worker has stopped.
        if (mProcessState == STATE_ABORTING) {
            setProcessState(259);
        }
    }

    private boolean transferImages() {
        boolean result = false;
        int retryCount = 0;
        // One pass connects, uploads one image, then either finishes, activates it, or moves to
        // the next image. The loop repeats until the last image is done or a return ends it.
        do {
            if (!checkProcessState()) {
                handleError(4128, true);
                return false;
            }

            try {
                if (!prepareConnection()) {
                    return false;
                }

                // For icType 3 or lower the worker waits 10 s after connecting and before
                // uploading, for the first image and for later ones alike.
                if (getOtaDeviceInfo().icType <= 3) {
                    if (getDfuProgressInfo().getCurrentFileIndex() == 0) {
                        try {
                            Thread.sleep(10000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            Thread.sleep(10000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (!uploadImage()) {
                    return false;
                }

                // mBytesSentBuffer sums the bytes sent since the last activation. It becomes the
                // active image size and drives the temporary buffer check for mechanism 3.
                mBytesSentBuffer += getDfuProgressInfo().getBytesSent();
                if (getDfuProgressInfo().isLastImageFile()) {
                    ZLogger.d("no pendding image file to upload.");
                    if (getDfuConfig().isThroughputEnabled()) {
                        getThroughputManager().sendOver();
                    }
                    getDfuProgressInfo().setActiveImageSize(mBytesSentBuffer);
                    // Without auto-activation the task stops at STATE_PENDING_ACTIVE_IMAGE and
                    // waits for activeImage to be called. With it, the image is activated and the
                    // process ends in 258.
                    if (!mAutoActiveEnabled) {
                        setProcessState(STATE_PENDING_ACTIVE_IMAGE);
                    } else {
                        activateImage();
                        setProcessState(258);
                    }
                    result = true;
                } else {
                    ZLogger.d("has pendding image file to upload");
                    // Update mechanism 1 activates each image on its own. The device resets, and
                    // the next pass reconnects to the original address and, in mode 0, enters OTA
                    // mode again. Mode 18 also rebuilds the environment for the new connection.
                    if (getOtaDeviceInfo().getUpdateMechanism() == 1) {
                        mTargetAddress = mDeviceAddress;
                        mSkipEnterOtaMode = mOtaWorkMode != 0;
                        mBytesSentBuffer = 0;
                        if (mOtaWorkMode == 18) {
                            mOtaEnvironmentPrepared = false;
                        }
                        activateImage();
                        switchToNextImage();
                    } else if (getOtaDeviceInfo().getUpdateMechanism() == 3) {
                        if (null != mNextBinInputStream) {
                            ZLogger.v(String.format(Locale.US, "nextBinSize=%d, mBytesSentBuffer=%d, otaTempBufferSize=%d",
                                    mNextBinInputStream.remainSizeInBytes(), mBytesSentBuffer,
                                    getOtaDeviceInfo().otaTempBufferSize * 4096));

                            // Mechanism 3 hands over only when the next image no longer fits
                            // beside what is buffered. For example otaTempBufferSize 100 gives
                            // 409600 bytes, and a remaining 300000 plus 200000 already sent is
                            // 500000, so it hands over.
                            if (mNextBinInputStream.remainSizeInBytes() + mBytesSentBuffer
                                    > getOtaDeviceInfo().otaTempBufferSize * 4096) {
                                ZLogger.i("make device to enter the ota advertiser mode, and let the app continue update image");

                                // A null target makes prepareConnection scan again.
                                // mSkipEnterOtaMode set to true makes it connect directly to the
                                // device in update mode.
                                mTargetAddress = null;
                                mSkipEnterOtaMode = true;
                                mBytesSentBuffer = 0;
                                if (mOtaWorkMode == 18) {
                                    mOtaEnvironmentPrepared = false;
                                }

                                // Sends {4, 1}, where activateImage sends only {4}. The connection
                                // is then closed and the next image follows on a new connection.
                                sendActiveImageCommand((byte) 1);
                                switchToNextImage();
                            }
                        }
                    }
                }
            } catch (DfuException e) {
                ZLogger.e(DfuConstants.parseOtaState(mProcessState) + ", " + e.toString());
                int errorCode = e.getErrorNumber();
                // An abort (4128) resets the device, while a missing stream (4097) is only
                // reported. Both end the loop.
                if (errorCode == 4128) {
                    handleError(errorCode, true);
                    return result;
                } else if (errorCode == 4097) {
                    handleError(errorCode, false);
                    return result;
                } else {
                    retryCount++;
                    // Modes other than 0 and fatal errors give up at once. In mode 0 the first
                    // failure sets retryCount to 1 and retries on a fresh connection; the second
                    // sets it to 2 and gives up with a reset.
                    if (mOtaWorkMode != 0 || retryCount >= 2 || isFatalError(errorCode)) {
                        resetSystem();
                        if (mOtaWorkMode == 0) {
                            // In mode 0 the worker waits for the reset to drop the link before
                            // reporting the error.
                            waitUntilDisconnected();
                        }
                        handleError(errorCode, false);
                        return result;
                    } else {
                        // Closes the failed connection so the next pass of the loop connects from
                        // scratch.
                        terminateConnection(errorCode);
                    }
                }
            }

            try {
                // A 1 s pause separates the passes, whether the next one follows an error or an
                // image switch.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (!result);
        return result;
    }

    /**
     * Used when the task is waiting in STATE_PENDING_ACTIVE_IMAGE, and acts only if the base class
     * accepts the call. It reconnects if the link was lost, then activates the images or resets
     * the device, depending on result.
     */
    @Override
    public boolean activeImage(boolean result) {
        if (super.activeImage(result)) {
            if (514 != mConnectionState) {
                ZLogger.d(true, "start to re-connect the RCU which going to active image, current state is: " + mConnectionState);
                // Reconnects with up to three attempts because the device may have dropped the
                // link while waiting for this decision.
                int errorCode = connectWithRetry(mTargetAddress, 3);
                if (0 != errorCode) {
                    ZLogger.e("Something error in OTA process, errorCode: " + errorCode + "mProcessState" + mProcessState);
                    handleError(errorCode, true);
                    return false;
                }
            }

            if (result) {
                try {
                    activateImage();
                } catch (DfuException e) {
                    e.printStackTrace();
                }
                setProcessState(258);
            } else {
                resetSystem();
                if (!isRemoteDisconnected()) {
                    waitUntilDisconnected();
                }
                handleError(274, false);
            }
            return true;
        }
        return false;
    }

    /**
     * Reads everything needed to choose and size the images. The flag is cleared first, so a
     * failure part way leaves it false and the next prepareConnection builds the environment
     * again.
     */
    private void prepareOtaEnvironment() throws DfuException {
        mOtaEnvironmentPrepared = false;
        setProcessState(517);

        try {
            // A fixed 1.5 s pause on the new connection before the first device-info request.
            Thread.sleep(1500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A fresh OtaDeviceInfo replaces whatever an earlier connection reported, so nothing stale
        // is carried into the new read.
        mOtaDeviceInfo = new OtaDeviceInfo(2);
        readDeviceInfo();

        // The MAC address is read only for these icType values. For other types the device info
        // keeps no MAC from this step.
        if (getOtaDeviceInfo().icType == 5 ||
                getOtaDeviceInfo().icType == 9 ||
                getOtaDeviceInfo().icType == 4 ||
                getOtaDeviceInfo().icType == 6 ||
                getOtaDeviceInfo().icType == 7 ||
                getOtaDeviceInfo().icType == 8) {
            readMacAddress();
        }

        readVersionInfo();
        ZLogger.d(getOtaDeviceInfo().toString());
        if (mThreadCallback != null) {
            mThreadCallback.onDeviceInfoChanged(mOtaDeviceInfo);
        }

        // The streams are reloaded only after device info and versions are known.
        reloadBinInputStreams();

        // Adds up the image sizes so the throughput manager gets the total byte count. With no
        // streams the total is 0.
        int fileSize = 0;
        if (mBinInputStreams != null && mBinInputStreams.size() > 0) {
            for (BaseBinInputStream bin : mBinInputStreams) {
                fileSize += bin.getImageSize();
            }
        }

        if (getDfuConfig().isThroughputEnabled()) {
            getThroughputManager().setTotalBytes(fileSize);
        }

        mOtaEnvironmentPrepared = true;
        ZLogger.d("Ota Environment prepared.");
    }

    /**
     * Write the OPCODE_ENTER_OTA_MODE to the enter ota mode characteristic
     *
     * @return false if the characteristic is missing or the write failed
     * @throws DfuException user aborted
     */
    private boolean enterOtaMode() throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", 4128);
        }

        if (otaEnterModeCharacteristic == null) {
            return false;
        }

        setProcessState(518);

        boolean result = true;
        ZLogger.d(true, "<< OPCODE_ENTER_OTA_MODE(0x01), enable device to enter OTA mode");

        try {
            // The write has no response, so a device that resets at once can still make the write
            // wait fail. Only error 267, meaning the write could not be started, counts as
            // failure; the others are ignored.
            result = writeCommand(otaEnterModeCharacteristic, Ota.OPCODE_ENTER_OTA_MODE, false);
        } catch (DfuException e) {
            if (e.getErrorNumber() == 267) {
                result = false;
            }

            ZLogger.e("<< OPCODE_ENTER_OTA_MODE(0x01) failed, ignore it :" + e.getMessage());
            // The ignored error is cleared so that it does not fail the waits that come next.
            mErrorState = 0;
        }

        try {//wait the remote device to be ready
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The worker waits for the reboot to drop the link, then closes the old connection so the
        // next connect starts with a fresh GATT object.
        waitUntilDisconnected();
        closeGatt(bluetoothGatt);
        return result;
    }

    private void connectRemoteDevice(String targetAddress) throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", 4128);
        }
        setProcessState(516);

        // Up to three attempts. On failure the code calls prepareReconnect and makes up to three
        // more, so the normal device gets six attempts in all.
        int errorCode = connectWithRetry(targetAddress, 3);
        if (0 != errorCode) {
            // The abort code is rethrown unchanged so transferImages handles it as an abort, not
            // as a connection failure to retry.
            if (errorCode == 4128) {
                throw new DfuException("aborted, connectRemoteDevice failed", errorCode);
            }
            prepareReconnect();

            errorCode = connectWithRetry(targetAddress, 3);
            if (0 != errorCode) {
                if (errorCode == 4128) {
                    throw new DfuException("aborted, connectRemoteDevice failed", errorCode);
                }
                throw new DfuException("connectRemoteDevice failed", errorCode);
            }
        }
    }

    /**
     * connect remote device do not enter ota mode
     */
    private void connectOtaRemoteDevice(String targetAddress) throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", 4128);
        }

        setProcessState(520);

        // The device in update mode gets one round of three attempts, with no prepareReconnect
        // step in between.
        int errorCode = connectWithRetry(targetAddress, 3);
        if (0 == errorCode) {
            return;
        }

        if (errorCode == 4128) {
            throw new DfuException("aborted, connectRemoteDevice failed", errorCode);
        }
        throw new DfuException("connectOtaRemoteDevice failed", errorCode);
    }

    /**
     * connect to the remote device which needs upgrade
     */
    private int connectWithRetry(String deviceAddress, int maxRetryCount) {
        // Returns 0 on the first successful connect. Otherwise it returns the error of the last
        // attempt, or 4128 when the process state check fails before an attempt.
        int ret;
        int connectionRetry = 0;
        boolean done = false;

        do {
            if (!checkProcessState()) {
                ret = 4128;
                return ret;
            }

            ret = connect(deviceAddress);
            if (0 == ret) {
                return 0;
            }

            // Masking off the 0x800 flag finds GATT_ERROR (133). For example 0x885 & ~0x800 = 133,
            // so disconnect is skipped and only close is called.
            if ((ret & ~0x800) != 133) {
                disconnectGatt(bluetoothGatt);
            } else {
                ZLogger.w(true, "connect fail with GATT_ERROR, do not need disconnect");
            }
            // The connection is closed after every failed attempt so that the next connect call
            // creates a new one.
            closeGatt(bluetoothGatt);

            try {
                // Each failed attempt is followed by 1.6 s. With 3 attempts and up to 32 s of
                // waiting each, one round can take about 100 s.
                Thread.sleep(1600L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (++connectionRetry < maxRetryCount && !done);

        return ret;
    }

    private boolean uploadImage() throws DfuException {
        if (!checkProcessState()) {
            handleError(4128, true);
            return false;
        }

        // The cipher is set up before any command, because startDfu already encrypts the header. A
        // missing key or a failed init is reported as 4113.
        if (getOtaDeviceInfo().isAesEncryptEnabled()) {
            if (mSecretKey == null || !mAesCipher.aesInit(3, mSecretKey)) {
                ZLogger.w(true, "encrpt initial error");
                notifyError(4113);
                return false;
            }
        }

        setProcessState(521);
        ZLogger.v(true, String.format("mOtaWorkMode=%s, ICType=%s",
                DfuConstants.parseOtaMode(mOtaWorkMode), DfuConstants.parseIcType(getOtaDeviceInfo().icType)));

        ZLogger.d(true, String.format(Locale.US, "mImageUpdateOffset=0x%08X(%d)", mImageUpdateOffset, mImageUpdateOffset));
        ZLogger.v(getDfuProgressInfo().toString());

        //# 1. enable notifications for state updates and buffer verify checksums
        setNotification(bluetoothGatt, dfuControlPointCharacteristic, true);

        // The MTU request is made on Android M and later only. A missing MTU callback only costs
        // the 15 s wait and does not stop the upload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestMtu(bluetoothGatt, 256);
        }

        // For icType 3 or lower, buffer-check support is asked with opcode 0x09 and the buffer
        // size is then asked separately. Newer types ask only if device info reports buffer check,
        // and get the sizes in the same reply.
        if (getOtaDeviceInfo().icType <= 3) {
            mRemoteOtaFunctionInfo = reportOtaFunctionVersion();
            ZLogger.v(true, "mRemoteOtaFunctionInfo=" + mRemoteOtaFunctionInfo);
            if (mRemoteOtaFunctionInfo == 1) {
                reportCurrentBufferSize();
            }
        } else {
            ZLogger.v(true, "isBufferCheckEnabled=" + getOtaDeviceInfo().isBufferCheckEnabled());
            if (!getOtaDeviceInfo().isBufferCheckEnabled()) {
                mRemoteOtaFunctionInfo = 0;
            } else {
                mRemoteOtaFunctionInfo = enableBufferCheckMode();
            }
            ZLogger.v(true, "mRemoteOtaFunctionInfo=" + mRemoteOtaFunctionInfo);
        }

        // The connection parameter update is sent only in mode 0, and its failure is ignored.
        if (mOtaWorkMode == 0) {
            updateConnectionParameters();
        }

        getDfuProgressInfo().start();

        //#3. if support breakpoint feature, get remote startdfu index
        if (getDfuConfig().isBreakpointResumeEnabled()) {
            reportTargetImageInfo(getDfuProgressInfo().getCurImageId());
        } else {
            mImageUpdateOffset = 0;
        }

        // Only a fresh upload sends the start command with the image header. A resumed one goes
        // straight to the offset sync.
        if (mImageUpdateOffset == 0) {
            // totally new upgrade
            startDfu();
        }

        // The offset counts the 12-byte header, so a 1000-byte image with an offset of 1012 is
        // already complete and no data is sent before validation.
        if (mImageUpdateOffset - BaseBinInputStream.HEADER_SIZE >= getDfuProgressInfo().getImageSizeInBytes()) {
            ZLogger.i(true, "Last send reach the bottom");
        } else if (getOtaDeviceInfo().icType <= 3) {
            // Mode 17 sends the raw offset and adds the header to the progress counts. Other modes
            // send 12 for a fresh start so the data follows the header.
            if (mOtaWorkMode == 17) {
                syncImageOffsetForNotifyIc(getDfuProgressInfo().getCurImageId());
            } else {
                syncImageOffset(getDfuProgressInfo().getCurImageId());
            }

            if (mRemoteOtaFunctionInfo == 1) {// checkfun support
                uploadImageWithBufferCheck(bluetoothGatt, dfuDataCharacteristic, mCurBinInputStream);
            } else {
                uploadFirmwareImage(bluetoothGatt, dfuDataCharacteristic, mCurBinInputStream);
            }
        } else if (getOtaDeviceInfo().icType != 4
                && getOtaDeviceInfo().icType != 6
                && getOtaDeviceInfo().icType != 7
                && getOtaDeviceInfo().icType != 8
                && getOtaDeviceInfo().icType != 5
                && getOtaDeviceInfo().icType != 9) {
            syncImageOffsetForBeeUpdate(getDfuProgressInfo().getCurImageId());

            if (mRemoteOtaFunctionInfo == 1) {// checkfun support
                uploadImageWithBufferCheckForUpdate(bluetoothGatt, dfuDataCharacteristic, mCurBinInputStream);
            } else {
                uploadFirmwareImageForBee(bluetoothGatt, dfuDataCharacteristic, mCurBinInputStream);
            }
        } else {
            syncImageOffsetForBeeUpdate(getDfuProgressInfo().getCurImageId());

            if (mRemoteOtaFunctionInfo == 1) {// checkfun support
                uploadImageWithBufferCheckForUpdate(bluetoothGatt, dfuDataCharacteristic, mCurBinInputStream);
            } else {
                uploadFirmwareImageForBee(bluetoothGatt, dfuDataCharacteristic, mCurBinInputStream);
            }
        }

        //record current image id
        if (mOtaWorkMode == 18) {
            mSentImageIds[getDfuProgressInfo().getCurrentFileIndex()] = mCurBinInputStream.getImageId();
        }
        getDfuProgressInfo().sendOver();

        // A 30 ms pause after the last packet in mode 17, before the validate command is written.
        if (mOtaWorkMode == 17) {
            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Validation has to answer with status 1, otherwise the upload fails with 517 or 766.
        validateImage(getDfuProgressInfo().getCurImageId());

        return true;
    }

    private void activateImage() throws DfuException {
        // Opcode 4 with no argument activates the images and resets the device.
        sendActiveImageRequest(new byte[]{4});
    }

    private void sendActiveImageCommand(byte activeValue) throws DfuException {
        // Opcode 4 with an argument byte; transferImages sends 1 when handing over to the next
        // image under mechanism 3.
        sendActiveImageRequest(new byte[]{4, activeValue});
    }

    /**
     * Sends an activation request and then closes the connection. After the reset the device may
     * not confirm the write, so write errors other than an abort are ignored.
     */
    private void sendActiveImageRequest(byte[] command) throws DfuException {
        setProcessState(524);

        if (mAborted) {
            throw new DfuException("user aborted", 4128);
        }

        try {
            ZLogger.d(true, "<< OPCODE_DFU_ACTIVE_IMAGE_RESET(0x04)");
            writeCommand(dfuControlPointCharacteristic, command, false);
        } catch (DfuException e) {
            // On an abort, handleError already resets, closes the stream and disconnects, so the
            // method returns without doing those steps a second time.
            if (e.getErrorNumber() == 4128) {
                handleError(4128, true);
                return;//user aborted
            }

            //ignore, just make sure the system begin to reset
            ZLogger.d("Send the last command have some error, ignore it, errorCode=" + e.getErrorNumber());
            mErrorState = 0;
        }

        // Disconnects, refreshes the cache and closes the connection so the next connection starts
        // fresh after the reset.
        terminateConnection(0);

        closeInputStream(mCurBinInputStream);

        ZLogger.i(true, "image active success");
    }

    /**
     * Sends an image as packets of mPacketSize bytes without buffer checks. The loop runs until
     * mImageTransferCompleted becomes true; this method only clears it.
     */
    private void uploadFirmwareImage(final BluetoothGatt gatt,
                                     final BluetoothGattCharacteristic characteristic,
                                     final BaseBinInputStream inputStream) throws DfuException {
        ZLogger.d(String.format(Locale.US, "uploadFirmwareImage: %s", DfuConstants.parseOtaMode(mOtaWorkMode)));

        mErrorState = 0;
        mImageTransferCompleted = false;
        int bytesRead = 0;

        final byte[] buffer = new byte[mPacketSize];
        while (!mImageTransferCompleted) {
            if (mAborted) {
                throw new DfuException("user aborted", 4128);
            }

            // The stream is checked before each read in every mode except 17.
            if (mOtaWorkMode != 17) {
                checkBinInputStream(inputStream);
            }

            ZLogger.v(getDfuProgressInfo().toString());

            if (mSpeedControl != null) {
                mSpeedControl.start();
            }

            try {
                if (mOtaWorkMode == 17) {
                    int sendBytes = getDfuProgressInfo().getBytesSent();
                    // With mPacketSize 20, the first packet is the 12-byte header followed by the
                    // first 8 image bytes, so the header is sent in-line without a separate start
                    // step.
                    if (sendBytes == 0) {// the first packet starts with the 12 bytes header
                        byte[] tmpDataBuf = new byte[mPacketSize];
                        inputStream.read(tmpDataBuf, mPacketSize - BaseBinInputStream.HEADER_SIZE);
                        System.arraycopy(inputStream.getHeaderBuf(), 0, buffer, 0, BaseBinInputStream.HEADER_SIZE);

                        System.arraycopy(tmpDataBuf, 0, buffer, BaseBinInputStream.HEADER_SIZE, mPacketSize - BaseBinInputStream.HEADER_SIZE);
                        bytesRead = mPacketSize;
                    } else if (sendBytes % 256 != 0 && sendBytes % 256 % 240 == 0) {
                        bytesRead = inputStream.read(buffer, 16);
                    } else {
                        bytesRead = inputStream.readPacket(buffer);
                    }
                } else {
                    bytesRead = inputStream.read(buffer, buffer.length);
                }

                // Near the end only the remaining byte count is written, even if the read filled
                // more of the buffer.
                if (getDfuProgressInfo().getRemainSizeInBytes() < mPacketSize) {
                    ZLogger.i(true, "reach the end of the file, only read some");
                    bytesRead = getDfuProgressInfo().getRemainSizeInBytes();
                }
            } catch (IOException e) {
                throw new DfuException("Error while reading file", 257);
            }

            // A read of zero or fewer bytes is fine only when the image has already been fully
            // sent; otherwise it is error 257.
            if (bytesRead <= 0) {
                if (getDfuProgressInfo().isFileSendOver()) {
                    ZLogger.i("image file has already been send over");
                    return;// the image has been send over
                }

                ZLogger.e("Error while reading file with size: " + bytesRead);
                throw new DfuException("Error while reading file", 257);
            }

            //aes encode
            if (getOtaDeviceInfo().isAesEncryptEnabled()) {
                int encryptSize = bytesRead;
                int start = 0;
                while (encryptSize > 0) {
                    if (encryptSize >= 16) {
                        System.arraycopy(mAesCipher.aesEncrypt(buffer, start, 16), 0, buffer, start, 16);
                        encryptSize -= 16;
                        start += 16;

                        if (getOtaDeviceInfo().getAesEncryptMode() == 0) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }

            // Blocks until the write callback arrives. That callback adds the packet to the
            // progress count, which the next pass uses for the end-of-file clamp.
            writeWithRetry(gatt, characteristic, buffer, bytesRead, false);

            onPacketSent();

            // The speed control started at the top of the pass paces the packets here.
            if (mSpeedControl != null) {
                mSpeedControl.block();
            }
        }
    }

    /**
     * Sends the image in blocks of mCurrentMaxBufferSize. After each block a CRC16 is compared
     * with the device's value, and a block that fails is resent up to three times before error
     * 275.
     */
    private void uploadImageWithBufferCheck(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic,
                                            final BaseBinInputStream inputStream) throws DfuException {
        ZLogger.d(true, String.format(Locale.US, "updateImageWithCheckBufferForBee1, packetSize=%d, mCurrentMaxBufferSize=%d",
                mPacketSize, mCurrentMaxBufferSize));

        mErrorState = 0;
        mImageTransferCompleted = false;

        int checkImageBufferSize = 0;
        final byte[] buffer = new byte[mPacketSize];
        // One block read ahead of sending. It stays plain, so the CRC and any resend use the
        // original bytes.
        final byte[] checkImageBuffer = new byte[mCurrentMaxBufferSize];

        while (!mImageTransferCompleted) {
            if (mAborted) {
                throw new DfuException("user aborted", 4128);
            }

            if (mOtaWorkMode != 17) {
                checkBinInputStream(inputStream);
            }

            ZLogger.v(getDfuProgressInfo().toString());

            try {
                // read file, block buffer
                checkImageBufferSize = inputStream.read(checkImageBuffer);

                // The last block is cut to the bytes that remain in the image, as shown by the
                // progress count.
                if (getDfuProgressInfo().getRemainSizeInBytes() < checkImageBufferSize) {
                    ZLogger.i(true, "File in the middle, only read some,  checkImageBufferSize: " + checkImageBufferSize);
                    checkImageBufferSize = getDfuProgressInfo().getRemainSizeInBytes();
                }

                if (checkImageBufferSize != checkImageBuffer.length) {
                    ZLogger.i(true, "Reach the bottom of the image, checkImageBufferSize: " + checkImageBufferSize + "<" + checkImageBuffer.length);
                }
            } catch (IOException e) {
                throw new DfuException("Error while reading file", 257);
            }

            boolean checkOk = false;
            int retransBufferCheckTimes = 0;

            do {
                int pos = 0;

                while (pos < checkImageBufferSize) {
                    // Splits the block into packets. For example a 2048-byte block with 20-byte
                    // packets goes out as 102 full packets and one of 8 bytes.
                    int tobeSentBufferSize = Math.min(buffer.length, (checkImageBufferSize - pos));
                    System.arraycopy(checkImageBuffer, pos, buffer, 0, tobeSentBufferSize);
                    pos += tobeSentBufferSize;

                    // Only the packet copy is encrypted. Mode 0 encrypts just its first full
                    // block, and a short tail under 16 bytes stays plain.
                    if (getOtaDeviceInfo().isAesEncryptEnabled() && tobeSentBufferSize >= 16) {
                        // With encrypt mode 0 only the first full block is encrypted; otherwise
                        // every full block is.
                        for (int offset = 0; offset + 16 <= tobeSentBufferSize; offset += 16) {
                            System.arraycopy(mAesCipher.aesEncrypt(buffer, offset, 16), 0, buffer, offset, 16);
                            if (getOtaDeviceInfo().getAesEncryptMode() == 0) {
                                break;
                            }
                        }
                    } else if (tobeSentBufferSize <= 0) {
                        ZLogger.e("Error while reading file with bufferSize= " + tobeSentBufferSize);
                        throw new DfuException("Error while reading file", 257);
                    }

                    writeWithRetry(gatt, characteristic, buffer, tobeSentBufferSize, false);
                    onPacketSent();
                }

                ZLogger.v(true, "pos: " + pos + ", checkImageBufferSize: " + checkImageBufferSize);

                // check crc16
                int localCrc16 = CRC16.calcCrc16(checkImageBuffer, 0, checkImageBufferSize);
                checkOk = checkBufferCrc(localCrc16);
                if (!checkOk) {
                    // roll back
                    getDfuProgressInfo().addBytesSent(0 - checkImageBufferSize);

                    retransBufferCheckTimes++;
                    ZLogger.w(true, "check failed, retransBufferCheckTimes: " + retransBufferCheckTimes);
                }

                // Tells the device whether to keep the block (0x00) or drop it (0x01). It is sent
                // after every check, whether the check passed or failed.
                ensureCurrentBuffer(checkOk);

                // The third failed check of the same block ends the upload with 275.
                if (retransBufferCheckTimes >= 3) {
                    ZLogger.e("Error while buffer check, reach max try times: " + retransBufferCheckTimes +
                            ", MAX_BUFFER_CHECK_RETRANS_TIME: " + 3);
                    throw new DfuException("Error while buffer check", 275);
                }
            } while (!checkOk);
        }
    }

    /**
     * A buffer-check upload in which the device reports its next expected offset after each block
     * (verifyBufferCrc). The stream is realigned whenever that offset differs from the local
     * count.
     */
    private void uploadImageWithBufferCheckForUpdate(final BluetoothGatt gatt,
                                                     final BluetoothGattCharacteristic characteristic,
                                                     final BaseBinInputStream inputStream) throws DfuException {
        ZLogger.v(true, "updateImageWithCheckBufferForBeeUpdate");
        mErrorState = 0;
        mImageTransferCompleted = false;
        int retransTimes = 0;
        boolean checkOk = false;
        int checkImageBufferSize = 0;

        while (!mImageTransferCompleted) {
            if (mAborted) {
                throw new DfuException("user aborted", 4128);
            }

            // The resend counter is reset for each block, so three failures are allowed per block
            // rather than per image.
            retransTimes = 0;
            byte[] checkImageBuffer = new byte[mCurrentMaxBufferSize];

            ZLogger.v(String.format(Locale.US, "mImageUpdateOffset=0x%08X(%d)", mImageUpdateOffset, mImageUpdateOffset));

            try {
                // The device's offset counts the 12-byte header. For example, 2048 bytes sent
                // matches an offset of 2060, while a report of 1036 reloads the streams and seeks
                // to 1036. An offset of -1 skips this check.
                if (mImageUpdateOffset != -1 && mImageUpdateOffset != getDfuProgressInfo().getBytesSent() + BaseBinInputStream.HEADER_SIZE) {
                    ZLogger.w("the last sent to remote may not alignment, reinstall input stream");
                    reloadBinInputStreams();
                    seekBinInputStream(mImageUpdateOffset, true);
                }
                // The first block begins with the header, so the image size in the progress is
                // raised by 12 to match what is actually sent.
                if (mImageUpdateOffset == 0) {
                    //The first 12 bytes shall be the image header.
                    System.arraycopy(mCurBinInputStream.getHeaderBuf(), 0, checkImageBuffer, 0, BaseBinInputStream.HEADER_SIZE);

                    int tmpLen = checkImageBuffer.length - BaseBinInputStream.HEADER_SIZE;

                    byte[] tmpDataBuf = new byte[tmpLen];
                    System.arraycopy(tmpDataBuf, 0, checkImageBuffer, BaseBinInputStream.HEADER_SIZE, mCurBinInputStream.read(tmpDataBuf, tmpLen));
                    checkImageBufferSize = checkImageBuffer.length;
                    getDfuProgressInfo().addImageSizeInBytes(BaseBinInputStream.HEADER_SIZE);
                    getDfuProgressInfo().setBytesSent(0);
                } else if (mImageUpdateOffset == BaseBinInputStream.HEADER_SIZE) {
                    checkImageBufferSize = mCurBinInputStream.read(checkImageBuffer, checkImageBuffer.length - BaseBinInputStream.HEADER_SIZE);
                    getDfuProgressInfo().setBytesSent(0);
                } else {
                    // read file, block buffer
                    checkImageBufferSize = mCurBinInputStream.read(checkImageBuffer,
                            Math.min(mCurrentMaxBufferSize, mCurBinInputStream.remainSizeInBytes()));
                }

                ZLogger.v(true, String.format(Locale.US, "checkImageBufferSize=%d", checkImageBufferSize));

                // A read larger than the remaining image is cut to the remaining byte count.
                if (getDfuProgressInfo().getRemainSizeInBytes() < checkImageBufferSize) {
                    checkImageBufferSize = getDfuProgressInfo().getRemainSizeInBytes();

                    ZLogger.d(true, "File in the middle, only read some,  checkImageBufferSize: " + checkImageBufferSize);
                }

                if (checkImageBufferSize != checkImageBuffer.length) {
                    ZLogger.i(true, "Reach the bottom of the image: " + checkImageBufferSize);
                }
            } catch (IOException e) {
                throw new DfuException("Error while reading file", 257);
            }

            // checkImageBuffer takes the encrypted bytes for the CRC check, so a resend starts
            // again from this copy of the bytes read.
            final byte[] plainImageBuffer = checkImageBuffer.clone();
            do {
                ZLogger.v(getDfuProgressInfo().toString());

                // Packets in this path use the size that the device gave in its buffer-check reply
                // (mBufferCheckMtuSize), not mPacketSize.
                byte[] tempBuffer = new byte[mBufferCheckMtuSize];

                int pos = 0;

                while (pos < checkImageBufferSize) {
                    int tobeSentBufferSize = Math.min(tempBuffer.length, (checkImageBufferSize - pos));
                    System.arraycopy(plainImageBuffer, pos, tempBuffer, 0, tobeSentBufferSize);

                    // Whole 16-byte blocks of each piece are encrypted; mode 0 stops after the
                    // first, and a tail under 16 bytes is left plain.
                    if (getOtaDeviceInfo().isAesEncryptEnabled()) {
                        int start = 0;
                        do {
                            if (start >= tobeSentBufferSize) {
                                break;
                            }
                            int unitEncryptSize = Math.min((tobeSentBufferSize - start), 16);
                            if (unitEncryptSize < 16) {
                                ZLogger.d("encryptSize < 16, no need to encrypt:" + unitEncryptSize);
                                break;
                            }
                            System.arraycopy(mAesCipher.aesEncrypt(tempBuffer, start, 16), 0, tempBuffer, start, 16);
                            start += 16;
                        } while (getOtaDeviceInfo().getAesEncryptMode() != 0);
                    }

                    // The bytes as sent are copied back into checkImageBuffer so the checksum sent
                    // to the device matches what it received.
                    System.arraycopy(tempBuffer, 0, checkImageBuffer, pos, tobeSentBufferSize);
                    pos += tobeSentBufferSize;

                    writeWithRetry(gatt, characteristic, tempBuffer, tobeSentBufferSize, false);
                    onPacketSent();
                }

                // check crc16
                checkOk = verifyBufferCrc(checkImageBuffer, checkImageBufferSize);

                if (!checkOk) {
                    retransTimes++;
                    ZLogger.w("check failed, retransTimes: " + retransTimes);
                }

                if (retransTimes >= 3) {
                    ZLogger.e("Error while buffer check, reach max try times: " + retransTimes +
                            ", MAX_BUFFER_CHECK_RETRANS_TIME: " + 3);
                    throw new DfuException("Error while buffer check", 275);
                }
            } while (!checkOk);
        }
    }

    /**
     * The same packet loop as uploadFirmwareImage. Outside mode 17 it also puts the 12-byte header
     * in front of the first packet when mImageUpdateOffset is 0.
     */
    private void uploadFirmwareImageForBee(final BluetoothGatt gatt,
                                           final BluetoothGattCharacteristic characteristic,
                                           final BaseBinInputStream stream) throws DfuException {
        ZLogger.d(String.format(Locale.US, "uploadFirmwareImageForBeeUpdate: %s", DfuConstants.parseOtaMode(mOtaWorkMode)));

        mErrorState = 0;
        mImageTransferCompleted = false;

        int bytesRead = 0;
        final byte[] buffer = new byte[mPacketSize];

        while (!mImageTransferCompleted) {
            if (mAborted) {
                throw new DfuException("user aborted", 4128);
            }

            // Speed control starts here and blocks after the write, pacing the packets.
            if (mSpeedControl != null) {
                mSpeedControl.start();
            }

            ZLogger.v(getDfuProgressInfo().toString());

            try {
                if (mOtaWorkMode == 17) {
                    int sendBytes = getDfuProgressInfo().getBytesSent();
                    if (sendBytes == 0) {// the first packet starts with the 12 bytes header
                        byte[] tmpDataBuf = new byte[mPacketSize];
                        stream.read(tmpDataBuf, mPacketSize - BaseBinInputStream.HEADER_SIZE);
                        System.arraycopy(stream.getHeaderBuf(), 0, buffer, 0, BaseBinInputStream.HEADER_SIZE);

                        System.arraycopy(tmpDataBuf, 0, buffer, BaseBinInputStream.HEADER_SIZE, mPacketSize - BaseBinInputStream.HEADER_SIZE);
                        bytesRead = mPacketSize;
                    } else if (sendBytes % 256 != 0 && sendBytes % 256 % 240 == 0) {
                        bytesRead = stream.read(buffer, 16);
                    } else {
                        bytesRead = stream.readPacket(buffer);
                    }
                } else {
                    if (mImageUpdateOffset == 0) {// first packet starts with the 12 bytes header
                        byte[] tmpDataBuf = new byte[mPacketSize];
                        stream.read(tmpDataBuf, mPacketSize - BaseBinInputStream.HEADER_SIZE);
                        System.arraycopy(stream.getHeaderBuf(), 0, buffer, 0, BaseBinInputStream.HEADER_SIZE);

                        System.arraycopy(tmpDataBuf, 0, buffer, BaseBinInputStream.HEADER_SIZE, mPacketSize - BaseBinInputStream.HEADER_SIZE);
                        bytesRead = mPacketSize;
                    } else {
                        bytesRead = stream.read(buffer, buffer.length);
                    }
                }

                // Near the end the write is cut to the remaining byte count.
                if (getDfuProgressInfo().getRemainSizeInBytes() < mPacketSize) {
                    ZLogger.i(true, "reach the end of the file, only read some");
                    bytesRead = getDfuProgressInfo().getRemainSizeInBytes();
                }
            } catch (IOException e) {
                throw new DfuException("Error while reading file", 257);
            }

            if (bytesRead <= 0) {
                if (getDfuProgressInfo().isFileSendOver()) {
                    ZLogger.i("image file has already been send over");
                    return;// the image has been send over
                }

                ZLogger.e("Error while reading file with size: " + bytesRead);
                throw new DfuException("Error while reading file", 257);
            }

            // Encrypts whole 16-byte blocks in place. Mode 0 encrypts only the first block.
            if (getOtaDeviceInfo().isAesEncryptEnabled()) {
                int encryptSize = bytesRead;
                int start = 0;
                while (encryptSize > 0) {
                    if (encryptSize >= 16) {
                        System.arraycopy(mAesCipher.aesEncrypt(buffer, start, 16), 0, buffer, start, 16);
                        encryptSize -= 16;
                        start += 16;
                        if (getOtaDeviceInfo().getAesEncryptMode() == 0) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }

            writeWithRetry(gatt, characteristic, buffer, bytesRead, false);

            onPacketSent();

            if (mSpeedControl != null) {
                mSpeedControl.block();
            }
        }
    }

    /**
     * Reports the size and checksum of the uploaded buffer (OPCODE_DFU_REPORT_BUFFER_CRC, 0x0A)
     * and updates the image offset from the response.
     *
     * @param buffer  write data buffer
     * @param bufSize the size of the buffer
     * @return true if the remote accepted the buffer
     * @throws DfuException
     */
    private boolean verifyBufferCrc(byte[] buffer, int bufSize) throws DfuException {
        ZLogger.v(true, "bufferCheck >>" + DataConverter.bytes2Hex(buffer));
        if (mAborted) {
            throw new DfuException("user aborted", 4128);
        }

        // calculateChecksum runs over the first bufSize bytes, which in this path are the
        // encrypted bytes as sent.
        int checksum = calculateChecksum(buffer, bufSize);

        ZLogger.v(true, "<< OPCODE_DFU_REPORT_BUFFER_CRC(0x0A)");
        // Opcode 0x0A followed by the size and the checksum, each as 16 bits little-endian. For
        // example a size of 2048 is sent as 0x00, 0x08.
        final byte[] command = new byte[5];
        command[0] = 0x0A;
        command[1] = (byte) (bufSize & 0xFF);
        command[2] = (byte) (bufSize >> 8 & 0xFF);
        command[3] = (byte) (checksum & 0xFF);
        command[4] = (byte) (checksum >> 8 & 0xFF);
        writeCommand(dfuControlPointCharacteristic, command, false);

        ZLogger.v(true, "... waiting OPCODE_DFU_REPORT_BUFFER_CRC(0x0A) response");
        // The reply must have at least 7 bytes: type, opcode, status and a 32-bit offset.
        final byte[] response = checkResponseLength(waitForResponse(), 7);
        final byte status = response[2];

        ByteBuffer responseBuffer = ByteBuffer.wrap(response);
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);
        //update the image offset
        mImageUpdateOffset = responseBuffer.getInt(3);
        ZLogger.d(true, String.format(Locale.US, "mImageUpdateOffset=0x%08X(%d)", mImageUpdateOffset, mImageUpdateOffset));

        // Status 1 accepts the block and 5 to 7 ask for it again. Status 8 fails with 0x208, and
        // anything else fails with 766.
        switch (status) {
            case 1:
                return true;
            case 5:
            case 6:
            case 7:
                return false;
            case 8:
                throw new DfuException("DFU_STATUS_FLASH_ERASE_ERROR", 0x200 | status);
            default:
                throw new DfuException("ERROR_OPCODE_RESPONSE_NOT_SUPPORTED", 766);
        }
    }

    /**
     * Reports an error without resetting the device.
     */
    private void notifyError(int error) {
        handleError(error, false);
    }

    /**
     * The single path for ending the task with an error. A user abort is always reported as 4128,
     * and only other errors set process state 260.
     */
    private void handleError(int errorCode, boolean needReset) {
        if (mAborted) {
            errorCode = 4128;
        }

        if (errorCode != 4128) {
            updateProcessState(260, true);
        }
        ZLogger.d(true, String.format("error = 0x%04X, needReset=%b", errorCode, needReset));

        // The reset goes out before terminateConnection because it is written over the still-open
        // connection.
        if (needReset) {
            resetSystem();
        }

        // Stops any scan, closes the current stream and closes the link before the callback
        // reports the error.
        mScannerPresenter.scanDevice(false);

        closeInputStream(mCurBinInputStream);

        terminateConnection(errorCode);

        if (mThreadCallback != null) {
            mThreadCallback.onError(errorCode);
        }

        // Marks the task aborted so that any later step throws 4128 instead of talking to the
        // device.
        mAborted = true;
    }

    private void terminateConnection(int errorCode) {
        // A fixed 1 s pause before disconnecting, so the device has time to finish the last
        // command.
        try { //need to give some time to remote device
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ZLogger.d(true, String.format("terminateConnection, error = 0x%04X", errorCode));
        if (bluetoothGatt != null) {
            disconnectGatt(bluetoothGatt);

            // The refresh is forced, so the device cache is cleared whatever the bond state.
            refreshDeviceCache(bluetoothGatt, true);

            closeGatt(bluetoothGatt);
        }
    }

    /**
     * Disconnects an established connection, or cancels a connection attempt currently in progress.
     */
    private void disconnectGatt(final BluetoothGatt gatt) {
        // State 0 is set by the disconnect callback and 1280 by closeGatt, so either one means
        // there is nothing to disconnect.
        if (mConnectionState == 0 || mConnectionState == 1280) {
            ZLogger.d(true, "already disconnect");
        } else if (gatt != null) {
            setConnectionState(1024);

            ZLogger.d(true, "disconnect()");
            gatt.disconnect();

            // Sets state 1024 and blocks until the disconnect is reported, so close is never
            // called on a link that is still live.
            waitUntilDisconnected();
        } else {
            ZLogger.d(true, "gatt == null");

            setConnectionState(0);
        }
    }

    /**
     * Clears the device cache.
     */
    private void refreshDeviceCache(final BluetoothGatt gatt, final boolean force) {
        /*
         * There is a refresh() method in BluetoothGatt class but for now it's hidden. We will call it using reflections.
         */
        if (force || gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
            try {
                ZLogger.d(true, "refreshDeviceCache()");
                // refresh is looked up by reflection on the BluetoothGatt object. Any failure is
                // only logged, so it never stops the teardown.
                final Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    final boolean success = (Boolean) refresh.invoke(gatt);
                    ZLogger.d(true, "refreshDeviceCache: " + success);
                }
            } catch (Exception e) {
                ZLogger.e("An exception occured while refreshing device, " + e.toString());
            }
        }
    }

    /**
     * Closes through globalGatt by address when it exists. State 1280 is set even when gatt is
     * null, so disconnectGatt later treats the link as gone.
     */
    private void closeGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            BluetoothDevice device = gatt.getDevice();
            ZLogger.d(true, "close gatt connection: " + device.getAddress());
            if (globalGatt != null) {
                globalGatt.closeGatt(device.getAddress());
            } else {
                gatt.close();
            }
        }

        setConnectionState(1280);
    }

    private byte[] waitForResponse() throws DfuException {
        // Control-point responses are given 10 s, while the capability queries use a shorter 1.6 s
        // through waitForNotification.
        return waitForNotification(10000);
    }

    /**
     * Returns the reply stored by handleNotification. writeWithRetry clears mNotificationValue
     * before each write, so a reply that arrives before this wait is kept and returned without
     * waiting.
     */
    private byte[] waitForNotification(int notificationTimeout) throws DfuException {
        mErrorState = 0;
        // Set to true first, so the timeout check below only fails when a wait really happened and
        // no reply came.
        mNotificationReceived = true;
        try {
            synchronized (mNotificationLock) {
                // The worker waits only when the link is in state 514. Otherwise it returns
                // whatever value is stored, possibly null, which checkResponseLength rejects with
                // 766.
                if (mErrorState == 0 && mNotificationValue == null && mConnectionState == 514) {
                    mNotificationReceived = false;
                    ZLogger.v(true, "wait for notification, wait for " + notificationTimeout + "ms");
                    mNotificationLock.wait(notificationTimeout);
                }

                // A wait that ends with no reply becomes 767. An interrupt becomes 259.
                if (mErrorState == 0 && !mNotificationReceived) {
                    ZLogger.e("wait for notification, but not come");
                    mErrorState = 767;
                }
            }

        } catch (final InterruptedException e) {
            ZLogger.e("readNotificationResponse interrupted, " + e.toString());
            mErrorState = 259;
        }

        if (mErrorState != 0) {
            throw new DfuException("Unable to receive notification", mErrorState);
        }
        return mNotificationValue;
    }

    /**
     * Rejects a null or short reply with 766 before any index is read. For example a 3-byte reply
     * fails a check for 7.
     */
    private byte[] checkResponseLength(byte[] response, int minLength) throws DfuException {
        if (response == null || response.length < minLength) {
            ZLogger.e("response too short, expected at least " + minLength + " bytes");
            throw new DfuException("invalid response length", 766);
        }
        return response;
    }

    /**
     * Starts a connection and blocks until service discovery finishes, since only
     * onServicesDiscovered moves the state to 514 and wakes this wait on success. Returns 0 or the
     * error code.
     */
    private int connect(String targetAddress) {
        setConnectionState(256);

        mErrorState = 0;
        mConnectionCallbackReceived = false;
        ZLogger.d(true, "Connecting to device..." + targetAddress);

        BluetoothDevice device = null;
        try {
            device = mBluetoothAdapter.getRemoteDevice(targetAddress);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }

        BluetoothGatt gatt;
        if (globalGatt != null) {
            globalGatt.unRegisterCallback(targetAddress, gattCallback);
            globalGatt.connect(targetAddress, gattCallback);
            gatt = bluetoothGatt = globalGatt.getBluetoothGatt(targetAddress);
            try {
                synchronized (mConnectionLock) {
                    // The worker waits only if no callback has arrived yet, so a callback that
                    // came during the connect call is not missed.
                    if (!mConnectionCallbackReceived && mErrorState == 0) {
                        ZLogger.d(true, "wait for connect gatt for 32000 ms");
                        // The 32 s must cover the connection, the 1.6 s delay and the discovery
                        // itself.
                        mConnectionLock.wait(32000L);
                    }
                }
            } catch (final InterruptedException e) {
                ZLogger.e("Sleeping interrupted : " + e.toString());
                mErrorState = 259;
            }
        } else if (device != null) {
            gatt = bluetoothGatt = device.connectGatt(mContext, false, gattCallback);
            try {
                synchronized (mConnectionLock) {
                    if (!mConnectionCallbackReceived && mErrorState == 0) {
                        ZLogger.d(true, "wait for connect gatt for 32000 ms");
                        mConnectionLock.wait(32000L);
                    }
                }
            } catch (final InterruptedException e) {
                ZLogger.e("Sleeping interrupted : " + e.toString());
                mErrorState = 259;
            }
        } else {
            bluetoothGatt = null;
            gatt = null;
        }

        // check whether an error occurred
        if (mErrorState == 0) {
            if (!mConnectionCallbackReceived) {
                ZLogger.w("wait for connect, but can not connect with no callback");
                mErrorState = 260;
            } else if (gatt == null || mConnectionState != 514) {
                ZLogger.w("connect with some error, please check. mConnectionState=" + mConnectionState);
                mErrorState = 264;
            }
        }

        if (mErrorState != 0) {
            if (mConnectionState == 256) {

            }
        } else {
            ZLogger.v(true, "connected the RCU which going to upgrade");
        }
        return mErrorState;
    }

    private void discoverOtaService(final BluetoothGatt gatt) {
        // Looks up the optional OTA characteristics. Each missing one is only logged and left
        // null, and the method or path that needs it returns early.
        otaService = gatt.getService(Ota.OTA_SERVICE);
        if (otaService == null) {
            ZLogger.w(true, "OTA_SERVICE not found");
            return;
        }
        ZLogger.d("find OTA_SERVICE: " + Ota.OTA_SERVICE.toString());

        otaEnterModeCharacteristic = otaService.getCharacteristic(Ota.OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC);
        if (otaEnterModeCharacteristic == null) {
            ZLogger.w(true, "OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC not found");
        } else {
            ZLogger.d("find OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC = " + Ota.OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC);
            ZLogger.d(BluetoothGattImpl.parseProperty(otaEnterModeCharacteristic.getProperties()));
            // The enter-mode command is written without response, which enterOtaMode relies on
            // because the device reboots straight away.
            otaEnterModeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }

        otaDeviceMacCharacteristic = otaService.getCharacteristic(Ota.OTA_DEVICE_MAC_CHARACTERISTIC_UUID);
        if (otaDeviceMacCharacteristic == null) {
            ZLogger.w(true, "OTA_MAC_ADDR_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d(true, "find OTA_MAC_ADDR_CHARACTERISTIC_UUID = " + Ota.OTA_DEVICE_MAC_CHARACTERISTIC_UUID);
            ZLogger.d(BluetoothGattImpl.parseProperty(otaDeviceMacCharacteristic.getProperties()));
        }

        otaPatchVersionCharacteristic = otaService.getCharacteristic(Ota.OTA_PATCH_VERSION_CHARACTERISTIC_UUID);
        if (otaPatchVersionCharacteristic == null) {
            ZLogger.w(true, "OTA_READ_PATCH_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d("find OTA_PATCH_VERSION_CHARACTERISTIC_UUID: " + Ota.OTA_PATCH_VERSION_CHARACTERISTIC_UUID.toString());
            ZLogger.d(BluetoothGattImpl.parseProperty(otaPatchVersionCharacteristic.getProperties()));
        }

        otaAppVersionCharacteristic = otaService.getCharacteristic(Ota.OTA_APP_VERSION_CHARACTERISTIC_UUID);
        if (otaAppVersionCharacteristic == null) {
            ZLogger.w(true, "OTA_READ_APP_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d("find OTA_APP_VERSION_CHARACTERISTIC_UUID: " + Ota.OTA_APP_VERSION_CHARACTERISTIC_UUID.toString());
            ZLogger.d(BluetoothGattImpl.parseProperty(otaAppVersionCharacteristic.getProperties()));
        }

        otaPatchExtensionCharacteristic = otaService.getCharacteristic(Ota.OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID);
        if (otaPatchExtensionCharacteristic == null) {
            ZLogger.w(true, "OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d("find OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID: " + Ota.OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID.toString());
            ZLogger.d(BluetoothGattImpl.parseProperty(otaPatchExtensionCharacteristic.getProperties()));
        }

        otaDeviceInfoCharacteristic = otaService.getCharacteristic(Ota.OTA_DEVICE_INFO_CHARACTERISTIC_UUID);
        if (otaDeviceInfoCharacteristic == null) {
            ZLogger.w(true, "OTA_DEVICE_INFO_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d("find OTA_DEVICE_INFO_CHARACTERISTIC_UUID: " + Ota.OTA_DEVICE_INFO_CHARACTERISTIC_UUID);
            ZLogger.d(BluetoothGattImpl.parseProperty(otaDeviceInfoCharacteristic.getProperties()));
        }

        imageVersionCharacteristics = new ArrayList<>();

        // image version characteristics use consecutive 16bit uuids starting at 0xFFE0
        for (int i = 0xFFE0; i < 0xFFEF; i++) {
            UUID uuid = BluetoothUuid.fromShortValue(i);
            BluetoothGattCharacteristic imageVersionCharacteristic = otaService.getCharacteristic(uuid);
            if (imageVersionCharacteristic == null) {
                ZLogger.w(true, "not found image version characteristic:" + uuid.toString());
                break;
            } else {
                ZLogger.d("find image version characteristic: " + uuid.toString());
                imageVersionCharacteristics.add(imageVersionCharacteristic);
            }
        }
    }

    /**
     * @return error number
     */
    private int discoverDfuService(final BluetoothGatt gatt) {
        // The codes returned here are ignored by onServicesDiscovered. checkDfuCharacteristics
        // checks the fields again later, and a missing service or characteristic leaves its field
        // null, which it catches.
        dfuService = gatt.getService(dfuServiceUuid);
        if (dfuService == null) {
            ZLogger.w("DFU_SERVICE not found");
            return 262;
        }

        ZLogger.d("find DFU_SERVICE: " + dfuServiceUuid.toString());
        dfuControlPointCharacteristic = dfuService.getCharacteristic(dfuControlPointUuid);
        if (dfuControlPointCharacteristic == null) {
            ZLogger.w("not found DFU_CONTROL_POINT_UUID: " + dfuControlPointUuid.toString());
            return 263;
        }
        ZLogger.d("find DFU_CONTROL_POINT_UUID: " + dfuControlPointUuid.toString());
        // Control-point writes use the default write type so that every command gets a write
        // callback, which writeWithRetry waits for.
        dfuControlPointCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        dfuDataCharacteristic = dfuService.getCharacteristic(dfuDataUuid);
        if (dfuDataCharacteristic == null) {
            ZLogger.w("not found DFU_DATA_UUID: " + dfuDataUuid.toString());
            return 263;
        }
        ZLogger.d("find DFU_DATA_UUID: " + dfuDataUuid.toString());
        // Data packets use write-without-response to keep the transfer fast. The platform still
        // reports each one through onCharacteristicWrite.
        dfuDataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        return 0;
    }

    /**
     * @return error number
     */
    private int checkDfuCharacteristics() {
        // Checks the fields stored by the last discovery and returns 262 for a missing service or
        // 263 for a missing characteristic.
        if (dfuService == null) {
            ZLogger.w("DFU_SERVICE not found");
            return 262;
        }

        if (dfuControlPointCharacteristic == null) {
            ZLogger.w("not found DFU_CONTROL_POINT_UUID : " + dfuControlPointUuid.toString());
            return 263;
        } else {
            ZLogger.d("find DFU_CONTROL_POINT_UUID: " + dfuControlPointUuid.toString());
        }

        if (dfuDataCharacteristic == null) {
            ZLogger.w("not found DFU_DATA_UUID : " + dfuDataUuid.toString());
            return 263;
        } else {
            ZLogger.d("find DFU_DATA_UUID: " + dfuDataUuid.toString());
        }

        return 0;
    }

    /**
     * @return error number
     */
    private int discoverDisService(final BluetoothGatt gatt) {
        // Finds the device information service and stores its PnP ID characteristic. The codes 262
        // and 263 are returned but not used by the caller.
        BluetoothGattService disService = gatt.getService(Dis.DEVICE_INFORMATION_SERVICE);
        if (disService == null) {
            ZLogger.w("DEVICE_INFORMATION_SERVICE not found");
            return 262;
        }

        ZLogger.d("find DEVICE_INFORMATION_SERVICE: " + Dis.DEVICE_INFORMATION_SERVICE.toString());
        disPnpIdCharacteristic = disService.getCharacteristic(Dis.DIS_PNP_ID_CHARACTERISTIC);
        if (disPnpIdCharacteristic == null) {
            ZLogger.w("DIS_PNP_ID_CHARACTERISTIC not found");
            return 263;
        }
        ZLogger.d("find DIS_PNP_ID_CHARACTERISTIC: " + Dis.DIS_PNP_ID_CHARACTERISTIC.toString());

        return 0;
    }

    private boolean readMacAddress() throws DfuException {
        if (otaDeviceMacCharacteristic == null) {
            return false;
        }

        ZLogger.v(true, "start to read remote dev Mac Addr info");
        int macLength = 6;

        // Only the first 6 bytes are kept. A value that is missing or shorter fails with 277,
        // while a missing characteristic just returns false.
        final byte[] value = readCharacteristic(bluetoothGatt, otaDeviceMacCharacteristic);
        if (value == null || value.length < macLength) {
            ZLogger.e("Get remote dev Mac Addr info failed, do nothing.");
            throw new DfuException("remote dev Mac Addr info error", 277);
        }

        byte[] otaDevMacBuf = new byte[macLength];
        System.arraycopy(value, 0, otaDevMacBuf, 0, macLength);

        getOtaDeviceInfo().setDeviceMac(otaDevMacBuf);

        return true;
    }

    private void readVersionInfo() throws DfuException {
        byte[] data;
        // Devices with otaVersion 0 expose separate patch, app and patch-extension versions. The
        // others expose a series of image version characteristics.
        if (getOtaDeviceInfo().otaVersion == 0) {
            ZLogger.v("read patch version");
            if (otaPatchVersionCharacteristic != null) {
                data = readCharacteristic(bluetoothGatt, otaPatchVersionCharacteristic);
                if (data != null) {
                    try {
                        ByteBuffer buff = ByteBuffer.wrap(data);
                        buff.order(ByteOrder.LITTLE_ENDIAN);
                        int patchVer;
                        // The versions are read little-endian: 16 bits for most icTypes, 32 bits
                        // for types 5 and 9. A value too short for that width throws, is logged,
                        // and leaves that version unset.
                        if (getOtaDeviceInfo().icType <= 3) {
                            patchVer = buff.getShort(0) & 0xFFFF;
                        } else if (getOtaDeviceInfo().icType != 5 && getOtaDeviceInfo().icType != 9) {
                            patchVer = buff.getShort(0) & 0xFFFF;
                        } else {
                            patchVer = buff.getInt(0);
                        }
                        getOtaDeviceInfo().setPatchVersion(patchVer);
                    } catch (Exception e) {
                        ZLogger.e(e.toString());
                    }
                }
            }

            if (otaAppVersionCharacteristic != null) {
                ZLogger.v("read app version");
                data = readCharacteristic(bluetoothGatt, otaAppVersionCharacteristic);
                if (data != null) {
                    try {
                        ByteBuffer buff = ByteBuffer.wrap(data);
                        buff.order(ByteOrder.LITTLE_ENDIAN);
                        int appVer;
                        if (getOtaDeviceInfo().icType <= 3) {
                            appVer = buff.getShort(0) & 0xFFFF;
                        } else if (getOtaDeviceInfo().icType != 5 && getOtaDeviceInfo().icType != 9) {
                            appVer = buff.getShort(0) & 0xFFFF;
                        } else {
                            appVer = buff.getInt(0);
                        }
                        getOtaDeviceInfo().setAppVersion(appVer);
                    } catch (Exception e) {
                        ZLogger.e(e.toString());
                    }
                }
            }

            if (otaPatchExtensionCharacteristic != null) {
                ZLogger.v("read patch extension version");
                data = readCharacteristic(bluetoothGatt, otaPatchExtensionCharacteristic);
                if (data != null) {
                    ByteBuffer buff = ByteBuffer.wrap(data);
                    buff.order(ByteOrder.LITTLE_ENDIAN);
                    getOtaDeviceInfo().setPatchExtensionVersion(buff.getShort(0) & 0xFFFF);
                }
            }
        } else {
            // With no image version characteristics, the image versions are set to null instead of
            // an empty array.
            if (imageVersionCharacteristics == null || imageVersionCharacteristics.size() <= 0) {
                getOtaDeviceInfo().setImageVersionValues(null);
                ZLogger.w("no ImageVersionCharacteristics to read");
                return;
            }

            data = null;

            // Joins all values in characteristic order, skipping reads that gave null. For
            // example, two 4-byte values become one 8-byte array.
            for (BluetoothGattCharacteristic characteristic : imageVersionCharacteristics) {//read all image versions
                ZLogger.v(true, "read image version : " + characteristic.getUuid().toString());

                byte[] value = readCharacteristic(bluetoothGatt, characteristic);
                if (value != null) {
                    //merge the values
                    if (data == null) {
                        data = value;
                    } else {
                        byte[] tmp = new byte[data.length + value.length];
                        System.arraycopy(data, 0, tmp, 0, data.length);
                        System.arraycopy(value, 0, tmp, data.length, value.length);
                        data = tmp;
                    }
                }
            }
            getOtaDeviceInfo().setImageVersionValues(data);
        }
    }

    private void updateConnectionParameters() throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", 4128);
        }

        ZLogger.d(true, "<< OPCODE_DFU_CONNECTION_PARAMETER_UPDATE(0x07)");
        // Opcode 0x07 followed by fixed parameter bytes. The reply is handled by case 7 in
        // handleNotification.
        writeCommand(dfuControlPointCharacteristic,
                new byte[]{0x07, 0x06, 0x00, 0x11, 0x00, 0x00, 0x00, (byte) 0xF4, 0x01}, false);

        try {
            ZLogger.d(true, "... waiting OPCODE_DFU_CONNECTION_PARAMETER_UPDATE(0x07) response");
            waitForResponse();
        } catch (DfuException e) {
            ZLogger.w("ignore connection parameters update exception: " + e.getMessage());
            mErrorState = 0;
        }
    }

    /**
     * Sends the reset command to the remote device. That will usually result in device disconnect.
     */
    private void resetSystem() {
        try {
            ZLogger.d(true, "<< OPCODE_DFU_RESET_SYSTEM (0x05)");
            // ignoreAbort is true so the reset is still written when the task is already aborted,
            // as in handleError after a user abort.
            writeCommand(dfuControlPointCharacteristic, new byte[]{5}, true);
        } catch (DfuException e) {
            // ignore, just make sure the system begin to reset
            ZLogger.e("Send OPCODE_DFU_RESET_SYSTEM failed, ignore it, errorcode= " + e.getErrorNumber());
            // Write errors are ignored because a reset device may drop the link before confirming.
            mErrorState = 0;
        }
    }

    private void ensureCurrentBuffer(boolean checkValue) throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", 4128);
        }

        ZLogger.d(true, "<< OPCODE_DFU_ENSURE_CURRENT_BUFFER(0x0C)");

        byte[] command = new byte[2];
        command[0] = 0x0C;
        // 0x00 tells the device the CRC check passed and 0x01 that it failed. No reply is awaited.
        command[1] = checkValue ? (byte) 0x00 : (byte) 0x01;
        writeCommand(dfuControlPointCharacteristic, command, false);
    }

    private boolean readDeviceInfo() throws DfuException {
        // In mode 18 the device info comes as a reply to opcode 0x0D, which needs status 1 and is
        // parsed from index 3. Otherwise it is read from the device info characteristic.
        if (mOtaWorkMode == 18) {
            if (mAborted) {
                throw new DfuException("user aborted", 4128);
            }

            ZLogger.d(true, String.format(Locale.US, "<< OPCODE_DFU_DEVICE_INFO (0x%02X)", 0x0D));
            writeCommand(dfuControlPointCharacteristic, new byte[]{0x0D}, false);

            ZLogger.d(true, "... waiting OPCODE_DFU_DEVICE_INFO response");
            final byte[] response = checkResponseLength(waitForResponse(), 3);
            if (response[2] != 1) {
                ZLogger.e("Get dev info failed");
                throw new DfuException("get remote dev info failed", 270);
            }

            getOtaDeviceInfo().parse(response, 3);
        } else {
            if (otaDeviceInfoCharacteristic == null) {
                return false;
            }

            ZLogger.v(true, "start to read remote dev info");

            final byte[] value = readCharacteristic(bluetoothGatt, otaDeviceInfoCharacteristic);
            if (value == null) {
                ZLogger.e("Get dev info failed");
                throw new DfuException("get remote dev info failed", 270);
            }

            getOtaDeviceInfo().parse(value);

            // The buffer size from the characteristic becomes the block size for buffer-check
            // uploads, unless a later buffer-check reply replaces it.
            setMaxBufferSize(getOtaDeviceInfo().maxBufferchecksize);
        }

        return true;
    }

    /**
     * @return 1 if the remote reports the ota function version successfully, otherwise 0
     * @throws DfuException
     */
    private int reportOtaFunctionVersion() throws DfuException {
        if (dfuControlPointCharacteristic == null) {
            ZLogger.w(true, "no mControlPointCharacteristic found");
            return 0;
        }

        if (mAborted) {
            throw new DfuException("user aborted", 4128);
        }

        ZLogger.d(true, "<< OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION(0x09)");
        writeCommand(dfuControlPointCharacteristic, new byte[]{0x09}, false);

        try {
            ZLogger.d(true, "Reading OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION notification");
            // The short 1.6 s timeout, together with treating any failure as "no buffer check",
            // lets devices that do not support this query carry on with the plain upload.
            final byte[] response = checkResponseLength(waitForNotification(1600), 3);

            final byte status = response[2];
            if (status == 1) {
                ByteBuffer.wrap(response).order(ByteOrder.LITTLE_ENDIAN);
                return 1;
            }
            ZLogger.w(true, "reportOtaFunctionVersion failed, status: " + status);
        } catch (DfuException e) {
            ZLogger.e("Reading OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION notification failed, just think remote is normal function.");
            mErrorState = 0;
        }
        return 0;
    }

    /**
     * @return 1 if buffer check mode is enabled on the remote, otherwise 0
     * @throws DfuException
     */
    private int enableBufferCheckMode() throws DfuException {
        if (dfuControlPointCharacteristic == null) {
            ZLogger.w("no mControlPointCharacteristic found");
            return 0;
        }

        if (mAborted) {
            throw new DfuException("user aborted", 4128);
        }

        ZLogger.d(true, "<< OPCODE_DFU_ENABLE_BUFFER_CHECK_MODE(0x09)");
        // Uses the same opcode 0x09 as reportOtaFunctionVersion. Here the reply also carries the
        // sizes for the buffer-check upload.
        writeCommand(dfuControlPointCharacteristic, new byte[]{0x09}, false);

        try {
            ZLogger.d(true, "... Reading OPCODE_DFU_ENABLE_BUFFER_CHECK_MODE notification");
            final byte[] response = checkResponseLength(waitForNotification(1600), 3);

            if (response[2] != 1) {
                return 0;
            }
            checkResponseLength(response, 7);
            ByteBuffer responseBuffer = ByteBuffer.wrap(response);
            responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // Both sizes are 16-bit little-endian, from bytes 3-4 and 5-6. For example, 0x00 at
            // byte 3 and 0x08 at byte 4 give 2048.
            int maxBufferSize = (responseBuffer.get(4) & 0xFF) << 8 | (responseBuffer.get(3) & 0xFF);
            int bufferCheckMtuSize = (responseBuffer.get(6) & 0xFF) << 8 | (responseBuffer.get(5) & 0xFF);

            ZLogger.v(true, "maxBufferSize=" + maxBufferSize + ", bufferCheckMtuSize=" + bufferCheckMtuSize);

            setMaxBufferSize(maxBufferSize);

            setBufferCheckMtuSize(bufferCheckMtuSize);

            return 1;
        } catch (DfuException e) {
            ZLogger.e("Read DFU_REPORT_OTA_FUNCTION_VERSION failed, just think remote is normal function.");
            mErrorState = 0;
            // A failure or a short reply turns buffer check off, and the error is cleared so the
            // upload goes on.
            return 0;
        }
    }

    private void reportCurrentBufferSize() throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", 4128);
        }

        ZLogger.d(true, "<<  OPCODE_DFU_REPORT_CURRENT_BUFFER_SIZE(0x0A)");
        writeCommand(dfuControlPointCharacteristic, new byte[]{0x0A}, false);

        ZLogger.d(true, "... Reading OPCODE_DFU_REPORT_CURRENT_BUFFER_SIZE notification");
        // Unlike the capability query, a failure here is not ignored: a status other than 1 fails
        // with 0x200 plus the status.
        final byte[] response = checkResponseLength(waitForResponse(), 3);
        final byte status = response[2];
        if (status == 1) {
            checkResponseLength(response, 7);
            ByteBuffer responseBuffer = ByteBuffer.wrap(response);
            responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // A 32-bit little-endian size read from byte 3, which then sets the block size for
            // uploadImageWithBufferCheck.
            int maxBufferCheckSize = responseBuffer.getInt(3);
            ZLogger.v(true, String.format(Locale.US, "maxBufferCheckSize=(0x%04X, %d)",
                    maxBufferCheckSize,
                    maxBufferCheckSize));

            setMaxBufferSize(maxBufferCheckSize);
        } else {
            ZLogger.e("Get remote buffer size info failed, status: " + status);
            throw new DfuException("Get remote buffer size info failed", 0x200 | status);
        }
    }

    /**
     * Reads the original firmware version and the image update offset of the given image from the remote.
     *
     * @param imageId the image id
     * @throws DfuException
     */
    private void reportTargetImageInfo(int imageId) throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", 4128);
        }

        ZLogger.d(true, "<< OPCODE_DFU_REPORT_TARGET_IMAGE_INFO(0x06)");

        byte[] command = new byte[3];
        command[0] = 0x06;
        command[1] = (byte) (imageId & 0xFF);
        command[2] = (byte) (imageId >> 8 & 0xFF);
        writeCommand(dfuControlPointCharacteristic, command, false);

        ZLogger.d(true, "... Reading OPCODE_DFU_REPORT_TARGET_IMAGE_INFO(0x06) notification");
        final byte[] response = waitForResponse();
        int responseLen = response != null ? response.length : 0;

        // -2 stands in for a reply too short to carry a status byte, which then fails with 766.
        byte status = -2;
        if (responseLen > 2) {
            status = response[2];
        }

        if (status == 1) {
            ByteBuffer bb = ByteBuffer.wrap(response);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            // A reply of 11 or more bytes gives the version at byte 3 and the offset at byte 7. A
            // reply of 9 or 10 bytes gives the offset at byte 5. A shorter reply with status 1
            // leaves both values unchanged.
            if (responseLen >= 11) {
                mOriginalFwVersion = bb.getShort(3) & 0xFFFF;
                mImageUpdateOffset = bb.getInt(7);
            } else if (responseLen >= 9) {
                mOriginalFwVersion = bb.getShort(3) & 0xFFFF;
                mImageUpdateOffset = bb.getInt(5);
            }

            ZLogger.d(true, String.format(Locale.US, "mOriginalFwVersion=%d, mImageUpdateOffset=0x%08X(%d)",
                    mOriginalFwVersion, mImageUpdateOffset, mImageUpdateOffset));
        } else {
            ZLogger.e(String.format("0x%02X, Get target image info failed", 766));

            throw new DfuException("Get target image info failed", 766);
        }
    }

    private void startDfu() throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", 4128);
        }

        ZLogger.v(true, "<< OPCODE_DFU_START_DFU(0x01)");
        // The 12-byte header is copied into a 16-byte block whose last 4 bytes are zero, so it can
        // be encrypted as one AES block.
        byte[] buffer = new byte[16];
        System.arraycopy(mCurBinInputStream.getHeaderBuf(), 0, buffer, 0, BaseBinInputStream.HEADER_SIZE);

        // Opcode 0x01 followed by the 16-byte block, encrypted when AES is enabled, for 17 bytes
        // in total.
        byte[] command = new byte[17];
        command[0] = 0x01;

        if (getOtaDeviceInfo().isAesEncryptEnabled()) {
            System.arraycopy(mAesCipher.aesEncrypt(buffer, 0, 16), 0, command, 1, 16);
        } else {
            System.arraycopy(buffer, 0, command, 1, 16);
        }

        writeCommand(dfuControlPointCharacteristic, command, false);

        ZLogger.v(true, "... Reading OPCODE_DFU_START_DFU(0x01) notification");
        final byte[] response = checkResponseLength(waitForResponse(), 3);
        final byte status = response[2];
        // Any status other than 1 fails the start with 766.
        if (status != 1) {
            ZLogger.e(String.format("0x%02X(not supported), start dfu failed",
                    status));
            throw new DfuException("start dfu failed", 766);
        }
    }

    private void syncImageOffset(int imageId) throws DfuException {
        // sync the DFU_DATA_UUID offset between local and remote dev, a new upload starts after the 12 bytes header
        if (mImageUpdateOffset == 0) {
            sendReceiveImageCommand(imageId, BaseBinInputStream.HEADER_SIZE);
        } else {
            sendReceiveImageCommand(imageId, mImageUpdateOffset);
        }

        // If the local byte count differs from the offset, the streams are reloaded and seeked to
        // it. For example, 0 sent with an offset of 0 needs no reload.
        if (getDfuProgressInfo().getBytesSent() != mImageUpdateOffset) {
            ZLogger.w("mBytesSent != mImageUpdateOffset, reload image bin file");
            mBinInputStreamLoaded = false;
            reloadBinInputStreams();
            seekBinInputStream(mImageUpdateOffset, false);
        }

        ZLogger.d(getDfuProgressInfo().toString());
    }

    private void syncImageOffsetForNotifyIc(int imageId) throws DfuException {
        // The offset is sent as it stands. The progress then adds the header: to the image size
        // always, and to the byte count only when resuming.
        sendReceiveImageCommand(imageId, mImageUpdateOffset);

        if (getDfuProgressInfo().getBytesSent() != mImageUpdateOffset) {
            ZLogger.w("mBytesSent != mImageUpdateOffset, reload image bin file");
            reloadBinInputStreams();
            seekBinInputStream(mImageUpdateOffset, false);
        }

        if (getDfuProgressInfo().getBytesSent() != 0) {
            getDfuProgressInfo().addBytesSent(BaseBinInputStream.HEADER_SIZE);
        }

        getDfuProgressInfo().addImageSizeInBytes(BaseBinInputStream.HEADER_SIZE);

        ZLogger.d(getDfuProgressInfo().toString());
    }

    private void syncImageOffsetForBeeUpdate(int imageId) throws DfuException {
        // An offset of 0 becomes 12 here, so the header is never sent again in this path and the
        // device is told to expect data after it.
        if (mImageUpdateOffset == 0) {
            mImageUpdateOffset = BaseBinInputStream.HEADER_SIZE;
            ZLogger.d(true, String.format(Locale.US, "Fisrt Packet, mImageUpdateOffset=0x%08X(%d)",
                    mImageUpdateOffset, mImageUpdateOffset));
        } else {
            ZLogger.d(true, String.format(Locale.US, "mImageUpdateOffset=0x%08X(%d)",
                    mImageUpdateOffset, mImageUpdateOffset));
        }

        sendReceiveImageCommand(imageId, mImageUpdateOffset);

        // An offset of -1 keeps the stream where it is. Any other mismatch reloads the streams and
        // seeks to the offset.
        if (getDfuProgressInfo().getBytesSent() != mImageUpdateOffset && mImageUpdateOffset != -1) {
            ZLogger.d("mBytesSent != mImageUpdateOffset, reload image bin file");
            mBinInputStreamLoaded = false;
            reloadBinInputStreams();
            seekBinInputStream(mImageUpdateOffset, false);
        }
    }

    /**
     * Opcode 0x02, a 16-bit image id, then a 32-bit offset, all little-endian. For example id
     * 0x0102 with offset 12 is sent as {0x02, 0x02, 0x01, 0x0C, 0, 0, 0}. No reply is awaited.
     */
    private void sendReceiveImageCommand(int imageId, int addressOffset) throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", 4128);
        }
        byte[] command = new byte[7];
        command[0] = 0x02;
        command[1] = (byte) (imageId & 0xFF);
        command[2] = (byte) (imageId >> 8 & 0xFF);
        command[3] = (byte) (addressOffset & 0xFF);
        command[4] = (byte) (addressOffset >> 8 & 0xFF);
        command[5] = (byte) (addressOffset >> 16 & 0xFF);
        command[6] = (byte) (addressOffset >> 24 & 0xFF);

        ZLogger.d(true, "<< OPCODE_DFU_RECEIVE_FW_IMAGE (0x02)");
        writeCommand(dfuControlPointCharacteristic, command, false);
    }

    private void validateImage(int imageId) throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", 4128);
        }

        byte[] command = new byte[3];
        // Opcode 0x03 followed by the 16-bit image id, low byte first.
        command[0] = 0x03;
        command[1] = (byte) (imageId & 0xFF);
        command[2] = (byte) (imageId >> 8 & 0xFF);

        ZLogger.d(true, "<< OPCODE_DFU_VALIDATE_FW_IMAGE (0x03)");
        writeCommand(dfuControlPointCharacteristic, command, false);

        ZLogger.d(true, "... waiting DFU_VALIDATE_FW_IMAGE response");
        final byte[] response = checkResponseLength(waitForResponse(), 3);

        final byte status = response[2];
        // Status 1 means the image is accepted. Status 5 fails with 517 and any other status with
        // 766.
        if (status == 1) {
            return;
        } else if (status == 5) {
            ZLogger.e(String.format("0x%02X, Validate FW failed",
                    status));
            throw new DfuException("Validate FW failed", 517);
        } else {
            ZLogger.e(String.format("0x%02X(not supported), Validate FW failed",
                    status));
            throw new DfuException("Validate FW failed", 766);
        }
    }

    /**
     * Asks the remote for the CRC of the current buffer (OPCODE_DFU_CHECK_CURRENT_BUFFER, 0x0B) and compares it.
     *
     * @param localCrc16 local calculate checksum value
     * @return boolean, true - success, false - failed
     * @throws DfuException
     */
    private boolean checkBufferCrc(int localCrc16) throws DfuException {
        if (mAborted) {
            throw new DfuException("user aborted", 4128);
        }

        ZLogger.d(true, String.format("<< OPCODE_DFU_CHECK_CURRENT_BUFFER(0x0B) , crc=0x%04X", localCrc16));

        // Asks the device for the CRC of the block it holds. The local value is only compared here
        // and never sent.
        writeCommand(dfuControlPointCharacteristic, new byte[]{0x0B}, false);

        ZLogger.d(true, "... waiting CHECK_CURRENT_BUFFER response");
        final byte[] response = checkResponseLength(waitForResponse(), 3);
        final byte status = response[2];
        if (status == 1) {
            checkResponseLength(response, 5);
            // Masking after the shift removes the sign extension of the high byte. For example,
            // 0xAB at byte 4 gives 0xAB00 rather than a negative value.
            int remoteCrc16 = response[3] & 0x000000FF | response[4] << 8 & 0x0000FF00;
            if (remoteCrc16 == localCrc16) {
                return true;
            } else {
                ZLogger.w("CRC check error, local: " + localCrc16 + ", remote : " + remoteCrc16);
                return false;
            }
        } else {
            // A status other than 1 counts as a failed check, so the block is resent rather than
            // failing the upload.
            ZLogger.w("check current buffer failed, status: " + status);
            return false;
        }
    }

    /**
     * @param gatt BluetoothGatt
     * @param mtu  the requested mtu
     * @return false if the request could not be started
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean requestMtu(BluetoothGatt gatt, int mtu) {
        // Waits on mNotificationLock because onMtuChanged signals it. The method returns true even
        // when no callback arrives within 15 s.
        mErrorState = 0;
        mMtuChanged = false;
        ZLogger.d(true, "requestMtu: " + mtu);
        if (!gatt.requestMtu(mtu)) {
            ZLogger.w("requestMtu failed");
            return false;
        }
        try {
            synchronized (mNotificationLock) {
                if (!mMtuChanged && mErrorState == 0) {
                    ZLogger.i(true, "wait mtu request callback for 15000ms");
                    mNotificationLock.wait(15000L);
                }
            }
        } catch (InterruptedException e) {
            ZLogger.e("requestMtu: Sleeping interrupted, e = " + e);
        }

        if (!mMtuChanged && mErrorState == 0) {
            ZLogger.d(true, "requestMtu No CallBack");
        }

        return true;
    }

    /**
     * Enables or disables notifications for a given characteristic.
     *
     * @param gatt           BluetoothGatt
     * @param characteristic the characteristic to enable notifications
     * @param enable         <code>true</code> to enable characteristic notifications, <code>false</code> to disable it.
     * @throws DfuException NO notice received from remote or disable/enable failed
     */
    private void setNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                 boolean enable) throws DfuException {
        // Skip if the characteristic does not have the notify property
        final int properties = characteristic.getProperties();
        // A characteristic without the notify property is skipped without error, so later response
        // waits would time out instead.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            ZLogger.w("check properties failed: " + properties);
            return;
        }

        ZLogger.v(true, "setCharacteristicNotification() - uuid: " + characteristic.getUuid() + " enabled: " + enable);
        mErrorState = 0;
        mDescriptorWritten = false;
        gatt.setCharacteristicNotification(characteristic, enable);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            // The CCCD counts as already enabled only when it holds two bytes with the first above
            // zero and the second zero, as {0x01, 0x00} does. In that case no descriptor write is
            // made.
            boolean enabled = (descriptor.getValue() != null) &&
                    (descriptor.getValue().length == 2) && (descriptor.getValue()[0] > 0) &&
                    (descriptor.getValue()[1] == 0);

            ZLogger.d("current cccd state: " + enabled);

            if (enable && enabled) {
                ZLogger.w("cccd already enabled");
                return;
            }

            if (!enable && !enabled) {
                ZLogger.w("cccd already disable");
                return;
            }

            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The worker waits only when the write was started and no callback has arrived yet. If
            // the write does not start, mDescriptorWritten stays false and fails below.
            if (gatt.writeDescriptor(descriptor)) {
                synchronized (mNotificationLock) {
                    if (mErrorState == 0 && !mDescriptorWritten) {
                        ZLogger.d(true, "wait write Characteristic Notification 15000ms");

                        try {
                            mNotificationLock.wait(15000L);
                        } catch (InterruptedException e) {
                            ZLogger.e("wait writeDescriptor interrupted: " + e.toString());
                        }
                    }
                }
            }
        }

        // check whether an error occurred
        if (mErrorState == 0 && !mDescriptorWritten) {
            ZLogger.e((enable ? "Enabling " : "Disabling") + " notifications failed");
            mErrorState = 266;
        }

        if (mErrorState != 0) {
            throw new DfuException("Unable to set notifications state", mErrorState);
        } else {
            ZLogger.v(true, (enable ? "Enabe" : "Disable") + " notifications success");
        }
    }

    /**
     * Writes a command on the current connection. ignoreAbort lets a command such as the reset go
     * out after an abort.
     */
    private boolean writeCommand(final BluetoothGattCharacteristic characteristic,
                                 final byte[] command, final boolean ignoreAbort) throws DfuException {
        return writeCommandOn(bluetoothGatt, characteristic, command, ignoreAbort);
    }

    private boolean writeCommandOn(final BluetoothGatt gatt,
                                   final BluetoothGattCharacteristic characteristic,
                                   final byte[] command,
                                   final boolean ignoreAbort) throws DfuException {
        // A null command is passed as size -1, which makes writeWithRetry return false without
        // writing.
        return writeWithRetry(gatt, characteristic, command, (command != null) ? command.length : -1, ignoreAbort);
    }

    /**
     * Writes the value to the given characteristic and waits for the write callback,
     * retrying while the remote asks for it.
     *
     * @param gatt           BluetoothGatt
     * @param characteristic the characteristic to write to
     * @param value          the value to write to the characteristic
     * @param size           the number of bytes of value to write
     * @param ignoreAbort    when true, the write is not stopped by an abort
     * @throws DfuException Error while send command
     */
    private boolean writeWithRetry(final BluetoothGatt gatt,
                                   final BluetoothGattCharacteristic characteristic,
                                   final byte[] value, final int size, final boolean ignoreAbort) throws DfuException {
        // Writes the value and waits for its callback, repeating while onCharacteristicWrite asks
        // for a resend. Returns whether the last write was started.
        if (!ignoreAbort && mAborted) {
            throw new DfuException("user aborted", 4128);
        }

        if (value == null || size < 0) {
            ZLogger.w("value == null || size < 0");
            return false;
        }

        int retries = 0;
        boolean result = false;

        // Any stored reply is cleared before the write, so waitForNotification waits for the reply
        // to this command and not an older one.
        mNotificationValue = null;

        // mWriteRetry stays true until a callback clears it. A control-point write that fails with
        // GATT_FAILURE changes neither mWriteRetry nor mErrorState, so it is resent too.
        mWriteRetry = true;
        int pos = 0;
        while (mWriteRetry) {// retry while the remote asks for it
            mWriteCalled = false;

            if (retries > 0) {
                try {
                    ZLogger.d(true, "re-send command just wait a while");
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (!ignoreAbort && mAborted) {
                    throw new DfuException("user aborted", 4128);
                }
            }

            result = writePacket(gatt, characteristic, value, size);
            if (result) {
                // We have to wait for confirmation
                synchronized (mWriteLock) {
                    try {
                        // The worker waits only on a link in state 514. On any other state it goes
                        // straight to the no-callback check, which fails with 261.
                        if (pos == 0 && !mWriteCalled && mConnectionState == 514) {
                            mWriteLock.wait(15000L);
                        }
                    } catch (final InterruptedException e) {
                        ZLogger.e("mWriteLock Sleeping interrupted,e:" + e);
                        if (mErrorState == 0) {
                            mErrorState = 259;
                        }
                    }
                }

                // Check whether an error occurred
                if (mErrorState == 0 && !mWriteCalled) {
                    ZLogger.e("send command but no callback");
                    mErrorState = 261;
                }
            } else {
                ZLogger.w("writePacket failed");

                mErrorState = 267;
                result = false;
            }

            // Counts attempts. The 4th retry still asked for, with retries already at 4, fails
            // with 268, so at most five writes of the same bytes are made.
            if (mErrorState == 0 && mWriteRetry && retries > 3) {
                ZLogger.e("send command reach max try time");
                mErrorState = 268;
            } else {
                retries++;
            }

            if (mErrorState != 0) {
                throw new DfuException("Error while send command", mErrorState);
            }
        }

        return result;
    }

    /**
     * @param gatt           BluetoothGatt
     * @param characteristic BluetoothGattCharacteristic
     * @param value          value to send
     * @param size           the data will be put into characteristic is the first part[0, size) in value
     * @return true if the write was started
     */
    private boolean writePacket(final BluetoothGatt gatt,
                                final BluetoothGattCharacteristic characteristic,
                                byte[] value, int size) {
        if (gatt == null) {
            ZLogger.w("gatt == null");
            return false;
        }

        if (characteristic == null) {
            ZLogger.w("characteristic == null");
            return false;
        }

        // set data buffer to be written
        if (value.length > size) {
            // Only the first size bytes are sent, as a new array. For example, a 20-byte buffer
            // with size 8 becomes an 8-byte value.
            byte[] newValue = new byte[size];
            System.arraycopy(value, 0, newValue, 0, size);
            value = newValue;
        }

        ZLogger.v(String.format(Locale.US, "[TX]%s >> (%d)%s",
                characteristic.getUuid(),
                value.length, DataConverter.bytes2Hex(value)));
        characteristic.setValue(value);

        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * reads the value from the given characteristic
     *
     * @param gatt           BluetoothGatt
     * @param characteristic the characteristic to read.
     * @return the read value
     * @throws DfuException Error while reading
     */
    private byte[] readCharacteristic(final BluetoothGatt gatt,
                                      final BluetoothGattCharacteristic characteristic) throws DfuException {
        // Reads one characteristic and waits up to 15 s for its callback. A missing connection, a
        // missing characteristic, or one without the read property returns null without an error.
        if (mAborted) {
            throw new DfuException("user aborted", 4128);
        }

        if (gatt == null) {
            ZLogger.w("gatt == null");
            return null;
        }

        if (characteristic == null) {
            ZLogger.w("characteristic == null");
            return null;
        }

        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            ZLogger.w("characteristic not support PROPERTY_READ");
            return null;
        }

        mErrorState = 0;
        mReadValue = null;
        mCharacteristicReadCalled = false;
        if (gatt.readCharacteristic(characteristic)) {
            // We have to wait for confirmation
            synchronized (mCharacteristicReadCalledLock) {
                try {
                    if (mErrorState == 0 && !mCharacteristicReadCalled
                            && mConnectionState == 514) {
                        mCharacteristicReadCalledLock.wait(15000L);
                    }
                } catch (final InterruptedException e) {
                    ZLogger.e("mCharacteristicReadCalledLock Sleeping interrupted,e:" + e);
                    mErrorState = 259;
                }
            }

            // Check whether an error occurred
            if (mErrorState == 0 && !mCharacteristicReadCalled) {
                ZLogger.w(true, "read value but no callback");
                mErrorState = 261;
            }
        } else {
            ZLogger.w("readCharacteristic failed");

            // A read that could not be started is error 279, while a read with no callback is 261.
            mErrorState = 279;
        }

        if (mErrorState != 0) {
            throw new DfuException("Error while send command", mErrorState);
        }

        // Returns the value stored by onCharacteristicRead, or null if the callback carried none.
        return mReadValue;
    }
}
