// Stand-in for com.google.android.gms.maps.model.PolygonOptions of Google Maps
// (play-services-maps): what GoogleMap.addPolygon draws.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int fillColor = 0x00000000;
    private int strokeColor = 0xff000000;

    public PolygonOptions() {
    }

    public PolygonOptions add(LatLng... points) {
        Collections.addAll(this.points, points);
        return this;
    }

    /** ARGB colour. */
    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    /** ARGB colour. */
    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }
}
