/*
 * Builds a 20-byte command for a beacon, scrambles it, and turns the result into an iBeacon-style
 * identity: a 16-byte UUID string plus 16-bit major and minor values. Each build method first
 * zeroes the shared sendData and encryptData buffers. It then fills sendData with a device or
 * group id, a 28-bit value from calculatetmdft, light values or an on/off pattern, a repeat count
 * and a three-byte id. After that it sets two bytes from a random number in 0..31, passes the same
 * number to getrmser and encryptCommandBy, and reads encryptData back into s_uuid, major and
 * minor. All results live in fields, so one build must finish before the next starts.
 */
package net.weltavan.beacon;

import android.annotation.TargetApi;
import android.os.Build;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class C2MeCommandHelper {
    /**
     * Holds the id passed to the last device build; the first two overloads read their hex pairs
     * back from it.
     */
    private String deviceId = "";
    /**
     * Six hex digits are read as three bytes by the first device overload, whenever its length is
     * exactly 6.
     */
    private String txId = "FFEEDD";

    /**
     * Plain command bytes, indexed 0..19; index 19 ends up as the first UUID byte and index 0 as
     * the last minor byte.
     */
    private int[] sendData = new int[20];
    /**
     * Read after encryptCommandBy to build the identity; it is zeroed at the start of every build,
     * so all it holds comes from that call.
     */
    private int[] encryptData= new int[20];
    /**
     * Output of the last build; every build method overwrites these five fields together.
     */
    private String s_uuid;
    private int major = 0;
    private int minor = 0;
    private String majorString;
    private String minorString;

    /**
     * Added to the month in the date fallback; the third device overload adds the literal 20
     * instead, which matches only while this stays 20.
     */
    private int android_offset = 20;

    /**
     * When true, the second and third device overloads and the first scene overload put random
     * bytes in the id slots instead of a given id; the first device overload and the second scene
     * overload ignore it.
     */
    public boolean dynamicRID = true;

    /**
     * Builds a device command from four light values and an intensity, using txId or today's date
     * for bytes 1, 3 and 4. devId must start with 8 hex digits and wl must hold at least 4 values,
     * or substring, parseInt or the array read throw out of this method.
     */
    private void m2CommandForDevice(String devId, float intensity, float[] wl, int repeatCnt) {
        deviceId = devId;
        // Both buffers are reused across calls, so the reset keeps bytes from an earlier command
        // out of slots this method does not write.
        for (int i = 0; i < 20; i++) {
            sendData[i] = 0x00;
            encryptData[i] = 0x00;
        }

        float wl1 = wl[0];
        float wl2 = wl[1];
        float wl3 = wl[2];
        float wl4 = wl[3];

        int wlII1 = convertFloatToInt(wl1);
        int wlII2 = convertFloatToInt(wl2);
        int wlII3 = convertFloatToInt(wl3);
        int wlII4 = convertFloatToInt(wl4);

        int tmdft = 0;
        // Any exception from calculatetmdft is dropped and tmdft stays 0, so bytes 16, 14 and 12
        // become 0 and byte 2 becomes 0x20.
        try {
            tmdft = calculatetmdft(intensity);
        }catch (Exception e){}

        sendData[19] = 0x88;
        // Pairs of devId go to every second slot from 11. For "A1B2C3D4": i=4 gives chars 0..2
        // into index 11 (0xA1), then 13 gets 0xB2, 15 gets 0xC3 and 17 gets 0xD4.
        for (int i = 4; i >= 1; i--) {
            int sp = 2 * (4 - i);
            int ep = sp + 2;
            String subString = deviceId.substring(sp, ep);
            int toInt = Integer.parseInt(subString, 16);
            sendData[11+ep - 2] = toInt;
        }

        // Overwrites the 0x88 set above with the last device byte, so byte 19 matches byte 17
        // (0xD4 in the example).
        sendData[19] =  sendData[17];
        // Splits the low 28 bits of tmdft into bytes and a nibble. For 0x1234567: byte 16 = 0x12,
        // byte 14 = 0x34, byte 12 = 0x56, and gty = 7, which later gives byte 2 = 0x27. Bits above
        // 27 are dropped.
        sendData[16] = (tmdft & 0xff00000) >> 20;
        sendData[14] = (tmdft & 0xff000) >> 12;
        sendData[12] = (tmdft & 0xff0) >> 4;
        sendData[10] = wlII1;
        sendData[9] = wlII2;
        sendData[8] = wlII3;
        sendData[7] = wlII4;
        int gty = tmdft & 0xf;
        sendData[6] = 0x00;
        sendData[5] = repeatCnt;

        /* Fill RID */
        int byteNumArray[] ={1,3,4};
        // Maps the three pairs in reverse through byteNumArray. For "FFEEDD": i=3 puts 0xFF at
        // index 4, i=2 puts 0xEE at index 3, and i=1 puts 0xDD at index 1.
        if( txId.length()  == 6)
        {
            for (int i = 3; i >= 1; i--) {
                int sp = 2 * (3 - i);
                int ep = sp + 2;
                String subString = txId.substring(sp, ep);
                int toInt = Integer.parseInt(subString, 16);
                sendData[byteNumArray[i-1] ] = toInt;
            }
        }
        else
        {
            // Fallback when the id is not exactly six characters: year at 4, month plus
            // android_offset at 3, day at 1.
            Date date = new Date();
            sendData[4] =  getYearFrom( date );
            sendData[3] =  getMonthFrom( date ) + android_offset;
            sendData[1] =  getDayFrom( date );
        }
        // Written after the id fill so the high nibble 0x2 and the low tmdft nibble always occupy
        // byte 2.
        sendData[2] = 0x20|gty;

        /* Set ccks and rccr values */
        int randomNum = ThreadLocalRandom.current().nextInt(0, 32);
        // Gathers every byte except 18 and 0, in the order 19, 17, 16, ..., 1. Those two are left
        // out because they are filled next from this array and from randomNum.
        int arr[] = new int[18];
        arr[0] = sendData[19];

        for (int j = 1; j < 18; j++){
            arr[j] = sendData[18 - j ];
        }

        sendData[18] = generateccks(randomNum, arr, 18);
        sendData[0] = generatercccr(randomNum, 0);

        //* Encrypt data */
        String rmsr = getrmser(randomNum);
        // Must run after bytes 18 and 0 are set, since encryptData is read right after this to
        // build the identity.
        encryptCommandBy(rmsr);

        //* Generate uuid string */
        String mfr  = String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16]);
        String sso = String.format("%02X%02X" , encryptData[15],encryptData[14]);
        String syt = String.format("%02X%02X" , encryptData[13],encryptData[12]);
        String clt = String.format("%02X%02X" , encryptData[11],encryptData[10]);
        String ueid = String.format("%02X%02X%02X%02X%02X%02X", encryptData[9],encryptData[8],encryptData[7],encryptData[6],encryptData[5],encryptData[4]);
        s_uuid = String.format("%s-%s-%s-%s-%s", mfr, sso,syt,clt,ueid);

        //* generated major and minor */
        major = (encryptData[3] << 8) | (encryptData[2]);
        minor = (encryptData[1] << 8) | (encryptData[0]);

        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    /**
     * Same build as the first overload, but the three id bytes come from random values when
     * dynamicRID is set, and otherwise from transaction_id or the date.
     */
    private void m2CommandForDevice(String devId, String transaction_id, float intensity, float[] wl, int repeatCnt) {
        deviceId = devId;
        for (int i = 0; i < 20; i++) {
            sendData[i] = 0x00;
            encryptData[i] = 0x00;
        }

        float wl1 = wl[0];
        float wl2 = wl[1];
        float wl3 = wl[2];
        float wl4 = wl[3];

        int wlII1 = convertFloatToInt(wl1);
        int wlII2 = convertFloatToInt(wl2);
        int wlII3 = convertFloatToInt(wl3);
        int wlII4 = convertFloatToInt(wl4);

        int tmdft = 0;
        try {
            tmdft = calculatetmdft(intensity);
        }catch (Exception e){}

        sendData[19] = 0x88;
        for (int i = 4; i >= 1; i--) {
            int sp = 2 * (4 - i);
            int ep = sp + 2;
            String subString = deviceId.substring(sp, ep);
            int toInt = Integer.parseInt(subString, 16);
            sendData[11+ep - 2] = toInt;
        }

        sendData[19] =  sendData[17];
        sendData[16] = (tmdft & 0xff00000) >> 20;
        sendData[14] = (tmdft & 0xff000) >> 12;
        sendData[12] = (tmdft & 0xff0) >> 4;
        sendData[10] = wlII1;
        sendData[9] = wlII2;
        sendData[8] = wlII3;
        sendData[7] = wlII4;
        int gty = tmdft & 0xf;
        sendData[6] = 0x00;
        sendData[5] = repeatCnt;

        /* Fill RID */
        int byteNumArray[] ={1,3,4};
        // A new Random draws each byte in 0..255 into indices 1, 3 and 4; transaction_id is not
        // read on this path.
        if( dynamicRID ){
            Random rand = new Random();
            for (int i = 0; i <= 2; i++) {
                int randInt = rand.nextInt(256);
                sendData[byteNumArray[i]] = randInt;
            }
        }
        else {
            // transaction_id is dereferenced only here, so null is tolerated only while dynamicRID
            // is true.
            if( transaction_id.length()  == 6)
            {
                for (int i = 3; i >= 1; i--) {
                    int sp = 2 * (3 - i);
                    int ep = sp + 2;
                    String subString = transaction_id.substring(sp, ep);
                    int toInt = Integer.parseInt(subString, 16);
                    sendData[byteNumArray[i-1] ] = toInt;
                }
            }
            else
            {
                Date date = new Date();
                sendData[4] =  getYearFrom( date );
                sendData[3] =  getMonthFrom( date ) + android_offset;
                sendData[1] =  getDayFrom( date );
            }
        }
        sendData[2] = 0x20|gty;

        /* Set ccks and rccr values */
        int randomNum = ThreadLocalRandom.current().nextInt(0, 32);
        int arr[] = new int[18];
        arr[0] = sendData[19];

        for (int j = 1; j < 18; j++){
            arr[j] = sendData[18 - j ];
        }

        sendData[18] = generateccks(randomNum, arr, 18);
        sendData[0] = generatercccr(randomNum, 0);

        //* Encrypt data */
        String rmsr = getrmser(randomNum);
        encryptCommandBy(rmsr);

        //* Generate uuid string */
        String mfr  = String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16]);
        String sso = String.format("%02X%02X" , encryptData[15],encryptData[14]);
        String syt = String.format("%02X%02X" , encryptData[13],encryptData[12]);
        String clt = String.format("%02X%02X" , encryptData[11],encryptData[10]);
        String ueid = String.format("%02X%02X%02X%02X%02X%02X", encryptData[9],encryptData[8],encryptData[7],encryptData[6],encryptData[5],encryptData[4]);
        s_uuid = String.format("%s-%s-%s-%s-%s", mfr, sso,syt,clt,ueid);

        //* generated major and minor */
        major = (encryptData[3] << 8) | (encryptData[2]);
        minor = (encryptData[1] << 8) | (encryptData[0]);

        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    /**
     * Device build without an intensity: it calls the no-argument calculatetmdft and has no
     * fixed-id path. With dynamicRID off it always uses the date.
     */
    private void m2CommandForDevice(String devId, float[] wl, int repeatCnt) {
        deviceId = devId;
        for (int i = 0; i < 20; i++) {
            sendData[i] = 0x00;
            encryptData[i] = 0x00;
        }

        float wl1 = wl[0];
        float wl2 = wl[1];
        float wl3 = wl[2];
        float wl4 = wl[3];

        int wlII1 = convertFloatToInt(wl1);
        int wlII2 = convertFloatToInt(wl2);
        int wlII3 = convertFloatToInt(wl3);
        int wlII4 = convertFloatToInt(wl4);

        int tmdft = 0;
        try {
            tmdft = calculatetmdft();
        }catch (Exception e){}

        sendData[19] = 0x88;
        for (int i = 4; i >= 1; i--) {
            int sp = 2 * (4 - i);
            int ep = sp + 2;
            // Reads devId directly rather than the deviceId field, although both hold the same
            // value after the assignment above.
            String subString = devId.substring(sp, ep);
            int toInt = Integer.parseInt(subString, 16);
            sendData[11+ep - 2] = toInt;
        }

        sendData[19] =  sendData[17];
        sendData[16] = (tmdft & 0xff00000) >> 20;
        sendData[14] = (tmdft & 0xff000) >> 12;
        sendData[12] = (tmdft & 0xff0) >> 4;
        sendData[10] = wlII1;
        sendData[9] = wlII2;
        sendData[8] = wlII3;
        sendData[7] = wlII4;
        int gty = tmdft & 0xf;
        sendData[6] = 0x00;
        sendData[5] = repeatCnt;

        /* Fill RID */
        if( dynamicRID ){
            int byteNumArray[] ={1,3,4};
            Random rand = new Random();
            for (int i = 0; i <= 2; i++) {
                int randInt = rand.nextInt(256);
                sendData[byteNumArray[i]] = randInt;
            }
        }
        else {
            Date date = new Date();
            sendData[4] =  getYearFrom( date );
            // The literal 20 stands where the other overloads use android_offset.
            sendData[3] =  getMonthFrom( date ) + 20;
            sendData[1] =  getDayFrom( date );
        }
        sendData[2] = 0x20|gty;

        /* Set ccks and rccr values */
        int randomNum = ThreadLocalRandom.current().nextInt(0, 32);

        int arr[] = new int[18];
        arr[0] = sendData[19];


        for (int j = 1; j < 18; j++){
            arr[j] = sendData[18 - j ];
        }

        sendData[18] = generateccks(randomNum, arr, 18);
        sendData[0] = generatercccr(randomNum, 0);

        //* Encrypt data */
        String rmsr = getrmser(randomNum);
        encryptCommandBy(rmsr);

        //* Generate uuid string */
        String mfr  = String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16]);
        String sso = String.format("%02X%02X" , encryptData[15],encryptData[14]);
        String syt = String.format("%02X%02X" , encryptData[13],encryptData[12]);
        String clt = String.format("%02X%02X" , encryptData[11],encryptData[10]);
        String ueid = String.format("%02X%02X%02X%02X%02X%02X", encryptData[9],encryptData[8],encryptData[7],encryptData[6],encryptData[5],encryptData[4]);
        s_uuid = String.format("%s-%s-%s-%s-%s", mfr, sso,syt,clt,ueid);

        //* generated major and minor */
        major = (encryptData[3] << 8) | (encryptData[2]);
        minor = (encryptData[1] << 8) | (encryptData[0]);

        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }


    /**
     * Builds an on/off command for a group. gty must start with 6 hex digits, and uuid must too
     * when dynamicRID is false; type 1 marks byte 19 with 0x88.
     */
    private void m2CommandForOnOffScene(String gty, boolean onFlag, String uuid, int repeatCnt, float offset, int type) {

        for (int i = 0; i < 20; i++) {
            sendData[i] = 0x00;
            encryptData[i] = 0x00;
        }
        int tmdft = 0;
        try {
            tmdft = calculatetmdft(offset);
        }catch (Exception e){}


        if( type == 1 ) {
            sendData[19] = 0x88;
        }
        else {
            // Byte 17 still holds the zero from the reset here, because the group id is written
            // further down.
            sendData[19] =  sendData[17];
        }

        sendData[16] = (tmdft & 0xff00000) >> 20;
        sendData[14] = (tmdft & 0xff000) >> 12;
        sendData[12] = (tmdft & 0xff0) >> 4;
        // On puts 0xAA in bytes 10..7 and off puts 0x00; both set byte 6 to 0x20.
        if (onFlag) {
            sendData[10] = 0xAA;
            sendData[9] = 0xAA;
            sendData[8] = 0xAA;
            sendData[7] = 0xAA;
            sendData[6] = 0x20;
        }
        else {
            sendData[10] = 0x00;
            sendData[9] = 0x00;
            sendData[8] = 0x00;
            sendData[7] = 0x00;
            sendData[6] = 0x20;
        }
        sendData[5] = repeatCnt;

        /* Fill group id */
        int byteNumArray[] ={17,15,13};
        // Group pairs go to 17, 15 and 13 in string order. For "A1B2C3": 17 = 0xA1, 15 = 0xB2, 13
        // = 0xC3. This is the reverse of the device layout, which starts at 11.
        for( int i = 0; i < 3; i++){
            int sp = 2*i;
            int ep = sp + 2;
            String subString = gty.substring(sp, ep);
            int toInt = Integer.parseInt(subString, 16);
            sendData[byteNumArray[i]] = toInt;
        }

        /* Fill uuid */
        if( dynamicRID ){
            // Random bytes fill indices 4, 3 and 2; the byte at 2 is moved to 1 below.
            Random rand = new Random();
            for (int i = 0; i <= 2; i++) {
                int randInt = rand.nextInt(256);
                sendData[4 - i] = randInt;
            }
        }
        else {
            // Pair i goes to index 4 - i. For "112233": 4 = 0x11, 3 = 0x22, 2 = 0x33.
            for (int i = 0; i <= 2; i++) {
                int sp = 2*i;
                int ep = sp + 2;
                String subString = uuid.substring(sp, ep);
                int toInt = Integer.parseInt(subString, 16);
                sendData[4 - i] = toInt;
            }
        }

        // The copy must come before byte 2 is overwritten, or the third id byte is lost. With
        // "112233", byte 1 becomes 0x33 and byte 2 becomes 0x20 | (tmdft & 0xf).
        sendData[1] = sendData[2];
        sendData[2] = 0x20|(tmdft & 0xf);

        /* Set ccks and rccr values */
        int randomNum = ThreadLocalRandom.current().nextInt(0, 32);
        int arr[] = new int[18];
        arr[0] = sendData[19];

        for (int j = 1; j < 18; j++){
            arr[j] = sendData[18 - j ];
        }

        sendData[18] = generateccks(randomNum, arr, 18);
        sendData[0] = generatercccr(randomNum, 0);

        //* Encrypt data */
        String rmsr = getrmser(randomNum);
        encryptCommandBy(rmsr);

        //* Generate uuid string */
        String mfr  = String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16]);
        String sso = String.format("%02X%02X" , encryptData[15],encryptData[14]);
        String syt = String.format("%02X%02X" , encryptData[13],encryptData[12]);
        String clt = String.format("%02X%02X" , encryptData[11],encryptData[10]);
        String ueid = String.format("%02X%02X%02X%02X%02X%02X", encryptData[9],encryptData[8],encryptData[7],encryptData[6],encryptData[5],encryptData[4]);
        s_uuid = String.format("%s-%s-%s-%s-%s", mfr, sso,syt,clt,ueid);

        //* generated major and minor */
        major = (encryptData[3] << 8) | (encryptData[2]);
        minor = (encryptData[1] << 8) | (encryptData[0]);

        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    /**
     * On/off group build that always uses the given uuid string and ignores dynamicRID. A non-null
     * date selects the two-argument calculatetmdft, and byte 19 is never written.
     */
    private void m2CommandForOnOffScene(String gty, boolean onFlag, String uuid, Date date, int repeatCnt, float offset) {

        for (int i = 0; i < 20; i++) {
            sendData[i] = 0x00;
            encryptData[i] = 0x00;
        }
        int tmdft = 0;
        try {
            // Any exception from either calculatetmdft call leaves tmdft at 0, as in the other
            // builds.
            if( date == null )
                tmdft = calculatetmdft(offset);
            else
                tmdft = calculatetmdft(date, offset);
        }catch (Exception e){}

        sendData[16] = (tmdft & 0xff00000) >> 20;
        sendData[14] = (tmdft & 0xff000) >> 12;
        sendData[12] = (tmdft & 0xff0) >> 4;
        if (onFlag) {
            sendData[10] = 0xAA;
            sendData[9] = 0xAA;
            sendData[8] = 0xAA;
            sendData[7] = 0xAA;
            sendData[6] = 0x20;
        }
        else {
            sendData[10] = 0x00;
            sendData[9] = 0x00;
            sendData[8] = 0x00;
            sendData[7] = 0x00;
            sendData[6] = 0x20;
        }
        sendData[5] = repeatCnt;

        /* Fill group id */
        int byteNumArray[] ={17,15,13};
        for( int i = 0; i < 3; i++){
            int sp = 2*i;
            int ep = sp + 2;
            String subString = gty.substring(sp, ep);
            int toInt = Integer.parseInt(subString, 16);
            sendData[byteNumArray[i]] = toInt;
        }

        /* Fill uuid */
        for (int i = 0; i <= 2; i++) {
            // Same mapping as the first scene overload: pair i goes to index 4 - i, so uuid needs
            // at least 6 hex digits.
            int sp = 2*i;
            int ep = sp + 2;
            String subString = uuid.substring(sp, ep);
            int toInt = Integer.parseInt(subString, 16);
            sendData[4 - i] = toInt;
        }


        // Copies the third uuid byte into index 1 before byte 2 gets the 0x20 marker and the tmdft
        // nibble.
        sendData[1] = sendData[2];
        sendData[2] = 0x20|(tmdft & 0xf);

        /* Set ccks and rccr values */
        int randomNum = ThreadLocalRandom.current().nextInt(0, 32);
        int arr[] = new int[18];
        // Byte 19 still holds the 0 from the reset, so arr[0] is 0 and the first UUID byte comes
        // from encrypting 0.
        arr[0] = sendData[19];

        for (int j = 1; j < 18; j++){
            arr[j] = sendData[18 - j ];
        }

        sendData[18] = generateccks(randomNum, arr, 18);
        sendData[0] = generatercccr(randomNum, 0);

        //* Encrypt data */
        String rmsr = getrmser(randomNum);
        encryptCommandBy(rmsr);

        //* Generate uuid string */
        String mfr  = String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16]);
        String sso = String.format("%02X%02X" , encryptData[15],encryptData[14]);
        String syt = String.format("%02X%02X" , encryptData[13],encryptData[12]);
        String clt = String.format("%02X%02X" , encryptData[11],encryptData[10]);
        String ueid = String.format("%02X%02X%02X%02X%02X%02X", encryptData[9],encryptData[8],encryptData[7],encryptData[6],encryptData[5],encryptData[4]);
        s_uuid = String.format("%s-%s-%s-%s-%s", mfr, sso,syt,clt,ueid);

        //* generated major and minor */
        major = (encryptData[3] << 8) | (encryptData[2]);
        minor = (encryptData[1] << 8) | (encryptData[0]);

        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

}
