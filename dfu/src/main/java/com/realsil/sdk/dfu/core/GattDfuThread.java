/*
 * Runs a firmware update of a Bluetooth LE device over GATT on a worker thread. run() validates
 * the config, connects, reads the device characteristics and loads the image files. If the DFU
 * service is missing, it switches the device into OTA mode and reconnects after a scan. Each image
 * is announced, streamed through the data characteristic by one of four upload routines, and
 * validated with control point commands whose replies come back as notifications. GATT and scanner
 * callbacks run on other threads and pass results back through volatile flags, errorState and
 * wait/notify on lock objects, with every wait bounded by a timeout. The write callback counts
 * progress and sets imageSendOver, which ends the upload loops.
 */
package com.realsil.sdk.dfu.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.TextUtils;

import com.realsil.sdk.core.algorithm.CRC16;
import com.realsil.sdk.core.bluetooth.BluetoothHelper;
import com.realsil.sdk.core.bluetooth.BluetoothUuid;
import com.realsil.sdk.core.bluetooth.GlobalGatt;
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.scanner.ScannerPresenter;
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.transaction.SpeedControl;
import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.image.BinFactory;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.ota.GattProfile;
import com.realsil.sdk.dfu.ota.OtaProfile;
import com.realsil.sdk.dfu.utils.AesJni;
import com.realsil.sdk.dfu.utils.DfuUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Extends BaseDfuThread, whose inherited fields (processState, connectionState, errorState, mLock,
 * the progress info, userAborted and others) are read and written both by this worker thread and
 * by the GATT and scanner callbacks below.
 */
public class GattDfuThread extends BaseDfuThread {
    /**
     * UUID for the DFU Service.
     */
    private UUID DFU_SERVICE_UUID = DfuProfile.DFU_SERVICE_UUID;
    /**
     * UUID for the DFU data characteristic.
     */
    private UUID DFU_DATA_UUID = DfuProfile.DFU_DATA_UUID;
    /**
     * UUID for the DFU control point characteristic.
     */
    private UUID DFU_CONTROL_POINT_UUID = DfuProfile.DFU_CONTROL_POINT_UUID;

    /**
     * connectOnce clears this before each attempt. Either connection callback sets it, under
     * connectionLock. connectOnce waits until it turns true or 30 s pass.
     */
    private volatile boolean connectResponded = false;
    /**
     * Monitor for connect and disconnect waits. onConnectionStateChange and onServicesDiscovered
     * notify it; connectOnce and waitUntilDisconnected wait on it.
     */
    private final Object connectionLock = new Object();

    /**
     * Set in initBluetooth. When non-null, connecting and closing go through this shared instance
     * instead of BluetoothDevice.connectGatt and BluetoothGatt.close.
     */
    private GlobalGatt globalGatt;
    /**
     * The current connection, replaced by connectOnce on each attempt and used by the read, write,
     * notification and teardown helpers.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic batteryCharacteristic;
    private BluetoothGattCharacteristic pnpIdCharacteristic;
    private BluetoothGattService otaService;
    private BluetoothGattCharacteristic otaEnterModeCharacteristic;
    private BluetoothGattCharacteristic macCharacteristic;
    private BluetoothGattCharacteristic appVersionCharacteristic;
    private BluetoothGattCharacteristic patchVersionCharacteristic;
    private BluetoothGattCharacteristic patchExtensionVersionCharacteristic;
    private BluetoothGattCharacteristic otaDeviceInfoCharacteristic;
    /**
     * Filled by findOtaCharacteristics in ascending UUID order. readVersions reads them in that
     * same order and concatenates the values.
     */
    private List<BluetoothGattCharacteristic> imageVersionCharacteristics;
    private BluetoothGattService dfuService;
    private BluetoothGattCharacteristic controlPointCharacteristic;
    private BluetoothGattCharacteristic dataCharacteristic;
    /*for write command*/
    private final Object writeLock = new Object();
    /**
     * True only after a write callback with GATT_SUCCESS. sendCommandWithRetry keeps resending
     * until it is set.
     */
    private volatile boolean writeCompleted;
    /**
     * Set by onCharacteristicWrite for any status. It separates a failed write, which is retried,
     * from no callback at all, which becomes error 261.
     */
    private volatile boolean writeCallbackReceived;
    /**
     * Cleared when a data write reports congestion. That packet is already counted as sent, so the
     * retry loop returns after its pause instead of resending it.
     */
    private volatile boolean writeContinue;
    /*for notification*/
    private volatile byte[] notificationData = null;
    /*for read attr*/
    private final Object readLock = new Object();
    /**
     * Set by onCharacteristicRead whatever the status. readCharacteristicValue waits on readLock
     * for it.
     */
    private volatile boolean readCompleted;
    /**
     * Holds the value of the last successful read. It is cleared before each read so a stale value
     * is never returned.
     */
    private volatile byte[] readValue = null;
    /**
     * Set by onDescriptorWrite only for the client characteristic configuration descriptor.
     * setNotification fails with 266 if it is still false after the wait.
     */
    private volatile boolean descriptorWritten = false;
    /**
     * Separates a notification that arrived during readNotificationWithTimeout's wait from a
     * timeout, which is reported as 767.
     */
    private volatile boolean notificationReceived = false;
    /*for mtu*/
    private volatile boolean mtuChanged = false;
    /**
     * Busy flag taken from opcode-8 state notifications, true when byte 2 equals 1. waitRemoteIdle
     * holds the sender up to 60 s while it is set; both sides use busyLock.
     */
    private boolean remoteBusy = false;
    private final Object busyLock = new Object();
    /**
     * Address from the config. validateParams checks its format, and the scan callbacks compare
     * results against it.
     */
    private String deviceAddress;
    private String deviceName;
    /**
     * Address actually used for connecting. run() starts it at deviceAddress, and a scan callback
     * replaces it with the address of the device it matched, which connectRemote then uses.
     */
    private String scannedAddress;
    private String filePath;
    /**
     * Device-reported offset, counting the image header, taken from the target image info and
     * buffer CRC replies. 0 means a fresh image and makes transferImage send START_DFU.
     * prepareReceiveImageNew turns 0 into the header size.
     */
    private int imageUpdateOffset = 0;
    /**
     * Written from the target image info reply and only logged.
     */
    @Deprecated
    private int originalFwVersion;
    /**
     * Selects the upload routine in transferImage: 1 is CRC16-checked buffers, 3 is XOR-checked
     * buffers with offset resynchronisation, 4 is packet upload with the header in the first
     * packet, and any other value is plain packet upload.
     */
    private int remoteOtaFunctionInfo = 0;
    /**
     * Bytes per checked buffer. Starts at 256 and is overwritten by readDeviceInfo,
     * readOtaFunctionAndBuffer or reportCurrentBufferSize.
     */
    private int currentMaxBufferSize = 256;
    /**
     * Packet size used by updateImageWithCheckBufferForBeeUpdate. It is 16 (20 minus 4) until
     * readOtaFunctionAndBuffer adjusts it from the device's reply.
     */
    private int bufferCheckMtuSize = 20 - 4;
    /**
     * Built in loadConfig from the packet size and control speed. The upload loops call start()
     * before each packet and block() after it to pace the writes.
     */
    private SpeedControl speedControl;
    /**
     * Bytes per data write in the plain and packet upload paths; the config overwrites the default
     * 20.
     */
    private int maxPacketSize = 20;
    /**
     * Upper bound from the config for currentMaxBufferSize. A device reporting at least this much
     * gets exactly this; otherwise it gets half of what it reports.
     */
    private int maxBufferCheckSize = 256;

    /**
     * Created in initBluetooth and recreated lazily by setLeScanning. It reports results to
     * scannerCallback.
     */
    protected ScannerPresenter scannerPresenter;
    private final Object scanLock = new Object();
    /**
     * Gate for the scan callbacks: results that arrive after setLeScanning(false) are dropped.
     */
    private volatile boolean scanning;
    /**
     * Set by a scan callback on a match, under scanLock. Both scan routines wait on scanLock until
     * it is set or 31 s pass.
     */
    private volatile boolean deviceFound = false;

    /**
     * Replaced by a fresh object at the start of prepareOtaEnvironment and then filled by the
     * characteristic reads. Its IC type, vendor id, MAC, update mechanism and encryption flags
     * steer the transfer and the OTA-mode scan.
     */
    private OtaDeviceInfo otaDeviceInfo;
    private DfuConfig dfuConfig;

    /**
     * Creates an empty DfuConfig on first access when no config has been loaded.
     */
    public DfuConfig getDfuConfig() {
        if (dfuConfig == null) {
            dfuConfig = new DfuConfig();
        }
        return dfuConfig;
    }

    /**
     * Lazily creates the info object, so callers of this getter never see null even before
     * prepareOtaEnvironment runs.
     */
    protected OtaDeviceInfo getOtaDeviceInfo() {
        if (otaDeviceInfo == null) {
            otaDeviceInfo = new OtaDeviceInfo(2);
        }

        return otaDeviceInfo;
    }

    /**
     * Loads the config before initBluetooth so the UUIDs and sizes are in place. A null or
     * malformed config is reported as 4114 through notifyError, but construction still completes;
     * the thread starts in the not-aborted state.
     */
    public GattDfuThread(Context context, DfuThreadCallback dfuThreadCallback, DfuConfig dfuConfig) {
        super(context, dfuThreadCallback);
        loadConfig(dfuConfig);
        initBluetooth();
        userAborted = false;//default not abort
    }

    /**
     * Copies the UUIDs, address, work mode, file settings, packet and buffer sizes, secret key and
     * automatic activation flag from the config. UUID.fromString throws on a malformed string,
     * which lands in the catch and reports 4114. Fields assigned before the failing line keep
     * their new values.
     */
    private void loadConfig(DfuConfig dfuConfig) {
        if (dfuConfig == null) {
            notifyError(4114);
            return;
        }

        try {
            ZLogger.d(dfuConfig.toString());
            this.dfuConfig = dfuConfig;
            DFU_SERVICE_UUID = UUID.fromString(dfuConfig.getServiceUuid());
            DFU_DATA_UUID = UUID.fromString(dfuConfig.getDataUuid());
            DFU_CONTROL_POINT_UUID = UUID.fromString(dfuConfig.getControlPointUuid());
            deviceAddress = dfuConfig.getAddress();
            otaWorkMode = dfuConfig.getOtaWorkMode();
            filePath = dfuConfig.getFilePath();
            fileIndicator = dfuConfig.getFileIndicator();
            versionCheckMechanism = dfuConfig.getVersionCheckMechanism();
            maxPacketSize = dfuConfig.getMaxPacketSize();
            maxBufferCheckSize = dfuConfig.getMaxBufferCheckSize();
            // The speed controller is sized by the packet size, so packets and pacing use the same
            // unit.
            speedControl = new SpeedControl(maxPacketSize, dfuConfig.getControlSpeed(),
                    dfuConfig.isSpeedControlEnabled());
            secretKey = dfuConfig.getSecretKey();
            automaticActiveEnabled = dfuConfig.isAutomaticActiveEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
            notifyError(4114);
        }
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     */
    private void initBluetooth() {
        // initBluetooth resets the per-session state (image list, byte counters, device info, busy
        // flag) and creates the scanner, then looks up the adapter. initialized stays false if the
        // manager or adapter is missing, and validateParams later reports that as 4114.
        setProcessState(257);
        initialized = false;
        //initialize GlobalGatt
        globalGatt = GlobalGatt.getInstance();
        aesJni = new AesJni();
        // The presenter reports scan results to scannerCallback, whose onNewDevice decides by
        // processState which device to accept.
        ScannerParams scannerParams = new ScannerParams(17);
        scannerPresenter = new ScannerPresenter(mContext, scannerParams, scannerCallback);
        scannerPresenter.init();
        otaEnvironmentPrepared = false;
        imageFilesLoaded = false;
        pendingImageInputStreams = new ArrayList<>();
        bytesSentBuffer = 0;
        dfuProgressInfo = new DfuProgressInfo();
        errorState = 0;
        otaDeviceInfo = new OtaDeviceInfo(2);
        remoteBusy = false;
        // get a reference to BluetoothAdapter through BluetoothManager
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                ZLogger.w(true, "Unable to initialize BluetoothManager.");
                return;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            ZLogger.w(true, "Unable to obtain a BluetoothAdapter.");
            return;
        }
        initialized = true;
        ZLogger.d("initialize success");
    }

    protected boolean isNotAborted() {
        return !userAborted;
    }

    /**
     * Runs its checks in a fixed order and returns the first failure code; 0 means every check
     * passed. Example: a valid address with path "fw.txt" returns 4099 before the file's existence
     * is looked at.
     */
    private int validateParams() {
        if (!initialized) {
            ZLogger.w("DfuThread not initialized");
            return 4114;
        }

        if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            ZLogger.w(true, "invalid address: " + deviceAddress);
            return 4112;
        }

        if (TextUtils.isEmpty(filePath)) {
            ZLogger.w(true, "the file path string is null");
            return 4098;
        }

        // The comparison ignores case, so "fw.BIN" and "fw.bin" both pass.
        if (!"BIN".equalsIgnoreCase(FileUtils.getFileExtensionFromUrl(filePath))) {
            ZLogger.w(true, "the file extension is not right");
            return 4099;
        }

        if (!FileUtils.exists(filePath)) {
            ZLogger.w(true, "the bin file not exist, path: " + filePath);
            return 4100;
        }

        return 0;
    }

    /**
     * Connects to scannedAddress and checks for the DFU service. It then either reads the device
     * and loads the images (first pass) or just reselects the current image. If the device is not
     * in OTA mode, it switches it and connects again. Returns false only when no image stream
     * could be selected.
     */
    private boolean prepareTransfer() throws DfuException {
        // connect to the device
        connectToDevice(scannedAddress);

        // get the DFU service object
        int error = checkDfuService();
        // A missing DFU service is tolerated only in work mode 0. There, inOtaMode is cleared so
        // the switching sequence below runs; in any other mode the error is thrown.
        if (0 != error) {
            // Unsupported service or characteristics found on the device.
            if (otaWorkMode != 0) {
                throw new DfuException("load dfu service failed", error);
            }
            inOtaMode = false;
        }

        // The first pass reads the device and loads the images. Later passes, for the next image
        // or after a retry, only reselect the current image from the list already loaded.
        if (!otaEnvironmentPrepared) {
            // Check the remote app properties.
            prepareOtaEnvironment();
        } else {
            selectCurrentImage(); // seek the suitable image to upload
        }

        // A null stream comes from selectCurrentImage finding no stream at the chosen index. The
        // session then ends with 4097.
        if (curBinInputStream == null) {
            notifyError(4097);
            return false;
        }

        // Switching sequence: send enter-OTA-mode, wait for the link to drop and close it, scan
        // for the device's OTA-mode advertisement, connect to the address found, and this time
        // require the DFU service.
        if (!inOtaMode) {
            prepareReconnect();

            // scan the device
            scanForDfuMode();

            // connect the device
            connectRemote(scannedAddress);

            // get the DFU service object
            error = checkDfuService();
            if (0 != error) {
                // Unsupported service or characteristics found on the device.
                throw new DfuException("load dfu service failed", error);
            }
            inOtaMode = true;
        }
        return true;
    }

    /**
     * Entry point of the worker thread. It validates, then loops over prepareTransfer and
     * transferImage once per image until the last one is sent or an error ends the session. Each
     * outcome is reported through dfuThreadCallback.
     */
    @Override
    public void run() {
        try {
            int error;
            ZLogger.i("DfuThread running.");
            getThroughputManager().start();
            long startTime = System.currentTimeMillis();
            /*check params*/
            error = validateParams();
            if (error != 0) {
                notifyError(error);
                return;
            }

            setProcessState(258);

            // Each session starts from the configured address. Mode 0 starts outside OTA mode; any
            // other mode assumes the device is already in it.
            scannedAddress = deviceAddress;
            inOtaMode = otaWorkMode != 0;

            boolean allUploadsDone = false;
            int retryTime = 0;
            // One pass per image. A pass that throws is either retried once on a fresh connection
            // or ends the loop through break.
            do {
                /** for user cancel the operation or outer force stop the session **/
                if (!isNotAborted()) {
                    notifyError(4128);
                    return;
                }
                try {
                    if (!prepareTransfer()) {
                        return;
                    }

                    if (!transferImage()) {
                        return;
                    }
                    // Accumulates the bytes of images sent since the last reset, so that update
                    // mechanism 3 can tell when the device's temporary buffer would overflow.
                    bytesSentBuffer += getDfuProgressInfo().getBytesSent();
                    if (getDfuProgressInfo().isLastImageFile()) {
                        // all files are uploaded
                        ZLogger.d("no pendding image file to upload.");
                        allUploadsDone = true;
                        getThroughputManager().sendOver();
                        getDfuProgressInfo().setActiveImageSize(bytesSentBuffer);
                        // Without automatic activation the thread ends in state 266, waiting for
                        // activeImage(), which only proceeds in that state.
                        if (!automaticActiveEnabled) {
                            // wait to active image
                            setProcessState(266);
                        } else {
                            //auto active image
                            sendActiveImageReset();
                            setProcessState(268);
                        }
                    } else {
                        ZLogger.d("has pendding image file to upload");
                        // Mechanism 1 activates and resets after every image. The next pass
                        // therefore starts again from the configured address and, in mode 0,
                        // outside OTA mode, with the buffered byte count cleared.
                        if (getOtaDeviceInfo().getUpdateMechanism() == 1) {
                            //send finished
                            sendActiveImageReset();
                            scannedAddress = deviceAddress;
                            inOtaMode = otaWorkMode != 0;
                            bytesSentBuffer = 0;
                        } else if (getOtaDeviceInfo().getUpdateMechanism() == 3
                                && nextBinInputStream != null) {
                            ZLogger.v(String.format(Locale.US, "nextBinSize=%d, mBytesSentBuffer=%d, otaTempBufferSize=%d",
                                    nextBinInputStream.remainSizeInBytes(), bytesSentBuffer,
                                    4 * 1024 * getOtaDeviceInfo().otaTempBufferSize));
                            // If the next image would push the buffered total past 4 KiB times
                            // otaTempBufferSize, the device is reset with code 1 first. Example:
                            // otaTempBufferSize 10 gives 40960 bytes; with 30000 buffered and
                            // 12000 left in the next image, 42000 exceeds it and the reset is
                            // sent.
                            if (nextBinInputStream.remainSizeInBytes() + bytesSentBuffer > 4 * 1024 * getOtaDeviceInfo().otaTempBufferSize) {
                                ZLogger.i("make device to enter the ota advertiser mode, and let the app continue update imae");
                                bytesSentBuffer = 0; //next file
                                sendActiveImageResetWithCode((byte) 0x01);
                            }
                        }
                    }
                } catch (DfuException e) {
                    // The log names the process state that was active when the exception was
                    // thrown.
                    ZLogger.e(DfuConstants.parseOtaState(processState) + ", " + e.toString());
                    int errorCode = e.getErrorNumber();
                    retryTime++;
                    // Only a failure in work mode 0, on the first try, and carrying the 0x800
                    // connection-state flag gets one retry. isFatalError returns true for
                    // errors without that flag, and those stop the session. Every stop resets the
                    // remote; in mode 0 it also waits for the link to drop before reporting.
                    if (otaWorkMode != 0 || retryTime >= 2
                            || isFatalError(errorCode)) {
                        resetSystem();
                        if (otaWorkMode == 0) {
                            waitUntilDisconnected();
                        }
                        notifyError(errorCode);
                        break;
                    } else {
                        // disconnect and try again
                        terminateConnection(gatt, errorCode);
                    }
                }
            } while (!allUploadsDone);

            // Reached when the loop ends, either after the last image or through the break after a
            // fatal error.
            closeInputStream(curBinInputStream);
            ZLogger.i(true, "DfuThread stopped, time consuming="
                    + (System.currentTimeMillis() - startTime) + " ms");
        } catch (Exception e) {
            // Any exception other than a DfuException handled inside the loop ends the session
            // here.
            e.printStackTrace();
            ZLogger.e(e.toString());
            // notifyError(0) closes the link and the stream and reports 0 through onError.
            notifyError(0);
        }
    }


    /**
     * Called after run() has left the process state at 266. Reconnects with up to three attempts
     * if the link is not in state 3. Silent mode sends active-image-reset (opcode 4) and sets
     * state 268. Otherwise it sends reset-system (opcode 5), waits for the link to drop and
     * reports 274 through onError. Returns false only for the wrong state or a failed reconnect.
     */
    public boolean activeImage(boolean silentMode) {
        if (processState != 266) {
            ZLogger.w("active image failed, state not right, current state is: " + processState);
            return false;
        }
        /**************************** check the ota target state  ****************************/
        if (connectionState != 3) {
            ZLogger.i(true, "start to re-connect the RCU which going to active image, current state is: " + connectionState);
            // Reconnects to the last address used, which after an OTA-mode switch is the one the
            // scan found.
            int error = connectWithAttempts(scannedAddress, 3);

            if (0 != error) {
                ZLogger.e("Something error in OTA process, errorCode: " + error + "mProcessState" + processState);
                notifyError(error);
                return false;
            }
        }

        // Both branches end the session. Only the second reports through notifyError, so only it
        // closes the connection and the stream itself.
        if (silentMode) {
            sendActiveImageReset();
            setProcessState(268);
        } else {
            resetSystem();
            if (!isDisconnected()) {
                waitUntilDisconnected();
            }

            notifyError(274);
        }
        return true;
    }

    /**
     * Reads everything the image selection depends on and then loads the images. The order
     * matters: readDeviceInfo runs before the IC type check and readVersions, which branch on the
     * icType and otaVersion values in the info object.
     */
    private void prepareOtaEnvironment() throws DfuException {
        otaEnvironmentPrepared = false;

        if (!isNotAborted()) {
            notifyError(4128);
            return;
        }

        setProcessState(261);

        // Pauses 1.5 s after the connection before the first read; an interrupt only cuts the
        // pause short.
        try {
            //wait a while for ota target enter the state
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A fresh info object is created so values from an earlier connection, such as the MAC or
        // versions, cannot carry over into image selection.
        otaDeviceInfo = new OtaDeviceInfo(2); //create new ota device info for update
        // Battery read failures are swallowed inside readBatteryLevel. The PnP ID, device info,
        // MAC and version reads below throw on failure and abort the pass.
        readBatteryLevel();
        readPnpId();
        readDeviceInfo();

        // The MAC is read only for IC types 4 and 5, whose OTA-mode advertisement is later matched
        // byte for byte against it in the scan callback.
        if (getOtaDeviceInfo().icType == 5
                || getOtaDeviceInfo().icType == 4) {
            readMacAddress();
        }
        // The versions are read after the device info because the width of each value depends on
        // icType and the characteristic set depends on otaVersion.
        readVersions();

        ZLogger.d(getOtaDeviceInfo().toString());
        // The callback receives the info object as filled so far, before any image is loaded.
        if (dfuThreadCallback != null) {
            dfuThreadCallback.onDeviceInfoChanged(otaDeviceInfo);
        }

        // generate the bin files
        reloadImageFiles();

        // The images are loaded only after the reads because BinFactory.loadImageBinFile takes the
        // freshly filled device info. The sum of their image sizes then becomes the throughput
        // manager's total.
        int size = 0;
        if (pendingImageInputStreams != null && pendingImageInputStreams.size() > 0) {
            for (BaseBinInputStream inputStream : pendingImageInputStreams) {
                size = size + inputStream.getImageSize();
            }
        }
        getThroughputManager().setTotalBytes(size);

        // init complete, enter next state
        otaEnvironmentPrepared = true;
        ZLogger.d("Ota Environment prepared.");
    }

    /**
     * Sends enter-OTA-mode, waits for the device to drop the link and closes the old connection,
     * so that the following scan and connectRemote start from nothing. An abort reports 4128 and
     * skips all of it.
     */
    protected void prepareReconnect() {
        if (!isNotAborted()) {
            notifyError(4128);
            return;
        }

        setProcessState(262);
        enterOtaMode();

        // Waits only if the link is not already in state 0. The wait is bounded by
        // waitUntilDisconnected's 30 s.
        if (connectionState != 0) {
            waitUntilDisconnected();
        }
        closeGatt(gatt);
    }

    /**
     * Scans in state 259, in which the scan callbacks accept only a device whose address equals
     * deviceAddress, and waits up to 31 s. Not found gives 265 and an interrupt gives 259; both
     * are thrown after the scan is stopped. On success the callback has already stopped scanning.
     */
    private void scanForTarget() throws DfuException {
        if (!isNotAborted()) {
            notifyError(4128);
            return;
        }

        setProcessState(259);
        errorState = 0;
        deviceFound = false;
        setLeScanning(true);
        try {
            synchronized (scanLock) {
                // Checking under scanLock keeps a match that arrived before the wait from being
                // missed, because the callback sets deviceFound inside the same lock.
                if (errorState == 0 && !deviceFound) {
                    scanLock.wait(31 * 1000);
                }
            }
        } catch (InterruptedException e) {
            ZLogger.e("scanLeDevice interrupted, e = " + e.toString());
            errorState = 259;
        }
        String error = "didn't find the special device";
        /* check if found the special the device */
        if (errorState == 0 && !deviceFound) {
            ZLogger.w(error);
            errorState = 265;
        }

        if (errorState != 0) {
            setLeScanning(false);
            throw new DfuException("Error while send command", errorState);
        }
    }

    /**
     * Up to three direct attempts. A non-abort failure falls back to scanForTarget and three more
     * attempts. An abort is always thrown as 4128; any other final failure carries the last
     * connect error.
     */
    private void connectToDevice(String address) throws DfuException {
        if (!isNotAborted()) {
            notifyError(4128);
            return;
        }

        setProcessState(260);
        int error = connectWithAttempts(address, 3);

        if (0 != error) {
            if (error == 4128) {
                throw new DfuException("aborted, connectRemoteDevice failed", error);
            }

            // After the scan, the retry uses the same address that was passed in, not the scanned
            // one.
            scanForTarget(); //try to scan and get the ota target
            error = connectWithAttempts(address, 3);
            if (0 != error
                    && error != 4128) {
                throw new DfuException("connectRemoteDevice failed", error);
            } else if (error == 4128) {
                throw new DfuException("aborted, connectRemoteDevice failed", error);
            }
        }
    }

    /**
     * Scans in state 263, in which the scan callbacks match the device's manufacturer-specific
     * data instead of its address, because the device advertising in OTA mode is recognised by
     * that payload. Timing and errors are the same as in scanForTarget.
     */
    private void scanForDfuMode() throws DfuException {
        if (!isNotAborted()) {
            notifyError(4128);
            return;
        }

        // This state value is what switches the scan callbacks to manufacturer-data matching.
        setProcessState(263);
        errorState = 0;
        deviceFound = false;
        setLeScanning(true);
        try {
            synchronized (scanLock) {
                if (errorState == 0 && !deviceFound) {
                    scanLock.wait(31 * 1000);
                }
            }
        } catch (InterruptedException e) {
            ZLogger.e("scanLeDevice interrupted, e = " + e.toString());
            errorState = 259;
        }
        String error = "didn't find the special device";
        if (errorState == 0 && !deviceFound) {
            ZLogger.w(error);
            errorState = 265;
        }

        if (errorState != 0) {
            setLeScanning(false);
            throw new DfuException("Error while send command", errorState);
        }
    }

    /**
     * Connects after the OTA-mode switch. Any failure after three attempts is thrown as 256, which
     * replaces the specific connect error.
     */
    private void connectRemote(String address) throws DfuException {
        if (!isNotAborted()) {
            notifyError(4128);
            return;
        }

        setProcessState(264);
        int error = connectWithAttempts(address, 3);

        if (0 != error) {
            ZLogger.e("An error occurred while connecting to the device, report error!!!");
            // Unlike connectToDevice, there is no scan fallback here; the caller's retry logic in
            // run() decides what happens next.
            throw new DfuException("Unable to connect the device", 256);
        }
    }

    /**
     * Makes up to `times` attempts, pausing 1.6 s after each failure, including the last one. An
     * abort stops with 4128 before the next attempt. Returns 0 on success or the last attempt's
     * error code.
     */
    private int connectWithAttempts(String address, int times) {
        int error;
        int attempt = 0;
        do {
            if (!isNotAborted()) {
                error = 4128;
                break;
            }

            // Each attempt creates a new connection through connectOnce, which replaces the gatt
            // field.
            error = connectOnce(address);

            if (0 != error) {
                // 133 is GATT_ERROR, the 0x800 flag marks a connection status error
                if ((error & ~0x800) == 133) {
                    ZLogger.w(true, "connect fail with GATT_ERROR, do not need disconnect");
                } else {
                    disconnectGatt(gatt);
                }

                // Closing after every failed attempt keeps a half-open connection from carrying
                // over into the next attempt.
                closeGatt(gatt);

                // An interrupt only shortens the pause; the next attempt still runs.
                try {
                    Thread.sleep(1600); //let the connection to timeout for save battery
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } while (error != 0 && ++attempt < times);

        return error;
    }

    /**
     * Handles one image: enables notifications, learns the device's upload capabilities, sets
     * connection parameters in mode 0, and checks encryption setup. It then reports the image,
     * starts DFU if the image is fresh, announces the offset, streams the data and validates it.
     * Returns false only on abort or an encryption setup failure.
     */
    private boolean transferImage() throws DfuException {
        if (!isNotAborted()) {
            notifyError(4128);
            return false;
        }
        setProcessState(265);

        ZLogger.v(true, String.format("mOtaWorkMode=%s, ICType=%s",
                DfuConstants.parseOtaMode(otaWorkMode),
                DfuConstants.parseIcType(getOtaDeviceInfo().icType)));
        ZLogger.d(true, String.format(Locale.US, "mImageUpdateOffset=0x%08x(%d)",
                imageUpdateOffset, imageUpdateOffset));
        // Notifications on the control point are switched on next, before the first control point
        // command, because every command reply is read from them.
        ZLogger.v(getDfuProgressInfo().toString());
        //enable notification
        setNotification(gatt, controlPointCharacteristic, true);

        // IC types up to 3 ask the device for its function version; a reply of 1 selects CRC16
        // buffer checking and then queries the buffer size. Newer types use the device info's
        // buffer-check flag and, when it is set, query function and buffer size in one command.
        if (getOtaDeviceInfo().icType <= 3) {
            // Function check with the remote device
            remoteOtaFunctionInfo = reportOtaFunctionVersion();
            ZLogger.v(true, "mRemoteOtaFunctionInfo=" + remoteOtaFunctionInfo);
            if (remoteOtaFunctionInfo == 1) {
                currentMaxBufferSize = reportCurrentBufferSize();
                ZLogger.v(true, "mCurrentMaxBufferSize=" + currentMaxBufferSize);
            }
        } else {
            ZLogger.v(true, "isBufferCheckEnabled=" + getOtaDeviceInfo().isBufferCheckEnabled());
            if (!getOtaDeviceInfo().isBufferCheckEnabled()) {
                remoteOtaFunctionInfo = 4;
            } else {
                remoteOtaFunctionInfo = readOtaFunctionAndBuffer();
            }
            ZLogger.v(true, "mRemoteOtaFunctionInfo=" + remoteOtaFunctionInfo);
        }

        // Connection parameters are updated only in work mode 0; the reply is optional.
        if (otaWorkMode == 0) {
            // Update default connection parameters
            updateConnectionParameters();
        }

        //initial the encrypted module
        if (getOtaDeviceInfo().isAesEncryptEnabled()
                && (secretKey == null
                || !aesJni.aesInit(3, secretKey))) {
            // Reached when encryption is enabled and either no key is configured or aesInit
            // rejects it. The session stops with 4113 before any image command is sent.
            ZLogger.w(true, "encrpt initial error");
            notifyError(4113);
            return false;
        }

        // Report to the target that to update image index
        reportTargetImageInfo(getDfuProgressInfo().getCurImageId());

        // The target image info reply has just set imageUpdateOffset. Only a fresh image, at
        // offset 0, gets START_DFU with its header.
        if (imageUpdateOffset == 0) {
            // Send OPCODE_DFU_START_DFU to Control Point
            startDfu();
        }

        // imageUpdateOffset includes the image header
        if ((imageUpdateOffset - BaseBinInputStream.HEADER_SIZE) >= getDfuProgressInfo().getImageSizeInBytes()) {
            // The device already holds the whole image when its offset minus the header reaches
            // the image size. The data phase is then skipped and only validation follows.
            ZLogger.i(true, "Last send reach the bottom");
        } else {
            // Send OPCODE_DFU_RECEIVE_FW_IMAGE to Control Point
            ZLogger.v("Step 5.2 send Start OPCODE_DFU_RECEIVE_FW_IMAGE command to Control Point");
            // IC types up to 3 use prepareReceiveImageBee in work mode 2 and prepareReceiveImage
            // otherwise; every other IC type, known or not, uses prepareReceiveImageNew.
            if (getOtaDeviceInfo().icType <= 3) {
                if (otaWorkMode == 2) {
                    prepareReceiveImageBee(getDfuProgressInfo().getCurImageId());
                } else {
                    prepareReceiveImage(getDfuProgressInfo().getCurImageId());
                }
            } else if (getOtaDeviceInfo().icType == 4) {
                prepareReceiveImageNew(getDfuProgressInfo().getCurImageId());
            } else if (getOtaDeviceInfo().icType == 5) {
                prepareReceiveImageNew(getDfuProgressInfo().getCurImageId());
            } else //unknown IC type
            {
                prepareReceiveImageNew(getDfuProgressInfo().getCurImageId());
            }

            // Send data packets to the DFU data characteristic
            long start_time = System.nanoTime();
            // The upload routine chosen by remoteOtaFunctionInfo. Each routine returns when
            // imageSendOver turns true through the write callback, and throws on read, write or
            // check errors.
            switch (remoteOtaFunctionInfo) {
                case 1:
                    updateImageWithCheckBuffer(gatt, dataCharacteristic, curBinInputStream);
                    break;
                case 3:
                    updateImageWithCheckBufferForBeeUpdate(gatt, dataCharacteristic, curBinInputStream);
                    break;
                case 4:
                    uploadFirmwareImageForBeeUpdate(gatt, dataCharacteristic, curBinInputStream);
                    break;
                default:
                    uploadFirmwareImage(gatt, dataCharacteristic, curBinInputStream);
                    break;
            }

            long tranfer_time = (System.nanoTime() - start_time) / 1000000;
            ZLogger.i(true, "Transfer of " + getDfuProgressInfo().getBytesSent()
                    + " bytes has taken " + tranfer_time + " ms");
        }

        // Marks the current image as fully sent in the progress info before validation.
        getDfuProgressInfo().sendOver();

        // Work mode 2 pauses 30 ms between the last data packet and the validate command.
        if (otaWorkMode == 2) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        //Send OPCODE_DFU_VALIDATE_FW_IMAGE
        validateFwImage(getDfuProgressInfo().getCurImageId());

        return true;
    }

    /**
     * Opcode 4 alone, with no status byte.
     */
    private void sendActiveImageReset() {
        sendActiveImageCommand(new byte[]{4});
    }

    /**
     * Opcode 4 followed by one code byte; run() uses code 1 when the device's temporary buffer
     * would overflow.
     */
    private void sendActiveImageResetWithCode(byte errorCode) {
        sendActiveImageCommand(new byte[]{4,
                errorCode});
    }

    /**
     * Sets state 267 and sends the given active-image-reset bytes. Send failures are only logged.
     * It then waits for the device to drop the link if it is still in state 3, tears the
     * connection down and closes the current image stream.
     */
    private void sendActiveImageCommand(byte[] value) {
        setProcessState(267);

        // Send OPCODE_DFU_ACTIVE_IMAGE_RESET command to Control Point
        try {
            ZLogger.d(true, "<< OPCODE_DFU_ACTIVE_IMAGE_RESET(0x04)");
            // Written to the control point through the normal retry path, so an abort at this
            // point surfaces as a logged DfuException.
            sendCommandToCharacteristic(controlPointCharacteristic, value);
        } catch (DfuException e) {
            ZLogger.w("Send the last command have some error, ignore it, errorCode="
                    + e.getErrorNumber());
        }
        // In any state other than 3 there is no wait; terminateConnection still disconnects if the
        // state is not 0 or 5.
        if (connectionState == 3) {
            waitUntilDisconnected();
        } else {
            ZLogger.d("device already connected");
        }
        terminateConnection(gatt, 0);
        closeInputStream(curBinInputStream);
        ZLogger.i(true, "image active success");
    }

    /**
     * Plain packet upload. Each round reads one packet from the stream, optionally encrypts it,
     * writes it without response and waits for the callback, pauses while the device reports busy,
     * and paces with speedControl. The loop ends when the write callback marks the file as sent.
     */
    private void uploadFirmwareImage(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, BaseBinInputStream is) throws DfuException {
        ZLogger.d(String.format(Locale.US, "uploadFirmwareImage: %s",
                DfuConstants.parseOtaMode(otaWorkMode)));
        errorState = 0;
        imageSendOver = false;
        // One reusable packet buffer; only the first `size` bytes are written each round.
        byte[] buffer = new byte[maxPacketSize];
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        while (!imageSendOver) {
            if (!isNotAborted()) {
                notifyError(4128);
                return;
            }
            ZLogger.v(getDfuProgressInfo().toString());

            // big image: skip a range of packets once the special size is reached
            if (otaWorkMode != 2) {
                if (getDfuProgressInfo().getImageSizeInBytes() > 102400 && getDfuProgressInfo().getBytesSent() == 104000) {
                    int skipSize = 143348;
                    try {
                        getDfuProgressInfo().setBytesSent(skipSize);
                        is.skip(skipSize - 104000);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    ZLogger.i(true, "big image reach the special size, skip some packet");
                }
            }

            if (speedControl != null) {
                speedControl.start();
            }

            int size;
            try {
                // In work mode 2 the packet boundaries follow the byte count: the first packet
                // combines the stream's header with data, and the remaining cases are chosen by
                // position.
                if (otaWorkMode == 2) {
                    int curBytesSent = getDfuProgressInfo().getBytesSent();
                    if (curBytesSent == 0) {
                        // the first packet carries the image header
                        byte[] headerBuffer = new byte[maxPacketSize];
                        is.read(headerBuffer, maxPacketSize - BaseBinInputStream.HEADER_SIZE);
                        System.arraycopy(is.getHeaderBuf(), 0, buffer, 0, BaseBinInputStream.HEADER_SIZE);
                        System.arraycopy(headerBuffer, 0, buffer, BaseBinInputStream.HEADER_SIZE,
                                maxPacketSize - BaseBinInputStream.HEADER_SIZE);
                        size = maxPacketSize;
                    } else if (curBytesSent % 256 != 0 && (curBytesSent % 256) % 240 == 0) {
                        // Only a count whose remainder modulo 256 is exactly 240 gets here.
                        // Reading 16 bytes brings the total to the next multiple of 256. Example:
                        // with 496 sent, 496 mod 256 is 240, so 16 bytes go out and the count
                        // reaches 512.
                        size = is.read(buffer, 16);
                    } else {
                        size = is.readPacket(buffer);
                    }
                } else {
                    size = is.read(buffer, buffer.length);
                }

                // Clamps the last packet to what the progress says remains. Example: a 20-byte
                // buffer with 7 bytes left sends 7, even if the stream returned more.
                if (getDfuProgressInfo().getRemainSizeInBytes() < buffer.length) {
                    ZLogger.i(true, "reach the end of the file, only read some");
                    size = getDfuProgressInfo().getRemainSizeInBytes();
                }

                // A zero or negative size is fine only when the progress already shows the file as
                // sent. Otherwise it is a read error, 257.
                if (size <= 0) {
                    if (getDfuProgressInfo().isFileSendOver()) {
                        ZLogger.i("image file has already been send over");
                        return;
                    }
                    ZLogger.e("Error while reading file with size: " + size);
                    throw new DfuException("Error while reading file", 257);
                }

                //add for aes encrypt
                if (getOtaDeviceInfo().isAesEncryptEnabled()) {
                    // Encrypts 16-byte blocks in place from the start of the packet; a tail
                    // shorter than 16 stays plain. With encrypt mode 0 only the first full block
                    // is encrypted. Example: a 20-byte packet gets bytes 0–15 encrypted and bytes
                    // 16–19 sent as read.
                    int left = size;
                    int offset = 0;
                    while (left > 0) {
                        if (left >= 16) {
                            System.arraycopy(aesJni.aesEncrypt(buffer, offset, 16),
                                    0, buffer, offset, 16);
                            if (getOtaDeviceInfo().getAesEncryptMode() == 0) {
                                break;
                            }
                        }
                        offset += 16;
                        left -= 16;

                    }
                }
            } catch (IOException e) {
                // There was a file error.
                throw new DfuException("Error while reading file", 257);
            }

            // Returns once the write callback confirms the packet, or once a congested packet has
            // been counted. Progress and imageSendOver are updated inside that callback, and that
            // is what ends the while loop.
            sendCommandWithRetry(gatt, characteristic, buffer, size);

            // Runs after each packet, so a busy notification takes effect before the next write.
            waitRemoteIdle();
            if (speedControl != null) {
                speedControl.block();
            }
        }
    }

    /**
     * Blocks for up to 60 s while the device has reported busy; the opcode-8 notification that
     * clears the flag wakes it early. A timeout continues without an error. Checking the flag and
     * waiting under busyLock keeps a change made by the notification handler between the two from
     * being lost.
     */
    private void waitRemoteIdle() {
        synchronized (busyLock) {
            //wait for a while, dont send the packet now
            if (remoteBusy) {
                ZLogger.w("Remote busy now, just wait!");
                try {
                    busyLock.wait(60 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ZLogger.d(true, "Remote idle now, just go!");
            }
        }
    }

    /**
     * Buffer-checked upload: a buffer of up to currentMaxBufferSize bytes is sent in packets. Its
     * CRC16 is then compared with the device's through opcode 0x0B, the outcome is reported with
     * opcode 0x0C, and progress is rolled back on a mismatch.
     */
    private void updateImageWithCheckBuffer(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic, BaseBinInputStream is) throws DfuException {
        ZLogger.d(true, "updateImageWithCheckBuffer");
        errorState = 0;
        imageSendOver = false;
        byte[] buffer = new byte[maxPacketSize];
        byte[] checkImageBuffer = new byte[currentMaxBufferSize];
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        while (!imageSendOver) {
            if (!isNotAborted()) {
                notifyError(4128);
                return;
            }
            ZLogger.v(getDfuProgressInfo().toString());
            // Each round reads up to currentMaxBufferSize bytes from the stream and trims the
            // count to what the progress says remains.
            int checkImageBufferSize;
            try {
                //read buffer size from file
                checkImageBufferSize = is.read(checkImageBuffer);
                //if left file size is less than buffer, just fill the last data
                if (getDfuProgressInfo().getRemainSizeInBytes() < checkImageBufferSize) {
                    ZLogger.i(true, "File in the middle, only read some, "
                            + " checkImageBufferSize: " + checkImageBufferSize);
                    checkImageBufferSize = getDfuProgressInfo().getRemainSizeInBytes();
                }
                if (checkImageBufferSize != checkImageBuffer.length) {
                    ZLogger.i(true, "Reach the bottom of the image, checkImageBufferSize: "
                            + checkImageBufferSize + "<" + checkImageBuffer.length);
                }
            } catch (IOException e) {
                // There was a file error.
                throw new DfuException("Error while reading file", 257);
            }

            //send the buffer to remote device
            boolean bufferCorrect = false;
            // Counts failed checks for the current buffer; it restarts at 0 for each new buffer.
            int retransBufferCheckTimes = 0;
            do { //retransmit the buffer if the check fails
                int pos = 0;
                while (pos < checkImageBufferSize) {
                    if (speedControl != null) {
                        speedControl.start();
                    }

                    // Packets are cut from the plain buffer. Example: a 256-byte buffer with
                    // 20-byte packets goes out as twelve packets of 20 and one of 16.
                    int size = Math.min(buffer.length, checkImageBufferSize - pos);
                    System.arraycopy(checkImageBuffer, pos, buffer, 0, size);
                    pos += size;
                    //add for aes encrypt
                    if (getOtaDeviceInfo().isAesEncryptEnabled() && size >= 16) {
                        // With encrypt mode 0 only the first full block is encrypted; otherwise
                        // every full block is.
                        for (int offset = 0; offset + 16 <= size; offset += 16) {
                            System.arraycopy(aesJni.aesEncrypt(buffer, offset, 16),
                                    0, buffer, offset, 16);
                            if (getOtaDeviceInfo().getAesEncryptMode() == 0) {
                                break;
                            }
                        }
                    } else if (size <= 0) {
                        ZLogger.e("Error while reading file with bufferSize= " + size);
                        throw new DfuException("Error while reading file", 257);
                    }

                    sendCommandWithRetry(gatt, characteristic, buffer, size);

                    waitRemoteIdle();
                    if (speedControl != null) {
                        speedControl.block();
                    }
                }

                ZLogger.v(true, "pos: " + pos
                        + ", checkImageBufferSize: " + checkImageBufferSize
                        + ", retransBufferCheckTimes: " + retransBufferCheckTimes);
                // The CRC16 is taken over the plain buffer, because encryption only changed the
                // packet copy, and is compared with the value the device returns for opcode 0x0B.
                int originCrc16 = CRC16.calcCrc16(checkImageBuffer, 0, checkImageBufferSize);
                boolean checkBufferStatus = checkCurrentBuffer(originCrc16);

                //if we have to retransmitt
                if (!checkBufferStatus) {
                    // Rolls the progress back by the whole buffer, since the write callbacks have
                    // already counted its packets.
                    getDfuProgressInfo().addBytesSent(0 - checkImageBufferSize);
                    retransBufferCheckTimes++;
                    ZLogger.w(true, "check failed, retransBufferCheckTimes: "
                            + retransBufferCheckTimes);
                }
                // The device is told the outcome of every check, passed or failed, before the
                // retry decision.
                ensureCurrentBuffer(checkBufferStatus);

                bufferCorrect = checkBufferStatus;

                // With the limit at 1, the first failed check throws 275 after ensureCurrentBuffer
                // has reported it, and a passed check ends the do-while. Each buffer is therefore
                // sent once.
                if (retransBufferCheckTimes >= 1) {
                    ZLogger.e("Error while buffer check, reach max try times: "
                            + retransBufferCheckTimes + ", MAX_BUFFER_CHECK_RETRANS_TIME: "
                            + 1);
                    throw new DfuException("Error while buffer check",
                            275);
                }
            } while (!bufferCorrect);
        }
    }

    /**
     * Sends the image buffer by buffer and checks each buffer with a CRC reported
     * to the remote device.
     *
     * @param gatt           bluetooth gatt
     * @param characteristic bluetooth data characteristic
     * @param is             image input stream
     * @throws DfuException dfu exception
     */
    private void updateImageWithCheckBufferForBeeUpdate(BluetoothGatt gatt,
                                                        BluetoothGattCharacteristic characteristic, BaseBinInputStream is) throws DfuException {
        // The start of each round realigns the stream with the offset the device reported last. It
        // then fills a buffer, sends it in bufferCheckMtuSize packets and reports a check word
        // with opcode 0x0A, whose reply updates imageUpdateOffset for the next round.
        ZLogger.v(true, "updateImageWithCheckBufferForBeeUpdate");
        errorState = 0;
        imageSendOver = false;
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        while (!imageSendOver) {
            if (!isNotAborted()) {
                notifyError(4128);
                return;
            }

            int length;
            int retransTimes = 0;
            // Fresh buffers each round, sized by the values that readOtaFunctionAndBuffer may have
            // changed.
            byte[] checkImageBuffer = new byte[currentMaxBufferSize];
            byte[] bufferByte = new byte[bufferCheckMtuSize];
            boolean bufferCorrect;

            do {
                ZLogger.d(String.format(Locale.US, "mImageUpdateOffset=0x%08x(%d)",
                        imageUpdateOffset, imageUpdateOffset));
                try {
                    // When the device's offset is known (not 0xFFFFFFFF, which is -1 as an int)
                    // and differs from bytes sent plus header, the streams are reloaded from the
                    // start and skipped forward to the device's offset. Example: 4096 bytes
                    // counted but the device reported header plus 3840 means the stream and count
                    // are restored to 3840.
                    if (imageUpdateOffset != 0xFFFFFFFF
                            && imageUpdateOffset != getDfuProgressInfo().getBytesSent() + BaseBinInputStream.HEADER_SIZE) {
                        ZLogger.w("the last sent to remote may not alignment, reinstall input stream");
                        reloadImageFiles();
                        restoreSendPosition(imageUpdateOffset, true);
                    }

                    // At offset 0 the buffer starts with the stream's header and is filled up with
                    // image data. The image size grows by the header so that progress counts it,
                    // and the count restarts at 0.
                    if (imageUpdateOffset == 0) {
                        System.arraycopy(curBinInputStream.getHeaderBuf(), 0, checkImageBuffer, 0,
                                BaseBinInputStream.HEADER_SIZE);
                        byte[] b = new byte[checkImageBuffer.length - BaseBinInputStream.HEADER_SIZE];
                        curBinInputStream.read(b, b.length);
                        System.arraycopy(b, 0, checkImageBuffer, BaseBinInputStream.HEADER_SIZE, b.length);
                        length = checkImageBuffer.length;
                        getDfuProgressInfo().addImageSizeInBytes(BaseBinInputStream.HEADER_SIZE);
                        getDfuProgressInfo().setBytesSent(0);
                    } else if (imageUpdateOffset == BaseBinInputStream.HEADER_SIZE) {
                        // At the header offset only buffer-size-minus-header bytes are read.
                        // Counted from offset 0, the header plus this first buffer then span
                        // exactly one currentMaxBufferSize, so the next buffer starts at that
                        // offset.
                        int readSize = checkImageBuffer.length - BaseBinInputStream.HEADER_SIZE;
                        length = curBinInputStream.read(checkImageBuffer, readSize);
                        getDfuProgressInfo().setBytesSent(0);
                    } else {
                        // Later buffers take up to currentMaxBufferSize bytes, limited first by
                        // what the stream holds and then by what the progress says remains.
                        length = Math.min(currentMaxBufferSize, curBinInputStream.remainSizeInBytes());
                        length = curBinInputStream.read(checkImageBuffer, length);
                        //if left file size is less than buffer, just fill the last data
                        if (getDfuProgressInfo().getRemainSizeInBytes() < length) {
                            ZLogger.i(true, "File in the middle, only read some,  checkImageBufferSize: " + length);
                            length = getDfuProgressInfo().getRemainSizeInBytes();
                        }
                        if (length != checkImageBuffer.length) {
                            ZLogger.i(true, "Reach the bottom of the image: " + length);
                        }
                    }
                } catch (IOException e) {
                    // There was a file error.
                    throw new DfuException("Error while reading file", 257);
                }


                ZLogger.v(getDfuProgressInfo().toString());
                int pos = 0;
                // Packets are at most bufferCheckMtuSize bytes. Example: a 256-byte buffer with
                // 16-byte packets gives sixteen writes.
                while (pos < length) {
                    int size = Math.min(bufferByte.length, length - pos);
                    System.arraycopy(checkImageBuffer, pos, bufferByte, 0, size);

                    // Full 16-byte blocks of the packet are encrypted in place; a shorter tail
                    // stops the loop and stays plain. With encrypt mode 0 only the first block is
                    // encrypted.
                    if (getOtaDeviceInfo().isAesEncryptEnabled()) {
                        int blockOffset = 0;
                        while (blockOffset < size) {
                            //encrypt the buffer to send out
                            int encryptSize = Math.min(size - blockOffset, 16);
                            if (encryptSize < 16) {
                                ZLogger.w("encryptSize < 16, no need to encrypt:" + encryptSize);
                                break;
                            } else {
                                byte[] encryptedBlock = aesJni.aesEncrypt(bufferByte, blockOffset, 16);
                                //the encrypted data is also written back, so the crc covers what was sent
                                System.arraycopy(encryptedBlock, 0, bufferByte, blockOffset, 16);
                                System.arraycopy(encryptedBlock, 0, checkImageBuffer, pos + blockOffset, 16);
                                blockOffset = blockOffset + 16;
                            }

                            if (getOtaDeviceInfo().getAesEncryptMode() == 0) {
                                break;
                            }
                        }
                    }
                    pos += size;
                    sendCommandWithRetry(gatt, characteristic, bufferByte, size);

                    waitRemoteIdle();
                }

                // The check word covers the bytes as they were sent. The reply's offset feeds the
                // realignment at the top of the next round.
                bufferCorrect = checkBufferCrc(checkImageBuffer, length);

                if (!bufferCorrect) {
                    retransTimes++;
                    ZLogger.w("check failed, retransTimes: " + retransTimes);
                }
                // As in updateImageWithCheckBuffer, the first failed check throws 275, so the
                // do-while only ever runs once.
                if (retransTimes >= 1) {
                    ZLogger.e("Error while buffer check, reach max try times: "
                            + retransTimes + ", MAX_BUFFER_CHECK_RETRANS_TIME: "
                            + 1);
                    throw new DfuException("Error while buffer check", 275);
                }
            } while (!bufferCorrect);
        }
    }


    /**
     * Uploads the image packet by packet.
     *
     * @param gatt           bluetooth gatt
     * @param characteristic bluetooth data characteristic
     * @param is             initial file input stream
     * @throws DfuException dfu exception
     */
    private void uploadFirmwareImageForBeeUpdate(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 BaseBinInputStream is) throws DfuException {
        // Packet upload for newer IC types when buffer checking is off or unsupported. It follows
        // uploadFirmwareImage, except that outside work mode 2 the header also goes into the first
        // packet while imageUpdateOffset is still 0.
        ZLogger.d(String.format(Locale.US, "uploadFirmwareImageForBeeUpdate: %s",
                DfuConstants.parseOtaMode(otaWorkMode)));
        errorState = 0;
        imageSendOver = false;
        byte[] buffer = new byte[maxPacketSize];
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        while (!imageSendOver) {
            if (!isNotAborted()) {
                notifyError(4128);
                return;
            }

            // big image: skip a range of packets once the special size is reached
            if (otaWorkMode != 2) {
                if (getDfuProgressInfo().getImageSizeInBytes() > 102400
                        && getDfuProgressInfo().getBytesSent() == 104000) {
                    int skipSize = 143348;
                    try {
                        getDfuProgressInfo().setBytesSent(skipSize);
                        is.skip(skipSize - 104000);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    ZLogger.i(true, "big image reach the special size, skip some packet");
                }
            }

            if (speedControl != null) {
                speedControl.start();
            }

            int size;
            ZLogger.v(getDfuProgressInfo().toString());
            try {
                // Work mode 2 uses the same packet boundaries as uploadFirmwareImage: the header
                // with the first packet, 16 bytes when the count modulo 256 is 240, and readPacket
                // otherwise.
                if (otaWorkMode == 2) {
                    int curBytesSent = getDfuProgressInfo().getBytesSent();
                    if (curBytesSent == 0) {
                        // the first packet carries the image header
                        byte[] headerBuffer = new byte[maxPacketSize];
                        is.read(headerBuffer, maxPacketSize - BaseBinInputStream.HEADER_SIZE);
                        System.arraycopy(is.getHeaderBuf(), 0, buffer, 0,
                                BaseBinInputStream.HEADER_SIZE);
                        System.arraycopy(headerBuffer, 0, buffer, BaseBinInputStream.HEADER_SIZE,
                                maxPacketSize - BaseBinInputStream.HEADER_SIZE);
                        size = maxPacketSize;
                    } else if (curBytesSent % 256 != 0 &&
                            (curBytesSent % 256) % 240 == 0) {
                        size = is.read(buffer, 16);
                    } else {
                        size = is.readPacket(buffer);
                    }
                } else {
                    getDfuProgressInfo().getBytesSent();
                    // While imageUpdateOffset is 0 the packet is built from the stream's header
                    // followed by maxPacketSize minus header bytes of image data; otherwise a full
                    // buffer is read.
                    if (imageUpdateOffset == 0) {
                        // the first packet carries the image header
                        byte[] headerBuffer = new byte[maxPacketSize];
                        is.read(headerBuffer, maxPacketSize - BaseBinInputStream.HEADER_SIZE);
                        System.arraycopy(is.getHeaderBuf(), 0, buffer, 0,
                                BaseBinInputStream.HEADER_SIZE);
                        System.arraycopy(headerBuffer, 0, buffer, BaseBinInputStream.HEADER_SIZE,
                                maxPacketSize - BaseBinInputStream.HEADER_SIZE);
                        size = maxPacketSize;
                    } else {
                        size = is.read(buffer, buffer.length);
                    }
                }

                if (getDfuProgressInfo().getRemainSizeInBytes() < buffer.length) {
                    ZLogger.i(true, "reach the end of the file, only read some");
                    size = getDfuProgressInfo().getRemainSizeInBytes();
                }

                if (size <= 0) {
                    if (getDfuProgressInfo().isFileSendOver()) {
                        ZLogger.i("image file has already been send over");
                        return;
                    }
                    ZLogger.e("Error while reading file with size: " + size);
                    throw new DfuException("Error while reading file", 257);
                }

                //add for aes encrypt
                if (getOtaDeviceInfo().isAesEncryptEnabled()) {
                    int left = size;
                    int offset = 0;
                    while (left > 0) {
                        if (left >= 16) {
                            System.arraycopy(aesJni.aesEncrypt(buffer, offset, 16), 0,
                                    buffer, offset, 16);
                            if (getOtaDeviceInfo().getAesEncryptMode() == 0) {
                                break;
                            }
                        }
                        offset += 16;
                        left -= 16;

                    }
                }
            } catch (IOException e) {
                // There was a file error.
                throw new DfuException("Error while reading file", 257);
            }

            sendCommandWithRetry(gatt, characteristic, buffer, size);

            waitRemoteIdle();
            if (speedControl != null) {
                speedControl.block();
            }
        }
    }

    /**
     * Computes a 16-bit XOR over little-endian byte pairs, swaps its bytes and sends it with the
     * buffer length as opcode 0x0A. Returns true for reply status 1 and false for 5–7; status 8
     * throws 0x208 and any other status 766. Example: bytes 01 02 03 04 give 0x0201 XOR 0x0403 =
     * 0x0602, swapped to 0x0206 and sent as 06 02.
     */
    private boolean checkBufferCrc(byte[] buffer, int length) throws DfuException {
        short originCrc16 = 0;
        for (int index = 0; index < length; index = index + 2) {
            short temp = (short) (buffer[index + 1]);
            short highBit = (short) ((temp << 8) & 0xFF00);
            short lowBit = (short) (buffer[index] & 0x00FF);
            originCrc16 ^= (highBit | lowBit);
        }
        // swap high and low
        originCrc16 = (short) (((originCrc16 & 0x00FF) << 8) | ((originCrc16 & 0xFF00) >> 8));
        CRC16.calcCrc16(buffer, 0, length);

        ZLogger.v(true, "<< " + "OPCODE_DFU_REPORT_BUFFER_CRC(0x0A)");
        // Layout: opcode 0x0A, buffer length as 16 bits little-endian, then the check word, low
        // byte first. Example: a length of 256 is sent as 00 01.
        byte[] values = new byte[5];
        values[0] = 10;
        values[1] = (byte) ((length) & 0xFF);
        values[2] = (byte) ((length) >> 8);
        values[3] = (byte) (originCrc16 & 0xFF);
        values[4] = (byte) ((originCrc16 >> 8) & 0xFF);

        sendCommandToCharacteristic(controlPointCharacteristic, values);
        ZLogger.v(true, "... waiting OPCODE_DFU_REPORT_BUFFER_CRC(0x0A) response");
        byte[] value = readNotification();
        // The reply needs at least 7 bytes: status in byte 2 and the device's next offset in bytes
        // 3–6, little-endian. Shorter replies throw 766.
        checkResponseLength(value, 7);

        int status = value[2];
        ByteBuffer bb = ByteBuffer.wrap(value);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        imageUpdateOffset = bb.getInt(3);
        ZLogger.d(true, String.format(Locale.US, "mImageUpdateOffset=0x%08x(%d)",
                imageUpdateOffset, imageUpdateOffset));

        boolean ret;
        // Statuses 5, 6 and 7 only mark the buffer as bad. Status 8 becomes 0x200 | 8, following
        // the status-to-error pattern used elsewhere.
        switch (status) {
            case 1:
                ret = true;
                break;
            case 5:
            case 6:
            case 7:
                ret = false;
                break;
            case 8:
                throw new DfuException("DFU_STATUS_FLASH_ERASE_ERROR", 0x200 | status);
            default:
                throw new DfuException("ERROR_OPCODE_RESPONSE_NOT_SUPPORTED",
                        766);
        }
        return ret;
    }

    /**
     * Turns a null or short reply into 766, the same code an unsupported status gives, rather than
     * letting the array index fail.
     */
    private static void checkResponseLength(byte[] value, int minLength) throws DfuException {
        if (value == null || value.length < minLength) {
            ZLogger.w("invalid response length: " + (value != null ? value.length : 0)
                    + ", expected at least " + minLength);
            throw new DfuException("ERROR_OPCODE_RESPONSE_NOT_SUPPORTED", 766);
        }
    }

    /**
     * Reloads the image files, which usually resets the read position to 0.
     */
    private void reloadImageFiles() throws DfuException {
        // The streams of the previous load are closed first; the reload starts every image from
        // its beginning.
        if (pendingImageInputStreams != null) {
            for (BaseBinInputStream stream : pendingImageInputStreams) {
                closeInputStream(stream);
            }
        }
        // Loads the image list from the file, using the device info, file indicator and version
        // check setting.
        pendingImageInputStreams = BinFactory.loadImageBinFile(filePath, fileIndicator,
                getOtaDeviceInfo(), versionCheckMechanism);

        // No usable image in the file ends the pass with 4097.
        if (pendingImageInputStreams == null || pendingImageInputStreams.size() <= 0) {
            ZLogger.w("pendingImageInputStreams == null || pendingImageInputStreams.size() <= 0");
            throw new DfuException("laod image bin file error", 4097);
        }

        getDfuProgressInfo().setMaxFileCount(pendingImageInputStreams.size());
        ZLogger.v(getDfuProgressInfo().toString());
        selectCurrentImage(); //load from the beginning
        imageFilesLoaded = true;
    }

    /**
     * Picks the stream at the progress info's current file index, resetting the index to 0 if it
     * lies outside 0 to count-1. It reinitialises progress with that stream's id, version and
     * remaining size, and keeps the following stream for run()'s buffer-size check. Needs
     * pendingImageInputStreams to hold the loaded list.
     */
    private void selectCurrentImage() {
        int maxFileCount = getDfuProgressInfo().getMaxFileCount();
        int currentFileIndex = getDfuProgressInfo().getCurrentFileIndex();

        // Example: with 3 files, an index of 3 or -1 is replaced by 0.
        if (currentFileIndex < 0 || currentFileIndex >= maxFileCount) {
            ZLogger.w("invalid mCurrentUploadImageFileIndex: "
                    + currentFileIndex + ", reset to 0");
            currentFileIndex = 0;
        }

        getDfuProgressInfo().setCurrentFileIndex(currentFileIndex);
        curBinInputStream = pendingImageInputStreams.get(currentFileIndex);
        if (curBinInputStream != null) {
            ZLogger.v("mCurBinInputStream's indicatorBitNumber="
                    + curBinInputStream.getIndicatorBitNumber());
            getDfuProgressInfo().initialize(curBinInputStream.getImageId(), curBinInputStream.getImageVersion(),
                    curBinInputStream.remainSizeInBytes());
        } else {
            ZLogger.w("mCurBinInputStream == null");
        }

        // The next stream is null for the last file, which also turns off mechanism 3's overflow
        // check in run().
        if (currentFileIndex + 1 < maxFileCount) {
            nextBinInputStream = pendingImageInputStreams.get(currentFileIndex + 1);
        } else {
            nextBinInputStream = null;
        }
    }

    /**
     * Re-positions the current input stream to the position the remote device last received.
     *
     * @param offset     offset including the header size
     * @param hasOtaCmd  is includes image offset in ota command
     */
    private void restoreSendPosition(final int offset, boolean hasOtaCmd) {
        // Moves the freshly reloaded stream forward by the device's offset minus the header by
        // reading those bytes into a scratch buffer. The progress count is then set to the number
        // of bytes actually read. An offset of 0 reads nothing and sets the count to 0.
        try {
            int positionInBuffer;
            if (offset != 0) {
                byte[] imageBuffer = new byte[getDfuProgressInfo().getImageSizeInBytes()];
                // Clamped to the range 0 to image size. Example: with a 5000-byte image, an offset
                // of header plus 1000 skips 1000; an offset below the header skips 0; header plus
                // 9000 skips 5000.
                int skipSize = Math.min(Math.max((offset) - BaseBinInputStream.HEADER_SIZE, 0), imageBuffer.length);
                if (hasOtaCmd) {
                    positionInBuffer = curBinInputStream.read(imageBuffer, skipSize);
                } else {
                    positionInBuffer = curBinInputStream.read(imageBuffer, 0, skipSize);
                }
            } else {
                positionInBuffer = 0;//no need to read
            }

            // The progress count follows what the stream really returned, which can be less than
            // requested near the end of the file.
            getDfuProgressInfo().setBytesSent(positionInBuffer);
        } catch (IOException e) {
            ZLogger.e(e.toString());
            throw new DfuException("Error while reading file", 257);
        }
    }

    /**
     * Terminates the connection, closes the stream and reports the error.
     *
     * @param errorInfo error number
     */
    private void notifyError(int errorInfo) {
        // Tears down the connection, closes the current image stream and reports through onError.
        // This is the single reporting path for errors and aborts.
        ZLogger.d(true, "error = " + errorInfo);

        //close the connection
        terminateConnection(gatt, errorInfo);

        // Close the stream
        closeInputStream(curBinInputStream);
        if (dfuThreadCallback != null) {
            // Once the user has aborted, the reported code is 4128 whatever code was passed in.
            if (userAborted) {
                errorInfo = 4128;
            }
            dfuThreadCallback.onError(errorInfo);
        }
    }

    private void updateProgress() {
        // Runs on the GATT callback thread after each counted data write. Setting imageSendOver
        // here is what stops the upload loop on the worker thread.
        imageSendOver = getDfuProgressInfo().isFileSendOver();
        if (dfuThreadCallback != null) {
            dfuThreadCallback.onProgressChanged(getDfuProgressInfo());
        }
    }

    /**
     * Disconnects from the device, refreshes the device cache and closes the Gatt.
     */
    private void terminateConnection(BluetoothGatt gatt, int error) {
        // Disconnects if needed, forces a cache refresh and closes the connection. A null gatt
        // does nothing, not even the state change to 5.
        if (gatt == null) {
            return;
        }
        // State 0 and the closed state 5 both count as already disconnected.
        if (connectionState != 0 && connectionState != 5) {
            ZLogger.i(true, "is connected, with connect state: " + connectionState + ", do disconnect");
            disconnectGatt(gatt);
        }

        // The refresh is forced even for bonded devices, so the next connection rediscovers
        // services instead of reusing cached ones.
        refreshDeviceCache(gatt, true);
        closeGatt(gatt);
        ZLogger.d(true, "terminateConnection(): error = " + error);
    }

    /**
     * Disconnects from the GATT device.
     */
    private void disconnectGatt(BluetoothGatt bluetoothGatt) {
        ZLogger.d(true, "disconnect()");

        // Sets state 4 and calls disconnect, then waits for the callback to report state 0. With
        // no gatt object, it only marks the state as 0.
        if (connectionState == 0) {
            //already disconnected
            return;
        }

        // The wait is bounded by waitUntilDisconnected's 30 s timeout.
        if (bluetoothGatt != null) {
            setConnectionState(4);
            bluetoothGatt.disconnect();
            waitUntilDisconnected();
        } else {
            setConnectionState(0);
        }
    }

    /**
     * refresh the device cache
     *
     * @param gatt bluetoothgatt
     */
    private void refreshDeviceCache(BluetoothGatt gatt, boolean force) {
        // Without force, the cache is refreshed only for unbonded devices. The reflective call's
        // failures, including a missing method, are logged and ignored.
        if ((force || gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE)) {
            try {
                ZLogger.d(true, "refreshDeviceCache()");

                // refresh() is a hidden method, so it is called by reflection
                Method refresh = gatt.getClass().getMethod("refresh", new Class[0]);

                if (refresh != null) {
                    boolean isSuccess = (((Boolean) refresh.invoke(gatt, new Object[0]))
                            .booleanValue());
                    ZLogger.d(true, "refreshDeviceCache: " + isSuccess);
                }
            } catch (Exception e) {
                ZLogger.e("An exception occured while refreshing device, "
                        + e.toString());
            }
        }
    }

    /**
     * Closes the connection to this GATT and releases system resources related to it.
     */
    private void closeGatt(BluetoothGatt bluetoothGatt) {
        // Closes through globalGatt when available, so its record for the address is released too.
        // The state becomes 5 even when no gatt object was passed.
        if (bluetoothGatt != null) {
            ZLogger.d(true, "close gatt connection: " + bluetoothGatt.getDevice().getAddress());
            if (globalGatt != null) {
                globalGatt.closeGatt(bluetoothGatt.getDevice().getAddress());
            } else {
                bluetoothGatt.close();
            }
        }
        // State 5 is what terminateConnection and setNotification's callers treat as closed rather
        // than merely disconnected.
        setConnectionState(5);
    }

    /**
     * Waits until the device is disconnected.
     */
    protected void waitUntilDisconnected() {
        // Waits up to 30 s for onConnectionStateChange to report the drop. It skips the wait if
        // already disconnected or if an error is recorded; a timeout is only logged.
        try {
            synchronized (connectionLock) {
                // Checking under connectionLock keeps a disconnect callback that fires between the
                // check and the wait from being missed.
                if (connectionState != 0
                        && errorState == 0) {
                    ZLogger.d(true, "wait for disconnect, wait for 30000ms");
                    connectionLock.wait(30000);
                } else {
                    ZLogger.d(true, "connection already disconnected");
                    return;
                }
            }
        } catch (final InterruptedException e) {
            ZLogger.e("waitUntilDisconnected interrupted: " + e.toString());
        }
        if (connectionState != 0) {
            ZLogger.w(true, "waitUntilDisconnected timeout");
        } else {
            ZLogger.d(true, "connection disconnected");
        }
    }

    /**
     * Closes the stream connected to the binary file.
     *
     * @param is the input stream
     */
    private void closeInputStream(InputStream is) {
        if (is != null) {
            try {
                ZLogger.d(true, "closeInputStream...");
                is.close();
            } catch (final IOException e) {
                ZLogger.e("closeInputStream fail: " + e.toString());
            }
        }
    }

    /**
     * Waits for a notification from the control point characteristic.
     *
     * @return the data received
     */
    private byte[] readNotification() throws DfuException {
        // Default timeout of 10 s for command replies.
        return readNotificationWithTimeout(10000);
    }

    /**
     * Waits for a notification from the control point characteristic.
     *
     * @param timeoutMs waitting timeout
     * @return the received data
     */
    private byte[] readNotificationWithTimeout(int timeoutMs) throws DfuException {
        // Waits on mLock for handleNotification to store a reply. Returns the stored bytes; on
        // timeout throws 767, on interrupt 259. Returns null, without error, when nothing is
        // stored and the link is not in state 3.
        errorState = 0;
        notificationReceived = true;
        try {
            synchronized (mLock) {
                // There is no wait if a reply is already stored. It can arrive before this call
                // because sendCommandWithRetry cleared the slot just before writing the command.
                // There is also no wait if the link is not in state 3; notificationReceived then
                // stays true and the stored value, possibly null, is returned.
                if (errorState == 0 && notificationData == null && connectionState == 3) {
                    notificationReceived = false;
                    ZLogger.v(true, "wait for notification, wait for " + timeoutMs + "ms");
                    mLock.wait(timeoutMs);
                }

                // The wait ended without handleNotification setting the flag, so the wait timed
                // out.
                if (errorState == 0 && !notificationReceived) {
                    ZLogger.e("wait for notification, but not come");
                    errorState = 767;
                }
            }
        } catch (InterruptedException e) {
            ZLogger.e("readNotificationResponse interrupted, " + e.toString());
            errorState = 259;
        }

        if (errorState != 0) {
            throw new DfuException("Unable to receive notification", errorState);
        }
        // The slot is not cleared here. It is cleared only by the next sendCommandWithRetry.
        return notificationData;
    }

    /**
     * Connects to the given device
     *
     * @param address device address
     * @return error state
     */
    private int connectOnce(String address) {
        // Starts one connection and waits up to 30 s for the callbacks. Returns 0 only when
        // service discovery has succeeded (state 3). Otherwise it returns the callback error, 259
        // (interrupt), 260 (no callback) or 264 (answered but not discovered).
        setConnectionState(1);
        errorState = 0;
        connectResponded = false;
        ZLogger.d(true, "Connecting to the device..." + address);
        // The device object is used only on the direct connectGatt path.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // Through globalGatt the connection is registered for the address and the BluetoothGatt
        // object is then fetched from it.
        if (globalGatt != null) {
            globalGatt.connect(address, gattCallback);
            gatt = globalGatt.getBluetoothGatt(address);
        } else {
            gatt = device.connectGatt(mContext, false, gattCallback);
        }
        try {
            synchronized (connectionLock) {
                // A connect callback that fired before this point has already set
                // connectResponded, so the wait is skipped.
                if (!connectResponded && errorState == 0) {
                    ZLogger.d(true, "wait for connect gatt for 30000 ms");
                    connectionLock.wait(30000);
                }
            }
        } catch (final InterruptedException e) {
            ZLogger.e("Sleeping interrupted : " + e.toString());
            errorState = 259;
        }

        // Neither callback answered within 30 s.
        if (errorState == 0 && !connectResponded) {
            ZLogger.w("wait for connect, but can not connect with no callback");
            errorState = 260;
        }

        // A callback answered but the state is not 3. For example, discovery failed, the link
        // dropped, or only the connected state arrived.
        if (errorState == 0 && (gatt == null || connectionState != 3)) {
            ZLogger.w("connect with some error, please check. mConnectionState" + connectionState);
            errorState = 264;
        }

        if (errorState != 0) {
            // Only a state still at 1 (connecting) is moved back to 0. States already set by the
            // callbacks are left as they are.
            if (connectionState == 1) {
                setConnectionState(0);
            }
        } else {
            ZLogger.v(true, "connected the RCU which going to upgrade");
        }

        return errorState;
    }

    /**
     * Callbacks called by Android framework on different Bluetooth events
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // On a successful connect, this callback starts service discovery and leaves waking the
        // waiter to onServicesDiscovered. Disconnects and failures record errors and wake the
        // waiter here.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // State 2 marks a link that is connected but whose services have not been
                    // discovered yet.
                    setConnectionState(2);

                    ZLogger.d(true, "Attempting to start service discovery...");
                    final boolean serviceDiscoveryAvailable = gatt.discoverServices();
                    ZLogger.d(true, "discoverServices "
                            + (serviceDiscoveryAvailable ? "succeed" : "failed"));

                    // the waiting thread is woken up by onServicesDiscovered
                    if (serviceDiscoveryAvailable) {
                        return;
                    }
                    // The device does not support services discovery. Something went wrong.
                    errorState = 258;
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // During state 265 even an orderly disconnect is recorded as 0x800 (status 0
                    // with the flag), so the helper waiting in the upload throws instead of
                    // treating the close as normal.
                    if (processState == 265) {
                        errorState = status | 0x800;

                        ZLogger.i(true, "disconnect in OTA process, mErrorState: "
                                + errorState);
                    }
                    setConnectionState(0);
                }
            } else {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    setConnectionState(0);
                }
                // Any non-success status is recorded with the 0x800 flag. Example: status 8
                // becomes 0x808.
                errorState = status | 0x800;
            }

            // Wakes connectOnce or waitUntilDisconnected for every outcome that reaches this
            // point.
            synchronized (connectionLock) {
                connectResponded = true;
                //wake up due to the connection state changed
                connectionLock.notifyAll();
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // State 3 is set only here, after the OTA, DFU, battery and device information lookups
            // have run, so the characteristic fields are filled before connectOnce returns.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                otaService = gatt.getService(OtaProfile.OTA_SERVICE);
                dfuService = gatt.getService(DFU_SERVICE_UUID);
                findOtaCharacteristics(gatt);
                findDfuCharacteristics(gatt);
                findBatteryCharacteristic(gatt);
                findDeviceInfoCharacteristic(gatt);
                setConnectionState(3);
            } else {
                // Unsupported service.
                errorState = status | 0x800;
            }

            synchronized (connectionLock) {
                connectResponded = true;
                connectionLock.notifyAll();
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor,
                                      final int status) {
            // Only the client configuration descriptor sets descriptorWritten. A failure is
            // recorded with the 0x400 flag.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (DfuProfile.CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                    descriptorWritten = true;
                }
            } else {
                errorState = status | 0x400;
            }
            notifyLock();
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt,
                                          final BluetoothGattCharacteristic characteristic, final int status) {
            // writeCompleted is set before waking the sender, so sendCommandWithRetry's loop
            // condition sees it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeCompleted = true;
                // Progress counts the value length actually written, which writeCharacteristicData
                // trimmed to the packet size.
                if (DFU_DATA_UUID.equals(characteristic.getUuid())) {
                    getDfuProgressInfo().addBytesSent(characteristic.getValue().length);
                    updateProgress();
                }
            } else if (status == BluetoothGatt.GATT_FAILURE ||
                    status == BluetoothGatt.GATT_CONNECTION_CONGESTED) {
                // A failed or congested data write leaves writeCompleted false, so the sender
                // retries. Control point writes with these statuses record no error and are simply
                // resent.
                if (DFU_DATA_UUID.equals(characteristic.getUuid())) {
                    writeCompleted = false;
                    ZLogger.d(true, "write image packet error, status="
                            + status + ", please retry.");

                    // A congested packet is counted as sent, and writeContinue stops the resend
                    // after the sender's pause.
                    if (status == BluetoothGatt.GATT_CONNECTION_CONGESTED) {
                        writeContinue = false;
                        getDfuProgressInfo().addBytesSent(characteristic.getValue().length);
                        updateProgress();
                    }
                }
            } else {
                // Any other status is an error with the 0x400 flag, which the sender throws after
                // waking.
                errorState = status | 0x400;
                ZLogger.w(true, "Characteristic write error: " + errorState);
            }

            synchronized (writeLock) {
                writeCallbackReceived = true;
                writeLock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic, final int status) {
            // Failed reads are recorded with the 0x400 flag, and readCharacteristicValue then
            // throws.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                readValue = characteristic.getValue();
            } else {
                errorState = 0x400 | status;
                ZLogger.e("Characteristic read error: " + errorState);
            }

            synchronized (readLock) {
                readCompleted = true;
                readLock.notifyAll();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Only logs and sets mtuChanged.
            ZLogger.v("mtu=" + mtu);
            mtuChanged = true;
            notifyLock();
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
            // Every characteristic change is passed on; handleNotification filters by content, not
            // by characteristic.
            handleNotification(characteristic.getValue());
        }

        /**
         * This method processes notification responses received from the DFU device.
         *
         * @param value the notification data
         */
        private synchronized void handleNotification(byte[] value) {
            // Synchronized on the callback object, so notifications are handled one at a time.
            // Byte 0 is the response type and byte 1 the request opcode; replies shorter than 2
            // bytes are ignored.
            if (value == null || value.length < 2) {
                ZLogger.w("notification data invalid");
                return;
            }

            final int responseType = value[0] & 0xFF;
            final int requestOpCode = value[1] & 0xFF;
            ZLogger.d(true, "responseType = " + responseType
                    + ", requestOpCode = " + requestOpCode);

            // Only response type 16 is handled; every other type is dropped without waking anyone.
            if (responseType == 16) {
                // Replies to any opcode except 7 and 8 are stored for readNotificationWithTimeout.
                // A newer reply overwrites one that has not been read yet.
                if (requestOpCode != 7
                        && requestOpCode != 8) {
                    synchronized (mLock) {
                        notificationData = value;
                        notificationReceived = true;
                        mLock.notifyAll();
                    }
                } else if (requestOpCode == 8) {
                    // remote state notification, the third byte is the busy mode
                    byte busyMode = 0;
                    // Byte 2 is optional; without it the device is treated as not busy.
                    if (value.length >= 3) {
                        busyMode = value[2];
                    }

                    ZLogger.d("remote state changed, busyMode=" + busyMode);
                    synchronized (busyLock) {
                        remoteBusy = (busyMode == 1);
                        busyLock.notifyAll();
                    }
                } else {
                    // The opcode-7 reply wakes the reader without storing data. readNotification
                    // in updateConnectionParameters therefore returns the slot cleared before the
                    // write.
                    synchronized (mLock) {
                        ZLogger.i("ignore connection parameters notification");
                        notificationReceived = true;
                        mLock.notifyAll();
                    }
                }
            }
        }
    };


    /**
     * ****************************** Next section is about scanner ***************************
     */
    private void setLeScanning(final boolean start) {
        // Starting a scan recreates the presenter if it is missing. Stopping clears the scanning
        // flag first, so callbacks already in flight are ignored.
        if (start) {
            ZLogger.d(true, "start le scan");
            scanning = true;
            // Uses the same parameters and callback as initBluetooth.
            if (scannerPresenter == null) {
                ScannerParams params = new ScannerParams(17);
                scannerPresenter = new ScannerPresenter(mContext, params, scannerCallback);
                scannerPresenter.init();
            }
            scannerPresenter.scanDevice(true);
            ZLogger.v(true, "le scan started");
        } else {
            scanning = false;
            if (scannerPresenter != null) {
                scannerPresenter.scanDevice(false);
            }
        }
    }

    /**
     * Applies the same matching as scannerCallback to results in the LeScanCallback form:
     * manufacturer data in state 263, exact address in state 259, and nothing in any other state.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            if (!scanning) {
                ZLogger.w(true, "is already stop the le scan, do nothing");
                return;
            }
            boolean found = false;
            if (processState == 263) {
                SpecScanRecord specScanRecord = SpecScanRecord.parseFromBytes(scanRecord);
                ZLogger.v(specScanRecord.toString());
                int vendorIDValue = 93;
                if (getOtaDeviceInfo().getVendorId() > 0) {
                    vendorIDValue = getOtaDeviceInfo().getVendorId();
                }

                ZLogger.v("vendorId=" + vendorIDValue);
                byte[] manufacturerData = specScanRecord.getManufacturerSpecificData(vendorIDValue);

                if (manufacturerData == null) {
                    return;
                }

                ZLogger.v("manufacturerSpecificData=" + DataConverter.bytes2HexWithSeparate(manufacturerData));
                if (getOtaDeviceInfo().icType == 5
                        || getOtaDeviceInfo().icType == 4) {
                    ZLogger.v(true,
                            "deviceMac= " + DataConverter.bytes2Hex(getOtaDeviceInfo().getDeviceMac()));
                    if (Arrays.equals(getOtaDeviceInfo().getDeviceMac(), manufacturerData)) {
                        found = true;
                    }
                } else {
                    String manufacturerAddress = BluetoothHelper.formatAddressPositive(manufacturerData);
                    ZLogger.v("manufacturerAddr= " + manufacturerAddress + ", mDeviceAddress= " + deviceAddress);
                    if (manufacturerAddress != null && manufacturerAddress.equals(deviceAddress)) {
                        found = true;
                    }
                }
            } else if (processState == 259) {
                found = (deviceAddress != null && deviceAddress.equals(device.getAddress()));
            } else {
                ZLogger.w("ignore process state: " + processState);
                return;
            }
            if (found) {
                deviceName = device.getName();
                scannedAddress = device.getAddress();
                ZLogger.i(true, "find target device: name=" + deviceName + " addr=" + scannedAddress);

                if (scanning) {
                    setLeScanning(false);
                }

                synchronized (scanLock) {
                    deviceFound = true;
                    scanLock.notifyAll();
                }
            }
        }
    };

	/**
	 * Receives the presenter's scan results. In state 263 it matches the OTA-mode advertisement by
	 * manufacturer data; in state 259 it matches the configured address. A match stops scanning
	 * and wakes the waiting scan routine.
	 */
	private ScannerCallback scannerCallback = new ScannerCallback() {
		@Override
		public void onNewDevice(ExtendedBluetoothDevice device) {
			super.onNewDevice(device);
            if (!scanning) {
                ZLogger.w(true, "is already stop the le scan, do nothing");
                return;
            }

			if (device == null) {
				return;
			}

            boolean found = false;
			BluetoothDevice bluetoothDevice = device.getDevice();
			SpecScanRecord specScanRecord = SpecScanRecord.parseFromBytes(device.getScanRecord());
            // In state 263 the device is recognised by the manufacturer-specific data stored under
            // the vendor id.
            if (processState == 263) {
                if(specScanRecord==null){
                    ZLogger.i( "ignore , specScanRecord is null");
                    return;
                }
                ZLogger.v(specScanRecord.toString());
                // The vendor id is 93 unless the device info carries a positive value.
                int vendorIDValue = 93;
                if (getOtaDeviceInfo().getVendorId() > 0) {
                    vendorIDValue = getOtaDeviceInfo().getVendorId();
                }

                ZLogger.v("vendorId=" + vendorIDValue);
                byte[] manufacturerData = specScanRecord.getManufacturerSpecificData(vendorIDValue);

                if (manufacturerData == null) {
                    return;
                }

                ZLogger.v("manufacturerSpecificData=" + DataConverter.bytes2HexWithSeparate(manufacturerData));
                // For IC types 4 and 5 the data must equal the 6-byte MAC read earlier, same
                // length and byte order.
                if (getOtaDeviceInfo().icType == 5
                        || getOtaDeviceInfo().icType == 4) {
                    ZLogger.v(true,
                            "deviceMac= " + DataConverter.bytes2Hex(getOtaDeviceInfo().getDeviceMac()));
                    if (Arrays.equals(getOtaDeviceInfo().getDeviceMac(), manufacturerData)) {
                        found = true;
                    }
                } else {
                    // Other IC types turn the data into an address string, which String.equals
                    // compares with deviceAddress exactly, including letter case.
                    String manufacturerAddress = BluetoothHelper.formatAddressPositive(manufacturerData);
                    ZLogger.v("manufacturerAddr= " + manufacturerAddress + ", mDeviceAddress= " + deviceAddress);
                    if (manufacturerAddress != null && manufacturerAddress.equals(deviceAddress)) {
                        found = true;
                    }
                }
            } else if(processState == 259){
                // In state 259 only the advertising device's own address counts.
                found = (deviceAddress != null && deviceAddress.equals(bluetoothDevice.getAddress()));
            } else {
                ZLogger.w("ignore process state: " + processState);
                return;
            }
            // The name and address of the matched device are kept; the address becomes the one the
            // next connect uses.
            if (found) {
                deviceName = device.getName();
                scannedAddress = bluetoothDevice.getAddress();
                ZLogger.i(true, "find target device: name=" + deviceName + " addr=" + scannedAddress);

                if (scanning) {
                    setLeScanning(false);
                }

                synchronized (scanLock) {
                    deviceFound = true;
                    scanLock.notifyAll();
                }
            }
		}

		@Override
		public void onScanStateChanged(int state) {
			super.onScanStateChanged(state);
		}
	};

    /**
     * Finds the OTA service characteristics.
     *
     * @param gatt the gatt server
     */
    private void findOtaCharacteristics(final BluetoothGatt gatt) {
        // Looks up the OTA service and its characteristics. A missing characteristic only logs and
        // leaves its field null; the readers later skip or throw based on that.
        otaService = gatt.getService(OtaProfile.OTA_SERVICE);
        if (otaService == null) {
            ZLogger.w(true, "OTA_SERVICE not found");
            return;
        }
        ZLogger.d("find OTA_SERVICE: " + OtaProfile.OTA_SERVICE.toString());

        // The enter-OTA-mode characteristic is switched to write without response below, when
        // present.
        otaEnterModeCharacteristic = otaService
                .getCharacteristic(OtaProfile.OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC);
        if (otaEnterModeCharacteristic == null
                && otaWorkMode == 0) {
            ZLogger.w(true, "OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC not found");
        } else {
            ZLogger.d("find OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC = "
                    + OtaProfile.OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC);
        }
        if (otaEnterModeCharacteristic != null) {
            otaEnterModeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }

        // The MAC characteristic is read only for IC types 4 and 5.
        macCharacteristic = otaService
                .getCharacteristic(OtaProfile.OTA_DEVICE_MAC_CHARACTERISTIC_UUID);
        if (macCharacteristic == null) {
            ZLogger.w(true, "OTA_MAC_ADDR_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d(true, "find OTA_MAC_ADDR_CHARACTERISTIC_UUID = "
                    + OtaProfile.OTA_DEVICE_MAC_CHARACTERISTIC_UUID);
        }

        patchVersionCharacteristic = otaService
                .getCharacteristic(OtaProfile.OTA_PATCH_VERSION_CHARACTERISTIC_UUID);
        if (patchVersionCharacteristic == null) {
            ZLogger.w(true, "OTA_READ_PATCH_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d("find OTA_PATCH_VERSION_CHARACTERISTIC_UUID: "
                    + OtaProfile.OTA_PATCH_VERSION_CHARACTERISTIC_UUID.toString());
        }

        appVersionCharacteristic = otaService
                .getCharacteristic(OtaProfile.OTA_APP_VERSION_CHARACTERISTIC_UUID);
        if (appVersionCharacteristic == null) {
            ZLogger.w(true, "OTA_READ_APP_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d("find OTA_APP_VERSION_CHARACTERISTIC_UUID: "
                    + OtaProfile.OTA_APP_VERSION_CHARACTERISTIC_UUID.toString());
        }


        patchExtensionVersionCharacteristic = otaService
                .getCharacteristic(OtaProfile.OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID);
        if (patchExtensionVersionCharacteristic == null) {
            ZLogger.w(true, "OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d("find OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID: "
                    + OtaProfile.OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID.toString());
        }

        otaDeviceInfoCharacteristic = otaService
                .getCharacteristic(OtaProfile.OTA_DEVICE_INFO_CHARACTERISTIC_UUID);
        if (otaDeviceInfoCharacteristic == null) {
            ZLogger.w(true, "OTA_DEVICE_INFO_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d("find OTA_DEVICE_INFO_CHARACTERISTIC_UUID: "
                    + OtaProfile.OTA_DEVICE_INFO_CHARACTERISTIC_UUID);
        }

        // image version characteristics use consecutive short uuids from 0xFFE0
        imageVersionCharacteristics = new ArrayList<>();
        // Collects the consecutive short UUIDs 0xFFE0 to 0xFFEE, at most 15, and stops at the
        // first missing one. Example: a device with 0xFFE0, 0xFFE1 and 0xFFE3 yields only the
        // first two.
        for (int i = 0xFFE0; i < 0xFFEF; i++) {
            UUID uuid = BluetoothUuid.fromShortValue(i);
            BluetoothGattCharacteristic bgChar = otaService.getCharacteristic(uuid);

            if (bgChar == null) {
                ZLogger.w(true, "not found image version characteristic:" + uuid.toString());
                break;
            }
            ZLogger.d("find image version characteristic: " + uuid.toString());
            imageVersionCharacteristics.add(bgChar);
        }
    }

    /**
     * Finds the DFU service characteristics.
     *
     * @param gatt the gatt server
     */
    protected int findDfuCharacteristics(final BluetoothGatt gatt) {
        // Returns 262 for a missing service and 263 for a missing control point or data
        // characteristic. On success it sets the write types that sendCommandWithRetry relies on.
        dfuService = gatt.getService(DFU_SERVICE_UUID);
        if (dfuService == null) {
            // Unsupported service or characteristics found on the device.
            ZLogger.w("DFU service not found");
            return 262;
        }
        ZLogger.d("find DFU_SERVICE_UUID: " + DFU_SERVICE_UUID.toString());

        controlPointCharacteristic = dfuService.getCharacteristic(DFU_CONTROL_POINT_UUID);
        if (controlPointCharacteristic == null) {
            ZLogger.w("OTA characteristic not found with: "
                    + DFU_CONTROL_POINT_UUID.toString());
            return 263;
        }
        ZLogger.d("find DFU_CONTROL_POINT_UUID: " + DFU_CONTROL_POINT_UUID.toString());
        // The control point is written with response, so each command gets a write callback before
        // its reply is read.
        controlPointCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        dataCharacteristic = dfuService.getCharacteristic(DFU_DATA_UUID);
        if (dataCharacteristic == null) {
            ZLogger.w("OTA characteristic not found with: " + DFU_DATA_UUID.toString());
            return 263;
        }
        ZLogger.d("find DFU_DATA_UUID: " + DFU_DATA_UUID.toString());
        // Data packets are written without response. Their write callbacks still drive the
        // progress count.
        dataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return 0;
    }

    /**
     * Checks the fields left by the last service discovery instead of querying the connection.
     * onServicesDiscovered reassigns dfuService each time, so a device without the service yields
     * 262.
     */
    protected int checkDfuService() {
        if (dfuService == null) {
            // Unsupported service or characteristics found on the device.
            ZLogger.w("DFU service not found");
            return 262;
        }

        if (controlPointCharacteristic == null) {
            ZLogger.w("OTA characteristic not found with: "
                    + DFU_CONTROL_POINT_UUID.toString());
            return 263;
        }
        ZLogger.d("find DFU_CONTROL_POINT_UUID: " + DFU_CONTROL_POINT_UUID.toString());

        if (dataCharacteristic == null) {
            ZLogger.w("OTA characteristic not found with: " + DFU_DATA_UUID.toString());
            return 263;
        }

        return 0;
    }


    /**
     * Discover the battery characteristic.
     *
     * @param gatt the gatt server
     */
    private int findBatteryCharacteristic(final BluetoothGatt gatt) {
        // Returns 262 for a missing service and 263 for a missing characteristic. readBatteryLevel
        // checks the field for null before reading.
        BluetoothGattService bgService = gatt.getService(GattProfile.BATTERY_SERVICE);
        if (bgService == null) {
            ZLogger.w("BATTERY_SERVICE not found");
            return 262;
        }
        ZLogger.d("find BATTERY_SERVICE: " + GattProfile.BATTERY_SERVICE.toString());

        batteryCharacteristic = bgService
                .getCharacteristic(GattProfile.BATTERY_READ_CHARACTERITIC);
        if (batteryCharacteristic == null) {
            ZLogger.w("BATTERY_READ_CHARACTERITIC not found");
            return 263;
        }
        ZLogger.d("find BATTERY_READ_CHARACTERITIC: " + GattProfile.BATTERY_READ_CHARACTERITIC.toString());
        return 0;
    }

    /**
     * read battery level
     *
     * @return true is successful
     */
    private boolean readBatteryLevel() {
        // Reads the battery level into the device info. Every failure, including an exception from
        // the read, only returns false.
        if (batteryCharacteristic == null) {
            ZLogger.w("no BATTERY_READ_CHARACTERITIC found.");
            return false;
        }

        ZLogger.d(true, "start to read remote power.");
        byte[] value = null;
        try {
            value = readCharacteristicValue(gatt, batteryCharacteristic);
        } catch (DfuException e) {
            ZLogger.e("ignore exception when read battery: " + e.toString());
        }

        if (value == null || value.length <= 0) {
            ZLogger.w("get battery info failed, do nothing.");
            return false;
        }
        // The first byte is read as unsigned: 0xFF becomes 255, not -1.
        int batteryLevel = value[0] & 0xFF;
        getOtaDeviceInfo().setBatteryLevel(batteryLevel);
        return true;
    }

    /**
     * Discover the device information characteristic.
     *
     * @param gatt the gatt server
     */
    private int findDeviceInfoCharacteristic(final BluetoothGatt gatt) {
        // Returns 262 for a missing device information service and 263 for a missing PnP ID
        // characteristic.
        BluetoothGattService bgService = gatt.getService(GattProfile.DEVICE_INFORMATION_SERVICE);
        if (bgService == null) {
            ZLogger.w("DEVICE_INFORMATION_SERVICE not found");
            return 262;
        }
        ZLogger.d("find DEVICE_INFORMATION_SERVICE: " + GattProfile.DEVICE_INFORMATION_SERVICE.toString());

        pnpIdCharacteristic = bgService
                .getCharacteristic(GattProfile.DIS_PNP_ID_CHARACTERISTIC);
        if (pnpIdCharacteristic == null) {
            ZLogger.w("DIS_PNP_ID_CHARACTERISTIC not found");
            return 263;
        }
        ZLogger.d("find DIS_PNP_ID_CHARACTERISTIC: " + GattProfile.DIS_PNP_ID_CHARACTERISTIC.toString());
        return 0;
    }

    /**
     * read pnp_id
     *
     * @return true is successful
     */
    private boolean readPnpId() throws DfuException {
        // Stores the raw PnP ID bytes in the device info. A missing characteristic or empty value
        // returns false; read errors throw.
        if (pnpIdCharacteristic == null) {
            ZLogger.w("no DIS_PNP_ID_CHARACTERISTIC found.");
            return false;
        }

        ZLogger.d(true, "start to read pnp_id.");
        byte[] value = readCharacteristicValue(gatt, pnpIdCharacteristic);

        if (value == null || value.length <= 0) {
            ZLogger.w("get pnp_id failed");
            return false;
        }

        // The bytes are stored unparsed; the device info object decides how to read them.
        getOtaDeviceInfo().setPnpId(value);

        return true;
    }

    /**
     * read mac address.
     *
     * @return true is success
     */
    private boolean readMacAddress() throws DfuException {
        // Reads the device MAC into the device info. Fewer than 6 bytes throws 277.
        if (macCharacteristic == null) {
            ZLogger.w(true, "mOtaMacAddrCharacteristic not found");
            return false;
        }

        ZLogger.v(true, "start to read remote dev Mac Addr info");
        byte[] value = readCharacteristicValue(gatt, macCharacteristic);

        if (value == null || value.length < 6) {
            ZLogger.e("Get remote dev Mac Addr info failed, do nothing.");
            throw new DfuException("remote dev Mac Addr info error", 277);
        }

        // Only the first 6 bytes are kept. Example: an 8-byte value loses its last two bytes.
        byte[] macAddr = new byte[6];
        System.arraycopy(value, 0, macAddr, 0, 6);


        ZLogger.d(true, "macAddr 3: " + BluetoothHelper.formatAddressPositive(macAddr));
        getOtaDeviceInfo().setDeviceMac(macAddr);
        return true;
    }

    /**
     * read patch & app version.
     *
     * @throws DfuException DfuException
     */
    private void readVersions() throws DfuException {
        // With otaVersion 0, the patch, app and patch-extension versions come from their own
        // characteristics. Otherwise the raw bytes of the image version characteristics are
        // concatenated. A null value from any present characteristic throws: 272 for patch values,
        // 271 for app values, 273 for image versions.
        if (getOtaDeviceInfo().otaVersion == 0) {
            if (patchVersionCharacteristic != null) {
                ZLogger.v("read patch version");
                byte[] value = readCharacteristicValue(gatt, patchVersionCharacteristic);
                if (value == null) {
                    ZLogger.e("Get patch info failed, do nothing.");
                    throw new DfuException("Remote patch info error", 272);
                }
                int patchVersion = 0;
                try {
                    ByteBuffer bb = ByteBuffer.wrap(value);
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    // Width depends on IC type: 32 bits for type 5 and 16 bits otherwise. Example:
                    // bytes 34 12 read as a short give 0x1234.
                    if (getOtaDeviceInfo().icType <= 3) {
                        // getShort sign-extends, so bytes FF FF give -1. A value shorter than 2
                        // bytes throws inside the try and is only logged, leaving the version
                        // unset.
                        patchVersion = bb.getShort(0);
                    } else if (getOtaDeviceInfo().icType == 5) {
                        patchVersion = bb.getInt(0);
                    } else {
                        patchVersion = bb.getShort(0);
                    }

                    getOtaDeviceInfo().setPatchVersion(patchVersion);
                } catch (Exception e) {
                    ZLogger.e(e.toString());
                }
            }

            if (appVersionCharacteristic != null) {
                ZLogger.v("read app version");
                byte[] value = readCharacteristicValue(gatt, appVersionCharacteristic);

                if (value == null) {
                    ZLogger.e("read app image version failed");
                    throw new DfuException("Remote app image version error", 271);
                }

                int appVerion = 0;
                try {
                    ByteBuffer bb = ByteBuffer.wrap(value);
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    if (getOtaDeviceInfo().icType <= 3) {
                        appVerion = bb.getShort(0);
                    } else if (getOtaDeviceInfo().icType == 5) {
                        appVerion = bb.getInt(0);
                    } else {
                        appVerion = bb.getShort(0);
                    }
                    getOtaDeviceInfo().setAppVersion(appVerion);
                } catch (Exception e) {
                    ZLogger.e(e.toString());
                }
            }

            // The patch extension version is always read as a 16-bit little-endian value.
            if (patchExtensionVersionCharacteristic != null) {
                ZLogger.v("read patch extension version");
                byte[] value = readCharacteristicValue(gatt, patchExtensionVersionCharacteristic);

                if (value == null) {
                    ZLogger.e("Get patch info failed, do nothing.");
                    throw new DfuException("Remote patch info error", 272);
                }

                ByteBuffer bb = ByteBuffer.wrap(value);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                // This read is outside any try block, so a value shorter than 2 bytes throws out
                // of readVersions.
                short patchVersion = bb.getShort(0);
                getOtaDeviceInfo().setPatchExtensionVersion(patchVersion);
            }
        } else {
            // image versions are read from the image version characteristics
            if (imageVersionCharacteristics == null
                    || imageVersionCharacteristics.size() <= 0) {
                // With no image version characteristics, the stored value is set to null rather
                // than left from before.
                getOtaDeviceInfo().setImageVersionValues(null);
                ZLogger.w("no ImageVersionCharacteristics to read");
                return;
            }

            // Values are appended in characteristic order. Example: two 4-byte values become one
            // 8-byte array, first value first.
            byte[] allValues = null;
            for (BluetoothGattCharacteristic bgChar : imageVersionCharacteristics) {
                ZLogger.v(true, "read image version : " + bgChar.getUuid().toString());
                byte[] value = readCharacteristicValue(gatt, bgChar);

                if (value == null) {
                    ZLogger.e("Get image version failed");
                    throw new DfuException("Get image version failed", 273);
                }

                if (allValues == null) {
                    allValues = value;
                } else {
                    byte[] values = new byte[allValues.length + value.length];
                    System.arraycopy(allValues, 0, values, 0, allValues.length);
                    System.arraycopy(value, 0, values, allValues.length, value.length);
                    allValues = values;
                }
            }

            getOtaDeviceInfo().setImageVersionValues(allValues);
        }
    }

    /**
     * Send OPCODE_CONN_PARAM_UPDATE
     *
     * @throws DfuException DfuException
     */
    private void updateConnectionParameters() throws DfuException {
        // Sends opcode 7 with fixed parameters and reads the reply. Its outcome is ignored, and
        // errorState is reset so that a timeout here does not affect the next wait.
        ZLogger.d(true, "<< OPCODE_DFU_CONNECTION_PARAMETER_UPDATE(0x07)");
        byte[] param = new byte[9];
        param[0] = 7;
        param[1] = 0x06;
        param[2] = 0x00;
        param[3] = 0x11;
        param[4] = 0x00;
        param[5] = 0x00;
        param[6] = 0x00;
        param[7] = (byte) 0xF4;
        param[8] = 0x01;

        // The control point write itself still throws on failure; only the reply is optional.
        sendCommandToCharacteristic(controlPointCharacteristic, param);
        try {
            readNotification();
        } catch (DfuException e) {
            ZLogger.w("ignore connection parameters update exception: " + e.getMessage());
            //ignore it
            errorState = 0;
        }
    }

    /**
     * Reset the remote device
     */
    private void resetSystem() {
        // Sends opcode 5 alone. Send failures, including an abort, are logged and ignored, so
        // callers continue with their cleanup.
        try {
            ZLogger.d(true, "<< OPCODE_DFU_RESET_SYSTEM (0x05)");
            sendCommandToCharacteristic(controlPointCharacteristic,
                    new byte[]{5});
        } catch (DfuException e) {
            ZLogger.e("Send OPCODE_DFU_RESET_SYSTEM failed, ignore it, errorcode= "
                    + e.getErrorNumber());
        }
    }

    /**
     * a command send to the remote device
     *
     * @param state the state send to the ota device
     * @throws DfuException DfuException
     */
    private void ensureCurrentBuffer(boolean state) throws DfuException {
        // Reports a buffer check outcome to the device with opcode 0x0C; no reply is read.
        ZLogger.d(true, "<< OPCODE_DFU_ENSURE_CURRENT_BUFFER(0x0C)");
        byte[] values = new byte[2];
        values[0] = 12;
        // Byte 1 is 0 for a passed check and 1 for a failed one.
        values[1] = (byte) (state ? 0 : 1);
        sendCommandToCharacteristic(controlPointCharacteristic, values);
    }

    /**
     * Send OPCODE_ENTER_OTA_MODE command to OTA Control Point characteristic.
     */
    private void enterOtaMode() {
        // Writes the enter-OTA-mode opcode without response and pauses 1 s before the caller waits
        // for the disconnect. Without the characteristic, it does nothing.
        if (otaEnterModeCharacteristic == null) {
            return;
        }

        // A failed write is only logged; the following wait for disconnect and the scan show
        // whether the device switched.
        try {
            ZLogger.d(true, "<< OPCODE_ENTER_OTA_MODE(0x01)"
                    + ", enable RCU to enter OTA mode");
            sendCommandToCharacteristic(otaEnterModeCharacteristic,
                    OtaProfile.OPCODE_ENTER_OTA_MODE);
        } catch (DfuException e) {
            ZLogger.e("Send OPCODE_ENTER_OTA_MODE command failed, ignore it :" + e.getMessage());
        }

        try {
            ZLogger.v(true, "delay 1s make sure RCU enter the OTA mode, then start le scan");
            // The 1 s pause separates the command from the disconnect wait that follows in
            // prepareReconnect.
            Thread.sleep(1000);
            ZLogger.v(true, "delay 1s reached");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * read remote dev info.
     *
     * @throws DfuException DfuException
     */
    private boolean readDeviceInfo() throws DfuException {
        // Parses the OTA device info and derives currentMaxBufferSize from it. A missing
        // characteristic returns false; a null value throws 270.
        if (otaDeviceInfoCharacteristic == null) {
            ZLogger.w("no mOtaDeviceInfoCharacteristic found");
            return false;
        }
        ZLogger.d(true, "start to read remote dev info");
        byte[] value = readCharacteristicValue(gatt, otaDeviceInfoCharacteristic);
        if (value == null) {
            ZLogger.e("Get dev info failed");
            throw new DfuException("get remote dev info failed", 270);
        }

        // The parse sets the fields this class reads afterwards, such as maxBufferchecksize.
        getOtaDeviceInfo().parse(value);

        //Calculate the buffer check size
        if (getOtaDeviceInfo().maxBufferchecksize >= maxBufferCheckSize) {
            // Example: with a config limit of 256, a device reporting 1024 gives 256 and a device
            // reporting 300 gives 150.
            currentMaxBufferSize = maxBufferCheckSize;
        } else {
            currentMaxBufferSize = getOtaDeviceInfo().maxBufferchecksize / 2;
        }

        ZLogger.v(true, "mCurrentMaxBufferSize=" + currentMaxBufferSize);
        return true;
    }

    /**
     * Send OPCODE_REPORT_OTA_FUNCTION_VERSION command
     * to OTA Control Point characteristic.
     *
     * @return ota function
     */
    private int reportOtaFunctionVersion() throws DfuException {
        // Sends opcode 9 and waits 1.6 s for the reply. Status 1 returns 1; any other status,
        // timeout or short reply returns 0 with errorState cleared. A failure to send the command
        // is still thrown.
        if (controlPointCharacteristic == null) {
            ZLogger.w(true, "no mControlPointCharacteristic found");
            return 0;
        }
        ZLogger.d(true, "<< OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION(0x09)");
        sendCommandToCharacteristic(controlPointCharacteristic,
                new byte[]{9});

        try {
            ZLogger.d(true, "Reading OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION notification");
            // A short timeout, because a device without this function is expected not to answer
            // and falls back to 0.
            byte[] value = readNotificationWithTimeout(1600);
            checkResponseLength(value, 3);
            int status = value[2];

            boolean functionExist = false;
            if (status == 1) {
                ByteBuffer bb;
                bb = ByteBuffer.wrap(value);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                functionExist = true;
            } else {
                ZLogger.w(true, "reportOtaFunctionVersion failed, status: " + status);
            }

            // Only the status decides; the rest of the reply is not read here.
            if (!functionExist) {
                return 0;
            } else {
                return 1;
            }
        } catch (DfuException e) {
            // errorState is cleared so that the 767 from the timeout does not affect later waits.
            ZLogger.e("reportOtaFunctionVersion failed, just think remote is normal function.");
            errorState = 0;
            return 0;
        }
    }

    /**
     * Sends opcode 9 and, for status 1 with a reply of at least 7 bytes, reads the device's buffer
     * size and packet size from it and returns 3. Any other status, timeout or short reply returns
     * 4.
     */
    private int readOtaFunctionAndBuffer() throws DfuException {
        if (controlPointCharacteristic == null) {
            ZLogger.w("no mControlPointCharacteristic found");
            return 4;
        }

        ZLogger.d(true, "<< OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION(0x09)");
        sendCommandToCharacteristic(controlPointCharacteristic,
                new byte[]{9});

        try {
            ZLogger.d(true, "... Reading OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION notification");
            byte[] value = readNotificationWithTimeout(1600);
            checkResponseLength(value, 3);
            int status = value[2];

            // A status other than 1 means buffer checking is not used, and the plain packet
            // routine is selected.
            if (status != 1) {
                return 4;
            }
            checkResponseLength(value, 7);

            int maxBufferSize;
            int bufferCheckMtuSizeValue;

            ByteBuffer bb = ByteBuffer.wrap(value);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // Both values are 16-bit little-endian. Example: bytes 3–4 of 00 04 give 1024, which
            // becomes 256 with a config limit of 256, while 300 becomes 150.
            maxBufferSize = (bb.get(3) & 0xff) | (bb.get(4) << 8 & 0xff00);
            bufferCheckMtuSizeValue = (bb.get(5) & 0xff) | (bb.get(6) << 8 & 0xff00);
            ZLogger.v(true, "maxBufferSize=" + maxBufferSize
                    + ", bufferCheckMtuSize=" + bufferCheckMtuSizeValue);

            if (maxBufferSize >= maxBufferCheckSize) {
                currentMaxBufferSize = maxBufferCheckSize;
                ZLogger.d(true, "> mCurrentMaxBufferSize=" + currentMaxBufferSize);
            } else {
                currentMaxBufferSize = maxBufferSize / 2;
                ZLogger.d(true, "> mCurrentMaxBufferSize=" + currentMaxBufferSize);
            }

            // The device's packet size passes through DfuUtils before it is used as
            // bufferCheckMtuSize.
            bufferCheckMtuSize = DfuUtils.adjustBufferCheckMtuSize(bufferCheckMtuSizeValue);
            ZLogger.v(true, "mCurrentMaxBufferSize=" + currentMaxBufferSize
                    + ", mBufferCheckMtuSize=" + bufferCheckMtuSize);
            // 3 selects updateImageWithCheckBufferForBeeUpdate in transferImage.
            return 3;
        } catch (DfuException e) {
            ZLogger.e("Read DFU_REPORT_OTA_FUNCTION_VERSION failed, just think remote is normal function.");
            // Unlike reportOtaFunctionVersion, errorState is left as the failed read set it.
            return 4;
        }
    }

    /**
     * Sends opcode 0x0A and returns the 32-bit little-endian buffer size from bytes 3–6. A size of
     * zero or less throws 766; a status other than 1 throws 0x200 | status.
     */
    private int reportCurrentBufferSize() throws DfuException {
        ZLogger.d(true, "<<  OPCODE_DFU_REPORT_CURRENT_BUFFER_SIZE(0x0A)");
        sendCommandToCharacteristic(controlPointCharacteristic,
                new byte[]{10});
        ZLogger.d(true, "... Reading OPCODE_DFU_REPORT_CURRENT_BUFFER_SIZE notification");
        byte[] value = readNotification();
        checkResponseLength(value, 3);
        int status = value[2];

        int buffersize;
        if (status == 1) {
            checkResponseLength(value, 7);
            ByteBuffer bb = ByteBuffer.wrap(value);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // Example: bytes 00 01 00 00 give 256.
            buffersize = bb.getInt(3);
            if (buffersize <= 0) {
                ZLogger.e("Get remote buffer size info failed, buffersize: " + buffersize);
                throw new DfuException("Get remote buffer size info failed", 766);
            }
        } else {
            // Example: status 2 is thrown as 0x202.
            ZLogger.e("Get remote buffer size info failed, status: " + status);
            throw new DfuException("Get remote buffer size info failed",
                    0x200 | status);
        }
        return buffersize;
    }

    /**
     * Send OPCODE_DFU_REPORT_TARGET_IMAGE_INFO
     *
     * @param imageId imageId
     * @throws DfuException DfuException
     */
    private void reportTargetImageInfo(int imageId) throws DfuException {
        // Sends opcode 6 with the image id, little-endian, and reads the device's version and
        // resume offset for that image. A reply that is missing, shorter than 3 bytes or not
        // status 1 throws 766.
        ZLogger.v(true, "<< OPCODE_DFU_REPORT_TARGET_IMAGE_INFO(0x06)");
        byte[] values = new byte[3];
        values[0] = 6;
        values[1] = (byte) (imageId & 0xFF);
        values[2] = (byte) ((imageId >> 8) & 0xFF);
        sendCommandToCharacteristic(controlPointCharacteristic, values);
        ZLogger.v(true, "... Reading OPCODE_DFU_REPORT_TARGET_IMAGE_INFO(0x06) notification");
        byte[] value = readNotification();
        int len = value != null ? value.length : 0;
        // -2 never matches status 1, so a reply of 2 bytes or fewer falls into the error branch.
        int status = -2;
        if (len > 2) {
            status = value[2];
        }

        if (status == 1) {
            ByteBuffer bb = ByteBuffer.wrap(value);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // The layout depends on length: 11 or more bytes put the offset at bytes 7–10, and 9
            // or 10 bytes put it at 5–8. Shorter successful replies leave imageUpdateOffset
            // unchanged. Example: 00 02 00 00 at the offset position gives 512.
            if (len >= 11) {
                originalFwVersion = bb.getShort(3);
                imageUpdateOffset = bb.getInt(7);
            } else if (len >= 9) {
                originalFwVersion = bb.getShort(3);
                imageUpdateOffset = bb.getInt(5);
            }

            ZLogger.d(true, String.format(Locale.US, "mOriginalFwVersion=%d, mImageUpdateOffset=0x%08x(%d)",
                    originalFwVersion, imageUpdateOffset, imageUpdateOffset));
        } else {
            ZLogger.e(String.format("0x%02x, Get target image info failed",
                    766));
            throw new DfuException("Get target image info failed",
                    766);
        }
    }

    /**
     * Send OPCODE_DFU_START_DFU
     *
     * @throws DfuException Errors
     */
    private void startDfu() throws DfuException {
        // Sends opcode 1 followed by the 16-byte header block, encrypted as one AES block when
        // encryption is on. Reply status 1 is required; anything else throws 766.
        ZLogger.v(true, "<< OPCODE_DFU_START_DFU(0x01)");
        // the 12 byte image header padded to one 16 byte block
        final byte[] iniHeader = new byte[16];
        System.arraycopy(curBinInputStream.getHeaderBuf(), 0, iniHeader, 0, BaseBinInputStream.HEADER_SIZE);
        byte[] values = new byte[iniHeader.length + 1];
        values[0] = 1;
        // Bytes of the block past the header stay zero before encryption.
        if (getOtaDeviceInfo().isAesEncryptEnabled()) {
            System.arraycopy(aesJni.aesEncrypt(iniHeader, 0
                    , 16), 0, values, 1, 16);
        } else {
            System.arraycopy(iniHeader, 0, values, 1, 16);
        }

        sendCommandToCharacteristic(controlPointCharacteristic, values);

        ZLogger.v(true, "... Reading OPCODE_DFU_START_DFU(0x01) notification");
        byte[] value = readNotification();
        checkResponseLength(value, 3);
        byte status = value[2];

        // The status is a signed byte, so the log shows values above 0x7F as negative numbers
        // formatted in hex.
        if (status != 1) {
            ZLogger.e(String.format("0x%02x(not supported), start dfu failed",
                    status));
            throw new DfuException("start dfu failed",
                    766);
        }
    }

    /**
     * Send OPCODE_DFU_RECEIVE_FW_IMAGE
     *
     * @param imageId imageId
     * @throws DfuException DfuException
     */
    private void prepareReceiveImage(int imageId) throws DfuException {
        // A fresh image announces the header size as the offset while imageUpdateOffset itself
        // stays 0. A resumed image announces the device's own offset. If the progress count
        // disagrees with the device, the stream is reloaded and skipped forward.
        if (imageUpdateOffset == 0) {
            sendReceiveFwImage(imageId, BaseBinInputStream.HEADER_SIZE);
        } else {
            sendReceiveFwImage(imageId, imageUpdateOffset);
        }

        // For a fresh image, both values are 0 and no reload happens.
        if (getDfuProgressInfo().getBytesSent() != imageUpdateOffset) {
            ZLogger.w("mBytesSent != mImageUpdateOffset, reload image bin file");
            imageFilesLoaded = false;//force to reload all files as sequence
            reloadImageFiles();
            // restore the send position
            restoreSendPosition(imageUpdateOffset, false);
        }

        ZLogger.d(getDfuProgressInfo().toString());
    }

    /**
     * Send OPCODE_DFU_RECEIVE_FW_IMAGE in encryption work mode
     *
     * @param imageId imageId
     * @throws DfuException DfuException
     */
    private void prepareReceiveImageBee(int imageId) throws DfuException {
        // Work mode 2 on older IC types: announces the device's offset as is, realigns if needed,
        // then adds the header to both the count and the image size so that progress includes the
        // header.
        sendReceiveFwImage(imageId, imageUpdateOffset);

        if (getDfuProgressInfo().getBytesSent() != imageUpdateOffset) {
            ZLogger.w("mBytesSent != mImageUpdateOffset, reload image bin file");
            reloadImageFiles();
            // restore the send position
            restoreSendPosition(imageUpdateOffset, false);
        }

        // A count of 0 is left alone because the first packet of this mode carries the header
        // itself.
        if (getDfuProgressInfo().getBytesSent() != 0) {
            getDfuProgressInfo().addBytesSent(BaseBinInputStream.HEADER_SIZE);
        }
        // The image size grows by the header unconditionally, so a call on an already adjusted
        // image would add it a second time.
        getDfuProgressInfo().addImageSizeInBytes(BaseBinInputStream.HEADER_SIZE);

        ZLogger.d(getDfuProgressInfo().toString());
    }

    /**
     * Send OPCODE_DFU_RECEIVE_FW_IMAGE for the newer ic types
     *
     * @param imageId imageId
     * @throws DfuException DfuException
     */
    private void prepareReceiveImageNew(int imageId) throws DfuException {
        // Newer IC types: an offset of 0 becomes the header size before the announcement.
        // Realignment is skipped when the device reported 0xFFFFFFFF.
        if (imageUpdateOffset == 0) {
            // the first packet starts after the image header
            imageUpdateOffset = BaseBinInputStream.HEADER_SIZE;
            ZLogger.d(true, String.format(Locale.US,
                    "Fisrt Packet, mImageUpdateOffset=0x%08x(%d)", imageUpdateOffset, imageUpdateOffset));
        } else {
            ZLogger.d(true, String.format(Locale.US, "mImageUpdateOffset=0x%08x(%d)",
                    imageUpdateOffset, imageUpdateOffset));
        }

        sendReceiveFwImage(imageId, imageUpdateOffset);

        // The reload sets imageFilesLoaded to false before reloading, so every stream starts from
        // its beginning before restoreSendPosition skips forward.
        if (getDfuProgressInfo().getBytesSent() != imageUpdateOffset && imageUpdateOffset != 0xFFFFFFFF) {
            ZLogger.w("mBytesSent != mImageUpdateOffset, reload image bin file");
            imageFilesLoaded = false;//force to reload all files as sequence
            reloadImageFiles();
            // restore the send position
            restoreSendPosition(imageUpdateOffset, false);
        }

    }

    /**
     * Send OPCODE_DFU_RECEIVE_FW_IMAGE
     *
     * @param imageId           the image id
     * @param imageUpdateOffset the offset to continue from
     * @throws DfuException DfuException
     */
    private void sendReceiveFwImage(int imageId, int imageUpdateOffset) throws DfuException {
        // Layout: opcode 2, image id as 16 bits little-endian, offset as 32 bits little-endian.
        // Example: id 0x0102 at offset 0x1000 is sent as 02 02 01 00 10 00 00. No reply is
        // awaited; the data phase follows directly.
        byte[] values = new byte[7];
        values[0] = 2;
        values[1] = (byte) (imageId & 0xFF);
        values[2] = (byte) ((imageId >> 8) & 0xFF);
        values[3] = (byte) (imageUpdateOffset & 0xFF);
        values[4] = (byte) ((imageUpdateOffset >> 8) & 0xFF);
        values[5] = (byte) ((imageUpdateOffset >> 16) & 0xFF);
        values[6] = (byte) ((imageUpdateOffset >> 24) & 0xFF);
        ZLogger.d(true, "<< OPCODE_DFU_RECEIVE_FW_IMAGE (0x02)");
        sendCommandToCharacteristic(controlPointCharacteristic, values);
    }

    /**
     * Send OPCODE_DFU_VALIDATE_FW_IMAGE
     *
     * @param imageId imageId
     * @throws DfuException DfuException
     */
    private void validateFwImage(int imageId) throws DfuException {
        // Sends opcode 3 with the image id, little-endian, and requires reply status 1. Status 5
        // throws 517, which is 0x200 | 5; any other status throws 766.
        byte[] values = new byte[3];
        values[0] = 3;
        values[1] = (byte) (imageId & 0xFF);
        values[2] = (byte) ((imageId >> 8) & 0xFF);
        ZLogger.d(true, "<< OPCODE_DFU_VALIDATE_FW_IMAGE (0x03)");
        sendCommandToCharacteristic(controlPointCharacteristic, values);
        ZLogger.d(true, "... waiting DFU_VALIDATE_FW_IMAGE response");
        byte[] value = readNotification();
        checkResponseLength(value, 3);
        byte status = value[2];

        // A short or missing reply has already been turned into 766 by checkResponseLength.
        if (status != 1) {
            String error = "Validate FW failed";
            if (status == 5) {
                ZLogger.e(String.format("0x%02x, %s",
                        status, error));
                throw new DfuException(error, 517);
            } else {
                ZLogger.e(String.format("0x%02x(not supported), %s",
                        status, error));
                throw new DfuException(error, 766);
            }
        }
    }

    /**
     * send OPCODE_DFU_CHECK_CURRENT_BUFFER to check the current buffer content is right
     *
     * @return true is right packet, false is failure
     * @throws DfuException DfuException
     */
    private boolean checkCurrentBuffer(int sourceCrc16) throws DfuException {
        // Sends opcode 0x0B and compares the device's CRC16, in bytes 3–4 little-endian, with the
        // local one. A status other than 1 returns false, as does a mismatch; a reply shorter than
        // required throws 766.
        ZLogger.d(true, "<< OPCODE_DFU_CHECK_CURRENT_BUFFER(0x0B)");
        byte[] values = new byte[1];
        values[0] = 11;
        sendCommandToCharacteristic(controlPointCharacteristic, values);
        ZLogger.d(true, "... waiting CHECK_CURRENT_BUFFER response");
        byte[] value = readNotification();
        checkResponseLength(value, 3);
        int status = value[2];

        boolean ret;
        if (status == 1) {
            checkResponseLength(value, 5);
            // Example: bytes 34 12 give 0x1234.
            int crc16Value = value[3] & 0xFF | value[4] << 8 & 0xFF00;
            if (crc16Value == sourceCrc16) {
                ret = true;
            } else {
                ret = false;
                ZLogger.w("CRC check error, remote crc16: "
                        + sourceCrc16 + ", local crc16: " + crc16Value);
            }
        } else {
            ret = false;
            ZLogger.w("check current buffer failed, status: " + status);
        }
        return ret;
    }

    /**
     * Enables or disables notifications for give characteristic.
     *
     * @param characteristic The characteristic for which to enable notifications
     * @param enable         if to enable gatt
     * @throws DfuException Thrown if the descriptor write fails or times out
     */
    private void setNotification(final BluetoothGatt gatt,
                                 final BluetoothGattCharacteristic characteristic, final boolean enable)
            throws DfuException {
        // Sets the local notification state and then writes the client configuration descriptor,
        // waiting up to 15 s on mLock. A characteristic without the notify property returns
        // without error. A missing descriptor, refused write or timeout throws 266, and a
        // descriptor write error throws its 0x400 code.
        final int properties = characteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            ZLogger.w("check properties failed: " + properties);
            return;
        }
        ZLogger.v(true, "setCharacteristicNotification() - uuid: "
                + characteristic.getUuid() + " enabled: " + enable);
        errorState = 0;
        descriptorWritten = false;
        // first call setCharacteristicNotification to enable notification
        gatt.setCharacteristicNotification(characteristic, enable);
        // Then sets proper value to the CCCD to fully enable notification
        final BluetoothGattDescriptor ccc = characteristic.getDescriptor(DfuProfile.CLIENT_CHARACTERISTIC_CONFIG);

        if (ccc != null) {
            // The cached descriptor value counts as enabled when it is 2 bytes with byte 0
            // positive and byte 1 zero. Example: 01 00 is enabled, 00 00 is not.
            boolean currentCccdState = false;
            if (ccc.getValue() != null
                    && ccc.getValue().length == 2
                    && ccc.getValue()[0] > 0
                    && ccc.getValue()[1] == 0) {
                currentCccdState = true;
            }

            ZLogger.d("current cccd state: " + currentCccdState);

            // Already in the requested state: the descriptor is not written again and no error is
            // raised.
            if (enable && currentCccdState) {
                ZLogger.w("cccd already enabled");
                return;
            }

            if (!enable && !currentCccdState) {
                ZLogger.w("cccd already disable");
                return;
            }

            ccc.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // When writeDescriptor returns false there is no wait, and descriptorWritten stays
            // false, which leads to 266 below.
            if (gatt.writeDescriptor(ccc)) {
                synchronized (mLock) {
                    if (errorState == 0 && !descriptorWritten) {
                        ZLogger.d(true, "wait write Characteristic Notification 15000ms");
                        try {
                            mLock.wait(15000);
                        } catch (final InterruptedException e) {
                            ZLogger.e("wait writeDescriptor interrupted: " + e.toString());
                        }
                    }
                }
            }
        }

        // Reached after a timeout or a refused write, or when the characteristic has no
        // configuration descriptor.
        if (errorState == 0 && !descriptorWritten) {
            ZLogger.e((enable ? "Enabling " : "Disabling") + " notifications failed");
            errorState = 266;
        }

        if (errorState != 0) {
            throw new DfuException("Unable to set notifications state", errorState);
        }
        ZLogger.v(true, (enable ? "Enabe" : "Disable") + " notifications success");
    }

    /**
     * Writes the data to given characteristic
     *
     * @param characteristic The characteristic to write to
     * @param values         The value to write
     * @throws DfuException
     */
    private void sendCommandToCharacteristic(BluetoothGattCharacteristic characteristic,
                                             byte[] values) throws DfuException {
        // Writes through the current gatt field, so commands always go to the connection opened
        // last.
        sendCommand(gatt, characteristic, values);
    }

    /**
     * Writes the data to given characteristic
     *
     * @param gatt           the bluetooth gatt
     * @param characteristic The characteristic to write to
     * @param values         The value to write
     * @throws DfuException
     */
    private void sendCommand(BluetoothGatt gatt,
                             BluetoothGattCharacteristic characteristic, byte[] values)
            throws DfuException {
        // Sends the whole array as one write.
        sendCommandWithRetry(gatt, characteristic, values, values.length);
    }

    /**
     * Writes the data to given characteristic and retries until the write succeeds
     *
     * @param gatt           the bluetooth gatt
     * @param characteristic The characteristic to write to
     * @param values         The value to write
     * @param size           the number of bytes to write
     * @throws DfuException
     */
    private void sendCommandWithRetry(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic,
                                      byte[] values, int size) throws DfuException {
        // The abort is checked before every write, so an abort stops the transfer at the next
        // packet or command.
        if (userAborted) {
            throw new DfuException("user aborted", 4128);
        }

        // A null array or a negative size returns silently without writing.
        if (values == null || size < 0) {
            ZLogger.w("value == null || size < 0");
            return;
        }

        // Clearing the reply slot before the write means the reply read next belongs to this
        // command, even if it arrives before the reader starts waiting.
        notificationData = null;//first clear the notification data
        writeCompleted = false;
        // Reset for each write; only a congestion callback clears it.
        writeContinue = true;
        byte retryState = 0;//no retry first
        int count = 0;
        final int maxRetryCount = 3;

        do {
            // Each retry pauses 1 s first. After a congestion callback the packet already counts
            // as sent, so the method returns instead of resending.
            if (retryState != 0) {
                try {
                    ZLogger.d(true, "re-send command just wait a while");
                    Thread.sleep(1000);
                    // a congested packet was already counted, continue with the next one
                    if (!writeContinue) {
                        return;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            //just make sure the write callback is received
            writeCallbackReceived = false;
            // If the stack refuses the write there is no wait. writeCallbackReceived stays false,
            // and the write fails with 261 on the first pass.
            if (writeCharacteristicData(gatt, characteristic, values, size)) {
                synchronized (writeLock) {
                    try {
                        // Waits only while the link is in state 3, so a dropped link fails fast
                        // with 261 unless the disconnect callback has already set an error.
                        if (!writeCallbackReceived
                                && connectionState == 3) {
                            writeLock.wait(15000);
                        }
                    } catch (final InterruptedException e) {
                        ZLogger.e("mCharacteristicWriteCalledLock Sleeping interrupted,e:" + e);
                        if (errorState == 0) {
                            errorState = 259;
                        }
                    }
                }
            }

            // Up to 15 s passed without a write callback, or none was waited for.
            if (errorState == 0 && !writeCallbackReceived) {
                ZLogger.e("send command but no callback");
                errorState = 261;
            }

            // count starts at 0 and grows on every pass. A fifth pass whose write did not complete
            // throws 268; a completed write ends the loop.
            if (errorState == 0 && !writeCompleted && count > maxRetryCount) {
                ZLogger.e("send command reach max try time");
                errorState = 268;
            } else {
                count++;
                retryState = 1;
            }

            if (errorState != 0) {
                throw new DfuException("Error while send command", errorState);
            }
        } while (!writeCompleted);
    }

    /**
     * Writes the data to given characteristic
     *
     * @param gatt           the BluetoothGatt
     * @param characteristic The characteristic for which to write
     * @param values         The value to write
     * @return true if success, otherwise false.
     */
    private boolean writeCharacteristicData(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic,
                                            byte[] values, int size) {
        // Copies the first `size` bytes when the array is longer, sets them as the characteristic
        // value and starts the write. Returns false for a missing characteristic or connection, or
        // when the stack refuses the write.
        if (characteristic == null || gatt == null) {
            ZLogger.w("characteristic == null || gatt == null");
            return false;
        }

        byte[] sizeBuffer = values;
        // Example: a 20-byte buffer with size 7 writes a 7-byte copy. A size larger than the array
        // writes the whole array.
        if (values.length > size) {
            sizeBuffer = new byte[size];
            System.arraycopy(values, 0, sizeBuffer, 0, size);
        }
        ZLogger.v(true,
                String.format(Locale.US, "[TX]%s >> (%d)%s",
                        characteristic.getUuid(),
                        sizeBuffer.length, DataConverter.bytes2Hex(sizeBuffer)));
        // The trimmed value is what onCharacteristicWrite later reads back to count progress.
        characteristic.setValue(sizeBuffer);
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Reads characteristic value
     *
     * @param gatt           the BluetoothGatt
     * @param characteristic The characteristic to read from
     */
    private byte[] readCharacteristicValue(BluetoothGatt gatt,
                                           BluetoothGattCharacteristic characteristic) throws DfuException {
        // Starts a read and waits up to 15 s on readLock for onCharacteristicRead. Returns its
        // value, which can be null for a characteristic with no value. Throws the callback's 0x400
        // code, 259 on interrupt or 261 without a callback.
        errorState = 0;
        readValue = null;
        readCompleted = false;
        // The result of readCharacteristic is not checked. If the stack refuses the read, no
        // callback comes and the wait runs its full 15 s before failing with 261.
        gatt.readCharacteristic(characteristic);
        synchronized (readLock) {
            try {
                // Waits only while the link is in state 3; otherwise a missing callback fails at
                // once with 261.
                if (errorState == 0 && !readCompleted && connectionState == 3) {
                    readLock.wait(15000);
                }
            } catch (final InterruptedException e) {
                ZLogger.e("mCharacteristicReadCalledLock Sleeping interrupted,e:" + e);
                errorState = 259;
            }
        }

        // Neither success nor error arrived before the timeout.
        if (errorState == 0 && !readCompleted) {
            ZLogger.w(true, "read value but no callback");
            errorState = 261;
        }

        if (errorState != 0) {
            throw new DfuException("Error while send command", errorState);
        }

        return readValue;
    }
}
