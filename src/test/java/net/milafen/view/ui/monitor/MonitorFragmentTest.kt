/*
 * Robolectric tests of the Monitor tab, a map with one marker per device of the account, covering
 * its periodic refresh, info windows, step and action buttons, map controls, location permission
 * and bottom tabs. openMonitor signs in and calls waitForMarkers, which finds the MonitorFragment
 * as the primary fragment of the navigation host, waits for the expected markers on its map and
 * stores that map in map. That is why each test calls openMonitor, or sets main and calls
 * waitForMarkers, before touching map. serverDevices and api reach the server directly with the
 * session token, to compare with it or change it. The refresh timer is driven by moving the main
 * looper's clock forward with idleFor.
 */
package net.milafen.view.ui.monitor

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import net.milafen.AppTest
import net.milafen.R
import net.milafen.Streets
import net.milafen.helper.SessionManager
import net.milafen.view.MainActivity
import net.milafen.view.ui.device.DeviceFragment
import net.milafen.view.ui.device.cmd.CommandListActivity
import net.milafen.view.ui.device.map.DeviceTrackingActivity
import net.milafen.view.ui.device.map.PanoramaActivity
import net.milafen.view.ui.event.EventFragment
import net.milafen.view.ui.user.UserFragment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.time.Duration

class MonitorFragmentTest : AppTest() {

    /**
     * Both are set by openMonitor or waitForMarkers, and reading them before that throws.
     */
    private lateinit var main: MainActivity
    private lateinit var map: GoogleMap

    /** Signs in as the User of the seed data (devices 201-203) and waits for the Monitor tab's three markers. */
    private fun openMonitor() {
        main = login("user@fleet-tracker.example", "user123")
        waitForMarkers()
    }

    /**
     * Defaults to three markers on the main screen; each call replaces map with the map of the
     * screen it waited on.
     */
    private fun waitForMarkers(count: Int = 3, screen: MainActivity = main) {
        // The cast fails if another tab's fragment is the primary one at that moment.
        val monitor = host(screen).childFragmentManager.primaryNavigationFragment as MonitorFragment
        var shown: GoogleMap? = null
        (monitor.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { shown = it }
        waitUntil("$count device markers") { shown?.markers?.size == count }
        map = shown!!
    }

    private fun host(screen: MainActivity = main) = screen.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!

    private fun text(id: Int, root: View = main.window.decorView) = root.findViewById<TextView>(id).text.toString()

    private fun tap(id: Int) = assertTrue(main.findViewById<View>(id).performClick())

    /**
     * Robolectric's shadow records which resource a drawable was made from, so the icon is
     * compared with R.drawable ids.
     */
    private fun iconOf(id: Int) = shadowOf(main.findViewById<ImageButton>(id).drawable).createdFromResId

    /**
     * Counts every get_all_devices request recorded in the test so far, including those from
     * earlier screens.
     */
    private fun fetches() = requests().count { it == "/api/get_all_devices" }

    /** Where the server has each device now (read through get_devices, which does not move them). */
    private fun serverDevices(): Map<Int, LatLng> {
        // Proxy.NO_PROXY connects straight to the local server, and the token from SessionManager
        // signs the call as the logged-in account.
        val c = URL("http://127.0.0.1/api/get_devices?user_api_hash=" + SessionManager(app).token)
            .openConnection(Proxy.NO_PROXY) as HttpURLConnection
        // The answer is an array of groups, each holding items; they are merged into a map sorted
        // by id, so values() comes out as 201, 202, 203, the same order as the markers.
        val groups = JSONArray(c.inputStream.bufferedReader().readText())
        val at = sortedMapOf<Int, LatLng>()
        for (g in 0 until groups.length()) {
            val items = groups.getJSONObject(g).getJSONArray("items")
            for (i in 0 until items.length()) items.getJSONObject(i).let { at[it.getInt("id")] = LatLng(it.getDouble("lat"), it.getDouble("lng")) }
        }
        return at
    }

    /**
     * The snippet starts with the device id before the first "|"; toInt throws if it is missing or
     * not a number.
     */
    private fun Marker.id() = snippet!!.substringBefore("|").toInt()

    /** Calls the server's API as the signed-in account (what another screen or device of it does). */
    private fun api(call: String) = URL("http://127.0.0.1/api/$call&user_api_hash=" + SessionManager(app).token)
        .openConnection(Proxy.NO_PROXY).getInputStream().bufferedReader().readText()

    @Test
    fun seesEveryDeviceOfTheAccount() {
        openMonitor()
        settle()
        val server = serverDevices()
        assertEquals(listOf(201, 202, 203), map.markers.map { it.id() })
        assertEquals(listOf("Car 1", "Car 2", "Motor 1"), map.markers.map { it.title })
        assertEquals("${server[202]} ${server[203]}", "${map.markers[1].position} ${map.markers[2].position}")
        // Car 1 drives on with every read: its marker is where one of the reads found it
        assertEquals(server[201]!!.latitude, map.markers[0].position.latitude, 0.01)

        // the last device is selected: camera on it, its info window open, its address shown
        val motor = map.markers[2]
        assertEquals("${motor.position}", "${map.cameraPosition.target}")
        assertEquals(4f, map.cameraPosition.zoom)
        assertEquals(motor, map.infoWindowMarker)
        assertEquals(Streets.street(motor.position), text(R.id.tvAddress))
        val window = map.openInfoWindow
        assertEquals("Motor 1", text(R.id.alert_name, window))
        // The time must look like "yyyy-MM-dd HH:mm:ss".
        assertTrue(text(R.id.time, window).matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        assertEquals("0", text(R.id.speedometer, window))
        assertEquals("10 %", text(R.id.battery, window))
        assertEquals("0 satelit", text(R.id.satellite, window))
        assertEquals("External power OFF", text(R.id.car_battery, window))
        assertEquals("OFF", text(R.id.engine, window))
        assertEquals("Berhenti", text(R.id.status, window))
        assertEquals("3.200 km", text(R.id.odometer, window))

        // a moving device's window
        map.clickMarker(map.markers[0])
        // A moving device shows a status that starts with "Berjalan", followed by more text, and
        // its engine shows ON.
        assertTrue(text(R.id.status, map.openInfoWindow).startsWith("Berjalan "))
        assertEquals("ON", text(R.id.engine, map.openInfoWindow))
    }

    @Test
    fun everyMarkerFollowsItsDeviceEveryNineSeconds() {
        openMonitor()
        // Two fetches have been made by the time the tab resumes; the next one must come from the
        // timer.
        waitUntil("the fetch at resume") { fetches() == 2 }
        settle()
        val parked = map.markers[1].position

        // the countdown runs down second by second and starts again at 11 with the fetch 9 s later
        val seen = (1..9).map {
            // Each idleFor moves the main looper one second forward and runs what became due, and
            // the timer text is read after each step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            text(R.id.toolbar_timer)
        }
        assertEquals(1, seen.count { it == " 11 s" })
        // Each value is either " 11 s" or one less than the one before it; for example " 7 s" is
        // trimmed to 7, so " 6 s" must follow.
        seen.zipWithNext().forEach { (a, b) -> assertTrue("$seen", b == " 11 s" || b == " " + (a.trim(' ', 's').toInt() - 1) + " s") }
        waitUntil("the fetch 9 s later") { fetches() == 3 }

        // Waits until Car 1's marker stands where the server now has it; reading through
        // get_devices does not move the device.
        waitUntil("Car 1 moves on") { "${map.markers[0].position}" == "${serverDevices()[201]}" }
        assertEquals("${serverDevices().values}", "${map.markers.map { it.position }}")
        assertEquals("$parked", "${map.markers[1].position}")
        assertEquals(listOf(201, 202, 203), map.markers.map { it.id() })
        assertEquals(listOf("Car 1", "Car 2", "Motor 1"), map.markers.map { it.title })
    }

    @Test
    fun eachDeviceShowsItsOwnSensorReadings() {
        openMonitor()
        waitUntil("the fetch at resume") { fetches() == 2 }
        settle()
        // a new device with fuel then temperature and no odometer, listed after Motor 1
        val id = JSONObject(api("add_device?name=Boat+1&imei=358899051000999")).getInt("id")
        api("add_sensor?device_id=$id&sensor_type=fuel_tank&odometer_value=40&unit_of_measurement=L")
        api("add_sensor?device_id=$id&sensor_type=temperature&odometer_value=30&unit_of_measurement=C")
        // Clicks each marker to open its window, then joins the temperature, fuel and odometer
        // texts, with "-" where a device has none.
        fun readings() = map.markers.map { m ->
            map.clickMarker(m)
            listOf(R.id.temperature, R.id.fuel, R.id.odometer).joinToString("|") { text(it, map.openInfoWindow) }
        }
        // Car 1's temperature comes before its odometer
        val expected = listOf("28C|-|23.001 km", "-|-|15.000 km", "-|-|3.200 km", "30C|40L|-")

        // Tapping this button fetches the devices again, which brings the new device's marker.
        tap(R.id.btnInfoFull)
        waitUntil("the new device's marker") { map.markers.size == 4 }
        assertEquals(expected, readings())
        // A timer refresh nine seconds later must not change any device's readings; the fourth
        // fetch counts the two earlier ones, the tap and this one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        waitUntil("the fetch 9 s later") { fetches() == 4 }
        settle()
        assertEquals(expected, readings())
    }

    @Test
    fun nextAndPrevStepThroughTheDevices() {
        openMonitor()
        val m = map.markers

        /** After a step: camera on marker [i], its window open and its address shown. */
        fun shows(i: Int) {
            assertEquals("${m[i].position}", "${map.cameraPosition.target}")
            assertEquals(m[i], map.infoWindowMarker)
            assertEquals(Streets.street(m[i].position), text(R.id.tvAddress))
        }
        // From the state openMonitor leaves, the first Next shows marker 1 and the second shows
        // marker 2.
        tap(R.id.btnNext)
        shows(1)
        tap(R.id.btnNext)
        shows(2)
        // Next at the last one wraps to the first: it is shown and becomes the selected device
        tap(R.id.btnNext)
        shows(0)
        // Direction acts on the device that was just stepped to, now marker 0.
        tap(R.id.btnDirection)
        assertEquals("google.navigation:q=${m[0].position.latitude},${m[0].position.longitude}", nextStarted()!!.data.toString())
        tap(R.id.btnNext)
        shows(1)
        tap(R.id.btnPrev)
        shows(0)
        // Prev at the first one wraps to the last
        tap(R.id.btnPrev)
        shows(2)
    }

    @Test
    fun mapControlsChangeTheMapAndTheirIcons() {
        openMonitor()
        // The zoom buttons change the zoom in steps of one from the starting 4.
        tap(R.id.btnzoomIn)
        assertEquals(5f, map.cameraPosition.zoom)
        tap(R.id.btnzoomOut)
        assertEquals(4f, map.cameraPosition.zoom)

        tap(R.id.btnToggleTraffic)
        assertTrue(map.isTrafficEnabled)
        assertEquals(R.drawable.traffic, iconOf(R.id.btnToggleTraffic))
        tap(R.id.btnToggleTraffic)
        assertEquals(false, map.isTrafficEnabled)
        assertEquals(R.drawable.traffic_white, iconOf(R.id.btnToggleTraffic))

        // The address frame's background changes with the map type; the colours are ARGB hex with
        // alpha first.
        val frame = main.findViewById<FrameLayout>(R.id.frameAddress)
        tap(R.id.btnToggleMapType)
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType)
        assertEquals(R.drawable.icon_map_hybrid, iconOf(R.id.btnToggleMapType))
        assertEquals(Color.parseColor("#C3FFFFFF"), (frame.background as ColorDrawable).color)
        tap(R.id.btnToggleMapType)
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType)
        assertEquals(R.drawable.icon_layer_white, iconOf(R.id.btnToggleMapType))
        assertEquals(Color.parseColor("#587A7A7A"), (frame.background as ColorDrawable).color)

        // labels off: the devices are fetched again and drawn anew
        val before = map.markers
        val fetched = fetches()
        tap(R.id.btnInfoFull)
        assertEquals(R.drawable.icon_t, iconOf(R.id.btnInfoFull))
        assertEquals("Info Marker : false", ShadowToast.getTextOfLatestToast())
        waitUntil("markers drawn anew") { map.markers.size == 3 && map.markers[0] !== before[0] }
        assertTrue(fetches() > fetched)
        // Next steps on among the markers now on the map
        tap(R.id.btnNext)
        assertEquals(map.markers[1], map.infoWindowMarker)
        tap(R.id.btnInfoFull)
        assertEquals(R.drawable.icon_t_orange, iconOf(R.id.btnInfoFull))
        assertEquals("Info Marker : true", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pointsOfInterestComeAndGo() {
        openMonitor()
        // The POI icon fails before the toggle, yet the POI marker must still appear.
        failing("/images/map_icons/3.png") // the Workshop's icon cannot be had: its marker shows all the same
        tap(R.id.btnTogglePoi)
        assertEquals(R.drawable.icon_poi_red, iconOf(R.id.btnTogglePoi))
        assertEquals("Show POI : true", ShadowToast.getTextOfLatestToast())
        // The POI marker is added after the three device markers, as the fourth.
        waitUntil("the POI marker") { map.markers.size == 4 }
        val poi = map.markers[3]
        assertEquals("Workshop", poi.title)
        assertEquals("${LatLng(-6.26, 106.815)}", "${poi.position}")
        map.clickMarker(poi)
        assertEquals("Workshop", text(R.id.alert_name, map.openInfoWindow))
        assertEquals("Car service", text(R.id.alert_time, map.openInfoWindow))

        tap(R.id.btnTogglePoi)
        assertEquals(R.drawable.icon_poi, iconOf(R.id.btnTogglePoi))
        assertEquals("Show POI : false", ShadowToast.getTextOfLatestToast())
        // Turning POIs off removes only the POI marker, and the device markers keep their order.
        assertEquals(listOf(201, 202, 203), map.markers.map { it.id() })
    }

    @Test
    fun buttonsActOnTheSelectedDevice() {
        openMonitor()
        // Each button below must act on Motor 1, the device selected after opening.
        val motor = map.markers[2]
        tap(R.id.btnCommand)
        nextStarted()!!.let {
            assertEquals(CommandListActivity::class.java.name, it.component!!.className)
            assertEquals(203, it.getIntExtra("device_id", 0))
        }
        tap(R.id.btnPanorama)
        nextStarted()!!.let {
            assertEquals(PanoramaActivity::class.java.name, it.component!!.className)
            assertEquals(203, it.getIntExtra("device_id", 0))
            assertEquals("${LatLng(it.getDoubleExtra("lat", 0.0), it.getDoubleExtra("lng", 0.0))}", "${motor.position}")
        }
        tap(R.id.btnDirection)
        nextStarted()!!.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("google.navigation:q=${motor.position.latitude},${motor.position.longitude}", it.data.toString())
        }
        // Tapping the info window opens tracking with device_id as a string equal to the whole
        // snippet, not only the id part.
        map.clickInfoWindow(motor)
        nextStarted()!!.let {
            assertEquals(DeviceTrackingActivity::class.java.name, it.component!!.className)
            assertEquals(motor.snippet, it.getStringExtra("device_id"))
        }
    }

    @Test
    fun withoutLocationPermissionItAsksAndStillShowsTheDevices() {
        openMonitor()
        val asked = shadowOf(main).lastRequestedPermission
        // Only the low 16 bits carry the code passed to the request; the upper bits can hold a
        // fragment's index.
        assertEquals(12, asked.requestCode and 0xffff)
        assertEquals(
            listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
            asked.requestedPermissions.toList()
        )
        // the my-location layer (which the Maps API refuses without the permission) comes with the grant
        assertFalse(map.isMyLocationEnabled)
        // The permission is granted in the app's shadow and the result is then handed to the
        // activity as a real dialog would, after which the my-location layer must be on.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertTrue(map.isMyLocationEnabled)
    }

    @Test
    fun opensWithoutWaitingForItsPlaceholderIconAndDropsAnswersAfterItIsGone() {
        // neither the placeholder icon nor Pickup 1's own comes: its marker shows all the same
        failing("/images/device_icons/rotating/2.png")
        failing("/images/device_icons/car.png")
        // This account has one device, Pickup 1, and both of its icons fail.
        main = login("driver@fleet-tracker.example", "driver123")
        waitForMarkers(1)
        assertEquals("Pickup 1", map.markers[0].title)

        // the devices are asked for again and the app is left before they come
        val screen = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        waitForMarkers(1, screen.get())
        assertTrue(screen.get().findViewById<View>(R.id.btnInfoFull).performClick())
        screen.pause().stop().destroy()
        // The count covers the fetches of both screens; settle then lets the late answer reach the
        // destroyed screen without a crash.
        waitUntil("the devices sent") { fetches() == 5 }
        settle()
    }

    @Test
    fun bottomTabsOpenTheirScreens() {
        openMonitor()
        // Taps a bottom tab, settles, and checks the primary fragment's class and that its view is
        // visible.
        fun opens(tab: Int, screen: Class<*>) {
            tap(tab)
            settle()
            val shown = host().childFragmentManager.primaryNavigationFragment!!
            assertEquals(screen, shown.javaClass)
            assertTrue(shown.requireView().isShown)
        }
        opens(R.id.navigation_device, DeviceFragment::class.java)
        // the Monitor tab's refresh stops while another tab is shown
        val fetched = fetches()
        // Ten seconds pass while the Device tab is shown, longer than the nine-second period, yet
        // no new fetch may happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        settle()
        assertEquals(fetched, fetches())
        opens(R.id.navigation_alert, EventFragment::class.java)
        opens(R.id.navigation_user, UserFragment::class.java)
        opens(R.id.navigation_monitor, MonitorFragment::class.java)
        // Back on Monitor, the new map must show all three device markers again.
        waitForMarkers()
    }
}
