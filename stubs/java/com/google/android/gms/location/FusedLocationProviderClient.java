// Stand-in for Google Play services location com.google.android.gms.location.FusedLocationProviderClient, served by android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context context;
    private final Map<LocationCallback, List<ProviderListener>> registrations = new IdentityHashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Registers one LocationManager listener per existing GPS/network provider, with minTime the
     * request's interval. Each fix reaches the callback as a one-element LocationResult on the
     * looper (null: the calling thread's looper, else the main looper). A callback already
     * registered is replaced. Throws SecurityException without a location permission.
     */
    public synchronized void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        // Play services returns a Task from this method and from removeLocationUpdates; this stub
        // returns nothing and reports a failure by throwing.
        if (request == null || callback == null) {
            throw new IllegalArgumentException("request and callback must not be null");
        }
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        removeLocationUpdates(callback);
        LocationManager manager = locationManager();
        List<ProviderListener> listeners = new ArrayList<>();
        registrations.put(callback, listeners);
        try {
            List<String> existing = manager.getAllProviders();
            for (String provider : PROVIDERS) {
                if (existing.contains(provider)) {
                    ProviderListener listener = new ProviderListener(callback);
                    listeners.add(listener);
                    // Only the interval reaches LocationManager, and the request's priority and
                    // fastest interval are ignored, unlike Play services, which uses them; each
                    // provider also reports on its own, so one callback can get fixes from both
                    // GPS and network.
                    manager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, looper);
                }
            }
        } catch (RuntimeException e) {
            removeLocationUpdates(callback);
            throw e;
        }
    }

    /** Stops every provider listener registered for the callback; fixes already queued are dropped. */
    public synchronized void removeLocationUpdates(LocationCallback callback) {
        List<ProviderListener> listeners = registrations.remove(callback);
        if (listeners == null) {
            return;
        }
        LocationManager manager = locationManager();
        for (ProviderListener listener : listeners) {
            listener.active = false;
            manager.removeUpdates(listener);
        }
    }

    private static final class ProviderListener implements LocationListener {
        final LocationCallback callback;
        volatile boolean active = true;

        ProviderListener(LocationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (active) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
