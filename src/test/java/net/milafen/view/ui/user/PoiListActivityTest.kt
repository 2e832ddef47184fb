/*
 * Robolectric tests of the Points of Interest list reached from the User tab and of
 * MapsPoiActivity, which shows one POI on a map. The first test opens the list, checks one row,
 * then taps it and checks the marker, its info window, the camera and the address. Both the row's
 * icon and the marker's icon are checked against one pixel of the image fetched straight from the
 * server at the same path with served. The second test starts the map screen directly with built
 * extras, under the NoAddress geocoder shadow, once with an icon that loads and once with a
 * failing one.
 */
package net.milafen.view.ui.user

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.location.Address
import android.location.Geocoder
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import net.milafen.AppTest
import net.milafen.R
import net.milafen.Streets
import net.milafen.click
import net.milafen.view.ui.user.map.MapsPoiActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.net.Proxy
import java.net.URL

class PoiListActivityTest : AppTest() {

    /** The image the stand-in server serves at [path]. */
    private fun served(path: String): Bitmap =
        URL("http://127.0.0.1$path").openConnection(Proxy.NO_PROXY).getInputStream().use { BitmapFactory.decodeStream(it) }

    @Test
    fun poisAreListedAndOneOpensOnTheMap() {
        userTab("user@fleet-tracker.example", "user123").click("Points of Interest")
        val list = openNext<PoiListActivity>()
        val rows = list.findViewById<RecyclerView>(R.id.rvMains)
        // Waits until at least one row has been laid out, since the list fills in asynchronously.
        waitUntil("the account's POIs") { rows.childCount > 0 }
        assertEquals(1, rows.adapter!!.itemCount)
        val row = rows.getChildAt(0)
        assertEquals("Workshop", row.findViewById<TextView>(R.id.name).text.toString())
        assertEquals("Car service", row.findViewById<TextView>(R.id.description).text.toString())
        // The time field holds the coordinates as JSON text, with lat and lng as four-decimal
        // strings.
        val at = JSONObject(row.findViewById<TextView>(R.id.time).text.toString())
        assertEquals("-6.2600", at.getString("lat"))
        assertEquals("106.8150", at.getString("lng"))
        val served = served("/images/map_icons/3.png")
        val icon = served.getPixel(0, 0)
        val image = row.findViewById<ImageView>(R.id.icon)
        // The loaded icon's pixel at (1,1) must match the served image's pixel at (0,0), so the
        // check relies on those two pixels having the same colour.
        waitUntil("POI icon") { (image.drawable as? BitmapDrawable)?.bitmap?.getPixel(1, 1) == icon }

        row.performClick()
        val map = openNext<MapsPoiActivity>("POI map")
        var googleMap: GoogleMap? = null
        (map.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { googleMap = it }
        waitUntil("map and its marker") { googleMap?.markers?.isNotEmpty() == true }
        val marker = googleMap!!.markers.single()
        assertEquals(-6.26, marker.position.latitude, 1e-9)
        assertEquals(106.815, marker.position.longitude, 1e-9)
        assertEquals(icon, marker.icon.bitmap.getPixel(0, 0))
        // The marker icon is twice the width of the served image.
        assertEquals(served.width * 2, marker.icon.bitmap.width)
        assertEquals(16f, googleMap!!.cameraPosition.zoom)
        val window = googleMap!!.openInfoWindow!!
        assertEquals("Workshop", window.findViewById<TextView>(R.id.poi_name).text.toString())
        assertEquals("Car service", window.findViewById<TextView>(R.id.poi_address).text.toString())
        assertEquals(Streets.street(-6.26, 106.815), map.findViewById<TextView>(R.id.tvAddress).text.toString())
        assertEquals("Workshop", map.findViewById<Toolbar>(R.id.toolbar).title)
    }

    /** The platform's geocoder where it finds no address (open sea, a remote area): an empty list. */
    @Implements(Geocoder::class)
    class NoAddress {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = emptyList()
    }

    @Test
    @Config(shadows = [NoAddress::class])
    fun aPoiWithoutAddressOrIconStillOpens() {
        // Builds the intent the list would send, with coordinate as JSON holding string values;
        // only the icon number differs between the two screens.
        fun poi(icon: Int) = Intent(app, MapsPoiActivity::class.java).putExtra("name", "Buoy").putExtra("description", "")
            .putExtra("coordinate", """{"lat":"-5.9000","lng":"106.5000"}""")
            .putExtra("icon", "https://fleet.example/images/map_icons/$icon.png")
        // Guards against the map callback not having run yet.
        fun GoogleMap?.hasMarker() = this?.markers?.isNotEmpty() == true
        // no address there: the marker and its window show, the address line stays empty
        var map = open<MapsPoiActivity>(poi(8))
        var googleMap: GoogleMap? = null
        (map.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { googleMap = it }
        waitUntil("marker") { googleMap.hasMarker() }
        assertEquals("Buoy", googleMap!!.openInfoWindow!!.findViewById<TextView>(R.id.poi_name).text.toString())
        assertEquals("", map.findViewById<TextView>(R.id.tvAddress).text.toString())

        // an icon that does not load: the screen opens, its marker with the map's default icon
        failing("/images/map_icons/9.png")
        map = open(poi(9))
        // Cleared so the wait below sees the new screen's map and not the first one.
        googleMap = null
        (map.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { googleMap = it }
        waitUntil("marker") { googleMap.hasMarker() }
        assertEquals("Buoy", googleMap!!.openInfoWindow!!.findViewById<TextView>(R.id.poi_name).text.toString())
    }
}
