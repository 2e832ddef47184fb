// Stand-in for com.google.android.gms.maps.StreetViewPanoramaView of Google Maps
// (play-services-maps): a FrameLayout holding a stand-in StreetViewPanorama.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class StreetViewPanoramaView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnStreetViewPanoramaReadyCallback> waiting = new ArrayList<>();
    private StreetViewPanorama panorama;

    public StreetViewPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The panorama exists from here on (the activity forwards its onCreate). */
    public void onCreate(Bundle savedInstanceState) {
        panorama = new StreetViewPanorama();
        deliver();
    }

    /** Nothing is drawn here, so there is nothing to start (the activity forwards its onResume). */
    public void onResume() {
    }

    /** Nothing is drawn here, so there is nothing to stop (the activity forwards its onPause). */
    public void onPause() {
    }

    /** The panorama is released (the activity forwards its onDestroy). */
    public void onDestroy() {
        panorama = null;
        waiting.clear();
    }

    /** The panorama keeps no state of its own here (the activity forwards its onSaveInstanceState). */
    public void onSaveInstanceState(Bundle outState) {
    }

    /** Calls back on the main thread with the panorama, posted once onCreate has run. */
    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        waiting.add(callback);
        deliver();
    }

    private void deliver() {
        if (panorama == null || waiting.isEmpty()) {
            return;
        }
        handler.post(() -> {
            while (!waiting.isEmpty()) {
                waiting.remove(0).onStreetViewPanoramaReady(panorama);
            }
        });
    }
}
