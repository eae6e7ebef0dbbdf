/*
 * Builds command frames for Bluetooth LE devices and sends them as iBeacon advertisements. Each
 * start or send method checks the target id. In UART mode it only builds the command. Otherwise it
 * calls stopAdvertise, gets and caches the advertiser from the adapter, builds the command, and
 * then advertises iBeacon data whose UUID, major and minor come from fields that the build step
 * has just written. The setCommandTo methods show the build: fill the 20-entry sendData frame, set
 * slots 18 and 0 from helpers keyed by one random value, let encryptCommandBy fill encryptData,
 * then pack encryptData into s_uuid, major and minor. Every build overwrites the same arrays and
 * fields, so one build must finish before the next starts.
 */
package net.weltavan.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Build;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import net.weltavan.beacon.utils.BleUtil;

/**
 * Marked for API 21, the level at which BluetoothLeAdvertiser and getBluetoothLeAdvertiser exist.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class C2MeCommandHelper {

    /**
     * Starts empty, so the no-argument-id overload of startIBeaconAdvertise returns at once until
     * an 8-character id is stored here.
     */
    private String deviceId = "";
    /**
     * When null, every advertising branch returns before any payload is built; only the UART
     * branches run without it.
     */
    private BluetoothAdapter mBTAdapter;
    /**
     * Fetched lazily from the adapter and then reused; if the adapter gives none, the call returns
     * and the next call tries again.
     */
    private BluetoothLeAdvertiser mBTAdvertiser;
    /**
     * Passed as the second argument to BleUtil.createAdvSettings on every start.
     */
    private int timeout = 200;
    /**
     * Written by the build step and parsed by UUID.fromString on every start, so it must hold the
     * 8-4-4-4-12 hex form.
     */
    private String s_uuid;
    /**
     * Frame before encryption: 20 entries, each meant to hold one byte from 0 to 255, reset to 255
     * at the start of each build.
     */
    private int[] sendData = new int[20];
    /**
     * Filled by encryptCommandBy and reset to 0 on each build; entries 19 to 4 become the UUID and
     * entries 3 to 0 become major and minor.
     */
    private int[] encryptData = new int[20];
    /**
     * Held as unsigned 16-bit values and cast to short when advertised, so 0xFFFF goes out as
     * (short) -1 with the same bits.
     */
    private int major = 0;
    private int minor = 0;
    /**
     * Decimal text of major and minor; a major of 0x12AB is stored as "4779".
     */
    private String majorString;
    private String minorString;

    /**
     * When true, the start methods build the command and return without touching the advertiser.
     */
    public boolean isUARTMode = false;

    /**
     * Targets the stored deviceId, with all-ones tools and commandData as the command value.
     */
    private void startIBeaconAdvertise(int commandData) {
        String deviceId = this.deviceId;
        if (deviceId == null || deviceId.length() != 8) {
            return;
        }
        if (isUARTMode) {
            commandForDevice(this.deviceId, new float[]{1.0F, 1.0F, 1.0F, 1.0F}, commandData);
            return;
        }
        // Runs before the adapter checks, so an early return on a null adapter or advertiser still
        // leaves any earlier advertising stopped.
        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }
        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        // Must come before startAdvertising, because that call reads the s_uuid, major and minor
        // this build writes.
        commandForDevice(this.deviceId, new float[]{1.0F, 1.0F, 1.0F, 1.0F}, commandData);
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * Uses all-zero tools and stateId as the command value; it goes straight to the advertiser,
     * with no id check, no UART branch and no stopAdvertise.
     */
    private void startIASAdvertise(int stateId) {
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }
        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        commandForDevice(this.deviceId, new float[]{0, 0, 0, 0}, stateId);
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * Same flow as the stored-id overload, but with a caller-given id and tools and a command
     * value of 0.
     */
    private void startIBeaconAdvertise(String deviceId, float[] tools) {
        if (deviceId == null || deviceId.length() != 8) {
            return;
        }
        if (isUARTMode) {
            commandForDevice(deviceId, tools, 0);
            return;
        }
        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }
        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        commandForDevice(deviceId, tools, 0);
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * Pulse commands pass 0 in the eighth argument and startIndexAtFour in the ninth; the timer
     * variant below swaps these two.
     */
    private void startDevicePulseAdvertise(String deviceId, int startIndexAtone, int endIndexAtOne, int startIndexAtTwo, int endIndexAtTwo, int startIndexAtThree, int endIndexAtThree, int startIndexAtFour, float[] tools, int messageTips) {
        if (deviceId == null || deviceId.isEmpty() || deviceId.length() != 8) {
            return;
        }
        if (isUARTMode) {
            commandForDevice(deviceId, startIndexAtone, endIndexAtOne, startIndexAtTwo, endIndexAtTwo, startIndexAtThree, endIndexAtThree, 0, startIndexAtFour, tools, messageTips);
            return;
        }
        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }
        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        commandForDevice(deviceId, startIndexAtone, endIndexAtOne, startIndexAtTwo, endIndexAtTwo, startIndexAtThree, endIndexAtThree, 0, startIndexAtFour, tools, messageTips);
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * Timer commands put startIndexAtFour in the eighth argument and 0 in the ninth, the reverse
     * of the pulse variant.
     */
    private void startDeviceTimerAdvertise(String deviceId, int startIndexAtone, int endIndexAtOne, int startIndexAtTwo, int endIndexAtTwo, int startIndexAtThree, int endIndexAtThree, int startIndexAtFour, float[] tools, int messageTips) {
        if (deviceId == null || deviceId.isEmpty() || deviceId.length() != 8) {
            return;
        }
        if (isUARTMode) {
            commandForDevice(deviceId, startIndexAtone, endIndexAtOne, startIndexAtTwo, endIndexAtTwo, startIndexAtThree, endIndexAtThree, startIndexAtFour, 0, tools, messageTips);
            return;
        }
        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }
        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        commandForDevice(deviceId, startIndexAtone, endIndexAtOne, startIndexAtTwo, endIndexAtTwo, startIndexAtThree, endIndexAtThree, startIndexAtFour, 0, tools, messageTips);
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * Scene ids must be exactly 6 characters, unlike the 8 needed for device ids; the build always
     * passes 10.
     */
    private void startDynamicSceneAdvertise(String sceneId, float[] tools, int commandData) {
        if (sceneId == null || sceneId.isEmpty() || sceneId.length() != 6) {
            return;
        }
        if (isUARTMode) {
            commandForScene(sceneId, 10, tools, commandData);
            return;
        }
        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }
        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        commandForScene(sceneId, 10, tools, commandData);
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * Always advertises, whatever isUARTMode holds.
     */
    private void startDynamicSceneAdvertise(String sceneId, float[] tools, int commandData, int sceneCount) {
        if (sceneId == null || sceneId.isEmpty() || sceneId.length() != 6) {
            return;
        }
        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }
        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        // A sceneCount below 3 builds exactly as the three-argument overload does, with 10. From 3
        // up it passes 8 and hands the count on.
        if (sceneCount < 3) {
            commandForScene(sceneId, 10, tools, commandData);
        } else {
            commandForScene(sceneId, 8, tools, commandData, sceneCount);
        }
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * Takes a ready byte command and has no id check; generateCommand must leave s_uuid, major and
     * minor set before the start call reads them.
     */
    private void startCommandAdvertise(byte[] command) {
        if (isUARTMode) {
            generateCommand(command);
            return;
        }
        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }
        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        generateCommand(command);
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * sensorAddr and passkey must each hold at least 8 hex characters. Otherwise substring or
     * parseInt throws here, uncaught, and sendData is left partly filled.
     */
    private void setCommandToReceiver(String sensorAddr, String passkey, int type, int sensorId, int sensorType, boolean btnState, boolean IsZone) {
        // Clears both arrays so no byte from the previous command survives; slots that are never
        // assigned keep 255.
        for (int i = 0; i < 20; i++) {
            sendData[i] = 255;
            encryptData[i] = 0;
        }

        int timestamp = 0;

        // If calculatetmdft throws, timestamp stays 0, so all timestamp slots get 0 and slot 2
        // becomes 0xC0.
        try {
            timestamp = calculatetmdft();
        } catch (Exception e) {
        }

        // Address bytes go to scattered slots: for "A1B2C3D4", 0xA1 goes to sendData[10], 0xB2 to
        // [1], 0xC3 to [3] and 0xD4 to [4].
        int[] addressIdx = new int[]{10, 1, 3, 4};

        for (int i = 0; i <= 3; i++) {
            int k = i * 2;
            this.sendData[addressIdx[i]] = Integer.parseInt(sensorAddr.substring(k, k + 2), 16);
        }

        // i from 4 down to 1 gives k = 0, 2, 4, 6, so the passkey bytes fill the odd slots 11, 13,
        // 15 and 17 in string order.
        for (int i = 4; i >= 1; i--) {
            int k = (4 - i) * 2;
            this.sendData[11 + k] = Integer.parseInt(passkey.substring(k, k + 2), 16);
        }

        // Bits 4 to 27 of the timestamp fill the even slots 16, 14 and 12. For 0x1234567 these get
        // 0x12, 0x34 and 0x56; bits above 27 are dropped.
        this.sendData[16] = (timestamp & 0xff00000) >> 20;
        this.sendData[14] = (timestamp & 0xff000) >> 12;
        this.sendData[12] = (timestamp & 0xff0) >> 4;
        // The low 16 bits of sensorId are split high-byte-first: 0x1234 puts 0x12 in [8] and 0x34
        // in [9].
        this.sendData[8] = (sensorId & 0xff00) >> 8;
        this.sendData[9] = 0xff & (sensorId & 0xff);
        // The high byte of sensorType goes to slot 19 and the low byte to slot 7.
        this.sendData[19] = (0xff00 & (sensorType & 0xff00)) >> 8;
        this.sendData[7] = 0xff & (sensorType & 0xff);
        this.sendData[6] = 0x21;
        // Slot 5 starts at 255, so type 1 gives 0x3F. Clearing bit 0 for btnState false gives
        // 0x3E, and clearing bit 1 for IsZone false gives 0x3C. A type above 7 would set bits
        // above bit 7.
        this.sendData[5] = (this.sendData[5] & 0x1f) | (type << 5);
        this.sendData[5] = (this.sendData[5] & 0xfe) | (btnState ? 1 : 0);
        this.sendData[5] = (this.sendData[5] & 0xfd) | (IsZone ? 0x02 : 0x00);
        // The timestamp's low nibble goes under a fixed 0xC0, so 0x1234567 yields 0xC7.
        this.sendData[2] = 0xc0 | (0xf & timestamp);

        // A value from 0 to 31. The same value goes to generateccks, generatercccr and getrmser,
        // so all three are keyed alike.
        int encryptHex = ThreadLocalRandom.current().nextInt(0, 32);
        // newData is slot 19 followed by slots 17 down to 1. It leaves out slots 18 and 0, which
        // are written only afterward.
        int[] newData = new int[18];
        newData[0] = sendData[19];

        for (int i = 1; i < 18; i++) {
            newData[i] = sendData[18 - i];
        }

        // Slot 18 is computed from newData before slot 0 is set, and both must be in place before
        // encryptCommandBy reads the frame.
        sendData[18] = generateccks(encryptHex, newData, newData.length);
        sendData[0] = generatercccr(encryptHex, 0);
        encryptCommandBy(getrmser(encryptHex));

        // encrypted bytes 19..4 form the advertised UUID, bytes 3..0 the major and minor
        s_uuid = String.format("%s-%s-%s-%s-%s",
                String.format("%02X%02X%02X%02X",
                        encryptData[19],
                        encryptData[18],
                        encryptData[17],
                        encryptData[16]),
                String.format("%02X%02X",
                        encryptData[15],
                        encryptData[14]),
                String.format("%02X%02X",
                        encryptData[13],
                        encryptData[12]),
                String.format("%02X%02X",
                        encryptData[11],
                        encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",
                        encryptData[9],
                        encryptData[8],
                        encryptData[7],
                        encryptData[6],
                        encryptData[5],
                        encryptData[4]));

        // High byte first: encryptData[3] = 0x12 and encryptData[2] = 0xAB give major 0x12AB,
        // which is 4779.
        this.major = (encryptData[3] << 8) | encryptData[2];
        this.minor = (encryptData[1] << 8) | encryptData[0];
        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    /**
     * Builds a frame for scheduleIdx and type. sensorAddr needs at least 8 hex characters, and the
     * same passkey-style loop puts it in odd slots 11 to 17.
     */
    private void setCommandToRx(String sensorAddr, int scheduleIdx, int type, boolean btnState) {
        for (int i = 0; i < 20; i++) {
            sendData[i] = 255;
            encryptData[i] = 0;
        }

        int timestamp = 0;

        try {
            timestamp = calculatetmdft();
        } catch (Exception e) {
        }

        for (int i = 4; i >= 1; i--) {
            int k = (4 - i) * 2;
            this.sendData[11 + k] = Integer.parseInt(sensorAddr.substring(k, k + 2), 16);
        }

        this.sendData[16] = (timestamp & 0xff00000) >> 20;
        this.sendData[14] = (timestamp & 0xff000) >> 12;
        this.sendData[12] = (timestamp & 0xff0) >> 4;
        // scheduleIdx and type are stored as given, so values above 255 pass through unmasked.
        this.sendData[10] = scheduleIdx;
        this.sendData[6] = 0x20;
        // From 255, masking with 0xFC and setting bit 0 always yields 0xFD.
        this.sendData[5] = (this.sendData[5] & 0xfc) | 0x01;
        this.sendData[3] = type;
        // Slot 19 becomes 0xFF when btnState is true and 0x7F when it is false.
        this.sendData[19] = (this.sendData[19] & 0x7f) | (btnState ? 0x80 : 0x00);
        this.sendData[2] = 0xc0 | (timestamp & 0xf);

        int encryptHex = ThreadLocalRandom.current().nextInt(0, 32);
        int[] newData = new int[18];
        newData[0] = sendData[19];

        for (int i = 1; i < 18; i++) {
            newData[i] = sendData[18 - i];
        }

        sendData[18] = generateccks(encryptHex, newData, newData.length);
        sendData[0] = generatercccr(encryptHex, 0);
        encryptCommandBy(getrmser(encryptHex));

        s_uuid = String.format("%s-%s-%s-%s-%s",
                String.format("%02X%02X%02X%02X",
                        encryptData[19],
                        encryptData[18],
                        encryptData[17],
                        encryptData[16]),
                String.format("%02X%02X",
                        encryptData[15],
                        encryptData[14]),
                String.format("%02X%02X",
                        encryptData[13],
                        encryptData[12]),
                String.format("%02X%02X",
                        encryptData[11],
                        encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",
                        encryptData[9],
                        encryptData[8],
                        encryptData[7],
                        encryptData[6],
                        encryptData[5],
                        encryptData[4]));

        this.major = (encryptData[3] << 8) | encryptData[2];
        this.minor = (encryptData[1] << 8) | encryptData[0];
        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    /**
     * Same frame as setCommandToRx, except for how bit 7 of slot 19 is set.
     */
    private void setCommandToRxDevice(String sensorAddr, int scheduleIdx, int type, boolean btnState) {
        for (int i = 0; i < 20; i++) {
            sendData[i] = 255;
            encryptData[i] = 0;
        }

        int timestamp = 0;

        try {
            timestamp = calculatetmdft();
        } catch (Exception e) {
        }

        for (int i = 4; i >= 1; i--) {
            int k = (4 - i) * 2;
            this.sendData[11 + k] = Integer.parseInt(sensorAddr.substring(k, k + 2), 16);
        }

        this.sendData[16] = (timestamp & 0xff00000) >> 20;
        this.sendData[14] = (timestamp & 0xff000) >> 12;
        this.sendData[12] = (timestamp & 0xff0) >> 4;
        this.sendData[10] = scheduleIdx;
        this.sendData[6] = 0x20;
        this.sendData[5] = (this.sendData[5] & 0xfc) | 0x01;
        this.sendData[3] = type;
        // A type of 0xAA forces bit 7 clear, giving 0x7F whatever btnState holds; any other type
        // follows btnState as in setCommandToRx.
        this.sendData[19] = (this.sendData[19] & 0x7f) | (type == 0xaa ? 0x00 : (btnState ? 0x80 : 0x00));
        this.sendData[2] = 0xc0 | (timestamp & 0xf);

        int encryptHex = ThreadLocalRandom.current().nextInt(0, 32);
        int[] newData = new int[18];
        newData[0] = sendData[19];

        for (int i = 1; i < 18; i++) {
            newData[i] = sendData[18 - i];
        }

        sendData[18] = generateccks(encryptHex, newData, newData.length);
        sendData[0] = generatercccr(encryptHex, 0);
        encryptCommandBy(getrmser(encryptHex));

        s_uuid = String.format("%s-%s-%s-%s-%s",
                String.format("%02X%02X%02X%02X",
                        encryptData[19],
                        encryptData[18],
                        encryptData[17],
                        encryptData[16]),
                String.format("%02X%02X",
                        encryptData[15],
                        encryptData[14]),
                String.format("%02X%02X",
                        encryptData[13],
                        encryptData[12]),
                String.format("%02X%02X",
                        encryptData[11],
                        encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",
                        encryptData[9],
                        encryptData[8],
                        encryptData[7],
                        encryptData[6],
                        encryptData[5],
                        encryptData[4]));

        this.major = (encryptData[3] << 8) | encryptData[2];
        this.minor = (encryptData[1] << 8) | encryptData[0];
        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    /**
     * devicetype is passed to commandForOTA along with the 8-character id.
     */
    private void sendDeviceOTARequireAdvertise(String deviceId, int devicetype) {
        if (deviceId == null || deviceId.length() != 8) {
            return;
        }

        if (isUARTMode) {
            commandForOTA(deviceId, devicetype);
            return;
        }

        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }
        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        commandForOTA(deviceId, devicetype);
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * resetState is passed to commandForFactoryResetForDevice along with the 8-character id.
     */
    private void resetDeviceAdvertise(String deviceId, int resetState) {
        if (deviceId == null || deviceId.length() != 8) {
            return;
        }

        if (isUARTMode) {
            commandForFactoryResetForDevice(deviceId, resetState);
            return;
        }

        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }
        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        commandForFactoryResetForDevice(deviceId, resetState);
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * deviceId is not checked here; it is passed to commandForResetPowerOn unchanged.
     */
    private void resetPowerOnAdvertise(String deviceId, float[] resetState) {
        if (isUARTMode) {
            commandForResetPowerOn(deviceId, resetState);
            return;
        }

        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }

        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        commandForResetPowerOn(deviceId, resetState);
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * Accepts a 6- or 8-character id. It builds nothing itself, so it advertises whatever s_uuid,
     * major and minor currently hold, and it always uses the advertiser regardless of isUARTMode.
     */
    private void sendCommandTo(String deviceId, Boolean withShortAddr, float[] tools, String watchWord, Date limit, int division, float categoriesType, int gatewayMapInterface, int showButton) {
        if (deviceId == null || deviceId.isEmpty() || !(deviceId.length() == 6 || deviceId.length() == 8)) {
            return;
        }

        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }

        if (this.mBTAdvertiser == null) {
            this.mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (this.mBTAdvertiser == null) {
            return;
        }

        this.mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * Takes no target id; commandForScanningAll must set s_uuid, major and minor before the
     * advertising call.
     */
    private void scanDevicesStateAdvertise() {
        if (isUARTMode) {
            commandForScanningAll();
            return;
        }

        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }

        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }

        commandForScanningAll();
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }
}
