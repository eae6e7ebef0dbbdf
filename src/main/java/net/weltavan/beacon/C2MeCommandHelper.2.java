/*
 * Builds 20-value light commands in the shared sendData array, encrypts them into encryptData, and
 * turns the result into a beacon-style UUID string plus two 16-bit numbers. Every builder takes
 * the same path: it clears both arrays and takes tmdft from calculatetmdft. It then places the
 * lamp id pairs, the tmdft slices and the command-specific scene or colour bytes. Next it fills
 * index 18 and index 0 from one random t and calls encryptCommandBy. The encrypted values are read
 * back in descending index order: indices 19 to 4 form the UUID, indices 3 and 2 form major, and
 * indices 1 and 0 form minor.
 */
package net.weltavan.beacon;

import android.annotation.TargetApi;
import java.util.concurrent.ThreadLocalRandom;

/**
 * All builders share the arrays and result fields declared at the bottom, so each call overwrites
 * the previous command's bytes and outputs. Read s_uuid, major, minor and their strings before
 * building the next command.
 */
@TargetApi(21)
public class C2MeCommandHelper {

    /**
     * Builds a clear-scene command. Scene_id needs at least six hex digits and lamp_id at least
     * eight, or substring or parseInt throws. The parameter order is Scene_id then lamp_id, the
     * reverse of commandForClearSceneInDevice, so check the order at each call.
     */
    private void commandForClearSceneFromDevice(String Scene_id, String lamp_id, int scene_no){
        this.deviceId = lamp_id;
        // Both arrays are reused across calls, so zeroing them keeps bytes from an earlier command
        // out of positions this builder does not set.
        for (int i = 0; i < 20; ++i){
            this.sendData[i] = 0;
            this.encryptData[i] = 0;
        }
        int tmdft = 0;
        // If calculatetmdft throws, the exception is dropped and tmdft stays 0, so every tmdft
        // slice written below becomes 0.
        try{
            tmdft = this.calculatetmdft();
        } catch(Exception e) {}

        //Lamp ID : 8byte
        for(int j = 4; j >= 1; --j) {
            // offset runs 0, 2, 4, 6, so the lamp id's hex pairs land on odd indices 11, 13, 15
            // and 17. For "0A1B2C3D" that gives 0x0A, 0x1B, 0x2C and 0x3D.
            int offset = (4 - j) * 2;
            int value = Integer.parseInt(this.deviceId.substring(offset, offset + 2), 16);
            this.sendData[11 + offset] = value;
        }
        // Index 19 repeats the last lamp id pair (0x3D in the example) and becomes the first value
        // of the check input built below.
        this.sendData[19] = this.sendData[17];

        //tmdft
        this.sendData[16] = (tmdft&0xFF00000) >> 5 * 4;
        this.sendData[14] = (tmdft&0x0FF000) >> 3 * 4;
        this.sendData[12] = (tmdft&0x000FF0) >> 1 * 4;

        //scene zone
        this.sendData[10] = 0xFF;
        // Indices 5 to 10 are constants for this command, so between clear commands only the lamp
        // id, tmdft, Scene_id and the random t vary.
        this.sendData[9] = 0xFF;
        this.sendData[8] = 0xAA;

        this.sendData[7] = 0xAA;

        //Scene number data[6]
        this.sendData[6] = 0xC1;

        //Time information
        this.sendData[5] = 0xFF;

        //scene_id : 3byte
        int[] scene_id_offset = new int[]{1,3,4};
        for(int j = 3; j >= 1; --j) {
            // scene_id_offset is indexed with j-1 while j counts down, so hex pairs 0, 1 and 2 of
            // Scene_id go to indices 4, 3 and 1. "A1B2C3" gives 0xA1, 0xB2 and 0xC3.
            int offset = (3 - j) * 2;
            int value = Integer.parseInt(Scene_id.substring(offset, offset + 2), 16);
            this.sendData[scene_id_offset[j-1]] = value;
        }

        //scene_no
        this.sendData[2] = (0x0F&tmdft) | 5 << 4;

        //CRC
        int t = ThreadLocalRandom.current().nextInt(0, 32);
        // The check input holds index 19, then indices 17 down to 1, all already final. Indices 18
        // and 0 are left out because they are written afterwards from t and this input.
        int[] b = new int[18];
        b[0] = this.sendData[19];
        for (int i=1;i<18;i++){
            b[i] = this.sendData[18-i];
        }


        this.sendData[18] = generateccks(t,b,18);

        this.sendData[0] = generatercccr(t, 0);
        // encryptCommandBy runs only after indices 0 and 18 are set, so the whole 20-value command
        // is final by then. The values formatted below come from encryptData, which was zeroed at
        // the start.
        this.encryptCommandBy(this.getrmser(t));

        // Formats encryptData from index 19 down to 4 as 8-4-4-4-12 hex groups, with two digits
        // per value in 0..255. This gives a 36-character UUID string.
        String deviceUUID = String.format("%s-%s-%s-%s-%s",
                String.format("%02X%02X%02X%02X",
                        this.encryptData[19], this.encryptData[18], this.encryptData[17], this.encryptData[16]),
                String.format("%02X%02X",
                        this.encryptData[15], this.encryptData[14]),
                String.format("%02X%02X",
                        this.encryptData[13], this.encryptData[12]),
                String.format("%02X%02X",
                        this.encryptData[11], this.encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",
                        this.encryptData[9], this.encryptData[8], this.encryptData[7], this.encryptData[6], this.encryptData[5], this.encryptData[4])
        );

        this.s_uuid = deviceUUID;
        // Each pair forms a big-endian 16-bit value: major is index 3 then 2, and minor is index 1
        // then 0. For example, 0x12 and 0x34 give 0x1234, stored as 4660 and printed as "4660".
        int major_16 = this.encryptData[3];
        int minor_16 = this.encryptData[1];
        major_16 = major_16 << 8 | this.encryptData[2];
        minor_16 = minor_16 << 8 | this.encryptData[0];

        this.major = major_16;
        this.minor = minor_16;


        this.majorString = String.format("%d", major_16);
        this.minorString = String.format("%d", minor_16);
    }


    //씬 전체 삭제
    private void commandForClearSceneInDevice(String lamp_id, String Scene_id, int value_no){
        // lamp_id comes before Scene_id here, the reverse of commandForClearSceneFromDevice,
        // although the bytes built are the same. Swapped arguments would read the lamp id from the
        // six-digit scene string and throw.
        this.deviceId = lamp_id;
        for (int i = 0; i < 20; ++i){
            this.sendData[i] = 0;
            this.encryptData[i] = 0;
        }
        int tmdft = 0;
        // As in the other builders, a failure here silently leaves tmdft at 0.
        try{
            tmdft = this.calculatetmdft();
        } catch(Exception e) {}

        //Lamp ID : 8byte
        for(int j = 4; j >= 1; --j) {
            int offset = (4 - j) * 2;
            int value = Integer.parseInt(this.deviceId.substring(offset, offset + 2), 16);
            this.sendData[11 + offset] = value;
        }
        this.sendData[19] = this.sendData[17];

        //tmdft
        this.sendData[16] = (tmdft&0xFF00000) >> 5 * 4;
        this.sendData[14] = (tmdft&0x0FF000) >> 3 * 4;
        this.sendData[12] = (tmdft&0x000FF0) >> 1 * 4;

        //scene zone
        this.sendData[10] = 0xFF;
        this.sendData[9] = 0xFF;
        this.sendData[8] = 0xAA;

        this.sendData[7] = 0xAA;

        //Scene number data[6]
        this.sendData[6] = 0xC1;

        //Time information
        this.sendData[5] = 0xFF;

        //scene_id : 3byte
        int[] scene_id_offset = new int[]{1,3,4};
        for(int j = 3; j >= 1; --j) {
            int offset = (3 - j) * 2;
            int value = Integer.parseInt(Scene_id.substring(offset, offset + 2), 16);
            this.sendData[scene_id_offset[j-1]] = value;
        }

        //scene_no
        this.sendData[2] = (0x0F&tmdft) | 5 << 4;

        //CRC
        int t = ThreadLocalRandom.current().nextInt(0, 32);
        // The check input again holds index 19, then 17 down to 1; indices 18 and 0 are filled
        // after it.
        int[] b = new int[18];
        b[0] = this.sendData[19];
        for (int i=1;i<18;i++){
            b[i] = this.sendData[18-i];
        }


        this.sendData[18] = generateccks(t,b,18);

        this.sendData[0] = generatercccr(t, 0);
        this.encryptCommandBy(this.getrmser(t));

        String deviceUUID = String.format("%s-%s-%s-%s-%s",
                String.format("%02X%02X%02X%02X",
                        this.encryptData[19], this.encryptData[18], this.encryptData[17], this.encryptData[16]),
                String.format("%02X%02X",
                        this.encryptData[15], this.encryptData[14]),
                String.format("%02X%02X",
                        this.encryptData[13], this.encryptData[12]),
                String.format("%02X%02X",
                        this.encryptData[11], this.encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",
                        this.encryptData[9], this.encryptData[8], this.encryptData[7], this.encryptData[6], this.encryptData[5], this.encryptData[4])
        );

        // The outputs are derived exactly as in commandForClearSceneFromDevice, so the two methods
        // give matching results for matching inputs.
        this.s_uuid = deviceUUID;
        int major_16 = this.encryptData[3];
        int minor_16 = this.encryptData[1];
        major_16 = major_16 << 8 | this.encryptData[2];
        minor_16 = minor_16 << 8 | this.encryptData[0];

        this.major = major_16;
        this.minor = minor_16;


        this.majorString = String.format("%d", major_16);
        this.minorString = String.format("%d", minor_16);
    }



    /**
     * Builds a create-scene command. Unlike the clear commands, it fills indices 5 and 7 to 10
     * with 0xAA and chooses index 6 from value_no and isOnOff.
     */
    private void commandForCreateScene(String Scene_id, String lamp_id, int value_no, boolean isOnOff){
        this.deviceId = lamp_id;
        for (int i = 0; i < 20; ++i){
            this.sendData[i] = 0;
            this.encryptData[i] = 0;
        }
        int tmdft = 0;
        try{
            tmdft = this.calculatetmdft();
        } catch(Exception e) {}

        //Lamp ID : 8byte
        for(int j = 4; j >= 1; --j) {
            int offset = (4 - j) * 2;
            int value = Integer.parseInt(this.deviceId.substring(offset, offset + 2), 16);
            this.sendData[11 + offset] = value;
        }
        this.sendData[19] = this.sendData[17];

        //tmdft
        this.sendData[16] = (tmdft&0xFF00000) >> 5 * 4;
        this.sendData[14] = (tmdft&0x0FF000) >> 3 * 4;
        this.sendData[12] = (tmdft&0x000FF0) >> 1 * 4;

        //scene zone
        this.sendData[10] = 0xAA;
        this.sendData[9] = 0xAA;
        this.sendData[8] = 0xAA;

        this.sendData[7] = 0xAA;

        //Scene number data[6]
        if((value_no == 0) || (value_no == 1) || (value_no == 2) || (value_no == 3) || (value_no == 4)){
            // value_no 0 to 4 selects 3 when isOnOff is true, else 2.
            this.sendData[6] = isOnOff ? 3 : 2;
        }else{
            // value_no 6 selects 5 or 4. Any other value, including 5, negatives and anything
            // above 6, falls through to 1 or 0. For example, value_no 6 with isOnOff false gives
            // 4.
            if(value_no == 6){
                this.sendData[6] = isOnOff ? 5 : 4;
            }else {
                this.sendData[6] = isOnOff ? 1 : 0;
            }
        }

        //Time information
        this.sendData[5] = 0xAA;

        //scene_id : 3byte
        int[] scene_id_offset = new int[]{1,3,4};
        for(int j = 3; j >= 1; --j) {
            int offset = (3 - j) * 2;
            int value = Integer.parseInt(Scene_id.substring(offset, offset + 2), 16);
            this.sendData[scene_id_offset[j-1]] = value;
        }

        //scene_no
        this.sendData[2] = (0x0F&tmdft) | 5 << 4;

        //CRC
        int t = ThreadLocalRandom.current().nextInt(0, 32);
        // The same t draws all three derived values, and the check input excludes indices 18 and 0
        // as before.
        int[] b = new int[18];
        b[0] = this.sendData[19];
        for (int i=1;i<18;i++){
            b[i] = this.sendData[18-i];
        }


        this.sendData[18] = generateccks(t,b,18);

        this.sendData[0] = generatercccr(t, 0);
        this.encryptCommandBy(this.getrmser(t));

        String deviceUUID = String.format("%s-%s-%s-%s-%s",
                String.format("%02X%02X%02X%02X",
                        this.encryptData[19], this.encryptData[18], this.encryptData[17], this.encryptData[16]),
                String.format("%02X%02X",
                        this.encryptData[15], this.encryptData[14]),
                String.format("%02X%02X",
                        this.encryptData[13], this.encryptData[12]),
                String.format("%02X%02X",
                        this.encryptData[11], this.encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",
                        this.encryptData[9], this.encryptData[8], this.encryptData[7], this.encryptData[6], this.encryptData[5], this.encryptData[4])
        );

        this.s_uuid = deviceUUID;
        int major_16 = this.encryptData[3];
        int minor_16 = this.encryptData[1];
        major_16 = major_16 << 8 | this.encryptData[2];
        minor_16 = minor_16 << 8 | this.encryptData[0];

        this.major = major_16;
        this.minor = minor_16;


        this.majorString = String.format("%d", major_16);
        this.minorString = String.format("%d", minor_16);
    }

    /**
     * Builds a colour command whose index 2 high nibble carries SceneMode. color needs at least
     * four entries, read as r, g, b, a, and deviceId needs at least eight hex digits. Only
     * SceneMode 1 and 3 fill indices 6, 4, 3 and 1; other modes leave them at 0 from the clearing
     * loop.
     */
    private void commandForDevice(String deviceId, int SceneMode, int light_mode, int SpeedH, int SpeedM, int SpeedL, int A_BClickFlag, int EnableRGBModeFlag, int Direction, float[] color, int color_temp){
        this.deviceId = deviceId;
        //변수 초기화
        for (int i = 0; i < 20; ++i){
            // Clearing matters here because the SceneMode branches merge new bits into sendData[6]
            // with masks and |, so a leftover value would leak into the result.
            this.sendData[i] = 0;
            this.encryptData[i] = 0;
        }
        float r_value = color[0];
        float g_value = color[1];
        float b_value = color[2];
        float a_value = color[3];

        // Each channel passes through convertFloatToInt and is placed at indices 10, 9, 8 and 7,
        // in r, g, b, a order.
        int r = convertFloatToInt(r_value);
        int g = convertFloatToInt(g_value);
        int b = convertFloatToInt(b_value);
        int a = convertFloatToInt(a_value);

        //tmdft생성
        int tmdft = 0;
        try{
            tmdft = this.calculatetmdft();
        } catch(Exception e) {}

        this.sendData[19] = 0x88;
        //Lamp ID : 8byte
        for(int j = 4; j >= 1; --j) {
            int offset = (4 - j) * 2;
            int value = Integer.parseInt(this.deviceId.substring(offset, offset + 2), 16);
            this.sendData[11 + offset] = value;
        }
        // Index 19 ends up equal to index 17, as in the scene builders.
        this.sendData[19] = this.sendData[17];

        //tmdft
        this.sendData[16] = (tmdft&0xFF00000) >> 5 * 4;
        this.sendData[14] = (tmdft&0x0FF000) >> 3 * 4;
        this.sendData[12] = (tmdft&0x000FF0) >> 1 * 4;

        //RGBA값 채워넣기
        this.sendData[10] = r;
        this.sendData[9] = g;
        this.sendData[8] = b;
        this.sendData[7] = a;
        this.sendData[5] = color_temp;

        //BIT 0 ~ 3 tmdft, BIT 4 ~ SCENE MODE
        this.sendData[2] = (SceneMode << 4) | (0x0F & tmdft);

        // With light_mode 2, SpeedH 0x2A5, EnableRGBModeFlag 1 and A_BClickFlag 0, index 6 gets
        // 0x40 from the light_mode bits. SpeedH bits 8–10 (0x200>>6=0x08) then make it 0x48, and
        // the RGB flag at bit 1 makes it 0x4A. Index 4 gets the low byte 0xA5.
        if(SceneMode == 1){
            this.sendData[6] = (byte) ((light_mode&0x07) << 5) | this.sendData[6]&0x1F; //Index
            this.sendData[6] = (this.sendData[6]&0xE3) | ((SpeedH&0x700) >> 6); //BIT4~BIT2 SpeedH high bits
            this.sendData[6] = (this.sendData[6]&0xFD) | EnableRGBModeFlag << 1; //RgbFlag
            this.sendData[6] = (this.sendData[6]&0xFE) | (A_BClickFlag); //A,B Click Flag
            this.sendData[4] = SpeedH&0xFF; //SpeedH low byte
            this.sendData[3] = SpeedM; //SpeedM
            this.sendData[1] = SpeedL; //SpeedL
        }else if(SceneMode == 3){
            // SceneMode 3 uses index 6 for light_mode in bits 7–5, Direction at bit 4 and two
            // click-flag bits at 1–0. For light_mode 1, Direction 1 and A_BClickFlag 2 this gives
            // 0x32, and index 2 is 0x30 plus tmdft's low nibble.
            this.sendData[6] = (this.sendData[6]&0x1F) | ((light_mode&0x07) << 5);//Index
            this.sendData[6] = (this.sendData[6]&0xFC) | (A_BClickFlag&0x03);
            // Any nonzero Direction sets bit 4; only 0 leaves it clear.
            int colorChangelabel = Direction==0?0:0x10; //0x10|0x00

            this.sendData[6] = (this.sendData[6]&0xEF) | colorChangelabel; //방향선택
            // Here SpeedH is stored whole at index 4, not split across indices 6 and 4 as in mode
            // 1.
            this.sendData[4] = SpeedH; //SpeedH
            this.sendData[3] = SpeedM; //SpeedM
            this.sendData[1] = SpeedL; //SpeedL
        }


        //CRC
        int t = ThreadLocalRandom.current().nextInt(0, 32);
        // The check input has the same layout as in the scene builders: index 19, then 17 down to
        // 1.
        int[] crcData = new int[18];
        crcData[0] = this.sendData[19];
        for (int i=1;i<18;i++){
            crcData[i] = this.sendData[18-i];
        }


        this.sendData[18] = generateccks(t,crcData,18);

        this.sendData[0] = generatercccr(t, 0);
        this.encryptCommandBy(this.getrmser(t));

        String deviceUUID = String.format("%s-%s-%s-%s-%s",
                String.format("%02X%02X%02X%02X",
                        this.encryptData[19], this.encryptData[18], this.encryptData[17], this.encryptData[16]),
                String.format("%02X%02X",
                        this.encryptData[15], this.encryptData[14]),
                String.format("%02X%02X",
                        this.encryptData[13], this.encryptData[12]),
                String.format("%02X%02X",
                        this.encryptData[11], this.encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",
                        this.encryptData[9], this.encryptData[8], this.encryptData[7], this.encryptData[6], this.encryptData[5], this.encryptData[4])
        );

        this.s_uuid = deviceUUID;

        // Uses the same big-endian pairing as the other builders, written as one expression each.
        int major_16 = this.encryptData[3] << 8 | this.encryptData[2];
        int minor_16 = this.encryptData[1] << 8 | this.encryptData[0];

        this.major = major_16;
        this.minor = minor_16;

        this.majorString = String.format("%d", major_16);
        this.minorString = String.format("%d", minor_16);
    }

    /**
     * Builds a fixed-mode colour command with SceneMode 0 in index 2, 0xC0 at index 6 and 0xFF at
     * indices 4, 3 and 1. Colour and color_temp are placed as in the longer overload. Index 19
     * keeps 0x88 because this overload never copies the lamp id pair there.
     */
    private void commandForDevice(String deviceId, float[] color, int color_temp){
        this.deviceId = deviceId;

        //변수 초기화
        for (int i = 0; i < 20; ++i){
            this.sendData[i] = 0;
            this.encryptData[i] = 0;
        }

        float r_value = color[0];
        float g_value = color[1];
        float b_value = color[2];
        float a_value = color[3];

        int r = convertFloatToInt(r_value);
        int g = convertFloatToInt(g_value);
        int b = convertFloatToInt(b_value);
        int a = convertFloatToInt(a_value);

        //tmdft생성
        int tmdft = 0;
        try{
            tmdft = this.calculatetmdft();
        } catch(Exception e) {}

        this.sendData[19] = 0x88;
        //Lamp ID : 8byte
        for(int j = 4; j >= 1; --j) {
            int offset = (4 - j) * 2;
            int value = Integer.parseInt(this.deviceId.substring(offset, offset + 2), 16);
            this.sendData[11 + offset] = value;
        }

        //tmdft
        this.sendData[16] = (tmdft&0xFF00000) >> 5 * 4;
        this.sendData[14] = (tmdft&0x0FF000) >> 3 * 4;
        this.sendData[12] = (tmdft&0x000FF0) >> 1 * 4;

        //RGBA값 채워넣기
        this.sendData[10] = r;
        this.sendData[9] = g;
        this.sendData[8] = b;
        this.sendData[7] = a;
        this.sendData[6] = 0xC0;
        this.sendData[5] = color_temp;
        this.sendData[4] = 0xff;
        this.sendData[3] = 0xff;
        // The high nibble is 0, so index 2 is just tmdft's low nibble; tmdft 0x12347 gives 0x07.
        this.sendData[2] = (0 << 4) | (0x0F & tmdft);
        this.sendData[1] = 0xff;


        //CRC
        int t = ThreadLocalRandom.current().nextInt(0, 32);
        int[] crcData = new int[18];
        // Because index 19 keeps 0x88 in this overload, crcData[0] is 0x88 rather than a lamp id
        // pair.
        crcData[0] = this.sendData[19];
        for (int i=1;i<18;i++){
            crcData[i] = this.sendData[18-i];
        }


        this.sendData[18] = generateccks(t,crcData,18);

        this.sendData[0] = generatercccr(t, 0);
        this.encryptCommandBy(this.getrmser(t));

        String deviceUUID = String.format("%s-%s-%s-%s-%s",
                String.format("%02X%02X%02X%02X",
                        this.encryptData[19], this.encryptData[18], this.encryptData[17], this.encryptData[16]),
                String.format("%02X%02X",
                        this.encryptData[15], this.encryptData[14]),
                String.format("%02X%02X",
                        this.encryptData[13], this.encryptData[12]),
                String.format("%02X%02X",
                        this.encryptData[11], this.encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",
                        this.encryptData[9], this.encryptData[8], this.encryptData[7], this.encryptData[6], this.encryptData[5], this.encryptData[4])
        );

        this.s_uuid = deviceUUID;


        int major_16 = this.encryptData[3];
        int minor_16 = this.encryptData[1];
        major_16 = major_16 << 8 | this.encryptData[2];
        minor_16 = minor_16 << 8 | this.encryptData[0];

        this.major = major_16;
        this.minor = minor_16;

        this.majorString = String.format("%d", major_16);
        this.minorString = String.format("%d", minor_16);
    }


    /**
     * Holds the command being assembled. Indices 0 and 18 are written last, after the check input
     * is copied from the other indices.
     */
    private int[] sendData = new int[20];
    /**
     * Zeroed by each builder and read after encryptCommandBy to form s_uuid, major and minor.
     */
    private int[] encryptData = new int[20];

    /**
     * Holds results of the most recent build; every builder call overwrites these fields.
     */
    private String s_uuid;
    private int major = 0;
    private int minor = 0;
    private String majorString;
    private String minorString;

    /**
     * Holds the lamp id as hex text; builders parse its first eight characters in pairs.
     */
    private String deviceId = "";
}
