// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Google Maps
// (play-services-maps): the image of a marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The image this descriptor holds (for tests). */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
