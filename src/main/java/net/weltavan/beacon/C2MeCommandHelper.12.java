package net.weltavan.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import net.weltavan.beacon.utils.BleUtil;

@TargetApi(21)
public class C2MeCommandHelper {

    private BluetoothAdapter mBTAdapter;
    private BluetoothLeAdvertiser mBTAdvertiser;
    private String majorString;
    private String minorString;
    private String s_uuid;
    private int major = 0;
    private int minor = 0;
    private int timeout = 200;
    public boolean isUARTMode = false;
    private int[] sendData = new int[20];
    private int[] encryptData = new int[20];

    private void startIBeaconAdvertise(String deviceId, float[] values, int level, float param, int reset) {
        if (deviceId == null || deviceId.length() != 8) {
            return;
        }
        if (isUARTMode) {
            this.commandForDevice(deviceId, values, level, param, reset);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.commandForDevice(deviceId, values, level, param, reset);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }

    private void startIBeaconAdvertise(String deviceId, float[] values, int level, int reset) {
        if (deviceId == null || deviceId.length() != 8) {
            return;
        }
        if (isUARTMode) {
            this.commandForDevice(deviceId, values, reset);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.commandForDevice(deviceId, values, reset);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }

    private void startM2DeviceAdvertise(String deviceId, float delay, float[] values, int level) {
        if (deviceId == null || deviceId.length() != 8) {
            return;
        }
        if (isUARTMode) {
            this.m2CommandForDevice(deviceId, delay, values, level);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.m2CommandForDevice(deviceId, delay, values, level);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }

    private void startM2DeviceAdvertise(String deviceId, String periode, float delay, float[] values, int level) {
        if (deviceId == null || deviceId.length() != 8) {
            return;
        }
        if (isUARTMode) {
            this.m2CommandForDevice(deviceId, periode, delay, values, level);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.m2CommandForDevice(deviceId, periode, delay, values, level);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }

    private void startM2DeviceAdvertise(String deviceId, float[] values, int level) {
        if (deviceId == null || deviceId.length() != 8) {
            return;
        }
        if (isUARTMode) {
            this.m2CommandForDevice(deviceId, values, level);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.m2CommandForDevice(deviceId, values, level);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }

    private void startM2SceneAdvertise(String sceneId, Boolean on, float delay, float[] values, int level) {
        if (sceneId == null || sceneId.length() != 6) {
            return;
        }
        if (isUARTMode) {
            this.m2CommandToVid(sceneId, on, delay, values, level);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.m2CommandToVid(sceneId, on, delay, values, level);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }

    private void startM2SceneAdvertise(String sceneId, Boolean on, String period, float delay, float[] values, int level) {
        if (sceneId == null || sceneId.length() != 6) {
            return;
        }
        if (isUARTMode) {
            this.m2CommandToVid(sceneId, on, period, delay, values, level);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.m2CommandToVid(sceneId, on, period, delay, values, level);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }

    private void startM2SceneAdvertise(String sceneId, Boolean on, String period, float[] values, int level) {
        if (sceneId == null || sceneId.length() != 6) {
            return;
        }
        if (isUARTMode) {
            this.m2CommandToVid(sceneId, on, values, level);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.m2CommandToVid(sceneId, on, values, level);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }

    private void startM2SceneAdvertise(String sceneId, Boolean on, float[] values) {
        if (sceneId == null || sceneId.length() != 6) {
            return;
        }
        if (isUARTMode) {
            this.m2CommandToVid(sceneId, on, values, 0);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.m2CommandToVid(sceneId, on, values, 0);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }


    private void startM2SceneAdvertise(String sceneId, Boolean on, float[] values, int level) {
        if (sceneId == null || sceneId.isEmpty() || sceneId.length() != 6) {
            return;
        }
        if (isUARTMode) {
            this.m2CommandToVid(sceneId, on, values, level);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.m2CommandToVid(sceneId, on, values, level);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }

    private void startReceiverCommandAdvertise(String receiverId, String uuid, int key, int command, int pan, boolean changeMode, boolean reset) {
        if (isUARTMode) {
            this.setCommandToReceiver(receiverId, uuid, key, command, pan, changeMode, reset);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.setCommandToReceiver(receiverId, uuid, key, command, pan, changeMode, reset);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59),
                        this.mAdvCallback);
            }
        }
    }

    private void startRxDeviceCommandAdvertise(String rxId, int type, int r2, boolean reset) {
        if (isUARTMode) {
            this.setCommandToRx(rxId, type, r2, reset);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.setCommandToRx(rxId, type, r2, reset);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59),
                        this.mAdvCallback);
            }
        }
    }

    private void startSceneAdvertise(String sceneId, int cycle, int fade) {
        if (sceneId == null || sceneId.length() != 6) {
            return;
        }
        if (isUARTMode) {
            this.commandForScene(sceneId, cycle, fade);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.commandForScene(sceneId, cycle, fade);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }


    private byte stringToByte(String inData) {
        byte[] bytes = stringToByteArray(inData);
        return bytes[0];
    }

    // Parses each pair of hex digits into one value
    private static int[] stringToIntArray(String inData) {
        int len = inData.length();
        int input [] = new int[(len/2)];
        for (int i = 0; i < len; i += 2) {
            input[i / 2] = (Character.digit(inData.charAt(i), 16) << 4)
                    + (Character.digit(inData.charAt(i + 1), 16));
        }
        return input;
    }

    private int stringToInt(String inData) {
        int[] bytes = stringToIntArray(inData);
        return bytes[0];
    }

    private static byte[] stringToByteArray(String inData) {
        int len = inData.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(inData.charAt(i), 16) << 4)
                    + Character.digit(inData.charAt(i+1), 16));
        }
        return data;
    }

    // Builds the encrypted lock toggle command and stores it as iBeacon UUID, major and minor
    private void toggleCommandToLock(String tartget, float[] setting) {
        for (int i = 0; i < 20; i++) {
            this.sendData[i] = 0;
            this.encryptData[i] = 0;
        }
        float value1 = setting[0];
        float value2 = setting[1];
        float value3 = setting[2];
        float value4 = setting[3];
        int i1 = this.convertFloatToInt(value1);
        int i2 = this.convertFloatToInt(value2);
        int i3 = this.convertFloatToInt(value3);
        int i4 = this.convertFloatToInt(value4);
        this.sendData[10] = i1;
        this.sendData[9] = i2;
        this.sendData[8] = i3;
        this.sendData[7] = i4;

        int tmdft = 0;
        try {
            tmdft = this.calculatetmdft();
        } catch (Exception e) { }
        this.sendData[16] = (0xFF00000 & tmdft) >> 20;
        this.sendData[14] = (0xFF000 & tmdft) >> 12;
        this.sendData[12] = (0xFF0 & tmdft) >> 4;
        for (int i = 4; i >= 1; i--) {
            int target = (4 - i) * 2;
            String kl = tartget.substring(target, target + 2);
            int parseInt = Integer.parseInt(kl, 16);
            this.sendData[11 + target] = parseInt;
        }
        this.sendData[19] = this.sendData[17];
        this.sendData[6] = 0x81;
        this.sendData[2] = 0x30 | (tmdft & 0x00000F);
        int rm = ThreadLocalRandom.current().nextInt(0, 31 + 1);

        int[] prearray = new int[18];
        prearray[0] = this.sendData[19];
        for (int i = 1; i < prearray.length; i++) {
            prearray[i] = this.sendData[18 - i];
        }
        this.sendData[18] = this.generateccks(rm, prearray, prearray.length);
        this.sendData[0] = this.generatercccr(rm, 0);

        this.encryptCommandBy(this.getrmser(rm));

        String uuid = String.format("%s-%s-%s-%s-%s",
                String.format("%02X%02X%02X%02X",
                        this.encryptData[19],
                        this.encryptData[18],
                        this.encryptData[17],
                        this.encryptData[16]),
                String.format("%02X%02X",
                        this.encryptData[15],
                        this.encryptData[14]),
                String.format("%02X%02X",
                        this.encryptData[13],
                        this.encryptData[12]),
                String.format("%02X%02X",
                        this.encryptData[11],
                        this.encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",
                        this.encryptData[9],
                        this.encryptData[8],
                        this.encryptData[7],
                        this.encryptData[6],
                        this.encryptData[5],
                        this.encryptData[4]));
        this.s_uuid = uuid;
        int major = (this.encryptData[3] << 8) | this.encryptData[2];
        int minor = (this.encryptData[1] << 8) | this.encryptData[0];
        this.major = major;
        this.minor = minor;
        this.majorString = String.format("%d", major);
        this.minorString = String.format("%d", minor);
    }

    private void turnOffSceneAdvertise(String sceneId, int color1, int color2) {
        if (sceneId == null || sceneId.length() != 6) {
            return;
        }
        if (isUARTMode) {
            this.commandForOnOffScene(sceneId, false, color1, color2);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.commandForOnOffScene(sceneId, false, color1, color2);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major,
                                (short) this.minor,
                                (byte) -59),
                        this.mAdvCallback);
            }
        }
    }

    private void turnOnSceneAdvertise(String sceneId, int color1, int color2) {
        if (sceneId == null || sceneId.length() != 6) {
            return;
        }
        if (isUARTMode) {
            this.commandForOnOffScene(sceneId, true, color1, color2);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.commandForOnOffScene(sceneId, true, color1, color2);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major,
                                (short) this.minor,
                                (byte) -59),
                        this.mAdvCallback);
            }
        }
    }

    private void unlockCommandAdvertising(String tartget, String channel, Date untildate, float duration) {
        if (tartget == null || tartget.length() != 8) {
            return;
        }
        if (isUARTMode) {
            this.unlockCommandToTarget(tartget, channel, untildate, duration);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.unlockCommandToTarget(tartget, channel, untildate, duration);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major,
                                (short) this.minor,
                                (byte) -59), this.mAdvCallback);
            }
        }
    }
}
