package com.realsil.sdk.stubs.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import com.realsil.sdk.stubs.FirmwareFile;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN, not part of the SDK: a BLE device to upgrade, for Robolectric runs. It serves the
 * Battery, Device Information, OTA and DFU services with the SDK's default UUIDs, answers each
 * DFU control-point command the way the SDK reads the reply, keeps the image bytes it receives,
 * checks each image on VALIDATE against the length and CRC its header gives, and makes the
 * validated images its active ones on ACTIVE_IMAGE_RESET. Told to enter OTA mode, it drops the
 * link and advertises, under the same address, with its MAC as manufacturer data (company 0x005D).
 * <p>
 * Robolectric's Bluetooth shadows carry the traffic: {@link #attach()} hooks the device's
 * ShadowBluetoothDevice so that each connectGatt gets this device's services and connects, and
 * puts a link between the GATT and the app's callback that sees every write. A command is a case
 * of {@link #onControlPoint(byte[])}.
 */
public class BleDfuDevice {
    public static final UUID DFU_SERVICE = UUID.fromString("b97a3890-20f4-4d4e-b8a5-a373b3efec8c");
    public static final UUID DFU_DATA = UUID.fromString("b97a3891-20f4-4d4e-b8a5-a373b3efec8c");
    public static final UUID DFU_CONTROL_POINT = UUID.fromString("b97a3892-20f4-4d4e-b8a5-a373b3efec8c");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_SERVICE = UUID.fromString("399de500-5e52-4e0c-a41f-3aebc0df5d56");
    public static final UUID OTA_ENTER_OTA_MODE = UUID.fromString("399de501-5e52-4e0c-a41f-3aebc0df5d56");
    public static final UUID OTA_DEVICE_MAC = UUID.fromString("399de502-5e52-4e0c-a41f-3aebc0df5d56");
    public static final UUID OTA_PATCH_VERSION = UUID.fromString("399de503-5e52-4e0c-a41f-3aebc0df5d56");
    public static final UUID OTA_APP_VERSION = UUID.fromString("399de504-5e52-4e0c-a41f-3aebc0df5d56");
    public static final UUID OTA_PATCH_EXTENSION_VERSION = UUID.fromString("399de505-5e52-4e0c-a41f-3aebc0df5d56");
    public static final UUID OTA_DEVICE_INFO = UUID.fromString("399de506-5e52-4e0c-a41f-3aebc0df5d56");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID PNP_ID = UUID.fromString("00002a50-0000-1000-8000-00805f9b34fb");

    /** Notifications start with this response type, then the request opcode and a status. */
    protected static final int RESPONSE = 0x10;
    protected static final int STATUS_SUCCESS = 1;
    protected static final int STATUS_NOT_SUPPORTED = 2;
    protected static final int STATUS_CRC_ERROR = 5;

    private final String address;
    /** IC type reported in the device info; 3 and below use the 0x0A/0x0B/0x0C buffer check. */
    private int icType = 3;
    private int bufferSize = 256;
    private int batteryLevel = 80;
    private byte[] patchExtensionVersion = {0, 0};

    private BluetoothGatt gatt;
    private BluetoothGattCallback host;
    private BluetoothGattCharacteristic controlPoint;
    private boolean connected;

    /** The image being received: its header, the bytes kept, and those awaiting a buffer check. */
    private byte[] header;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final Map<Integer, byte[]> validated = new LinkedHashMap<>();
    private final List<byte[]> activeImages = new ArrayList<>();

    public BleDfuDevice(String address) {
        this.address = address;
    }

    /**
     * Makes this device answer connections to its address, and switches Bluetooth on so that its
     * advertisements can be scanned.
     */
    public BleDfuDevice attach() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        ShadowBluetoothDevice device = Shadow.extract(adapter.getRemoteDevice(address));
        device.setGattConnectionInterceptor(this::onNewGattConnection);
        return this;
    }

    public BleDfuDevice setIcType(int icType) {
        this.icType = icType;
        return this;
    }

    /**
     * Sets the patch extension version characteristic's value (two bytes, little-endian).
     */
    public BleDfuDevice setPatchExtensionVersion(byte... value) {
        this.patchExtensionVersion = value;
        return this;
    }

    /**
     * @return the payloads of the images activated so far, in the order they were sent
     */
    public synchronized List<byte[]> getActiveImages() {
        return new ArrayList<>(activeImages);
    }

    private synchronized void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        host = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        for (BluetoothGattService service : buildServices()) {
            shadow.addDiscoverableService(service);
        }
        connected = true;
        newGatt.connect();
    }

    /**
     * The device drops the link (after a reset or on entering OTA mode).
     */
    protected synchronized void disconnect() {
        if (connected) {
            connected = false;
            gatt.disconnect();
        }
    }

    /**
     * Sends a control-point notification: {@code 0x10, opcode, status, payload...}.
     */
    protected void notifyControlPoint(byte[] value) {
        controlPoint.setValue(value);
        // Notifications reach the app whether or not it has written the CCCD, unlike a GATT
        // server, which notifies only a client that enabled notifications there.
        host.onCharacteristicChanged(gatt, controlPoint, value);
    }

    protected void reply(int opcode, int status, byte... payload) {
        byte[] value = new byte[3 + payload.length];
        value[0] = RESPONSE;
        value[1] = (byte) opcode;
        value[2] = (byte) status;
        System.arraycopy(payload, 0, value, 3, payload.length);
        notifyControlPoint(value);
    }

    private synchronized void onWrite(UUID uuid, byte[] value) {
        if (DFU_DATA.equals(uuid)) {
            pending.write(value, 0, value.length);
        } else if (DFU_CONTROL_POINT.equals(uuid) && value.length > 0) {
            onControlPoint(value);
        } else if (OTA_ENTER_OTA_MODE.equals(uuid)) {
            disconnect();
            advertise();
        }
    }

    /**
     * Advertises in OTA mode: flags, the name, and manufacturer data 0x005D with the MAC. The LE
     * scanner hands the advertisement to each scan started from now on.
     */
    private void advertise() {
        byte[] name = "BleDfuDevice OTA".getBytes();
        byte[] mac = macBytes();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        record.write(1 + name.length);
        record.write(0x09);
        record.write(name, 0, name.length);
        record.write(3 + mac.length);
        record.write(0xFF);
        record.write(0x5D);
        record.write(0x00);
        record.write(mac, 0, mac.length);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(adapter.getRemoteDevice(address),
                ScanRecord.parseFromBytes(record.toByteArray()), -50, SystemClock.elapsedRealtimeNanos()));
    }

    private byte[] macBytes() {
        String[] mac = address.split(":");
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(mac[i], 16);
        }
        return bytes;
    }

    /**
     * Answers one control-point command.
     */
    protected void onControlPoint(byte[] cmd) {
        int opcode = cmd[0] & 0xFF;
        switch (opcode) {
            case 0x01: // START_DFU: the image header, padded to 16 bytes
                header = Arrays.copyOfRange(cmd, 1, 13);
                received.reset();
                pending.reset();
                reply(opcode, STATUS_SUCCESS);
                break;
            case 0x02: { // RECEIVE_FW_IMAGE: id, offset (header included) to go on from
                int offset = u16(cmd, 3) | u16(cmd, 5) << 16;
                byte[] kept = received.toByteArray();
                if (offset != -1) {
                    received.reset();
                    received.write(kept, 0, Math.max(0, Math.min(kept.length, offset - 12)));
                }
                pending.reset();
                break;
            }
            case 0x03: { // VALIDATE_FW_IMAGE: id
                byte[] image = received.toByteArray();
                boolean ok = header != null && u16(header, 1) == u16(cmd, 1)
                        && image.length == (u16(header, 7) | (header[9] & 0xFF) << 16)
                        && FirmwareFile.crc16(image, 0, image.length) == u16(header, 10);
                if (ok) {
                    validated.put(u16(cmd, 1), image);
                }
                reply(opcode, ok ? STATUS_SUCCESS : STATUS_CRC_ERROR);
                break;
            }
            case 0x04: // ACTIVE_IMAGE_RESET: the validated images become the active ones
                activeImages.addAll(validated.values());
                validated.clear();
                disconnect();
                break;
            case 0x05: // RESET_SYSTEM: everything not activated is dropped
                validated.clear();
                header = null;
                disconnect();
                break;
            case 0x06: { // REPORT_TARGET_IMAGE_INFO: version (s16), 2 bytes, offset reached (s32)
                int offset = header != null && u16(header, 1) == u16(cmd, 1) && received.size() > 0
                        ? 12 + received.size() : 0;
                reply(opcode, STATUS_SUCCESS, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                        (byte) offset, (byte) (offset >> 8), (byte) (offset >> 16), (byte) (offset >> 24));
                break;
            }
            case 0x07: // CONNECTION_PARAMETER_UPDATE: reported once applied, some connection events later
                new Thread(() -> {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                    reply(opcode, STATUS_SUCCESS);
                }).start();
                break;
            case 0x09: // REPORT_OTA_FUNCTION_VERSION: newer IC types add buffer size and packet size
                if (icType <= 3) {
                    reply(opcode, STATUS_SUCCESS);
                } else {
                    reply(opcode, STATUS_SUCCESS, (byte) bufferSize, (byte) (bufferSize >> 8), (byte) 20, (byte) 0);
                }
                break;
            case 0x0A:
                if (cmd.length == 1) { // REPORT_CURRENT_BUFFER_SIZE (s32)
                    reply(opcode, STATUS_SUCCESS, (byte) bufferSize, (byte) (bufferSize >> 8), (byte) 0, (byte) 0);
                } else { // REPORT_BUFFER_CRC: length, XOR of the LE byte pairs sent high byte first
                    byte[] buffer = pending.toByteArray();
                    int xor = 0;
                    for (int i = 0; i < buffer.length; i += 2) {
                        xor ^= (buffer[i] & 0xFF) | (i + 1 < buffer.length ? (buffer[i + 1] & 0xFF) << 8 : 0);
                    }
                    boolean ok = u16(cmd, 1) == buffer.length && xor == ((cmd[3] & 0xFF) << 8 | (cmd[4] & 0xFF));
                    ensureBuffer(ok);
                    int offset = 12 + received.size();
                    reply(opcode, ok ? STATUS_SUCCESS : STATUS_CRC_ERROR,
                            (byte) offset, (byte) (offset >> 8), (byte) (offset >> 16), (byte) (offset >> 24));
                }
                break;
            case 0x0B: { // CHECK_CURRENT_BUFFER: CRC16 of the bytes since the last check
                byte[] bytes = pending.toByteArray();
                int crc = FirmwareFile.crc16(bytes, 0, bytes.length);
                reply(opcode, STATUS_SUCCESS, (byte) crc, (byte) (crc >> 8));
                break;
            }
            case 0x0C: // ENSURE_CURRENT_BUFFER: 0 keeps the checked bytes, 1 drops them
                ensureBuffer(cmd.length > 1 && cmd[1] == 0);
                break;
            default:
                reply(opcode, STATUS_NOT_SUPPORTED);
                break;
        }
    }

    private void ensureBuffer(boolean keep) {
        if (keep) {
            byte[] bytes = pending.toByteArray();
            received.write(bytes, 0, bytes.length);
        }
        pending.reset();
    }

    private List<BluetoothGattService> buildServices() {
        List<BluetoothGattService> services = new ArrayList<>();
        BluetoothGattService battery = service(BATTERY_SERVICE);
        read(battery, BATTERY_LEVEL, (byte) batteryLevel);
        services.add(battery);
        BluetoothGattService dis = service(DEVICE_INFORMATION_SERVICE);
        // vendor id source 1 (SIG), vendor id 0x005D, product id 1, product version 1
        read(dis, PNP_ID, (byte) 1, (byte) 0x5D, (byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0);
        services.add(dis);

        BluetoothGattService ota = service(OTA_SERVICE);
        ota.addCharacteristic(new BluetoothGattCharacteristic(OTA_ENTER_OTA_MODE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // icType, otaVersion 0, flags (bit2 buffer check), update mechanism 0, banks,
        // max buffer check size (u16), temp buffer in 4 KiB units, app data
        read(ota, OTA_DEVICE_INFO, (byte) icType, (byte) 0, (byte) (icType > 3 ? 4 : 0),
                (byte) 0, (byte) 0, (byte) 0, (byte) bufferSize, (byte) (bufferSize >> 8), (byte) 8,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        read(ota, OTA_DEVICE_MAC, macBytes());
        read(ota, OTA_PATCH_VERSION, (byte) 1, (byte) 0, (byte) 0, (byte) 0);
        read(ota, OTA_APP_VERSION, (byte) activeImages.size(), (byte) 0, (byte) 0, (byte) 0);
        read(ota, OTA_PATCH_EXTENSION_VERSION, patchExtensionVersion);
        services.add(ota);

        BluetoothGattService dfu = service(DFU_SERVICE);
        dfu.addCharacteristic(new BluetoothGattCharacteristic(DFU_DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        controlPoint = new BluetoothGattCharacteristic(DFU_CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        controlPoint.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        dfu.addCharacteristic(controlPoint);
        services.add(dfu);
        return services;
    }

    private static BluetoothGattService service(UUID uuid) {
        return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static void read(BluetoothGattService service, UUID uuid, byte... value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        service.addCharacteristic(c);
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    /**
     * Sits between the GATT and the app's callback: hands every event on, and gives each write
     * to the device after the app has seen it complete.
     */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            host.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            host.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            host.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() != null ? c.getValue().clone() : new byte[0];
            host.onCharacteristicWrite(g, c, status);
            onWrite(c.getUuid(), value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            host.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            host.onMtuChanged(g, mtu, status);
        }
    }
}
