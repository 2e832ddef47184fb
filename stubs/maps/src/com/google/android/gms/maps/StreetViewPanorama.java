// Stand-in for com.google.android.gms.maps.StreetViewPanorama of Google Maps (play-services-maps):
// shows a panorama at whatever position it is given.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {
    public interface OnStreetViewPanoramaChangeListener {
        /** location is null when no panorama was found. */
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private StreetViewPanoramaLocation location;
    private OnStreetViewPanoramaChangeListener changeListener;

    StreetViewPanorama() {
    }

    /** Moves to a panorama at the position; the change listener hears of it from the main thread. */
    public void setPosition(LatLng position) {
        final StreetViewPanoramaLocation now = new StreetViewPanoramaLocation(position);
        location = now;
        handler.post(() -> {
            if (changeListener != null) {
                changeListener.onStreetViewPanoramaChange(now);
            }
        });
    }

    /**
     * The position set last, or null. Not in the Maps SDK: Kotlin needs a getter to accept the
     * app's property form "panorama.position = latLng" (PanoramaActivity).
     */
    public LatLng getPosition() {
        return location == null ? null : location.position;
    }

    public StreetViewPanoramaLocation getLocation() {
        return location;
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }
}
