package net.milafen.helper

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * Location helper of the monitor screen. It is built while the fragment has no activity yet, so the
 * constructor does not touch the context.
 */
class GPSTracker(context: Context?) {

    companion object {
        /**
         * True when the app holds a location permission (fine or coarse). Without a context nothing can be
         * granted, so the caller asks for it.
         */
        @JvmStatic
        fun checkPermission(context: Context?): Boolean {
            if (context == null) return false
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
    }
}
