/*
 * Builds 20-byte beacon command frames and turns each into a UUID string plus major and minor
 * numbers. Every command method follows the same sequence on the shared sendData and encryptData
 * buffers: reset both buffers, take a time value from calculatetmdft, write device ID, time,
 * acceleration, grouping and type bytes at fixed indices, fill check bytes 18 and 0 from one
 * random offset, mask the frame with getrmser and encryptCommandBy, then format the result. Bytes
 * 19 to 4 of encryptData become the UUID, and bytes 3 to 0 become major and minor. Because buffers
 * and outputs are instance fields, each call overwrites the previous command, and two threads
 * building on one instance would mix bytes.
 */
package net.weltavan.beacon;

import android.annotation.TargetApi;
import android.os.Build;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Builds encrypted command payloads (UUID, major and minor) for C2M beacons.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class C2MeCommandHelper {

	/**
	 * Set by every command method except commandForDynamicControlScene, which reads its deviceID
	 * parameter directly.
	 */
	private String deviceId="";
    /**
     * Holds one byte value per int, 0 to 255. Index 19 ends up first in the UUID and index 0 last
     * in minor.
     */
    private int[] sendData = new int[20];
    /**
     * Cleared at the start of each command and read only after encryptCommandBy runs. Only this
     * array, not sendData, is formatted into s_uuid, major and minor.
     */
    private int[] encryptData = new int[20];

    /**
     * A 16-bit value with encryptData[3] as the high byte and [2] as the low byte, so it is 0 to
     * 65535 while both bytes stay within 0 to 255.
     */
    private int major = 0;
    private int minor = 0;
	/**
	 * Decimal text of major and minor. For example, major 0x1234 gives "4660".
	 */
	private String majorString, minorString;
	/**
	 * Five dash-separated hex groups of 8, 4, 4, 4 and 12 digits, taken from encryptData[19] down
	 * to [4]. A byte above 0xFF would print more than two digits and lengthen its group.
	 */
	private String s_uuid;

    // added to the month byte
    private int android_offset = 20;

	/**
	 * Builds the factory reset frame: MTPI 0xE1, SCID 5, grouping channel 0xFF, and 0xAA in bytes
	 * 7 to 10 and in group bytes 1, 3 and 4. deviceId needs eight hex digits. Shorter text throws
	 * StringIndexOutOfBoundsException and non-hex text throws NumberFormatException out of this
	 * method, because only calculatetmdft is inside the try.
	 */
	private void commandForFactoryResetForDevice(String deviceId, int deviceType) {

		this.deviceId = deviceId;

		// Clear all data bytes
		for (int i = 0; i < 20; i++)
		{
			sendData[i] = 0;
			encryptData[i] = 0;
		}

		// Calculate tmdft (time), which is used for tml, tmid and tmlm
		int tmdft_value = 0;
		// If calculatetmdft throws, tmdft_value stays 0. Time bytes 16, 14 and 12 and the low
		// nibble of byte 2 are then all zero, and the frame is still built.
		try {
			// Bits 20-27 of the result go to byte 16, bits 12-19 to byte 14, bits 4-11 to byte 12,
			// and bits 0-3 to the low nibble of byte 2. For example, 0x1234567 gives 0x12, 0x34,
			// 0x56 and 7; bits above 27 are dropped.
			tmdft_value = calculatetmdft();
		} catch (Exception e) {

		}

		// Parse and set BCD Device ID for CKCKS
		for (int i=4; i>=1; i--) {
			// Hex digit pairs go to odd indices: i=4 reads chars 0-1 into byte 11, i=3 chars 2-3
			// into 13, i=2 chars 4-5 into 15, and i=1 chars 6-7 into 17. So "0A1B2C3D" gives
			// 11=0x0A, 13=0x1B, 15=0x2C and 17=0x3D, and byte 19 then copies 0x3D.
			String dataString = this.deviceId.substring((4-i)*2, ((4-i)*2) + 2);
			int device_id = Integer.parseInt(dataString,16);
			sendData[10+((4-i)*2)+1] = device_id;
		}

		// Type of send value
		sendData[19] = sendData[17];

		// tmlm
		sendData[16] = ( tmdft_value & 0xFF00000 ) >> 20;

		// tmid
		sendData[14] = ( tmdft_value & 0x0FF000 ) >> 12;

		// tml
		sendData[12] = ( tmdft_value & 0x00FF0 ) >> 4;

		// Acceleration bytes 7 to 10 carry the filler 0xAA here instead of sensor data.
		sendData[10] = 0xAA;
		sendData[9] = 0xAA;
		sendData[8] = 0xAA;
		sendData[7] = 0xAA;

		// MTPI
		sendData[6] = 0xE1;

		// Grouping Channel
		sendData[5] = 0xFF;

		// Grouping
		int dataBytePosition[] = {1,3,4};
		// i runs from 3 down to 1, so dataBytePosition[i-1] visits 4, 3, then 1, and every group
		// byte gets 0xAA.
		for (int i=3; i>=1; i--) {
			int group_id = 0xAA;
			sendData[dataBytePosition[i-1]] = group_id;
		}

		// SCID (high nibble) and low nibble of tmdft
		sendData[2] = (0x5<<4) | ( tmdft_value & 0x0000F );

		// random_offset is 0 to 31 because the upper bound is exclusive. One draw is shared by the
		// checksum, byte 0 and the mask.
		int random_offset = ThreadLocalRandom.current().nextInt(0, 32);

		// Generate CKCS
		int[] sendDataCopy = new int[18];
		// The checksum input lists byte 19 first, then bytes 17 down to 1. Byte 18 is left out
		// because it receives the result, and byte 0 because it is set afterwards. A byte changed
		// after this point would not be covered, so all payload writes must come first.
		sendDataCopy[0] = sendData[19];
		for (int i=1; i<18; i++) {
			sendDataCopy[i] = sendData[18-i];
		}

		// Generate 18th byte - CKCS - from 1 ~ 18th byte content and random #
		sendData[18] = generateccks(random_offset, sendDataCopy, 18);

		// CKCR
		// Generate 0th byte - CKCR - from 0th byte content and random #
		sendData[0] = generatercccr(random_offset, 0);

		// Generate bit mask used for RMSER
		String ckcr = getrmser(random_offset);

		// RMSER
		encryptCommandBy(ckcr);

		// Bytes 19 to 16 form the first group, then the pairs 15-14, 13-12 and 11-10, and bytes 9
		// to 4 form the last group.
		this.s_uuid = String.format("%s-%s-%s-%s-%s",
				String.format("%02X%02X%02X%02X",encryptData[19],encryptData[18],encryptData[17],encryptData[16]),
				String.format("%02X%02X",encryptData[15],encryptData[14]),
				String.format("%02X%02X",encryptData[13],encryptData[12]),
				String.format("%02X%02X",encryptData[11],encryptData[10]),
				String.format("%02X%02X%02X%02X%02X%02X",encryptData[9],encryptData[8],encryptData[7],encryptData[6],encryptData[5],encryptData[4])
				);
		// Byte 3 is the high half: encryptData[3]=0x12 and [2]=0x34 give major 0x1234, which is
		// 4660.
		this.major = (encryptData[3]<<8) | encryptData[2];
		this.minor = (encryptData[1]<<8) | encryptData[0];

		this.majorString = String.format("%d", major);
		this.minorString = String.format("%d", minor);
	}

	/**
	 * Builds the feedback request frame: MTPI 0xE0, SCID 0, grouping channel 0xFF, and 0xAA in
	 * bytes 7 to 10. Group bytes 1, 3 and 4 are never written, so they stay 0 from the reset loop.
	 */
	private void commandForFeedbackFromDevice(String deviceId, int deviceType) {

		this.deviceId = deviceId;

		// Clear all data bytes
		for (int i = 0; i < 20; i++)
		{
			sendData[i] = 0;
			encryptData[i] = 0;
		}

		// Calculate tmdft (time), which is used for tml, tmid and tmlm
		int tmdft_value = 0;
		try {
			tmdft_value = calculatetmdft();
		} catch (Exception e) {

		}

		// Parse and set BCD Device ID for CKCKS
		for (int i=4; i>=1; i--) {
			String dataString = this.deviceId.substring((4-i)*2, ((4-i)*2) + 2);
			int device_id = Integer.parseInt(dataString,16);
			sendData[10+((4-i)*2)+1] = device_id;
		}

		// deviceType 1 puts the fixed 0x88 in byte 19. Any other value copies byte 17, for example
		// 0x3D for device ID "0A1B2C3D".
		if (deviceType == 1) {
			// Set static identifier to 0x88
			sendData[19] = 0x88;
		} else { // Type of send value
			sendData[19] = sendData[17];
		}

		// tmlm
		sendData[16] = (tmdft_value & 0xFF00000) >> 20;

		// tmid
		sendData[14] = (tmdft_value & 0x0FF000) >> 12;

		// tml
		sendData[12] = (tmdft_value & 0x00FF0) >> 4;

		sendData[10] = 0xAA;
		sendData[9] = 0xAA;
		sendData[8] = 0xAA;
		sendData[7] = 0xAA;

		// MTPI
		sendData[6] = 0xE0;

		// Grouping Channel
		sendData[5] = 0xFF;

		// SCID (high nibble) and low nibble of tmdft
		sendData[2] = (0x0 << 4) | (tmdft_value & 0x0000F);

		int random_offset = ThreadLocalRandom.current().nextInt(0, 32);

		// Generate CKCS
		int[] sendDataCopy = new int[18];
		sendDataCopy[0] = sendData[19];
		for (int i=1; i<18; i++) {
			sendDataCopy[i] = sendData[18-i];
		}

		// Generate 18th byte - CKCS - from 1 ~ 18th byte content and random #
		sendData[18] = generateccks(random_offset, sendDataCopy, 18);

		// CKCR
		// Generate 0th byte - CKCR - from 0th byte content and random #
		sendData[0] = generatercccr(random_offset, 0);

		// Generate bit mask used for RMSER
		String ckcr = getrmser(random_offset);

		// RMSER
		encryptCommandBy(ckcr);

		this.s_uuid = String.format("%s-%s-%s-%s-%s",
				String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16]),
				String.format("%02X%02X", encryptData[15], encryptData[14]),
				String.format("%02X%02X", encryptData[13], encryptData[12]),
				String.format("%02X%02X", encryptData[11], encryptData[10]),
				String.format("%02X%02X%02X%02X%02X%02X", encryptData[9], encryptData[8], encryptData[7], encryptData[6], encryptData[5], encryptData[4])
		);
		this.major = (encryptData[3] << 8) | encryptData[2];
		this.minor = (encryptData[1] << 8) | encryptData[0];

		this.majorString = String.format("%d", major);
		this.minorString = String.format("%d", minor);
	}

	/**
	 * Builds a grouping frame from the device ID, a six-digit hex group ID and acceleration
	 * values, with MTPI 0x01, channel 0 and SCID 5. accel needs four entries; otherwise
	 * ArrayIndexOutOfBoundsException is thrown before any time value is taken.
	 */
	private void commandForGroupingDevice(String deviceId, String groupIdStr, float[] accel) {

		this.deviceId = deviceId;

		// Clear all data bytes
		for (int i = 0; i < 20; i++)
		{
			sendData[i] = 0;
			encryptData[i] = 0;
		}

		// accel[3] serves as the total and goes to byte 7, while X, Y and Z go to bytes 10, 9 and
		// 8.
		int accelX = convertFloatToInt(accel[0]);
		int accelY = convertFloatToInt(accel[1]);
		int accelZ = convertFloatToInt(accel[2]);
		int accelTotal = convertFloatToInt(accel[3]);

		// Calculate tmdft (time), which is used for tml, tmid and tmlm
		int tmdft_value = 0;
		try {
			tmdft_value = calculatetmdft();
		} catch (Exception e) {

		}

		// Parse and set BCD Device ID for CKCKS
		for (int i=4; i>=1; i--) {
			String dataString = this.deviceId.substring((4-i)*2, ((4-i)*2) + 2);
			int device_id = Integer.parseInt(dataString,16);
			sendData[10+((4-i)*2)+1] = device_id;
		}

		// Type of send value
		sendData[19] = sendData[17];

		// tmlm
		sendData[16] = ( tmdft_value & 0xFF00000 ) >> 20;

		// tmid
		sendData[14] = ( tmdft_value & 0x0FF000 ) >> 12;

		// tml
		sendData[12] = ( tmdft_value & 0x00FF0 ) >> 4;

		// BCD Acceleration Data
		sendData[10] = accelX;
		sendData[9] = accelY;
		sendData[8] = accelZ;
		sendData[7] = accelTotal;

		// MTPI
		sendData[6] = 0x01;

		// Grouping Channel
		sendData[5] = 0x0;

		// Grouping
		int dataBytePosition[] = {1,3,4};
		for (int i=3; i>=1; i--) {
			// For groupIdStr "112233", i=3 moves chars 0-1 to byte 4 (0x11), i=2 moves chars 2-3
			// to byte 3 (0x22), and i=1 moves chars 4-5 to byte 1 (0x33). Fewer than six hex
			// digits throws.
			String dataString = groupIdStr.substring((3-i)*2, ((3-i)*2) + 2);
			int group_id = Integer.parseInt(dataString,16);
			sendData[dataBytePosition[i-1]] = group_id;
		}

		// SCID (high nibble) and low nibble of tmdft
		sendData[2] = (0x5<<4) | ( tmdft_value & 0x0000F );

		int random_offset = ThreadLocalRandom.current().nextInt(0, 32);

		// Generate CKCS
		int[] sendDataCopy = new int[18];
		sendDataCopy[0] = sendData[19];
		for (int i=1; i<18; i++) {
			sendDataCopy[i] = sendData[18-i];
		}

		// Generate 18th byte - CKCS - from 1 ~ 18th byte content and random #
		sendData[18] = generateccks(random_offset, sendDataCopy, 18);

		// CKCR
		// Generate 0th byte - CKCR - from 0th byte content and random #
		sendData[0] = generatercccr(random_offset, 0);

		// Generate bit mask used for RMSER
		String ckcr = getrmser(random_offset);

		// RMSER
		encryptCommandBy(ckcr);

		this.s_uuid = String.format("%s-%s-%s-%s-%s",
				String.format("%02X%02X%02X%02X",encryptData[19],encryptData[18],encryptData[17],encryptData[16]),
				String.format("%02X%02X",encryptData[15],encryptData[14]),
				String.format("%02X%02X",encryptData[13],encryptData[12]),
				String.format("%02X%02X",encryptData[11],encryptData[10]),
				String.format("%02X%02X%02X%02X%02X%02X",encryptData[9],encryptData[8],encryptData[7],encryptData[6],encryptData[5],encryptData[4])
		);
		this.major = (encryptData[3]<<8) | encryptData[2];
		this.minor = (encryptData[1]<<8) | encryptData[0];

		this.majorString = String.format("%d", major);
		this.minorString = String.format("%d", minor);
	}

	/**
	 * Builds a scene frame in which every byte starts at 0x88 rather than 0, so bytes that no
	 * branch writes keep 0x88 in the checksum input. Device ID slots 11, 13, 15 and 17 become
	 * 0xFF, byte 19 is 0x88, MTPI is 0xC0 and gid goes to byte 5. The deviceId field is left
	 * unchanged.
	 */
	private void commandForDynamicControlScene (String deviceID, float[] accel, int gid, int color) {
		// Clear all data bytes
		for (int i = 0; i < 20; i++)
		{
			sendData[i] = 0x88;
			encryptData[i] = 0;
		}

		// Calculate tmdft (time), which is used for tml, tmid and tmlm
		int tmdft_value = 0;
		try {
			tmdft_value = calculatetmdft();
		} catch (Exception e) {

		}

		// Set static identifier to 0x88
		sendData[19] = 0x88;

		// Parse and set BCD Device ID for CKCKS
		for (int i=4; i>=1; i--) {
			int device_id = 0xFF;
			sendData[10+((4-i)*2)+1] = device_id;
		}

		// tmlm
		sendData[16] = ( tmdft_value & 0xFF00000 ) >> 20;

		// tmid
		sendData[14] = ( tmdft_value & 0x0FF000 ) >> 12;

		// tml
		sendData[12] = ( tmdft_value & 0x00FF0 ) >> 4;

		int scid;

		// A color below 3 places the six hex digits of deviceID in bytes 4, 3 and 1 with SCID 0xA.
		// Any other color places them in bytes 17, 15 and 13 with SCID 8, leaving bytes 4, 3 and 1
		// at 0x88.
		if (color < 3) {
			int accelX = convertFloatToInt(accel[0]);
			int accelY = convertFloatToInt(accel[1]);
			int accelZ = convertFloatToInt(accel[2]);
			int accelTotal = convertFloatToInt(accel[3]);

			// BCD Acceleration Data
			sendData[10] = accelX;
			sendData[9] = accelY;
			sendData[8] = accelZ;
			sendData[7] = accelTotal;

			// MTPI
			sendData[6] = 0xC0;

			int dataBytePosition[] = {1,3,4};
			// BCD Device ID
			for (int i = 3; i >= 1; i--) {
				String dataString = deviceID.substring((3-i)*2, ((3-i)*2) + 2);
				int device_id = Integer.parseInt(dataString, 16);
				sendData[dataBytePosition[i-1]] = device_id;
			}

			// base on color
			scid = 0xA;
		} else {
			int accelX = convertFloatToInt(accel[0]);
			int accelY = convertFloatToInt(accel[1]);
			int accelZ = convertFloatToInt(accel[2]);
			int accelTotal = convertFloatToInt(accel[3]);

			// BCD Acceleration Data
			sendData[10] = accelX;
			sendData[9] = accelY;
			sendData[8] = accelZ;
			sendData[7] = accelTotal;

			// MTPI
			sendData[6] = 0xC0;

			// "112233" gives byte 17=0x11, 15=0x22 and 13=0x33, overwriting their 0xFF, while byte
			// 11 keeps 0xFF.
			int dataBytePosition[] = {17,15,13};
			for (int i = 0; i < 3; i++) {
				String dataString = deviceID.substring(i*2, (i*2) + 2);
				int device_id = Integer.parseInt(dataString, 16);
				sendData[dataBytePosition[i]] = device_id;
			}

			// base on color
			scid = 0x8;
		}

		// Grouping Channel
		sendData[5] = gid;

		// SCID (high nibble) and low nibble of tmdft
		sendData[2] = (scid<<4) | ( tmdft_value & 0x0000F );

		int random_offset = ThreadLocalRandom.current().nextInt(0, 32);

		// Generate CKCS
		int[] sendDataCopy = new int[18];
		sendDataCopy[0] = sendData[19];
		for (int i=1; i<18; i++) {
			sendDataCopy[i] = sendData[18-i];
		}

		// Generate 18th byte - CKCS - from 1 ~ 18th byte content and random #
		sendData[18] = generateccks(random_offset, sendDataCopy, 18);

		// CKCR
		// Generate 0th byte - CKCR - from 0th byte content and random #
		sendData[0] = generatercccr(random_offset, 0);

		// Generate bit mask used for RMSER
		String ckcr = getrmser(random_offset);

		// RMSER
		encryptCommandBy(ckcr);

		// A single format string that yields the same 8-4-4-4-12 grouping as the nested form in
		// the other methods.
		this.s_uuid = String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
				encryptData[19],encryptData[18],encryptData[17],encryptData[16],
				encryptData[15],encryptData[14],
				encryptData[13],encryptData[12],
				encryptData[11],encryptData[10],
				encryptData[9],encryptData[8],encryptData[7],encryptData[6],encryptData[5],encryptData[4]
				);
		this.major = (encryptData[3]<<8) | encryptData[2];
		this.minor = (encryptData[1]<<8) | encryptData[0];

		this.majorString = String.format("%d", major);
		this.minorString = String.format("%d", minor);
	}

	/**
	 * Builds a device control frame whose SCID high nibble is command itself. Command 2 keeps the
	 * caller's time, copies byte 17 into byte 19, sets MTPI 0 and writes year, month and day.
	 * Every other command forces time to 1, keeps 0x88 in byte 19, sets MTPI 0xC0 and fills bytes
	 * 4, 3 and 1 with 0xFF.
	 */
	private void commandForDevice(String deviceID, float[] accel, int command, float time, int gid) {

		// Only command 2 passes time to calculatetmdft(time) unchanged. For example, command 1
		// with time 5.5 is built as if time were 1.
		if (command != 2) {
			time = 1;
		}

		this.deviceId = deviceID;

		// Clear all data bytes
		for (int i = 0; i < 20; i++)
		{
			sendData[i] = 0;
			encryptData[i] = 0;
		}

		int accelX = convertFloatToInt(accel[0]);
		int accelY = convertFloatToInt(accel[1]);
		int accelZ = convertFloatToInt(accel[2]);
		int accelTotal = convertFloatToInt(accel[3]);

		// Calculate tmdft (time), which is used for tml, tmid and tmlm
		int tmdft_value = 0;
		try {
			tmdft_value = calculatetmdft(time);
		} catch (Exception e) {

		}

		// Parse and set BCD Device ID for CKCKS
		for (int i=4; i>=1; i--) {
			String dataString = this.deviceId.substring((4-i)*2, ((4-i)*2) + 2);
			int device_id = Integer.parseInt(dataString,16);
			sendData[10+((4-i)*2)+1] = device_id;
		}

		// Set static identifier
		sendData[19] = 0x88;

		// Overwrites the 0x88 just written, so command 2 frames carry the last device ID byte in
		// byte 19.
		if (command==2) {
			// Type of send value
			sendData[19] = sendData[17];
		}

		// tmlm
		sendData[16] = ( tmdft_value & 0xFF00000 ) >> 20;

		// tmid
		sendData[14] = ( tmdft_value & 0x0FF000 ) >> 12;

		// tml
		sendData[12] = ( tmdft_value & 0x00FF0 ) >> 4;

		// BCD Acceleration Data
		sendData[10] = accelX;
		sendData[9] = accelY;
		sendData[8] = accelZ;
		sendData[7] = accelTotal;

		// Grouping Channel
		sendData[5] = gid;

		// SCID (high nibble) and low nibble of tmdft
		sendData[2] = ( command << 4 ) | ( tmdft_value & 0x0000F );

		// Byte 2 above got command << 4, so command must be 0 to 15 to fit in one byte. Command 2
		// gives 0x20 ORed with the tmdft low nibble.
		if(command==2) {
			// MTPI
			sendData[6] = 0x00;

			Date currentDate = new Date();
			// Byte 5 is written again with the same gid, so its value does not change.
			sendData[5] = gid;
			sendData[4] = getYearFrom( currentDate );
			// With android_offset 20, a month value of 3 from getMonthFrom is stored as 23.
			sendData[3] = android_offset + getMonthFrom( currentDate );
			sendData[1] = getDayFrom( currentDate );

		} else {

			// MTPI
			sendData[6] = 0xC0;

			sendData[4] = 0xFF;
			sendData[3] = 0xFF;
			sendData[1] = 0xFF;
		}

		int random_offset = ThreadLocalRandom.current().nextInt(0, 32);

		// Generate CKCS
		int[] sendDataCopy = new int[18];
		sendDataCopy[0] = sendData[19];
		for (int i=1; i<18; i++) {
			sendDataCopy[i] = sendData[18-i];
		}

		// Generate 18th byte - CKCS - from 1 ~ 18th byte content and random #
		sendData[18] = generateccks(random_offset, sendDataCopy, 18);

		// CKCR
		// Generate 0th byte - CKCR - from 0th byte content and random #
		sendData[0] = generatercccr(random_offset, 0);

		// Generate bit mask used for RMSER
		String ckcr = getrmser(random_offset);

		// RMSER
		encryptCommandBy(ckcr);

		this.s_uuid = String.format("%s-%s-%s-%s-%s",
				String.format("%02X%02X%02X%02X",encryptData[19],encryptData[18],encryptData[17],encryptData[16]),
				String.format("%02X%02X",encryptData[15],encryptData[14]),
				String.format("%02X%02X",encryptData[13],encryptData[12]),
				String.format("%02X%02X",encryptData[11],encryptData[10]),
				String.format("%02X%02X%02X%02X%02X%02X",encryptData[9],encryptData[8],encryptData[7],encryptData[6],encryptData[5],encryptData[4])
				);
		// Only the last frame's values remain in major and minor, since every command method
		// overwrites them.
		this.major = (encryptData[3]<<8) | encryptData[2];
		this.minor = (encryptData[1]<<8) | encryptData[0];

		this.majorString = String.format("%d", major);
		this.minorString = String.format("%d", minor);
	}

}
