package com.weltavan.lighting.host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stands in for the geocoding service behind android.location.Geocoder, which a device asks over
 * the network. Robolectric's own ShadowGeocoder answers per Geocoder instance, and the app makes a
 * new Geocoder for each fix, so this one keeps an address book for all: {@link #addAddress} files
 * an address at its position, and getFromLocation answers with the filed addresses nearest the
 * asked position (within 100 m), nearest first. Use with
 * {@code @Config(shadows = AddressBookGeocoderShadow.class)}.
 */
@Implements(Geocoder.class)
public class AddressBookGeocoderShadow {

    private static final double REACH_METRES = 100;
    private static final List<Address> BOOK = new ArrayList<>();

    /** Files {@code address}, which must have a latitude and longitude. */
    public static void addAddress(Address address) {
        BOOK.add(address);
    }

    @Resetter
    public static void reset() {
        BOOK.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address a : BOOK) {
            if (distance(a, latitude, longitude) <= REACH_METRES) {
                found.add(a);
            }
        }
        found.sort(Comparator.comparingDouble(a -> distance(a, latitude, longitude)));
        return new ArrayList<>(found.subList(0, Math.min(maxResults, found.size())));
    }

    private static double distance(Address a, double latitude, double longitude) {
        float[] result = new float[1];
        Location.distanceBetween(a.getLatitude(), a.getLongitude(), latitude, longitude, result);
        return result[0];
    }
}
