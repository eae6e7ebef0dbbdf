/*
 * Claims a device by its QR code picked from the photo album, then checks the result on the
 * server, in the list and on the air. printedCode searches for a code that the app's own AppUtils
 * functions accept, and picture renders it as a PNG the album result can point at. The test
 * answers the album's GET_CONTENT request with that file's Uri. The device id, version and channel
 * checked on the saved Control are cut from the claim code computed from the same printed code, so
 * the test and the app derive them the same way.
 */
package com.weltavan.lighting.ui.fragment.device;

import static com.weltavan.lighting.HomeTestSupport.createLocation;
import static com.weltavan.lighting.HomeTestSupport.setCurrentLocation;
import static com.weltavan.lighting.HomeTestSupport.signUp;
import static com.weltavan.lighting.HomeTestSupport.startApp;
import static com.weltavan.lighting.LampTestSupport.openDevices;
import static com.weltavan.lighting.LampTestSupport.row;
import static com.weltavan.lighting.LampTestSupport.rows;
import static com.weltavan.lighting.LampTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.parse.ParseUser;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.HomeTestSupport;
import com.weltavan.lighting.LampTestSupport.Air;
import com.weltavan.lighting.R;
import com.weltavan.lighting.host.DecodingImagesMediaShadow;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.util.AppUtils;
import com.weltavan.standin.lamp.C2Lamp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * Native graphics make the QR bitmap written by picture hold real pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp", shadows = DecodingImagesMediaShadow.class)
public class NewDeviceTest extends AppTestCase {

    /** J19: a device's QR code picked from the album is claimed: its Control is on the server and in the list, and it answers. */
    @Test
    public void qrCodeFromTheAlbumClaimsTheDevice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        String code = printedCode("DMB");
        String claim = AppUtils.computeCheckCode(code);
        // The lamp listens at the claim code's characters from index 8 on, the same slice the
        // saved Control's deviceId is checked against.
        C2Lamp lamp = Air.lamp(claim.substring(8), -50);
        Air air = new Air(lamp);

        MainActivity main = startApp().get();
        View list = openDevices(main, "Home").getView();
        main.findViewById(R.id.img_qrcode).performClick();
        HomeTestSupport.idle();
        main.findViewById(R.id.btn_album).performClick();
        HomeTestSupport.idle();
        ShadowActivity shadow = shadowOf(main);
        // The album button starts an activity for a result; the test takes that request and
        // answers it as the album would, with the picture's Uri.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture(code)));

        air.waitFor("the claimed device listed", () -> shows(list, "Dimmer 1"));
        JSONArray saved = rows("Control", new JSONObject().put("deviceId", claim.substring(8))
                .put("owner", HomeTestSupport.pointer("_User", me.getObjectId())));
        assertEquals(1, saved.length());
        JSONObject control = saved.getJSONObject(0);
        assertEquals("DMB", control.getString("type"));
        // Version and channel come from fixed places in the claim code: characters 2 and 3, and
        // character 7 passed through binaryToPositions.
        assertEquals(claim.substring(2, 4), control.getString("version"));
        assertEquals(AppUtils.binaryToPositions(claim.substring(7, 8)), control.getString("channel"));
        assertEquals(home, control.getJSONObject("location").getString("objectId"));
        assertEquals(me.getObjectId(), control.getJSONObject("owner").getString("objectId"));

        row(list, "Dimmer 1", R.id.btn_on).findViewById(R.id.btn_on).performClick();
        air.waitFor("the claimed lamp on", () -> lamp.getHeard().contains("level"));
    }

    /**
     * A 15-character code as printed on a device of this type: found with the app's own functions
     * (its claim code names the type, a firmware version and a channel; the last character is the
     * one the check accepts).
     */
    static String printedCode(String type) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ*#";
        // A fixed seed makes the search return the same code on every run.
        Random random = new Random(7);
        for (int tries = 0; tries < 5_000_000; tries++) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < 14; i++) {
                // Each body is 14 characters drawn from the 64-character alphabet; the 15th is
                // chosen below.
                body.append(chars.charAt(random.nextInt(chars.length())));
            }
            String claim;
            try {
                // A placeholder last character is appended only to compute the claim code; bodies
                // whose claim code throws are skipped.
                claim = AppUtils.computeCheckCode(body + "a");
            } catch (RuntimeException e) {
                continue;
            }
            // A body is kept only if its claim code has the type at indexes 4 to 6, two digits at
            // 2 and 3 as the version, and a channel character other than '0' at 7.
            if (claim.startsWith(type, 4) && claim.substring(2, 4).matches("[0-9]{2}") && claim.charAt(7) != '0') {
                // The first last character, in alphabet order, that isValidCode accepts completes
                // the code; if none does, the search goes on with a new body until the try limit.
                for (char last : chars.toCharArray()) {
                    if (AppUtils.isValidCode(body.toString() + last)) {
                        return body.toString() + last;
                    }
                }
            }
        }
        throw new AssertionError("no printed code found for " + type);
    }

    /** A photo of the code in the app's cache, as the album hands it back. */
    static Uri picture(String code) throws Exception {
        Bitmap qr = AppUtils.createQrCode(RuntimeEnvironment.getApplication(), code, 400);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "code.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the pixels.
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
