/*
 * Refreshes the local datastore from the server: each step fetches one kind of object, removes the
 * old pin of that class name and pins the fresh list, which the local queries read. synchronizeAll
 * runs categories, then locations, then shares, controls and groups for those locations, then the
 * user, and finally broadcasts a completion action whether or not steps failed. Every method is
 * synchronized on the instance, so overlapping calls on one synchronizer run one after another,
 * and the locationsFetched flag set by synchronizeLocations gates the location-dependent steps.
 */
package com.weltavan.lighting.data;

import android.content.Context;
import android.content.Intent;

import com.orhanobut.logger.Logger;

import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.model.Product;
import com.weltavan.lighting.model.Share;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class ParseSynchronizer {
    private Context context;
    /**
     * Reset and set only by synchronizeLocations; read by synchronizeAll right after that call.
     */
    private boolean locationsFetched;

    public ParseSynchronizer(Context ctx) {
        this.context = ctx;
    }

    public synchronized void synchronizeAll() {
        // sync categories
        synchronizeCategories();

        // sync locations
        List<Location2> locs = synchronizeLocations();

        // sync shares for each location
        List<Share> shares = new ArrayList<Share>();
        for (Location2 l : locs) {
            if (l.has("share")) {
                Share s = l.getShare();
                // Several locations can point to one share, so each share is collected once before
                // the batch fetch.
                if (!shares.contains(s))
                    shares.add(s);
            }
        }
        // When the location fetch failed the list may be partial or empty, and skipping these
        // steps keeps their existing pins instead of replacing them from that list.
        if (locationsFetched)
            synchronizeShares(shares);

        // sync controls for each location
        if (locationsFetched)
            synchronizeControls(locs);

        // sync groups for each location
        if (locationsFetched)
            synchronizeGroups(locs);

        // sync user object
        synchronizeUser();

        final Intent intent = new Intent();
        intent.setAction("com.weltavan.c2me.ACTION_SYNCHRONIZATION_DONE");
        // Sent even when steps failed, since failures are only logged.
        context.sendBroadcast(intent);
    }

    public synchronized void synchronizeCategories() {
        Logger.d("Start to synchronize categories");
        try {
            List<Product> categories = ParseRepository.fetchAllHubs();
            // The fetch runs first, so a failed fetch leaves the old pin untouched; a failure
            // after unpinAll can leave the pin empty.
            Product.unpinAll(Product.class.getSimpleName());
            Product.pinAll(Product.class.getSimpleName(), categories);
            Logger.d("Synchronization completed for " + categories.size() + " categories");
        } catch (Exception e) {
            Logger.e(e, "Failed to synchronize categories");
        }
    }

    public synchronized void synchronizeControls(List<Location2> locations) {
        Logger.d("Start to synchronize controls");
        try {
            List<Control> controls = ParseRepository.fetchDevicesForLocations(locations);
            Control.unpinAll(Control.class.getSimpleName());
            Control.pinAll(Control.class.getSimpleName(), controls);
            Logger.d("Synchronization completed for " + controls.size() + " controls");
        } catch (Exception e) {
            Logger.e(e, "Failed to synchronize controls");
        }
    }

    public synchronized void synchronizeGroups(List<Location2> locations) {
        Logger.d("Start to synchronize groups");
        try {
            List<Group> groups = ParseRepository.fetchControllersForLocations(locations);
            Group.unpinAll(Group.class.getSimpleName());
            Group.pinAll(Group.class.getSimpleName(), groups);
            Logger.d("Synchronization completed for " + groups.size() + " groups");
        } catch (Exception e) {
            Logger.e(e, "Failed to synchronize groups");
        }
    }

    /**
     * On failure this returns whatever was added before the exception, possibly an empty list, and
     * leaves locationsFetched false, so synchronizeAll skips the steps that depend on that list.
     */
    public synchronized List<Location2> synchronizeLocations() {
        List<Location2> locations = new ArrayList<Location2>();
        locationsFetched = false;
        Logger.d("Start to synchronize locations");

        try {
            locations.addAll(ParseRepository.fetchAllLocations());
            Location2.fetchAll(locations);
            // Set before pinning, so a pin failure still lets the dependent steps run on the
            // fetched list.
            locationsFetched = true;

            Location2.unpinAll(Location2.class.getSimpleName());
            Location2.pinAll(Location2.class.getSimpleName(), locations);

            Logger.d("Synchronization completed for " + locations.size() + " locations");
        } catch (Exception e) {
            Logger.e(e, "Failed to synchronize locations");
        }

        return locations;
    }

    public synchronized void synchronizeShares(List<Share> shares) {
        Logger.d("Start to synchronize shares");

        try {
            ParseObject.fetchAll(shares);

            // With no shared locations the list is empty, and unpinning then drops every
            // previously pinned share.
            Share.unpinAll(Share.class.getSimpleName());
            Share.pinAll(Share.class.getSimpleName(), shares);

            Logger.d("Synchronization completed for " + shares.size() + " shares");
        } catch (Exception e) {
            Logger.e(e, "Failed to synchronize shares");
        }
    }

    public synchronized void synchronizeUser() {
        Logger.d("Start to synchronize user");

        try {
            ParseUser u = ParseUser.getCurrentUser();
            // Refreshes the current user from the server, including fields such as currentLocation
            // that the local queries read.
            u.fetch();
            Logger.d("User synchronized.");
        } catch (Exception e) {
            Logger.e(e, "Failed to synchronize user");
        }
    }

}
