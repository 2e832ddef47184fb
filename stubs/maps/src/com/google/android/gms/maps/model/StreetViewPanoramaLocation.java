// Stand-in for com.google.android.gms.maps.model.StreetViewPanoramaLocation of Google Maps
// (play-services-maps): where the Street View panorama shown is.
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLocation {
    public final LatLng position;

    public StreetViewPanoramaLocation(LatLng position) {
        this.position = position;
    }
}
