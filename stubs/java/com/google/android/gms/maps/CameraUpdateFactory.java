// Stand-in for Google Maps com.google.android.gms.maps.CameraUpdateFactory (newLatLngZoom only).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        if (latLng == null) {
            throw new NullPointerException("latLng must not be null");
        }
        // Works without map initialization, unlike Google Maps.
        return new CameraUpdate(latLng, zoom);
    }
}
