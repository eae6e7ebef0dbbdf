package net.weltavan.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import java.util.Date;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.weltavan.beacon.logging.LogManager;
import net.weltavan.beacon.utils.BleUtil;

/**
 * Encodes device commands into advertising data and decodes received data.
 * The public entry points either send the request at once in UART mode or
 * stop, schedule and restart advertising.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class C2MeCommandHelper{
    private String s_uuid;
    private String majorString;
    private String minorString;
    private String deviceId = "";

    private int []  sendData = new int[20];
    private int []  encryptData = new int[20];
    private int major = 0;
    private int minor = 0;

    // Builds the unlock frame, encrypts it and derives the iBeacon UUID, major and minor from it.
    private void unlockCommandToTarget(String routerId, String rid, Date startTime, float isSystemTime) {
        int phoneId = 0;
        for(int b=0; b<20; b++){
            sendData[b] = 0;
            encryptData[b] = 0;
        }
        sendData[19] = 0xAA;
        sendData[10] = 0xAA;
        sendData[9] = 0xAA;
        sendData[8] = 0xAA;
        sendData[7] = 0xAA;

        int timeInt = 0;
        try {

            if(startTime == null){
                timeInt = calculatetmdft(isSystemTime);
            }else{
                timeInt = calculatetmdft(startTime, isSystemTime);
            }

        } catch (Exception e) {
        }

        sendData[16] = ((timeInt & 0xff00000) >> 20) ;
        sendData[14] = ((timeInt & 0xff000) >> 12) ;
        sendData[12] = ((timeInt & 0xff0) >> 4) ;

        for (int i = 4; i >= 1; i--) {
            int n = (4 - i) * 2;
            phoneId = Integer.parseInt(routerId.substring(n, n + 2), 16);
            sendData[((4-i)*2) + 11] = phoneId;
        }
        sendData[6] = 0xBF;
        sendData[5] = 1;

        if(dynamicRID) {
            int []rDByte = {1,3,4};
            for (int i = 0; i <= 2; i++) {
                int b = new Random().nextInt(256);
                sendData[rDByte[i]] = b;
            }
        } else {
            for (int i = 0; i <= 2; i++) {
                int n = i * 2;
                phoneId = Integer.parseInt(rid.substring(n, n + 2), 16);
                sendData[4-i] = phoneId;
            }
            sendData[1] = sendData[2];
        }

        sendData[2] = 0x20 | (timeInt & 0x000f);

        int networkKey = ThreadLocalRandom.current().nextInt(0, 32);
        int [] channelBytes = new int[18];
        channelBytes[0] = (sendData[19]);
        for(int j=1; j<18; j++){
            channelBytes[j] = sendData[18-j];
        }

        sendData[18] = generateccks(networkKey, channelBytes, 18);
        sendData[0] = generatercccr(networkKey, 0x00);

        encryptCommandBy(getrmser(networkKey));

        s_uuid = String.format("%s-%s-%s-%s-%s",
                String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16]),
                String.format("%02X%02X", encryptData[15], encryptData[14]),
                String.format("%02X%02X", encryptData[13], encryptData[12]),
                String.format("%02X%02X", encryptData[11], encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X", encryptData[9], encryptData[8], encryptData[7], encryptData[6], encryptData[5], encryptData[4])
        );

        major = (encryptData[3] << 8) | encryptData[2];
        minor = (encryptData[1] << 8) | encryptData[0];

        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    // Byte 18 holds the sum modulo (key + 1) in its upper bits and the CRC bit count modulo 7 in its lower bits.
    private Boolean verifyCheckSum(int []receiverData, int networkKey){
        int addSum = 0;
        int orSum = 0;

        for(int i=1; i<18; i++){
            addSum += receiverData[i];
            orSum += getCRCBits(receiverData[i]);
        }

        addSum += receiverData[19];
        orSum += getCRCBits(receiverData[19]);

        orSum %= 7;
        addSum %= networkKey+1;
        addSum <<= 3;


        if((orSum |addSum) == receiverData[18]){
            return true;
        }

        return false;
    }

    private void unlockDeviceAdvertise(String rd, String rid, float vc, byte canDetect) {
        if(rd == null || rd.length() != 8) {
            return;
        }

        if(isUARTMode){
            m2UnlockForDevice(rd, rid, vc, canDetect);
            return;
        }

        stopAdvertise();

        if (mBTAdapter == null) {
            return;
        }

        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }

        if (mBTAdvertiser != null) {

            m2UnlockForDevice(rd, rid, vc, canDetect);

            AdvertiseData data = BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short)minor, (byte) 0xc5);

            mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), data, mAdvCallback);
        }
        return;
    }

    //公开控制方法 sceneId
    public void addDeviceToScene(String sceneId, String deleteId, float[] devices) {
        if(deleteId == null || deleteId.length() != 8){
            return;
        }
        if(sceneId == null || sceneId.length() != 6){
            return;
        }

        if(isUARTMode) {
            createGroupAdvertise(deviceId, sceneId, devices);
            return;
        }

        stopAdvertise();

        deviceId = deleteId;
        handler.removeCallbacks(timedTask);

        createGroupAdvertise(deviceId, sceneId, devices);

        cnt = 0;
        handler.post(timedTask);
    }

    public void addDeviceToScene(String sceneId, String deleteId, float[] devices, int number) {
        if(deleteId == null || deleteId.length() != 8){
            return;
        }
        if(sceneId == null || sceneId.length() != 6){
            return;
        }

        if(isUARTMode) {
            if(number >= 3) {
                createGroupAdvertise(deviceId, sceneId, devices);
            } else {
                createGroupAdvertise(deviceId, sceneId, devices, number);
            }
            return;
        }

        stopAdvertise();

        deviceId = deleteId;
        handler.removeCallbacks(timedTask);

        if(number >= 3) {
            createGroupAdvertise(deviceId, sceneId, devices);
        } else {
            createGroupAdvertise(deviceId, sceneId, devices, number);
        }

        cnt = 0;
        handler.post(timedTask);
    }

    public void clearSceneFromDevice(String sceneId, String deleteId, int number) {
        if(deleteId == null || deleteId.length() != 8){
            return;
        }
        if(sceneId == null || sceneId.length() != 6){
            return;
        }

        if(isUARTMode) {
            clearSceneAdvertise(sceneId, deleteId, number);
            return;
        }

        stopAdvertise();

        deviceId = deleteId;
        handler.removeCallbacks(timedTask);

        clearSceneAdvertise(sceneId, deleteId, number);

        cnt = 0;
        handler.post(timedTask);
    }

    public void deactivateScene(String routerId, String rid, int number) {

        if(routerId == null || routerId.length() != 6){
            return;
        }

        if(isUARTMode) {
            turnOffSceneAdvertise(routerId, rid, number, 0.1F, 3);
            return;
        }

        stopAdvertise();

        handler.removeCallbacks(timedTask);

        turnOffSceneAdvertise(routerId, rid, number, 0.1F, 3);

        cnt = 0;
        handler.post(timedTask);
    }

    public void activateScene(String routerId, String rid, int time) {
        if(routerId == null || routerId.length() != 6){
            return;
        }

        if(isUARTMode) {
            turnOnSceneAdvertise(routerId, rid, time, 0.1F, 3);
            return;
        }

        stopAdvertise();
        handler.removeCallbacks(timedTask);
        turnOnSceneAdvertise(routerId, rid, time, 0.1F, 3);
        cnt = 0;

        handler.post(timedTask);
    }

    public void clearTimer(String deviceId) {

        if(deviceId == null || deviceId.length() != 8){
            return;
        }

        if(isUARTMode) {
            m12CommandToTarget(deviceId, new int[]{0,0,0}, new float[]{0, 0, 0, 0});
            return;
        }

        stopAdvertise();

        handler.removeCallbacks(timedTask);

        m12CommandToTarget(deviceId, new int[]{0,0,0}, new float[]{0, 0, 0, 0});

        cnt = 0;
        handler.post(timedTask);
    }

    public void lock(String deviceId, String rid, Date t, float v) {

        if(deviceId == null || deviceId.length() != 8){
            return;
        }

        if(isUARTMode) {
            lockCommandAdvertising(deviceId, rid, t, v);
            return;
        }

        stopAdvertise();
        handler.removeCallbacks(timedTask);
        lockCommandAdvertising(deviceId, rid, t, v);
        cnt = 0;
        handler.post(timedTask);
    }

    public void checkState(String deviceId, int number) {

        if(deviceId == null || deviceId.length() != 8){
            return;
        }

        if(isUARTMode) {
            checkDeviceStateAdvertise(this.deviceId, number);
            return;
        }

        stopAdvertise();

        this.deviceId = deviceId;
        handler.removeCallbacks(timedTask);

        checkDeviceStateAdvertise(this.deviceId, number);

        cnt = 0;
        handler.post(timedTask);
    }

    public void clearAllScenesInDevice(String deviceId, int number) {

        if(deviceId == null || deviceId.length() != 8){
            return;
        }

        if(isUARTMode) {
            clearAllScenesAdvertise(deviceId, number);
            return;
        }

        stopAdvertise();

        this.deviceId = deviceId;
        handler.removeCallbacks(timedTask);

        clearAllScenesAdvertise(deviceId, number);

        cnt = 0;
        handler.post(timedTask);
    }

    public void clearSceneInDevice(String sceneId, String deviceId, int number) {

        if(deviceId == null || deviceId.length() != 8){
            return;
        }
        if(sceneId == null || sceneId.length() != 6){
            return;
        }

        if(isUARTMode) {
            clearSceneAdvertise(sceneId, deviceId, number);
            return;
        }

        stopAdvertise();

        this.deviceId = deviceId;
        handler.removeCallbacks(timedTask);

        clearSceneAdvertise(sceneId, deviceId, number);

        cnt = 0;
        handler.post(timedTask);
    }

    public void checkFeedback(String deviceId, int number) {

        if(deviceId == null || deviceId.length() != 8){
            return;
        }

        if(isUARTMode) {
            checkDeviceFeedbackAdvertise(this.deviceId, number);
            return;
        }

        stopAdvertise();

        this.deviceId = deviceId;
        handler.removeCallbacks(timedTask);

        checkDeviceFeedbackAdvertise(this.deviceId, number);

        cnt = 0;
        handler.post(timedTask);
    }

    public void checkDeviceState(String rd, int number) {

        if(rd == null || rd.length() != 8){
            return;
        }

        if(isUARTMode) {
            checkDeviceStateAdvertise(deviceId, number);
            return;
        }

        stopAdvertise();

        this.deviceId = rd;
        handler.removeCallbacks(timedTask);

        checkDeviceStateAdvertise(deviceId, number);

        cnt = 0;
        handler.post(timedTask);
    }

    public void scanAllDevices() {

        if(isUARTMode) {
            scanDevicesStateAdvertise();
            return;
        }

        stopAdvertise();
        handler.removeCallbacks(timedTask);
        scanDevicesStateAdvertise();

        cnt = 0;
        handler.post(timedTask);
    }

    public void createGroup(String groupId, String router, int timeOut, Boolean enable) {

        if(router == null || router.length() != 8){
            return;
        }

        if(groupId == null || groupId.length() != 6){
            return;
        }

        if(isUARTMode) {
            createSceneAdvertise(deviceId, groupId, timeOut, enable);
            return;
        }

        stopAdvertise();

        deviceId = router;
        handler.removeCallbacks(timedTask);

        createSceneAdvertise(deviceId, groupId, timeOut, enable);

        cnt = 0;
        handler.post(timedTask);
    }

    public String decodeDevice(UUID uuid, int majorValue, int minorValue) {
        int [] uuidBytes = getBytesFromUUID(uuid, majorValue, minorValue);
        int lastByte = uuidBytes[19];
        int networkKey = (lastByte & 0xf8) >> 3;
        int checkSum = getCheckSum(networkKey);
        String result = "";

        if(checkSum != (lastByte & 0x06) >> 1){
            return result;
        }

        int [] reversed = new int[20];
        int [] decoded = new int[20];
        int [] raw = new int[20];
        for(int i=0; i<20; i++){
            reversed[i] = 0;
            decoded[i] = 0;
            raw[i] = uuidBytes[i];
        }
        for(int i=0; i<20; i++){
            reversed[i] = raw[19-i];
        }

        int [] plain = decrypt(reversed, getRandomizedString(networkKey));
        if(verifyCheckSum(plain, networkKey)){
            result = "C2ME:";
            for(int i=0; i<20; i++){
                decoded[i] = plain[19-i];
                result = result + String.format("%02X", plain[i]);
            }
        }
        return result;
    }

    public String decodeDeviceData(int [] data) {
        if(data == null || data.length != 18){
            return null;
        }

        int [] copy = new int[18];
        for(int i=0; i<18; i++){
            copy[i] = data[i];
        }
        return decodeRxData(copy);
    }

    // Derandomizes the payload; returns it as hex only when the sum and xor checks match.
    public String decodeEddystoneData(int [] data) {
        StringBuilder builder = new StringBuilder("");
        if(data == null || data.length != 18){
            return null;
        }

        int [] plain = new int[18];
        for(int i=0; i<18; i++){
            plain[i] = 0;
        }

        String key = getrmser(data[16] & 0x1f);
        plain[17] = getRandomizerByte(18, key) ^ data[17];

        int addSum = 0;
        int xorSum = 0;
        for(int i=0; i<16; i++){
            addSum += data[i];
            plain[i] = getRandomizerByte(i + 1, key) ^ data[i];
            xorSum ^= plain[i];
        }

        if((addSum + data[16]) % 256 == plain[17] && xorSum == data[16]){
            for(int i=0; i<18; i++){
                builder.append(String.format("%02x", plain[i]));
                builder.append(" ");
            }
        }
        return builder.toString();
    }

    public String decodeReceiverData(int [] data) {
        if(data == null || data.length != 18){
            return null;
        }

        int [] copy = new int[18];
        for(int i=0; i<18; i++){
            copy[i] = data[i];
        }
        return decodeEddystoneData(copy);
    }

    public String decodeSensorData(int [] data) {
        if(data == null || data.length != 18){
            return null;
        }

        int [] copy = new int[18];
        for(int i=0; i<18; i++){
            copy[i] = data[i];
        }
        return decodeEddystoneData(copy);
    }

    public int[] getEncrypedCommand() {
        return encryptData;
    }

    public void enableLockSchedule(String rd, float[] times) {

        if(rd == null || rd.length() != 8){
            return;
        }

        if(isUARTMode) {
            lockM3CommandAdvertising(rd, times, true);
            return;
        }

        stopAdvertise();

        handler.removeCallbacks(timedTask);

        lockM3CommandAdvertising(rd, times, true);
        cnt = 0;
        handler.post(timedTask);
    }

    public void disableLockSchedule(String rd, float[] times) {

        if(rd == null || rd.length() != 8){
            return;
        }

        if(isUARTMode) {
            lockM3CommandAdvertising(rd, times, false);
            return;
        }
        stopAdvertise();

        handler.removeCallbacks(timedTask);

        lockM3CommandAdvertising(rd, times, false);
        cnt = 0;
        handler.post(timedTask);
    }

    public void enableAutoLock(String rd, float[] vcs, int vc2) {

        if(rd == null || rd.length() != 8){
            return;
        }

        if(isUARTMode) {
            lockCommandAdvertising(rd, vcs, vc2);
            return;
        }

        stopAdvertise();
        handler.removeCallbacks(timedTask);
        lockCommandAdvertising(rd, vcs, vc2);
        cnt = 0;
        handler.post(timedTask);
    }

    public void calibrateCurtain(String deviceId, Boolean s, String activeId, Date time, float vc) {

        if(deviceId == null || (deviceId.length() != 6 && deviceId.length()!=8)){
            return;
        }

        if(isUARTMode) {
            m2CommandAdvertising(deviceId, s, null, activeId, time, vc, 0, 5, (s ? 0xA3 : 0xA2));
            return;
        }

        stopAdvertise();
        handler.removeCallbacks(timedTask);
        m2CommandAdvertising(deviceId, s, null, activeId, time, vc, 0, 5, (s ? 0xA3 : 0xA2));
        cnt = 0;
        handler.post(timedTask);
    }

    public void removeScene(String sceneId, int timeOut) {

        if(sceneId == null || sceneId.length() != 6){
            return;
        }

        if(isUARTMode) {
            removeSceneAdvertise(sceneId, timeOut);
            return;
        }

        stopAdvertise();

        handler.removeCallbacks(timedTask);

        removeSceneAdvertise(sceneId, timeOut);

        cnt = 0;
        handler.post(timedTask);
    }

    public void sendCommandToDevice(String deviceId, float[] value, int command) {
        sendCommandToDevice(deviceId, value, 0, 16, command);
    }

    public void sendCommandToDevice(String deviceId, float[] value, int number, float radix, int command){

        if(deviceId == null || deviceId.length() != 8){
            return;
        }

        if(isUARTMode) {
            startIBeaconAdvertise(this.deviceId, value, number, radix, command);
            return;
        }

        stopAdvertise();

        this.deviceId = deviceId;

        handler.removeCallbacks(timedTask);

        startIBeaconAdvertise(this.deviceId, value, number, radix, command);

        cnt = 0;
        handler.post(timedTask);
    }

    public void send(byte []dt) {

        if(dt == null || dt.length != 20){
            return;
        }

        if(isUARTMode) {
            startCommandAdvertise(dt);
            return;
        }

        stopAdvertise();

        handler.removeCallbacks(timedTask);

        startCommandAdvertise(dt);

        cnt = 0;
        handler.post(timedTask);
    }

    public void resetDeviceWith(String deviceId, int number) {

        if(deviceId == null || deviceId.length() != 8){
            return;
        }

        if(isUARTMode) {
            resetDeviceAdvertise(this.deviceId, number);
            return;
        }

        stopAdvertise();

        this.deviceId = deviceId;
        handler.removeCallbacks(timedTask);

        resetDeviceAdvertise(this.deviceId, number);

        cnt = 0;
        handler.post(timedTask);
    }

    public void sendCommandToReceiver(String deviceId, String senderId, int ms, int sensorType, int threshold, boolean aboveBelow, boolean usGbZz) {
        if(deviceId == null || deviceId.length() != 8){
            return;
        }

        if(senderId == null || senderId.length() != 8){
            return;
        }

        if(isUARTMode) {
            startReceiverCommandAdvertise(deviceId, senderId, ms, sensorType, threshold, aboveBelow, usGbZz);
            return;
        }

        stopAdvertise();

        handler.removeCallbacks(timedTask);

        startReceiverCommandAdvertise(deviceId, senderId, ms, sensorType, threshold, aboveBelow, usGbZz);

        cnt = 0;
        handler.post(timedTask);
    }
    public void reset(String deviceId, float [] currentTime) {

        if(deviceId == null || deviceId.length() != 8){
            return;
        }

        if(currentTime == null || currentTime.length != 4){
            return;
        }

        if(isUARTMode) {
            resetPowerOnAdvertise(this.deviceId, currentTime);
            return;
        }

        stopAdvertise();

        this.deviceId = deviceId;
        handler.removeCallbacks(timedTask);

        resetPowerOnAdvertise(this.deviceId, currentTime);

        cnt = 0;
        handler.post(timedTask);
    }

    public void sendCommandToDevice(String deviceId, float[] value, int state, int command) {
        if(deviceId == null || deviceId.length() != 8){
            return;
        }

        if(isUARTMode) {
            startIBeaconAdvertise(this.deviceId, value, state, command);
            return;
        }

        stopAdvertise();

        this.deviceId = deviceId;
        handler.removeCallbacks(timedTask);

        startIBeaconAdvertise(this.deviceId, value, state, command);

        cnt = 0;
        handler.post(timedTask);
    }

    protected Handler handler = new Handler();

    protected boolean checkConditions(Context context) {
        if (!BleUtil.isBLESupported(context)) {
            LogManager.d("c2me_beacon", "BLE Not Supported.  ");
            return false;
        }

        BluetoothManager manager = BleUtil.getManager(context);
        if (manager != null) {
            mBTAdapter = manager.getAdapter();

            if (!mBTAdapter.isEnabled()) {
                // Bluetooth is not enabled.
                LogManager.d("c2me_beacon", "Please enalbe your bluetooth.");
                return false;
            }
        }

        if(mBTAdapter.isEnabled() && !mBTAdapter.isMultipleAdvertisementSupported()) {
            LogManager.d("c2me_beacon", "Bluetooth Advertise Unavailable.");
            return false;
        }

        if ( mBTAdapter == null || !mBTAdapter.isEnabled()) {
            LogManager.d("c2me_beacon", "Bluetooth Unavailable.");
            return false;
        }

        return true;
    }

    private BluetoothLeAdvertiser mBTAdvertiser;
    public boolean dynamicRID = true;
    private int timeout = 200;
    public boolean isUARTMode = false;
    protected int cnt = 0;
    private BluetoothAdapter mBTAdapter;
}
