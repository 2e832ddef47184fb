// Stand-in for com.google.android.gms.maps.CameraUpdateFactory of Google Maps (play-services-maps):
// computes camera moves on a Web Mercator map whose world is 256 dp wide at zoom 0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final double WORLD_DP = 256.0;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((current, w, h, density) -> CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((current, w, h, density) -> CameraPosition.fromLatLngZoom(latLng, current.zoom));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate((current, w, h, density) -> CameraPosition.fromLatLngZoom(current.target, current.zoom + 1f));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate((current, w, h, density) -> CameraPosition.fromLatLngZoom(current.target, current.zoom - 1f));
    }

    /**
     * Centres the camera on the bounds and picks the largest zoom at which they fit in the map,
     * less padding pixels on every side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, w, h, density) -> {
            double west = bounds.southwest.longitude;
            double lngSpan = bounds.northeast.longitude - west;
            if (lngSpan < 0) {
                lngSpan += 360.0;
            }
            double ySouth = mercatorY(bounds.southwest.latitude);
            double yNorth = mercatorY(bounds.northeast.latitude);
            // Fractions of the world's width and height the bounds take up.
            double fractionX = lngSpan / 360.0;
            double fractionY = (yNorth - ySouth) / (2 * Math.PI);
            double widthDp = (w - 2.0 * padding) / density;
            double heightDp = (h - 2.0 * padding) / density;
            double zoom = Math.min(log2(widthDp / WORLD_DP / fractionX), log2(heightDp / WORLD_DP / fractionY));
            LatLng centre = new LatLng(latitude((ySouth + yNorth) / 2), west + lngSpan / 2);
            return CameraPosition.fromLatLngZoom(centre, (float) zoom);
        });
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double latitude(double mercatorY) {
        return Math.toDegrees(2 * Math.atan(Math.exp(mercatorY)) - Math.PI / 2);
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
