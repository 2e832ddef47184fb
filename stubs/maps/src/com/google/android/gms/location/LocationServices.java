// Stand-in for com.google.android.gms.location.LocationServices of Google Play services location
// (play-services-location), which needs Google Play services.
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
