/*
 * Static helpers for a lighting-control app. They cover value conversions (hex, bytes, colors,
 * durations, dates), input and claim-code checks, downloads and file writes, dialogs and toasts,
 * and the path that turns control values into a device command. Commands pass from sendCommand or
 * sendCommandNoLabel through sendCommandAudited into sendCommandWithAudit. That method expands
 * values to four channel slots, calls dispatchCommand and may save an audit event. dispatchCommand
 * uses the gateway remote action when setup is done and a gateway channel exists, and otherwise
 * the Bluetooth commander. The only shared static state is one Random instance and a lazily
 * decoded palette bitmap.
 */
package com.weltavan.lighting.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;

import com.orhanobut.logger.Logger;

import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.Callback;
import com.weltavan.lighting.callback.ExceptionListener;
import com.weltavan.lighting.callback.LoadListener;
import com.weltavan.lighting.data.AppPreferences;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Channel;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.model.MusicTrack;
import com.weltavan.lighting.model.Product;
import com.weltavan.lighting.model.TargetInfo;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.weltavan.beacon.C2MeCommander;

import org.json.JSONArray;
import org.json.JSONException;

public class AppUtils
{

	/**
	 * Indexed by a 4-bit value; bytesToHex reads one entry for the high nibble and one for the low
	 * nibble of each byte.
	 */
	public final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * The 62 letters and digits from which generateDeviceId draws each random character.
	 */
	private final static String idChars =
			"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	// Alphabet of the claim codes; the index of a character is its 6-bit value
	private static final String CODE_ALPHABET = "abcdefghijklmnopqrstuvwxyz*9876543210#AOEIUVBPMFDTNLGKHJQXRZCSYW";

	/**
	 * One generator shared by device ids, random letters and random palette hues.
	 */
	private static Random random = new Random();

	/**
	 * Decoded on the first pickPaletteColor call and kept afterwards, so the palette resource is
	 * decoded only once.
	 */
	private static Bitmap paletteBitmap;

	/**
	 * Turns milliseconds into minutes and two-digit seconds. Minutes are not folded into hours:
	 * 125000 gives "2:05" and 3725000 gives "62:05".
	 */
	public static String formatDuration(long duration)
	{
		int seconds = (int) duration / 1000;
		return (seconds / 60) + ":" +
		String.format("%02d", (seconds % 60));
	}

	/**
	 * The directory part is removed first, then any query, then the text after the last dot is
	 * taken. Example: "media/photo.jpg?size=2" becomes "photo.jpg?size=2", then "photo.jpg", then
	 * "jpg". A name ending in a dot gives an empty string, and a name with no dot gives "png".
	 */
	public static String getFileExtension(String filename)
	{
		// Skip past the last slash in the filename

		int s = filename.lastIndexOf('/');
		if (s >= 0) {
			filename = filename.substring(s + 1);
		}

		// Cut off any URL parameters that might be specified.

		s = filename.indexOf('?');
		// The query is cut before searching for the dot, so a dot inside a parameter value is
		// never taken as the extension.
		if (s >= 0) {
			filename = filename.substring(0, s);
		}

		// Assume that any characters after the last . are the extension

		int position = filename.lastIndexOf('.');
		if (position >= 0) {
			String extension = filename.substring(position + 1);
			return extension;
		}

		// Assume PNG by default

		return "png";
	}

	/**
	 * Converts a color temperature level (0.0 to 1.0) into an RGB color for the UI.
	 */

	public static int levelToColor(float level)
	{
		// Only an exact 0 selects index 4. Negative levels fall into the below-0.2 branch and get
		// index 3. Higher levels pick lower indices: 0.5 gives index 1 and 0.7 gives index 0.
		int val;
		if (level == 0) {
			val = BleConstants.KELVIN_STEPS[4];
		}
		else if (level < 0.2f) {
			val = BleConstants.KELVIN_STEPS[3];
		}
		else if (level < 0.45f) {
			val = BleConstants.KELVIN_STEPS[2];
		}
		else if (level < 0.65f) {
			val = BleConstants.KELVIN_STEPS[1];
		}
		else {
			val = BleConstants.KELVIN_STEPS[0];
		}
		return kelvinToRgb(val);
	}

	/**
	 * Converts a Kelvin value to a RGB value for the UI
	 *
	 * @param tempKelvin: the temperature in kelvin
	 */

	public static int kelvinToRgb(int tempKelvin)
	{
		// Works in hundreds of kelvin using integer division, so 6550 and 6500 both become 65. Red
		// stays 255 up to 66. Green follows a log curve up to 66 and a power curve above it. Blue
		// keeps its initial 255 from 66 up, is 0 at 19 and below, and follows a log curve in
		// between. Example: 6500 gives (255, 254, 250) and 2700 gives (255, 166, 87), each channel
		// truncated toward zero.
		double tmpCalc;
		int b = 255, g, r;

		tempKelvin = tempKelvin / 100;

		// Red

		if (tempKelvin <= 66) {
			r = 255;
		}
		else {
			tmpCalc = tempKelvin - 60;
			tmpCalc = 329.698727446 * Math.pow(tmpCalc, -0.1332047592);
			r = (int) tmpCalc;
		}

		// Green

		if (tempKelvin <= 66) {
			tmpCalc = tempKelvin;
			tmpCalc = 99.4708025861 * Math.log(tmpCalc) - 161.1195681661;
			g = (int) tmpCalc;
		}
		else {
			tmpCalc = tempKelvin;
			tmpCalc = 288.1221695283 * Math.pow(tmpCalc, -0.0755148492);
			g = (int) tmpCalc;
		}

		// Blue

		if (tempKelvin < 66) {
			if (tempKelvin <= 19) {
				b = 0;
			}
			else {
				tmpCalc = tempKelvin - 10;
				tmpCalc = 138.5177312231 * Math.log(tmpCalc) - 305.0447927307;
				b = (int) tmpCalc;
			}
		}
		return Color.rgb(r, g, b);
	}

	/**
	 * Get the command type to send to a product.
	 *
	 * @param productCode: the product code.
	 *
	 * @return 0 for locks, sockets and switches, 1 for light tracks, 15 for all other products.
	 */

	public static int getCommandType(String productCode)
	{
		// Locks, sockets and switches are tested before light tracks, so a code matching both
		// groups gets 0.
		if (Product.isLock(productCode) || Product.isSocket(productCode) || Product.isSwitch(productCode)) {
			return 0;
		}
		else if (Product.isLightTrack(productCode)) {
			return 1;
		}

		return 15;
	}

	/**
	 * Base date from which device times are counted in seconds.
	 */

	public static Calendar getCutoffDate()
	{
		// Starts from the current instant in the default time zone and overwrites every field down
		// to milliseconds. Each call therefore returns a fresh Calendar at local midnight of the
		// fixed base day, which callers then move forward with add(). MONTH is Calendar's
		// zero-based field.
		Calendar cutoffDate = Calendar.getInstance();
		cutoffDate.set(Calendar.YEAR, 2016);
		cutoffDate.set(Calendar.MONTH, 7);
		cutoffDate.set(Calendar.DAY_OF_MONTH, 31);
		cutoffDate.set(Calendar.HOUR_OF_DAY, 0);
		cutoffDate.set(Calendar.MINUTE, 0);
		cutoffDate.set(Calendar.SECOND, 0);
		cutoffDate.set(Calendar.MILLISECOND, 0);
		return cutoffDate;
	}

	/**
	 * Moves from end toward start as t grows: t = 0 returns end and t = 1 returns start. Example:
	 * start 255, end 0, t 0.5 gives 0 − (0 − 255) × 0.5 = 127.5, truncated to 127. Values of t
	 * outside 0 to 1 extrapolate.
	 */
	public static int lerpChannel(int start, int end, float t)
	{
		return (int) (end - (end - start) * t);
	}

	/**
	 * Loads the music tracks listed in the external media store.
	 *
	 * @param context: the current Activity.
	 *
	 * @return a list of MusicTrack objects with the id, title, artist, duration and path of the music files.
	 */

	public static List<MusicTrack> loadMusicTracks(final Context context)
	{
		List<MusicTrack> items = new ArrayList<>();
			String selection = null;
			String[] selectionArgs = null;

			// Requests every column of external audio, sorted by title. A null cursor or an empty
			// result leaves the list empty.
			Cursor cursor = context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					selection, selectionArgs,
					MediaStore.Audio.Media.TITLE);

			if (cursor != null && cursor.moveToFirst()) {
				int titleColumn = cursor.getColumnIndex
						(android.provider.MediaStore.Audio.Media.TITLE);

				int idColumn = cursor.getColumnIndex
						(android.provider.MediaStore.Audio.Media._ID);

				int artistColumn = cursor.getColumnIndex
						(android.provider.MediaStore.Audio.Media.ARTIST);

				int durationColumn = cursor.getColumnIndex
						(android.provider.MediaStore.Audio.Media.DURATION);

				int isMusicColumn = cursor.getColumnIndex
						(MediaStore.Audio.Media.IS_MUSIC);

				// DATA supplies the file path kept in each MusicTrack.
				int pathIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

				//add songs to list
				do {
					long thisId = cursor.getLong(idColumn);
					String thisTitle = cursor.getString(titleColumn);
					String thisArtist = cursor.getString(artistColumn);
					long thisDuration = cursor.getLong(durationColumn);
					boolean isMusic = cursor.getInt(isMusicColumn) != 0;
					String path = cursor.getString(pathIndex);

					// Rows whose IS_MUSIC column is 0 are read but not added.
					if (isMusic) {
						items.add(new MusicTrack(thisId, thisTitle, thisArtist, thisDuration, path));
					}
				}
				while (cursor.moveToNext());
			}


			return items;
	}

	/**
	 * Downloads a plain text file from a specified URL
	 *
	 * @param url: URL of the text file.
	 */

	public static String fetchText(String url)
	{
		// Reads the body line by line and joins the lines with no separator, so line breaks are
		// lost. Any failure, including a checked IOException, is rethrown unchanged through
		// sneakyThrow even though the method declares no exceptions.
		try {
			BufferedReader reader = null;
						String result = "";

			try {
				URL textFileUrl = new URL(url);
				URLConnection urlConnection = textFileUrl.openConnection();
				reader = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));

				result += reader.readLine().toString();

				String str;
				while ((str = reader.readLine()) != null) {
					result += str;
				}
			}
			finally {
				if (reader != null) {
					reader.close();
				}
			}

			return result;
		}
		catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Helper method to get an unsigned long from an integer.
	 *
	 * @param i: the unsigned integer to convert.
	 *
	 * @return a long value.
	 */

	public static long toUnsignedLong(int i)
	{
		// Masking after widening keeps the 32 bits and drops the sign extension, so -1 becomes
		// 4294967295.
		return (long) i & 0x00000000ffffffffL;
	}

	/**
	 * Check if a list of targets contains any target that is new.
	 */

	public static boolean hasNewDevices(final List<ControlTarget> targets)
	{
		// Returns at the first new target; an empty list gives false.
		for (ControlTarget target : targets) {
			if (target.isNew()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Check if a list of target infos contains any target that is new.
	 */

	public static boolean hasNewGroups(final List<TargetInfo> targets)
	{
		// Applies the same test as hasNewDevices to the ControlTarget held by each TargetInfo.
		for (TargetInfo target : targets) {
			if (target.getTarget().isNew()) {
				return true;
			}
		}

		return false;
	}

	public static String hexToBinary(String hexString)
	{
		// BigInteger drops leading zeros, so "0F" gives "1111" and "00" gives "0". Text that is
		// not hex throws NumberFormatException.
		BigInteger bi = new BigInteger(hexString, 16);
		return bi.toString(2);
	}

	public static String toHexByte(int b)
	{
		// Lowercase with at least two digits, so 10 gives "0a". Values above 255 print more
		// digits, and negative ints print all eight two's-complement digits, so -1 gives
		// "ffffffff".
		return String.format("%02x", b);
	}

	/**
	 * Helper method to check if the current default locale is Chinese.
	 *
	 * @return true if yes else false.
	 */

	public static boolean isChineseLocale()
	{
		Locale locale = Locale.getDefault();
		// Locale.CHINESE and SIMPLIFIED_CHINESE share the language code "zh", so every Chinese
		// locale, traditional ones included, returns true.
		return locale.getLanguage().equals(Locale.CHINESE.getLanguage())
				|| locale.getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage());
	}

	/**
	 * Checks that an email address is valid.
	 */

	public static boolean isValidEmail(final String email)
	{
		if (email == null) {
			return false;
		}

		Pattern pattern = android.util.Patterns.EMAIL_ADDRESS;
		Matcher matcher = pattern.matcher(email);
		// matches() requires the whole string to fit the pattern; a valid address inside other
		// text fails.
		return matcher.matches();
	}

	/**
	 * Checks whether the GPS feature is enabled.
	 *
	 * @param context: an activity object.
	 *
	 * @return true if yes else false;
	 */

	public static boolean isGpsEnabled(final Context context)
	{
		LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = false;

		// Any exception from the lookup, including a null service, leaves the result false.
		try {
			enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch (Exception e) {
		}
		return enabled;
	}

	public static boolean isValidPhone(final String phone)
	{
		if (phone == null) {
			return false;
		}

		// Accepts 8 to 11 digits with a nonzero first digit and nothing else. "12345678" passes;
		// "01234567" and "+6512345678" fail.
		Pattern pattern = Pattern.compile("^[1-9]\\d{7,10}$");
		Matcher matcher = pattern.matcher(phone);
		return matcher.matches();
	}

	/**
	 * Checks the network connectivity status.
	 *
	 * @param context: an activity object.
	 *
	 * @return true if the device is on-line.
	 */

	public static boolean isNetworkConnected(final Context context)
	{
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// A null active network means there is no default connection, which counts as offline.
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Checks the format of a claim code. Valid codes begin with "CLS:" and end with ":SG" or ":CN",
	 * are 10 or 16 characters long, or are 15 characters long with a last character that is the
	 * checksum of the others.
	 *
	 * @param code: the claim code string.
	 *
	 * @return true if valid else false.
	 */

	public static boolean isValidCode(String code)
	{
		if (code == null || code.isEmpty()) {
			return false;
		}

		// The prefix-and-suffix rule is checked before length, so such codes pass at any length.
		if (code.startsWith("CLS:") && (code.endsWith(":SG") || code.endsWith(":CN"))) {
			return true;
		}

		int length = code.length();

		// Lengths 10 and 16 pass without any check of their characters.
		if (length == 10 || length == 16) {
			return true;
		}
		else if (length == 15) {
			char validateBit = code.charAt(length - 1);

			// An unknown character is rejected only in the last position. In the body, each
			// unknown character adds -1 to the sum.
			int bitvalue = CODE_ALPHABET.indexOf(validateBit);
			if (bitvalue < 0) {
				return false;
			}

			int encodeValue = 0;
			for (int index = 0; index < length - 1; index++) {
				char c = code.charAt(index);
				encodeValue += CODE_ALPHABET.indexOf(c);
			}

			// Example: if the 14 body indices sum to 130, then 130 % 64 = 2, so the last character
			// must be the one at index 2 of CODE_ALPHABET.
			if (encodeValue % 64 == bitvalue) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Generates a random id of the given length wrapped in "C2" and "ME".
	 */

	public static String generateDeviceId(int length)
	{
		// The result has length + 4 characters. A length of 0 or less gives just "C2ME".
		String code = "";
		for (int index = 0; index < length; index++) {
			char randomChar = idChars.charAt(random.nextInt(idChars.length()));
			code += randomChar;
		}

		return "C2" + code + "ME";
	}

	public static Map<String, Object> parseStatusHex(final String hex)
	{
		// Needs a hex string of at least 38 characters and reads fields by character offset.
		// Offsets 12 to 19 hold a four-byte little-endian time, 20 to 27 four PWM bytes, 28 to 35
		// four GPIO bytes, and 36 to 37 the group byte. "groups" is stored as an Integer, whereas
		// parseStatusBytes stores a String.
		Map<String, Object> status = new HashMap<>();

		// Read the device system time

		String timeHex = hex.substring(18, 20) +
				hex.substring(16, 18) +
				hex.substring(14, 16) +
				hex.substring(12, 14);

		// The reversed byte pairs form a big-endian number of seconds after the base date. Bytes
		// 0A 00 00 00 become "0000000A", which is 10 seconds.
		Calendar cal = getCutoffDate();
		cal.add(Calendar.SECOND, Integer.parseInt(timeHex, 16));
		Date dt = cal.getTime();

		SimpleDateFormat sdf = getDateTimeSecFormat();
		String dtStr = sdf.format(dt);

		// PWM and GPIO bytes are copied as raw hex text, for example "0x64, 0x00, 0x00, 0x00".
		String pwm = "0x" + hex.substring(20, 22) + ", 0x" +
				hex.substring(22, 24) + ", 0x" +
				hex.substring(24, 26) + ", 0x" +
				hex.substring(26, 28);

		String gpio = "0x" + hex.substring(28, 30) + ", 0x" +
				hex.substring(30, 32) + ", 0x" +
				hex.substring(32, 34) + ", 0x" +
				hex.substring(34, 36);

		String groupId = hex.substring(36, 38);
		int groups = Integer.parseInt(groupId, 16);
		status.put("time", dtStr);
		status.put("pwm", pwm);
		status.put("gpio", gpio);
		status.put("groups", groups);

		return status;
	}

	public static Map<String, Object> parseStatusBytes(byte[] data)
	{
		// Uses the same layout as parseStatusHex but reads raw bytes, so it needs at least 16. The
		// time is in bytes 4 to 7, PWM in 8 to 11 shown as percentages, GPIO in 12 to 14, and
		// groups in byte 15.
		Map<String, Object> status = new HashMap<>();

		String controlId = "";
		for (int k = 3; k >= 0; k--) {
			controlId += String.format("%02X", data[k]);
		}

		// Read the device system time

		String timeHex = "";
		// Bytes 7 down to 4 are read in reverse, turning the little-endian time into a big-endian
		// hex string. %02X on a negative Byte adds 256, so -1 prints as "FF".
		for (int k = 7; k >= 4; k--) {
			timeHex += String.format("%02X", data[k]);
		}

		long tempSeconds = AppUtils.toUnsignedLong(Integer.parseInt(timeHex, 16));
		Calendar cal = getCutoffDate();
		cal.add(Calendar.SECOND, (int) tempSeconds);
		Date dt = cal.getTime();

		SimpleDateFormat sdf = getDateTimeSecFormat();
		String dtStr = sdf.format(dt);

		String pwm = "";
		for (int k = 8; k <= 11; k++) {
			// Each value is scaled to a percentage of 255 and printed with no decimals. Byte 127
			// gives 49.8, shown as "50%".
			pwm += String.format("%2.0f%%", Math.abs(((data[k] & 0xFF) / 255.0) * 100)) + ",";
		}
		// Drops the comma the loop leaves after the last value.
		pwm = pwm.substring(0, pwm.length() - 1);

		String gpio = "";
		for (int k = 12; k <= 14; k++) {
			gpio += String.format("0x%02X", data[k]) + ",";
		}
		gpio = gpio.substring(0, gpio.length() - 1);

		int groups = data[15];

		status.put("time", dtStr);
		status.put("pwm", pwm);
		status.put("gpio", gpio);
		status.put("groups", groups + "");

		return status;
	}

	public static void playBeep()
	{
		// Creating or starting the tone is guarded, so a failure is passed to Logger.e with a message
		// and no exception reaches the caller.
		try {
			ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC,
					ToneGenerator.MAX_VOLUME);

			toneGen.startTone(16, 50);
		}
		catch (Exception e) {
			Logger.e(e, "Failed to play sound");
		}
	}

	public static String randomLetters(final int size)
	{
		// Draws size uppercase letters; a size of 0 gives an empty string.
		String text = "";
		String possibleText = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		for (int i = 0; i < size; i++) {
			text += possibleText.charAt(random.nextInt(possibleText.length()));
		}

		return text;
	}
	/**
	 * Downloads a file from a specified URL without saving it.
	 *
	 * @param url: URL of the stream.
	 *
	 * @return an array of bytes containing the bytes downloaded.
	 */

	public static byte[] downloadBytes(final String url)
	{
		// Reads the URL into memory 1 KB at a time until read returns 0 or -1. Both streams are
		// closed in finally even on failure, and failures are rethrown unchecked.
		try {
			InputStream in = null;
			ByteArrayOutputStream out = null;
			byte[] content;

			try {
				URL textFileUrl = new URL(url);

				in = null;
				out = new ByteArrayOutputStream();

				in = textFileUrl.openStream();
				byte[] buffer = new byte[1024];
				int read;

				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}

				content = out.toByteArray();
			}
			finally {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			}

			return content;
		}
		catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	public static Date sendCommand(final Context context,
								   final C2MeCommander commander, final ControlTarget target,
								   final String commandLabel, final boolean forGroup,
									final float... cmdData)
	{
		// Always passes checkAdminPassword as false; the default send type and fade time are
		// filled in by sendCommandAudited.
		return sendCommandAudited(context, false,
				commander, target, commandLabel, forGroup, cmdData);
	}

	public static Bitmap decodeBitmapFile(String path) throws IOException
	{
			// A missing or unreadable file throws IOException. A file that opens but cannot be
			// decoded gives null from BitmapFactory. The stream is closed either way.
			InputStream in = null;
			Bitmap bitmap;

			try {
				in = new FileInputStream(new File(path));
				bitmap = BitmapFactory.decodeStream(in);
			}
			finally {
				if (in != null) {
					in.close();
				}
			}

			return bitmap;
	}

	/**
	 * Sends a device command.
	 *
	 * @param context:     the activity calling this method.
	 * @param commander: current bluetooth commander object.
	 * @param target:      device to be controlled.
	 * @param cmdData:     array containing data bytes for the device.
	 */

	public static Date sendCommandWithAudit(final Context context,
											final boolean checkAdminPassword, final C2MeCommander commander,
											ControlTarget target, String label, boolean withAudit, int sendType,
											double fadeTime, final float... cmdData)
	{
		// The locals are passed crosswise: expandChannelValues receives getType() as its product
		// code and getChannel() as the channel digits it maps into slots.
		float[] newCmdData = null;
		String productCode = target.getChannel();
		String channels = target.getType();

		// Map the values to the four channels on the device.

		if (target instanceof Control) {
			newCmdData = AppUtils.expandChannelValues(channels, productCode, cmdData);
		}
		else if (target instanceof Group) {
			Group group = (Group) target;
			if (group.isScene()) {
				// Scene data goes through unchanged; dispatchCommand treats a first value of
				// exactly 1 as turning the scene on.
				newCmdData = cmdData;
			}
			else {
				newCmdData = expandChannelValues(channels, productCode, cmdData);
			}
		}

		// Taken before dispatch, so the returned date and the audit event both record the moment
		// of sending.
		Date sendDate = new Date();

		// Send the command to the device.

		dispatchCommand(context, commander, target, label, sendType, fadeTime, newCmdData);

		// Add an entry to the audit table

		if (withAudit) {
			// An audit failure is caught so that the command, already sent, still returns its
			// date.
			try {
				LightingQueries.saveEvent(target, label, sendDate, newCmdData);
			}
			catch (Exception e) {
				Logger.e(e, "Failed to add audit");
			}
		}
		return sendDate;
	}

	/**
	 * Compares two product codes, treating some pairs of model codes as equivalent.
	 *
	 * @param productCode1: a product code.
	 * @param productCode2: another product code to compare to.
	 *
	 * @return true if the product codes are equivalent
	 */

	public static boolean isEquivalentModel(final String productCode1, final String productCode2)
	{
		// Each code matches itself and its one listed partner, in either order. "RGB" matches
		// "RGD" but not "CLW". A null first argument throws NullPointerException.
		if (productCode1.equals(productCode2)) {
			return true;
		}

		if (productCode1.equals("DMD") && productCode2.equals("DMB")) {
			return true;
		}
		if (productCode1.equals("DMB") && productCode2.equals("DMD")) {
			return true;
		}
		if (productCode1.equals("TND") && productCode2.equals("TNL")) {
			return true;
		}
		if (productCode1.equals("TNL") && productCode2.equals("TND")) {
			return true;
		}
		if (productCode1.equals("RGD") && productCode2.equals("RGB")) {
			return true;
		}
		if (productCode1.equals("RGB") && productCode2.equals("RGD")) {
			return true;
		}
		if (productCode1.equals("CLD") && productCode2.equals("CLW")) {
			return true;
		}
		return productCode1.equals("CLW") && productCode2.equals("CLD");
	}

	/**
	 * Sends a device command with the default send type and fade time.
	 *
	 * @param context:            the activity calling this method.
	 * @param commander:        current bluetooth commander object.
	 * @param target:             device to be controlled.
	 * @param label:              command label for the audit event.
	 * @param addToAudit:         determines whether to save an audit entry.
	 * @param cmdData:            data values for the device.
	 */

	public static Date sendCommandAudited(final Context context,
										  final boolean checkAdminPassword,
										  final C2MeCommander commander, final ControlTarget target,
										  final String label,
										  final boolean addToAudit,
										  final float... cmdData)
	{
		// Fixes the send type at 2 and the fade time at 0.1 seconds before handing off.
		return sendCommandWithAudit(context, checkAdminPassword, commander,
				target, label, addToAudit, 2, 0.1, cmdData);
	}

	/**
	 * Downloads a file from a specified URL and saves it.
	 *
	 * @param url:      URL of the stream.
	 * @param filePath: full path for saving the file.
	 */

	public static void downloadFile(final String url,
									final String filePath)
	{
		// The output file is created or truncated before the URL stream opens. Data is copied in 1
		// KB chunks, both streams are closed in finally, and failures are rethrown unchecked.
		try {
			InputStream in = null;
			FileOutputStream out = null;

			try {
				URL textFileUrl = new URL(url);
				out = new FileOutputStream(new File(filePath));
				in = textFileUrl.openStream();
				byte[] buffer = new byte[1024];
				int read;

				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			}
			finally {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			}
		}
		catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static Date sendCommandNoLabel(final Context context,
										  final boolean checkAdminPassword, final C2MeCommander commander,
										  final ControlTarget target, final float... cmdData)
	{
		// A null label makes dispatchCommand take its default branch for every product, and no
		// audit entry is written.
		return sendCommandAudited(context, checkAdminPassword, commander,
				target, null, false, cmdData);
	}

	public static void writeBytesToFile(final byte[] bytes,
										final String path) {
		// Replaces any existing file at path; failures are rethrown unchecked.
		try {
			FileOutputStream out = null;

			try {
				out = new FileOutputStream(new File(path));
				out.write(bytes);
			}
			finally {
				if (out != null) {
					out.close();
				}
			}
		}
		catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static boolean isBluetoothEnabled()
	{
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on devices without Bluetooth, which counts as disabled.
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	/**
	 * Sends a control command through the Lighting Gateway when one is available, otherwise over
	 * Bluetooth. Controls and groups use different commands.
	 *
	 * @param context:     the activity calling this method.
	 * @param commander: current bluetooth commander object.
	 * @param target:      device to be controlled.
	 * @param label:       command label selecting special commands.
	 * @param fadeTime:    fade time of the command.
	 * @param cmdData:     data values for the device.
	 */

	public static void dispatchCommand(final Context context,
									   final C2MeCommander commander, final ControlTarget target,
									   final String label, final int sendType, final double fadeTime,
									   final float[] cmdData)
	{
		// data starts as the caller's array, so the Ramp branches change that array in place.
		float[] data = cmdData;
		String controlId = target.getId();
		String deviceId = target.getType();
		String channel = target.getChannel();
		String rid = LightingQueries.getNormalRid();
		// deviceId holds getType(), the product code from which the command type is derived.
		int commandType = AppUtils.getCommandType(deviceId);
		int versionNumber = target.getVersionNumber();

		Logger.d(controlId + " " + rid + " " + commandType + " " + Arrays.toString(cmdData));

		// Dispatch the command to the Lighting Gateway or over Bluetooth as appropriate

		if (!LightingQueries.needsSetup(context) && LightingQueries.hasGatewayChannel()) {
			// trigger remote action
			int remoteActionType = 0;
			// The gateway route is taken without any Bluetooth check. Both action codes stay 0 for
			// controls that match no branch below, including dimmable controls whose label is
			// neither Setup nor Ramp.
			int deviceCommandType = 0;
			if (target instanceof Control) {
				if (Product.isMotionSensor(target.getType())) {
					if (label != null && label.equals("Calibrate")) {
						remoteActionType = 14; //calibrate curtain
					}
					else if (label != null && label.equals("Stop")) {
						remoteActionType = 16; //stop curtain
					}
					else {
						remoteActionType = 15; //control curtain
					}
				}
				else if (Product.isDimmable(target.getType())) {
					if (label != null && label.equals("Setup")) {
						deviceCommandType = 2;
						remoteActionType = 17;
						// Setup always sends four zeros, whatever the caller passed, with device
						// command type 2; Ramp uses type 1.
						data = new float[] {0, 0, 0, 0};
					}
					else if (label != null && label.equals("Ramp")) {
						deviceCommandType = 1;
						remoteActionType = 17;
						int channels = target.getChannel().length();
						// Zeros every slot from the channel count up to index 3. Channel "12" has
						// length 2, so data[2] and data[3] become 0. The count comes from the
						// number of characters, not from the channel numbers. data needs four
						// entries, which expandChannelValues always supplies.
						for (int idx = channels; idx <= 3; idx++) {
							data[idx] = 0;
						}
					}
				}
			}
			else {
				// Any target that is not a Control is cast to Group. A first value of exactly 1
				// turns a scene on and any other value turns it off. In this route motion-sensor
				// groups get action 2 like other non-scene groups.
				Group group = (Group) target;
				if (group.isScene()) {
					if (cmdData[0] == 1) {
						remoteActionType = 3; //turn on scene
					}
					else {
						remoteActionType = 4; //turn off scene
					}
				}
				else {
					remoteActionType = 2; //control scene
				}
			}
			MainActivity.triggerRemoteAction(context, remoteActionType, controlId, deviceId, channel, null,
					deviceCommandType, (float) fadeTime, commandType, versionNumber, 0,0, data);
		}
		else if (commander != null) {
			// Send via Bluetooth if it is enabled otherwise show an error message

			if (!AppUtils.isBluetoothEnabled()) {
				// With a commander but Bluetooth off, only the error is shown. With no gateway and
				// no commander, nothing is sent and no error is shown.
				showError(context, R.string.err_bluetooth_disabled, null);
			}
			else {
				if (target instanceof Control) {
					if (Product.isMotionSensor(target.getType())) {
						if (label != null && label.equals("Calibrate")) {
							commander.calibrateCurtain(controlId,
									false, rid, null, (float) fadeTime);
						}
						else if (label != null && label.equals("Stop")) {
							commander.stopCurtain(controlId,
									false, rid, null, (float) fadeTime);
						}
						else {
							commander.turnCurtain(controlId, false, data,
									rid, null, (float) fadeTime);
						}
					}
					else if (Product.isDimmable(target.getType())) {
						if (label != null && label.equals("Setup")) {
							// Handles Setup and Ramp the same way as the gateway route, passing 2
							// and 1 as the last argument of setupDaliDevice.
							data = new float[] {0, 0, 0, 0};
							commander.setupDaliDevice(controlId, data,
									null, 2);
						}
						else if (label != null && label.equals("Ramp")) {
							int channels = target.getChannel().length();
							// setupDaliDevice sends a level of 0 to 1 as 0 to 255; the lamp gets the
							// ramp number as it is.
							for (int idx = 0; idx < channels; idx++) {
								data[idx] /= 255;
							}

							for (int idx = channels; idx <= 3; idx++) {
								data[idx] = 0;
							}
							commander.setupDaliDevice(controlId,
									data, null, 1);
						}
						else {
							commander.sendM2CommandToDevice(controlId, rid,
									(float) fadeTime, data, commandType);
						}
					}
					else {
						commander.sendM2CommandToDevice(controlId, rid,
								(float) fadeTime, data, commandType);
					}
				}
				else {
					// Scenes switch on the first value, motion-sensor groups go to turnCurtain
					// with the group flag true, and all other groups go to sendM2CommandToScene.
					Group group = (Group) target;
					if (group.isScene()) {
						if (data[0] == 1) {
							commander.turnOnScene(controlId, rid,
									commandType, (float) fadeTime, versionNumber);
						}
						else {
							// Turning a scene off passes neither rid nor fade time.
							commander.turnOffScene(controlId,
									commandType, versionNumber);
						}
					}
					else if (Product.isMotionSensor(target.getType())) {
						commander.turnCurtain(controlId, true, data,
								rid, null, (float) fadeTime);
					}
					else {
						commander.sendM2CommandToScene(controlId, rid,
								(float) fadeTime, data, commandType);
					}
				}
			}
		}
	}

	/**
	 * Converts a byte array into a hexadecimal string.
	 */

	public static String bytesToHex(byte[] bytes)
	{
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking with 0xFF stops sign extension, so v >>> 4 stays within 0 to 15. The bytes
			// 0x0A and 0xFF give "0AFF", and an empty array gives "".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_DIGITS[v >>> 4];
			hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static void sendPulseCommand(final Context context,
										final C2MeCommander commander,
										final ControlTarget target,
										int pulseTime,
										int pulseFadeTime,
										float[] cmdData)
	{
		// Sends cmdData as given, with no channel expansion, and routes the same way as
		// dispatchCommand.
		float[] data = cmdData;
		String controlId = target.getId();
		String deviceId = target.getType();
		String channel = target.getChannel();
		LightingQueries.getNormalRid();
		int commandType = AppUtils.getCommandType(deviceId);
		int versionNumber = target.getVersionNumber();

		// Dispatch the command to the Lighting Gateway or over Bluetooth as appropriate

		if (!LightingQueries.needsSetup(context) && LightingQueries.hasGatewayChannel()) {
			// The gateway route uses remote action 1 with a fixed fade of 0.1 and passes both
			// pulse times. The Bluetooth route sends zeros in the other numeric arguments, and
			// controls and groups are treated alike.
			int remoteActionType = 1;
			int deviceCommandType = 0;
			MainActivity.triggerRemoteAction(context, remoteActionType, controlId, deviceId, channel, null,
					deviceCommandType, (float) 0.1, commandType, versionNumber, pulseTime,
					pulseFadeTime, data);
		}
		else if (commander != null) {
			// Send via Bluetooth if it is enabled otherwise show an error message

			if (!AppUtils.isBluetoothEnabled()) {
				showError(context, R.string.err_bluetooth_disabled, null);
			}
			else {
				commander.sendPulseCommandToDevice(controlId,
						0, 0, pulseTime, 0, pulseFadeTime, 0, data);
			}
		}
	}

	/**
	 * Helper method to convert a character of a code into a 6-bit binary string.
	 *
	 * @param c:     a code whose characters are listed in the code alphabet.
	 * @param digit: position of the character to convert.
	 *
	 * @return the 6-bit binary string of the character.
	 */

	private static String getBinaryChunk(String c, int digit)
	{
		char char1 = c.charAt(digit);
		int base64index = CODE_ALPHABET.indexOf(char1);
		// Left-pads the alphabet index to six binary digits: index 5 gives "101", then "   101",
		// then "000101". A character outside the alphabet has index -1, whose binary form is 32
		// ones, so its chunk is 32 digits long.
		String binaryStringVal = String.format("%6s", Integer.toBinaryString(base64index)).replace(' ', '0');

		return binaryStringVal;
	}

	public static void tintDrawable(Drawable drawable, int color)
	{
		int versionSdk = Build.VERSION.SDK_INT;
		// mutate() gives this drawable its own state, so the filter does not tint other drawables
		// loaded from the same resource. SRC_IN keeps the drawable's alpha shape and fills it with
		// the given color. BlendModeColorFilter is used from API Q on, PorterDuff on older
		// versions.
		Drawable wrapped = drawable.mutate();
		if (versionSdk >= Build.VERSION_CODES.Q) {
			wrapped.setColorFilter(new BlendModeColorFilter(color, BlendMode.SRC_IN));
		}
		else {
			wrapped.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

    public static boolean isPlayServicesAvailable(final Context context) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // 0 is the success result
        return status == 0;
    }

    public static void showError(Context context, int errMsgId, final Exception e) {
		// Shows the same dialog as showErrorDialog with no listener.
		showErrorDialog(context, errMsgId, e, null);
    }

	public static byte[][] deepCopy(final byte[][] data) {
		byte[][] arr = new byte[data.length][];
		for (int i = 0; i < data.length; i++) {
			// Clones every row, so the result shares no row arrays with data. Rows of different
			// lengths are kept as they are, and a null row throws NullPointerException.
			arr[i] = data[i].clone();
		}
		return arr;
	}

    public static void showErrorDialog(Context context, int errMsgId, final Exception e,
									   final ExceptionListener exceptionListener)
	{
		// A ParseException with INVALID_SESSION_TOKEN replaces whatever message id the caller
		// passed.
		if (e instanceof ParseException && ((ParseException) e).getCode() == ParseException.INVALID_SESSION_TOKEN) {
			errMsgId = R.string.err_session_expired;
		}

		Resources resources = context.getResources();
		AlertDialog.Builder builder;
		DialogInterface.OnClickListener listener;

		// With no exception the dialog shows only the message. With one, a space and
		// e.getMessage() are appended, or the server-connection string for CONNECTION_FAILED.
		// Either OK handler closes the dialog first, then passes e to exceptionListener if one was
		// given; in the first case e is null.
		if (e == null) {
			builder = DialogHelper.createBuilder(context, resources.getString(R.string.err_title),
					resources.getString(errMsgId));
			builder.setCancelable(false);
			listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					dialog.cancel();

					if (exceptionListener != null) {
						exceptionListener.onException(e);
					}
				}
			};
		}
		else {
			String errMsg = e.getMessage();
			if (e instanceof ParseException && ((ParseException) e).getCode() == ParseException.CONNECTION_FAILED) {
				errMsg = context.getString(R.string.err_server_connection);
			}

			builder = DialogHelper.createBuilder(context, resources.getString(R.string.err_title),
					resources.getString(errMsgId) + " " + errMsg);
			builder.setCancelable(false);
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					dialog.cancel();

					if (exceptionListener != null) {
						exceptionListener.onException(e);
					}
				}
			};
		}

		builder.setPositiveButton(R.string.ok, listener);
		builder.show();
	}

	/**
	 * Converts a hexadecimal string into a byte array.
	 *
	 * @param hexString: string to be converted.
	 */

	public static byte[] hexStringToBytes(String hexString)
	{
		StringTokenizer tokenizer = new StringTokenizer(hexString, " ");
		// Splits on spaces only: "0A FF 7" gives {10, -1, 7}. Each token is parsed as an int and
		// cast, so a token above FF keeps only its low byte. An empty string gives an empty array,
		// and a non-hex token throws NumberFormatException.
		byte[] buffer = new byte[tokenizer.countTokens()];

		int index = 0;
		while (tokenizer.hasMoreTokens()) {
			buffer[index] = (byte) Integer.parseInt(tokenizer.nextToken(), 16);
			index++;
		}

		return buffer;
	}

	public static void showFragmentError(Fragment fragment, int errMsgId, Exception e,
									 final ExceptionListener exceptionListener)
	{
		Context context = fragment.getContext();
		// Passes the Context taken from the fragment to showErrorDialog.
		showErrorDialog(context, errMsgId, e, exceptionListener);
	}

	public static String formatDateTime(final Date cal)
	{
		SimpleDateFormat sdf;
		// Stays null if formatting throws, for example on a null date, so callers may receive
		// null. The pattern comes from getDateTimeFormat.
		String dateStr = null;

		try {
			sdf = getDateTimeFormat();
			dateStr = sdf.format(cal);
		}
		catch (Exception e) {
			Logger.e(e, "Failed to format date string " + dateStr);
		}

		return dateStr;
	}

	public static void showMessageDialog(Context context, int titleId, int messageId,
										 int okTextId, final LoadListener loadListener)
	{
		// Resolves the message and defers to showConfirmDialog, so this dialog also has a Cancel
		// button.
		showConfirmDialog(context, titleId, context.getString(messageId), okTextId, loadListener);
	}

	/**
	 * Takes in a string of check code and returns a string of a Claim code
	 *
	 * @param checkcode: the checkcode to compute for
	 *
	 * @return the claim code
	 */

	public static String computeCheckCode(String checkcode)
	{
		// the second last character is compared against characters 10 to 12

		String SuffixbinaryStringVal = getBinaryChunk(checkcode, checkcode.length() - 2);

		// The code must have every character at indices 0 to 12, and at length − 2, inside
		// CODE_ALPHABET. Characters 10 to 12 are each compared bit by bit with the second-to-last
		// character, and each comparison becomes one output character through matchBitsToChar.
		String compare_character = "";
		for (int index = 10; index <= 12; index++) {
			compare_character += matchBitsToChar(getBinaryChunk(checkcode, index), SuffixbinaryStringVal);
		}

		// encode the first 10 characters as a binary string
		String binaryString = "";
		for (int index = 0; index < 10; index++) {
			binaryString += getBinaryChunk(checkcode, index);
		}

		// Ten characters give 60 bits. The last four, bits 56 to 59, act as a key repeated across
		// the first 56 bits.
		String lastFourDigitString = binaryString.substring(56);

		String three_double_digit = "";
		// Bit i of the result is 1 when bit i equals key bit i % 4, which yields a 56-bit string.
		// Example: leading bits 1010 against key 1001 give 1100.
		for (int index = 0; index < 56; index++) {
			int count = index % 4;
			if (binaryString.charAt(index) == lastFourDigitString.charAt(count)) {
				three_double_digit += "1";
			}
			else {
				three_double_digit += "0";
			}
		}

		// 56 bits always fit in a long, so parsing cannot overflow. Padded to 14 hex digits, so
		// leading zero digits keep every digit in its place.
		String passcode = String.format("%014X", Long.parseLong(three_double_digit, 2));

		// The output is hex digits 0 to 3, the three compared characters, hex digit 12, then hex
		// digits 4 to 11. That makes 16 characters, a length isValidCode accepts. Hex digit 13 is
		// not used.
		String outcode = passcode.substring(0, 4) + compare_character +
				passcode.charAt(12) + passcode.substring(4, 12);

		return outcode;
	}

	public static void showOkDialog(Context context, int titleId, int messageId,
									final LoadListener loadListener)
	{
		// Uses the OK string as the confirm label; Cancel is still shown.
		showMessageDialog(context, titleId, messageId, R.string.ok, loadListener);
	}

	private static String matchBitsToChar(final String first6Bytes, final String compareChunk)
	{
		// Builds a bitwise match string, 1 where the chunks agree. Its value v selects alphabet
		// index 64 − v, so closer agreement picks lower indices, and no agreement (v = 0) wraps to
		// index 0. Example: "000101" against "000011" gives "111001" = 57, which is index 7.
		// Chunks of unequal length give null.
		String binaryStringVal = "";

		if (first6Bytes.length() == compareChunk.length()) {
			for (int index = 0; index < first6Bytes.length(); index++) {
				if (first6Bytes.charAt(index) == compareChunk.charAt(index)) {
					binaryStringVal += "1";
				}
				else {
					binaryStringVal += "0";
				}
			}

			return CODE_ALPHABET.charAt((64 - Integer.parseInt(binaryStringVal, 2)) % 64) + "";
		}

		return null;
	}

	public static void showConfirmDialog(Context context, int titleId, String message,
										 int okTextId, final LoadListener loadListener)
	{
		// Cancel closes the dialog and calls onLoadFinished; the confirm button closes it and
		// calls onLoadStarted. With a null listener either button only closes the dialog.
		AlertDialog.Builder builder = DialogHelper.createBuilder(context, context.getString(titleId), message);

		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				dialog.cancel();
				if (loadListener != null) {
					loadListener.onLoadFinished();
				}
			}
		});

		builder.setPositiveButton(okTextId, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				dialog.cancel();
				if (loadListener != null) {
					loadListener.onLoadStarted();
				}
			}
		});

		builder.show();
	}

	/**
	 * Generates a name for the Lighting Gateway.
	 */

	public static String generateLgwName()
	{
		// Produces something like "C2LGW-QXA": three random uppercase letters after the fixed
		// prefix.
		return "C2LGW-" + AppUtils.randomLetters(3);
	}

	public static void showSimpleDialog(Context context, int titleId, String message,
										final LoadListener loadListener)
	{
		// Confirm label is OK; the Cancel button and its onLoadFinished call come from
		// showConfirmDialog.
		showConfirmDialog(context, titleId, message, R.string.ok, loadListener);
	}

	public static String cacheParseFile(Context context, ParseObject parseObject,
										ParseFile parseFile, String checksum, AppPreferences appPreferences)
	{
		// A null parseFile returns null without touching preferences. Preference keys use the
		// runtime simple class name of the object plus its id.
		String parseId = parseObject.getObjectId();
		String filePath = null;

		if (parseFile != null) {
			String savedUrl = appPreferences.getObjectImage(parseObject.getClass().getSimpleName(), parseId);
			String savedChecksum = appPreferences.getObjectImageChecksum(parseObject.getClass().getSimpleName(), parseId);
			String downloadUrl = parseFile.getUrl();

			// The cache name is the object id followed directly by the Parse file name, with no
			// separator, inside the app cache directory.
			filePath = context.getCacheDir() + File.separator + parseId + parseFile.getName();
			File file = new File(filePath);

			// Downloads again when the stored URL differs, the file is missing, or a non-empty
			// checksum argument differs from the stored one. An empty checksum skips the checksum
			// test. savedUrl and savedChecksum must not be null here.
			if (!savedUrl.equals(downloadUrl) || !file.exists() ||
					(!checksum.isEmpty() && !savedChecksum.equals(checksum))) {
				// The URL is cleared before the download and stored after it, so a download that
				// throws leaves no URL and forces a retry on the next call.
				appPreferences.setObjectImage(parseObject.getClass().getSimpleName(), parseId, "");
				AppUtils.downloadFile(downloadUrl, filePath);
				appPreferences.setObjectImage(parseObject.getClass().getSimpleName(), parseId, downloadUrl);

				// The stored checksum is computed from the downloaded file, not copied from the
				// checksum argument, so later comparisons rely on the argument using the same
				// scheme as readFileAsString.
				appPreferences.setObjectImageChecksum(parseObject.getClass().getSimpleName(), parseId, readFileAsString(file));
			}
		}

		return filePath;
	}
	public static void showInfoDialog(Context context, String message,
								 final Callback callback)
	{
		// Has a single OK button, which closes the dialog and then calls onDone when a callback is
		// given.
		AlertDialog.Builder builder = DialogHelper.createBuilder(context, context.getString(R.string
				.info_title), message);

		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				dialog.cancel();
				if (callback != null) {
					callback.onDone();
				}
			}
		});

		builder.show();
	}

	public static Bitmap createQrCode(final Context context, final String str, final int dimension)
	{
		try {
			// Asks for UTF-8 text encoding and a margin of 2 for a code of dimension × dimension.
			Map<com.google.zxing.EncodeHintType, Object> hints = new HashMap<>();

			hints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(com.google.zxing.EncodeHintType.MARGIN, 2);

			com.google.zxing.MultiFormatWriter writer = new com.google.zxing.MultiFormatWriter();
			com.google.zxing.common.BitMatrix bitMatrix = writer.encode(str,
					com.google.zxing.BarcodeFormat.QR_CODE, dimension, dimension, hints);
			int width = bitMatrix.getWidth();
			int height = bitMatrix.getHeight();
			int[] pixels = new int[width * height];

			// Fills a row-major pixel array, using offset y × width, with the black resource color
			// where the matrix test at (x, y) is true and white elsewhere.
			for (int y = 0; y < height; y++) {
				int offset = y * width;
				for (int x = 0; x < width; x++) {
					pixels[offset + x] = bitMatrix.get(x, y) ?
							context.getResources().getColor(R.color.black) :
							context.getResources().getColor(R.color.white);
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, dimension, 0, 0, width, height);

			return bitmap;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void showFragmentInfo(Fragment fragment, int messageId, final Callback callback) {
		// Resolves the message through the fragment's context before showing the info dialog.
		Context context = fragment.getContext();
		showInfoDialog(context, context.getString(messageId), callback);
	}

	/**
	 * Computes a text checksum of the file contents; returns an empty string if that fails.
	 */

	public static String readFileAsString(final File file) {
		// Any failure, a missing file included, returns an empty string. The bytes are decoded
		// with the platform default charset.
		String result = "";

		try {
			InputStream inputStream = new FileInputStream(file);
			byte[] content = org.apache.commons.codec.binary.Base64.encodeBase64(org.apache.commons.codec.digest.DigestUtils.md5(inputStream));
			result += new String(content);
		}
		catch (Exception e) {
		}

		return result;
	}

	public static void showToastResource(Context context, int resourceId)
	{
		showToast(context, context.getResources().getString(resourceId));
	}

	public static String getAccessLevelName(Context context, int accessLevel)
	{
		int resourceId;

		// 0 maps to admin and 1 to manager. Every other value, negatives included, maps to user.
		switch (accessLevel) {
			case 0:
				resourceId = R.string.access_level_admin;
				break;
			case 1:
				resourceId = R.string.access_level_manager;
				break;
			default:
				resourceId = R.string.access_level_user;
		}

		return context.getString(resourceId);
	}

	public static void showToast(Context context, String message)
	{
		// Exceptions from Toast, such as a call from a thread without a Looper, are swallowed.
		try {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Converts a hexadecimal mask into the 1-based positions of its set bits, counted from the
	 * left of its binary form padded to four digits.
	 *
	 * @param devicesHex: the mask encoded in hexadecimal.
	 *
	 * @return the concatenated positions of the set bits.
	 */

	public static String binaryToPositions(String devicesHex)
	{
		// The binary digits are parsed as a decimal number only so they can be left-padded to four
		// digits. "5" gives "101", then "0101", with set bits at positions 2 and 4, so the result
		// is "24". "0" gives "". More than ten binary digits exceed int range and throw.
		String bits = AppUtils.hexToBinary(devicesHex);
		bits = String.format("%04d", Integer.parseInt(bits));
		String representation = "";

		for (int i = 0; i < bits.length(); i++) {
			if (bits.charAt(i) == '1') {
				representation += (i + 1);
			}
		}

		return representation;
	}

	public static List<Channel> createChannelList(final int[] numbers, final String[] names)
	{
		List<Channel> channelList = new ArrayList<>();

		// names may be null or shorter than numbers; channels past its end get no name.
		for (int i = 0; i < numbers.length; i++) {
			Channel channel = new Channel();
			channel.setColor(numbers[i]);
			if (names != null && names.length > i) {
				channel.setLabel(names[i]);
			}

			channelList.add(channel);
		}

		return channelList;
	}

	/**
	 * Picks a color from the hue palette represented by an angle between 0 and 360. A random
	 * color is picked if hue is negative.
	 *
	 * @param context: the current Activity.
	 * @param hue:     an angle value between 0 and 360
	 *
	 * @return the color represented by the angle argument
	 */

	public static int pickPaletteColor(final Context context, double hue)
	{
		// The context is read only on the first call, when the palette is decoded.
		if (paletteBitmap == null) {
			paletteBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.palette);
		}

		// Random hue if not specified

		if (hue < 0) {
			// nextInt(360) gives whole hues from 0 to 359.
			hue = random.nextInt(360);
		}

		// Convert the the hue value to coordinates within the picture (x, y)

		int rx = (paletteBitmap.getHeight() / 2) - 10;
		// The center is (height/2, height/2) and the radius is height/2 − 10, leaving a 10-pixel
		// margin. For a 400-pixel-high palette, rx = 190 and the center is (200, 200).
		int cx = rx + 10;
		int cy = rx + 10;

		double angle;
		int x, y;

		// Hue runs clockwise from the left point: 0 gives (10, 200), 90 the top (200, 10), 180 the
		// right (390, 200) and 270 the bottom (200, 390). Each quadrant reduces hue to an acute
		// angle; hue 45 gives x = y = 200 − 134.35, truncated to 65. Points stay within a height ×
		// height square, so the bitmap must be at least as wide as it is high.
		if (hue == 0 || hue == 360) {
			x = cx - rx;
			y = cy;
		}
		else if (hue > 0 && hue < 90) {
			angle = hue;
			x = (int) (cx - Math.cos(Math.toRadians(angle)) * rx);
			y = (int) (cy - Math.sin(Math.toRadians(angle)) * rx);
		}
		else if (hue == 90) {
			x = cx;
			y = cy - rx;
		}
		else if (hue > 90 && hue < 180) {
			angle = 180 - hue;
			x = (int) (cx + Math.cos(Math.toRadians(angle)) * rx);
			y = (int) (cy - Math.sin(Math.toRadians(angle)) * rx);
		}
		else if (hue == 180) {
			x = cx + rx;
			y = cy;
		}
		else if (hue > 180 && hue < 270) {
			angle = hue - 180;
			x = (int) (cx + (Math.cos(Math.toRadians(angle)) * rx));
			y = (int) (cy + Math.sin(Math.toRadians(angle)) * rx);
		}
		else if (hue == 270) {
			x = cx;
			y = cy + rx;
		}
		else {
			angle = 360 - hue;
			x = (int) (cx - (Math.cos(Math.toRadians(angle)) * rx));
			y = (int) (cy + Math.sin(Math.toRadians(angle)) * rx);
		}

		return paletteBitmap.getPixel(x, y);
	}

	public static float[] toFloatArray(final List<Number> list)
	{
		// Each Number is narrowed with floatValue(), so Double values lose precision.
		float[] array = new float[list.size()];

		int index = 0;
		for (Number aList : list) {
			array[index++] = aList.floatValue();
		}

		return array;
	}

	public static int computeCurtainColor(final Control control, final float[] values)
	{
		// Starts from opaque white at full level. Tunable products take their color from
		// levelToColor(values[0]) and their level from values[1]. Dimmers and light tracks stay
		// white at level values[0]. RGB products use the first three values × 255 at full level.
		// Ceiling lights use a nonzero fourth value as the level of white, and otherwise the RGB
		// color. Other types stay full white.
		int color = 0xFFFFFFFF;
		float level = 1;

		int versionNumber = control.getVersionNumber();
		String deviceType = control.getType();

		if (Product.isTunable(deviceType)) {
			color = AppUtils.levelToColor(values[0]);
			level = values[1];

			if (versionNumber >= 37) {
				color = AppUtils.levelToColor(values[0]);
				level = values[1];
			}
		}
		else if (Product.isDimmer(deviceType) || Product.isLightTrack(deviceType)) {
			level = values[0];
		}
		else if (Product.isRgb(deviceType)) {
			color = Color.rgb((int) (values[0] * 255), (int) (values[1] * 255),
					(int) (values[2] * 255));
		}
		else if (Product.isCeilingLight(deviceType)) {
			if (values[3] != 0.0f) {
				level = values[3];
			}
			else {
				color = Color.rgb((int) (values[0] * 255), (int) (values[1] * 255),
						(int) (values[2] * 255));
			}
		}

		Logger.d(color + " " + level);

		// Darken the color towards black as the level drops

		int r = AppUtils.lerpChannel(Color.red(color), Color.red(0xff000000), level);
		int g = AppUtils.lerpChannel(Color.green(color), Color.green(0xff000000), level);
		int b = AppUtils.lerpChannel(Color.blue(color), Color.blue(0xff000000), level);

		// Example: white at level 0.5 gives lerpChannel(255, 0, 0.5) = 127 for each channel, so
		// (127, 127, 127); level 0 gives black.
		return Color.rgb(r, g, b);
	}

	/**
	 * Parses a list of float values encoded in a JSON array.
	 *
	 * @param jsonArray: the array to parse.
	 *
	 * @return an array of float values.
	 *
	 * @throws JSONException
	 */

	public static float[] jsonToFloatArray(final JSONArray jsonArray) throws JSONException
	{
		// getDouble throws JSONException for entries that are not numbers; each value is narrowed
		// to float.
		float[] array = new float[jsonArray.length()];

		for (int index = 0; index < jsonArray.length(); index++) {
			array[index] = (float) jsonArray.getDouble(index);
		}

		return array;
	}

	/**
	 * Creates a new array with a value for each of the four channels; channels that are not
	 * listed keep a default of 2/3.
	 *
	 * @param productCode: control device type
	 * @param channel:     control channel to apply the translation to.
	 * @param cmdData:     the original values.
	 *
	 * @return the values for the four channels.
	 */

	public static float[] expandChannelValues(String productCode, String channel,
											  final float... cmdData)
	{
		// Channel digits '1' to '4' select slots 0 to 3, since the character code minus 48 minus 1
		// gives 0 to 3. Any other character is skipped, and an empty channel string leaves all
		// four slots at 2/3.
		float value = 2.0f / 3.0f;

		float[] newCmdData = new float[] {value, value, value, value};

		for (int index = 0; index < channel.length(); index++) {
			int chan = ((int) channel.charAt(index)) - 48 - 1;
			if (chan >= 0 && chan < 4) {
				// One value fills every listed slot: "24" with {0.3} gives {2/3, 0.3, 2/3, 0.3}.
				// One value per digit maps by position: "13" with {0.5, 0.8} gives {0.5, 2/3, 0.8,
				// 2/3}. Exactly four values are copied into all four slots whatever the digits.
				// Any other count leaves the defaults.
				if (cmdData.length == 1) {
					newCmdData[chan] = cmdData[0];
				}
				else if (cmdData.length == channel.length()) {
					newCmdData[chan] = cmdData[index];
				}
				else if (cmdData.length == 4) {
					for (int idx = 0; idx < cmdData.length; idx++) {
						newCmdData[idx] = cmdData[idx];
					}
				}
				else {
					Logger.w("Value doesn't match channel");
				}
			}
		}

		return newCmdData;
	}

	/**
	 * Translates a float array to a JSON array.
	 *
	 * @param array: array to be translated.
	 *
	 * @return a JSONArray object.
	 *
	 * @throws JSONException
	 */

	public static JSONArray floatArrayToJson(final float[] array) throws JSONException
	{
		// put widens each float to double, so 0.1f is stored as 0.10000000149011612.
		// JSONArray.put(double) throws JSONException for NaN or infinite values.
		JSONArray jsonArray = new JSONArray();
		for
			(int i = 0; i < array.length; i++) {
			jsonArray.put(array[i]);
		}
		return jsonArray;
	}

	public static String getCountryCode(final Context context)
	{
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// Tries the network country, then the SIM country, then the configured locale. The
		// telephony values are lowercase ISO codes while Locale.getCountry is uppercase, so the
		// case depends on which source answered.
		String countryCode = telephonyManager.getNetworkCountryIso();
		if (countryCode == null || countryCode.isEmpty()) {
			countryCode = telephonyManager.getSimCountryIso();
		}
		if (countryCode == null || countryCode.isEmpty()) {
			countryCode = context.getResources().getConfiguration().locale.getCountry();
		}

		return countryCode;
	}

	/**
	 * Translates a float array to a list of numbers.
	 *
	 * @param array: array of values to translate.
	 *
	 * @return a list of numbers.
	 */

	public static List<Number> floatArrayToList(float[] array)
	{
		// Each float is boxed as a Float.
		List<Number> list = new ArrayList<>();
		for (int index = 0; index < array.length; index++) {
			list.add(array[index]);
		}

		return list;
	}

	public static SimpleDateFormat getDateFormat()
	{
		SimpleDateFormat sdf = null;

		// Every call builds a new SimpleDateFormat in the default locale, so callers never share
		// one instance across threads. The Chinese pattern uses quoted literal characters, and the
		// other pattern uses the locale's month abbreviation.
		if (AppUtils.isChineseLocale()) {
			sdf = new SimpleDateFormat("yyyy'年'M'月'd'日'");
		}
		else {
			sdf = new SimpleDateFormat("yyyy MMM dd");
		}

		return sdf;
	}

	public static SimpleDateFormat getDateTimeFormat()
	{
		SimpleDateFormat sdf = null;

		// Same locale choice as getDateFormat with hours and minutes appended; other locales put
		// the day first.
		if (AppUtils.isChineseLocale()) {
			sdf = new SimpleDateFormat("yyyy'年'M'月'd'日' HH:mm");
		}
		else {
			sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		}

		return sdf;
	}

	public static SimpleDateFormat getDateTimeSecFormat()
	{
		SimpleDateFormat sdf = null;

		// Adds seconds to the getDateTimeFormat patterns; both status parsers format device times
		// with it.
		if (AppUtils.isChineseLocale()) {
			sdf = new SimpleDateFormat("yyyy'年'M'月'd'日' HH:mm:ss");
		}
		else {
			sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		}

		return sdf;
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at each call site, so no throws clause is required.
		// The erased cast performs no check, so the original checked exception is thrown
		// unchanged. The method never returns; its RuntimeException return type only lets callers
		// write "throw sneakyThrow(e)" so the compiler sees control end there.
		throw (T) thrown;
	}
}
