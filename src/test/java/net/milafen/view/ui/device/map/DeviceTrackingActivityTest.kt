/*
 * Drives the device tracking screen under Robolectric against the local test server, always
 * tracking the device with id 301, named Demo Car. Each test reaches the screen, takes the
 * GoogleMap from the R.id.map fragment and waits for the device marker by title before checking
 * the map, buttons and started intents. The 9-second refresh is produced by advancing the main
 * looper clock and then waiting for one more /api/get_device_by_id request in the server's log.
 * The top-level extension helpers at the end are also used by the geofence, panorama and playback
 * tests of this package.
 */
package net.milafen.view.ui.device.map

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import cn.pedant.SweetAlert.SweetAlertDialog
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.appbar.MaterialToolbar
import net.milafen.AppTest
import net.milafen.R
import net.milafen.Streets
import net.milafen.click
import net.milafen.helper.SessionManager
import net.milafen.view.ui.device.cmd.CommandListActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.time.Duration

class DeviceTrackingActivityTest : AppTest() {

    @Test
    fun followsOneDeviceLive() {
        // openTracking grants the location permission, logs in and taps the device row, so the
        // screen opens the same way it does for a user.
        val tracking = openTracking("Demo Car")
        val map = tracking.supportFragmentManager.googleMap()
        val marker = deviceMarker(map, "Demo Car")
        // The screen opens with the device's info window already shown, and the name in it matches
        // the toolbar title.
        assertEquals(marker, map.infoWindowMarker)
        val window = map.openInfoWindow!!
        assertEquals("Demo Car", window.findViewById<TextView>(R.id.alert_name).text.toString())
        assertEquals("Demo Car", tracking.findViewById<MaterialToolbar>(R.id.toolbar).title.toString())

        // every 9 s the position is read again: the marker, its address and the recent route follow it
        val before = marker.position.text()
        refresh()
        // Positions are compared through text() rather than LatLng equality; a different string
        // shows that the refresh moved the marker to a newly read position.
        assertNotEquals(before, marker.position.text())
        // The address is expected to be resolved again for the new position, not kept from the
        // first read.
        assertEquals(Streets.street(marker.position), tracking.findViewById<TextView>(R.id.tvAddress).text.toString())
        // single() fails if no route or more than one route is drawn, so after one refresh exactly
        // one blue polyline must be present.
        val route = map.polylines.single()
        assertEquals(Color.BLUE, route.color)
        assertEquals(marker.position.text(), route.points.last().text())
        assertEquals(true, (map.openInfoWindow!!.findViewById<TextView>(R.id.status).text).startsWith("Berjalan "))
    }

    @Test
    fun mapButtonsChangeTheMapAndTheirIcons() {
        val tracking = openTracking("Demo Car")
        val map = tracking.supportFragmentManager.googleMap()
        deviceMarker(map, "Demo Car")
        // The POI markers arrive after the device marker. Waiting for one here means the later
        // check that only Demo Car remains really shows POIs being hidden, not POIs that had not
        // loaded yet.
        waitUntil("POI") { map.markers.any { it.title == "Fuel Station" } }
        val type = tracking.findViewById<ImageView>(R.id.btnToggleMapType)
        // The map-type button alternates between hybrid and normal. Its icon is checked through
        // the resource id the drawable was created from.
        type.performClick()
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType)
        assertEquals(R.drawable.icon_map_hybrid, type.icon())
        type.performClick()
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType)
        assertEquals(R.drawable.icon_layer_white, type.icon())

        val traffic = tracking.findViewById<ImageView>(R.id.btnToggleTraffic)
        traffic.performClick()
        assertEquals(true, map.isTrafficEnabled)
        assertEquals(R.drawable.traffic, traffic.icon())
        traffic.performClick()
        assertEquals(false, map.isTrafficEnabled)
        assertEquals(R.drawable.traffic_white, traffic.icon())

        // the short info window keeps the name and hides the readings
        val info = tracking.findViewById<ImageView>(R.id.btnInfoFull)
        info.performClick()
        assertEquals(R.drawable.icon_t, info.icon())
        // The info window is redrawn asynchronously after the toggle, so the speedometer's
        // visibility is polled rather than asserted at once.
        waitUntil("short info window") { map.openInfoWindow?.findViewById<View>(R.id.speedometer)?.visibility == View.GONE }
        info.performClick()
        assertEquals(R.drawable.icon_t_orange, info.icon())
        waitUntil("full info window") { map.openInfoWindow?.findViewById<View>(R.id.speedometer)?.visibility == View.VISIBLE }

        val poi = tracking.findViewById<ImageView>(R.id.btnTogglePoi)
        poi.performClick()
        assertEquals(R.drawable.icon_poi, poi.icon())
        assertEquals(listOf("Demo Car"), map.markers.map { it.title })
        poi.performClick()
        assertEquals(R.drawable.icon_poi_red, poi.icon())
        waitUntil("POI again") { map.markers.any { it.title == "Fuel Station" } }

        // The camera starts at zoom 16 and each button moves one level, so in, out, out gives 16 →
        // 17 → 16 → 15.
        assertEquals(16f, map.cameraPosition.zoom)
        tracking.clickDescribed(R.string.desc_zoom_in)
        assertEquals(17f, map.cameraPosition.zoom)
        tracking.clickDescribed(R.string.desc_zoom_out)
        tracking.clickDescribed(R.string.desc_zoom_out)
        assertEquals(15f, map.cameraPosition.zoom)
    }

    @Test
    fun aDraggedMapStaysUntilAZoomButton() {
        val tracking = openTracking("Demo Car")
        val map = tracking.supportFragmentManager.googleMap()
        val marker = deviceMarker(map, "Demo Car")
        // The permission granted by openTracking turns on the my-location layer; the test without
        // the permission expects false.
        assertEquals(true, map.isMyLocationEnabled)
        // drag moves the camera as a user gesture would. The refresh that follows must leave the
        // camera at -6.3,106.9, and only after a zoom tap does a refresh centre it on the marker
        // again.
        map.drag(CameraUpdateFactory.newLatLng(LatLng(-6.3, 106.9)))
        refresh()
        assertEquals("-6.3,106.9", map.cameraPosition.target.text())
        tracking.clickDescribed(R.string.desc_zoom_in)
        refresh()
        assertEquals(marker.position.text(), map.cameraPosition.target.text())
    }

    @Test
    fun withoutIconsOrLocationPermissionTheDeviceIsStillFollowed() {
        // Unlike openTracking, no location permission is granted here, so isMyLocationEnabled must
        // stay false.
        signIn("demo@fleet-tracker.example", "DEMO_PASSWORD")
        // Both the device's icon and a map icon fail to load. The marker must still be placed and
        // moved, with no icon set, and the POI must still appear.
        withImagesFailing("/images/device_icons/rotating/2.png", "/images/map_icons/4.png") {
            val tracking = open<DeviceTrackingActivity>(Intent(app, DeviceTrackingActivity::class.java).putExtra("device_id", "301"))
            val map = tracking.supportFragmentManager.googleMap()
            val marker = deviceMarker(map, "Demo Car")
            waitUntil("POI") { map.markers.any { it.title == "Fuel Station" } }
            assertEquals(false, map.isMyLocationEnabled)
            val before = marker.position.text()
            refresh()
            assertNotEquals(before, marker.position.text())
            assertNull(marker.icon)
        }
    }

    @Test
    fun buttonsOpenCommandsStreetViewDirectionsAndPlayback() {
        val tracking = openTracking("Demo Car")
        val marker = deviceMarker(tracking.supportFragmentManager.googleMap(), "Demo Car")
        // Refreshing first makes the intents below carry the refreshed position, which is the one
        // the marker shows.
        refresh()
        // Built from the Double values in the same way as the screen's intent URIs, for example
        // "-6.2,106.8".
        val at = "${marker.position.latitude},${marker.position.longitude}"

        tracking.click("Commands")
        val commands = nextStarted()!!
        assertEquals(CommandListActivity::class.java.name, commands.component!!.className)
        // Commands reads device_id as an Int, while Playback below receives it as the String
        // "301". Changing the extra's type on either side breaks the matching get call.
        assertEquals(301, commands.getIntExtra("device_id", 0))

        tracking.click("Street View")
        val streetView = nextStarted()!!
        assertEquals("google.streetview:cbll=$at", streetView.dataString)
        // The Street View intent is addressed to the Google Maps app package, not left to any
        // handler of the URI.
        assertEquals("com.google.android.apps.maps", streetView.`package`)
        tracking.click("Navigate")
        assertEquals("google.navigation:q=$at", nextStarted()!!.dataString)

        tracking.click("Playback")
        val playback = nextStarted()!!
        assertEquals(PlaybackActivity::class.java.name, playback.component!!.className)
        assertEquals("301", playback.getStringExtra("device_id"))
        // The tracking screen passes no period, so from_date arrives as the literal text "null
        // null".
        assertEquals("null null", playback.getStringExtra("from_date"))
        assertEquals("Demo Car", playback.getStringExtra("device_name"))
        assertEquals("https://gps-portal.example/images/device_icons/rotating/2.png", playback.getStringExtra("device_icon"))
    }

    @Test
    fun shareLiveLocationAndRefusals() {
        val tracking = openTracking("Demo Car")
        deviceMarker(tracking.supportFragmentManager.googleMap(), "Demo Car")
        tracking.click("Share")
        var chooser: Intent? = null
        // The chooser is started only after the server answers the share request, so the test
        // polls for the next started intent.
        waitUntil("share chooser") { nextStarted()?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val share = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The server's own record of shares supplies the hash; its last entry is the share just
        // made, and the shared text must be the sharing link built from it.
        val shares = state("shares")
        val hash = shares.getJSONObject(shares.length() - 1)
        assertEquals(301, hash.getInt("device_id"))
        assertEquals("https://gps-portal.example/sharing/" + hash.getString("hash"), share.getStringExtra(Intent.EXTRA_TEXT))

        // the server no longer knows the session: it refuses the share, and the next refresh shows whom to call
        stub("/reset", "POST")
        tracking.click("Share")
        // The refusal's message is shown as is in the error dialog.
        assertEquals("Unauthenticated.", waitForAlert(SweetAlertDialog.ERROR_TYPE).contentText)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        waitUntil("warning") { tracking.findViewById<View>(R.id.layout_hubungi).visibility == View.VISIBLE }
        // After the next 9-second refresh, the contact layout becomes visible with this number.
        assertEquals("6281234567890", tracking.findViewById<TextView>(R.id.info_desc_wa).text.toString())

        // no answer (lost connection) or an HTML error page: the error dialog says so
        waitForAlert(SweetAlertDialog.ERROR_TYPE).dismiss()
        for (how in listOf("drop", "html")) {
            // "drop" and "html" are the two failure kinds named in the comment above, and each
            // must lead to an error dialog starting with "Error occurred: ".
            failing("/api/sharing", how)
            tracking.click("Share")
            val alert = waitForAlert(SweetAlertDialog.ERROR_TYPE)
            assertTrue(alert.contentText.startsWith("Error occurred: "))
            alert.dismiss()
        }
    }

    /**
     * The 9-second advance must lead to more /api/get_device_by_id requests than the count taken
     * beforehand. The settle before and after gives pending work time to finish, so the views show
     * the new answer before anything is asserted.
     */
    private fun refresh() {
        val reads = requests().count { it == "/api/get_device_by_id" }
        settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        waitUntil("9-s refresh") { requests().count { it == "/api/get_device_by_id" } > reads }
        settle()
    }
}

/** From the start (location allowed earlier): the demo account's Devices tab, then the row of [device]. */
fun AppTest.openTracking(device: String): DeviceTrackingActivity {
    // The permission is granted before login, so the tracking screen already has it when it
    // starts.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val main = login("demo@fleet-tracker.example", "DEMO_PASSWORD")
    main.findViewById<View>(R.id.navigation_device).performClick()
    // Clicking the row throws until the device list has loaded; runCatching turns each failure
    // into another poll.
    waitUntil("device row") { runCatching { main.click(device) }.isSuccess }
    return openNext("tracking")
}

/** A session of [email] made on the server alone (no main screen, whose Monitor tab loads the same icons). */
fun AppTest.signIn(email: String, password: String) {
    // The query goes straight to the local server without a proxy and without URL encoding, so
    // email and password must contain no characters that need escaping.
    val c = URL("http://127.0.0.1/api/login?email=$email&password=$password").openConnection(Proxy.NO_PROXY) as HttpURLConnection
    // The user_api_hash from the login answer becomes the stored session, as a real login would
    // leave it.
    SessionManager(app).createLoginSession(JSONObject(c.inputStream.bufferedReader().readText()).getString("user_api_hash"))
}

/** Runs [block] while the images at [paths] do not load. */
fun AppTest.withImagesFailing(vararg paths: String, block: () -> Unit) {
    // Nothing undoes these failures after block returns, so the paths keep failing for the rest of
    // the test.
    paths.forEach { failing(it) }
    block()
}

/**
 * Waits until a marker titled with the device name exists, then returns the first such marker; the
 * title is the only thing used to tell device markers from POIs.
 */
fun AppTest.deviceMarker(map: GoogleMap, name: String): Marker {
    waitUntil("marker of $name") { map.markers.any { it.title == name } }
    return map.markers.first { it.title == name }
}

/** The stand-in map of the SupportMapFragment R.id.map. */
fun FragmentManager.googleMap(): GoogleMap {
    var map: GoogleMap? = null
    (findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
    shadowOf(Looper.getMainLooper()).idle()
    return map!!
}

/**
 * A position as "latitude,longitude" from Double.toString, for example LatLng(-6.3, 106.9) gives
 * "-6.3,106.9". Positions in these tests are compared through this text.
 */
fun LatLng.text() = "$latitude,$longitude"

/**
 * The resource id that the view's current drawable was created from, so icon swaps can be compared
 * with R.drawable ids.
 */
fun ImageView.icon() = shadowOf(drawable).createdFromResId

/** Taps the view described (contentDescription) as the string [description]. */
fun android.app.Activity.clickDescribed(description: Int) {
    val found = ArrayList<View>()
    window.decorView.findViewsWithText(found, getString(description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    // single() requires exactly one view with that description. performClick returns true only
    // when a click listener ran, so a view without a listener fails the test.
    assertEquals(true, found.single().performClick())
}
