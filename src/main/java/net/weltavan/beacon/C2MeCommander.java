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
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Base64;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.weltavan.beacon.logging.LogManager;
import net.weltavan.beacon.service.C2MeRandomiser;
import net.weltavan.beacon.utils.BleUtil;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class C2MeCommander {
    private static final String TAG = "c2me_beacon";
    /**
     * When null, the advertise methods still stop advertising but then return without building a
     * command.
     *
     * When null, every advertising branch returns before any payload is built; only the UART
     * branches run without it.
     *
     * When this is null, the protected scene methods return without building or advertising
     * anything.
     */
    private BluetoothAdapter mBTAdapter;
    private BluetoothGattServer mGattServer;
    /**
     * Can be null when the adapter gives no advertiser; the *Advertise methods fetch it again
     * before each send.
     *
     * Cached advertiser; stopAdvertise stops and clears it, so every new advertisement fetches a
     * fresh one from mBTAdapter.
     *
     * Fetched from the adapter when null and reused until stopAdvertise clears it; a null result
     * skips both the build and the start, and the next call tries again.
     */
    private BluetoothLeAdvertiser mBTAdvertiser;
    /**
     * Decimal text of major and minor, refreshed by every builder.
     *
     * Decimal text of major and minor. For example, major 0x1234 gives "4660".
     *
     * Decimal text of major and minor from the last build; a major of 4660 is stored as "4660".
     *
     * Decimal text of major and minor; a major of 0x12AB is stored as "4779".
     */
    private String majorString, minorString;
    private C2MeRandomiser randomiser;

    // Inputs
    // 인자로 받은 장치 정보들
    /**
     * Last target id as hex text: written by most builders and by the public entry points, and
     * kept between calls. scene의 경우 "" (empty for a scene).
     *
     * Holds the lamp id as hex text; the clear-scene, create-scene and commandForDevice builders
     * parse its first eight characters in pairs.
     *
     * commandForDynamicControlScene does not set it; it reads its deviceID
     * parameter directly.
     *
     * Hex device ID, of which the first eight characters are read as four bytes. It is kept
     * between calls, so commandForScanningAll reuses whatever ID the last builder or entry point
     * stored.
     *
     * In the m2CommandForDevice overloads:
     * Holds the id passed to the last device build; the first two overloads read their hex pairs
     * back from it.
     *
     * Starts empty, so the no-argument-id overload of startIBeaconAdvertise returns at once until
     * an 8-character id is stored here.
     *
     * unlockDevice (with its deviceName) and the M2 device, pulse and timer entry points also
     * store it themselves, but only in advertising mode.
     */
    private String deviceId = "";
    private String deviceName = "";
    /**
     * Six hex digits are read as three bytes by the first device overload, whenever its length is
     * exactly 6.
     * The first device overload is m2CommandForDevice(String, float, float[], int).
     */
    private String txId = "FFEEDD";
    private int position = 0;
    /**
     * Passed with true to BleUtil.createAdvSettings each time an advertisement starts.
     *
     * Passed as the second argument to BleUtil.createAdvSettings on every start.
     *
     * Passed as the second argument of BleUtil.createAdvSettings for every iBeacon advertisement
     * started here.
     */
    private int timeout = 200;
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Holds results of the most recent build; every builder call overwrites these fields
     * (s_uuid, major, minor, majorString and minorString).
     *
     * Five dash-separated hex groups of 8, 4, 4, 4 and 12 digits, taken from encryptData[19] down
     * to [4]. A byte above 0xFF would print more than two digits and lengthen its group.
     *
     * UUID text in 8-4-4-4-12 hex groups, rebuilt on every command.
     *
     * Thirty-two hex digits in 8-4-4-4-12 groups, encryptData[19] first down to [4], the layout
     * UUID.fromString accepts.
     *
     * Output of the last build; every build method overwrites these five fields together.
     *
     * Last UUID: 16 encrypted entries as upper-case hex pairs, grouped 4-2-2-2-6 bytes.
     *
     * Written by the build step and parsed by UUID.fromString on every start, so it must hold the
     * 8-4-4-4-12 hex form.
     *
     * Read through UUID.fromString when the iBeacon frame is built, so by then it must hold a
     * valid UUID string: a malformed one throws IllegalArgumentException and null throws
     * NullPointerException.
     */
    private String s_uuid;

    // 실제 패킷에 담을 데이터
    // int 값으로 보낸다.
    /**
     * Working frame shared by every builder; each build overwrites all 20 slots, so two builds
     * must not overlap, and s_uuid, major and minor always describe the latest build only.
     *
     * Holds the command being assembled. Indices 0 and 18 are written last, after the check input
     * is copied from the other indices.
     *
     * Holds one byte value per int, 0 to 255. Index 19 ends up first in the UUID and index 0 last
     * in minor.
     *
     * Frame under construction: slot 0 gets the header from generatercccr, slot 18 the check
     * value, and the other slots hold payload.
     *
     * Plain command bytes, indexed 0..19; index 19 ends up as the first UUID byte and index 0 as
     * the last minor byte.
     *
     * Plaintext command, indexes 0 to 19. Entry 18 (checksum) and entry 0 (control) are written
     * last because they are computed from the other entries and from rmser.
     *
     * Frame before encryption: 20 entries, each meant to hold one byte from 0 to 255; the
     * setCommandTo builders and resetCommand reset it to 255 at the start of each build, the
     * other builders to 0, 0x88, 0xAA, 0xCD, 0xFF or the caller's bytes.
     */
    private int[] sendData = new int[20];
    /**
     * Holds the values the UUID, major and minor are read from; builders zero it first, so those
     * fields depend on encryptCommandBy filling it.
     *
     * Zeroed by each builder and read after encryptCommandBy to form s_uuid, major and minor.
     *
     * Cleared at the start of each command and read only after encryptCommandBy runs. Only this
     * array, not sendData, is formatted into s_uuid, major and minor.
     *
     * Output of encryptCommandBy; slots 19 down to 4 become the UUID and slots 3 down to 0 become
     * major and minor.
     *
     * Zeroed at the start of every build and read only after encryptCommandBy(seed), so a build
     * that skipped that call would emit an all-zero identity.
     *
     * Read after encryptCommandBy to build the identity; it is zeroed at the start of every build,
     * so all it holds comes from that call.
     *
     * Encrypted form of sendData. It is cleared at the start of each build and read only after
     * encryptCommandBy has run: entries 19–4 for the UUID and entries 3–0 for major and minor.
     *
     * Filled by encryptCommandBy and reset to 0 on each build; entries 19 to 4 become the UUID and
     * entries 3 to 0 become major and minor.
     *
     * Exception: commandForScanningAll fills it with 0xff instead of 0; encryptCommandBy
     * overwrites all 20 entries either way.
     */
    private int[] encryptData = new int[20];
    private float[] values = new float[4];
    /**
     * Built from two encrypted values, so 0 to 65535 when each is a byte; it is cast to short when
     * advertised, which keeps the same 16 bits.
     *
     * A 16-bit value with encryptData[3] as the high byte and [2] as the low byte, so it is 0 to
     * 65535 while both bytes stay within 0 to 255.
     *
     * Each of major and minor joins two encryptData values high-then-low, giving 0..65535 when
     * both are bytes.
     *
     * Cast to short when advertised, so values above 32767 keep their 16-bit pattern but become
     * negative shorts.
     *
     * Hold (encryptData[3]<<8)|encryptData[2] and (encryptData[1]<<8)|encryptData[0] from the last
     * build, and stay 0 until a build has run.
     *
     * Held as unsigned 16-bit values and cast to short when advertised, so 0xFFFF goes out as
     * (short) -1 with the same bits.
     *
     * major and minor are cast to short when advertised, so only their low 16 bits reach the
     * frame; 70000 would go out as 4464.
     */
    private int major = 0;
    private int minor = 0;
    // added to the month byte
    /**
     * In the m2CommandForDevice overloads:
     * Added to the month in the date fallback; the third device overload adds the literal 20
     * instead, which matches only while this stays 20.
     */
    private int android_offset = 20;
    /**
     * When true, the RID bytes are filled with random values instead of the
     * given RID or the current date.
     *
     * In activateScene, true puts random bytes in slots 1, 3 and 4, false puts bytes
     * parsed from the id there.
     *
     * In the m2CommandForDevice (device) and m2CommandForOnOffScene (scene) overloads:
     * When true, the second and third device overloads and the first scene overload put random
     * bytes in the id slots instead of a given id; the first device overload and the second scene
     * overload ignore it.
     */
    public boolean dynamicRID = true;
    /**
     * When true the *Advertise methods build the frame but never call startAdvertising.
     *
     * When true, the advertise methods build the command but never stop or start BLE advertising.
     *
     * When true, the start methods build the command and return without touching the advertiser.
     *
     * When true, every command skips stopAdvertise, the timer and the cnt reset and only calls its
     * builder; it is public and read on each call, so changing it affects the next command.
     *
     * Exceptions: startIASAdvertise, startDynamicSceneAdvertise(String, float[], int, int) and
     * sendCommandTo never read this flag and always call startAdvertising.
     */
    public boolean isUARTMode = false;

    /**
     * Tick counter for timedTask; it is reset to 0 when the task stops, so the next post starts a
     * fresh count.
     *
     * Zeroed by every advertising-mode command immediately before timedTask is posted, so each
     * command starts from a count of zero.
     */
    protected int cnt = 0;
    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper; that
     * thread must have one.
     *
     * Built with the no-argument constructor, so it binds to the Looper of the thread that
     * constructs this object and timedTask runs on that thread; constructing the helper on a
     * thread without a Looper throws.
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

    public C2MeCommander(Context context) {

	    // Only logged; construction goes on and the advertise calls are still attempted.
	    if (!BleUtil.isBLESupported(context)) {
		LogManager.d(TAG, "BLE Not Supported.  ");
	    }

	    randomiser = new C2MeRandomiser();

	    BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

	    if(manager != null) {

		this.mBTAdapter = manager.getAdapter();

	        // May be null here; the advertise methods fetch it again when it is null.
	        if (this.mBTAdapter != null) this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();

		LogManager.d(TAG, "new BeaconTransmitter constructed.  mbluetoothLeAdvertiser is %s",
		    this.mBTAdvertiser);

	    } else {

		LogManager.e(TAG, "Failed to get BluetoothManager");
	    }
    }

    /**
     * Sets up the same Bluetooth fields as the other constructor but skips the BLE support check.
     */
    protected C2MeCommander(Context context, BeaconParser beaconParser) {

	    randomiser = new C2MeRandomiser();

	    BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

	    if(manager != null) {

		this.mBTAdapter = manager.getAdapter();

	        if (this.mBTAdapter != null) this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();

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
	public static int calculatetmdft() throws ParseException {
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

    // --- from piece 2 (C2MeCommandHelper.2.java): clear-scene, create-scene and device colour builders ---
    // file header:
    /*
     * Builds 20-value light commands in the shared sendData array, encrypts them into encryptData, and
     * turns the result into a beacon-style UUID string plus two 16-bit numbers. Every builder takes
     * the same path: it clears both arrays and takes tmdft from calculatetmdft. It then places the
     * lamp id pairs, the tmdft slices and the command-specific scene or colour bytes. Next it fills
     * index 18 and index 0 from one random t and calls encryptCommandBy. The encrypted values are read
     * back in descending index order: indices 19 to 4 form the UUID, indices 3 and 2 form major, and
     * indices 1 and 0 form minor.
     */
    // class javadoc:
    /*
     * All builders share the arrays and result fields declared at the top of the class, so each call overwrites
     * the previous command's bytes and outputs. Read s_uuid, major, minor and their strings before
     * building the next command.
     */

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

    // --- from piece 3 (C2MeCommandHelper.3.java): factory reset, feedback, grouping, dynamic-scene and timed device builders ---
    // file header:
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
    // class javadoc:
    /*
     * Builds encrypted command payloads (UUID, major and minor) for C2M beacons.
     */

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

    // --- from piece 4 (C2MeCommandHelper.4.java): grouping, OTA, on/off scene, power-on reset, scan-all and scene builders ---
    // file header:
    /*
     * Builds 20-value command frames and turns each into a UUID string plus two 16-bit numbers, major
     * and minor. Every builder follows one path. It resets sendData and places the device ID, command
     * bytes, colour values and a time value from calculatetmdft into fixed slots. It then derives a
     * check value and a header from one random number in 0..31, passes the key from getrmser to
     * encryptCommandBy, and reads encryptData back out as hex and decimal. All results land in shared
     * fields that each call overwrites, so they must be read before the next command is built.
     */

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

    // --- from piece 5 (C2MeCommandHelper.5.java): scene and state builders, float conversion, group advertising ---
    // file header:
    /*
     * Builds 20-value command frames for light devices and turns each into an iBeacon identity: a UUID
     * string plus 16-bit major and minor values. Each builder resets the shared sendData and
     * encryptData arrays, fills filler, time, device-id and mode or color slots, then sets slot 18
     * from generateccks and slot 0 from generatercccr, both keyed on one random draw. encryptCommandBy
     * runs with a seed from that same draw, and the result lands in s_uuid, major and minor. The
     * advertise methods read those fields after calling commandForGroupingDevice, so builds and
     * advertising on one instance must not overlap across threads.
     */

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
			returnValue = (int) (value * 15.0f) > 7 ? 0x0f : 0x00;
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
			returnValue = (byte) (FloatTypeNumber * 255.0);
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

    // --- from piece 6 (C2MeCommandHelper.6.java): scene create/deactivate, decoding, discovery, encryption, check bytes and key lookup ---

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
			sendData[i] = enCommand[i] & 0xFF;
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

    // --- from piece 7 (C2MeCommandHelper.7.java): lock, lock schedule, M12 and M2 advertising builders ---

    private void lockCommandAdvertising(final String lockerID, float[] flags, final int validityDays) {

        if(lockerID == null || lockerID.length() != 8)
            return;

        if(isUARTMode) {
            lockAutoEnableCommandToTarget(lockerID, flags, validityDays);
        } else {
            stopAdvertise();

            if (mBTAdapter == null)
                return;

            if (mBTAdvertiser == null) {
                mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
            }

            if (mBTAdvertiser == null)
                return;

            lockAutoEnableCommandToTarget(lockerID, flags, validityDays);
            mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor, (byte) 0xC5), mAdvCallback);
        }
    }

    private void lockToggleCommandAdvertising(final String lockerID, float[] flags) {

        if(lockerID == null || lockerID.length() != 8)
            return;

        if(isUARTMode) {
            toggleCommandToLock(lockerID, flags);
        } else {
            stopAdvertise();

            if (mBTAdapter == null)
                return;

            if (mBTAdvertiser == null) {
                mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
            }

            if (mBTAdvertiser == null)
                return;

            toggleCommandToLock(lockerID, flags);
            mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor, (byte) 0xC5), mAdvCallback);
        }
    }

    private void lockM3CommandAdvertising(final String lockerID, float[] flags, boolean weekly) {

        if(lockerID == null || lockerID.length() != 8)
            return;

        if(isUARTMode) {
            lockScheduleCommandToTarget(lockerID, flags, weekly);
        } else {
            stopAdvertise();

            if (mBTAdapter == null)
                return;

            if (mBTAdvertiser == null) {
                mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
            }

            if (mBTAdvertiser == null)
                return;

            lockScheduleCommandToTarget(lockerID, flags, weekly);
            mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor, (byte) 0xC5), mAdvCallback);
        }
    }

    private void lockCommandToTarget(String lockerID, String rolling_id, Date expirationDate, float validityDays) {

        int i = 0, j;
        int t = 0;
        int cntD = 0;

        for (int k = 0; k < 20; k++) {
            sendData[k] = 0;
            encryptData[k] = 0;
        }

        sendData[19] = 0xAA;
        sendData[10] = 0xAA;
        sendData[9] = 0xAA;
        sendData[8] = 0xAA;
        sendData[7] = 0xAA;

        // time difference for the expiration date
        try {
            if(expirationDate == null)
                t = calculatetmdft(validityDays);
            else
                t = calculatetmdft(expirationDate, validityDays);

        } catch (Exception e) {
        }

        sendData[16] = ((t & 0xFF00000) >> 20);
        sendData[14] = ((t & 0xFF000) >> 12);
        sendData[12] = ((t & 0xFF0) >> 4);

        for (j = 4; j >= 1; j--) {
            cntD = (4 - j) * 2;
            sendData[11 + (cntD)] = Integer
                    .parseInt(lockerID.substring(cntD, cntD + 2), 16);
        }
        sendData[6] = 0xBF;
        sendData[5] = 0X00;

        if(this.dynamicRID){
            int[] cntR = {1, 3, 4};
            for (j = 0; j <= 2; j++) {
                Random r = new Random();
                int Result = r.nextInt(256);
                sendData[cntR[j]] = Result;
            }
        } else {
            for (j = 0; j <= 2; j++) {
                cntD = (j) * 2;
                sendData[4-j] = Integer.parseInt(rolling_id.substring(cntD, cntD + 2), 16);
            }
            sendData[1] = sendData[2];
        }

        sendData[2] = 0x20 | (t & 0xF);

        int rd = ThreadLocalRandom.current().nextInt(0, 31 + 1);
        int[] vBuffer = new int[18];
        vBuffer[0] = sendData[19];

        for (i = 1; i < 18; i++) {
            vBuffer[i] = sendData[18 - i];
        }

        sendData[18] = generateccks(rd, vBuffer, 18);
        sendData[0] = generatercccr(rd, 0);

        encryptCommandBy(getrmser(rd));

        // generated UUID
        s_uuid = String.format("%s-%s-%s-%s-%s"
                , String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16])
                , String.format("%02X%02X", encryptData[15], encryptData[14])
                , String.format("%02X%02X", encryptData[13], encryptData[12])
                , String.format("%02X%02X", encryptData[11], encryptData[10])
                , String.format("%02X%02X%02X%02X%02X%02X", encryptData[9], encryptData[8], encryptData[7], encryptData[6], encryptData[5], encryptData[4])
        );

        // generated major and minor
        major = ((encryptData[3] << 8) | encryptData[2]);
        minor = ((encryptData[1] << 8) | encryptData[0]);

        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    private void lockScheduleCommandToTarget(String lockerID, float[] flags, boolean weekly) {

        int i = 0, j;
        int t;
        int cntD;

        for (int k = 0; k < 20; k++) {
            sendData[k] = 0;
            encryptData[k] = 0;
        }

        // Timer bytes
        sendData[10] = convertFloatToInt(flags[0]);
        sendData[9] = convertFloatToInt(flags[1]);
        sendData[8] = convertFloatToInt(flags[2]);
        sendData[7] = convertFloatToInt(flags[3]);

        // current time difference
        try {
            t = calculatetmdft();
        } catch (Exception e) {
            t = 0;
        }

        sendData[16] = ((t & 0xFF00000) >> 20);
        sendData[14] = ((t & 0xFF000) >> 12);
        sendData[12] = ((t & 0xFF0) >> 4);

        for (j = 4; j >= 1; j--) {
            cntD = (4 - j) * 2;
            sendData[11 + (cntD)] = Integer
                    .parseInt(lockerID.substring(cntD, cntD + 2), 16);
        }

        sendData[19] = sendData[17];

        sendData[6] = weekly ? 0x80 : 0xA0;

        sendData[2] = 0x30 | (t & 0xF);

        int rd = ThreadLocalRandom.current().nextInt(0, 31 + 1);
        int[] vBuffer = new int[18];
        vBuffer[0] = sendData[19];

        for (i = 1; i < 18; i++) {
            vBuffer[i] = sendData[18 - i];
        }

        sendData[18] = generateccks(rd, vBuffer, 18);
        sendData[0] = generatercccr(rd, 0);

        encryptCommandBy(getrmser(rd));

        // generated UUID
        s_uuid = String.format("%s-%s-%s-%s-%s"
                , String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16])
                , String.format("%02X%02X", encryptData[15], encryptData[14])
                , String.format("%02X%02X", encryptData[13], encryptData[12])
                , String.format("%02X%02X", encryptData[11], encryptData[10])
                , String.format("%02X%02X%02X%02X%02X%02X", encryptData[9], encryptData[8], encryptData[7], encryptData[6], encryptData[5], encryptData[4])
        );

        // generated major and minor
        major = ((encryptData[3] << 8) | encryptData[2]);
        minor = ((encryptData[1] << 8) | encryptData[0]);

        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    private void m12CommandAdvertising(final String lockerID, float[] flags, Date expirationDate, final int validityDays, int maxOpen) {

        if(lockerID == null || lockerID.isEmpty() || lockerID.length() != 6 && lockerID.length() != 8)
            return;

        if(isUARTMode) {
            m12CommandToTarget(lockerID, flags, expirationDate, validityDays, maxOpen);
        } else {
            stopAdvertise();

            if (mBTAdapter == null)
                return;

            if (mBTAdvertiser == null) {
                mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
            }

            if (mBTAdvertiser == null)
                return;

            m12CommandToTarget(lockerID, flags, expirationDate, validityDays, maxOpen);
            mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor, (byte) 0xC5), mAdvCallback);
        }
    }

    private void m12TimerAdvertising(final String lockerID, int[] tmB, float[] flags) {

        if(lockerID == null || lockerID.isEmpty() || lockerID.length() != 8)
            return;

        if(isUARTMode) {
            m12CommandToTarget(lockerID, tmB, flags);
        } else {
            stopAdvertise();

            if (mBTAdapter == null)
                return;

            if (mBTAdvertiser == null) {
                mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
            }

            if (mBTAdvertiser == null)
                return;

            m12CommandToTarget(lockerID, tmB, flags);
            mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor, (byte) 0xC5), mAdvCallback);
        }
    }

    private void m12CommandToTarget(String lockerID, float[] flags, Date expirationDate, int validityDays, int maxOpen) {

        int i = 0, j;
        int t = 0;
        int cntD = 0;

        for (int k = 0; k < 20; k++) {
            sendData[k] = 0;
            encryptData[k] = 0;
        }

        sendData[19] = 0X88;

        // Timer bytes
        sendData[10] = convertFloatToInt(flags[0]);
        sendData[9] = convertFloatToInt(flags[1]);
        sendData[8] = convertFloatToInt(flags[2]);
        sendData[7] = convertFloatToInt(flags[3]);

        // time difference for the expiration date
        try {
            if(expirationDate == null)
                t = calculatetmdft(1.0F);
            else
                t = calculatetmdft(expirationDate, 1.0F);

        } catch (Exception e) {
        }

        sendData[16] = ((t & 0xFF00000) >> 20);
        sendData[14] = ((t & 0xFF000) >> 12);
        sendData[12] = ((t & 0xFF0) >> 4);

        for (j = 4; j >= 1; j--) {
            cntD = (4 - j) * 2;
            sendData[11 + (cntD)] = Integer
                    .parseInt(lockerID.substring(cntD, cntD + 2), 16);
        }

        sendData[6] = ((validityDays & 0x7) << 5) | (maxOpen & 0x1F);
        sendData[2] = 0xC0 | (t & 0xF);

        int rd = ThreadLocalRandom.current().nextInt(0, 31 + 1);
        int[] vBuffer = new int[18];
        vBuffer[0] = sendData[19];

        for (i = 1; i < 18; i++) {
            vBuffer[i] = sendData[18 - i];
        }

        sendData[18] = generateccks(rd, vBuffer, 18);
        sendData[0] = generatercccr(rd, 0);

        encryptCommandBy(getrmser(rd));

        // generated UUID
        s_uuid = String.format("%s-%s-%s-%s-%s"
                , String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16])
                , String.format("%02X%02X", encryptData[15], encryptData[14])
                , String.format("%02X%02X", encryptData[13], encryptData[12])
                , String.format("%02X%02X", encryptData[11], encryptData[10])
                , String.format("%02X%02X%02X%02X%02X%02X", encryptData[9], encryptData[8], encryptData[7], encryptData[6], encryptData[5], encryptData[4])
        );

        // generated major and minor
        major = ((encryptData[3] << 8) | encryptData[2]);
        minor = ((encryptData[1] << 8) | encryptData[0]);

        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    private void m12CommandToTarget(String lockerID, int[] tmB, float[] flags) {

        int i = 0, j;
        int t = 0;
        int cntD = 0;

        for (int k = 0; k < 20; k++) {
            sendData[k] = 0;
            encryptData[k] = 0;
        }

        sendData[19] = 0X88;

        // flag nibbles
        int nibble0 = convertFloatTo0F(flags[0]);
        int nibble1 = convertFloatTo0F(flags[1]);
        int nibble2 = convertFloatTo0F(flags[2]);
        int nibble3 = convertFloatTo0F(flags[3]);

        // current time difference
        try {
            t = calculatetmdft(1.0F);

        } catch (Exception e) {
        }

        sendData[16] = ((t & 0xFF00000) >> 20);
        sendData[14] = ((t & 0xFF000) >> 12);
        sendData[12] = ((t & 0xFF0) >> 4);

        for (j = 4; j >= 1; j--) {
            cntD = (4 - j) * 2;
            sendData[11 + (cntD)] = Integer
                    .parseInt(lockerID.substring(cntD, cntD + 2), 16);
        }

        // Timer bytes
        sendData[19] = tmB[0] >> 3;
        sendData[10] = (nibble0 << 4) | (nibble1 & 0xF);
        sendData[9] = (nibble2 << 4) | (nibble3 & 0xF);
        sendData[8] = tmB[1] >> 2;
        sendData[7] = tmB[2] >> 3;

        sendData[6] = 0x31;
        sendData[5] = ((tmB[0] & 0x7) << 5) | ((tmB[1] & 0x3) << 3) | (tmB[2] & 0x7);

        sendData[2] = 0xC0 | (t & 0xF);

        int rd = ThreadLocalRandom.current().nextInt(0, 31 + 1);
        int[] vBuffer = new int[18];
        vBuffer[0] = sendData[19];

        for (i = 1; i < 18; i++) {
            vBuffer[i] = sendData[18 - i];
        }

        sendData[18] = generateccks(rd, vBuffer, 18);
        sendData[0] = generatercccr(rd, 0);

        encryptCommandBy(getrmser(rd));

        // generated UUID
        s_uuid = String.format("%s-%s-%s-%s-%s"
                , String.format("%02X%02X%02X%02X", encryptData[19], encryptData[18], encryptData[17], encryptData[16])
                , String.format("%02X%02X", encryptData[15], encryptData[14])
                , String.format("%02X%02X", encryptData[13], encryptData[12])
                , String.format("%02X%02X", encryptData[11], encryptData[10])
                , String.format("%02X%02X%02X%02X%02X%02X", encryptData[9], encryptData[8], encryptData[7], encryptData[6], encryptData[5], encryptData[4])
        );

        // generated major and minor
        major = ((encryptData[3] << 8) | encryptData[2]);
        minor = ((encryptData[1] << 8) | encryptData[0]);

        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    private void m2CommandAdvertising(final String lockerID, Boolean isWeekly, float[] flags, final String rolling_id, Date expirationDate, final float validityDays, int length, int start, int offset) {

        if(lockerID == null || lockerID.isEmpty() || lockerID.length() != 6 && lockerID.length() != 8)
            return;

        if(isUARTMode) {
            m2CommandToTarget(lockerID, isWeekly, flags, rolling_id, expirationDate, validityDays, length, start, offset);
        } else {
            stopAdvertise();

            if (mBTAdapter == null)
                return;

            if (mBTAdvertiser == null) {
                mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
            }

            if (mBTAdvertiser == null)
                return;

            m2CommandToTarget(lockerID, isWeekly, flags, rolling_id, expirationDate, validityDays, length, start, offset);
            mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(s_uuid), (short) major, (short) minor, (byte) 0xC5), mAdvCallback);
        }
    }

    // --- from piece 8 (C2MeCommandHelper.8.java): M2 device and on/off scene builders ---
    // file header:
    /*
     * Builds a 20-byte command for a beacon, scrambles it, and turns the result into an iBeacon-style
     * identity: a 16-byte UUID string plus 16-bit major and minor values. Each build method first
     * zeroes the shared sendData and encryptData buffers. It then fills sendData with a device or
     * group id, a 28-bit value from calculatetmdft, light values or an on/off pattern, a repeat count
     * and a three-byte id. After that it sets two bytes from a random number in 0..31, passes the same
     * number to getrmser and encryptCommandBy, and reads encryptData back into s_uuid, major and
     * minor. All results live in fields, so one build must finish before the next starts.
     */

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

    // --- from piece 9 (C2MeCommandHelper.9.java): M2 target and VID builders ---
    // file header:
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
    // class javadoc:
    /*
     * Keeps the working arrays and the last UUID, major and minor between calls, so one build must
     * finish, and its results be read, before the next build starts on the same instance.
     */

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

    // --- from piece 10 (C2MeCommandHelper.10.java): M2 timer and unlock, M3, MO builders, UUID parsing, scene removal ---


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


        sendData[10] = lengthHigh & 0xFF;
        sendData[9] = lengthMid & 0xFF;
        sendData[8] = lengthLow & 0xFF;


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

    // --- from piece 11 (C2MeCommandHelper.11.java): iBeacon, IAS, pulse, timer and dynamic-scene start methods; receiver and Rx builders ---
    // file header:
    /*
     * Builds command frames for Bluetooth LE devices and sends them as iBeacon advertisements. Each
     * start or send method checks the target id. In UART mode it only builds the command. Otherwise it
     * calls stopAdvertise, gets and caches the advertiser from the adapter, builds the command, and
     * then advertises iBeacon data whose UUID, major and minor come from fields that the build step
     * has just written. The setCommandTo methods show the build: fill the 20-entry sendData frame, set
     * slots 18 and 0 from helpers keyed by one random value, let encryptCommandBy fill encryptData,
     * then pack encryptData into s_uuid, major and minor. Every build overwrites the same arrays and
     * fields, so one build must finish before the next starts.
     */
    // class javadoc:
    /*
     * Marked for API 21, the level at which BluetoothLeAdvertiser and getBluetoothLeAdvertiser exist.
     */

    /**
     * Targets the stored deviceId, with all-ones tools and commandData as the command value.
     */
    private void startIBeaconAdvertise(int commandData) {
        String deviceId = this.deviceId;
        if (deviceId == null || deviceId.length() != 8) {
            return;
        }
        if (isUARTMode) {
            commandForDevice(this.deviceId, new float[]{1.0F, 1.0F, 1.0F, 1.0F}, commandData);
            return;
        }
        // Runs before the adapter checks, so an early return on a null adapter or advertiser still
        // leaves any earlier advertising stopped.
        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }
        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        // Must come before startAdvertising, because that call reads the s_uuid, major and minor
        // this build writes.
        commandForDevice(this.deviceId, new float[]{1.0F, 1.0F, 1.0F, 1.0F}, commandData);
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * Uses all-zero tools and stateId as the command value; it goes straight to the advertiser,
     * with no id check, no UART branch and no stopAdvertise.
     */
    private void startIASAdvertise(int stateId) {
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }
        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        commandForDevice(this.deviceId, new float[]{0, 0, 0, 0}, stateId);
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * Same flow as the stored-id overload, but with a caller-given id and tools and a command
     * value of 0.
     */
    private void startIBeaconAdvertise(String deviceId, float[] tools) {
        if (deviceId == null || deviceId.length() != 8) {
            return;
        }
        if (isUARTMode) {
            commandForDevice(deviceId, tools, 0);
            return;
        }
        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }
        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        commandForDevice(deviceId, tools, 0);
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * Pulse commands pass 0 in the eighth argument and startIndexAtFour in the ninth; the timer
     * variant below swaps these two.
     */
    private void startDevicePulseAdvertise(String deviceId, int startIndexAtone, int endIndexAtOne, int startIndexAtTwo, int endIndexAtTwo, int startIndexAtThree, int endIndexAtThree, int startIndexAtFour, float[] tools, int messageTips) {
        if (deviceId == null || deviceId.isEmpty() || deviceId.length() != 8) {
            return;
        }
        if (isUARTMode) {
            commandForDevice(deviceId, startIndexAtone, endIndexAtOne, startIndexAtTwo, endIndexAtTwo, startIndexAtThree, endIndexAtThree, 0, startIndexAtFour, tools, messageTips);
            return;
        }
        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }
        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        commandForDevice(deviceId, startIndexAtone, endIndexAtOne, startIndexAtTwo, endIndexAtTwo, startIndexAtThree, endIndexAtThree, 0, startIndexAtFour, tools, messageTips);
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * Timer commands put startIndexAtFour in the eighth argument and 0 in the ninth, the reverse
     * of the pulse variant.
     */
    private void startDeviceTimerAdvertise(String deviceId, int startIndexAtone, int endIndexAtOne, int startIndexAtTwo, int endIndexAtTwo, int startIndexAtThree, int endIndexAtThree, int startIndexAtFour, float[] tools, int messageTips) {
        if (deviceId == null || deviceId.isEmpty() || deviceId.length() != 8) {
            return;
        }
        if (isUARTMode) {
            commandForDevice(deviceId, startIndexAtone, endIndexAtOne, startIndexAtTwo, endIndexAtTwo, startIndexAtThree, endIndexAtThree, startIndexAtFour, 0, tools, messageTips);
            return;
        }
        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }
        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        commandForDevice(deviceId, startIndexAtone, endIndexAtOne, startIndexAtTwo, endIndexAtTwo, startIndexAtThree, endIndexAtThree, startIndexAtFour, 0, tools, messageTips);
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * Scene ids must be exactly 6 characters, unlike the 8 needed for device ids; the build always
     * passes 10.
     */
    private void startDynamicSceneAdvertise(String sceneId, float[] tools, int commandData) {
        if (sceneId == null || sceneId.isEmpty() || sceneId.length() != 6) {
            return;
        }
        if (isUARTMode) {
            commandForScene(sceneId, 10, tools, commandData);
            return;
        }
        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }
        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        commandForScene(sceneId, 10, tools, commandData);
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * Always advertises, whatever isUARTMode holds.
     */
    private void startDynamicSceneAdvertise(String sceneId, float[] tools, int commandData, int sceneCount) {
        if (sceneId == null || sceneId.isEmpty() || sceneId.length() != 6) {
            return;
        }
        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }
        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        // A sceneCount below 3 builds exactly as the three-argument overload does, with 10. From 3
        // up it passes 8 and hands the count on.
        if (sceneCount < 3) {
            commandForScene(sceneId, 10, tools, commandData);
        } else {
            commandForScene(sceneId, 8, tools, commandData, sceneCount);
        }
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * Takes a ready byte command and has no id check; generateCommand must leave s_uuid, major and
     * minor set before the start call reads them.
     */
    private void startCommandAdvertise(byte[] command) {
        if (isUARTMode) {
            generateCommand(command);
            return;
        }
        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }
        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        generateCommand(command);
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * sensorAddr and passkey must each hold at least 8 hex characters. Otherwise substring or
     * parseInt throws here, uncaught, and sendData is left partly filled.
     */
    private void setCommandToReceiver(String sensorAddr, String passkey, int type, int sensorId, int sensorType, boolean btnState, boolean IsZone) {
        // Clears both arrays so no byte from the previous command survives; slots that are never
        // assigned keep 255.
        for (int i = 0; i < 20; i++) {
            sendData[i] = 255;
            encryptData[i] = 0;
        }

        int timestamp = 0;

        // If calculatetmdft throws, timestamp stays 0, so all timestamp slots get 0 and slot 2
        // becomes 0xC0.
        try {
            timestamp = calculatetmdft();
        } catch (Exception e) {
        }

        // Address bytes go to scattered slots: for "A1B2C3D4", 0xA1 goes to sendData[10], 0xB2 to
        // [1], 0xC3 to [3] and 0xD4 to [4].
        int[] addressIdx = new int[]{10, 1, 3, 4};

        for (int i = 0; i <= 3; i++) {
            int k = i * 2;
            this.sendData[addressIdx[i]] = Integer.parseInt(sensorAddr.substring(k, k + 2), 16);
        }

        // i from 4 down to 1 gives k = 0, 2, 4, 6, so the passkey bytes fill the odd slots 11, 13,
        // 15 and 17 in string order.
        for (int i = 4; i >= 1; i--) {
            int k = (4 - i) * 2;
            this.sendData[11 + k] = Integer.parseInt(passkey.substring(k, k + 2), 16);
        }

        // Bits 4 to 27 of the timestamp fill the even slots 16, 14 and 12. For 0x1234567 these get
        // 0x12, 0x34 and 0x56; bits above 27 are dropped.
        this.sendData[16] = (timestamp & 0xff00000) >> 20;
        this.sendData[14] = (timestamp & 0xff000) >> 12;
        this.sendData[12] = (timestamp & 0xff0) >> 4;
        // The low 16 bits of sensorId are split high-byte-first: 0x1234 puts 0x12 in [8] and 0x34
        // in [9].
        this.sendData[8] = (sensorId & 0xff00) >> 8;
        this.sendData[9] = 0xff & (sensorId & 0xff);
        // The high byte of sensorType goes to slot 19 and the low byte to slot 7.
        this.sendData[19] = (0xff00 & (sensorType & 0xff00)) >> 8;
        this.sendData[7] = 0xff & (sensorType & 0xff);
        this.sendData[6] = 0x21;
        // Slot 5 starts at 255, so type 1 gives 0x3F. Clearing bit 0 for btnState false gives
        // 0x3E, and clearing bit 1 for IsZone false gives 0x3C. A type above 7 would set bits
        // above bit 7.
        this.sendData[5] = (this.sendData[5] & 0x1f) | (type << 5);
        this.sendData[5] = (this.sendData[5] & 0xfe) | (btnState ? 1 : 0);
        this.sendData[5] = (this.sendData[5] & 0xfd) | (IsZone ? 0x02 : 0x00);
        // The timestamp's low nibble goes under a fixed 0xC0, so 0x1234567 yields 0xC7.
        this.sendData[2] = 0xc0 | (0xf & timestamp);

        // A value from 0 to 31. The same value goes to generateccks, generatercccr and getrmser,
        // so all three are keyed alike.
        int encryptHex = ThreadLocalRandom.current().nextInt(0, 32);
        // newData is slot 19 followed by slots 17 down to 1. It leaves out slots 18 and 0, which
        // are written only afterward.
        int[] newData = new int[18];
        newData[0] = sendData[19];

        for (int i = 1; i < 18; i++) {
            newData[i] = sendData[18 - i];
        }

        // Slot 18 is computed from newData before slot 0 is set, and both must be in place before
        // encryptCommandBy reads the frame.
        sendData[18] = generateccks(encryptHex, newData, newData.length);
        sendData[0] = generatercccr(encryptHex, 0);
        encryptCommandBy(getrmser(encryptHex));

        // encrypted bytes 19..4 form the advertised UUID, bytes 3..0 the major and minor
        s_uuid = String.format("%s-%s-%s-%s-%s",
                String.format("%02X%02X%02X%02X",
                        encryptData[19],
                        encryptData[18],
                        encryptData[17],
                        encryptData[16]),
                String.format("%02X%02X",
                        encryptData[15],
                        encryptData[14]),
                String.format("%02X%02X",
                        encryptData[13],
                        encryptData[12]),
                String.format("%02X%02X",
                        encryptData[11],
                        encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",
                        encryptData[9],
                        encryptData[8],
                        encryptData[7],
                        encryptData[6],
                        encryptData[5],
                        encryptData[4]));

        // High byte first: encryptData[3] = 0x12 and encryptData[2] = 0xAB give major 0x12AB,
        // which is 4779.
        this.major = (encryptData[3] << 8) | encryptData[2];
        this.minor = (encryptData[1] << 8) | encryptData[0];
        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    /**
     * Builds a frame for scheduleIdx and type. sensorAddr needs at least 8 hex characters, and the
     * same passkey-style loop puts it in odd slots 11 to 17.
     */
    private void setCommandToRx(String sensorAddr, int scheduleIdx, int type, boolean btnState) {
        for (int i = 0; i < 20; i++) {
            sendData[i] = 255;
            encryptData[i] = 0;
        }

        int timestamp = 0;

        try {
            timestamp = calculatetmdft();
        } catch (Exception e) {
        }

        for (int i = 4; i >= 1; i--) {
            int k = (4 - i) * 2;
            this.sendData[11 + k] = Integer.parseInt(sensorAddr.substring(k, k + 2), 16);
        }

        this.sendData[16] = (timestamp & 0xff00000) >> 20;
        this.sendData[14] = (timestamp & 0xff000) >> 12;
        this.sendData[12] = (timestamp & 0xff0) >> 4;
        // scheduleIdx and type are stored as given, so values above 255 pass through unmasked.
        this.sendData[10] = scheduleIdx;
        this.sendData[6] = 0x20;
        // From 255, masking with 0xFC and setting bit 0 always yields 0xFD.
        this.sendData[5] = (this.sendData[5] & 0xfc) | 0x01;
        this.sendData[3] = type;
        // Slot 19 becomes 0xFF when btnState is true and 0x7F when it is false.
        this.sendData[19] = (this.sendData[19] & 0x7f) | (btnState ? 0x80 : 0x00);
        this.sendData[2] = 0xc0 | (timestamp & 0xf);

        int encryptHex = ThreadLocalRandom.current().nextInt(0, 32);
        int[] newData = new int[18];
        newData[0] = sendData[19];

        for (int i = 1; i < 18; i++) {
            newData[i] = sendData[18 - i];
        }

        sendData[18] = generateccks(encryptHex, newData, newData.length);
        sendData[0] = generatercccr(encryptHex, 0);
        encryptCommandBy(getrmser(encryptHex));

        s_uuid = String.format("%s-%s-%s-%s-%s",
                String.format("%02X%02X%02X%02X",
                        encryptData[19],
                        encryptData[18],
                        encryptData[17],
                        encryptData[16]),
                String.format("%02X%02X",
                        encryptData[15],
                        encryptData[14]),
                String.format("%02X%02X",
                        encryptData[13],
                        encryptData[12]),
                String.format("%02X%02X",
                        encryptData[11],
                        encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",
                        encryptData[9],
                        encryptData[8],
                        encryptData[7],
                        encryptData[6],
                        encryptData[5],
                        encryptData[4]));

        this.major = (encryptData[3] << 8) | encryptData[2];
        this.minor = (encryptData[1] << 8) | encryptData[0];
        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    /**
     * Same frame as setCommandToRx, except for how bit 7 of slot 19 is set.
     */
    private void setCommandToRxDevice(String sensorAddr, int scheduleIdx, int type, boolean btnState) {
        for (int i = 0; i < 20; i++) {
            sendData[i] = 255;
            encryptData[i] = 0;
        }

        int timestamp = 0;

        try {
            timestamp = calculatetmdft();
        } catch (Exception e) {
        }

        for (int i = 4; i >= 1; i--) {
            int k = (4 - i) * 2;
            this.sendData[11 + k] = Integer.parseInt(sensorAddr.substring(k, k + 2), 16);
        }

        this.sendData[16] = (timestamp & 0xff00000) >> 20;
        this.sendData[14] = (timestamp & 0xff000) >> 12;
        this.sendData[12] = (timestamp & 0xff0) >> 4;
        this.sendData[10] = scheduleIdx;
        this.sendData[6] = 0x20;
        this.sendData[5] = (this.sendData[5] & 0xfc) | 0x01;
        this.sendData[3] = type;
        // A type of 0xAA forces bit 7 clear, giving 0x7F whatever btnState holds; any other type
        // follows btnState as in setCommandToRx.
        this.sendData[19] = (this.sendData[19] & 0x7f) | (type == 0xaa ? 0x00 : (btnState ? 0x80 : 0x00));
        this.sendData[2] = 0xc0 | (timestamp & 0xf);

        int encryptHex = ThreadLocalRandom.current().nextInt(0, 32);
        int[] newData = new int[18];
        newData[0] = sendData[19];

        for (int i = 1; i < 18; i++) {
            newData[i] = sendData[18 - i];
        }

        sendData[18] = generateccks(encryptHex, newData, newData.length);
        sendData[0] = generatercccr(encryptHex, 0);
        encryptCommandBy(getrmser(encryptHex));

        s_uuid = String.format("%s-%s-%s-%s-%s",
                String.format("%02X%02X%02X%02X",
                        encryptData[19],
                        encryptData[18],
                        encryptData[17],
                        encryptData[16]),
                String.format("%02X%02X",
                        encryptData[15],
                        encryptData[14]),
                String.format("%02X%02X",
                        encryptData[13],
                        encryptData[12]),
                String.format("%02X%02X",
                        encryptData[11],
                        encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",
                        encryptData[9],
                        encryptData[8],
                        encryptData[7],
                        encryptData[6],
                        encryptData[5],
                        encryptData[4]));

        this.major = (encryptData[3] << 8) | encryptData[2];
        this.minor = (encryptData[1] << 8) | encryptData[0];
        majorString = String.format("%d", major);
        minorString = String.format("%d", minor);
    }

    /**
     * devicetype is passed to commandForOTA along with the 8-character id.
     */
    private void sendDeviceOTARequireAdvertise(String deviceId, int devicetype) {
        if (deviceId == null || deviceId.length() != 8) {
            return;
        }

        if (isUARTMode) {
            commandForOTA(deviceId, devicetype);
            return;
        }

        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }
        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        commandForOTA(deviceId, devicetype);
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * resetState is passed to commandForFactoryResetForDevice along with the 8-character id.
     */
    private void resetDeviceAdvertise(String deviceId, int resetState) {
        if (deviceId == null || deviceId.length() != 8) {
            return;
        }

        if (isUARTMode) {
            commandForFactoryResetForDevice(deviceId, resetState);
            return;
        }

        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }
        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        commandForFactoryResetForDevice(deviceId, resetState);
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * deviceId is not checked here; it is passed to commandForResetPowerOn unchanged.
     */
    private void resetPowerOnAdvertise(String deviceId, float[] resetState) {
        if (isUARTMode) {
            commandForResetPowerOn(deviceId, resetState);
            return;
        }

        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }

        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }
        commandForResetPowerOn(deviceId, resetState);
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * Accepts a 6- or 8-character id. It builds nothing itself, so it advertises whatever s_uuid,
     * major and minor currently hold, and it always uses the advertiser regardless of isUARTMode.
     */
    private void sendCommandTo(String deviceId, Boolean withShortAddr, float[] tools, String watchWord, Date limit, int division, float categoriesType, int gatewayMapInterface, int showButton) {
        if (deviceId == null || deviceId.isEmpty() || !(deviceId.length() == 6 || deviceId.length() == 8)) {
            return;
        }

        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }

        if (this.mBTAdvertiser == null) {
            this.mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (this.mBTAdvertiser == null) {
            return;
        }

        this.mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    /**
     * Takes no target id; commandForScanningAll must set s_uuid, major and minor before the
     * advertising call.
     */
    private void scanDevicesStateAdvertise() {
        if (isUARTMode) {
            commandForScanningAll();
            return;
        }

        stopAdvertise();
        BluetoothAdapter mBTAdapter = this.mBTAdapter;
        if (mBTAdapter == null) {
            return;
        }

        if (mBTAdvertiser == null) {
            mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
        }
        if (mBTAdvertiser == null) {
            return;
        }

        commandForScanningAll();
        mBTAdvertiser.startAdvertising(BleUtil.createAdvSettings(true, timeout), BleUtil.createIBeaconAdvertiseData(UUID.fromString(this.s_uuid), (short) this.major, (short) this.minor, (byte) -59), mAdvCallback);
    }

    // --- from piece 12 (C2MeCommandHelper.12.java): M2 device and scene start methods, hex parsing, lock toggle, scene on/off advertising ---

    private void startIBeaconAdvertise(String deviceId, float[] values, int level, float param, int reset) {
        if (deviceId == null || deviceId.length() != 8) {
            return;
        }
        if (isUARTMode) {
            this.commandForDevice(deviceId, values, level, param, reset);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.commandForDevice(deviceId, values, level, param, reset);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }

    private void startIBeaconAdvertise(String deviceId, float[] values, int level, int reset) {
        if (deviceId == null || deviceId.length() != 8) {
            return;
        }
        if (isUARTMode) {
            this.commandForDevice(deviceId, values, reset);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.commandForDevice(deviceId, values, reset);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }

    private void startM2DeviceAdvertise(String deviceId, float delay, float[] values, int level) {
        if (deviceId == null || deviceId.length() != 8) {
            return;
        }
        if (isUARTMode) {
            this.m2CommandForDevice(deviceId, delay, values, level);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.m2CommandForDevice(deviceId, delay, values, level);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }

    private void startM2DeviceAdvertise(String deviceId, String periode, float delay, float[] values, int level) {
        if (deviceId == null || deviceId.length() != 8) {
            return;
        }
        if (isUARTMode) {
            this.m2CommandForDevice(deviceId, periode, delay, values, level);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.m2CommandForDevice(deviceId, periode, delay, values, level);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }

    private void startM2DeviceAdvertise(String deviceId, float[] values, int level) {
        if (deviceId == null || deviceId.length() != 8) {
            return;
        }
        if (isUARTMode) {
            this.m2CommandForDevice(deviceId, values, level);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.m2CommandForDevice(deviceId, values, level);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }

    private void startM2SceneAdvertise(String sceneId, Boolean on, float delay, float[] values, int level) {
        if (sceneId == null || sceneId.length() != 6) {
            return;
        }
        if (isUARTMode) {
            this.m2CommandToVid(sceneId, on, delay, values, level);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.m2CommandToVid(sceneId, on, delay, values, level);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }

    private void startM2SceneAdvertise(String sceneId, Boolean on, String period, float delay, float[] values, int level) {
        if (sceneId == null || sceneId.length() != 6) {
            return;
        }
        if (isUARTMode) {
            this.m2CommandToVid(sceneId, on, period, delay, values, level);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.m2CommandToVid(sceneId, on, period, delay, values, level);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }

    private void startM2SceneAdvertise(String sceneId, Boolean on, String period, float[] values, int level) {
        if (sceneId == null || sceneId.length() != 6) {
            return;
        }
        if (isUARTMode) {
            this.m2CommandToVid(sceneId, on, values, level);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.m2CommandToVid(sceneId, on, values, level);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }

    private void startM2SceneAdvertise(String sceneId, Boolean on, float[] values) {
        if (sceneId == null || sceneId.length() != 6) {
            return;
        }
        if (isUARTMode) {
            this.m2CommandToVid(sceneId, on, values, 0);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.m2CommandToVid(sceneId, on, values, 0);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }


    private void startM2SceneAdvertise(String sceneId, Boolean on, float[] values, int level) {
        if (sceneId == null || sceneId.isEmpty() || sceneId.length() != 6) {
            return;
        }
        if (isUARTMode) {
            this.m2CommandToVid(sceneId, on, values, level);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.m2CommandToVid(sceneId, on, values, level);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }

    private void startReceiverCommandAdvertise(String receiverId, String uuid, int key, int command, int pan, boolean changeMode, boolean reset) {
        if (isUARTMode) {
            this.setCommandToReceiver(receiverId, uuid, key, command, pan, changeMode, reset);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.setCommandToReceiver(receiverId, uuid, key, command, pan, changeMode, reset);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59),
                        this.mAdvCallback);
            }
        }
    }

    private void startRxDeviceCommandAdvertise(String rxId, int type, int r2, boolean reset) {
        if (isUARTMode) {
            this.setCommandToRx(rxId, type, r2, reset);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.setCommandToRx(rxId, type, r2, reset);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59),
                        this.mAdvCallback);
            }
        }
    }

    private void startSceneAdvertise(String sceneId, int cycle, int fade) {
        if (sceneId == null || sceneId.length() != 6) {
            return;
        }
        if (isUARTMode) {
            this.commandForScene(sceneId, cycle, fade);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.commandForScene(sceneId, cycle, fade);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major, (short) this.minor, (byte) -59), this.mAdvCallback);
            }
        }
    }


    private byte stringToByte(String inData) {
        byte[] bytes = stringToByteArray(inData);
        return bytes[0];
    }

    // Parses each pair of hex digits into one value
    private static int[] stringToIntArray(String inData) {
        int len = inData.length();
        int input [] = new int[(len/2)];
        for (int i = 0; i < len; i += 2) {
            input[i / 2] = (Character.digit(inData.charAt(i), 16) << 4)
                    + (Character.digit(inData.charAt(i + 1), 16));
        }
        return input;
    }

    public static int stringToInt(String inData) {
        int[] bytes = stringToIntArray(inData);
        return bytes[0];
    }

    private static byte[] stringToByteArray(String inData) {
        int len = inData.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(inData.charAt(i), 16) << 4)
                    + Character.digit(inData.charAt(i+1), 16));
        }
        return data;
    }

    // Builds the encrypted lock toggle command and stores it as iBeacon UUID, major and minor
    private void toggleCommandToLock(String tartget, float[] setting) {
        for (int i = 0; i < 20; i++) {
            this.sendData[i] = 0;
            this.encryptData[i] = 0;
        }
        float value1 = setting[0];
        float value2 = setting[1];
        float value3 = setting[2];
        float value4 = setting[3];
        int i1 = this.convertFloatToInt(value1);
        int i2 = this.convertFloatToInt(value2);
        int i3 = this.convertFloatToInt(value3);
        int i4 = this.convertFloatToInt(value4);
        this.sendData[10] = i1;
        this.sendData[9] = i2;
        this.sendData[8] = i3;
        this.sendData[7] = i4;

        int tmdft = 0;
        try {
            tmdft = this.calculatetmdft();
        } catch (Exception e) { }
        this.sendData[16] = (0xFF00000 & tmdft) >> 20;
        this.sendData[14] = (0xFF000 & tmdft) >> 12;
        this.sendData[12] = (0xFF0 & tmdft) >> 4;
        for (int i = 4; i >= 1; i--) {
            int target = (4 - i) * 2;
            String kl = tartget.substring(target, target + 2);
            int parseInt = Integer.parseInt(kl, 16);
            this.sendData[11 + target] = parseInt;
        }
        this.sendData[19] = this.sendData[17];
        this.sendData[6] = 0x81;
        this.sendData[2] = 0x30 | (tmdft & 0x00000F);
        int rm = ThreadLocalRandom.current().nextInt(0, 31 + 1);

        int[] prearray = new int[18];
        prearray[0] = this.sendData[19];
        for (int i = 1; i < prearray.length; i++) {
            prearray[i] = this.sendData[18 - i];
        }
        this.sendData[18] = this.generateccks(rm, prearray, prearray.length);
        this.sendData[0] = this.generatercccr(rm, 0);

        this.encryptCommandBy(this.getrmser(rm));

        String uuid = String.format("%s-%s-%s-%s-%s",
                String.format("%02X%02X%02X%02X",
                        this.encryptData[19],
                        this.encryptData[18],
                        this.encryptData[17],
                        this.encryptData[16]),
                String.format("%02X%02X",
                        this.encryptData[15],
                        this.encryptData[14]),
                String.format("%02X%02X",
                        this.encryptData[13],
                        this.encryptData[12]),
                String.format("%02X%02X",
                        this.encryptData[11],
                        this.encryptData[10]),
                String.format("%02X%02X%02X%02X%02X%02X",
                        this.encryptData[9],
                        this.encryptData[8],
                        this.encryptData[7],
                        this.encryptData[6],
                        this.encryptData[5],
                        this.encryptData[4]));
        this.s_uuid = uuid;
        int major = (this.encryptData[3] << 8) | this.encryptData[2];
        int minor = (this.encryptData[1] << 8) | this.encryptData[0];
        this.major = major;
        this.minor = minor;
        this.majorString = String.format("%d", major);
        this.minorString = String.format("%d", minor);
    }

    private void turnOffSceneAdvertise(String sceneId, int color1, int color2) {
        if (sceneId == null || sceneId.length() != 6) {
            return;
        }
        if (isUARTMode) {
            this.commandForOnOffScene(sceneId, false, color1, color2);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.commandForOnOffScene(sceneId, false, color1, color2);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major,
                                (short) this.minor,
                                (byte) -59),
                        this.mAdvCallback);
            }
        }
    }

    private void turnOnSceneAdvertise(String sceneId, int color1, int color2) {
        if (sceneId == null || sceneId.length() != 6) {
            return;
        }
        if (isUARTMode) {
            this.commandForOnOffScene(sceneId, true, color1, color2);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.commandForOnOffScene(sceneId, true, color1, color2);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major,
                                (short) this.minor,
                                (byte) -59),
                        this.mAdvCallback);
            }
        }
    }

    private void unlockCommandAdvertising(String tartget, String channel, Date untildate, float duration) {
        if (tartget == null || tartget.length() != 8) {
            return;
        }
        if (isUARTMode) {
            this.unlockCommandToTarget(tartget, channel, untildate, duration);
        } else {
            // Make sure we're not doing anything yet
            this.stopAdvertise();
            if (this.mBTAdapter == null) {
                return;
            }
            // Get the advertiser from the adapter once
            if (this.mBTAdvertiser == null) {
                this.mBTAdvertiser = this.mBTAdapter.getBluetoothLeAdvertiser();
            }
            if (this.mBTAdvertiser != null) {
                this.unlockCommandToTarget(tartget, channel, untildate, duration);
                this.mBTAdvertiser.startAdvertising(
                        BleUtil.createAdvSettings(true, this.timeout),
                        BleUtil.createIBeaconAdvertiseData(
                                UUID.fromString(this.s_uuid),
                                (short) this.major,
                                (short) this.minor,
                                (byte) -59), this.mAdvCallback);
            }
        }
    }

    // --- from piece 13 (C2MeCommandHelper.13.java): public entry points: scenes, state, lock, decoding and send; BLE condition check ---
    // class javadoc:
    /*
     * Encodes device commands into advertising data and decodes received data.
     * The public entry points either send the request at once in UART mode or
     * stop, schedule and restart advertising.
     */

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
            createGroupAdvertise(deleteId, sceneId, devices);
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
                createGroupAdvertise(deleteId, sceneId, devices);
            } else {
                createGroupAdvertise(deleteId, sceneId, devices, number);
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
            checkDeviceStateAdvertise(deviceId, number);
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
            checkDeviceFeedbackAdvertise(deviceId, number);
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
            checkDeviceStateAdvertise(rd, number);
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

        if(deviceId == null || deviceId.length() != 8){
            return;
        }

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
            createSceneAdvertise(router, groupId, timeOut, enable);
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
            m2CommandAdvertising(deviceId, deviceId.length() == 6, null, activeId, time, vc, 0, 5, (s ? 0xA3 : 0xA2));
            return;
        }

        stopAdvertise();
        handler.removeCallbacks(timedTask);
        m2CommandAdvertising(deviceId, deviceId.length() == 6, null, activeId, time, vc, 0, 5, (s ? 0xA3 : 0xA2));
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
            startIBeaconAdvertise(deviceId, value, number, radix, command);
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
            resetDeviceAdvertise(deviceId, number);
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
            resetPowerOnAdvertise(deviceId, currentTime);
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
            startIBeaconAdvertise(deviceId, value, state, command);
            return;
        }

        stopAdvertise();

        this.deviceId = deviceId;
        handler.removeCallbacks(timedTask);

        startIBeaconAdvertise(this.deviceId, value, state, command);

        cnt = 0;
        handler.post(timedTask);
    }

    protected boolean checkConditions(Context context) {
        if (!BleUtil.isBLESupported(context)) {
            LogManager.d("c2me_beacon", "BLE Not Supported.  ");
            return false;
        }

        BluetoothManager manager = BleUtil.getManager(context);
        if (manager != null) {
            mBTAdapter = manager.getAdapter();

            if (mBTAdapter != null && !mBTAdapter.isEnabled()) {
                // Bluetooth is not enabled.
                LogManager.d("c2me_beacon", "Please enalbe your bluetooth.");
                return false;
            }
        }

        if(mBTAdapter != null && mBTAdapter.isEnabled() && !mBTAdapter.isMultipleAdvertisementSupported()) {
            LogManager.d("c2me_beacon", "Bluetooth Advertise Unavailable.");
            return false;
        }

        if ( mBTAdapter == null || !mBTAdapter.isEnabled()) {
            LogManager.d("c2me_beacon", "Bluetooth Unavailable.");
            return false;
        }

        return true;
    }

    // --- from piece 14 (C2MeCommandHelper.14.java): public entry points: discovery, lock, DALI, M2, pulse, timer, curtain and scene; protected scene advertising ---
    // file header:
    /*
     * Turns lighting, lock, curtain, scene and timer requests into BLE advertising commands for nearby
     * devices. Each public method silently drops a null or wrong-length id. When isUARTMode is set, it
     * hands the request straight to a command builder. Otherwise it stops the current advertisement,
     * cancels any pending timedTask, builds the new command, zeroes cnt and posts timedTask on
     * handler. The advertiser, the iBeacon fields (s_uuid, major, minor) and cnt are shared by every
     * command, so a new call replaces the one in flight. The protected scene methods at the end show
     * the full path: fetch an advertiser from mBTAdapter, build the command, then advertise an iBeacon
     * frame.
     */
    // class javadoc:
    /*
     * The annotation only silences API-level lint for the BluetoothLeAdvertiser calls; it adds no
     * runtime check, so callers must already be on API 21 or later.
     */

	/**
	 * Unlike the other entry points there is no id to check, so this always proceeds.
	 */
	public void startPowerOnDiscovery(short productType, byte productVersion) {
		if(isUARTMode) {
			discoveryCommandAdvertising( productType,  productVersion);
		} else {
			//stop advertise
			stopAdvertise();
			// Removing pending posts before posting again keeps one timedTask queued; without it,
			// two quick calls would leave two runs scheduled.
			handler.removeCallbacks(timedTask);
			discoveryCommandAdvertising( productType,  productVersion);
			cnt = 0;
			// Posted rather than run inline, so timedTask executes later on the handler's Looper
			// thread.
			handler.post(timedTask);
		}
	}	
	
	/**
	 * Same flow as the productType overload; only the arguments handed to
	 * discoveryCommandAdvertising differ.
	 */
	public void startPowerOnDiscovery(byte seq, byte rssi, byte productVersion) {
		if(isUARTMode) {
			discoveryCommandAdvertising( seq,  rssi,  productVersion);
		} else {
			//stop advertise
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			discoveryCommandAdvertising( seq,  rssi,  productVersion);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * Accepts only an id of exactly 8 characters: "1A2B3C4D" proceeds, while null or "1A2B3C"
	 * returns with the advertisement and timedTask untouched.
	 */
	public void unlock(String deviceId, String key, Date identifyTime, float rssi) {
		if(deviceId == null) return;
		if (deviceId.length() != 8) return;
		if(isUARTMode) {
			unlockCommandAdvertising(deviceId, key, identifyTime,rssi);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			unlockCommandAdvertising(deviceId, key, identifyTime,rssi);
			cnt = 0;
			handler.post(timedTask);
		}
	}

    /**
     * The length rule applies to deviceName, and deviceName is what gets stored in the deviceId
     * field; the deviceId argument is only forwarded, and rssi and lockType are passed in the
     * builder's order, rssi first.
     */
    public void unlockDevice(String deviceName, String deviceId, byte lockType, float rssi) {
        if (deviceName == null) return;
        if (deviceName.length() != 8) return;
        if (isUARTMode) {
            unlockDeviceAdvertise(deviceName, deviceId, rssi, lockType);
        } else {
            stopAdvertise();
            this.deviceId = deviceName;
            handler.removeCallbacks(timedTask);
            unlockDeviceAdvertise(deviceName, deviceId, rssi, lockType);
            cnt = 0;
            handler.post(timedTask);
        }
    }

	/**
	 * rssi is forwarded unchecked, so a null or empty array reaches lockToggleCommandAdvertising
	 * as it is.
	 */
	public void toggleLock(String deviceId, float rssi[]) {
		if(deviceId == null) return;
		if (deviceId.length() != 8) return;
		if(isUARTMode) {
			lockToggleCommandAdvertising(deviceId, rssi);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			lockToggleCommandAdvertising(deviceId, rssi);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * null in the third slot and 0 and 1 in the last two are always passed to
	 * m3CommandAdvertising, so only the id, rssi and parity arrays vary per call.
	 */
	public void setupLock(String deviceId, float rssi[], int[] parityInTime,int[] parityOutTime) {
		if(deviceId == null) return;
		if (deviceId.length() != 8) return;
		if(isUARTMode) {
			m3CommandAdvertising(deviceId, rssi, null, parityInTime,  parityOutTime, 0, 1);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			m3CommandAdvertising(deviceId, rssi, null, parityInTime,  parityOutTime, 0, 1);
			cnt = 0;
			handler.post(timedTask);
		}
	}
	
	//add dimming level for DALI device
	public void setupDaliDevice(String deviceId, float rssi[], Date targetValueSendTime, int daliLightLevel) {
		// The constant 0xE0 always goes to m12CommandAdvertising ahead of daliLightLevel, which is
		// forwarded with no range check.
		if(deviceId == null) return;
		if (deviceId.length() != 8) return;
		if(isUARTMode) {
			m12CommandAdvertising(deviceId, rssi, targetValueSendTime, 0xE0, daliLightLevel);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			m12CommandAdvertising(deviceId, rssi, targetValueSendTime, 0xE0, daliLightLevel);
			cnt = 0;
			handler.post(timedTask);
		}
	}
    
 	/**
 	 * The three overloads share this flow and differ only in which startM2DeviceAdvertise variant
 	 * they reach, with or without rssi and with or without mac.
 	 */
 	public void sendM2CommandToDevice(String deviceId, float rssi, float[] keys, int daliLightLevel) {
 		if(deviceId == null) return;
 		if (deviceId.length() != 8) return;
 		if(isUARTMode) {
 			startM2DeviceAdvertise( deviceId,  rssi,  keys,  daliLightLevel) ;
 		} else {
 			stopAdvertise();
 			this.deviceId = deviceId;
 			handler.removeCallbacks(timedTask);
 			startM2DeviceAdvertise( deviceId,  rssi,  keys,  daliLightLevel) ;
 			cnt = 0;
 			handler.post(timedTask);
 		}
 	}
 	
 		/**
 		 * Like the overload above but also forwards mac, which is not checked for null or format
 		 * here.
 		 */
 		public void sendM2CommandToDevice(String deviceId, String mac, float rssi, float[] keys, int daliLightLevel) {
 			if(deviceId == null) return;
 			if (deviceId.length() != 8) return;
 			if(isUARTMode) {
 				startM2DeviceAdvertise( deviceId,  mac, rssi,  keys,  daliLightLevel) ;
 			} else {
 				stopAdvertise();
 				this.deviceId = deviceId;
 				handler.removeCallbacks(timedTask);
 				startM2DeviceAdvertise( deviceId,  mac, rssi,  keys,  daliLightLevel) ;
 				cnt = 0;
 				handler.post(timedTask);
 			}
 		}
     
 		/**
 		 * Variant without rssi; keys and daliLightLevel pass through untouched.
 		 */
 		public void sendM2CommandToDevice(String deviceId, float[] keys, int daliLightLevel) {
 			if(deviceId == null) return;
 			if (deviceId.length() != 8) return;
 			if(isUARTMode) {
 				startM2DeviceAdvertise( deviceId,  keys,  daliLightLevel) ;
 			} else {
 				stopAdvertise();
 				this.deviceId = deviceId;
 				handler.removeCallbacks(timedTask);
 				startM2DeviceAdvertise( deviceId,  keys,  daliLightLevel) ;
 				cnt = 0;
 				handler.post(timedTask);
 			}
 		}
    
	/**
	 * Only deviceLocalName is validated; timerTimeData and rssi may be null or any length as far
	 * as this method is concerned.
	 */
	public void setTimer(String deviceLocalName,int[] timerTimeData, float[] rssi) {
		if(deviceLocalName == null) return;
		if (deviceLocalName.length() != 8) return;
		if(isUARTMode) {
			m12TimerAdvertising(deviceLocalName, timerTimeData, rssi);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			m12TimerAdvertising(deviceLocalName, timerTimeData, rssi);
			cnt = 0;
			handler.post(timedTask);
		}
	}	
	
	/**
	 * Always passes the fixed value 3 as the second builder argument and 0 as the light level; the
	 * next overload lets the caller supply that last value.
	 */
	public void sendPulseCommandToDevice(String deviceId, int pause, int repeat, int pulseOnDuration, int dimmingLevelAfterPulse, int fadeInDuration, int fadeOutDuration, float[] keys) {
		if(deviceId == null) return;
		if (deviceId.length() != 8) return;
		if(isUARTMode) {
			startDevicePulseAdvertise(deviceId, 3, pause,  repeat,  pulseOnDuration,  dimmingLevelAfterPulse,  fadeInDuration,  fadeOutDuration, keys, 0);
		} else {
			stopAdvertise();
			this.deviceId = deviceId;
			handler.removeCallbacks(timedTask);
			startDevicePulseAdvertise(deviceId, 3, pause,  repeat,  pulseOnDuration,  dimmingLevelAfterPulse,  fadeInDuration,  fadeOutDuration, keys, 0);
			cnt = 0;
			handler.post(timedTask);
		}
	}	
	
	public void sendPulseCommandToDevice(String deviceId, int pause, int repeat, int pulseOnDuration, int dimmingLevelAfterPulse, int fadeInDuration, int fadeOutDuration, float[] keys, int daliLightLevel) {
		if(deviceId == null) return;
		if (deviceId.length() != 8) return;		
		if(isUARTMode) {
			startDevicePulseAdvertise(deviceId, 3, pause,  repeat,  pulseOnDuration,  dimmingLevelAfterPulse,  fadeInDuration,  fadeOutDuration, keys, daliLightLevel);
		} else {
			stopAdvertise();
			this.deviceId = deviceId;
			handler.removeCallbacks(timedTask);
			startDevicePulseAdvertise(deviceId, 3, pause,  repeat,  pulseOnDuration,  dimmingLevelAfterPulse,  fadeInDuration,  fadeOutDuration, keys, daliLightLevel);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * The fixed value 1 goes in the second builder slot, the six timer parameters follow in order,
	 * and this overload supplies 0 for the final light level.
	 */
	public void sendTimerCommandToDevice(String deviceId, int timerParam0, int timerParam1, int timerParam2, int timerParam3, int timerParam4, int timerParam5, float[] keys) {
		if(deviceId == null) return;
		if (deviceId.length() != 8) return;
		if(isUARTMode) {
			startDeviceTimerAdvertise(deviceId, 1, timerParam0, timerParam1, timerParam2, timerParam3, timerParam4, timerParam5, keys, 0);
		} else {
			stopAdvertise();
			this.deviceId = deviceId;
			handler.removeCallbacks(timedTask);
			startDeviceTimerAdvertise(deviceId, 1, timerParam0, timerParam1, timerParam2, timerParam3, timerParam4, timerParam5, keys, 0);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * Same as above except daliLightLevel is forwarded where the previous overload fixes 0.
	 */
	public void sendTimerCommandToDevice(String deviceId, int timerParam0, int timerParam1, int timerParam2, int timerParam3, int timerParam4, int timerParam5, float[] keys, int daliLightLevel) {
		if(deviceId == null) return;
		if (deviceId.length() != 8) return;
		if(isUARTMode) {
			startDeviceTimerAdvertise(deviceId, 1, timerParam0, timerParam1, timerParam2, timerParam3, timerParam4, timerParam5, keys, daliLightLevel);
		} else {
			stopAdvertise();
			this.deviceId = deviceId;
			handler.removeCallbacks(timedTask);
			startDeviceTimerAdvertise(deviceId, 1, timerParam0, timerParam1, timerParam2, timerParam3, timerParam4, timerParam5, keys, daliLightLevel);
			cnt = 0;
			handler.post(timedTask);
		}
	}
	
	/**
	 * Unlike the M2, pulse and timer device commands, this does not record the id in the deviceId
	 * field.
	 */
	public void sendCommandToRxDevice(String deviceId, int portId, int command, boolean isImmediat) {
		if(deviceId == null) return;
		if (deviceId.length() != 8) return;
		if(isUARTMode) {
			startRxDeviceCommandAdvertise(deviceId,  portId,  command,  isImmediat);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
		    startRxDeviceCommandAdvertise(deviceId,  portId,  command,  isImmediat);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	//for curtain controlling purpose
	public void turnCurtain(String deviceId, Boolean isImmediat, float[] rssi, String mac, Date identifyTime, float protectInSeconds) {
		// Curtain and timer commands accept either width: 8-character ids such as "1A2B3C4D" and
		// 6-character ids such as "1A2B3C" both pass.
		if(deviceId == null) return;
		if (deviceId.length() != 8 && deviceId.length() != 6) return;
		if(isUARTMode) {
			// isImmediat selects the last builder argument: true sends 0xA3, false sends 0xA2.
			m2CommandAdvertising(deviceId, deviceId.length() == 6, rssi, mac, identifyTime,  protectInSeconds, 0x01, 0x05,isImmediat ? 0xA3 : 0xA2);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			// Being a Boolean, a null isImmediat throws NullPointerException on unboxing here,
			// after the previous advertisement has already been stopped and timedTask removed.
			m2CommandAdvertising(deviceId, deviceId.length() == 6, rssi, mac, identifyTime,  protectInSeconds, 0x01, 0x05, isImmediat ? 0xA3 : 0xA2);
			cnt = 0;
			handler.post(timedTask);
		}
	}	
	
	/**
	 * Differs from turnCurtain by sending 0x02 instead of 0x01 and a null rssi; the 0x05 argument
	 * and the isImmediat choice are the same.
	 */
	public void stopCurtain(String deviceId, Boolean isImmediat, String mac, Date identifyTime, float protectInSeconds) {
		if(deviceId == null) return;
		if (deviceId.length() != 8 && deviceId.length() != 6) return;
		if(isUARTMode) {
			m2CommandAdvertising(deviceId, deviceId.length() == 6, null, mac, identifyTime,  protectInSeconds, 0x02, 0x05,isImmediat ? 0xA3 : 0xA2);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			m2CommandAdvertising(deviceId, deviceId.length() == 6, null, mac, identifyTime,  protectInSeconds, 0x02, 0x05, isImmediat ? 0xA3 : 0xA2);
			cnt = 0;
			handler.post(timedTask);
		}
	}
	
	/**
	 * The id length, not isTimerOn, selects the id layout; the fixed 0xff goes to
	 * m2TimerAdvertising along with the caller's taskId and taskTime.
	 */
	public void startTimer(String deviceId, Boolean isTimerOn, String mac, Date identifyTime, float protectInSeconds, int taskId, int taskTime) {
		if(deviceId == null) return;
		if (deviceId.length() != 8 && deviceId.length() != 6) return;
		if(isUARTMode) {
			m2TimerAdvertising(deviceId, deviceId.length() == 6, mac, identifyTime, 0xff,  protectInSeconds, taskId, taskTime);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			m2TimerAdvertising(deviceId, deviceId.length() == 6, mac, identifyTime, 0xff,  protectInSeconds, taskId, taskTime);
			cnt = 0;
			handler.post(timedTask);
		}
	}
	
	/**
	 * Passes 0 where startTimer passes 0xff, and zeroes taskId and taskTime.
	 */
	public void stopTimer(String deviceId, Boolean isTimerOn, String mac, Date identifyTime, float protectInSeconds) {
		if(deviceId == null) return;
		if (deviceId.length() != 8 && deviceId.length() != 6) return;
		if(isUARTMode) {
			m2TimerAdvertising(deviceId, deviceId.length() == 6, mac, identifyTime, 0,  protectInSeconds, 0,0);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			m2TimerAdvertising(deviceId, deviceId.length() == 6, mac, identifyTime, 0,  protectInSeconds, 0,0);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * Scene commands require exactly 6 characters, so an 8-character device id is rejected here.
	 */
	public void turnOnScene(String deviceId, int portId, int slaveDeviceID) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			turnOnSceneAdvertise(deviceId,  portId,  slaveDeviceID);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			turnOnSceneAdvertise(deviceId,  portId,  slaveDeviceID);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * In advertising mode stopAdvertise runs here and again inside turnOnSceneAdvertise; the
	 * second call does nothing because the first has already cleared mBTAdvertiser.
	 */
	public void turnOnScene(String deviceId, String mac, int portId, float protectInSeconds, int slaveDeviceID) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			turnOnSceneAdvertise(deviceId,  mac,  portId,  protectInSeconds, slaveDeviceID);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			turnOnSceneAdvertise(deviceId,  mac,  portId,  protectInSeconds, slaveDeviceID);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * Mirror of the on-scene pair, routed to turnOffSceneAdvertise.
	 */
	public void turnOffScene(String deviceId, int portId, int slaveDeviceID) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			turnOffSceneAdvertise(deviceId,  portId,  slaveDeviceID);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			turnOffSceneAdvertise(deviceId,  portId,  slaveDeviceID);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * If mBTAdapter is null, turnOffSceneAdvertise returns without advertising, yet cnt is still
	 * reset and timedTask still posted afterwards.
	 */
	public void turnOffScene(String deviceId, String mac, int portId, float protectInSeconds, int slaveDeviceID) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			turnOffSceneAdvertise(deviceId,  mac,  portId,  protectInSeconds, slaveDeviceID);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			turnOffSceneAdvertise(deviceId,  mac,  portId,  protectInSeconds, slaveDeviceID);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * isImmediat is unboxed inside turnOnOffSceneAdvertise, so a null value throws there once the
	 * id checks pass.
	 */
	public void turnOnOffScene(String deviceId, String mac, Date identifyTime, int slaveDeviceID, float protectInSeconds,Boolean isImmediat) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			turnOnOffSceneAdvertise(deviceId,  mac,  identifyTime,  slaveDeviceID, protectInSeconds,isImmediat);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			turnOnOffSceneAdvertise(deviceId,  mac,  identifyTime,  slaveDeviceID, protectInSeconds,isImmediat);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	////for scene controlling purpose

	public void sendCommandToScene(String deviceId, Boolean isOn, int slaveDeviceID) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			// isOn is unboxed here, so null throws; true sends 9 and false sends 8 to
			// startSceneAdvertise.
			if (isOn) {
				startSceneAdvertise(deviceId, 9, slaveDeviceID);
			} else {
				startSceneAdvertise(deviceId, 8, slaveDeviceID);
			}
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			if (isOn) {
				startSceneAdvertise(deviceId, 9, slaveDeviceID);
			} else {
				startSceneAdvertise(deviceId, 8, slaveDeviceID);
			}
			cnt = 0;
			handler.post(timedTask);
		}
	}
	
	/**
	 * The two overloads differ only in whether taskTime is forwarded to
	 * startDynamicSceneAdvertise.
	 */
	public void sendCommandToScene(String deviceId, float[] rssi, int taskId) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			startDynamicSceneAdvertise(deviceId, rssi,  taskId);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			startDynamicSceneAdvertise(deviceId, rssi,  taskId);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	public void sendCommandToScene(String deviceId, float[] rssi, int taskId, int taskTime) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			startDynamicSceneAdvertise(deviceId, rssi,  taskId, taskTime);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			startDynamicSceneAdvertise(deviceId, rssi,  taskId, taskTime);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * Every sendM2CommandToScene overload passes true as the second argument; the protectInSeconds
	 * overloads without a taskId pass 0 in its place.
	 */
	public void sendM2CommandToScene(String deviceId, float protectInSeconds , float[] rssi) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			startM2SceneAdvertise(deviceId, true, protectInSeconds, rssi, 0);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
	
			startM2SceneAdvertise(deviceId,true, protectInSeconds, rssi, 0);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	public void sendM2CommandToScene(String deviceId, float protectInSeconds , float[] rssi, int taskId) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			startM2SceneAdvertise(deviceId, true, protectInSeconds, rssi, taskId);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			startM2SceneAdvertise(deviceId, true, protectInSeconds, rssi, taskId);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	public void sendM2CommandToScene(String deviceId, float[] rssi) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			startM2SceneAdvertise(deviceId, true, rssi);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			startM2SceneAdvertise(deviceId, true, rssi);
			cnt = 0;
			handler.post(timedTask);
		}
	}
	
	public void sendM2CommandToScene(String deviceId, float[] rssi, int taskId) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			startM2SceneAdvertise(deviceId, true, rssi,taskId);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			startM2SceneAdvertise(deviceId, true, rssi,taskId);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * s_key is forwarded unchanged; the length rule applies only to deviceId.
	 */
	public void sendM2CommandToScene(String deviceId, String s_key, float protectInSeconds,  float[] rssi) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			startM2SceneAdvertise(deviceId, true, s_key, protectInSeconds, rssi, 0);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			startM2SceneAdvertise(deviceId, true, s_key, protectInSeconds, rssi, 0);
			cnt = 0;
			handler.post(timedTask);
		}
	}
	
	public void sendM2CommandToScene(String deviceId, String s_key, float protectInSeconds,  float[] rssi , int taskId) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			startM2SceneAdvertise(deviceId, true, s_key, protectInSeconds, rssi, taskId);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			startM2SceneAdvertise(deviceId, true, s_key, protectInSeconds, rssi, taskId);
			cnt = 0;
			handler.post(timedTask);
		}
	}
	
	public void sendM2CommandToScene(String deviceId, String mac, float rssi[] , int taskId) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		if(isUARTMode) {
			startM2SceneAdvertise(deviceId, true, rssi, taskId);
		} else {
			stopAdvertise();
			handler.removeCallbacks(timedTask);
			startM2SceneAdvertise(deviceId, true, rssi, taskId);
			cnt = 0;
			handler.post(timedTask);
		}
	}

	/**
	 * Repeats the 6-character check, so direct callers get the same rule. In advertising mode it
	 * stops any advertisement, obtains an advertiser, builds the command and starts an iBeacon
	 * advertisement from s_uuid, major and minor.
	 */
	protected void turnOnSceneAdvertise(String deviceId, String mac, int portId, float protectInSeconds, int slaveDeviceID) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		
		if(isUARTMode) {
			m2CommandForOnOffScene(deviceId, true, mac,  portId,  protectInSeconds,  slaveDeviceID);
		} else {

			// Afterwards mBTAdvertiser is always null, so the branch below always fetches a new
			// advertiser.
			stopAdvertise();
			
	    	// 1. setup adv

    		if(mBTAdapter == null) {
                // Returning here also skips the command build, so nothing is sent and the caller
                // is not told.
                return;
            }
    		
            // 1.2 advertiser
	        if(mBTAdvertiser == null) {
	        	// getBluetoothLeAdvertiser returns null when Bluetooth is off or advertising is
	        	// unsupported, which the next check handles.
	        	mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
	        }
			
	        if(mBTAdvertiser != null) {
	        	// The command is built before the advertise data, so whatever values it leaves in
	        	// s_uuid, major and minor are the ones the frame carries.
	        	m2CommandForOnOffScene(deviceId, true, mac,  portId,  protectInSeconds,  slaveDeviceID);
	
	            // 2. ibeacon advertising
	            AdvertiseSettings advertiseSettings = BleUtil.createAdvSettings(true, this.timeout);
	            AdvertiseData advertiseData = BleUtil.createIBeaconAdvertiseData( UUID.fromString(s_uuid), (short) major, (short) minor, (byte)0xc5);
	            // The same mAdvCallback is used here and by stopAdvertise, which is what lets
	            // stopAdvertise stop this advertisement.
	            mBTAdvertiser.startAdvertising(advertiseSettings, advertiseData, mAdvCallback);
	        }
		}		
	}

	/**
	 * Same path as turnOnSceneAdvertise, but the on/off flag comes from isImmediat, and
	 * identifyTime is passed instead of a port id.
	 */
	protected void turnOnOffSceneAdvertise(String deviceId, String mac, Date identifyTime, int slaveDeviceID, float protectInSeconds,Boolean isImmediat) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		
		if(isUARTMode) {
		    // booleanValue throws NullPointerException if isImmediat is null.
		    m2CommandForOnOffScene(deviceId, isImmediat.booleanValue(), mac,  identifyTime,  slaveDeviceID,  protectInSeconds);
		} else {

			stopAdvertise();
			
	    	// 1. setup adv

    		if(mBTAdapter == null) {
                return;
            }
    		
            // 1.2 advertiser
	        if(mBTAdvertiser == null) {
	        	mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
	        }
			
	        if(mBTAdvertiser != null) {
	        	// In advertising mode a null isImmediat fails only here, after the previous
	        	// advertisement is stopped and a new advertiser fetched.
	        	this.m2CommandForOnOffScene(deviceId, isImmediat.booleanValue(), mac,  identifyTime,  slaveDeviceID,  protectInSeconds);
				
	            // 2. ibeacon advertising
	            AdvertiseSettings advertiseSettings = BleUtil.createAdvSettings(true, this.timeout);
	            AdvertiseData advertiseData = BleUtil.createIBeaconAdvertiseData( UUID.fromString(s_uuid), (short) major, (short) minor, (byte)0xc5);
	            mBTAdvertiser.startAdvertising(advertiseSettings, advertiseData, mAdvCallback);
	        }
		}		
	}

	/**
	 * Calling this with no advertiser is a no-op, so callers invoke it unconditionally before each
	 * new command.
	 */
	protected void stopAdvertise() {
		//stop advertise
        if(mBTAdvertiser != null) {
        	mBTAdvertiser.stopAdvertising(mAdvCallback);
        	// Clearing the field forces the next advertising call to fetch an advertiser again
        	// from mBTAdapter.
        	mBTAdvertiser = null;
        }
	}
	
	/**
	 * Off counterpart of turnOnSceneAdvertise: identical steps with false as the on/off flag.
	 */
	protected void turnOffSceneAdvertise(String deviceId, String mac, int portId, float protectInSeconds, int slaveDeviceID) {
		if(deviceId == null) return;
		if (deviceId.length() != 6) return;
		
		if(isUARTMode) {
			this.m2CommandForOnOffScene( deviceId, false,  mac,  portId,  protectInSeconds,  slaveDeviceID);
		} else {

			stopAdvertise();
			
	    	// 1. setup adv

    		if(mBTAdapter == null) {
                // As in the on path, a null adapter ends the call with no command built.
                return;
            }
    		
            // 1.2 advertiser
	        if(mBTAdvertiser == null) {
	        	mBTAdvertiser = mBTAdapter.getBluetoothLeAdvertiser();
	        }
			
	        if(mBTAdvertiser != null) {
	        	this.m2CommandForOnOffScene( deviceId, false,  mac,  portId,  protectInSeconds,  slaveDeviceID);
				
	            // 2. ibeacon advertising
	            AdvertiseSettings advertiseSettings = BleUtil.createAdvSettings(true, this.timeout);
	            AdvertiseData advertiseData = BleUtil.createIBeaconAdvertiseData( UUID.fromString(s_uuid), (short) major, (short) minor, (byte)0xc5);
	            // The frame is built from the same fields as in the on path; the false flag given
	            // to m2CommandForOnOffScene is the only difference in this method.
	            mBTAdvertiser.startAdvertising(advertiseSettings, advertiseData, mAdvCallback);
	        }
		}		
	}
}
