/*
 * Robolectric tests of the Alerts list and of the screen that shows one event on a map, run
 * against the server that the AppTest base answers from. Each test signs in, opens the tab with
 * openAlerts and compares what the list binds, read through rows, with the seeded events that
 * event takes from state("events"). pull plays the swipe gesture and ends the spinner's animation
 * by hand so that a reload starts without any drawn frames. failing and stub are called before the
 * action that should meet them, and waitUntil or settle then let the asynchronous work finish.
 * NoStreet replaces the Geocoder only in the test that names it in @Config.
 */
package net.milafen.view.ui.event

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.appbar.MaterialToolbar
import net.milafen.AppTest
import net.milafen.R
import net.milafen.Streets
import net.milafen.view.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.io.IOException

class EventFragmentTest : AppTest() {

    @Test
    fun alertsListsTheAccountsEventsNewestFirstAndPullReloads() {
        val main = login("manager@fleet-tracker.example", "manager123")
        val list = openAlerts(main)
        assertEquals("Alerts", main.findViewById<MaterialToolbar>(R.id.toolbar).title)
        // the Manager's and its users' devices, not the other Manager's Bus 1 (event 10)
        val expected = listOf(6 to "Demo Car", 4 to "Car 1", 1 to "Truck 1", 3 to "Truck 2", 7 to "Demo Truck",
            9 to "Pickup 1", 2 to "Truck 1", 5 to "Motor 1", 8 to "Demo Car")
            .map { (id, device) -> event(id).let { "$device|${it.getString("time")}|${it.getString("message")}" } }
        assertEquals(expected, rows(list))

        // Creates a new overspeed event on the server for Truck 2 before the pull, so the reload
        // must bring one more row; the assertions below find it as event 11 at the top.
        stub("/event?device_id=102&type=overspeed&name=Overspeed&message=Speed+91+kph", "POST")
        pull(main.findViewById(R.id.swipe_container))
        waitUntil("the new event") { rows(list).size == 10 }
        assertEquals("Truck 2|${event(11).getString("time")}|Speed 91 kph", rows(list)[0])
        // The older rows are unchanged and only move down by one.
        assertEquals(expected, rows(list).drop(1))

        // a refusal without items (a lost session) is shown, and the list stays as it was
        failing("/api/get_events", "error")
        pull(main.findViewById(R.id.swipe_container))
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast()?.startsWith("Error occurred") == true }
        assertEquals(10, rows(list).size)
    }

    @Test
    fun tapOpensTheEventOnTheMap() {
        val list = openAlerts(login("user@fleet-tracker.example", "user123"))
        // This account sees two events; the second row is Motor 1's, and its click must pass event
        // id 5.
        assertEquals(listOf("Car 1", "Motor 1"), rows(list).map { it.substringBefore("|") })
        list.getChildAt(1).performClick()
        val intent = nextStarted()!!
        assertEquals(MapsEventActivity::class.java.name, intent.component!!.className)
        assertEquals(5, intent.getIntExtra("event_id", 0))

        val maps = open<MapsEventActivity>(intent)
        var map: GoogleMap? = null
        (maps.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        waitUntil("the event's marker") { map?.markers?.isNotEmpty() == true }
        val event = event(5)
        val lat = event.getDouble("latitude")
        val lng = event.getDouble("longitude")
        val marker = map!!.markers.single()
        assertEquals(listOf(lat, lng), listOf(marker.position.latitude, marker.position.longitude))
        assertEquals(marker, map!!.infoWindowMarker)
        val window = map!!.openInfoWindow
        assertEquals("Motor 1", window.findViewById<TextView>(R.id.alert_name).text.toString())
        assertEquals("Power Cut", window.findViewById<TextView>(R.id.alert_type).text.toString())
        assertEquals(event.getString("time"), window.findViewById<TextView>(R.id.alert_time).text.toString())
        // The camera is centred exactly on the event, at zoom 16.
        assertEquals(listOf(lat, lng, 16.0), map!!.cameraPosition.let { listOf(it.target.latitude, it.target.longitude, it.zoom.toDouble()) })
        assertEquals(Streets.street(lat, lng), maps.findViewById<TextView>(R.id.tvAddress).text.toString())
        assertEquals("External power cut", maps.findViewById<MaterialToolbar>(R.id.toolbar).title)
        // The screen also asks for the event's device, and the test waits until that request has
        // been recorded.
        waitUntil("the device") { requests().contains("/api/get_device_by_id") }
    }

    @Test
    fun leavingBeforeTheListComesIsNoCrash() {
        login("user@fleet-tracker.example", "user123")
        // Two passes: with "" the reload goes through normally, and with "drop" the get_events
        // call is cut off.
        for (how in listOf("", "drop")) {
            val screen = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
            openAlerts(screen.get())
            if (how.isNotEmpty()) failing("/api/get_events", how)
            // The count taken before the pull shows later whether the reload has reached the
            // server.
            val asked = sent("/api/get_events").size
            // a pull, and at once the app is left: the answer (or the failure) comes after the list is gone
            pull(screen.get().findViewById(R.id.swipe_container))
            // The activity is destroyed straight after the pull, so the answer arrives after the
            // list is gone.
            screen.pause().stop().destroy()
            // (a call cut off is not counted by the server)
            if (how.isEmpty()) waitUntil("the reload") { sent("/api/get_events").size > asked }
            // Gives the late answer time to be delivered; the test passes as long as nothing
            // throws.
            settle(1500)
        }
    }

    @Test
    fun theEventShowsWithoutWaitingForIcons() {
        val list = openAlerts(login("user@fleet-tracker.example", "user123"))
        // the screen's placeholder icon and Motor 1's own icon do not come (none is kept from before)
        failing("/images/device_icons/rotating/2.png")
        failing("/images/device_icons/motorcycle.png")
        list.getChildAt(1).performClick()
        val maps = openNext<MapsEventActivity>()
        waitUntil("the device") { requests().contains("/api/get_device_by_id") }
        // After the device request, settle lets the failed icon loads finish; the marker and title
        // must still be there.
        settle()
        assertEquals(1, map(maps).markers.size)
        assertEquals("External power cut", maps.findViewById<MaterialToolbar>(R.id.toolbar).title)
    }

    @Test
    @Config(shadows = [NoStreet::class])
    fun anEventWhereNoAddressIsFoundShowsWithoutOne() {
        login("user@fleet-tracker.example", "user123")
        // the geocoder finds nothing there, then cannot be reached
        for (fails in listOf(false, true)) {
            NoStreet.fails = fails
            // The screen is opened directly with event 5, without going through the list.
            val maps = open<MapsEventActivity>(Intent(app, MapsEventActivity::class.java).putExtra("event_id", 5))
            waitUntil("the event's marker") { map(maps).markers.isNotEmpty() }
            assertEquals("", maps.findViewById<TextView>(R.id.tvAddress).text.toString())
            assertEquals("External power cut", maps.findViewById<MaterialToolbar>(R.id.toolbar).title)
        }
    }

    /**
     * Gets the map of an open MapsEventActivity through getMapAsync and waits until the callback
     * has run.
     */
    private fun map(maps: MapsEventActivity): GoogleMap {
        var map: GoogleMap? = null
        (maps.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        waitUntil("the map") { map != null }
        return map!!
    }

    /** Opens the Alerts tab and waits for its list. */
    private fun openAlerts(main: MainActivity): RecyclerView {
        // performClick returns true only if a click listener handled the tap.
        assertEquals(true, main.findViewById<View>(R.id.navigation_alert).performClick())
        // Waits only until an adapter is set, not until it has items.
        waitUntil("alerts") { main.findViewById<RecyclerView>(R.id.rv_all_alert)?.adapter != null }
        return main.findViewById(R.id.rv_all_alert)
    }

    /** Every row as the list binds it: "device|time|message". */
    private fun rows(list: RecyclerView): List<String> {
        // Every position is bound into a new holder with createViewHolder and bindViewHolder
        // instead of reading the children on screen, so rows that were never laid out are still
        // read.
        val adapter = list.adapter!!
        return (0 until adapter.itemCount).map { i ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            listOf(R.id.name, R.id.time, R.id.description).joinToString("|") {
                holder.itemView.findViewById<TextView>(it).text.toString()
            }
        }
    }

    /**
     * single throws if no seeded event has the id, or if more than one has it.
     */
    private fun event(id: Int): JSONObject = state("events").let { all ->
        (0 until all.length()).map { all.getJSONObject(it) }.single { it.getInt("id") == id }
    }

    /** The user's pull-down on the list; no frames are drawn here, so its spinner's animation is ended as the last frame would. */
    private fun pull(swipe: SwipeRefreshLayout) {
        // All the events share the time t; the finger goes down at y 10 and moves down in steps to
        // 400 before it lifts.
        val t = SystemClock.uptimeMillis()
        val x = swipe.width / 2f
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
        for (y in listOf(60f, 200f, 400f)) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0))
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 400f, 0))
        // After the finger lifts, the spinner must be the only child with an animation; single
        // fails otherwise.
        val spinner = (0 until swipe.childCount).map { swipe.getChildAt(it) }.single { it.animation != null }
        // View.onAnimationEnd is protected, so it is called through reflection; its end handling
        // is what lets the refresh listener start the reload.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }
}

/** A geocoder that finds no address, or ([fails]) cannot be reached. */
@Implements(Geocoder::class)
class NoStreet {
    /**
     * The coordinates and maxResults are ignored; only the fails flag chooses the outcome.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        if (fails) throw IOException("no network") else emptyList()

    companion object {
        // Kept in the companion, so every shadow instance reads the same value; it stays as it was
        // last set.
        var fails = false
    }
}
