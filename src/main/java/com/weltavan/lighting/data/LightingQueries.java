/*
 * Static helpers over the Parse local datastore: most reads query objects pinned under their class
 * name and scope them to the current user's location, which for a shared location means its parent
 * location. getCurrentLocation is the common entry point, and callers repeat the share-to-parent
 * step because it can return the shared location itself when the parent cannot be fetched locally.
 * createControls and the unique-name helpers rely on the same scoped counts, and new controls are
 * saved and then pinned so later local queries find them. Most failures are swallowed, giving
 * null, 0, an empty list or an unchecked name instead.
 */
package com.weltavan.lighting.data;

import android.content.Context;

import com.orhanobut.logger.Logger;

import com.weltavan.lighting.model.AuditLog;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.Device;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.model.Product;
import com.weltavan.lighting.util.AppUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LightingQueries {

    /**
     * Records one action on a control target as an AuditLog for the current user; saveEventually
     * queues the save, so it also works offline and save errors are not reported here, while
     * JSONException comes from converting the values array.
     */
    public static void saveEvent(ControlTarget o, String action, Date actionTime, float[] values) throws JSONException {
        AuditLog a = new AuditLog();
        a.setUser(ParseUser.getCurrentUser());
        a.setControllableId(o.getId());
        a.setAction(action);
        a.setActionTime(actionTime);
        a.setValues(AppUtils.floatArrayToJson(values));
        a.saveEventually();
    }

    /**
     * Parses the identifier by position: characters 2 to 3 give the version, 4 to 6 the type
     * acronym, character 7 the channel field and the rest the device id. A switch type yields one
     * control per channel character, any other type one control for the whole channel string, and
     * a control is skipped when ParseRepository.findDevice returns a result for its device id and
     * channel. An identifier shorter than 8 characters throws from substring.
     */
    public static List<Control> createControls(Device device, String mac, Context context) throws ParseException {

        List<Control> controls = new ArrayList<Control>();

        String version = mac.substring(2, 4);
        String type = mac.substring(4, 7);
        if (type.equals("mst")) { // mst controls are handled as RGB
            type = "RGB";
        }
        String channels = AppUtils.binaryToPositions(mac.substring(7, 8));
        String deviceId = mac.substring(8);
        // The category is looked up after the mst remap, so such controls are named after the RGB
        // product.
        String controlName = LightingQueries.getCategory(type).getName();

        if (type.equals("SWT")) {
            int numberOfControls = countControlsOfType(type);
            for (int i = 0; i < channels.length(); i++) {
                String channel = channels.substring(i, i + 1);
                if (ParseRepository.findDevice(deviceId, channel) == null) {
                    Control c = new Control();
                    // Numbering continues after the switches already in the location: with 2
                    // existing and three channel characters the candidates use index 3, 4 and 5,
                    // each bumped by uniqueControlName if the name is taken.
                    c.setName(LightingQueries.uniqueControlName(controlName, i + numberOfControls + 1));
                    c.setDeleted(false);
                    c.setDeviceId(deviceId);
                    c.setChannel(channel);
                    c.setType(type);
                    c.setLocalId(AppUtils.generateDeviceId(8));
                    c.setDevice(device);
                    c.setOwner(ParseUser.getCurrentUser());
                    Location2 loc = getCurrentLocation();
                    // A control is attached to the parent location when the current one is a
                    // share, matching the location filter the count and list queries use.
                    if (loc.has("share")) {
                        loc = loc.getParentLocation();
                    }
                    c.setLocation(loc);
                    c.setVersion(version);
                    controls.add(c);
                }
            }
        } else {

            if (ParseRepository.findDevice(deviceId, channels) == null) {

                int numberOfControls = countControlsOfType(type);

                Control c = new Control();
                c.setName(LightingQueries.uniqueControlName(controlName, numberOfControls + 1));
                c.setDeleted(false);
                c.setDeviceId(deviceId);
                c.setChannel(channels);
                c.setType(type);
                c.setLocalId(AppUtils.generateDeviceId(8));
                c.setDevice(device);
                c.setOwner(ParseUser.getCurrentUser());
                Location2 loc = getCurrentLocation();
                if (loc.has("share")) {
                    loc = loc.getParentLocation();
                }
                c.setLocation(loc);
                c.setVersion(version);
                controls.add(c);
            }
        }
        // Saving before pinning gives the objects their server ids before they enter the local
        // pin; a ParseException from either step reaches the caller.
        Control.saveAll(controls);
        Control.pinAll(Control.class.getSimpleName(), controls);
        return controls;
    }

    public static boolean hasGatewayChannel() {
        Location2 l = getCurrentLocation();

        if (l != null && l.has("share")) {
            l = l.getParentLocation();
        }

        // Null-safe for a user without a current location; true only when the resolved location
        // carries a non-empty gatewayChannel.
        return l != null && l.has("gatewayChannel") && !l.getGatewayChannel().isEmpty();
    }

    public static List<Product> getCategories() {
        try {
            ParseQuery q = ParseQuery.getQuery(Product.class);
            // A negative limit removes the default cap on result count, so every pinned product is
            // returned.
            q.setLimit(-1);
            q.fromPin(Product.class.getSimpleName());
            return q.find();
        } catch (Exception e) {

        }
        return new ArrayList<Product>();
    }

    public static Product getCategory(String acronym) {
        try {
            ParseQuery q = ParseQuery.getQuery(Product.class);
            q.whereEqualTo("acronym", acronym);
            q.fromPin(Product.class.getSimpleName());
            // getFirst throws when nothing matches, so an unknown acronym ends up as null.
            return (Product) q.getFirst();
        } catch (Exception e) {

        }
        return null;
    }


    public static Control getControl(String id) {
        try {
            ParseQuery q = ParseQuery.getQuery(Control.class);
            q.fromPin(Control.class.getSimpleName());
            q.whereEqualTo("isDeleted", false);
            // Fetches by object id; a missing id, or one whose control is marked deleted, throws
            // and yields null.
            return (Control) q.get(id);
        } catch (Exception e) {
        }

        return null;
    }

    public static int countControls() {
        // A null type leaves the type filter off, counting every non-deleted control of the
        // location.
        return countControlsOfType(null);
    }

    public static int countControlsOfType(String type) {
        try {
            ParseQuery q = ParseQuery.getQuery(Control.class);
            q.fromPin(Control.class.getSimpleName());
            q.whereEqualTo("isDeleted", false);
            Location2 loc = getCurrentLocation();
            if (loc.has("share")) {
                loc = loc.getParentLocation();
            }

            q.whereEqualTo("location", loc);

            // An empty type is treated like null; any failure, including no current location,
            // gives 0.
            if (type != null && !type.isEmpty()) {
                q.whereEqualTo("type", type);
            }

            return q.count();
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Matches the localId field, the key group entries use for a control that has one; no match
     * gives null.
     */
    public static Control getControlByLocalId(String id) {
        try {
            ParseQuery q = ParseQuery.getQuery(Control.class);
            q.fromPin(Control.class.getSimpleName());
            q.whereEqualTo("isDeleted", false);
            q.whereEqualTo("localId", id);
            return (Control) q.getFirst();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * returns the controls of the current location.
     * <p>
     * the type is used for filtering unless it is null, empty or "Unknown".
     */
    public static List<Control> getControls(String type) {
        try {
            ParseQuery q = ParseQuery.getQuery(Control.class);
            q.setLimit(-1);
            q.fromPin(Control.class.getSimpleName());
            q.whereEqualTo("isDeleted", false);
            Location2 loc = getCurrentLocation();
            if (loc.has("share")) {
                loc = loc.getParentLocation();
            }

            q.whereEqualTo("location", loc);

            if (type == null || type.isEmpty() || type.equals("Unknown")) {
                // no type filter
            } else {
                q.whereEqualTo("type", type);
            }

            return q.find();
        } catch (Exception e) {
        }
        return new ArrayList<Control>();
    }

    /**
     * returns the current location of the user; for a shared location
     * the original location is returned if it can be fetched locally.
     */
    public static Location2 getCurrentLocation() {
        // Values other than a Location2, including a missing field, fall through to null.
        Object o = ParseUser.getCurrentUser().get("currentLocation");
        if (o instanceof Location2) {
            Location2 l = (Location2) o;
            if (l != null && l.has("share")) {
                // when the location is a share we return the original location
                ParseObject s = l.getShare();
                try {
                    // A failed share fetch is only logged; the parent location is still tried.
                    s.fetchFromLocalDatastore();
                } catch (Exception e) {
                    Logger.e(e, "Failed to fetch share");
                }
                Location2 l2 = l.getParentLocation();
                try {
                    l2.fetchFromLocalDatastore();
                    return l2;
                } catch (Exception e) {
                    Logger.e(e, "Failed to fetch original location " + l.getParentLocation().getObjectId());
                    // If the parent cannot be loaded from the local datastore the shared location
                    // itself is returned, which is why callers check for a share again.
                    return l;
                }
            } else {
                // other than that, we return the location as is
                return l;
            }
        }

        return null;
    }

    public static int countGroupsContaining(Control c) {
        return getGroupsContaining(c).size();
    }

    public static List<Group> getGroupsContaining(Control c) {
        List<Group> groups = new ArrayList<>();
        try {
            ParseQuery q = ParseQuery.getQuery(Group.class);
            q.setLimit(-1);
            q.fromPin(Group.class.getSimpleName());
            q.whereEqualTo("isDeleted", false);
            Location2 loc = getCurrentLocation();
            if (loc.has("share")) {
                loc = loc.getParentLocation();
            }
            q.whereEqualTo("location", loc);
            List<Group> allGroups = q.find();

            for (Group g : allGroups) {
                JSONObject entries = g.getControls();

                // Entries are keyed by localId when the control has one and by objectId otherwise,
                // the same two kinds of key getControlsInGroup resolves.
                if (c.has("localId")) {
                    if (entries.has(c.getString("localId"))) {
                        groups.add(g);
                    }
                } else {
                    if (entries.has(c.getObjectId())) {
                        groups.add(g);
                    }
                }
            }
        } catch (Exception e) {
            // On failure the groups matched so far are returned, possibly none.
            Logger.e(e, "Failed to list groups containing control");
        }

        return groups;
    }

    public static int countGroupEntries(Group g) {
        JSONObject entries = g.getControls();
        // Counts entry keys, including ones whose control no longer exists locally.
        return entries.length();
    }

    public static List<Control> getControlsInGroup(Group g) {
        JSONObject entries = g.getControls();
        List<Control> controls = new ArrayList<Control>();

        for (Iterator<String> iter = entries.keys(); iter.hasNext(); ) {
            String id = iter.next();
            Control c = null;

            if (id.length() == 10) {
                // 10 characters: looked up as object id
                c = getControl(id);
            } else {
                // otherwise looked up as local id
                c = getControlByLocalId(id);
            }

            // Keys whose control is missing or deleted are dropped, so the list can be shorter
            // than countGroupEntries.
            if (c != null) {
                controls.add(c);
            }
        }

        return controls;
    }

    /**
     * Counts scenes when isScene is true and plain groups when false, within the resolved
     * location.
     */
    public static int countScenes(boolean isScene) {
        try {
            ParseQuery q = ParseQuery.getQuery(Group.class);
            q.fromPin(Group.class.getSimpleName());
            q.whereEqualTo("isDeleted", false);
            Location2 loc = getCurrentLocation();
            if (loc.has("share")) {
                loc = loc.getParentLocation();
            }
            q.whereEqualTo("location", loc);
            q.whereEqualTo("isScene", isScene);
            return q.count();
        } catch (Exception e) {
        }

        return 0;
    }

    public static List<Group> getGroups(int groupLevel, String type) {
        try {
            ParseQuery q = ParseQuery.getQuery(Group.class);
            q.setLimit(-1);
            q.fromPin(Group.class.getSimpleName());
            q.whereEqualTo("isDeleted", false);
            Location2 loc = getCurrentLocation();
            if (loc.has("share")) {
                loc = loc.getParentLocation();
            }
            q.whereEqualTo("location", loc);

            // Level 2 keeps only scenes, level 1 only non-scenes, and any other level keeps both.
            if (groupLevel == 2) {
                q.whereEqualTo("isScene", true);
            } else if (groupLevel == 1) {
                q.whereEqualTo("isScene", false);
            }

            if (type == null || type.isEmpty() || type.equals("Unknown")) {
                // no type filter
            } else {
                q.whereEqualTo("type", type);
            }

            return q.find();
        } catch (Exception e) {
        }
        return new ArrayList<Group>();
    }

    /**
     * returns all locations owned by the current user
     */
    public static List<Location2> getLocations() {
        try {
            ParseQuery q = ParseQuery.getQuery(Location2.class);
            q.whereEqualTo("isDeleted", false);
            // Unlike the other queries this filters by owner rather than by current location, so
            // locations owned by another user are left out.
            q.whereEqualTo("owner", ParseUser.getCurrentUser());
            q.setLimit(-1);
            q.fromPin(Location2.class.getSimpleName());
            return q.find();
        } catch (Exception e) {

        }
        return new ArrayList<Location2>();
    }

    /**
     * returns a control name that is unique in the current location
     */
    public static String uniqueControlName(String displayName, int index) {
        // Example: Lamp with index 1 tries Lamp 1; if a non-deleted control in the location has
        // that name it recurses with 2, and so on until a name is free.
        String candidate = displayName + " " + index;

        try {
            ParseQuery q = ParseQuery.getQuery(Control.class);
            q.fromPin(Control.class.getSimpleName());
            q.whereEqualTo("isDeleted", false);
            Location2 loc = getCurrentLocation();
            if (loc.has("share")) {
                loc = loc.getParentLocation();
            }
            q.whereEqualTo("location", loc);
            q.whereEqualTo("name", candidate);

            if (q.count() > 0) {
                // already exists, generate another one
                return uniqueControlName(displayName, index + 1);
            } else {
                // return the name as is
                return candidate;
            }
        } catch (Exception e) {
        }

        // If the query fails, the last candidate is returned without a uniqueness check.
        return candidate;
    }

    public static String uniqueGroupName(String displayName, boolean isScene, int index) {
        // Index 0 gives the bare name, so clashes go Living, then Living 1, then Living 2; the
        // check spans every non-deleted group of the location, scenes and groups alike.
        String candidate = displayName;
        if (index > 0) {
            candidate += " " + index;
        }
        try {
            ParseQuery q = ParseQuery.getQuery(Group.class);
            q.fromPin(Group.class.getSimpleName());
            q.whereEqualTo("isDeleted", false);
            Location2 loc = getCurrentLocation();
            if (loc.has("share")) {
                loc = loc.getParentLocation();
            }
            q.whereEqualTo("location", loc);
            q.whereEqualTo("name", candidate);

            if (q.count() > 0) {
                return uniqueGroupName(displayName, isScene, index + 1);
            } else {
                return candidate;
            }
        } catch (Exception e) {
        }

        return candidate;
    }

    public static String getNormalRid() {
        // If rids or its normal entry is absent, the exception lands in the catch and an empty
        // string is returned.
        JSONObject rids = ParseUser.getCurrentUser().getJSONObject("rids");
        try {
            return rids.getString("normal");
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * indicates if the current location needs to be setup before it
     * can be used for lighting control.
     * <p/>
     * if a network is connected and the current location exists,
     * it checks if remote access = false; otherwise setup is needed.
     */
    public static boolean needsSetup(Context ctx) {
        // Without a network or without a current location setup is always reported as needed;
        // otherwise the result is the inverse of the remote access flag stored under the
        // location's local id.
        if (AppUtils.isNetworkConnected(ctx)) {
            Location2 loc = getCurrentLocation();
            if (loc != null && loc.has("share")) {
                loc = loc.getParentLocation();
            }

            if (loc != null) {
                String locId = loc.getLocalId();
                AppPreferences config = new AppPreferences(ctx);
                return !config.isRemoteAccess(locId);
            }

            return true;
        }
        return true;
    }

    public static void setCurrentLocation(Location2 l) {
        ParseUser u = ParseUser.getCurrentUser();
        // put changes the current user object at once, so getCurrentLocation sees the new value
        // before the queued save reaches the server.
        u.put("currentLocation", l);
        u.saveEventually();
    }

}
