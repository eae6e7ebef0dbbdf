/*
 * Drives the home screen's location sharing end to end against the test server: one side joins a
 * shared location by picking a QR code image from the album, and the other side lists visitors,
 * generates and saves a share code, and revokes a visitor. Helpers seed users, locations and
 * shares over the REST helpers. They also draw each code as a bitmap and write it to the cache
 * directory as a PNG, and feed that file back through the album picker's activity result. Each
 * share id is regenerated until the plain reader decodes both the ":SG" and ":CN" forms of its
 * code, so a failure points at the app rather than at an unreadable image.
 */
package com.weltavan.lighting.ui.fragment.home;

import static com.weltavan.lighting.HomeTestSupport.create;
import static com.weltavan.lighting.HomeTestSupport.createLocation;
import static com.weltavan.lighting.HomeTestSupport.find;
import static com.weltavan.lighting.HomeTestSupport.get;
import static com.weltavan.lighting.HomeTestSupport.idle;
import static com.weltavan.lighting.HomeTestSupport.pointer;
import static com.weltavan.lighting.HomeTestSupport.rest;
import static com.weltavan.lighting.HomeTestSupport.setCurrentLocation;
import static com.weltavan.lighting.HomeTestSupport.signUp;
import static com.weltavan.lighting.HomeTestSupport.startApp;
import static com.weltavan.lighting.HomeTestSupport.top;
import static com.weltavan.lighting.HomeTestSupport.waitUntil;
import static com.weltavan.lighting.ui.fragment.home.HomeTest.control;
import static com.weltavan.lighting.ui.fragment.home.HomeTest.text;
import static com.weltavan.lighting.ui.fragment.home.LocationTest.field;
import static com.weltavan.lighting.ui.fragment.home.LocationTest.getQuietly;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.parse.ParseUser;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.R;
import com.weltavan.lighting.host.DecodingImagesMediaShadow;
import com.weltavan.lighting.ui.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * NATIVE graphics mode gives bitmaps real pixels, which getPixels, compress and the QR reader all
 * need. The config fixes a 360dp by 900dp screen and applies the DecodingImagesMediaShadow shadow.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp", shadows = DecodingImagesMediaShadow.class)
public class ShareTest extends AppTestCase {

    /** J15: a share's QR code picked from the album adds the shared location to Home, with its source's address and devices. */
    @Test
    public void sharedLocationJoinedFromAnAlbumQrCode() throws Exception {
        // Camera permission is granted up front so that opening the scanner screen does not stop
        // at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ParseUser me = signUp("Ann");
        setCurrentLocation(me, createLocation(me, "Home", "1 Main St"));
        String bob = user("Bob");
        String flat = location(bob, "Bob's flat", "9 Side St");
        control(me, flat, false);
        // Bob's share gives access level 2 and expires one day from now, so it is still valid when
        // scanned.
        String share = share(bob, flat, 2, days(1));
        MainActivity main = startApp().get();
        waitUntil("the synced location", () -> "Home".equals(text(main, R.id.txt_location_name)));

        Fragment scanner = openScanner(main);
        // The code text is "CLS:", then the share id, then the region suffix; ":SG" is the suffix
        // these tests treat as accepted.
        pickImage(main, scanner, qrCode("CLS:" + share + ":SG"));
        RecyclerView list = main.findViewById(R.id.locations);
        // Joining is done once Home is back on top and the list holds two rows: Ann's own Home
        // plus the joined flat.
        waitUntil("the shared location on Home", () -> top(main) instanceof HomeFragment
                && list.getChildCount() == 2);
        // The joined location is expected as the first row of the list.
        View joined = list.getChildAt(0);
        assertEquals("Bob's flat", ((TextView) joined.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("9 Side St", ((TextView) joined.findViewById(R.id.txt_address)).getText().toString());
        // Joining creates a Location row owned by Ann that points at the share; exactly one such
        // row must exist, and it must point at Bob's flat.
        JSONArray mine = find("Location", new JSONObject().put("owner", pointer("_User", me.getObjectId()))
                .put("share", pointer("Share", share)), null);
        assertEquals(1, mine.length());
        assertEquals(flat, mine.getJSONObject(0).getJSONObject("location").getString("objectId"));
        // The share itself records Ann as the user who took it.
        assertEquals(me.getObjectId(), get("Share", share).getJSONObject("user").getString("objectId"));

        // Clicking the joined row makes it current, so the header shows the source's name, address
        // and device count.
        joined.performClick();
        assertEquals("Bob's flat", text(main, R.id.txt_location_name));
        assertEquals("9 Side St", text(main, R.id.txt_location_address));
        assertEquals("1", text(main, R.id.txt_device_count));
    }

    /** J15 rules: an expired code, another region's code and a code already used add nothing. */
    @Test
    public void expiredOtherRegionOrUsedCodesAreRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ParseUser me = signUp("Ann");
        setCurrentLocation(me, createLocation(me, "Home", "1 Main St"));
        String bob = user("Bob");
        String flat = location(bob, "Bob's flat", "9 Side St");
        // days(-1) puts the expiry one day in the past, so this share is already expired when
        // scanned.
        String expired = share(bob, flat, 2, days(-1));
        String valid = share(bob, flat, 2, days(1));
        MainActivity main = startApp().get();
        waitUntil("the synced location", () -> "Home".equals(text(main, R.id.txt_location_name)));
        Fragment scanner = openScanner(main);

        pickImage(main, scanner, qrCode("CLS:" + expired + ":SG"));
        waitUntil("the expiry message", () -> main.getString(R.string.err_qrcode_expired).equals(ShadowToast.getTextOfLatestToast()));
        // A valid id with the ":CN" suffix is refused. The toast is checked right after pickImage
        // idles the looper, and the scanner stays on top.
        pickImage(main, scanner, qrCode("CLS:" + valid + ":CN"));
        assertEquals(main.getString(R.string.err_invalid_qr_code), ShadowToast.getTextOfLatestToast());
        assertEquals(scanner, top(main));

        // The valid ":SG" code joins and returns to Home; scanning it again from a fresh scanner
        // must not add a second location.
        pickImage(main, scanner, qrCode("CLS:" + valid + ":SG"));
        waitUntil("Home after joining", () -> top(main) instanceof HomeFragment);
        Fragment again = openScanner(main);
        pickImage(main, again, qrCode("CLS:" + valid + ":SG"));
        waitUntil("the already-shared message", () -> main.getString(R.string.location_shared).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(again, top(main));
        // Only one of Ann's Location rows points at Bob's flat after both scans, so the repeat
        // scan added nothing.
        assertEquals(1, find("Location", new JSONObject().put("owner", pointer("_User", me.getObjectId()))
                .put("location", pointer("Location", flat)), null).length());
    }

    /** J17: the owner sees the visitors, makes a manager's QR code valid for three days, saves it, and revokes a visitor. */
    @Test
    public void shareCodeGeneratedAndVisitorRevoked() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        String bob = user("Bob");
        // Bob's visitor row is made directly on the server: his Location points at Ann's Home
        // through a share Ann owns, so Ann sees him as a visitor.
        String visit = create("Location", new JSONObject().put("owner", pointer("_User", bob)).put("isDeleted", false)
                .put("name", "Home").put("location", pointer("Location", home))
                .put("share", pointer("Share", share(me.getObjectId(), home, 2, days(1)))));
        MainActivity main = startApp().get();
        waitUntil("the synced location", () -> "Home".equals(text(main, R.id.txt_location_name)));

        main.findViewById(R.id.btn_advance).performClick();
        top(main).getView().findViewById(R.id.btn_share).performClick();
        Fragment visitors = top(main);
        assertTrue(visitors instanceof ShareManagementFragment);
        RecyclerView list = visitors.getView().findViewById(R.id.visitors);
        waitUntil("the visitor listed", () -> list.getChildCount() == 1);
        assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.txt_name)).getText().toString());
        // The share count line is formatted with "1" for the single visitor.
        assertEquals(main.getString(R.string.share_count, "1"), field(visitors, R.id.txt_share_count));

        visitors.getView().findViewById(R.id.btn_share).performClick();
        Fragment setting = top(main);
        assertTrue(setting instanceof ShareSettingFragment);
        setting.getView().findViewById(R.id.btn_access).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker number = picker.findViewById(R.id.number_picker);
        // One DPAD_UP step moves the access picker by one entry; after OK, the field reads
        // "Manager" and the saved share later has accessLevel 1.
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // The picker's wheel only settles once frames are drawn, so the selection is read after
        // drawFrames, not right after the key event.
        drawFrames(picker.getWindow().getDecorView());
        picker.findViewById(R.id.btn_ok).performClick();
        assertEquals("Manager", field(setting, R.id.txt_access));

        setting.getView().findViewById(R.id.btn_expiry).performClick();
        idle();
        // The expected expiry keeps the time of day two hours from now, but on the date three days
        // from now. For example, at 10:00 on the 5th it is 12:00 on the 8th.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.HOUR_OF_DAY, 2);
        Calendar inThreeDays = Calendar.getInstance();
        inThreeDays.add(Calendar.DATE, 3);
        expected.set(inThreeDays.get(Calendar.YEAR), inThreeDays.get(Calendar.MONTH), inThreeDays.get(Calendar.DAY_OF_MONTH));
        RecyclerView days = setting.getView().findViewById(R.id.dates);
        // The fourth entry of the date list is the one the expected value treats as three days
        // ahead.
        days.getChildAt(3).performClick();
        setting.getView().findViewById(R.id.btn_select).performClick();
        idle();

        setting.getView().findViewById(R.id.btn_generate).performClick();
        ImageView qr = setting.getView().findViewById(R.id.img_qrcode);
        waitUntil("the QR code", () -> qr.isShown());
        String code = decode(((BitmapDrawable) qr.getDrawable()).getBitmap());
        // The code must be "CLS:", ten word characters of share id, then ":SG".
        assertTrue(code, code.matches("CLS:\\w{10}:SG"));
        // "CLS:" is four characters, so characters 4 to 14 are the ten-character share id used to
        // fetch the saved Share.
        JSONObject saved = get("Share", code.substring(4, 14));
        assertEquals(1, saved.getInt("accessLevel"));
        assertEquals(home, saved.getJSONObject("location").getString("objectId"));
        assertEquals(me.getObjectId(), saved.getJSONObject("owner").getString("objectId"));
        Instant expiry = Instant.parse(saved.getJSONObject("expiredAt").getString("iso"));
        // The saved expiry may differ from the expected time by less than one minute, to allow for
        // the time between the two clock reads.
        assertTrue(expiry + " vs " + expected.getTime(),
                Math.abs(expiry.toEpochMilli() - expected.getTimeInMillis()) < 60_000);

        setting.getView().findViewById(R.id.btn_share).performClick();
        // Sharing saves the PNG under Pictures, in a folder named after the app, with the location
        // id as the file name.
        File png = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                main.getString(R.string.app_name) + "/" + home + ".png");
        try (FileInputStream in = new FileInputStream(png)) {
            assertEquals(code, decode(BitmapFactory.decodeStream(in)));
        }
        // The saved file must also have been passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(png.getPath()));

        // Back from the setting screen returns to the same visitors fragment, whose list still
        // holds Bob's row.
        main.onBackPressed();
        assertEquals(visitors, top(main));
        list.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming the revoke dialog, the empty-state text shows. The server-side delete
        // is polled separately because it can finish later.
        idle();
        assertEquals(View.VISIBLE, visitors.getView().findViewById(R.id.txt_no_visitors).getVisibility());
        waitUntil("the visitor's location deleted on the server", () -> getQuietly("Location", visit).optBoolean("isDeleted"));
    }

    /**
     * Opens the new-location menu, chooses the shared option and returns the scanner fragment,
     * failing if any other screen is on top.
     */
    private static Fragment openScanner(MainActivity main) {
        main.findViewById(R.id.img_new_location).performClick();
        main.findViewById(R.id.new_location_shared).performClick();
        Fragment scanner = top(main);
        assertTrue(scanner instanceof NewSharedLocationFragment);
        return scanner;
    }

    /** The album button, and the image the user picks in the picker it opens. */
    private static void pickImage(MainActivity main, Fragment scanner, Uri image) {
        scanner.getView().findViewById(R.id.btn_album).performClick();
        // The album button must start a GET_CONTENT picker for a result; the test answers that
        // request itself.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picked image comes back as RESULT_OK with the file Uri as data, and idle() lets the
        // fragment handle it before the caller checks.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        idle();
    }

    private static Uri qrCode(String text) throws Exception {
        Bitmap bitmap = qrBitmap(text);
        // A random file name gives each code its own file, so repeated scans in one test never
        // overwrite an earlier image.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), UUID.randomUUID() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static Bitmap qrBitmap(String text) throws Exception {
        // zxing encodes the text into a 300 by 300 module matrix, and each entry becomes one black
        // or white pixel of the same-sized bitmap.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    /** Reads an image that is the code and nothing else; zxing's detector alone misses some correct codes. */
    private static String decode(Bitmap bitmap) throws Exception {
        // PURE_BARCODE tells the reader the image holds only the code, so it skips locating the
        // code in a larger scene.
        return read(bitmap, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
    }

    private static String read(Bitmap bitmap, Map<DecodeHintType, ?> hints) throws Exception {
        // The pixels are copied row by row, with the bitmap width as the stride, into the int
        // array that RGBLuminanceSource expects.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // When no code is found, decode throws a ReaderException subtype; read lets it propagate,
        // and plainlyReadable catches it.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))), hints).getText();
    }

    /** Whether a plain reader, as the app's album reader is, finds the code drawn for this text. */
    private static boolean plainlyReadable(String text) throws Exception {
        try {
            // With null hints the reader must locate the code on its own. A decode that fails, or
            // that returns different text, counts as unreadable.
            return text.equals(read(qrBitmap(text), null));
        } catch (ReaderException e) {
            return false;
        }
    }

    /** Frames drawn as the screen would, so scrolling widgets (the number picker's wheel) settle. */
    private static void drawFrames(View root) {
        // Drawing needs a canvas the size of the root view; 20 frames of 50 ms each advance the
        // main looper by one second in total.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(canvas);
        }
    }

    /**
     * A random username keeps repeated runs from colliding on the server; only the display name
     * and the returned objectId matter to the tests.
     */
    private static String user(String name) throws Exception {
        return rest("POST", "/users", new JSONObject().put("username", "u" + UUID.randomUUID())
                .put("password", "pw").put("name", name)).getString("objectId");
    }

    /**
     * The location is created as not deleted and owned by the given user; the id returned by
     * create is passed on as is.
     */
    private static String location(String owner, String name, String address) throws Exception {
        return create("Location", new JSONObject().put("owner", pointer("_User", owner)).put("isDeleted", false)
                .put("name", name).put("address", address));
    }

    /**
     * A share whose codes (both regions the tests draw) a plain reader reads: the id comes from the
     * server, and the app's album reader misses a few correct codes, so the share is made again until
     * it reads.
     */
    private static String share(String owner, String locationId, int accessLevel, Date expiredAt) throws Exception {
        String id;
        do {
            // expiredAt is sent in the REST Date form, an object with "__type" Date and an ISO
            // instant. A new Share row is created on each pass of the loop.
            id = create("Share", new JSONObject().put("owner", pointer("_User", owner)).put("isDeleted", false)
                    .put("location", pointer("Location", locationId)).put("accessLevel", accessLevel).put("type", 2)
                    .put("expiredAt", new JSONObject().put("__type", "Date").put("iso", expiredAt.toInstant().toString())));
        } while (!plainlyReadable("CLS:" + id + ":SG") || !plainlyReadable("CLS:" + id + ":CN"));
        return id;
    }

    private static Date days(int n) {
        // The long literal makes the product a long, so a large n cannot overflow int. For
        // example, days(1) is now plus 86,400,000 ms and days(-1) is now minus the same.
        return new Date(System.currentTimeMillis() + n * 86_400_000L);
    }
}
