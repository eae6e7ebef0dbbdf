/*
 * Builds 20-value command frames and turns each into a UUID string plus two 16-bit numbers, major
 * and minor. Every builder follows one path. It resets sendData and places the device ID, command
 * bytes, colour values and a time value from calculatetmdft into fixed slots. It then derives a
 * check value and a header from one random number in 0..31, passes the key from getrmser to
 * encryptCommandBy, and reads encryptData back out as hex and decimal. All results land in shared
 * fields that each call overwrites, so they must be read before the next command is built.
 */
package net.weltavan.beacon;

import android.annotation.TargetApi;
import android.os.Build;
import java.util.concurrent.ThreadLocalRandom;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class C2MeCommandHelper {

    /**
     * Hex device ID, of which the first eight characters are read as four bytes. It is kept
     * between calls, so commandForScanningAll reuses whatever ID the last grouping, OTA or
     * power-on call stored.
     */
    private String deviceId = "";
    /**
     * Frame under construction: slot 0 gets the header from generatercccr, slot 18 the check
     * value, and the other slots hold payload.
     */
    private int[] sendData = new int[20];
    /**
     * Output of encryptCommandBy; slots 19 down to 4 become the UUID and slots 3 down to 0 become
     * major and minor.
     */
    private int[] encryptData = new int[20];

    /**
     * UUID text in 8-4-4-4-12 hex groups, rebuilt on every command.
     */
    private String s_uuid ;
    /**
     * Each of major and minor joins two encryptData values high-then-low, giving 0..65535 when
     * both are bytes.
     */
    private int major = 0;
    private int minor = 0;
    private String majorString;
    private String minorString;

    /**
     * Builds a colour command for one device. hsb must have at least four entries (hue,
     * saturation, brightness, CCT), deviceID at least eight hex digits and command at least six;
     * scale 1 marks slot 19 with 0x88, any other value copies the last ID byte there.
     */
    private void commandForGroupingDevice(String deviceID, String command, float[] hsb, int scale){
        deviceId =  deviceID;
        // Clears both arrays so nothing from the previous command survives in slots this builder
        // leaves unset.
        for(int i = 0 ; i < 20 ; i++){
            sendData[i] = 0;
            encryptData[i] = 0;
        }

        float hue = hsb[0];
	    float saturation = hsb[1];
        float brightness = hsb[2];
        float cct = hsb[3];

	    // Hue
		int colorR = convertFloatToInt(hue);

	    // Saturation
		int colorG = convertFloatToInt(saturation);

	    // Brightness
		int colorB = convertFloatToInt(brightness);

	    // Cct
		int colorW = convertFloatToInt(cct);

        // Duration
	    int durationX = 0;
	    // If calculatetmdft throws, the time value stays 0 and the frame is still built.
	    try{
		    durationX = calculatetmdft();
        }
	    catch (Exception e){
        }

	    // Reads the ID two hex digits at a time into odd slots: "0A1B2C3D" gives
	    // sendData[11]=0x0A, [13]=0x1B, [15]=0x2C, [17]=0x3D. A shorter string throws
	    // StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException.
	    for(int k = 4; k >= 1; k--){
		    String temp = deviceId.substring(2 * (4 - k),2 * (4 - k) + 2);
		    int deviceIndex = Integer.parseInt(temp,16);
		    sendData[11 + ((4 - k) * 2)] = deviceIndex;
	    }

	    if(scale==1){
		    sendData[19] = 0x88;
	    }
	    else {
		    // Must follow the ID loop, because slot 17 holds the fourth ID byte only once that
		    // loop has run.
		    sendData[19] = sendData[17];
	    }

	    // Spreads bits 4..27 of the time value over slots 16, 14 and 12; bits 0..3 go into slot 2
	    // and higher bits are dropped. For 0x1234567 the slots get 0x12, 0x34 and 0x56, leaving 7
	    // for slot 2.
	    sendData[16] = (durationX & 0xff00000) >> 20;
	    sendData[14] = (durationX & 0x00ff000) >> 12;
	    sendData[12] = (durationX & 0x0000ff0) >> 4;
	    sendData[10] = (colorR);
	    sendData[9] = (colorG);
	    sendData[8] = (colorB);
	    sendData[7] = (colorW);
	    sendData[6] = 0x01;
	    sendData[5] = 0x00;

        // The six-digit command fills slots 4, 3 and 1 in that order: "AABBCC" gives
        // sendData[4]=0xAA, [3]=0xBB, [1]=0xCC.
        int[] index = {1, 3, 4};
	    for(int k = 3; k >= 1; k--){
		    String temp = command.substring(2 * (3 - k),2 * (3 - k) + 2);
		    int deviceIndex = Integer.parseInt(temp,16);
		    sendData[index[k - 1]] = deviceIndex;
	    }

	    // High nibble fixed at 0x5 in this builder, low nibble the last four time bits, so time
	    // 0x1234567 gives 0x57.
	    sendData[2] = 0x50 | (durationX & 0xf);

	    // One value in 0..31 feeds generateccks, generatercccr and getrmser alike, so all three
	    // see the same number for a frame.
	    int random = ThreadLocalRandom.current().nextInt(0, 32);

	    // Collects slot 19, then slots 17 down to 1: every slot except check slot 18 and header
	    // slot 0. It has to be built after all payload writes and before slot 18 is filled.
	    int[] check = new int[18];
	    check[0] = sendData[19];

	    for(int k = 1; k < 18; k++){
		    check[k] = sendData[18 - k];
	    }

	    sendData[18] = generateccks(random, check, 18);
	    sendData[0] = generatercccr(random, 0);
	    encryptCommandBy(getrmser(random));

	    // UUID groups read encryptData from high index to low: 19..16, 15..14, 13..12, 11..10,
	    // 9..4. %02X keeps the fixed group widths only while every value is within 0..255.
	    String uuid_temp_1 = String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16]);
	    String uuid_temp_2 = String.format("%02X%02X", encryptData[15], encryptData[14]);
	    String uuid_temp_3 = String.format("%02X%02X", encryptData[13], encryptData[12]);
	    String uuid_temp_4 = String.format("%02X%02X", encryptData[11], encryptData[10]);
	    String uuid_temp_5 = String.format("%02X%02X%02X%02X%02X%02X", encryptData[9], encryptData[8], encryptData[7], encryptData[6], encryptData[5], encryptData[4]);

	    s_uuid = String.format("%s-%s-%s-%s-%s", uuid_temp_1, uuid_temp_2, uuid_temp_3, uuid_temp_4, uuid_temp_5);

	    // encryptData[3]=0x12 and [2]=0x34 give major 0x1234, stored as the text "4660".
	    major = (encryptData[3] << 8) | encryptData[2];
	    minor = (encryptData[1] << 8) | encryptData[0];

	    majorString = String.format("%d", major);
	    minorString = String.format("%d", minor);
    }

    /**
     * Same pipeline as the grouping builder with fixed 0xaa colour slots and 0xe0 in slot 6. Slot
     * 19 is never written here and stays 0 from the reset, and slot 2 carries only the time
     * nibble.
     */
    private void commandForOTA(String peripheral, int scale){
	    deviceId =  peripheral;
	    for(int i = 0 ; i < 20 ; i++){
	        sendData[i] = 0;
	        encryptData[i] = 0;
	    }

	    // Duration
	    int durationX = 0;
	    try{
		    durationX = calculatetmdft();
	    }
	    catch (Exception e){
	    }

	    for(int k = 4; k >= 1; k--){
	        String temp = deviceId.substring(2 * (4 - k),2 * (4 - k) + 2);
	        int deviceIndex = Integer.parseInt(temp,16);
	        sendData[11 + ((4 - k) * 2)] = deviceIndex;
	    }

	    sendData[16] = (durationX & 0xff00000) >> 20;
	    sendData[14] = (durationX & 0x00ff000) >> 12;
	    sendData[12] = (durationX & 0x0000ff0) >> 4;
	    sendData[10] = 0xaa;
	    sendData[9] = 0xaa;
	    sendData[8] = 0xaa;
	    sendData[7] = 0xaa;
	    sendData[6] = 0xe0;

	    sendData[2] = 0x00 | (durationX & 0x0f);

	    int random = ThreadLocalRandom.current().nextInt(0, 32);

	    int[] check = new int[18];
	    check[0] = sendData[19];

	    for(int k = 1; k < 18; k++){
		    check[k] = sendData[18 - k];
	    }

	    sendData[18] = generateccks(random, check, 18);
	    sendData[0] = generatercccr(random, 0);
	    encryptCommandBy(getrmser(random));

	    String uuid_temp_1 = String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16]);
	    String uuid_temp_2 = String.format("%02X%02X", encryptData[15], encryptData[14]);
	    String uuid_temp_3 = String.format("%02X%02X", encryptData[13], encryptData[12]);
	    String uuid_temp_4 = String.format("%02X%02X", encryptData[11], encryptData[10]);
	    String uuid_temp_5 = String.format("%02X%02X%02X%02X%02X%02X", encryptData[9], encryptData[8], encryptData[7], encryptData[6], encryptData[5], encryptData[4]);

	    s_uuid = String.format("%s-%s-%s-%s-%s", uuid_temp_1, uuid_temp_2, uuid_temp_3, uuid_temp_4, uuid_temp_5);

	    major = (encryptData[3] << 8) | encryptData[2];
	    minor = (encryptData[1] << 8) | encryptData[0];

	    majorString = String.format("%d", major);
	    minorString = String.format("%d", minor);
    }

    /**
     * Builds an on/off command that leaves deviceId untouched. On puts 0xaa in the colour slots
     * and 0x00 in slot 6; off puts zeros and 0x20.
     */
    private void commandForOnOffScene(String command, boolean onOff, int scene, int scale){
        for(int i = 0 ; i < 20 ; i++){
            sendData[i] = 0;
            encryptData[i] = 0;
        }

	    // Duration
	    int durationX = 0;
	    try{
		    durationX = calculatetmdft();
	    }
	    catch (Exception e){
	    }

	    if(scale==1){
		    sendData[19] = 0x88;
	    }
	    else {
		    sendData[19] = sendData[17];
	    }

        sendData[16] = (durationX & 0xff00000) >> 20;
        sendData[14] = (durationX & 0x00ff000) >> 12;
        sendData[12] = (durationX & 0x0000ff0) >> 4;

        if(onOff){
            sendData[10] = 0xaa;
            sendData[9] = 0xaa;
            sendData[8] = 0xaa;
            sendData[7] = 0xaa;
            sendData[6] = 0x00;
        }
        else{
            sendData[10] = 0;
            sendData[9] = 0;
            sendData[8] = 0;
            sendData[7] = 0;
            sendData[6] = 0x20;
        }

	    // scene is stored unchecked; only 0..255 fits a single byte slot.
	    sendData[5] = scene;

	    if(scale >= 3){
		    if(onOff){
			    sendData[6] = 0x00 | (sendData[6] & 0x1f);
		    }
		    else {
			    sendData[6] = 0x20 | (sendData[6] & 0x1f);
		    }
	    }

	    // Here the command bytes go into the ID slots: "AABBCC" gives [17]=0xAA, [15]=0xBB,
	    // [13]=0xCC, while slot 11 stays 0.
	    int[] index = {17, 15, 13};
	    for(int k = 0; k < 3; k++){
		    String temp = command.substring(2 * k,2 * k + 2);
		    int deviceIndex = Integer.parseInt(temp,16);
		    sendData[index[k]] = deviceIndex;
	    }

	    // High nibble 0x8 in this builder.
	    sendData[2] = 0x80 | (durationX & 0xf);

	    int random = ThreadLocalRandom.current().nextInt(0, 32);

	    // Check input is gathered the same way, after every payload slot is final.
	    int[] check = new int[18];
	    check[0] = sendData[19];

	    for(int k = 1; k < 18; k++){
		    check[k] = sendData[18 - k];
	    }

	    sendData[18] = generateccks(random, check, 18);
	    sendData[0] = generatercccr(random, 0);
	    encryptCommandBy(getrmser(random));

	    String uuid_temp_1 = String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16]);
	    String uuid_temp_2 = String.format("%02X%02X", encryptData[15], encryptData[14]);
	    String uuid_temp_3 = String.format("%02X%02X", encryptData[13], encryptData[12]);
	    String uuid_temp_4 = String.format("%02X%02X", encryptData[11], encryptData[10]);
	    String uuid_temp_5 = String.format("%02X%02X%02X%02X%02X%02X", encryptData[9], encryptData[8], encryptData[7], encryptData[6], encryptData[5], encryptData[4]);

	    s_uuid = String.format("%s-%s-%s-%s-%s", uuid_temp_1, uuid_temp_2, uuid_temp_3, uuid_temp_4, uuid_temp_5);

	    major = (encryptData[3] << 8) | encryptData[2];
	    minor = (encryptData[1] << 8) | encryptData[0];

	    majorString = String.format("%d", major);
	    minorString = String.format("%d", minor);
    }

    /**
     * Builds a power-on command, using command as the eight-digit device ID and hsb as in the
     * grouping builder. Unwritten slots start at 0xcd rather than 0, so slots 1, 3, 4 and 5 keep
     * 0xcd.
     */
    private void commandForResetPowerOn(String command, float[] hsb){
	    deviceId =  command;
	    for(int i = 0 ; i < 20 ; i++){
		    sendData[i] = 0xcd;
		    encryptData[i] = 0;
	    }

        float hue = hsb[0];
        float saturation = hsb[1];
        float brightness = hsb[2];
        float cct = hsb[3];

        // Hue
        int colorR = convertFloatToInt(hue);

        // Saturation
        int colorG = convertFloatToInt(saturation);

        // Brightness
        int colorB = convertFloatToInt(brightness);

        // Cct
        int colorW = convertFloatToInt(cct);

	    // Duration
	    int durationX = 0;
	    try{
		    durationX = calculatetmdft();
	    }
	    catch (Exception e){
	    }

	    sendData[19] = 0x88;

	    for(int k = 4; k >= 1; k--){
		    String temp = deviceId.substring(2 * (4 - k),2 * (4 - k) + 2);
		    int deviceIndex = Integer.parseInt(temp,16);
		    sendData[11 + ((4 - k) * 2)] = deviceIndex;
	    }

	    // Slot 19 ends up as the fourth ID byte, which the loop above has just placed in slot 17.
	    sendData[19] = sendData[17];
	    sendData[16] = (durationX & 0xff00000) >> 20;
	    sendData[14] = (durationX & 0x00ff000) >> 12;
	    sendData[12] = (durationX & 0x0000ff0) >> 4;
	    sendData[10] = (colorR);
	    sendData[9] = (colorG);
	    sendData[8] = (colorB);
	    sendData[7] = (colorW);
	    sendData[6] = 0xff;

	    // High nibble 0xc in this builder.
	    sendData[2] = 0xc0 | (durationX & 0xf);

	    int random = ThreadLocalRandom.current().nextInt(0, 32);

	    int[] check = new int[18];
	    check[0] = sendData[19];

	    for(int k = 1; k < 18; k++){
		    check[k] = sendData[18 - k];
	    }

	    sendData[18] = generateccks(random, check, 18);
	    sendData[0] = generatercccr(random, 0);

	    encryptCommandBy(getrmser(random));

	    String uuid_temp_1 = String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16]);
	    String uuid_temp_2 = String.format("%02X%02X", encryptData[15], encryptData[14]);
	    String uuid_temp_3 = String.format("%02X%02X", encryptData[13], encryptData[12]);
	    String uuid_temp_4 = String.format("%02X%02X", encryptData[11], encryptData[10]);
	    String uuid_temp_5 = String.format("%02X%02X%02X%02X%02X%02X", encryptData[9], encryptData[8], encryptData[7], encryptData[6], encryptData[5], encryptData[4]);

	    s_uuid = String.format("%s-%s-%s-%s-%s", uuid_temp_1, uuid_temp_2, uuid_temp_3, uuid_temp_4, uuid_temp_5);

	    major = (encryptData[3] << 8) | encryptData[2];
	    minor = (encryptData[1] << 8) | encryptData[0];

	    majorString = String.format("%d", major);
	    minorString = String.format("%d", minor);
    }

    /**
     * Starts from an all-0xff fill in both arrays, so slots 19, 1, 3, 4 and 5 stay 0xff. It needs
     * deviceId to hold eight hex digits from an earlier call, because the empty initial value
     * makes substring throw.
     */
    private void commandForScanningAll(){
	    for(int i = 0 ; i < 20 ; i++){
		    sendData[i] = 0xff;
		    encryptData[i] = 0xff;
	    }

	    // Duration
	    int durationX = 0;
	    try{
		    durationX = calculatetmdft();
	    }
	    catch (Exception e){
	    }

	    for(int k = 4; k >= 1; k--){
		    String temp = deviceId.substring(2 * (4 - k),2 * (4 - k) + 2);
		    int deviceIndex = Integer.parseInt(temp,16);
		    sendData[11 + ((4 - k) * 2)] = deviceIndex;
	    }

	    sendData[16] = (durationX & 0xff00000) >> 20;
	    sendData[14] = (durationX & 0x00ff000) >> 12;
	    sendData[12] = (durationX & 0x0000ff0) >> 4;
	    sendData[10] = 0xff;
	    sendData[9] = 0xff;
	    sendData[8] = 0xff;
	    sendData[7] = 0xff;
	    // Same 0xe0 marker and time-only slot 2 as the OTA builder; only the colour slots differ.
	    sendData[6] = 0xe0;
	    sendData[2] = 0x00 | (durationX & 0x0f);

	    int random = ThreadLocalRandom.current().nextInt(0, 32);

	    int[] check = new int[18];
	    check[0] = sendData[19];

	    for(int k = 1; k < 18; k++){
		    check[k] = sendData[18 - k];
	    }

	    sendData[18] = generateccks(random, check, 18);
	    sendData[0] = generatercccr(random, 0);
	    encryptCommandBy(getrmser(random));

	    String uuid_temp_1 = String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16]);
	    String uuid_temp_2 = String.format("%02X%02X", encryptData[15], encryptData[14]);
	    String uuid_temp_3 = String.format("%02X%02X", encryptData[13], encryptData[12]);
	    String uuid_temp_4 = String.format("%02X%02X", encryptData[11], encryptData[10]);
	    String uuid_temp_5 = String.format("%02X%02X%02X%02X%02X%02X", encryptData[9], encryptData[8], encryptData[7], encryptData[6], encryptData[5], encryptData[4]);

	    s_uuid = String.format("%s-%s-%s-%s-%s", uuid_temp_1, uuid_temp_2, uuid_temp_3, uuid_temp_4, uuid_temp_5);

	    major = (encryptData[3] << 8) | encryptData[2];
	    minor = (encryptData[1] << 8) | encryptData[0];

	    majorString = String.format("%d", major);
	    minorString = String.format("%d", minor);
    }

    /**
     * Builds a scene command with the ID slots forced to 0xff instead of a parsed ID. scene goes
     * to slot 5, and command fills slots 4, 3 and 1 as in the grouping builder.
     */
    private void commandForScene(String command, int force, int scene){
        for(int i = 0 ; i < 20 ; i++){
            sendData[i] = 0xff;
            encryptData[i] = 0;
        }

	    // Duration
	    int durationX = 0;
	    try{
		    durationX = calculatetmdft();
	    }
	    catch (Exception e){
	    }

	    // Set before the fill loop, so slot 19 is 0x88 whatever the other slots hold.
	    sendData[19] = 0x88;
	    for(int k = 4; k >= 1; k--){
		    sendData[11 + ((4 - k) * 2)] = 0xff;
	    }

	    sendData[16] = (durationX & 0xff00000) >> 20;
	    sendData[14] = (durationX & 0x00ff000) >> 12;
	    sendData[12] = (durationX & 0x0000ff0) >> 4;
	    sendData[5] = scene;

	    int[] index = {1, 3, 4};
	    for(int k = 3; k >= 1; k--){
		    String temp = command.substring(2 * (3 - k),2 * (3 - k) + 2);
		    int deviceIndex = Integer.parseInt(temp,16);
		    sendData[index[k - 1]] = deviceIndex;
	    }

	    // force becomes the high nibble; only 0..15 keeps slot 2 within one byte. For example,
	    // force 3 with time nibble 7 gives 0x37.
	    sendData[2] = force << 4 | (durationX & 0xf);

	    int random = ThreadLocalRandom.current().nextInt(0, 32);
	    int[] check = new int[18];
	    check[0] = sendData[19];

	    for(int k = 1; k < 18; k++){
		    check[k] = sendData[18 - k];
	    }

	    // Check value first, then header, then encryption: the check input above must not include
	    // slot 18, and encryptCommandBy needs both slots filled.
	    sendData[18] = generateccks(random, check, 18);
	    sendData[0] = generatercccr(random, 0);
	    encryptCommandBy(getrmser(random));

	    String uuid_temp_1 = String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16]);
	    String uuid_temp_2 = String.format("%02X%02X", encryptData[15], encryptData[14]);
	    String uuid_temp_3 = String.format("%02X%02X", encryptData[13], encryptData[12]);
	    String uuid_temp_4 = String.format("%02X%02X", encryptData[11], encryptData[10]);
	    String uuid_temp_5 = String.format("%02X%02X%02X%02X%02X%02X", encryptData[9], encryptData[8], encryptData[7], encryptData[6], encryptData[5], encryptData[4]);

	    s_uuid = String.format("%s-%s-%s-%s-%s", uuid_temp_1, uuid_temp_2, uuid_temp_3, uuid_temp_4, uuid_temp_5);

	    // Major and minor are derived the same way as in every other builder, from encryptData
	    // slots 3..0.
	    major = (encryptData[3] << 8) | encryptData[2];
	    minor = (encryptData[1] << 8) | encryptData[0];

	    majorString = String.format("%d", major);
	    minorString = String.format("%d", minor);
    }
}
