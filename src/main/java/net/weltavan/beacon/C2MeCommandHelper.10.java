package net.weltavan.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Build;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import net.weltavan.beacon.utils.BleUtil;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class C2MeCommandHelper {

    private String deviceId = "";
    private int timeout = 200;

    private BluetoothAdapter mBTAdapter;
    private BluetoothLeAdvertiser mBTAdvertiser;
    private int[] sendData = new int[20];
    private int[] encryptData = new int[20];
    private int major = 0, minor = 0;
    private String s_uuid, majorString, minorString;
    private int android_offset = 20;

    public boolean dynamicRID = true;
    public boolean isUARTMode = false;


    private void m2TimerAdvertising(String key, Boolean android, String ownerUUID, java.util.Date date4Gauge, int letter, float min, int ch1, int ch2) {
        if (key == null || key.isEmpty() || (key.length() != 6 && key.length() != 8)) {
            return;
        }

        if (isUARTMode) {
            m2TimerToTarget(key, android, ownerUUID, date4Gauge, letter, min, ch1, ch2);
        }
        else {
            stopAdvertise();

            if (mBTAdapter == null) return;
            if (mBTAdvertiser == null)
                mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();

            if (mBTAdvertiser != null) {
                m2TimerToTarget(key, android, ownerUUID, date4Gauge, letter, min, ch1, ch2);

                mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor, (byte) 0xc5), mAdvCallback);
            }
        }
    }

    private void m2TimerToTarget(String key, boolean android, String ownerUUID, Date date4Gauge, int letter, float min, int ch1, int ch2) {
        java.util.Date cur_date = date4Gauge;
        for (int i = 0; i < 20; i++) {
            sendData[i] = 0;
            encryptData[i] = 0;
        }

        int derivedSeconds = 0;
        try {
            if (cur_date == null )
                derivedSeconds = calculatetmdft(min);
            else
                derivedSeconds = calculatetmdft(cur_date, min);
        } catch (Exception e) {
        }

        sendData[16] = (derivedSeconds & 0x0ff00000) >> 20;
        sendData[14] = (derivedSeconds & 0x000ff000) >> 12;
        sendData[12] = (derivedSeconds & 0x00000ff0) >> 4;

        if (android) {
            for (int i = 1; i <= 3; i++) {
                int idx = (3 - i) * 2;
                String keyType = key.substring(idx, idx+2);
                int data = Integer.parseInt(keyType, 16);
                sendData[17-idx] = data;
            }
        }
        else {
            for (int i = 4; i >= 1; i--) {
                int idx = (4 - i) * 2;
                String keyType = key.substring(idx, idx+2);
                int data = Integer.parseInt(keyType,16);
                sendData[11+idx] = data;
            }
        }

        sendData[19] = (ch2 & 0x0ff00) >> 8;
        sendData[10] = letter;
        sendData[9] = (ch1 & 0x0ff00) >> 8;
        sendData[8] = (ch1 & 0x000ff);
        sendData[7] = (ch2 & 0x000ff);
        sendData[6] = 0xbf;
        sendData[5] = 0x20;
        for (int i = 0; i <= 2; i++) {
            int idx = i*2;
            String keyType = ownerUUID.substring(idx, idx+2);
            int data = Integer.parseInt(keyType, 16);
            sendData[4-i] = data;
        }
        sendData[1] = sendData[2];
        sendData[2] = (derivedSeconds & 0x0000000f) | 0x20;

        int seed = ThreadLocalRandom.current().nextInt(0, 32);
        int[] ccks_array = new int[18];
        ccks_array[0] = sendData[19];
        for(int i = 1; i < 18; i++ )
            ccks_array[i] = sendData[18-i];
        sendData[18] = generateccks( seed, ccks_array, 18);
        sendData[0] = generatercccr( seed, 0 );
        String seedstr = this.getrmser( seed );
        encryptCommandBy( seedstr );

        s_uuid = String.format("%s-%s-%s-%s-%s", String.format("%02X%02X%02X%02X",encryptData[19],encryptData[18],encryptData[17],encryptData[16]),
                String.format("%02X%02X",encryptData[15],encryptData[14]),
                String.format("%02X%02X",encryptData[13],encryptData[12]),
                String.format("%02X%02X",encryptData[11],encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",encryptData[9],encryptData[8],encryptData[7],encryptData[6],encryptData[5],encryptData[4]));

        major = encryptData[3]<<8|encryptData[2];
        minor = (encryptData[1] << 8) | encryptData[0];
        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    private void m2UnlockForDevice(String deviceId1, String EndUserName, float min, byte action) {
        deviceId = deviceId1;

        for (int i = 0; i < 20; i++) {
            sendData[i] = 0xff;
            encryptData[i] = 0;
        }

        int derivedSeconds = 0;
        try {
            derivedSeconds = calculatetmdft(min);
        } catch (Exception e) {
        }

        sendData[5] = action;
        sendData[19] = 0x88;
        int idx = 0;
        for (int i = 4; i >= 1; i--) {
            idx = (4 - i) *2;
            String keyType = deviceId.substring(idx, idx+2);
            int data = Integer.parseInt(keyType,16);
            sendData[11+idx] = data;
        }
        sendData[19]  =sendData[17];

        sendData[16] = (derivedSeconds & 0x0ff00000) >> 20;
        sendData[14] = (derivedSeconds & 0x000ff000) >> 12;
        sendData[12] = (derivedSeconds & 0x00000ff0) >> 4;
        sendData[2] = (derivedSeconds & 0x0000000f) | 0x20;
        sendData[6] = 0xbf;

        int[] ids = {1, 3, 4};
        if ( dynamicRID == true ) {
            int min_value = 0;
            int max_value = 192;

            Random rand = new Random();
            for (int i = 0; i <= 2; i++) {
                int data = rand.nextInt(max_value - min_value) + min_value;
                sendData[ids[i]] = data;
            }
        }
        else if (EndUserName.length() == 6) {
            for (int i = 3; i >= 1; i--) {
                idx = (3 - i) *2;
                String keyType = EndUserName.substring(idx, idx+2);
                int data = Integer.parseInt(keyType,16);
                sendData[ids[i-1]] = data;
            }
        }
        else {
            Date cur_date = new Date();

            // Year
            sendData[4] = getYearFrom(cur_date);
            int cur_month = getMonthFrom(cur_date);

            // Month
            int extra_month = cur_month + android_offset;
            sendData[3] = extra_month;

            //Date
            sendData[1] = getDayFrom(cur_date);
        }

        int seed = ThreadLocalRandom.current().nextInt(0, 32);
        int[] ccks_array = new int[18];
        ccks_array[0] = sendData[19];
        for(int i = 1; i < 18; i++)
            ccks_array[i] = sendData[18-i];
        sendData[18] = generateccks( seed, ccks_array, 18);
        sendData[0] = generatercccr( seed, 0 );
        String seedstr = this.getrmser( seed );
        encryptCommandBy( seedstr );

        s_uuid = String.format("%s-%s-%s-%s-%s", String.format("%02X%02X%02X%02X",encryptData[19],encryptData[18],encryptData[17],encryptData[16]),
                String.format("%02X%02X",encryptData[15],encryptData[14]),
                String.format("%02X%02X",encryptData[13],encryptData[12]),
                String.format("%02X%02X",encryptData[11],encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",encryptData[9],encryptData[8],encryptData[7],encryptData[6],encryptData[5],encryptData[4]));

        major = encryptData[3]<<8|encryptData[2];
        minor = (encryptData[1] << 8) | encryptData[0];
        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    private void m3CommandAdvertising(String key, float[] dataToTransfer, Date date4Gauge, int[] moc, int[] order, int sourceAddress, int destAddress) {
        if (key == null || key.isEmpty() || (key.length() != 6 && key.length() != 8)) {
            return;
        }

        if (isUARTMode) {
            m3CommandToTarget(key, dataToTransfer, date4Gauge, moc, order, sourceAddress, destAddress);
        }
        else {
            stopAdvertise();

            if (mBTAdapter == null) return;
            if (mBTAdvertiser == null)
                mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();

            if (mBTAdvertiser != null) {
                m3CommandToTarget(key, dataToTransfer, date4Gauge, moc, order, sourceAddress, destAddress);

                mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor, (byte) 0xc5), mAdvCallback);
            }
        }
    }

    private void m3CommandToTarget(String key, float[] dataToTransfer, Date date4Gauge, int[] moc, int[] order, int sourceAddress, int destAddress) {
        for (int i = 0; i < 20; i++) {
            sendData[i] = 0;
            encryptData[i] = 0;
        }

        float d1 = dataToTransfer[0];
        float d2 = dataToTransfer[1];
        float d3 = dataToTransfer[2];
        float d4 = dataToTransfer[3];

        int c1 = convertFloatToInt( d1 );
        int c2 = convertFloatToInt( d2 );
        int c3 = convertFloatToInt( d3 );
        int c4 = convertFloatToInt( d4 );

        sendData[10] = c1;
        sendData[9] = c2;
        sendData[8] = c3;
        sendData[7] = c4;

        int derivedSeconds = 0;
        try {
            if ( date4Gauge == null )
                derivedSeconds = calculatetmdft(1.0f);
            else
                derivedSeconds = calculatetmdft(date4Gauge, 1.0f);
        } catch (Exception e) {
        }

        sendData[16] = (derivedSeconds & 0x0ff00000) >> 20;
        sendData[14] = (derivedSeconds & 0x000ff000) >> 12;
        sendData[12] = (derivedSeconds & 0x00000ff0) >> 4;

        int idx = 0;
        for (int i = 4; i >= 1; i--) {
            idx = (4 - i) * 2;
            String keyType = key.substring(idx, idx+2);
            int data = Integer.parseInt(keyType,16);
            sendData[11+idx] = data;
        }

        sendData[6] = (0x01f & destAddress) | ( (0x07 & sourceAddress)<<5);
        if ( moc != null ) {
            sendData[5] = (moc[0] | moc[1] | moc[2]);
        }
        if ( order != null ) {
            sendData[4] = order[0];
            sendData[3] = order[1];
            sendData[1] = order[2];
        }
        sendData[2] = (derivedSeconds & 0x0000000f) | 0x30;

        int seed = ThreadLocalRandom.current().nextInt(0, 32);
        int[] ccks_array = new int[18];
        ccks_array[0] = sendData[19];
        for(int i = 1; i < 18; i++)
            ccks_array[i] = sendData[18-i];
        sendData[18] = generateccks( seed, ccks_array, 18);
        sendData[0] = generatercccr( seed, 0 );
        String seedstr = this.getrmser( seed );
        encryptCommandBy( seedstr );

        s_uuid = String.format("%s-%s-%s-%s-%s", String.format("%02X%02X%02X%02X",encryptData[19],encryptData[18],encryptData[17],encryptData[16]),
                String.format("%02X%02X",encryptData[15],encryptData[14]),
                String.format("%02X%02X",encryptData[13],encryptData[12]),
                String.format("%02X%02X",encryptData[11],encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",encryptData[9],encryptData[8],encryptData[7],encryptData[6],encryptData[5],encryptData[4]));

        major = encryptData[3]<<8|encryptData[2];
        minor = (encryptData[1] << 8) | encryptData[0];
        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    private void moCommandForDevice(String deviceId1, int length, int opcode) {
        deviceId = deviceId1;

        for (int i = 0; i < 20; i++) {
            sendData[i] = 0xaa;
            encryptData[i] = 0xaa;
        }

        int derivedSeconds = 0;
        try {
            derivedSeconds = calculatetmdft(1.0f);
        } catch (Exception e) {
        }

        sendData[16] = (derivedSeconds & 0x0ff00000) >> 20;
        sendData[14] = (derivedSeconds & 0x000ff000) >> 12;
        sendData[12] = (derivedSeconds & 0x00000ff0) >> 4;


        sendData[10] = length >> 8;
        sendData[9] = (length & 0x000ff);
        sendData[8] = opcode;


        sendData[6] = 0xf0;
        sendData[2] = (derivedSeconds & 0x0000000f) | 0x00 ;

        int seed = ThreadLocalRandom.current().nextInt(0, 32);
        int[] ccks_array = new int[18];
        ccks_array[0] = sendData[19];
        for(int i = 1; i < 18; i++ )
            ccks_array[i] = sendData[18-i];
        sendData[18] = generateccks( seed, ccks_array, 18);
        sendData[0] = generatercccr( seed, 0 );
        String seedstr = this.getrmser( seed );
        encryptCommandBy( seedstr );

        s_uuid = String.format("%s-%s-%s-%s-%s", String.format("%02X%02X%02X%02X",encryptData[19],encryptData[18],encryptData[17],encryptData[16]),
                String.format("%02X%02X",encryptData[15],encryptData[14]),
                String.format("%02X%02X",encryptData[13],encryptData[12]),
                String.format("%02X%02X",encryptData[11],encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",encryptData[9],encryptData[8],encryptData[7],encryptData[6],encryptData[5],encryptData[4]));

        major = encryptData[3]<<8|encryptData[2];
        minor = (encryptData[1] << 8) | encryptData[0];
        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    private void moCommandForDevice(String deviceId1, int lengthHigh, int lengthMid, int lengthLow) {

        deviceId = deviceId1;

        for (int i = 0; i < 20; i++) {
            sendData[i] = 0xaa;
            encryptData[i] = 0xaa;
        }

        int derivedSeconds = 0;
        try {
            derivedSeconds = calculatetmdft(1.0f);
        } catch (Exception e) {
        }

        sendData[16] = (derivedSeconds & 0x0ff00000) >> 20;
        sendData[14] = (derivedSeconds & 0x000ff000) >> 12;
        sendData[12] = (derivedSeconds & 0x00000ff0) >> 4;


        sendData[10] = lengthHigh;
        sendData[9] = lengthMid;
        sendData[8] = lengthLow;


        sendData[6] = 0xf0;
        sendData[2] =(derivedSeconds & 0x0000000f) | 0x00 ;

        int seed = ThreadLocalRandom.current().nextInt(0, 32);
        int[] ccks_array = new int[18];
        ccks_array[0] = sendData[19];
        for(int i = 1; i < 18; i++ )
            ccks_array[i] = sendData[18-i];
        sendData[18] = generateccks( seed, ccks_array, 18);
        sendData[0] = generatercccr( seed, 0 );
        String seedstr = this.getrmser( seed );
        encryptCommandBy( seedstr );

        s_uuid = String.format("%s-%s-%s-%s-%s", String.format("%02X%02X%02X%02X",encryptData[19],encryptData[18],encryptData[17],encryptData[16]),
                String.format("%02X%02X",encryptData[15],encryptData[14]),
                String.format("%02X%02X",encryptData[13],encryptData[12]),
                String.format("%02X%02X",encryptData[11],encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",encryptData[9],encryptData[8],encryptData[7],encryptData[6],encryptData[5],encryptData[4]));

        major = encryptData[3]<<8|encryptData[2];
        minor = (encryptData[1] << 8) | encryptData[0];
        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }


    /**
     * Parse UUID from bytes. The {@code uuidBytes} can represent a 16-bit, 32-bit or 128-bit UUID,
     * but the returned UUID is always in 128-bit format.
     * Note UUID is little endian in Bluetooth.
     *
     * @param uuidBytes Byte representation of uuid.
     * @return {@link ParcelUuid} parsed from bytes.
     * @throws IllegalArgumentException If the {@code uuidBytes} cannot be parsed.
     */
    private static ParcelUuid parseUuidFrom(byte[] uuidBytes) {
        final ParcelUuid BASE_UUID = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");

        if (uuidBytes == null) {
            throw new IllegalArgumentException("uuidBytes cannot be null");
        }
        int length = uuidBytes.length;
        if (length != 2 && length != 4 && length != 16) {
            throw new IllegalArgumentException("uuidBytes length invalid - " + length);
        }

        if (length == 16) {
            ByteBuffer buf = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
            long mostSigBits = buf.getLong(8);
            long leastSigBits = buf.getLong(0);
            return new ParcelUuid(new UUID(mostSigBits, leastSigBits));
        }

        long shortUuid;
        if (length == 2) {
            shortUuid = uuidBytes[0] & 0xFF;
            shortUuid += (uuidBytes[1] & 0xFF) << 8;
        } else {
            shortUuid = uuidBytes[0] & 0xFF;
            shortUuid += (uuidBytes[1] & 0xFF) << 8;
            shortUuid += (uuidBytes[2] & 0xFF) << 16;
            shortUuid += (uuidBytes[3] & 0xFF) << 24;
        }

        long msb = BASE_UUID.getUuid().getMostSignificantBits() + (shortUuid << 32);
        long lsb = BASE_UUID.getUuid().getLeastSignificantBits();
        return new ParcelUuid(new UUID(msb, lsb));
    }

    private void removeSceneAdvertise(String deviceId1, int level) {
        if ( deviceId1 == null || deviceId1.length() != 6) {
            return;
        }

        if ( isUARTMode ) {
            commandForClearScene(deviceId1, level);
        }
        else {
            stopAdvertise();

            if (mBTAdapter == null) return;
            if (mBTAdvertiser == null)
                mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();

            if (mBTAdvertiser != null) {
                commandForClearScene(deviceId1, level);

                mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor, (byte) 0xc5), mAdvCallback);
            }
        }
    }

    private void resetCommand() {
        for (int i = 0; i < 20; i++) {
            sendData[i] = 255;
            encryptData[i] = 0;
        }
    }
}
