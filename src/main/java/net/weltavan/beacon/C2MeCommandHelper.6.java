package net.weltavan.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import net.weltavan.beacon.service.C2MeRandomiser;
import net.weltavan.beacon.utils.BleUtil;

@TargetApi(21)
public class C2MeCommandHelper {

	private BluetoothAdapter mBTAdapter;
	private BluetoothLeAdvertiser mBTAdvertiser;

	private int timeout = 200;

	private int[] sendData = new int[20];
	private int[] encryptData = new int[20];

	private String s_uuid;
	private int major = 0;
	private int minor = 0;

	private String majorString, minorString;
    public boolean dynamicRID = true;
    public boolean isUARTMode = false;
    private C2MeRandomiser randomiser;

	private void createSceneAdvertise(String deviceId, String token, int sceneId, boolean runOnce) {

		if (deviceId == null || (deviceId.length() != 8)) return;

		if (token == null || (token.length() != 6)) return;

		if(isUARTMode==true)
		{
			commandForCreateScene(token,deviceId, sceneId,runOnce);
		}
		else
		{
			stopAdvertise();
			
			if (mBTAdapter == null) {
				return;
			}
			
			if (mBTAdvertiser == null) {
				
				mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
			}

			if (mBTAdvertiser != null) {

				commandForCreateScene(token,deviceId, sceneId, runOnce);

				 mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), 
						 		BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor,
						 				(byte) 0xC5), mAdvCallback);
				
			}
		}
}
	

	private void deactivateScene(String deviceId, String token, float tmDft, int sceneId) {

		// cleanup
		for (int i = 0; i < 20; i++) {
			sendData[i] = 0;
			encryptData[i] = 0;
		}		
		sendData[10] = 0;
		sendData[9] = 0;
		sendData[8] = 0;
		sendData[7] = 0;

		// encode time
		int _tempDft = 0;
		try {
			_tempDft = calculatetmdft(tmDft); // delay time
		}
		catch (Exception ex) {

		}

		for (int i = 1; i <= 3; i++) {
			int deviceIdByte = Integer.parseInt(deviceId.substring((3 - i) * 2, 2 + (3 - i) * 2), 16);
			sendData[17 - (3 - i) * 2] = deviceIdByte;
		}

                sendData[19] = 0x88;
		sendData[11] = 0xff;

		// encode time
		sendData[16] = (_tempDft & 0xFF00000) >> 20; // high
		sendData[14] = (_tempDft & 0x000FF000) >> 12; // middle
		sendData[12] = (_tempDft & 0x00000FF0) >> 4; // low

		// pulse;
		sendData[6] = 0x20;
		sendData[5] = sceneId;

		// rid3 for scene mode is group id.
		if (dynamicRID == true) {
            Random r = new Random();
            int[] buffer = new int[]{1,3,4};
            for (int i = 0; i <= 2; i++)
            {
                int rid = r.nextInt(256);
                sendData[buffer[i]] = rid;
            }
        } else
        {
		// fill in group for rid3
            for (int i = 0; i <= 2; i++) {
			int deviceIdByte = Integer.parseInt(token.substring(i * 2, 2 + i * 2), 16);
			sendData[4 - i] = deviceIdByte;
		}
            // rid1 = rid2
            sendData[1]=sendData[2];
        }
		// fill in tmLB: low 4 bits of the time
		sendData[2] = (0x0000000F & _tempDft) | 0x20;

		// generate rccc, from 0 - 31
		int randSeed = ThreadLocalRandom.current().nextInt(0, 32);//return [0, 31]

		// ccks
		int[] tmpData = new int[18]; // create new array from 19 to 0
		tmpData[0] = sendData[19];
		for (int i = 1; i < 18; i++) {
			tmpData[i] = sendData[18 - i];
		}

		int ccks = generateccks(randSeed, tmpData, 18);
		sendData[18] = ccks;

		// generate rcc1:cr0, 1bit (valid = 0,invalid = 1)
		int rccCr = generatercccr(randSeed, 0);
		sendData[0] = rccCr;

		// rmser
		String rmser = getrmser(randSeed);

		// encrypt Data
		encryptCommandBy(rmser);

		// generate uuid string
		s_uuid = String.format("%s-%s-%s-%s-%s",
				String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18],
						encryptData[17], encryptData[16]),
				String.format("%02X%02X", encryptData[15], encryptData[14]),
				String.format("%02X%02X", encryptData[13], encryptData[12]),
				String.format("%02X%02X", encryptData[11], encryptData[10]),
				String.format("%02X%02X%02X%02X%02X%02X", encryptData[9],
						encryptData[8], encryptData[7], encryptData[6],encryptData[5], encryptData[4]));

		// conver 2 int
		major = (encryptData[3] << 8) | encryptData[2];
		minor = (encryptData[1] << 8) | encryptData[0];

		//convert to string
		 majorString = String.format("%d", major);
		 minorString = String.format("%d", minor);

	}
	
	private String decodeRxData(int [] bytes)
	{
               if (bytes == null || bytes.length != 18)
                    return null;

               StringBuilder sb = new StringBuilder("");
               int ccks = 0;
               int ccx = 0;
               int[] b_data = new int[18];
               String digestdata = "";
               for (int i = 0; i < 18; i++) {
                   b_data[i] = 0;
               }

               // rccCr info
               digestdata = getrmser(bytes[16] & 0x1f); // calculate rmser
                                                                   // from rcc:bit
                                                                   // 3-7

               b_data[17] = getRandomizerByte(18, digestdata)^bytes[17];
               for (int i = 0; i < 16; i++) {
                   ccks += bytes[i];
                   b_data[i] = getRandomizerByte(i + 1, digestdata) ^bytes[i];
                   ccx = ccx ^ b_data[i];
               }

               ccks = (ccks + bytes[16]) % 256;


		    if (ccks == b_data[17] && ccx ==bytes[16])
            {
                    for (int i : b_data) {
                      sb.append(String.format("%02x",i)).append(" ");
                  }
            }

		return sb.toString();
	}
	
	private int[] decrypt(int[] encryptData, String digest) {
		
		int [] b_data = new int[20];

		// xor bytes 1..19 with the digest
		for (int i = 19; i > 0; i--) {
			b_data[i] = encryptData[i]^Integer.parseInt(digest.substring((19 - i) * 2, 2 + (19 - i) * 2), 16);
		}
		
		b_data[0] = encryptData[0];
		
		return b_data;
	}
	
	//send dis advertising one time.
	private void discoveryCommandAdvertising(byte cmd, byte error, byte networkstatus)
	{
		if(isUARTMode==true)
		{
			moCommandForDevice("AAAAAAAA", cmd,  error,   networkstatus);
		}
		else
		{
			stopAdvertise();

			if (mBTAdapter == null) {
				return;
			}

			if (mBTAdvertiser == null) {

				mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
			}

			if (mBTAdvertiser != null) {

				moCommandForDevice("AAAAAAAA", cmd,  error,   networkstatus);

				mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout),
						BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor,
								(byte) 0xC5), mAdvCallback);

			}
		}

	}

	private void discoveryCommandAdvertising(short pulseEnergyConsumption, byte networkstatus)
	{
		if(isUARTMode==true)
		{
			moCommandForDevice("AAAAAAAA",  pulseEnergyConsumption,   networkstatus);
		}
		else {
			stopAdvertise();

			if (mBTAdapter == null) {
				return;
			}

			if (mBTAdvertiser == null) {

				mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
			}

			if (mBTAdvertiser != null) {

				moCommandForDevice("AAAAAAAA", pulseEnergyConsumption, networkstatus);

				mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout),
						BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor,
								(byte) 0xC5), mAdvCallback);

			}
		}
	}


	private void encryptCommandBy(String digest) {
		
		// xor bytes 1..19 with the digest
		for (int i = 19; i >= 1; i--) {
			encryptData[i] = sendData[i]
					^ Integer.parseInt(digest.substring((19 - i) * 2,
							2 + (19 - i) * 2), 16);
		}

		encryptData[0] = sendData[0];
	}
	private void fillInDeviceId(String deviceId) {
		
		//fill in device id
		for (int i = 4; i >= 1; i--) {
			int deviceIdByte = Integer.parseInt(deviceId.substring((4 - i) * 2, 2 + (4 - i) * 2), 16);
			sendData[10 + (4 - i) * 2 + 1] = deviceIdByte;
		}
		
	}

	private void fillInGroupId(String groupId) {
    	// fill in group for rid3
		int [] buffer = new int[] {1,3,4};
    	for (int i =3; i >=1;i--)
    	{
    		int deviceIdByte = Integer.parseInt(groupId.substring((3 - i) * 2,
    				2 + (3 - i) * 2), 16);
    		sendData[buffer[i-1]] = deviceIdByte;

    	}

    }

	private void fillInPulse(int uiClockTime, int uiVal, int iQosLb,
			int iSceneModeLb, int dt, int throttle) {

		sendData[4] = uiVal;
		sendData[3] = iQosLb;
		sendData[1] = iSceneModeLb;

		// Clock time
		sendData[6] = (sendData[6] & 0x1F) | ((uiClockTime & 0x07) << 5);

		// throttle
		sendData[6] = sendData[6] & 0xFC | (throttle & 0x03);
		
		// dt
		sendData[6] = sendData[6] & 0xEF | ((dt & 0x01) << 4);

	}

	private void fillInTimer(int uiClockTime, int iVal, int iQosLb,
			int iSceneModeLb, int dt, int rs, int rct) {


		// Value
		sendData[4] = iVal & 0xFF;
		sendData[6] = ((iVal & 0x700) >> 6) | (sendData[6] & 0xE3);

		// QoSSTB
		sendData[3] = iQosLb;

		// SCSTB
		sendData[1] = iSceneModeLb;

		// RS&RCT
		sendData[6] = sendData[6] & 0xFE | (rs << 1);
		sendData[6] = sendData[6] & 0xFD | (rct);

		// UTCClock
		sendData[6] = (sendData[6] & 0x1F) | ((uiClockTime & 0x07) << 5);

	}

	private void generateAdvertisementData() {
	}
	
	
	private void generateCommand(byte enCommand[]) {

		// init
		for (int i = 0; i < 20; i++) {
			sendData[i] = enCommand[i]; 
			encryptData[i] = 0;
		}

		// encode time
		int _tempDft = 0;
		try {
			_tempDft = calculatetmdft(); // delay time
		}
		catch (Exception ex) {

		}

		// encode time
		sendData[16] = (_tempDft & 0xFF00000) >> 20; // high
		sendData[14] = (_tempDft & 0x000FF000) >> 12; // middle
		sendData[12] = (_tempDft & 0x00000FF0) >> 4; // low

		// fill in tmLB: low 4 bits of the time, keeping the high nibble
		sendData[2] = (0x0000000F & _tempDft) | (sendData[2] & 0xF0);

		// generate rccc, from 0 - 31
		int randSeed = ThreadLocalRandom.current().nextInt(0, 32);//return [0, 31]

		// ccks
		int[] tmpData = new int[18]; // create new array from 19 to 0
		tmpData[0] = sendData[19];
		for (int i = 1; i < 18; i++) {
			tmpData[i] = sendData[18 - i];
		}

		int ccks = generateccks(randSeed, tmpData, 18);
		sendData[18] = ccks;

		// generate rcc1:cr0, 1bit (valid = 0,invalid = 1)
		int rccCr = generatercccr(randSeed, 0);
		sendData[0] = rccCr;

		// rmser
		String rmser = getrmser(randSeed);

		// encrypt Data
		encryptCommandBy(rmser);

		// generate uuid string
		s_uuid = String.format("%s-%s-%s-%s-%s",
				String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18],
						encryptData[17], encryptData[16]),
				String.format("%02X%02X", encryptData[15], encryptData[14]),
				String.format("%02X%02X", encryptData[13], encryptData[12]),
				String.format("%02X%02X", encryptData[11], encryptData[10]),
				String.format("%02X%02X%02X%02X%02X%02X", encryptData[9],
						encryptData[8], encryptData[7], encryptData[6],encryptData[5], encryptData[4]));

		// conver 2 int
		major = (encryptData[3] << 8) | encryptData[2];
		minor = (encryptData[1] << 8) | encryptData[0];

		//convert to string
		majorString = String.format("%d", major);
		minorString = String.format("%d", minor);

	}

	private int generateccks(int r, int[] tmpData, int len)
	{
		// ccks
		int ccks = 0, crcbls = 0;
		for (int i = 0; i < len; i++) {
			ccks += tmpData[i];
			crcbls += calculatecrcbs(tmpData[i]);
		} 

		crcbls = crcbls % 7;
		ccks = ccks % (r + 1);

		ccks = (ccks << 3) | crcbls;


		return ccks;
	}

	private int generatercccr(int r, int cr)
	{

		// generate rccc, from 0 - 31
		byte ccs = calculateccs(r);


		// generate rcc1:cr0, 1bit (valid = 0,invalid = 1)
		int b_CCRCR = (r & 0x1F) << 3 | (ccs & 0x3) << 1 | (cr & 0x1); // rccCr

		return b_CCRCR;
	}
	
	private int[] getBytesFromUUID(UUID uuid, int major, int minor) {

		long msb = uuid.getMostSignificantBits();
		long lsb = uuid.getLeastSignificantBits();
		int[] buffer = new int[20];
		for (int i = 0; i < 8; i++) {
			buffer[i] = (int) ((msb >> ((7 - i) * 8)) & 0xff);
		}
		for (int i = 0; i < 8; i++) {
			buffer[i + 8] = (int) ((lsb >> ((7 - i) * 8)) & 0xff);
		}
		buffer[16] = ((major & 0xff00) >> 8) & 0xFF;
		buffer[17] = major & 0xFF;
		buffer[18] = ((minor & 0xff00) >> 8) & 0xFF;
		buffer[19] = minor & 0xFF;

		return buffer;
	}


	private int getCRCBits(int imask) {

		int iCRC = imask;
		int ibit = 1, ipow = 1, count = 0, bit = 0;
		for (int i = 0; i < 8; i++) {
			bit = (iCRC & ibit) >> i;
			if (bit == 1) {
				count++;
			}

			ipow = ipow * 2;
			ibit = ipow;
		}

		return count;

	}
	
	private int getCheckSum(int imask)
	{
		int iCCC = imask;
		int ibit = 1, ipow = 1, count = 0, bit = 0;
		for (int i = 0; i < 5; i++) {
			bit  = (iCCC & ibit) >> i;
			if (bit == 1) {
				count++;
			}

			ipow = ipow * 2;
			ibit = ipow;
		}

		return count%3;
	}
	
	private int getDayFrom(Date date) {

		int day = 0;

		try {
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");

			Calendar cal = Calendar.getInstance();

			cal.setTime(date);

			day = cal.get(Calendar.DAY_OF_MONTH);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return day;

	}

	private int getMonthFrom(Date date) {

		int month = 0;

		try {
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");

			Calendar cal = Calendar.getInstance();

			cal.setTime(date);

			month = cal.get(Calendar.MONTH);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return month;

	}

	private String getRandomizedString(int pos) {

		String rmser = null, digestHexstring = null;

		if (pos >= 0 && pos < 32) {
			rmser = randomiser.getRandomiserString(pos);
			digestHexstring = bytesToString(Base64.decode(rmser, Base64.DEFAULT)).substring(2, 38);
			System.out.print(digestHexstring);

			return "00" + digestHexstring;
		}

		pos = pos % 32;
		rmser = randomiser.getRandomiserString(pos);
		digestHexstring = bytesToString(Base64.decode(rmser, Base64.DEFAULT)).substring(2, 38);
		System.out.print(digestHexstring);
		return "00" + digestHexstring;
	}
	
	private int getRandomizerByte(int position, String digest) {


		String subString = digest.substring(position * 2, 2 + position * 2);
		int subInt = stringToInt(subString);
		return subInt;
	}

	private UUID getUUIDFromBytes(byte[] bytes) {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		Long high = bb.getLong();
		Long low = bb.getLong();
		return new UUID(high, low);
	}

	private int getYearFrom(Date date) {

		int year = 0;

		try {
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");

			Calendar cal = Calendar.getInstance();

			cal.setTime(date);

			year = cal.get(Calendar.YEAR) % 1000;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return year;

	}

	private String getrmser(int pos) {

		String rmser = null, digestHexstring = null;

		if (pos >= 0 && pos < 32) {
			rmser = randomiser.getRandomiserString(pos);
			digestHexstring = bytesToString(Base64.decode(rmser, Base64.DEFAULT))
					.substring(2, 38);
			System.out.print(digestHexstring);

			return "00" + digestHexstring;
		}

		pos = pos % 32;
		rmser = randomiser.getRandomiserString(pos);
		digestHexstring = bytesToString(Base64.decode(rmser, Base64.DEFAULT)).substring(2, 38);
		System.out.print(digestHexstring);
		return "00" + digestHexstring;
	}
	
	
	private void lockAutoEnableCommandToTarget(String deviceId, float lock_autoenable_setting[], int pulse) {
		
		
		// cleanup
		for (int i = 0; i < 20; i++) {
			sendData[i] = 0;
			encryptData[i] = 0;
		}
		
		// lock, autodisable, autoenable, DLC high
		int lock1 = 0;
		int autodisable = 0;
		int autoenable = 0;
		int dlchigh = 0;
		
		
		float lock =  lock_autoenable_setting[0];
		float autod =  lock_autoenable_setting[1];
		float autoe  =  lock_autoenable_setting[2];
		float highdlc=  lock_autoenable_setting[3];
		
		
		lock1 = convertFloatToInt(lock);
		autodisable = convertFloatToInt(autod);
		autoenable = convertFloatToInt(autoe);
		dlchigh = convertFloatToInt(highdlc);
		
		
		sendData[10] = lock1;
		sendData[9] = autodisable;
		sendData[8] = autoenable;
		sendData[7] = dlchigh;// dlc high
		

		int _tempDft = 0;
		try {
			_tempDft = calculatetmdft();
		}
		catch (Exception ex) {

		}

		sendData[16] = (_tempDft & 0xFF00000) >> 20;
		sendData[14] = (_tempDft & 0x000FF000) >> 12;
		sendData[12] = (_tempDft & 0x00000FF0) >> 4;
		
		for (int i = 4; i >= 1; i--) {
			int deviceIdByte = Integer.parseInt(deviceId.substring((4 - i) * 2, 2 + (4 - i) * 2), 16);
			sendData[10 + (4 - i) * 2 + 1] = deviceIdByte;
			
		}
		
		sendData[19] = sendData[17];

		sendData[6] = pulse;
		sendData[2] = (_tempDft & 0x0000000F) | 0x30;
		

		int randSeed = ThreadLocalRandom.current().nextInt(0, 32);//return [0, 31]

		// ccks
		int[] tmpData = new int[18]; // create new array from 19 to 0
		tmpData[0] = sendData[19];
		for (int i = 1; i < 18; i++) {
			tmpData[i] = sendData[18 - i];
		}

		int ccks = generateccks(randSeed, tmpData, 18);
		sendData[18] = ccks;

		// generate rcc1:cr0, 1bit (valid = 0,invalid = 1)
		int rccCr = generatercccr(randSeed, 0);
		sendData[0] = rccCr;

		// rmser
		String rmser = getrmser(randSeed);

		// encrypt Data
		encryptCommandBy(rmser);

		// generate uuid string
		s_uuid = String.format("%s-%s-%s-%s-%s",
				String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18],
						encryptData[17], encryptData[16]),
				String.format("%02X%02X", encryptData[15], encryptData[14]),
				String.format("%02X%02X", encryptData[13], encryptData[12]),
				String.format("%02X%02X", encryptData[11], encryptData[10]),
				String.format("%02X%02X%02X%02X%02X%02X", encryptData[9],
						encryptData[8], encryptData[7], encryptData[6],encryptData[5],encryptData[4]));

		// conver 2 int
		major = (encryptData[3] << 8) | encryptData[2];
		minor = (encryptData[1] << 8) | encryptData[0];

		
		//convert to string
		majorString = String.format("%d", major);
		minorString = String.format("%d", minor);

	}	
	
	
	private void lockCommandAdvertising(String deviceId, String token, Date dt,float tmDft) {
		
		if (deviceId == null || (deviceId.length() != 8)) return;
		
		if(isUARTMode==true)
		{
			this.lockCommandToTarget(deviceId, token, dt, tmDft);
		}
		else
		{
			stopAdvertise();
			
			if (mBTAdapter == null) {
				return;
			}
			
			if (mBTAdvertiser == null) {
				
				mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
			}
			if (mBTAdvertiser != null) {

				this.lockCommandToTarget(deviceId, token, dt, tmDft);

				mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), 
						BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor,
								(byte) 0xC5), mAdvCallback);
			}
		}
		
		
	}

}
