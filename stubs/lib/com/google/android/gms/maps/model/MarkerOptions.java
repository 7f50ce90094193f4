// Stand-in for Google Maps MarkerOptions (play-services-maps; a(String) is the obfuscated title
// setter the app calls), which no registry serves.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private String title;
    private LatLng position;

    /** Sets the marker's title. */
    public MarkerOptions a(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
