/*
 * Builds 20-byte command frames for remote devices and broadcasts them as Bluetooth LE iBeacon
 * advertisements. Each command builder zeroes or fills the shared sendData buffer. It then writes
 * fixed marker bytes, target id bytes and a time count, adds check bytes at slots 18 and 0, and
 * calls encryptCommandBy with a key from getrmser. It then packs the 20 encryptData values into
 * the proximity UUID string, major and minor. The *Advertise methods stop any running
 * advertisement, run a builder and advertise those three fields; in UART mode they only run the
 * builder. timedTask stops advertising after a fixed number of handler ticks.
 */
package net.weltavan.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.weltavan.beacon.logging.LogManager;
import net.weltavan.beacon.service.C2MeRandomiser;
import net.weltavan.beacon.utils.BleUtil;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class C2MeCommandHelper {
    private static final String TAG = "c2me_beacon";
    private BluetoothAdapter mBTAdapter;
    private BluetoothGattServer mGattServer;
    /**
     * Can be null when the adapter gives no advertiser; the *Advertise methods fetch it again
     * before each send.
     */
    private BluetoothLeAdvertiser mBTAdvertiser;
    /**
     * Decimal text of major and minor, refreshed by every builder.
     */
    private String majorString, minorString;
    private C2MeRandomiser randomiser;

    // Inputs
    private String deviceId = "";
    private String deviceName = "";
    private String txId = "FFEEDD";
    private int position = 0;
    private int timeout = 200;
    private static final int REQUEST_ENABLE_BT = 1;
    private String s_uuid;

    /**
     * Working frame shared by every builder; each build overwrites all 20 slots, so two builds
     * must not overlap, and s_uuid, major and minor always describe the latest build only.
     */
    private int[] sendData = new int[20];
    /**
     * Holds the values the UUID, major and minor are read from; builders zero it first, so those
     * fields depend on encryptCommandBy filling it.
     */
    private int[] encryptData = new int[20];
    private float[] values = new float[4];
    /**
     * Built from two encrypted values, so 0 to 65535 when each is a byte; it is cast to short when
     * advertised, which keeps the same 16 bits.
     */
    private int major = 0;
    private int minor = 0;
    private int android_offset = 20;
    /**
     * Only activateScene reads this: true puts random bytes in slots 1, 3 and 4, false puts bytes
     * parsed from the id there.
     */
    public boolean dynamicRID = true;
    /**
     * When true the *Advertise methods build the frame but never call startAdvertising.
     */
    public boolean isUARTMode = false;

    /**
     * Tick counter for timedTask; it is reset to 0 when the task stops, so the next post starts a
     * fresh count.
     */
    protected int cnt = 0;
    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper; that
     * thread must have one.
     */
    protected Handler handler = new Handler();
    protected Runnable timedTask = new Runnable() {

	@Override
	public void run() {

	    // Once posted, the task runs six times 500 ms apart: ticks 1 to 5 repost it, and tick 6
	    // stops advertising about 2.5 s after the first run.
	    cnt++;

	    if(cnt < 6) {

		handler.postDelayed(timedTask, 500);

	    } else {
 
		// Clears any pending copy before stopping, so a duplicate post cannot fire after the
		// reset.
		handler.removeCallbacks(timedTask);
		stopAdvertise();	
		cnt = 0;
	    }
	}
    };

    protected C2MeCommandHelper(Context context) {

	    // Only logged; construction goes on and the advertise calls are still attempted.
	    if (!BleUtil.isBLESupported(context)) {
		LogManager.d(TAG, "BLE Not Supported.  ");
	    }

	    randomiser = new C2MeRandomiser();

	    BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

	    if(manager != null) {

		this.mBTAdapter = manager.getAdapter();

	        // May be null here; the advertise methods fetch it again when it is null.
	        this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();

		LogManager.d(TAG, "new BeaconTransmitter constructed.  mbluetoothLeAdvertiser is %s",
		    this.mBTAdvertiser);

	    } else {

		LogManager.e(TAG, "Failed to get BluetoothManager");
	    }
    }

    /**
     * Sets up the same Bluetooth fields as the other constructor but skips the BLE support check.
     */
    protected C2MeCommandHelper(Context context, BeaconParser beaconParser) {

	    randomiser = new C2MeRandomiser();

	    BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

	    if(manager != null) {

		this.mBTAdapter = manager.getAdapter();

	        this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();

		LogManager.d(TAG, "new BeaconTransmitter constructed.  mbluetoothLeAdvertiser is %s",
		    this.mBTAdvertiser);

	    } else {

		LogManager.e(TAG, "Failed to get BluetoothManager");
	    }
    }

    /**
     * sceneId needs at least 6 hex digits and, when dynamicRID is false, Id also needs at least 6;
     * shorter or non-hex text throws from substring or parseInt. newTm is the period length in
     * seconds used for the time count.
     */
    private void activateScene(String sceneId, String Id, float newTm, int mType) {

	for(int i = 0; i < 20; i++) {

	    int assignValue = 0;

	    sendData[i] = assignValue;

	    encryptData[i] = assignValue;
	}

        sendData[0x0A] = 0xAA;
        sendData[0x09] = 0xAA;
        sendData[0x08] = 0xAA;
        sendData[0x07] = 0xAA;

	int tmdft = 0;

	try {
 
	    // A parse failure is swallowed, leaving the time count at 0.
	    tmdft = calculatetmdft(newTm);

	} catch (Exception e) {
	}

	// Scene bytes go to odd slots: i=1 takes digits 4..5 into slot 13, i=2 takes digits 2..3 into
	// 15, and i=3 takes digits 0..1 into 17.
	for(int i = 1; i <= 3; i++) {

	    int position = (3-i)*2;

	    int rawByte = Integer.parseInt(sceneId.substring(position, position+2), 16);

	    sendData[(17 - position)] = rawByte;
	}

	sendData[0x13] = 0x88;

        sendData[0x0B] = 0xff;

	// The time count is split across the even slots. Example: tmdft 0x1234567 puts 0x12 in slot
	// 16, 0x34 in 14 and 0x56 in 12, and its low nibble 7 goes to slot 2 below.
	sendData[0x10] = (tmdft & 0xff00000) >> 20;
        sendData[0x0E] = (tmdft & 0xff000) >> 12;
        sendData[0x0C] = (tmdft & 0x00ff0) >> 4;
	sendData[0x06] = 0x20;
	sendData[0x05] = mType;

	if(dynamicRID) {

		int[] index_example = {1,3,4};

		for(int i = 0; i <= 2; i++) {

			int anyInteger = new Random().nextInt(256);

			sendData[index_example[i]] = anyInteger;
		}

	} else {

		// Real RID
		for(int i = 0; i <= 2; i++) {

			// The id bytes are placed in reverse: digits 0..1 go to slot 4, 2..3 to slot 3, and
			// 4..5 to slot 2.
			int reverseIndex = i * 2;

			int rawByte = Integer.parseInt(Id.substring(reverseIndex, reverseIndex+2), 16);

			sendData[(4 - i)] = rawByte;
		}

		// Slot 2 is overwritten with the time nibble just below, so the third id byte survives
		// only in slot 1.
		sendData[1] = sendData[2];
	}

	sendData[2] = (tmdft & 0x0000f);

	// Keeps the time nibble low and sets the command marker in the high nibble; 7 becomes 0x27.
	sendData[2] = (sendData[2] | 0x20);

	// Random selector from 0 to 31; it feeds the check byte, slot 0 and the key, so the same
	// command gives different advertisements each time.
	int headerTable = ThreadLocalRandom.current().nextInt(0, 32);

	int[] checksumCalculation = new int[18];

	checksumCalculation[0] = sendData[0x13];

	// The check input is slot 19 followed by slots 17 down to 1, 18 values in all, which leaves
	// out slots 18 and 0 because they are filled next.
	for(int i = 1; i < 18; i++) checksumCalculation[i] = sendData[17 - (i-1)];

	sendData[0x12] = generateccks(headerTable, checksumCalculation, 18);

	sendData[0] = generatercccr(headerTable, 0);

	String mKey = getrmser(headerTable);

	// Must run after slots 0 and 18 are set, since the key and both check bytes depend on the same
	// headerTable.
	encryptCommandBy(mKey);

	// UUID from the encrypted bytes 19..4
	s_uuid = String.format("%s-%s-%s-%s-%s", 
			String.format("%02X%02X%02X%02X", encryptData[19],encryptData[18],encryptData[17],encryptData[16]),
			String.format("%02X%02X", encryptData[15],encryptData[14]),
			String.format("%02X%02X", encryptData[13],encryptData[12]),
			String.format("%02X%02X", encryptData[11],encryptData[10]),
			String.format("%02X%02X%02X%02X%02X%02X",encryptData[9],encryptData[8],encryptData[7],encryptData[6],encryptData[5],encryptData[4]));

	// iBeacon requires the Major and Minor
	major = (encryptData[3] << 8) | encryptData[2];
	minor = (encryptData[1] << 8) | encryptData[0];

	// The encrypted slots map as follows: 19..16 form the first UUID group and 9..4 the last, 3
	// and 2 form major, and 1 and 0 form minor.
	majorString = String.format("%d",major);
	minorString = String.format("%d",minor);
    }

	/**
	 * Two lowercase hex digits per byte; a negative byte such as -1 prints as ff.
	 */
	private static String bytesToString(byte[] bytes) {
	StringBuilder builder = new StringBuilder();
	    for (byte b : bytes) {
	    	builder.append(String.format("%02x", b));
	        }
	    return builder.toString();
	}
	/**
	 * Counts the set bits among the low 5 bits of headerTable and returns that count mod 3.
	 * Example: 22 (10110) has 3 set bits, giving 0.
	 */
	private byte calculateccs(int headerTable) {
	int rawByte = headerTable;
	int counter = 0;
	int ctr = 1;
	for(int j=0; j<5; j++) {
		byte new_bd = (byte)(rawByte&ctr);
		int pos = j;
		int new_sd = new_bd >> pos;
		if(new_sd==1) counter = (byte)(counter + 1);
		ctr = ctr*2;
	}

	return (byte)(counter%3);
	}

	/**
	 * Counts the set bits in the low 8 bits of fv. Example: 0xA5 gives 4, and bits above 7 are
	 * ignored.
	 */
	private byte calculatecrcbs(int fv) {
	int rawByte = fv;
	int counter = 0;
	int ctr = 1;
	for(int j=0; j<8; j++) {
		int new_bd = rawByte&ctr;
		int pos = j;
		int new_sd = new_bd >> pos;
		if(new_sd==1) counter = (byte)(counter + 1);
		ctr = ctr*2;
	}

	return (byte)(counter);
	}

	/**
	 * Whole seconds since a fixed base time parsed in GMT; the parse can throw ParseException,
	 * which the callers swallow.
	 */
	private int calculatetmdft() throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/M/yyyy hh:mm:ss");

	        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		Date cDate = new Date();

		Date bDate = sdf.parse("30/8/2016 00:00:00");

		long currentTime = cDate.getTime();
		
		long baseTime = bDate.getTime();

		int mPeriod = (int)((currentTime-baseTime)/1000);

		return mPeriod;
	}
	/**
	 * Counts whole periods of newTm seconds since the same base time. With newTm 0 the double
	 * division gives infinity, which the int cast turns into Integer.MAX_VALUE.
	 */
	private int calculatetmdft(float newTm) throws ParseException {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/M/yyyy hh:mm:ss");

            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            Date cDate = new Date();

            Date bDate = sdf.parse("30/8/2016 00:00:00");

            long currentTime = cDate.getTime();

            long baseTime = bDate.getTime();

            double divider = newTm * 1000.0;

            // The division is done in double and truncated toward zero. Example: 2500 ms elapsed
            // with newTm 0.1 gives 25.
            int mPeriod = (int)(((currentTime - baseTime) / divider));

            return mPeriod;
	}
	// add "tm" to count period 
	private int calculatetmdft(Date tm, float newTm) throws ParseException {
            // A null tm falls back to the fixed base time. Otherwise periods are counted from tm,
            // and a tm in the future gives 0 instead of a negative count.
            if(tm == null) {

                SimpleDateFormat sdf = new SimpleDateFormat("dd/M/yyyy hh:mm:ss");

                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                Date cDate = new Date();

                Date bDate = sdf.parse("30/8/2016 00:00:00");

                long currentTime = cDate.getTime();

                long baseTime = bDate.getTime();

                double divider = newTm * 1000.0;

                int mPeriod = (int)(((currentTime - baseTime) / divider));

                return mPeriod;

            } else {

                Date cDate = new Date();

                long currentTime = cDate.getTime();

                long baseTime = tm.getTime();

                double divider = newTm * 1000.0;

                int mPeriod = (int)(((currentTime - baseTime) / divider));

                if(mPeriod <= 0) return 0;

                return mPeriod;
            }
        }

	private void checkDeviceFeedbackAdvertise(String Id, int mType) {

	   	// Only ids of exactly 8 characters are sent; anything else, including null, returns
	   	// without building or advertising.
	   	if(Id == null || Id.length() !=8) return;

		if(isUARTMode) {

		   commandForFeedbackFromDevice(Id, mType);

	        } else {

		   // Stops the previous advertisement first, so only the newest frame is on air.
		   stopAdvertise();

		   if(mBTAdapter == null) return;

		   if(mBTAdvertiser == null) mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();	

		   if(mBTAdvertiser != null) {

		   	// Builds before startAdvertising because s_uuid, major and minor are read from the
		   	// fields this call sets.
		   	commandForFeedbackFromDevice(Id, mType);

		   	// The timeout field (200) goes to the advertise settings. UUID.fromString throws if no
		   	// builder has yet set s_uuid.
		   	mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor, (byte) 0xc5), mAdvCallback);
		   }
		}
	} 

	private void checkDeviceStateAdvertise(String Id, int mType) {

	   	if(Id == null || Id.length() !=8) return;

		if(isUARTMode) {

		   // The UART path uses the two-argument commandForState, while the advertising path below
		   // passes a 0.1 s period and 2.
		   commandForState(Id, mType);

	        } else {

		   stopAdvertise();

		   if(mBTAdapter == null) return;

		   if(mBTAdvertiser == null) mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();	

		   if(mBTAdvertiser != null) {

		   	commandForState(Id, mType, 0.1f, 2);

		   	mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor, (byte) 0xc5), mAdvCallback);
		   }
		}
	} 

	private void clearAllScenesAdvertise(String Id, int mType) {

           // Needs an 8-character id because the builder parses all four bytes.
           if(Id == null || Id.length() !=8) return;

		if(isUARTMode) {

		   commandForClearAllScenesInDevice(Id, mType);

	        } else {

		   stopAdvertise();

		   if(mBTAdapter == null) return;

		   if(mBTAdvertiser == null) mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();	

		   if(mBTAdvertiser != null) {

		   	commandForClearAllScenesInDevice(Id, mType);

		   	mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor, (byte) 0xc5), mAdvCallback);
		   }
		}
	}

	/**
	 * Unlike the other senders, this method does not check the id length before building.
	 */
	private void clearSceneAdvertise(String sceneId, String Id, int mType) {

		if(isUARTMode) {

		   commandForClearSceneFromDevice(sceneId, Id, mType);

	        } else {

		   stopAdvertise();

		   if(mBTAdapter == null) return;

		   if(mBTAdvertiser == null) mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();	

		   if(mBTAdvertiser != null) {

		   	commandForClearSceneFromDevice(sceneId, Id, mType);

		   	mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor, (byte) 0xc5), mAdvCallback);
		   }
		}
	}

	private void commandForClearAllScenesInDevice(String Id, int mType) {

		// The id is kept in deviceId, and the frame is parsed from that field.
		deviceId = Id;

		for(int i = 0; i < 20; i++) {

		    int assignValue = 0;

		    sendData[i] = assignValue;

		    encryptData[i] = assignValue;
		}

		int tmdft = 0;

		try {
	 
		    tmdft = calculatetmdft();

		} catch (Exception e) {
		}

		// All four id bytes go to odd slots: digits 0..1 to slot 11, 2..3 to 13, 4..5 to 15 and
		// 6..7 to 17.
		for(int i = 4; i >= 1; i--) {

		    int position = (4-i)*2;

		    int rawByte = Integer.parseInt(deviceId.substring(position, position+2), 16);

		    sendData[(11 + position)] = rawByte;
		}

		// Slot 19 repeats the last id byte, so the check input starts with it.
		sendData[0x13] = sendData[17];

		sendData[0x10] = (tmdft & 0xff00000) >> 20;
		sendData[0x0E] = (tmdft & 0xff000) >> 12;
		sendData[0x0C] = (tmdft & 0x00ff0) >> 4;

        	sendData[0x0A] = 0xAA;
        	sendData[0x09] = 0xAA;
        	sendData[0x08] = 0xAA;
        	sendData[0x07] = 0xAA;

		sendData[0x06] = 0xe1;
		sendData[0x05] = 0xff;

		int[] index_example = {1,3,4};

		// Fills slots 4, 3 and 1 in that order with the same fixed byte.
		for(int i = 3; i >= 1; i--) sendData[index_example[i-1]] = 0xaa;

		sendData[2] = (tmdft & 0x0000f);

		// Uses a different high-nibble marker than activateScene, while the low nibble still
		// carries the time.
		sendData[2] = (sendData[2] | 0x50);

		int headerTable = ThreadLocalRandom.current().nextInt(0, 32);

		int[] checksumCalculation = new int[18];

		checksumCalculation[0] = sendData[0x13];

		for(int i = 1; i < 18; i++) checksumCalculation[i] = sendData[17 - (i-1)];

		sendData[0x12] = generateccks(headerTable, checksumCalculation, 18);

		sendData[0] = generatercccr(headerTable, 0);

		String mKey = getrmser(headerTable);

		encryptCommandBy(mKey);

		// UUID from the encrypted bytes 19..4
		s_uuid = String.format("%s-%s-%s-%s-%s", 
			       String.format("%02X%02X%02X%02X", encryptData[19],encryptData[18],encryptData[17],encryptData[16]),
			       String.format("%02X%02X", encryptData[15],encryptData[14]),
			       String.format("%02X%02X", encryptData[13],encryptData[12]),
			       String.format("%02X%02X", encryptData[11],encryptData[10]),
			       String.format("%02X%02X%02X%02X%02X%02X",encryptData[9],encryptData[8],encryptData[7],encryptData[6],encryptData[5],encryptData[4]));

		// iBeacon requires the Major and Minor
		major = (encryptData[3] << 8) | encryptData[2];
		minor = (encryptData[1] << 8) | encryptData[0];

		majorString = String.format("%d",major);
		minorString = String.format("%d",minor);
	}

	private void commandForClearScene(String Id, int mType) {

		for(int i = 0; i < 20; i++) {

		    // Starts from all-0xff instead of zero, so slots 13, 15 and 17, which this builder
		    // never sets, go out as 0xff.
		    int assignValue = 0xff;

		    sendData[i] = assignValue;

		    encryptData[i] = 0;
		}

		int tmdft = 0;

		try {
 
		    tmdft = calculatetmdft();

		} catch (Exception e) {
		}

		sendData[0x13] = 0x88;

		sendData[0x10] = (tmdft & 0xff00000) >> 20;
		sendData[0x0E] = (tmdft & 0xff000) >> 12;
		sendData[0x0C] = (tmdft & 0x00ff0) >> 4;

        	sendData[0x0B] = 0xff;
        	sendData[0x0A] = 0xff;
        	sendData[0x09] = 0xff;

        	sendData[0x08] = 0xaa;
        	sendData[0x07] = 0xaa;
		sendData[0x06] = 0xa1;
		sendData[0x05] = 0x00;

		int[] index_example = {1,3,4};

		// Id digits 0..1 go to slot 4, 2..3 to slot 3 and 4..5 to slot 1, so Id needs at least 6
		// hex digits.
		for(int i = 3; i >= 1; i--) {
    		   int position = (3-i)*2;  	
		   int rawByte = Integer.parseInt(Id.substring(position, position+2), 16);
		   sendData[index_example[i-1]] = rawByte;
		}

		sendData[2] = (tmdft & 0x0000f);

		// Example: with time nibble 5, slot 2 becomes 0x85.
		sendData[2] = (sendData[2] | 0x80);

		int headerTable = ThreadLocalRandom.current().nextInt(0, 32);

		int[] checksumCalculation = new int[18];

		checksumCalculation[0] = sendData[0x13];

		for(int i = 1; i < 18; i++) checksumCalculation[i] = sendData[17 - (i-1)];

		sendData[0x12] = generateccks(headerTable, checksumCalculation, 18);

		sendData[0] = generatercccr(headerTable, 0);

		String mKey = getrmser(headerTable);

		encryptCommandBy(mKey);

		// UUID from the encrypted bytes 19..4
		s_uuid = String.format("%s-%s-%s-%s-%s", 
			       String.format("%02X%02X%02X%02X", encryptData[19],encryptData[18],encryptData[17],encryptData[16]),
			       String.format("%02X%02X", encryptData[15],encryptData[14]),
			       String.format("%02X%02X", encryptData[13],encryptData[12]),
			       String.format("%02X%02X", encryptData[11],encryptData[10]),
			       String.format("%02X%02X%02X%02X%02X%02X",encryptData[9],encryptData[8],encryptData[7],encryptData[6],encryptData[5],encryptData[4]));

		// iBeacon requires the Major and Minor
		major = (encryptData[3] << 8) | encryptData[2];
		minor = (encryptData[1] << 8) | encryptData[0];

		majorString = String.format("%d",major);
		minorString = String.format("%d",minor);
	}

	/**
	 * Only logs the result; a start failure is not retried and does not change any field.
	 */
	private AdvertiseCallback mAdvCallback = new AdvertiseCallback() {

	    @Override
	    public void onStartFailure(int errorCode) {

		LogManager.d(TAG, "onStartFailure errorCode="+errorCode);
	    }

	    @Override
	    public void onStartSuccess(AdvertiseSettings settingInEffect) {
	        
		if (settingInEffect != null) {

		    LogManager.d(TAG,"onStartSuccess TxPowerLv=" + settingInEffect.getTxPowerLevel() + " mode=" + settingInEffect.getMode() + " timeout="+settingInEffect.getTimeout());

                } else {

		    LogManager.d(TAG,"onStartSuccess, settingInEffect is null");

	    	    // Timestamp is printed in GMT with a 12-hour hour field.
	    	    SimpleDateFormat sdf = new SimpleDateFormat("dd/M/yyyy hh:mm:ss");

	            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		    System.out.println(sdf.format(new Date()) + "BLUE_CALLBACK");
		}
	    }
	};
}
