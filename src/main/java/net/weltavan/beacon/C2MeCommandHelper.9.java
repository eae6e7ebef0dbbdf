/*
 * Assembles a 20-entry command from a customer ID, colour values, a TM DFT value, a RID and
 * control values. It then encrypts the command and renders the encrypted entries as a UUID string
 * plus 16-bit major and minor numbers. Every builder follows the same fixed order: clear both
 * arrays, fill payload entries 1–17 and 19, draw a random rmser in 0–31, compute the checksum into
 * entry 18, set control entry 0 from rmser, encrypt with the same rmser, then read encryptData.
 * The arrays and result fields are shared instance state, so each call overwrites the previous
 * result. The m2CommandToVid overloads differ only in whether the TM DFT uses a value d and
 * whether a non-random RID comes from a string or from the current date.
 */
package net.weltavan.beacon;

import android.annotation.TargetApi;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Keeps the working arrays and the last UUID, major and minor between calls, so one build must
 * finish, and its results be read, before the next build starts on the same instance.
 */
@TargetApi(21)
public class C2MeCommandHelper {
    /**
     * Plaintext command, indexes 0 to 19. Entry 18 (checksum) and entry 0 (control) are written
     * last because they are computed from the other entries and from rmser.
     */
    private int[] sendData = new int[20];
    /**
     * Encrypted form of sendData. It is cleared at the start of each build and read only after
     * encryptCommandBy has run: entries 19–4 for the UUID and entries 3–0 for major and minor.
     */
    private int[] encryptData = new int[20];

    /**
     * Decimal text of major and minor from the last build; a major of 4660 is stored as "4660".
     */
    private String majorString;
    private String minorString;
    /**
     * Last UUID: 16 encrypted entries as upper-case hex pairs, grouped 4-2-2-2-6 bytes.
     */
    private String s_uuid;
    /**
     * Hold (encryptData[3]<<8)|encryptData[2] and (encryptData[1]<<8)|encryptData[0] from the last
     * build, and stay 0 until a build has run.
     */
    private int major = 0;
    private int minor = 0;

    /**
     * When true, the RID bytes are filled with random values instead of the
     * given RID or the current date.
     */
    public boolean dynamicRID = true;

    /**
     * Builds the command for a target, encrypts it and stores the resulting
     * UUID string and the major and minor values.
     * @param dc4 the customer ID as hex digits
     *            (six digits when type is true, eight otherwise)
     * @param type true reads three DC4 bytes, false reads four
     * @param range the four colour values, or null for the default colour bytes
     * @param rid the RID as six hex digits, used when dynamicRID is false
     * @param dfts the date used for the TM DFT, or null to use d only
     * @param d the value used for the TM DFT
     * @param tmsoc is the Tm SOC value
     * @param mergh sets the MERGH bits (upper three bits of byte 6)
     * @param mgd sets the lower five bits of byte 6
     */
    private void m2CommandToTarget(String dc4, boolean type, float[] range, String rid, Date dfts, float d,int tmsoc, int mergh, int mgd) {
        // Clearing both arrays makes every entry not written below start at 0, so no value from an
        // earlier build reaches the checksum or the UUID.
        for( int i = 0; i < 20; i++ ) {

            sendData[i] = 0;
            encryptData[i] = 0;

        }

        sendData[19] = 0x88;    // Set CC4 for both CCSO and SOCO.

        //set color start//
        if (range != null ) {
            // range is read as green, blue, red, white and must hold at least four values. Each
            // value passes through convertFloatToInt and is stored from entry 10 down to entry 7.
            float gr = range[0];
            float bl = range[1];
            float red = range[2];
            float wh = range[3];
            int green = convertFloatToInt(gr);
            int blue = convertFloatToInt(bl);
            int red2 = convertFloatToInt(red);
            int white = convertFloatToInt(wh);
            sendData[10] = green;

            sendData[9] = blue;

            sendData[8] = red2;

            sendData[7] = white;
        }else{
            // With a null range all four colour entries get 0xAA; the VID builders use 0xFF
            // instead.
            sendData[10] = 0xAA;

            sendData[9] = 0xAA;

            sendData[8] = 0xAA;

            sendData[7] = 0xAA;
        }
        //set color end//

        //calculate TM DFT start//
        int tmDFT = 0;
        // Any exception from calculatetmdft is swallowed and tmDFT stays 0, so entries 16, 14 and
        // 12 become 0 and entry 2 becomes 0x20.
        try{
            // A null dfts selects the one-argument form, which uses only d.
            if(dfts==null){
                tmDFT = calculatetmdft(d);
            }else{
                tmDFT = calculatetmdft(dfts,d);
            }

        }catch (Exception e){

        }
        // Bits 20–27, 12–19 and 4–11 of tmDFT go to entries 16, 14 and 12, and bits 0–3 go into
        // entry 2 later. For tmDFT 0x1234567 this gives 0x12, 0x34, 0x56, and entry 2 becomes
        // 0x27; bits above 27 are dropped.
        int tmDFT_byte3 = (0x0ff00000 & tmDFT )>>20;
        int tmDFT_byte2 = (0x000ff000 & tmDFT )>>12;
        int tmDFT_byte1 = (0x00000ff0 & tmDFT )>>4;
        sendData[16] = tmDFT_byte3;

        sendData[14] = tmDFT_byte2;

        sendData[12] = tmDFT_byte1;
        //calculate TM DFT end//

        if(type) {

            // Three-byte DC4: hex pairs in reading order go to entries 17, 15 and 13, so "123456"
            // sets 17 = 0x12, 15 = 0x34, 13 = 0x56 and entry 11 stays 0. Fewer than six hex digits
            // make substring or parseInt throw.
            for( int i = 1; i <= 3; i++ ) {
                //build the DC4*
                sendData[17-(3-i)*2] = Integer.parseInt(dc4.substring((3-i)*2,(3-i)*2+2),16);
            }

        }else {
            // The four-byte DC4 runs in the other direction: pairs in reading order go to entries
            // 11, 13, 15, 17. So "12345678" sets 11 = 0x12, 13 = 0x34, 15 = 0x56, 17 = 0x78, and
            // eight hex digits are needed.
            for( int i = 4; i >= 1; i-- ) {
                //build the DC4*
                sendData[11+(4-i)*2] = Integer.parseInt(dc4.substring((4-i)*2,(4-i)*2+2),16);

            }
        }
        // mergh is masked to three bits and mgd to five, so out-of-range input wraps instead of
        // spilling into the other field. mergh 5 and mgd 3 give (5<<5)|3 = 0xA3.
        sendData[6] = ((mergh& 7) << 5) | (mgd&0x1F);
        //Tm SOCO value
        sendData[5] = tmsoc;

        // Entries 1, 3 and 4 get independent values 0–255 from a new Random, so identical inputs
        // yield a different command on each call. Entry 2 is left for the RCCP/TM DFT value set
        // below.
        if(dynamicRID){
            Random rn = new Random();
            int[] cid = {1,3,4};
            for(int i=0;i<=2;i++ ) {
                int index = cid[i];
                int answer = rn.nextInt(256);
                sendData[index] = answer;
            }
        }else {
            //set RID
            for(int i=0;i<=2;i++ ) {

                // Pairs of rid go to entries 4, 3, 2, so "A1B2C3" sets 4 = 0xA1, 3 = 0xB2, 2 =
                // 0xC3; rid needs six hex digits.
                sendData[4-i] = Integer.parseInt(rid.substring(i*2,i*2+2),16);

            }

            // Entry 2 must be copied into entry 1 before the next step overwrites entry 2; in the
            // example entry 1 ends as 0xC3.
            sendData[1] = sendData[2];
        }
        //set RCCP&TM DFT
        sendData[2] = 0x20 | (tmDFT&0x0000000F);

        // nextInt's upper bound is exclusive, so rmser lies in 0–31 inclusive. This one value is
        // passed to generateccks, generatercccr and getrmser.
        int rmser = ThreadLocalRandom.current().nextInt(0, 31+1);

        int i_ccks;

        // code holds 18 values: entry 19 first, then entries 17 down to 1. Entries 18 and 0 are
        // left out because they are only filled after this checksum is computed.
        int code[] = new int[20-2];
        code[0] = sendData[19];



        //set CC0
        for( int i = 1; i <= 17; i++ ) {

            code[i] = sendData[18-i];

        }

        // The checksum is taken only once every payload entry is final. Changing any of entries
        // 1–17 or 19 after this point would leave entry 18 out of step with them.
        i_ccks = generateccks(rmser, code, 18);

        sendData[18] = i_ccks;



        //*******************************
        // Sets command control byte 0 (RCCTG & RM DER)
        //*******************************
        int i_rcctg = generatercccr(rmser, 0);

        // Entry 0 is derived from rmser with a second argument of 0. It is written after the
        // checksum, which does not include it.
        sendData[0] = i_rcctg;


        // Encryption needs all 20 entries, so it must stay after entries 18 and 0 are set.
        encryptCommandBy(getrmser(rmser));
        // The UUID reads encryptData in descending index order: entries 19–16, 15–14, 13–12,
        // 11–10, then 9–4, each as two upper-case hex digits.
        s_uuid = String.format("%s-%s-%s-%s-%s",
                String.format("%02X%02X%02X%02X",encryptData[19],encryptData[18],encryptData[17],encryptData[16]),
                String.format("%02X%02X",encryptData[15],encryptData[14]),
                String.format("%02X%02X",encryptData[13],encryptData[12]),
                String.format("%02X%02X",encryptData[11],encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",encryptData[9],encryptData[8],encryptData[7],encryptData[6],encryptData[5],encryptData[4])
        );


        // The last four entries become big-endian 16-bit values: entry 3 = 0x12 and entry 2 = 0x34
        // give major 0x1234 = 4660. This holds while each entry is within 0–255.
        int major_high=encryptData[3]<<8;
        int minor_high=encryptData[1]<<8;

        int major_dec = major_high | encryptData[2];
        int minor_dec = minor_high | encryptData[0];
        major = major_dec;
        minor = minor_dec;

        // The decimal strings come from the same build as the numeric fields, so the two always
        // agree.
        majorString = String.format("%d",major_dec);
        minorString = String.format("%d",minor_dec);
    }
    /**
     * Builds the VID command, encrypts it and stores the resulting UUID string
     * and the major and minor values. Without dynamicRID the current date is used.
     * @param dc4 the customer ID as six hex digits
     * @param type true uses the colour values and sets byte 6 to 0x40,
     *             false uses the default colour bytes and sets byte 6 to 0x20
     * @param d the value used for the TM DFT
     * @param range the four colour values, read when type is true
     * @param tmsoc is the Tm SOC value
     */
    private void m2CommandToVid(String dc4, boolean type, float d, float[] range, int tmsoc){
        // Same clear, fill, checksum, encrypt sequence as m2CommandToTarget. Here DC4 is always
        // three bytes, entry 11 is fixed and entry 6 is a flag instead of MERGH/MGD bits.
        for( int i = 0; i < 20; i++ ) {

            sendData[i] = 0;
            encryptData[i] = 0;

        }
        // range is read only when type is true, so it may be null otherwise.
        if(type){
            float gr = range[0];
            float bl = range[1];
            float red = range[2];
            float wh = range[3];
            int green = convertFloatToInt(gr);
            int blue = convertFloatToInt(bl);
            int red2 = convertFloatToInt(red);
            int white = convertFloatToInt(wh);
            //set color start//
            sendData[10] = green;
            sendData[9] = blue;
            sendData[8] = red2;
            sendData[7] = white;
        }else{
            // The VID default colour is 0xFF in all four entries.
            sendData[10] = 0xFF;
            sendData[9] = 0xFF;
            sendData[8] = 0xFF;
            sendData[7] = 0xFF;
        }
        //calculate TM DFT start//
        int tmDFT = 0;
        // A failure here also leaves tmDFT 0.
        try{
            tmDFT = calculatetmdft(d);
        }catch (Exception e){

        }
        //set DC4
        for( int i = 1; i <= 3; i++ ) {
            //build the DC4*
            sendData[17-(3-i)*2] = Integer.parseInt(dc4.substring((3-i)*2,(3-i)*2+2),16);
        }
        sendData[19] = 0x88;    // Set CC4 for both CCSO and SOCO.
        // Entry 11 takes the first DC4 pair in the four-byte target layout; with three bytes here
        // it is fixed to 0xFF.
        sendData[11] = 0xFF;

        sendData[16] = (0x0ff00000 & tmDFT )>>20;

        sendData[14] = (0x000ff000 & tmDFT )>>12;

        sendData[12] = (0x00000ff0 & tmDFT )>>4;

        if(type){
            // type both chooses the colour source above and sets entry 6: 0x40 with colour values,
            // 0x20 with the defaults.
            sendData[6] = 0x40;
        }else{
            sendData[6] = 0x20;
        }
        sendData[5] = tmsoc;
        // Random RID in entries 1, 3 and 4, as in the target builder.
        if(dynamicRID){
            Random rn = new Random();
            int[] cid = {1,3,4};
            for(int i=0;i<=2;i++ ) {
                int index = cid[i];
                int answer = rn.nextInt(256);
                sendData[index] = answer;
            }
        }else {
            // use the current date (year, month + 20, day) instead of a RID
            Date nowDate = new Date();
            // Without a random RID the date fills entries 4, 3 and 1. Entry 3 is the month offset
            // by 20, so a month value of 3 gives 23. Nothing is copied from entry 2 here.
            sendData[4] = getYearFrom(nowDate);
            sendData[3] = getMonthFrom(nowDate)+20;
            sendData[1] = getDayFrom(nowDate);
        }
        //set RCCP&TM DFT
        sendData[2] = 0x20 | (0x0000000F&tmDFT);
        // Checksum, control entry and encryption follow the same order, each using this single
        // rmser.
        int rmser = ThreadLocalRandom.current().nextInt(0, 31+1);
        int i_ccks;
        int code[] = new int[20-2];
        code[0] = sendData[19];
        //set CC0
        for( int i = 1; i <= 17; i++ ) {
            code[i] = sendData[18-i];
        }
        i_ccks = generateccks(rmser, code, 18);
        sendData[18] = i_ccks;
        //*******************************
        // Sets command control byte 0 (RCCTG & RM DER)
        //*******************************
        int i_rcctg = generatercccr(rmser, 0);
        sendData[0] = i_rcctg;
        encryptCommandBy(getrmser(rmser));
        // Same UUID layout from encryptData entries 19 down to 4.
        s_uuid = String.format("%s-%s-%s-%s-%s",
                String.format("%02X%02X%02X%02X",encryptData[19],encryptData[18],encryptData[17],encryptData[16]),
                String.format("%02X%02X",encryptData[15],encryptData[14]),
                String.format("%02X%02X",encryptData[13],encryptData[12]),
                String.format("%02X%02X",encryptData[11],encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",encryptData[9],encryptData[8],encryptData[7],encryptData[6],encryptData[5],encryptData[4])
        );

        // Major from entries 3 and 2, minor from entries 1 and 0, big-endian.
        int major_high=encryptData[3]<<8;
        int minor_high=encryptData[1]<<8;

        int major_dec = major_high | encryptData[2];
        int minor_dec = minor_high | encryptData[0];
        major = major_dec;
        minor = minor_dec;

        majorString = String.format("%d",major_dec);
        minorString = String.format("%d",minor_dec);
    }
    /**
     * Builds the VID command, encrypts it and stores the resulting UUID string
     * and the major and minor values. Without dynamicRID the given RID is used.
     * @param dc4 the customer ID as six hex digits
     * @param type true uses the colour values and sets byte 6 to 0x40,
     *             false uses the default colour bytes and sets byte 6 to 0x20
     * @param rid the RID as six hex digits, used when dynamicRID is false
     * @param d the value used for the TM DFT
     * @param range the four colour values, read when type is true
     * @param tmsoc is the Tm SOC value
     */
    private void m2CommandToVid(String dc4, boolean type, String rid,float d, float[] range, int tmsoc){
        // Differs from the date-based overload only in the non-random RID branch, which parses rid
        // as the target builder does.
        for( int i = 0; i < 20; i++ ) {

            sendData[i] = 0;
            encryptData[i] = 0;

        }
        if(type){
            float gr = range[0];
            float bl = range[1];
            float red = range[2];
            float wh = range[3];
            int green = convertFloatToInt(gr);
            int blue = convertFloatToInt(bl);
            int red2 = convertFloatToInt(red);
            int white = convertFloatToInt(wh);
            //set color start//
            sendData[10] = green;
            sendData[9] = blue;
            sendData[8] = red2;
            sendData[7] = white;
        }else{
            sendData[10] = 0xFF;
            sendData[9] = 0xFF;
            sendData[8] = 0xFF;
            sendData[7] = 0xFF;
        }
        //calculate TM DFT start//
        int tmDFT = 0;
        try{
            tmDFT = calculatetmdft(d);
        }catch (Exception e){

        }
        //set DC4
        for( int i = 1; i <= 3; i++ ) {
            //build the DC4*
            sendData[17-(3-i)*2] = Integer.parseInt(dc4.substring((3-i)*2,(3-i)*2+2),16);
        }
        sendData[19] = 0x88;    // Set CC4 for both CCSO and SOCO.
        sendData[11] = 0xFF;

        sendData[16] = (0x0ff00000 & tmDFT )>>20;

        sendData[14] = (0x000ff000 & tmDFT )>>12;

        sendData[12] = (0x00000ff0 & tmDFT )>>4;

        if(type){
            sendData[6] = 0x40;
        }else{
            sendData[6] = 0x20;
        }
        sendData[5] = tmsoc;
        if(dynamicRID){
            Random rn = new Random();
            int[] cid = {1,3,4};
            for(int i=0;i<=2;i++ ) {
                int index = cid[i];
                int answer = rn.nextInt(256);
                sendData[index] = answer;
            }
        }else {
            //set RID
            for(int i=0;i<=2;i++ ) {

                // "A1B2C3" sets entries 4 = 0xA1, 3 = 0xB2, 2 = 0xC3.
                sendData[4-i] = Integer.parseInt(rid.substring(i*2,i*2+2),16);

            }

            // Entry 2 is saved into entry 1 before the RCCP/TM DFT assignment replaces it.
            sendData[1] = sendData[2];
        }
        //set RCCP&TM DFT
        sendData[2] = 0x20 | (tmDFT&0x0000000F);
        // One rmser in 0–31 for checksum, entry 0 and encryption.
        int rmser = ThreadLocalRandom.current().nextInt(0, 31+1);
        int i_ccks;
        int code[] = new int[20-2];
        code[0] = sendData[19];
        //set CC0
        for( int i = 1; i <= 17; i++ ) {
            code[i] = sendData[18-i];
        }
        i_ccks = generateccks(rmser, code, 18);
        sendData[18] = i_ccks;
        //*******************************
        // Sets command control byte 0 (RCCTG & RM DER)
        //*******************************
        int i_rcctg = generatercccr(rmser, 0);
        sendData[0] = i_rcctg;
        // Runs only after entries 18 and 0 are set.
        encryptCommandBy(getrmser(rmser));
        s_uuid = String.format("%s-%s-%s-%s-%s",
                String.format("%02X%02X%02X%02X",encryptData[19],encryptData[18],encryptData[17],encryptData[16]),
                String.format("%02X%02X",encryptData[15],encryptData[14]),
                String.format("%02X%02X",encryptData[13],encryptData[12]),
                String.format("%02X%02X",encryptData[11],encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",encryptData[9],encryptData[8],encryptData[7],encryptData[6],encryptData[5],encryptData[4])
        );

        // For example, entries 1 = 0x00 and 0 = 0x2A give minor 42.
        int major_high=encryptData[3]<<8;
        int minor_high=encryptData[1]<<8;

        int major_dec = major_high | encryptData[2];
        int minor_dec = minor_high | encryptData[0];
        major = major_dec;
        minor = minor_dec;

        majorString = String.format("%d",major_dec);
        minorString = String.format("%d",minor_dec);
    }

    /**
     * Builds the VID command with the default TM DFT, encrypts it and stores the
     * resulting UUID string and the major and minor values. Without dynamicRID
     * the given RID is used.
     * @param dc4 the customer ID as six hex digits
     * @param type true uses the colour values and sets byte 6 to 0x40,
     *             false uses the default colour bytes and sets byte 6 to 0x20
     * @param rid the RID as six hex digits, used when dynamicRID is false
     * @param range the four colour values, read when type is true
     * @param tmsoc is the Tm SOC value
     */
    private void m2CommandToVid(String dc4, boolean type, String rid, float[] range, int tmsoc){
        // Same as the overload with rid and d, except that calculatetmdft() is called with no
        // argument.
        for( int i = 0; i < 20; i++ ) {

            sendData[i] = 0;
            encryptData[i] = 0;

        }

        if(type){
            float gr = range[0];
            float bl = range[1];
            float red = range[2];
            float wh = range[3];
            int green = convertFloatToInt(gr);
            int blue = convertFloatToInt(bl);
            int red2 = convertFloatToInt(red);
            int white = convertFloatToInt(wh);
            //set color start//
            sendData[10] = green;
            sendData[9] = blue;
            sendData[8] = red2;
            sendData[7] = white;
        }else{
            sendData[10] = 0xFF;
            sendData[9] = 0xFF;
            sendData[8] = 0xFF;
            sendData[7] = 0xFF;
        }
        //calculate TM DFT start//
        int tmDFT = 0;
        try{
            // An exception leaves tmDFT 0, giving zero entries 16, 14, 12 and entry 2 = 0x20.
            tmDFT = calculatetmdft();
        }catch (Exception e){

        }
        //set DC4
        for( int i = 1; i <= 3; i++ ) {
            //build the DC4*
            sendData[17-(3-i)*2] = Integer.parseInt(dc4.substring((3-i)*2,(3-i)*2+2),16);
        }
        sendData[19] = 0x88;    // Set CC4 for both CCSO and SOCO.
        sendData[11] = 0xFF;

        sendData[16] = (0x0ff00000 & tmDFT )>>20;
        sendData[14] = (0x000ff000 & tmDFT )>>12;
        sendData[12] = (0x00000ff0 & tmDFT )>>4;

        if(type){
            sendData[6] = 0x40;
        }else{
            sendData[6] = 0x20;
        }
        sendData[5] = tmsoc;
        if(dynamicRID){
            Random rn = new Random();
            int[] cid = {1,3,4};
            for(int i=0;i<=2;i++ ) {
                int index = cid[i];
                int answer = rn.nextInt(256);
                sendData[index] = answer;
            }
        }else{
        //set RID
            for(int i=0;i<=2;i++ ) {
                // Pairs of rid fill entries 4, 3, 2 in that order.
                sendData[4-i] = Integer.parseInt(rid.substring(i*2,i*2+2),16);
            }
            // Copied before entry 2 is overwritten below.
            sendData[1] = sendData[2];
        }
        //set RCCP&TM DFT
        sendData[2] = 0x20 | (tmDFT&0x0000000F);
        int rmser = ThreadLocalRandom.current().nextInt(0, 31+1);
        int i_ccks;

        int code[] = new int[20-2];
        code[0] = sendData[19];

        //set CC0
        for( int i = 1; i <= 17; i++ ) {
            code[i] = sendData[18-i];
        }

        // Computed over entry 19 and entries 17 to 1 once they are final.
        i_ccks = generateccks(rmser, code, 18);

        sendData[18] = i_ccks;

        //*******************************
        // Sets command control byte 0 (RCCTG & RM DER)
        //*******************************
        int i_rcctg = generatercccr(rmser, 0);

        sendData[0] = i_rcctg;


        // Same rmser as the checksum and entry 0.
        encryptCommandBy(getrmser(rmser));
        s_uuid = String.format("%s-%s-%s-%s-%s",
                String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16]),
                String.format("%02X%02X", encryptData[15], encryptData[14]),
                String.format("%02X%02X", encryptData[13], encryptData[12]),
                String.format("%02X%02X", encryptData[11], encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X", encryptData[9], encryptData[8], encryptData[7], encryptData[6], encryptData[5], encryptData[4])
        );

        // Entries 3 and 2 form major and entries 1 and 0 form minor, each 0–65535 when every entry
        // is a byte value.
        int major_high = encryptData[3] << 8;
        int minor_high = encryptData[1] << 8;

        int major_dec = major_high | encryptData[2];
        int minor_dec = minor_high | encryptData[0];
        major = major_dec;
        minor = minor_dec;

        majorString = String.format("%d",major_dec);
        minorString = String.format("%d",minor_dec);
    }
    /**
     * Builds the VID command with the default TM DFT, encrypts it and stores the
     * resulting UUID string and the major and minor values. Without dynamicRID
     * the current date is used.
     * @param dc4 the customer ID as six hex digits
     * @param type true uses the colour values and sets byte 6 to 0x40,
     *             false uses the default colour bytes and sets byte 6 to 0x20
     * @param range the four colour values, read when type is true
     * @param tmsoc is the Tm SOC value
     */
    private void m2CommandToVid(String dc4, boolean type, float[] range, int tmsoc){
        // Combines the no-argument TM DFT with the date-based RID branch.
        for( int i = 0; i < 20; i++ ) {

            sendData[i] = 0;
            encryptData[i] = 0;

        }

        if(type){
            float gr = range[0];
            float bl = range[1];
            float red = range[2];
            float wh = range[3];
            int green = convertFloatToInt(gr);
            int blue = convertFloatToInt(bl);
            int red2 = convertFloatToInt(red);
            int white = convertFloatToInt(wh);
            //set color start//
            sendData[10] = green;
            sendData[9] = blue;
            sendData[8] = red2;
            sendData[7] = white;
        }else{
            sendData[10] = 0xFF;
            sendData[9] = 0xFF;
            sendData[8] = 0xFF;
            sendData[7] = 0xFF;
        }
        //calculate TM DFT start//
        int tmDFT = 0;
        try{
            // On exception tmDFT stays 0.
            tmDFT = calculatetmdft();
        }catch (Exception e){

        }
        //set DC4
        for( int i = 1; i <= 3; i++ ) {
            //build the DC4*
            sendData[17-(3-i)*2] = Integer.parseInt(dc4.substring((3-i)*2,(3-i)*2+2),16);
        }
        sendData[19] = 0x88;    // Set CC4 for both CCSO and SOCO.
        sendData[11] = 0xFF;

        sendData[16] = (0x0ff00000 & tmDFT )>>20;

        sendData[14] = (0x000ff000 & tmDFT )>>12;

        sendData[12] = (0x00000ff0 & tmDFT )>>4;

        if(type){
            sendData[6] = 0x40;
        }else{
            sendData[6] = 0x20;
        }
        sendData[5] = tmsoc;
        if(dynamicRID){
            Random rn = new Random();
            int[] cid = {1,3,4};
            for(int i=0;i<=2;i++ ) {
                int index = cid[i];
                int answer = rn.nextInt(256);
                sendData[index] = answer;
            }
        }else{
            // use the current date (year, month + 20, day) instead of a RID
            Date nowDate = new Date();
            // Date values go to entries 4, 3 (month plus 20) and 1; entry 2 is set only by the
            // RCCP/TM DFT step.
            sendData[4] = getYearFrom(nowDate);
            sendData[3] = getMonthFrom(nowDate)+20;
            sendData[1] = getDayFrom(nowDate);
        }
        //set RCCP&TM DFT
        sendData[2] = 0x20 | (tmDFT&0x0000000F);
        // rmser in 0–31 inclusive, reused for all three dependent steps.
        int rmser = ThreadLocalRandom.current().nextInt(0, 31+1);
        int i_ccks;

        int code[] = new int[20-2];
        code[0] = sendData[19];

        //set CC0
        for( int i = 1; i <= 17; i++ ) {
            code[i] = sendData[18-i];
        }

        // Entry 18 is filled from this after all payload entries are set.
        i_ccks = generateccks(rmser, code, 18);

        sendData[18] = i_ccks;

        //*******************************
        // Sets command control byte 0 (RCCTG & RM DER)
        //*******************************
        int i_rcctg = generatercccr(rmser, 0);

        sendData[0] = i_rcctg;


        // Encrypts the finished command into encryptData.
        encryptCommandBy(getrmser(rmser));
        s_uuid = String.format("%s-%s-%s-%s-%s",
                String.format("%02X%02X%02X%02X",encryptData[19],encryptData[18],encryptData[17],encryptData[16]),
                String.format("%02X%02X",encryptData[15],encryptData[14]),
                String.format("%02X%02X",encryptData[13],encryptData[12]),
                String.format("%02X%02X",encryptData[11],encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",encryptData[9],encryptData[8],encryptData[7],encryptData[6],encryptData[5],encryptData[4])
        );

        // Entries 3 = 0x12 and 2 = 0x34 give major 4660.
        int major_high=encryptData[3]<<8;
        int minor_high=encryptData[1]<<8;

        int major_dec = major_high | encryptData[2];
        int minor_dec = minor_high | encryptData[0];
        major = major_dec;
        minor = minor_dec;

        // The strings match major and minor from this build.
        majorString = String.format("%d",major_dec);
        minorString = String.format("%d",minor_dec);
    }



}
