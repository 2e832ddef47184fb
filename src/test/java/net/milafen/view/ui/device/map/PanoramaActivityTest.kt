/*
 * Opens Street View from the Monitor tab of the main screen and checks that the panorama is placed
 * at the selected device's spot. The street name the Monitor tab shows is compared with
 * Streets.street of the panorama's position. The panorama is obtained through
 * getStreetViewPanoramaAsync, which only delivers after the main looper is idled.
 */
package net.milafen.view.ui.device.map

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.StreetViewPanorama
import com.google.android.gms.maps.StreetViewPanoramaView
import com.google.android.material.appbar.MaterialToolbar
import net.milafen.AppTest
import net.milafen.R
import net.milafen.Streets
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PanoramaActivityTest : AppTest() {

    @Test
    fun streetViewFromTheMonitorTab() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = login("driver@fleet-tracker.example", "driver123")
        // the selected device's place, as the Monitor tab names it
        val address = main.findViewById<TextView>(R.id.tvAddress)
        // The address is filled in asynchronously; it must be present before Street View is
        // opened, so the panorama has the device's place.
        waitUntil("device address") { address.text.isNotEmpty() }
        main.findViewById<View>(R.id.btnPanorama).performClick()
        val panorama = openNext<PanoramaActivity>("street view")

        var shown: StreetViewPanorama? = null
        panorama.findViewById<StreetViewPanoramaView>(R.id.streetviewpanorama).getStreetViewPanoramaAsync { shown = it }
        shadowOf(Looper.getMainLooper()).idle()
        // Both sides go through Streets.street, so the panorama must sit on the same street the
        // Monitor tab named.
        assertEquals(address.text.toString(), Streets.street(shown!!.location.position))
        assertEquals(View.GONE, panorama.findViewById<View>(R.id.screen_popup_warning).visibility)
        assertEquals("Street View", panorama.findViewById<MaterialToolbar>(R.id.toolbar).title.toString())
    }
}
