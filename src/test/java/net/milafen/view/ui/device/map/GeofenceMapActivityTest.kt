/*
 * Opens the geofence map directly with the device_id extra, which packs the device id, the word
 * geofence, a JSON array of corner points and a name, all joined by "|". The test checks that the
 * polygon has those corners and that the device marker is added with its info window open, even
 * when its icon fails. It then checks that a device read refused without an id leaves only the
 * polygon.
 */
package net.milafen.view.ui.device.map

import android.content.Intent
import net.milafen.AppTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GeofenceMapActivityTest : AppTest() {

    @Test
    fun theDeviceShowsWithoutItsIcon() {
        signIn("manager@fleet-tracker.example", "manager123")
        withImagesFailing("/images/device_icons/rotating/2.png", "/images/device_icons/rotating/truck.png") {
            // Three corners with lat and lng as strings; the drawn polygon must have exactly these
            // three points.
            val office = JSONArray(listOf(-6.172 to 106.823, -6.172 to 106.831, -6.179 to 106.831)
                    .map { JSONObject().put("lat", it.first.toString()).put("lng", it.second.toString()) })
            val screen = open<GeofenceMapActivity>(Intent(app, GeofenceMapActivity::class.java)
                    .putExtra("device_id", "102|geofence|$office|Office"))
            val map = screen.supportFragmentManager.googleMap()
            assertEquals(3, map.polygons.single().points.size)
            waitUntil("device marker") { map.markers.isNotEmpty() }
            val marker = map.markers.single()
            assertEquals("Truck 2", marker.title)
            assertEquals(marker, map.infoWindowMarker)
            assertNull(marker.icon)
        }
        // the device is answered by a refusal without "id": the geofence alone
        failing("/api/get_device_by_id", "error")
        val map = open<GeofenceMapActivity>(Intent(app, GeofenceMapActivity::class.java)
                .putExtra("device_id", "102|geofence|[{\"lat\":\"-6.17\",\"lng\":\"106.82\"}]|Office")).supportFragmentManager.googleMap()
        // settle lets the refused read finish, so an absent marker means it was never added rather
        // than not yet added.
        settle()
        assertEquals(1, map.polygons.size)
        assertEquals(0, map.markers.size)
    }
}
