/*
 * Follows a manager from Truck 2's hub to its geofence list and into the map of the first
 * geofence. It checks the list's three names and the first row's type. On the map it checks the
 * drawn polygon's corners and colours, and that the camera fits that polygon. After one second of
 * main-looper time it checks that Truck 2's marker appears with its info window open. The
 * GoogleMap comes from getMapAsync and is held in a local variable, so every later check reads the
 * same map instance.
 */
package net.milafen.view.ui.device.geofence

import android.graphics.Color
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import net.milafen.AppTest
import net.milafen.R
import net.milafen.click
import net.milafen.view.ui.device.map.GeofenceMapActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class GeofenceListActivityTest : AppTest() {

    @Test
    fun geofencesListedAndDrawnWithTheDevice() {
        openDeviceDetail("manager@fleet-tracker.example", "manager123", "Truck 2").click("Geofences")
        val geofences = openNext<GeofenceListActivity>("geofences")
        val list = geofences.findViewById<RecyclerView>(R.id.rvMains)
        // The list loads asynchronously; waiting for exactly three children also rules out extra
        // rows.
        waitUntil("geofences") { list.childCount == 3 }
        assertEquals(listOf("Office", "Warehouse Area", "Demo Zone"), (0 until 3).map { list.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() })
        assertEquals("Type : polygon", list.getChildAt(0).findViewById<TextView>(R.id.description).text.toString())

        started()
        // Row 0 is "Office", so the map opened below must be titled with that name.
        list.getChildAt(0).performClick()
        val map = openNext<GeofenceMapActivity>("geofence map")
        assertEquals("Office", map.supportActionBar!!.title)
        var google: GoogleMap? = null
        (map.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { google = it }
        // getMapAsync hands the map over through a callback, so the test waits until it has run.
        waitUntil("map") { google != null }
        val polygon = google!!.polygons.single()
        // The corners are compared in drawing order: two latitudes (-6.172, -6.179) by two
        // longitudes (106.823, 106.831).
        assertEquals(listOf(-6.172 to 106.823, -6.172 to 106.831, -6.179 to 106.831, -6.179 to 106.823), polygon.points.map { it.latitude to it.longitude })
        assertEquals(0x7F4AA2E5, polygon.fillColor)
        assertEquals(Color.rgb(51, 51, 255), polygon.strokeColor)
        // the camera fits the polygon once the map has loaded
        val camera = google!!.cameraPosition
        // The target is the middle of the corners: (-6.172 + -6.179) / 2 = -6.1755 and (106.823 +
        // 106.831) / 2 = 106.827, each within 0.0001.
        assertEquals(-6.1755, camera.target.latitude, 0.0001)
        assertEquals(106.827, camera.target.longitude, 0.0001)
        assertTrue(camera.zoom > 14)

        // a second later the device's marker shows with its info window open
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitUntil("device marker") { google!!.markers.isNotEmpty() }
        val marker = google!!.markers.single()
        assertEquals("Truck 2", marker.title)
        // The marker must be the one whose info window is open, and that window's views show the
        // device name and a timestamp in the same format as elsewhere.
        assertEquals(marker, google!!.infoWindowMarker)
        val window = google!!.openInfoWindow!!
        assertEquals("Truck 2", window.findViewById<TextView>(R.id.alert_name).text.toString())
        assertTrue(window.findViewById<TextView>(R.id.alert_time).text.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        // where Truck 2 stands on its route
        assertTrue(marker.position.latitude in -6.18..-6.12 && marker.position.longitude in 106.81..106.85)
    }
}
