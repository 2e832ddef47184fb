package net.milafen

import android.location.Address
import android.location.Geocoder
import com.google.android.gms.maps.model.LatLng
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

/**
 * The tests' fixture for the platform's geocoder, which has no backend here (Robolectric's own answers per instance,
 * and the app makes a new one for each lookup): the address line names the position asked for. Registered for every
 * test in robolectric.properties.
 */
@Implements(Geocoder::class)
class Streets {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(Locale.ROOT).apply { setAddressLine(0, street(latitude, longitude)) })

    companion object {
        fun street(lat: Double, lng: Double): String = String.format(Locale.ROOT, "Jl. %.5f, %.5f", lat, lng)
        fun street(at: LatLng) = street(at.latitude, at.longitude)
    }
}
