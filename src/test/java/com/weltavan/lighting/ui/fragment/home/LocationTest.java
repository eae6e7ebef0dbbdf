/*
 * Robolectric tests for the location screens reached from Home: creating a location from a GPS
 * fix, the rules that block creation, editing the name and address, deleting, and the read-only
 * view of a shared location. Each test seeds the server over REST, starts MainActivity and waits
 * until Home shows the synced location. It then drives the screens by clicking views in the top
 * fragment. AddressBookGeocoderShadow is installed so that an address registered with addAddress
 * can be offered when the new-location screen looks up its fix. Results are checked on screen at
 * once and on the server by polling.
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
import static com.weltavan.lighting.ui.fragment.home.HomeTest.serverCurrentLocation;
import static com.weltavan.lighting.ui.fragment.home.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.parse.ParseUser;
import com.weltavan.lighting.AppTestCase;
import com.weltavan.lighting.R;
import com.weltavan.lighting.data.AppPreferences;
import com.weltavan.lighting.host.AddressBookGeocoderShadow;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.ui.common.RenameObjectFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp", shadows = AddressBookGeocoderShadow.class)
public class LocationTest extends AppTestCase {

    /** J14: a new location from the device's fix, its geocoded address and a typed name becomes current on Home and on the server. */
    @Test
    public void newLocationFromTheFixBecomesCurrent() throws Exception {
        // The new-location screen reads the device's fix, so fine location access is granted
        // before the app starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The registered address sits 0.00005 degrees from the fix used below (1.2834 against
        // 1.28345). Its two address lines are expected back joined by a space, as "10 Bayfront Ave
        // Singapore".
        Address street = new Address(Locale.US);
        street.setLatitude(1.2834);
        street.setLongitude(103.8607);
        street.setAddressLine(0, "10 Bayfront Ave");
        street.setAddressLine(1, "Singapore");
        street.setPostalCode("018956");
        AddressBookGeocoderShadow.addAddress(street);
        ParseUser me = signUp("Ann");
        setCurrentLocation(me, createLocation(me, "Home", "1 Main St"));
        MainActivity main = startApp().get();
        waitUntil("the synced location", () -> "Home".equals(text(main, R.id.txt_location_name)));

        // The new-location button opens a sheet, and the create entry in it opens
        // NewLocationFragment.
        main.findViewById(R.id.img_new_location).performClick();
        main.findViewById(R.id.new_location_create).performClick();
        Fragment screen = top(main);
        assertTrue(screen instanceof NewLocationFragment);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.28345);
        fix.setLongitude(103.86075);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Delivers the fix through the LocationManager shadow; idle() then runs the posted work,
        // so the screen can fill its fields.
        shadowOf(locations).simulateLocation(fix);
        idle();
        assertEquals("10 Bayfront Ave Singapore", field(screen, R.id.txt_address));
        assertEquals("018956", field(screen, R.id.txt_postcode));
        // The name field starts as My Place, and is then typed over.
        assertEquals("My Place", field(screen, R.id.txt_name));
        type(screen, R.id.txt_name, "Studio");
        type(screen, R.id.txt_house_number, "#02-01");

        screen.getView().findViewById(R.id.txt_save).performClick();
        waitUntil("Home with the new location", () -> top(main) instanceof HomeFragment
                && "Studio".equals(text(main, R.id.txt_location_name)));
        assertEquals("10 Bayfront Ave Singapore", text(main, R.id.txt_location_address));
        // currentLocation may still point at the old location, so the poll reads whichever
        // location is current until its name is Studio.
        waitUntil("the new location current on the server",
                () -> "Studio".equals(getQuietly("Location", serverCurrentLocation(me)).optString("name")));
        JSONObject saved = get("Location", serverCurrentLocation(me));
        assertEquals("#02-01", saved.getString("house"));
        assertEquals("018956", saved.getString("postcode"));
        // The saved latitude is the fix's 1.28345, not the address's 1.2834, within 1e-9.
        assertEquals(1.28345, saved.getJSONObject("gps").getDouble("latitude"), 1e-9);
        // An image is saved on the new location even though none was picked.
        assertTrue(saved.has("image"));
        assertEquals(me.getObjectId(), saved.getJSONObject("owner").getString("objectId"));
    }

    /** J14 rules: no new location while commands go through the gateway; the sheet tapped away gives the tab bar back; none saved without name, address and postcode. */
    @Test
    public void newLocationRefusedInGatewayModeOrWithoutItsFields() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        // The gatewayChannel on the location, together with remote access switched on below for
        // its localId, puts the app in gateway mode for Home.
        rest("PUT", "/classes/Location/" + home, new JSONObject().put("gatewayChannel", "c2melighting_" + home));
        setCurrentLocation(me, home);
        new AppPreferences(RuntimeEnvironment.getApplication())
                .setRemoteAccess(me.getParseObject("currentLocation").fetch().getString("localId"), true);
        MainActivity main = startApp().get();
        waitUntil("the synced location", () -> "Home".equals(text(main, R.id.txt_location_name)));

        main.findViewById(R.id.img_new_location).performClick();
        idle();
        // In gateway mode the tap only shows the toast; the sheet's create entry never appears, so
        // findViewById returns null.
        assertEquals(main.getString(R.string.info_group_remote_not_supported), ShadowToast.getTextOfLatestToast());
        assertEquals(null, main.findViewById(R.id.new_location_create));

        // Remote access is switched off through preferences while the app runs, with no restart.
        new AppPreferences(main).setRemoteAccess(me.getParseObject("currentLocation").getString("localId"), false);
        main.findViewById(R.id.img_new_location).performClick();
        BottomSheetLayout sheet = top(main).getView().findViewById(R.id.layout_bottom);
        // Clicks the sheet's child second from the end to tap the sheet away; the bottom tab bar
        // must then be visible again.
        sheet.getChildAt(sheet.getChildCount() - 2).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_bottom).getVisibility());
        main.findViewById(R.id.img_new_location).performClick();
        main.findViewById(R.id.new_location_create).performClick();
        Fragment screen = top(main);
        // The name is a single space, and the address and postcode are left empty; all three
        // fields must show an error, so a blank name counts as missing.
        type(screen, R.id.txt_name, " ");
        screen.getView().findViewById(R.id.txt_save).performClick();
        idle();
        for (int id : new int[] {R.id.txt_name, R.id.txt_address, R.id.txt_postcode}) {
            assertTrue(((TextView) screen.getView().findViewById(id)).getError() != null);
        }
        // The screen stays in front, and the server still holds only the user's original location.
        assertEquals(screen, top(main));
        assertEquals(1, find("Location", new JSONObject()
                .put("owner", pointer("_User", me.getObjectId())), null).length());
    }

    /** J16: renaming and a new address on the details screen show on Home and reach the server. */
    @Test
    public void renamedAndReaddressedLocationIsSaved() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        rest("PUT", "/classes/Location/" + home, new JSONObject().put("gps",
                new JSONObject().put("__type", "GeoPoint").put("latitude", 1.3).put("longitude", 103.8)));
        setCurrentLocation(me, home);
        MainActivity main = startApp().get();
        waitUntil("the synced location", () -> "Home".equals(text(main, R.id.txt_location_name)));

        // The advance button on Home opens the details of the current location.
        main.findViewById(R.id.btn_advance).performClick();
        Fragment details = top(main);
        assertTrue(details instanceof LocationFragment);
        assertEquals("1 Main St", field(details, R.id.txt_address));
        details.getView().findViewById(R.id.btn_name).performClick();
        Fragment rename = top(main);
        assertTrue(rename instanceof RenameObjectFragment);
        type(rename, R.id.txt_new_name, "Beach House");
        rename.getView().findViewById(R.id.txt_save).performClick();
        // Saving the rename returns to the same details fragment, which shows the new name.
        assertEquals(details, top(main));
        assertEquals("Beach House", field(details, R.id.txt_name));

        type(details, R.id.txt_address, "5 Coast Rd");
        type(details, R.id.txt_postcode, "449876");
        details.getView().findViewById(R.id.txt_save).performClick();
        // Saving the details returns to Home, which shows the new name and address at once; the
        // server copy is polled afterwards.
        waitUntil("Home again", () -> top(main) instanceof HomeFragment);
        assertEquals("Beach House", text(main, R.id.txt_location_name));
        assertEquals("5 Coast Rd", text(main, R.id.txt_location_address));
        waitUntil("the edits on the server", () -> {
            JSONObject saved = getQuietly("Location", home);
            return "Beach House".equals(saved.optString("name")) && "5 Coast Rd".equals(saved.optString("address"))
                    && "449876".equals(saved.optString("postcode"));
        });
    }

    /** J16: deleting the current location removes it from Home and moves currentLocation to the one left. */
    @Test
    public void deletedLocationLeavesHomeAndTheServer() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        String office = createLocation(me, "Office", "2 Market St");
        setCurrentLocation(me, home);
        MainActivity main = startApp().get();
        RecyclerView list = main.findViewById(R.id.locations);
        waitUntil("both locations listed", () -> list.getChildCount() == 2);

        // Home is current and the Office is left, so the deletion is allowed.
        main.findViewById(R.id.btn_advance).performClick();
        top(main).getView().findViewById(R.id.btn_delete).performClick();
        confirm();
        waitUntil("Home again", () -> top(main) instanceof HomeFragment);
        // The list holds one location now, and the Office has become current on screen; the server
        // is then polled for both the isDeleted flag and the new currentLocation.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Office", text(main, R.id.txt_location_name));
        waitUntil("the deletion on the server", () -> getQuietly("Location", home).optBoolean("isDeleted")
                && office.equals(serverCurrentLocation(me)));
    }

    /** J16 rules: a location holding devices, or the only one left, is not deleted. */
    @Test
    public void nonEmptyOrOnlyLocationIsNotDeleted() throws Exception {
        ParseUser me = signUp("Ann");
        String home = createLocation(me, "Home", "1 Main St");
        setCurrentLocation(me, home);
        // Home holds one live control, while the Office and the Shed are empty.
        control(me, home, false);
        String office = createLocation(me, "Office", "2 Market St");
        String shed = createLocation(me, "Shed", "3 Back Ln");
        MainActivity main = startApp().get();
        RecyclerView list = main.findViewById(R.id.locations);
        waitUntil("the locations listed", () -> list.getChildCount() == 3);

        main.findViewById(R.id.btn_advance).performClick();
        top(main).getView().findViewById(R.id.btn_delete).performClick();
        confirm();
        // The non-empty rule shows its toast, keeps the details screen in front and leaves the
        // server row undeleted.
        assertEquals(main.getString(R.string.err_not_empty_location), ShadowToast.getTextOfLatestToast());
        assertTrue(top(main) instanceof LocationFragment);
        assertTrue(!getQuietly("Location", home).optBoolean("isDeleted"));

        // Leave only the empty Shed (the Office is removed on the server) and sync again.
        main.onBackPressed();
        waitUntil("Home again", () -> top(main) instanceof HomeFragment);
        // Both locations are removed directly on the server and the Shed is made current, so after
        // the refresh only the Shed is listed.
        rest("PUT", "/classes/Location/" + office, new JSONObject().put("isDeleted", true));
        rest("PUT", "/classes/Location/" + home, new JSONObject().put("isDeleted", true));
        setCurrentLocation(me, shed);
        HomeTest.pullDown(main.findViewById(R.id.layout_swipe));
        waitUntil("only the Shed listed", () -> list.getAdapter().getItemCount() == 1
                && "Shed".equals(text(main, R.id.txt_location_name)));
        main.findViewById(R.id.btn_advance).performClick();
        top(main).getView().findViewById(R.id.btn_delete).performClick();
        confirm();
        // The Shed is empty, so this time the only-one rule is the one that refuses.
        assertEquals(main.getString(R.string.err_only_one_location), ShadowToast.getTextOfLatestToast());
        assertTrue(!getQuietly("Location", shed).optBoolean("isDeleted"));
    }

    /** J16 rules: a location shared with the user (user access) is read-only, and deleting it leaves the source alone. */
    @Test
    public void sharedLocationIsReadOnlyAndDeletingItKeepsTheSource() throws Exception {
        ParseUser me = signUp("Ann");
        createLocation(me, "Home", "1 Main St");
        // nanoTime in the username keeps this user unique across runs.
        String bob = rest("POST", "/users", new JSONObject().put("username", "b" + System.nanoTime())
                .put("password", "pw")).getString("objectId");
        String flat = create("Location", new JSONObject().put("owner", pointer("_User", bob))
                .put("isDeleted", false).put("name", "Bob's flat").put("address", "9 Side St"));
        control(me, flat, false);
        String share = create("Share", new JSONObject().put("location", pointer("Location", flat))
                .put("accessLevel", 2).put("isDeleted", false));
        // The user's copy has no address of its own, so the 9 Side St awaited on Home must come
        // from the shared source.
        String copy = create("Location", new JSONObject().put("owner", pointer("_User", me.getObjectId()))
                .put("isDeleted", false).put("name", "Bob's flat").put("location", pointer("Location", flat))
                .put("share", pointer("Share", share)));
        setCurrentLocation(me, copy);
        MainActivity main = startApp().get();
        waitUntil("the shared location on Home", () -> "9 Side St".equals(text(main, R.id.txt_location_address)));

        main.findViewById(R.id.btn_advance).performClick();
        Fragment details = top(main);
        // The shared location's details screen disables the address field and hides saving and
        // sharing.
        assertFalse(details.getView().findViewById(R.id.txt_address).isEnabled());
        assertEquals(View.GONE, details.getView().findViewById(R.id.txt_save).getVisibility());
        assertEquals(View.GONE, details.getView().findViewById(R.id.layout_share).getVisibility());

        details.getView().findViewById(R.id.btn_delete).performClick();
        confirm();
        waitUntil("Home again", () -> top(main) instanceof HomeFragment);
        assertEquals("Home", text(main, R.id.txt_location_name));
        waitUntil("the user's copy deleted on the server", () -> getQuietly("Location", copy).optBoolean("isDeleted"));
        // Deleting removes only the user's copy; the source location keeps isDeleted false.
        assertFalse(getQuietly("Location", flat).optBoolean("isDeleted"));
    }

    /**
     * Clicks the positive button of the most recent dialog, then idles so the work it posts runs
     * before the caller checks anything.
     */
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String field(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events, as if the user had typed it.
     */
    static void type(Fragment fragment, int id, String text) {
        ((TextView) fragment.getView().findViewById(id)).setText(text);
    }

    /**
     * Wraps get so it can be called inside waitUntil lambdas, which cannot throw checked
     * exceptions.
     */
    static JSONObject getQuietly(String className, String id) {
        try {
            return get(className, id);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
