package com.realsil.sdk.example;

import com.realsil.sdk.core.algorithm.CRC16;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.core.DfuThreadCallback;
import com.realsil.sdk.dfu.core.GattDfuThread;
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

/**
 * J9: a BLE upgrade of the device stand-in with a two-image firmware file, by GattDfuThread; it
 * prints the states, the device info, the progress and what the device holds at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class GattDfuThreadExample {

    @Test
    public void bleUpgrade() throws Exception {
        String address = "00:E0:4C:23:99:87";
        BleDfuDevice device = new BleDfuDevice(address).attach();

        // The firmware file: per image a 12-byte header (IC type, id, version, length, CRC16),
        // then the payload.
        File file = File.createTempFile("firmware", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int id = 1; id <= 2; id++) {
                byte[] payload = new byte[300 * id];
                for (int i = 0; i < payload.length; i++) {
                    payload[i] = (byte) (i + id);
                }
                int crc = CRC16.calcCrc16(payload, 0, payload.length);
                out.write(new byte[]{3, (byte) id, 0, 1, 0, 0, 0, (byte) payload.length,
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
                System.out.println("[J9] state " + DfuConstants.parseOtaState(state));
            }

            @Override
            public void onDeviceInfoChanged(OtaDeviceInfo info) {
                System.out.println("[J9] device info: " + info);
            }

            @Override
            public void onProgressChanged(DfuProgressInfo info) {
                if (info.isFileSendOver() || info.getBytesSent() % 100 == 0) {
                    System.out.println("[J9] progress " + info);
                }
            }

            @Override
            public void onError(int errorCode) {
                System.out.println("[J9] error " + errorCode);
            }
        };
        GattDfuThread thread = new GattDfuThread(RuntimeEnvironment.getApplication(), callback, config);
        thread.start();
        thread.join(20000);
        System.out.println("[J9] activeImage(true): " + thread.activeImage(true));
        for (byte[] image : device.getActiveImages()) {
            System.out.println("[J9] device holds an active image of " + image.length + " bytes");
        }

        config.setFilePath(file.getPath().replace(".bin", ".txt"));
        new GattDfuThread(RuntimeEnvironment.getApplication(), callback, config).run();
        file.delete();
    }
}
