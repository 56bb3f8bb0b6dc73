package com.realsil.sdk.example;

import android.os.Looper;

import com.realsil.sdk.core.algorithm.CRC16;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.core.DfuThreadCallback;
import com.realsil.sdk.dfu.core.gatt.GattDfuTask;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.stubs.ble.BleDfuDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * J10: a BLE upgrade of the device stand-in (IC type 5, buffer check) with a two-image firmware
 * file, by GattDfuTask; it prints the states, the device info, the progress and what the device
 * holds at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class GattDfuTaskExample {

    @Test
    public void bleUpgradeTask() throws Exception {
        String address = "00:E0:4C:23:99:89";
        BleDfuDevice device = new BleDfuDevice(address).setIcType(5).attach();

        // The firmware file: per image a 12-byte header (IC type, id, version, length, CRC16),
        // then the payload.
        File file = File.createTempFile("firmware", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int id = 1; id <= 2; id++) {
                byte[] payload = new byte[400 * id];
                for (int i = 0; i < payload.length; i++) {
                    payload[i] = (byte) (i + id);
                }
                int crc = CRC16.calcCrc16(payload, 0, payload.length);
                out.write(new byte[]{5, (byte) id, 0, 1, 0, 0, 0, (byte) payload.length,
                        (byte) (payload.length >> 8), 0, (byte) crc, (byte) (crc >> 8)});
                out.write(payload);
            }
        }

        DfuConfig config = new DfuConfig();
        config.setAddress(address);
        config.setFilePath(file.getPath());
        config.setOtaWorkMode(1);
        DfuThreadCallback callback = new DfuThreadCallback() {
            @Override
            public void onProcessStateChanged(int state) {
                System.out.println("[J10] state " + DfuConstants.parseOtaState(state));
            }

            @Override
            public void onDeviceInfoChanged(OtaDeviceInfo info) {
                System.out.println("[J10] device info: " + info);
            }

            @Override
            public void onProgressChanged(DfuProgressInfo info) {
                if (info.isFileSendOver() || info.getBytesSent() % 128 == 0) {
                    System.out.println("[J10] progress " + info);
                }
            }

            @Override
            public void onError(int errorCode) {
                System.out.println("[J10] error " + errorCode);
            }
        };
        // Built on the main looper: the task discovers services through a Handler on it.
        GattDfuTask task = new GattDfuTask(RuntimeEnvironment.getApplication(), callback, config);
        task.start();
        while (task.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        System.out.println("[J10] activeImage(true): " + task.activeImage(true));
        for (byte[] image : device.getActiveImages()) {
            System.out.println("[J10] device holds an active image of " + image.length + " bytes");
        }
        file.delete();
    }
}
