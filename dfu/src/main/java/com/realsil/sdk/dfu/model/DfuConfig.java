/*
 * Holds a session's settings in private fields. Only address, file path, primary IC type and the
 * endpoint addresses have setters; the rest keep the values set below. DongleConfig and
 * BinParameters are non-static inner views that read the outer fields on each call. So a later
 * setEndPointAddrs() or setFilePath() shows through a view obtained earlier.
 */
package com.realsil.sdk.dfu.model;

import com.realsil.sdk.dfu.core.DfuProfile;
import com.realsil.sdk.dfu.image.BinFactory;

/**
 * What an upgrade session is told by its caller: the device, the firmware file and how to send
 * it. Built with the no-argument constructor; every value has a default.
 */
public class DfuConfig {
    private String address;
    /**
     * The three UUIDs are stored as the text form of the DfuProfile defaults, so the getters
     * return strings, not UUID objects.
     */
    private String serviceUuid = DfuProfile.DFU_SERVICE_UUID.toString();
    private String dataUuid = DfuProfile.DFU_DATA_UUID.toString();
    private String controlPointUuid = DfuProfile.DFU_CONTROL_POINT_UUID.toString();
    /** 0: start from the running application and switch it into OTA mode; else already in it. */
    private int otaWorkMode = 0;
    private String filePath;
    /** Bit mask of the image bit numbers to send; all bits set sends every image. */
    private int fileIndicator = BinFactory.FILE_INDICATOR_ALL;
    /** 0: send every image; 1: only images newer than the device's (BinFactory). */
    private int versionCheckMechanism = BinFactory.VERSION_CHECK_NONE;
    private int primaryIcType = 0;
    private boolean icCheckEnabled = true;
    private int maxPacketSize = 20;
    private int maxBufferCheckSize = 256;
    private boolean speedControlEnabled = false;
    /** Kilobytes per second when speed control is on. */
    private int controlSpeed = 0;
    /** The AES key, needed when the device asks for encrypted images. */
    private byte[] secretKey;
    /** true: activate the images as soon as they are sent; false: wait for activeImage(). */
    private boolean automaticActiveEnabled = false;
    private boolean throughputEnabled = false;
    /** true: ask the device where an interrupted image stopped and go on from there. */
    private boolean breakpointResumeEnabled = true;
    private int retransConnectTimes = 3;
    /** The USB dongle's bulk endpoint addresses, direction bit included. */
    private int endPointInAddr = 0x82;
    private int endPointOutAddr = 0x02;

    /**
     * Nothing to set up: every field already holds its default, and address, filePath and
     * secretKey start as null.
     */
    public DfuConfig() {
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    /**
     * The same value as {@link #getServiceUuid()}, under the name the task form uses.
     */
    public String getDfuServiceUuid() {
        return serviceUuid;
    }

    public String getDataUuid() {
        return dataUuid;
    }

    public String getDfuDataUuid() {
        return dataUuid;
    }

    public String getControlPointUuid() {
        return controlPointUuid;
    }

    public String getDfuControlPointUuid() {
        return controlPointUuid;
    }

    public int getOtaWorkMode() {
        return otaWorkMode;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getFileIndicator() {
        return fileIndicator;
    }

    public int getVersionCheckMechanism() {
        return versionCheckMechanism;
    }

    public int getPrimaryIcType() {
        return primaryIcType;
    }

    public void setPrimaryIcType(int primaryIcType) {
        this.primaryIcType = primaryIcType;
    }

    public boolean isIcCheckEnabled() {
        return icCheckEnabled;
    }

    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    public int getMaxBufferCheckSize() {
        return maxBufferCheckSize;
    }

    public boolean isSpeedControlEnabled() {
        return speedControlEnabled;
    }

    public int getControlSpeed() {
        return controlSpeed;
    }

    public byte[] getSecretKey() {
        // Returns the array itself, so changes the caller makes to it reach this config; it is
        // null when no key has been set.
        return secretKey;
    }

    public boolean isAutomaticActiveEnabled() {
        return automaticActiveEnabled;
    }

    public boolean isThroughputEnabled() {
        return throughputEnabled;
    }

    public boolean isBreakpointResumeEnabled() {
        return breakpointResumeEnabled;
    }

    public int getRetransConnectTimes() {
        return retransConnectTimes;
    }

    public void setEndPointAddrs(int endPointInAddr, int endPointOutAddr) {
        // Both endpoints are set together, and DongleConfig views see the new values at once.
        this.endPointInAddr = endPointInAddr;
        this.endPointOutAddr = endPointOutAddr;
    }

    /**
     * @return the USB dongle's endpoints, read from this config
     */
    public DongleConfig getDongleConfig() {
        // Each call builds a new view, but every view reads the same fields of this config, so the
        // endpoints are not frozen at the time of the call.
        return new DongleConfig();
    }

    /**
     * @return the firmware file and the images to load from it, read from this config
     */
    public BinParameters getBinParameters() {
        // Like getDongleConfig(), the view reads filePath, fileIndicator and versionCheckMechanism
        // live. A setFilePath() after this call changes what the view's getFilePath() returns.
        return new BinParameters();
    }

    /**
     * The USB dongle's bulk endpoints.
     */
    public class DongleConfig {
        public int getEndPointInAddr() {
            return endPointInAddr;
        }

        public int getEndPointOutAddr() {
            return endPointOutAddr;
        }
    }

    /**
     * The firmware file and which images of it to load.
     */
    public class BinParameters {
        public String getFilePath() {
            return filePath;
        }

        public int getFileIndicator() {
            // With the default all-bits indicator and VERSION_CHECK_NONE, BinFactory keeps every
            // image of the file that matches the device's IC type.
            return fileIndicator;
        }

        public int getVersionCheckMechanism() {
            return versionCheckMechanism;
        }
    }
}
