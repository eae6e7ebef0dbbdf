/*
 * Builds 20-value command frames for light devices and turns each into an iBeacon identity: a UUID
 * string plus 16-bit major and minor values. Each builder resets the shared sendData and
 * encryptData arrays, fills filler, time, device-id and mode or color slots, then sets slot 18
 * from generateccks and slot 0 from generatercccr, both keyed on one random draw. encryptCommandBy
 * runs with a seed from that same draw, and the result lands in s_uuid, major and minor. The
 * advertise methods read those fields after calling commandForGroupingDevice, so builds and
 * advertising on one instance must not overlap across threads.
 */
package net.weltavan.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import net.weltavan.beacon.utils.BleUtil;

@TargetApi(21)
public class C2MeCommandHelper {
	// 인자로 받은 장치 정보들
	private String deviceId = ""; // scene의 경우 ""
	/**
	 * Passed with true to BleUtil.createAdvSettings each time an advertisement starts.
	 */
	private int timeout = 200;

	// 실제 패킷에 담을 데이터
	// int 값으로 보낸다.
	private int[] sendData = new int[20];

	/**
	 * Zeroed at the start of every build and read only after encryptCommandBy(seed), so a build
	 * that skipped that call would emit an all-zero identity.
	 */
	private int[] encryptData = new int[20];
	/**
	 * Cast to short when advertised, so values above 32767 keep their 16-bit pattern but become
	 * negative shorts.
	 */
	private int major = 0;
	private int minor = 0;
	private String majorString;
	private String minorString;
	/**
	 * Thirty-two hex digits in 8-4-4-4-12 groups, encryptData[19] first down to [4], the layout
	 * UUID.fromString accepts.
	 */
	private String s_uuid;
	/**
	 * When true, the advertise methods build the command but never stop or start BLE advertising.
	 */
	public boolean isUARTMode = false;

	/**
	 * deviceId needs at least six hex characters, or substring or parseInt throws; mode 10 needs a
	 * color array of at least four entries. A mode other than 14, 10 or 9 leaves slots 6 to 10 at
	 * the 0x88 filler.
	 */
	private void commandForScene(String deviceId, int mode, float[] color,
										   int sBGTM_Factor)

	{

		int lightIndex[] = { 1, 3, 4 };
		int currTime10ms = 0;

		for (int i = 0; i < 20; i++) {
			sendData[i] = 0x88;
			encryptData[i] = 0;
		}

		// If the time call throws, currTime10ms stays 0, so slots 12, 14, 16 and the low nibble of
		// slot 2 become 0.
		try {
			currTime10ms = calculatetmdft();
		} catch (Exception e1) {
			// 시간 계산 실패 시 0 사용
		}

		sendData[19] = 0x88;
		for (int k = 0; k < 4; k++) {
			// Writes 0xff into slots 11, 13, 15 and 17; the even slots between them take the time
			// bytes below.
			sendData[11 + k * 2] = 0xff;
		}

		// Bits 20-27 go to slot 16, 12-19 to slot 14, 4-11 to slot 12, and bits 0-3 later to slot
		// 2. For 0x00123456 this gives 0x01, 0x23, 0x45 and 6; bits above 27 are dropped.
		sendData[16] = (currTime10ms & 0x0FF00000) >> 20;
		sendData[14] = (currTime10ms & 0x00FF000) >> 12;
		sendData[12] = (currTime10ms & 0x0000FF0) >> 4;

		// Modes 14 and 9 both clear the four color slots; all three branches set slot 6 to 0xc0.
		if (mode == 14) {
			sendData[10] = 0;
			sendData[9] = 0;
			sendData[8] = 0;
			sendData[7] = 0;
			sendData[6] = 0xc0;
		} else if (mode == 10) {

			float col_R = color[0];
			float col_G = color[1];
			float col_B = color[2];
			float col_C = color[3];
			// colorInteger 값으로 변환
			int colorInt_R = convertFloatToInt(col_R);
			int colorInt_G = convertFloatToInt(col_G);
			int colorInt_B = convertFloatToInt(col_B);
			int colorInt_C = convertFloatToInt(col_C);
			// R, G, B, C 는 10, 9, 8, 7 에 넣는다
			sendData[10] = colorInt_R;
			sendData[9] = colorInt_G;
			sendData[8] = colorInt_B;
			sendData[7] = colorInt_C;
			sendData[6] = 0xc0;
		} else if (mode == 9) {

			sendData[10] = 0;
			sendData[9] = 0;
			sendData[8] = 0;
			sendData[7] = 0;
			sendData[6] = 0xc0;
		}

		sendData[5] = sBGTM_Factor;

		// deviceId 앞 6자리를 sendData[4], [3], [1] 에 넣는다
		for (int k = 0; k < 3; k++) {
			// For "A1B2C3", k=0 writes 0xA1 to slot 4, k=1 writes 0xB2 to slot 3, k=2 writes 0xC3
			// to slot 1.
			sendData[lightIndex[2 - k]] = Integer.parseInt(deviceId.substring(k * 2, k * 2 + 2), 16);
		}

		// Mode sits in the upper nibble: mode 10 with time nibble 6 gives 0xA6. A mode above 15
		// would push the value past 255.
		sendData[2] = mode << 4 | (currTime10ms & 0xF);

		// One draw from 0 to 31 feeds the check value, the header and the seed, so all three must
		// use the same rnd.
		int rnd = ThreadLocalRandom.current().nextInt(0, 32);
		// Slot 19 goes first, then slots 17 down to 1; slots 18 and 0 are left out because they
		// are the ones being computed.
		int[] swappedData = new int[18];
		swappedData[0] = sendData[19];
		for (int k = 1; k < 18; k++) {
			swappedData[k] = sendData[18 - k];
		}
		// Computed after every payload slot is final; a slot changed after this line would not be
		// covered.
		sendData[18] = generateccks(rnd, swappedData, 18);

		// Scene builders pass 0 here and state builders pass 1.
		sendData[0] = generatercccr(rnd, 0);

		// 암호화
		String seed = getrmser(rnd);
		encryptCommandBy(seed);

		// 최종 생성된 명령 어레이를 string 으로 변환
		String beacon = String.format(
				"%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
				encryptData[19], encryptData[18], encryptData[17],
				encryptData[16], encryptData[15], encryptData[14],
				encryptData[13], encryptData[12], encryptData[11],
				encryptData[10], encryptData[9], encryptData[8],
				encryptData[7], encryptData[6], encryptData[5],
				encryptData[4]);
		s_uuid = beacon;

		// Slots 3 and 2 form major and slots 1 and 0 form minor, so all 20 encrypted values are
		// carried: 16 in the UUID and 4 here. For example 0x12 and 0x34 give 0x1234, 4660.
		major = encryptData[3] << 8 | encryptData[2];
		minor = encryptData[1] << 8 | encryptData[0];
		majorString = String.format("%d", major);
		minorString = String.format("%d", minor);

	}

	/**
	 * With sceneCode below 3 this matches the four-argument version. Otherwise only mode 8 writes
	 * anything: its colors, plus the id bytes in slots 17, 15, 13 in place of the 0xff filler,
	 * while slots 1, 3 and 4 keep 0x88. Any other mode leaves the color and id slots as filler.
	 */
	private void commandForScene(String deviceId, int mode, float[] color,
										   int sBGTM_Factor,
										   final int sceneCode)

	{
		int lightIndex[] = { 1, 3, 4 };
		int currTime10ms = 0;

		for (int i = 0; i < 20; i++) {
			sendData[i] = 0x88;
			encryptData[i] = 0;
		}

		try {
			currTime10ms = calculatetmdft();
		} catch (Exception e1) {
			// 시간 계산 실패 시 0 사용
		}

		sendData[19] = 0x88;
		for (int k = 0; k < 4; k++) {
			sendData[11 + k * 2] = 0xff;
		}

		sendData[16] = (currTime10ms & 0x0FF00000) >> 20;
		sendData[14] = (currTime10ms & 0x00FF000) >> 12;
		sendData[12] = (currTime10ms & 0x0000FF0) >> 4;

		if (sceneCode < 3) {
			if (mode == 14) {
				sendData[10] = 0;
				sendData[9] = 0;
				sendData[8] = 0;
				sendData[7] = 0;
				sendData[6] = 0xc0;
			} else if (mode == 10) {

				float col_R = color[0];
				float col_G = color[1];
				float col_B = color[2];
				float col_C = color[3];
				// colorInteger 값으로 변환
				int colorInt_R = convertFloatToInt(col_R);
				int colorInt_G = convertFloatToInt(col_G);
				int colorInt_B = convertFloatToInt(col_B);
				int colorInt_C = convertFloatToInt(col_C);
				// R, G, B, C 는 10, 9, 8, 7 에 넣는다
				sendData[10] = colorInt_R;
				sendData[9] = colorInt_G;
				sendData[8] = colorInt_B;
				sendData[7] = colorInt_C;
				sendData[6] = 0xc0;
			} else if (mode == 9) {

				sendData[10] = 0;
				sendData[9] = 0;
				sendData[8] = 0;
				sendData[7] = 0;
				sendData[6] = 0xc0;
			}

			// deviceId 앞 6자리를 sendData[4], [3], [1] 에 넣는다
			for (int k = 0; k < 3; k++) {
				sendData[lightIndex[2 - k]] = Integer.parseInt(deviceId.substring(k * 2, k * 2 + 2), 16);
			}
		} else if (mode == 8) {

			float col_R = color[0];
			float col_G = color[1];
			float col_B = color[2];
			float col_C = color[3];
			// colorInteger 값으로 변환
			int colorInt_R = convertFloatToInt(col_R);
			int colorInt_G = convertFloatToInt(col_G);
			int colorInt_B = convertFloatToInt(col_B);
			int colorInt_C = convertFloatToInt(col_C);
			sendData[10] = colorInt_R;
			sendData[9] = colorInt_G;
			sendData[8] = colorInt_B;
			sendData[7] = colorInt_C;
			sendData[6] = 0xc0;

			// deviceId 앞 6자리를 sendData[17], [15], [13] 에 넣는다
			int[] list = {17, 15, 13};
			for (int k = 0; k < 3; k++) {
				sendData[list[k]] = Integer.parseInt(deviceId.substring(k * 2, k * 2 + 2), 16);
			}
		}

		sendData[5] = sBGTM_Factor;
		sendData[2] = mode << 4 | (currTime10ms & 0xF);

		int rnd = ThreadLocalRandom.current().nextInt(0, 32);
		int[] swappedData = new int[18];
		swappedData[0] = sendData[19];
		for (int k = 1; k < 18; k++) {
			swappedData[k] = sendData[18 - k];
		}
		sendData[18] = generateccks(rnd, swappedData, 18);
		sendData[0] = generatercccr(rnd, 0);
		// 암호화
		String seed = getrmser(rnd);

		encryptCommandBy(seed);

		// 최종 생성된 명령 어레이를 string 으로 변환
		String beacon = String.format(
				"%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
				encryptData[19], encryptData[18], encryptData[17],
				encryptData[16], encryptData[15], encryptData[14],
				encryptData[13], encryptData[12], encryptData[11],
				encryptData[10], encryptData[9], encryptData[8],
				encryptData[7], encryptData[6], encryptData[5],
				encryptData[4]);

		s_uuid = beacon;
		major = encryptData[3] << 8 | encryptData[2];
		minor = encryptData[1] << 8 | encryptData[0];
		majorString = String.format("%d", major);
		minorString = String.format("%d", minor);
	}

	/**
	 * The filler here is 0xaa, and deviceId needs eight hex characters. Id bytes go to slots 11,
	 * 13, 15 and 17, between the time bytes. Slot 2 carries only the time nibble, the header uses
	 * kind 1, and slots 1, 3, 4, 5 and 19 stay 0xaa.
	 */
	private void commandForState(String deviceId, int port) {
		this.deviceId = deviceId;

		for (int i = 0; i < 20; i++) {
			sendData[i] = 0xaa;
			encryptData[i] = 0;
		}

	int currTime10ms = 0;

	try {
		currTime10ms = calculatetmdft();
	} catch (Exception e1) {
		// 시간 계산 실패 시 0 사용
	}

	// deviceId 8자리를 sendData[11], [13], [15], [17] 에 넣는다
	for (int k = 0; k < 4; k++) {
		sendData[11 + k * 2] = Integer.parseInt(this.deviceId.substring(k * 2, k * 2 + 2), 16);
	}
	sendData[16] = (currTime10ms & 0x0FF00000) >> 20;
	sendData[14] = (currTime10ms & 0x00FF000) >> 12;
	sendData[12] = (currTime10ms & 0x0000FF0) >> 4;

	sendData[10] = 0xaa;
	sendData[9] = 0xaa;
	sendData[8] = 0xaa;
	sendData[7] = 0xaa;
	// Port 45 gives 0xe0 and port 46 or more gives 0.
	sendData[6] = (port >= 46) ? 0x0 : 0xe0;

	sendData[2] = currTime10ms & 0xF;

	int rnd = ThreadLocalRandom.current().nextInt(0, 32);
	int[] swappedData = new int[18];
	swappedData[0] = sendData[19];
	for (int k = 1; k < 18; k++) {
		swappedData[k] = sendData[18 - k];
	}
	sendData[18] = generateccks(rnd, swappedData, 18);
	sendData[0] = generatercccr(rnd, 1);

	String seed = getrmser(rnd);
	encryptCommandBy(seed);

	// 최종 생성된 명령 어레이를 string 으로 변환
	String beacon = String.format(
			"%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
			encryptData[19], encryptData[18], encryptData[17],
			encryptData[16], encryptData[15], encryptData[14],
			encryptData[13], encryptData[12], encryptData[11],
			encryptData[10], encryptData[9], encryptData[8],
			encryptData[7], encryptData[6], encryptData[5],
			encryptData[4]);

	s_uuid = beacon;

	major = encryptData[3] << 8 | encryptData[2];
	minor = encryptData[1] << 8 | encryptData[0];
	majorString = String.format("%d", major);
	minorString = String.format("%d", minor);

	}

	/**
	 * Time comes from calculatetmdft(level) and slot 6 is always 0. speed fills the upper nibble
	 * of slot 2: speed 3 with nibble 0xB gives 0x3B, and speed above 15 exceeds one byte.
	 */
	private void commandForState(String deviceId, int port, float level,
										   int speed) {

		this.deviceId = deviceId;

		for (int i = 0; i < 20; i++) {
			sendData[i] = 0xaa;
			encryptData[i] = 0;
		}

		int currTime10ms = 0;

		try {
			currTime10ms = calculatetmdft(level);
		} catch (Exception e1) {
			// 시간 계산 실패 시 0 사용
		}

		// deviceId 8자리를 sendData[11], [13], [15], [17] 에 넣는다
		for (int k = 0; k < 4; k++) {
			sendData[11 + k * 2] = Integer.parseInt(this.deviceId.substring(k * 2, k * 2 + 2), 16);
		}

		sendData[16] = (currTime10ms & 0x0FF00000) >> 20;
		sendData[14] = (currTime10ms & 0x00FF000) >> 12;
		sendData[12] = (currTime10ms & 0x0000FF0) >> 4;

		sendData[10] = 0xaa;
		sendData[9] = 0xaa;
		sendData[8] = 0xaa;
		sendData[7] = 0xaa;
		sendData[6] = 0;
		sendData[2] = speed << 4 | (currTime10ms & 0xF);

		int rnd = ThreadLocalRandom.current().nextInt(0, 32);
		int[] swappedData = new int[18];
		swappedData[0] = sendData[19];
		for (int k = 1; k < 18; k++) {
			swappedData[k] = sendData[18 - k];
		}
		sendData[18] = generateccks(rnd, swappedData, 18);
		sendData[0] = generatercccr(rnd, 1);

		String seed = getrmser(rnd);
		encryptCommandBy(seed);

		// 최종 생성된 명령 어레이를 string 으로 변환
		String beacon = String.format(
				"%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
				encryptData[19], encryptData[18], encryptData[17],
				encryptData[16], encryptData[15], encryptData[14],
				encryptData[13], encryptData[12], encryptData[11],
				encryptData[10], encryptData[9], encryptData[8],
				encryptData[7], encryptData[6], encryptData[5],
				encryptData[4]);

		s_uuid = beacon;

		major = encryptData[3] << 8 | encryptData[2];
		minor = encryptData[1] << 8 | encryptData[0];
		majorString = String.format("%d", major);
		minorString = String.format("%d", minor);
	}

	/**
	 * Unset slots 1, 3, 4 and 5 end up 0 rather than 0xaa; slot 19 depends on port.
	 */
	private void commandForStateFromDevice(String deviceId, int port) {

		this.deviceId = deviceId;
		// 0xaa 대신 0으로 채운다
		for (int i = 0; i < 20; i++) {
			sendData[i] = 0x00;
			encryptData[i] = 0;
		}

		int currTime10ms = 0;

		try {
			currTime10ms = calculatetmdft();
		} catch (Exception e1) {
			// 시간 계산 실패 시 0 사용
		}

		// deviceId 8자리를 sendData[11], [13], [15], [17] 에 넣는다
		for (int k = 0; k < 4; k++) {
			sendData[11 + k * 2] = Integer.parseInt(this.deviceId.substring(k * 2, k * 2 + 2), 16);
		}

		if(port == 1){
			sendData[19] = 0x88;
		}else{
			// Copies the last id byte, so it must follow the id loop: "0A0B0C0D" with port 2 puts
			// 0x0D in slot 19.
			sendData[19] = sendData[17];
		}

		sendData[16] = (currTime10ms & 0x0FF00000) >> 20;
		sendData[14] = (currTime10ms & 0x00FF000) >> 12;
		sendData[12] = (currTime10ms & 0x0000FF0) >> 4;
		sendData[10] = 0xaa;
		sendData[9] = 0xaa;
		sendData[8] = 0xaa;
		sendData[7] = 0xaa;
		sendData[6] = 0xe0;

		sendData[2] = currTime10ms & 0xF;

		int rnd = ThreadLocalRandom.current().nextInt(0, 32);
		int[] swappedData = new int[18];
		swappedData[0] = sendData[19];
		for (int k = 1; k < 18; k++) {
			swappedData[k] = sendData[18 - k];
		}
		sendData[18] = generateccks(rnd, swappedData, 18);
		sendData[0] = generatercccr(rnd, 1);

		String seed = getrmser(rnd);
		encryptCommandBy(seed);

		// 최종 생성된 명령 어레이를 string 으로 변환
		String beacon = String.format(
				"%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
				encryptData[19], encryptData[18], encryptData[17],
				encryptData[16], encryptData[15], encryptData[14],
				encryptData[13], encryptData[12], encryptData[11],
				encryptData[10], encryptData[9], encryptData[8],
				encryptData[7], encryptData[6], encryptData[5],
				encryptData[4]);
		s_uuid = beacon;

		major = encryptData[3] << 8 | encryptData[2];
		minor = encryptData[1] << 8 | encryptData[0];
		majorString = String.format("%d", major);// <-- 10진수 값 변환
		minorString = String.format("%d", minor);// <-- 10진수 값 변환
	}

	/**
	 * The value is scaled by 15 and truncated, and only results above 7 give 0x0f: 0.5 gives 7.5,
	 * then 7, so 0; 0.54 gives 8, so 0x0f. Negative input gives 0, and above 1 or NaN gives 0x0f.
	 */
	private int convertFloatTo0F(float value) {
		int returnValue = 0;
		if (value >= 0.0f && value <= 1.0f) {
			returnValue = (int) ((float) value * 15.0f) > 7 ? 0x0f : 0x00;
		} else {
			if (value < 0.0f)
				returnValue = 0;
			else
				returnValue = 0x0f;
		}
		return returnValue;
	}
	/**
	 * The cast keeps the low 8 bits, so 0.6 scales to 153 and is stored as -103; 1.0 and over both
	 * give -1, the 0xff pattern.
	 */
	private byte convertFloatToByte(float FloatTypeNumber) {
		byte returnValue = 0;

		if (FloatTypeNumber >= 0.0f && FloatTypeNumber <= 1.0f) {
			returnValue = (byte) ((float) FloatTypeNumber * 255.0);
		} else {
			if (FloatTypeNumber < 0.0f)
				returnValue = 0;
			else
				returnValue = (byte) 0xff;
		}
		return returnValue;
	}
	//Integer value return
	private int convertFloatToInt(float floatValue) {
		int returnValue = 0;

		if (floatValue >= 0.0f && floatValue <= 1.0f) {
			returnValue = (int) (floatValue * 255.0f);
		} else {
			if (floatValue < 0.0f)
				returnValue = 0;
			else
				returnValue = 255;
		}
		return returnValue;
	}

	/**
	 * When null, the advertise methods still stop advertising but then return without building a
	 * command.
	 */
	private BluetoothAdapter mBTAdapter;
	/**
	 * Fetched once from the adapter and then reused; a null result skips both the build and the
	 * start.
	 */
	private BluetoothLeAdvertiser mBTAdvertiser;

	// 스캔으로 얻은 그룹장치에 대하여 그룹광고 생성
	private void createGroupAdvertise(final String rId, final String deviceId, float[] color) {
		if( (rId == null) || (rId.length() != 8) )
			return;
		if(isUARTMode){
			// drop ble
			commandForGroupingDevice( rId, deviceId, color);
		}else{
			// Runs before the adapter check, so a previous advertisement ends even when no new one
			// can start.
			stopAdvertise();
			if (mBTAdapter == null)
				return;
			if (mBTAdvertiser == null) {
				mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
			}
			if (mBTAdvertiser != null) {
				commandForGroupingDevice( rId, deviceId, color);
				mBTAdvertiser.startAdvertising(BleUtil
								.createAdvSettings(true, timeout), BleUtil
								.createIBeaconAdvertiseData(UUID.fromString(s_uuid),
										(short) major,
										(short) minor,
										(byte)0xc5),
						mAdvCallback);
			}
		}

	}

	// 스캔으로 얻은 그룹장치에 대하여 그룹광고 생성
	private void createGroupAdvertise(final String rId, final String deviceId, float[] color, int Time) {
		if( (rId == null) || (rId.length() != 8) )
			return;
		if(isUARTMode){
			// drop ble
			commandForGroupingDevice( rId, deviceId, color, Time);
		}else{
			stopAdvertise();
			if (mBTAdapter == null)
				return;
			if (mBTAdvertiser == null) {
				mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
			}
			if (mBTAdvertiser != null) {
				commandForGroupingDevice( rId, deviceId, color, Time);
				mBTAdvertiser.startAdvertising(BleUtil
								.createAdvSettings(true, timeout), BleUtil
								.createIBeaconAdvertiseData(UUID.fromString(s_uuid),
										(short) major,
										(short) minor,
										(byte)0xc5),
						mAdvCallback);
			}
		}

	}
}
