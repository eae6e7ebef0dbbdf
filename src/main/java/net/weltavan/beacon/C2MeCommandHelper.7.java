package net.weltavan.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import java.util.Date;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import net.weltavan.beacon.utils.BleUtil;

@TargetApi(21)
public class C2MeCommandHelper {

    private String majorString;
    private String minorString;
    private String s_uuid;
    private int timeout = 200;
    private int[] sendData = new int[20];
    private int[] encryptData = new int[20];
    private int major = 0;
    private int minor = 0;
    public boolean dynamicRID = true;
    public boolean isUARTMode = false;
    private BluetoothAdapter mBTAdapter;
    private BluetoothLeAdvertiser mBTAdvertiser;

    private void lockCommandAdvertising(final String lockerID, float[] flags, final int validityDays) {

        if(lockerID == null || lockerID.length() != 8)
            return;

        if(isUARTMode) {
            lockAutoEnableCommandToTarget(lockerID, flags, validityDays);
        } else {
            stopAdvertise();

            if (mBTAdapter == null)
                return;

            if (mBTAdvertiser == null) {
                mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
            }

            if (mBTAdvertiser == null)
                return;

            lockAutoEnableCommandToTarget(lockerID, flags, validityDays);
            mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor, (byte) 0xC5), mAdvCallback);
        }
    }

    private void lockToggleCommandAdvertising(final String lockerID, float[] flags) {

        if(lockerID == null || lockerID.length() != 8)
            return;

        if(isUARTMode) {
            toggleCommandToLock(lockerID, flags);
        } else {
            stopAdvertise();

            if (mBTAdapter == null)
                return;

            if (mBTAdvertiser == null) {
                mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
            }

            if (mBTAdvertiser == null)
                return;

            toggleCommandToLock(lockerID, flags);
            mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor, (byte) 0xC5), mAdvCallback);
        }
    }

    private void lockM3CommandAdvertising(final String lockerID, float[] flags, boolean weekly) {

        if(lockerID == null || lockerID.length() != 8)
            return;

        if(isUARTMode) {
            lockScheduleCommandToTarget(lockerID, flags, weekly);
        } else {
            stopAdvertise();

            if (mBTAdapter == null)
                return;

            if (mBTAdvertiser == null) {
                mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
            }

            if (mBTAdvertiser == null)
                return;

            lockScheduleCommandToTarget(lockerID, flags, weekly);
            mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor, (byte) 0xC5), mAdvCallback);
        }
    }

    private void lockCommandToTarget(String lockerID, String rolling_id, Date expirationDate, float validityDays) {

        int i = 0, j;
        int t = 0;
        int cntD = 0;

        for (int k = 0; k < 20; k++) {
            sendData[k] = 0;
            encryptData[k] = 0;
        }

        sendData[19] = 0xAA;
        sendData[10] = 0xAA;
        sendData[9] = 0xAA;
        sendData[8] = 0xAA;
        sendData[7] = 0xAA;

        // time difference for the expiration date
        try {
            if(expirationDate == null)
                t = calculatetmdft(validityDays);
            else
                t = calculatetmdft(expirationDate, validityDays);

        } catch (Exception e) {
        }

        sendData[16] = ((t & 0xFF00000) >> 20);
        sendData[14] = ((t & 0xFF000) >> 12);
        sendData[12] = ((t & 0xFF0) >> 4);

        for (j = 4; j >= 1; j--) {
            cntD = (4 - j) * 2;
            sendData[11 + (cntD)] = Integer
                    .parseInt(lockerID.substring(cntD, cntD + 2), 16);
        }
        sendData[6] = 0xBF;
        sendData[5] = 0X00;

        if(this.dynamicRID){
            int[] cntR = {1, 3, 4};
            for (j = 0; j <= 2; j++) {
                Random r = new Random();
                int Result = r.nextInt(256);
                sendData[cntR[j]] = Result;
            }
        } else {
            for (j = 0; j <= 2; j++) {
                cntD = (j) * 2;
                sendData[4-j] = Integer.parseInt(rolling_id.substring(cntD, cntD + 2), 16);
            }
            sendData[1] = sendData[2];
        }

        sendData[2] = 0x20 | (t & 0xF);

        int rd = ThreadLocalRandom.current().nextInt(0, 31 + 1);
        int[] vBuffer = new int[18];
        vBuffer[0] = sendData[19];

        for (i = 1; i < 18; i++) {
            vBuffer[i] = sendData[18 - i];
        }

        sendData[18] = generateccks(rd, vBuffer, 18);
        sendData[0] = generatercccr(rd, 0);

        encryptCommandBy(getrmser(rd));

        // generated UUID
        s_uuid = String.format("%s-%s-%s-%s-%s"
                , String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16])
                , String.format("%02X%02X", encryptData[15], encryptData[14])
                , String.format("%02X%02X", encryptData[13], encryptData[12])
                , String.format("%02X%02X", encryptData[11], encryptData[10])
                , String.format("%02X%02X%02X%02X%02X%02X", encryptData[9], encryptData[8], encryptData[7], encryptData[6], encryptData[5], encryptData[4])
        );

        // generated major and minor
        major = ((encryptData[3] << 8) | encryptData[2]);
        minor = ((encryptData[1] << 8) | encryptData[0]);

        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    private void lockScheduleCommandToTarget(String lockerID, float[] flags, boolean weekly) {

        int i = 0, j;
        int t;
        int cntD;

        for (int k = 0; k < 20; k++) {
            sendData[k] = 0;
            encryptData[k] = 0;
        }

        // Timer bytes
        sendData[10] = convertFloatToInt(flags[0]);
        sendData[9] = convertFloatToInt(flags[1]);
        sendData[8] = convertFloatToInt(flags[2]);
        sendData[7] = convertFloatToInt(flags[3]);

        // current time difference
        try {
            t = calculatetmdft();
        } catch (Exception e) {
            t = 0;
        }

        sendData[16] = ((t & 0xFF00000) >> 20);
        sendData[14] = ((t & 0xFF000) >> 12);
        sendData[12] = ((t & 0xFF0) >> 4);

        for (j = 4; j >= 1; j--) {
            cntD = (4 - j) * 2;
            sendData[11 + (cntD)] = Integer
                    .parseInt(lockerID.substring(cntD, cntD + 2), 16);
        }

        sendData[19] = sendData[17];

        sendData[6] = weekly ? 0x80 : 0xA0;

        sendData[2] = 0x30 | (t & 0xF);

        int rd = ThreadLocalRandom.current().nextInt(0, 31 + 1);
        int[] vBuffer = new int[18];
        vBuffer[0] = sendData[19];

        for (i = 1; i < 18; i++) {
            vBuffer[i] = sendData[18 - i];
        }

        sendData[18] = generateccks(rd, vBuffer, 18);
        sendData[0] = generatercccr(rd, 0);

        encryptCommandBy(getrmser(rd));

        // generated UUID
        s_uuid = String.format("%s-%s-%s-%s-%s"
                , String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16])
                , String.format("%02X%02X", encryptData[15], encryptData[14])
                , String.format("%02X%02X", encryptData[13], encryptData[12])
                , String.format("%02X%02X", encryptData[11], encryptData[10])
                , String.format("%02X%02X%02X%02X%02X%02X", encryptData[9], encryptData[8], encryptData[7], encryptData[6], encryptData[5], encryptData[4])
        );

        // generated major and minor
        major = ((encryptData[3] << 8) | encryptData[2]);
        minor = ((encryptData[1] << 8) | encryptData[0]);

        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    private void m12CommandAdvertising(final String lockerID, float[] flags, Date expirationDate, final int validityDays, int maxOpen) {

        if(lockerID == null || lockerID.isEmpty() || lockerID.length() != 6 && lockerID.length() != 8)
            return;

        if(isUARTMode) {
            m12CommandToTarget(lockerID, flags, expirationDate, validityDays, maxOpen);
        } else {
            stopAdvertise();

            if (mBTAdapter == null)
                return;

            if (mBTAdvertiser == null) {
                mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
            }

            if (mBTAdvertiser == null)
                return;

            m12CommandToTarget(lockerID, flags, expirationDate, validityDays, maxOpen);
            mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor, (byte) 0xC5), mAdvCallback);
        }
    }

    private void m12TimerAdvertising(final String lockerID, int[] tmB, float[] flags) {

        if(lockerID == null || lockerID.isEmpty() || lockerID.length() != 8)
            return;

        if(isUARTMode) {
            m12CommandToTarget(lockerID, tmB, flags);
        } else {
            stopAdvertise();

            if (mBTAdapter == null)
                return;

            if (mBTAdvertiser == null) {
                mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
            }

            if (mBTAdvertiser == null)
                return;

            m12CommandToTarget(lockerID, tmB, flags);
            mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor, (byte) 0xC5), mAdvCallback);
        }
    }

    private void m12CommandToTarget(String lockerID, float[] flags, Date expirationDate, int validityDays, int maxOpen) {

        int i = 0, j;
        int t = 0;
        int cntD = 0;

        for (int k = 0; k < 20; k++) {
            sendData[k] = 0;
            encryptData[k] = 0;
        }

        sendData[19] = 0X88;

        // Timer bytes
        sendData[10] = convertFloatToInt(flags[0]);
        sendData[9] = convertFloatToInt(flags[1]);
        sendData[8] = convertFloatToInt(flags[2]);
        sendData[7] = convertFloatToInt(flags[3]);

        // time difference for the expiration date
        try {
            if(expirationDate == null)
                t = calculatetmdft(1.0F);
            else
                t = calculatetmdft(expirationDate, 1.0F);

        } catch (Exception e) {
        }

        sendData[16] = ((t & 0xFF00000) >> 20);
        sendData[14] = ((t & 0xFF000) >> 12);
        sendData[12] = ((t & 0xFF0) >> 4);

        for (j = 4; j >= 1; j--) {
            cntD = (4 - j) * 2;
            sendData[11 + (cntD)] = Integer
                    .parseInt(lockerID.substring(cntD, cntD + 2), 16);
        }

        sendData[6] = ((validityDays & 0x7) << 5) | (maxOpen & 0x1F);
        sendData[2] = 0xC0 | (t & 0xF);

        int rd = ThreadLocalRandom.current().nextInt(0, 31 + 1);
        int[] vBuffer = new int[18];
        vBuffer[0] = sendData[19];

        for (i = 1; i < 18; i++) {
            vBuffer[i] = sendData[18 - i];
        }

        sendData[18] = generateccks(rd, vBuffer, 18);
        sendData[0] = generatercccr(rd, 0);

        encryptCommandBy(getrmser(rd));

        // generated UUID
        s_uuid = String.format("%s-%s-%s-%s-%s"
                , String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16])
                , String.format("%02X%02X", encryptData[15], encryptData[14])
                , String.format("%02X%02X", encryptData[13], encryptData[12])
                , String.format("%02X%02X", encryptData[11], encryptData[10])
                , String.format("%02X%02X%02X%02X%02X%02X", encryptData[9], encryptData[8], encryptData[7], encryptData[6], encryptData[5], encryptData[4])
        );

        // generated major and minor
        major = ((encryptData[3] << 8) | encryptData[2]);
        minor = ((encryptData[1] << 8) | encryptData[0]);

        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    private void m12CommandToTarget(String lockerID, int[] tmB, float[] flags) {

        int i = 0, j;
        int t = 0;
        int cntD = 0;

        for (int k = 0; k < 20; k++) {
            sendData[k] = 0;
            encryptData[k] = 0;
        }

        sendData[19] = 0X88;

        // flag nibbles
        int nibble0 = convertFloatTo0F(flags[0]);
        int nibble1 = convertFloatTo0F(flags[1]);
        int nibble2 = convertFloatTo0F(flags[2]);
        int nibble3 = convertFloatTo0F(flags[3]);

        // current time difference
        try {
            t = calculatetmdft(1.0F);

        } catch (Exception e) {
        }

        sendData[16] = ((t & 0xFF00000) >> 20);
        sendData[14] = ((t & 0xFF000) >> 12);
        sendData[12] = ((t & 0xFF0) >> 4);

        for (j = 4; j >= 1; j--) {
            cntD = (4 - j) * 2;
            sendData[11 + (cntD)] = Integer
                    .parseInt(lockerID.substring(cntD, cntD + 2), 16);
        }

        // Timer bytes
        sendData[19] = tmB[0] >> 3;
        sendData[10] = (nibble0 << 4) | (nibble1 & 0xF);
        sendData[9] = (nibble2 << 4) | (nibble3 & 0xF);
        sendData[8] = tmB[1] >> 2;
        sendData[7] = tmB[2] >> 3;

        sendData[6] = 0x31;
        sendData[5] = ((tmB[0] & 0x7) << 5) | ((tmB[1] & 0x3) << 3) | (tmB[2] & 0x7);

        sendData[2] = 0xC0 | (t & 0xF);

        int rd = ThreadLocalRandom.current().nextInt(0, 31 + 1);
        int[] vBuffer = new int[18];
        vBuffer[0] = sendData[19];

        for (i = 1; i < 18; i++) {
            vBuffer[i] = sendData[18 - i];
        }

        sendData[18] = generateccks(rd, vBuffer, 18);
        sendData[0] = generatercccr(rd, 0);

        encryptCommandBy(getrmser(rd));

        // generated UUID
        s_uuid = String.format("%s-%s-%s-%s-%s"
                , String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16])
                , String.format("%02X%02X", encryptData[15], encryptData[14])
                , String.format("%02X%02X", encryptData[13], encryptData[12])
                , String.format("%02X%02X", encryptData[11], encryptData[10])
                , String.format("%02X%02X%02X%02X%02X%02X", encryptData[9], encryptData[8], encryptData[7], encryptData[6], encryptData[5], encryptData[4])
        );

        // generated major and minor
        major = ((encryptData[3] << 8) | encryptData[2]);
        minor = ((encryptData[1] << 8) | encryptData[0]);

        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    private void m2CommandAdvertising(final String lockerID, Boolean isWeekly, float[] flags, final String rolling_id, Date expirationDate, final float validityDays, int length, int start, int offset) {

        if(lockerID == null || lockerID.isEmpty() || lockerID.length() != 6 && lockerID.length() != 8)
            return;

        if(isUARTMode) {
            m2CommandToTarget(lockerID, isWeekly, flags, rolling_id, expirationDate, validityDays, length, start, offset);
        } else {
            stopAdvertise();

            if (mBTAdapter == null)
                return;

            if (mBTAdvertiser == null) {
                mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
            }

            if (mBTAdvertiser == null)
                return;

            m2CommandToTarget(lockerID, isWeekly, flags, rolling_id, expirationDate, validityDays, length, start, offset);
            mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor, (byte) 0xC5), mAdvCallback);
        }
    }
}
