/*
 * Wraps the Parse backend for sign-up, log-in, log-out and password changes and resets, and for
 * fetching and creating Product, Control, Gateway, Group, Location2 and Share records. Every call
 * runs synchronously on the calling thread, including the two background log-ins, which wait for
 * their tasks to finish. Each list fetch pairs a public method that loops over pages of 100 with a
 * private method that runs one skipped query. The owned-locations page lets query errors
 * propagate, while the other page methods turn any exception into an empty page. Several queries
 * and new records are tied to the current Parse user and to the location returned by
 * LightingQueries.getCurrentLocation().
 */
package com.weltavan.lighting.data;

import android.support.v4.app.Fragment;

import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.Gateway;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.model.Product;
import com.weltavan.lighting.model.Share;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ParseRepository {

    /**
     * Needs a logged-in current user: the password is set on that user and saved before returning,
     * and a failed save throws ParseException.
     */
    public static void changePassword(String newPassword) throws ParseException {
        ParseUser currentUser = ParseUser.getCurrentUser();
        currentUser.setPassword(newPassword);
        currentUser.save();
    }

    public static ParseUser logInWithFacebook(Fragment activity, List<String> permissions) throws InterruptedException {
        bolts.Task<ParseUser> task = ParseFacebookUtils.logInWithReadPermissionsInBackground(activity, permissions);
        // Blocking here turns the background log-in into a synchronous call that hands back the
        // task's result.
        task.waitForCompletion();
        return task.getResult();
    }

    public static List<Product> fetchAllHubs() {
        List<Product> allProducts = new ArrayList<Product>();
        List<Product> someProducts = new ArrayList<Product>();
        int skipPosition = 0;
        // Pages are fetched 100 at a time until one comes back shorter. For example, 230 records
        // take pages of 100, 100 and 30, while exactly 200 records need a third, empty query to
        // stop. A failed page comes back empty, which also ends the loop with whatever was
        // gathered so far.
        do {
            someProducts = fetchHubPage(skipPosition);
            allProducts.addAll(someProducts);
            skipPosition += 100;
        } while (someProducts.size() == 100);
        return allProducts;
    }

    private static List<Product> fetchHubPage(int skipPosition) {
        try {
            ParseQuery<Product> hubQuery = ParseQuery.getQuery(Product.class);
            //noinspection ConstantConditions
            if (skipPosition > 0) {
                // The skip is set only for later pages, so the first query starts at offset zero.
                hubQuery.setSkip(skipPosition);
            }
            return hubQuery.find();
        }
        catch(Exception e) {
            return new ArrayList<Product>();
        }
    }

    public static List<Control> fetchDevicesForLocations(List<Location2> locations) {
        List<Control> allControls = new ArrayList<Control>();
        List<Control> someControls = new ArrayList<Control>();
        int skipPosition = 0;
        do {
            someControls = fetchDevicePage(locations, skipPosition);
            allControls.addAll(someControls);
            skipPosition += 100;
        } while (someControls.size() == 100);
        return allControls;
    }

    private static List<Control> fetchDevicePage(List<Location2> locations, int skipPosition) {
        try {
            ParseQuery<Control> locationQuery = ParseQuery.getQuery(Control.class);
            // Deleted controls are excluded, and only controls whose location is in the given list
            // are kept.
            locationQuery.whereEqualTo("isDeleted", false);
            locationQuery.whereContainedIn("location", locations);
            //noinspection ConstantConditions
            if (skipPosition > 0) {
                locationQuery.setSkip(skipPosition);
            }
            return locationQuery.find();
        }
        catch(Exception e) {
            return new ArrayList<Control>();
        }
    }

    public static Control findDevice(String deviceId, String channel) {
        try {
            ParseQuery<Control> deviceQuery = ParseQuery.getQuery(Control.class);
            // Matches one channel of a device owned by the current user within the current
            // location. When nothing matches or the query throws, the caller gets null instead of
            // an exception.
            deviceQuery.whereEqualTo("owner", ParseUser.getCurrentUser());
            deviceQuery.whereEqualTo("isDeleted", false);
            deviceQuery.whereEqualTo("deviceId", deviceId);
            deviceQuery.whereEqualTo("channel", channel);
            deviceQuery.whereEqualTo("location", LightingQueries.getCurrentLocation());
            return deviceQuery.getFirst();
        }
        catch(Exception e) {
            return null;
        }
    }

    public static List<Gateway> fetchGatewaysForLocation(Location2 location) {
        List<Gateway> allControllers = new ArrayList<Gateway>();
        List<Gateway> someControllers = new ArrayList<Gateway>();
        int skipPosition = 0;
        do {
            someControllers = fetchGatewayPage(location, skipPosition);
            allControllers.addAll(someControllers);
            skipPosition += 100;
        } while (someControllers.size() == 100);
        return allControllers;
    }

    private static List<Gateway> fetchGatewayPage(Location2 location, int skipPosition) {
        try {
            ParseQuery<Gateway> gatewayQuery = ParseQuery.getQuery(Gateway.class);
            gatewayQuery.whereEqualTo("isDeleted", false);
            // Unlike the device and controller pages, this page filters on a single location
            // rather than a list.
            gatewayQuery.whereEqualTo("location", location);
            //noinspection ConstantConditions
            if (skipPosition > 0) {
                gatewayQuery.setSkip(skipPosition);
            }
            return gatewayQuery.find();
        }
        catch(Exception e) {
            return new ArrayList<Gateway>();
        }
    }

    public static List<Group> fetchControllersForLocations(List<Location2> locations) {
        List<Group> allControllers = new ArrayList<Group>();
        List<Group> someControllers = new ArrayList<Group>();
        int skipPosition = 0;
        do {
            someControllers = fetchControllerPage(locations, skipPosition);
            allControllers.addAll(someControllers);
            skipPosition += 100;
        } while (someControllers.size() == 100);
        return allControllers;
    }

    private static List<Group> fetchControllerPage(List<Location2> locations, int skipPosition) {
        try {
            ParseQuery<Group> controllerQuery = ParseQuery.getQuery(Group.class);
            controllerQuery.whereEqualTo("isDeleted", false);
            controllerQuery.whereContainedIn("location", locations);
            //noinspection ConstantConditions
            if (skipPosition > 0) {
                controllerQuery.setSkip(skipPosition);
            }
            return controllerQuery.find();
        }
        catch(Exception e) {
            return new ArrayList<Group>();
        }
    }

    /**
     * Returns the current user's owned locations. Shared locations are followed by the locations
     * they point to. A failed page throws, so a sync never takes an empty or partial list for
     * the whole.
     */
    public static List<Location2> fetchAllLocations() throws ParseException {
        List<Location2> allLocations = new ArrayList<Location2>();
        List<Location2> someLocations = new ArrayList<Location2>();

        int skipPosition = 0;
        do {
            someLocations = fetchOwnedLocationPage(skipPosition);
            allLocations.addAll(someLocations);
            skipPosition += 100;
        } while (someLocations.size() == 100);

        // Add the original locations behind shared ones, once each
        int locationCount = allLocations.size();
        // The bound is read before the loop, so parents appended below are not examined
        // themselves; only records loaded from the server are checked.
        for (int locationIndex = 0; locationIndex < locationCount; locationIndex++) {
            Location2 location = allLocations.get(locationIndex);
            if (location.has("share")) {
                // For a location made from a share, the parent is the location the share led to
                // (see createLocationFromShare), so that location is listed alongside the copy.
                Location2 sceneLocation = location.getParentLocation();
                if (allLocations.contains(sceneLocation) == false) {
                    allLocations.add(sceneLocation);
                }
            }
        }

        return allLocations;
    }

    /**
     * Returns one page of live locations owned by the current user, and throws when the query
     * fails.
     */
    private static List<Location2> fetchOwnedLocationPage(int skipPosition) throws ParseException {
        ParseQuery<Location2> ownedLocationQuery = ParseQuery.getQuery(Location2.class);
        ownedLocationQuery.whereEqualTo("isDeleted", false);
        ownedLocationQuery.whereEqualTo("owner", ParseUser.getCurrentUser());
        //noinspection ConstantConditions
        if (skipPosition > 0) {
            ownedLocationQuery.setSkip(skipPosition);
        }
        return ownedLocationQuery.find();
    }

    public static Share getScene(String sceneId) {
        Share scene = null;
        try {
            ParseQuery<Share> sceneQuery = ParseQuery.getQuery(Share.class);
            sceneQuery.whereEqualTo("isDeleted", false);
            // Including the location fetches the shared location with the share, so callers can
            // read it without a second query. Any failure, such as an unknown id, leaves the
            // result null.
            sceneQuery.include("location");
            scene = sceneQuery.get(sceneId);
        }
        catch(Exception e) {}
        return scene;
    }

    public static List<Location2> getChildLocations(Location2 parentLocation) {
        List<Location2> allLocations = new ArrayList<Location2>();
        List<Location2> someLocations = new ArrayList<Location2>();

        int skipPosition = 0;
        do {
            someLocations = getChildLocationPage(parentLocation, skipPosition);
            allLocations.addAll(someLocations);
            skipPosition += 100;
        } while (someLocations.size() == 100);

        return allLocations;
    }

    private static List<Location2> getChildLocationPage(Location2 parentLocation, int skipPosition) {
        try {
            ParseQuery<Location2> locationQuery = ParseQuery.getQuery(Location2.class);
            locationQuery.whereEqualTo("isDeleted", false);
            // Children are live locations whose location pointer is the given parent; their owner
            // and share are fetched with them.
            locationQuery.whereEqualTo("location", parentLocation);
            locationQuery.include("owner");
            locationQuery.include("share");
            //noinspection ConstantConditions
            if (skipPosition > 0) {
                locationQuery.setSkip(skipPosition);
            }
            return locationQuery.find();
        }
        catch(Exception e) {
            return new ArrayList<Location2>();
        }
    }

    public static ParseUser logInAnonymously() throws InterruptedException {
        // Waits for the anonymous log-in so the new user is returned directly.
        bolts.Task<ParseUser> task = ParseAnonymousUtils.logInInBackground();
        task.waitForCompletion();
        return task.getResult();
    }

    public static ParseUser logIn(String username, String password) throws ParseException {
        return ParseUser.logIn(username, password);
    }

    public static void logOut() {
        ParseUser.logOut();
    }

    public static Share createShare(Location2 location, int accessLevel, Date expiredAt) throws ParseException {
        Share share = new Share();
        share.setAccessLevel(accessLevel);
        share.setType(2);

        share.setName(location.getName());

        share.setOwner(ParseUser.getCurrentUser());
        share.setDeleted(false);
        // The share is stamped with the current time and carries the caller's expiry as given.
        share.setSharedAt(new Date());

        share.setExpiredAt(expiredAt);

        Location2 currentLocation = LightingQueries.getCurrentLocation();
        // When the current location is itself a copy made from a share, its parent is shared
        // instead, so sharing a copy passes on the location it was made from rather than the copy.
        share.setLocation(currentLocation.has("share") ? currentLocation.getParentLocation() : currentLocation);

        // The share is saved synchronously, so it has its server id once this returns.
        share.save();

        return share;
    }

    public static String nextSceneId() throws ParseException {
        HashMap<String, String> params = new HashMap<String, String>();
        // The cloud function's reply is cast to String, so a reply of another type throws
        // ClassCastException rather than ParseException.
        return (String) ParseCloud.callFunction("nextSceneId", params);
    }

    public static void requestPasswordReset(String email) throws ParseException {
        ParseUser.requestPasswordReset(email);
    }

    public static Location2 createLocationFromShare(Share share) throws ParseException {

        Location2 sharedLocation = share.getLocation();

        Location2 location = new Location2();
        location.setDeleted(false);
        location.setOwner(ParseUser.getCurrentUser());
        location.setName(sharedLocation.getName());
        // The parent starts as the shared location and is replaced below by that location's own
        // parent when it has one. For example, sharing location A gives a copy with parent A,
        // while sharing a location whose parent is P gives a copy with parent P.
        location.setParentLocation(sharedLocation);

        ParseGeoPoint geoPoint = sharedLocation.getGps();
        if (geoPoint != null) {
            // Coordinates are copied only when the shared location has them.
            location.setGps(geoPoint);
        }

        if (sharedLocation.getParentLocation() != null) {
            location.setParentLocation(sharedLocation.getParentLocation());
        }

        location.setShare(share);
        // The copy is saved first because its object id exists only after saving, and that id is
        // recorded on the share next.
        location.save();

        share.setLocationId(location.getObjectId());
        // Marks the share as claimed; LoadSharedLocationTask refuses a share that has a user.
        share.setUser(ParseUser.getCurrentUser());

        share.save();

        return location;
    }

    public static ParseUser signUp(String name, String email, String password, String country, String countryCode, String mobileNo) throws ParseException {

        // An existing current user is reused, so that object is the one signed up; otherwise a
        // fresh user is created. The email also serves as the username.
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser == null) {
            parseUser = new ParseUser();
        }
        parseUser.setUsername(email);
        parseUser.setPassword(password);
        parseUser.setEmail(email);

        parseUser.put("name", name);
        parseUser.put("country", country);
        parseUser.put("countryCode", countryCode);
        parseUser.put("mobileNo", mobileNo);

        // Signs up synchronously; any failure, such as a taken username, throws ParseException and
        // nothing is returned.
        parseUser.signUp();

        return parseUser;
    }
}
