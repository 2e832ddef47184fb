/*
 * Drives the device events screen from a manager's device hub, in one fixed order. It waits for
 * the two event rows and checks that the events request named device 101. It then fires the
 * pull-to-refresh listener twice, once normally and once after the events call is made to fail
 * with "error", and finally taps a row to check the map screen it launches. The later steps reuse
 * the activity, list and rows loaded by the first, so the refusal check compares against rows that
 * were already shown.
 */
package net.milafen.view.ui.device.detail

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import net.milafen.AppTest
import net.milafen.R
import net.milafen.click
import net.milafen.view.ui.event.MapsEventActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

class DeviceEventActivityTest : AppTest() {

    @Test
    fun eventsOfTheDeviceReloadAndOpenTheirMap() {
        openDeviceDetail("manager@fleet-tracker.example", "manager123", "Truck 1").click("Device events")
        val events = openNext<DeviceEventActivity>("device events")
        val list = events.findViewById<RecyclerView>(R.id.rv_mains)
        // The rows load asynchronously, so the test waits until exactly two children are laid out
        // before reading them.
        waitUntil("events") { list.childCount == 2 }
        assertEquals(listOf("Truck 1 Speed 95 kph", "Truck 1 Entered geofence Office"), rows(list))
        // Only one events request has been made at this point, and its form names the device
        // opened from the hub.
        assertEquals(listOf("101"), sent("/api/get_events").map { it.getString("device_id") })

        // pull to refresh: the layout calls its listener once the pull is done
        val swipe = events.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        // The spinner is switched on first, as a real pull would leave it, so that the wait below
        // can see the activity turn it off.
        swipe.isRefreshing = true
        // The layout keeps its refresh listener in the private mListener field with no getter, so
        // it is read by reflection and called directly in place of a drag gesture.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        waitUntil("reload") { !swipe.isRefreshing }
        // Two calls: the initial load plus this refresh.
        assertEquals(2, requests().count { it == "/api/get_events" })
        assertEquals(listOf("Truck 1 Speed 95 kph", "Truck 1 Entered geofence Office"), rows(list))

        // a refusal without items (a lost session) is shown, and the list stays as it was
        failing("/api/get_events", "error")
        swipe.isRefreshing = true
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        // A refused reload with no items shows a toast starting "Error occurred", and the earlier
        // rows must survive it unchanged.
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast()?.startsWith("Error occurred") == true }
        assertEquals(listOf("Truck 1 Speed 95 kph", "Truck 1 Entered geofence Office"), rows(list))

        started()
        // The second row (index 1) is tapped, so the intent below must carry that row's event_id
        // of 2; the 0 default would fail the check if the extra were missing.
        list.getChildAt(1).performClick()
        val map = nextStarted()!!
        assertEquals(MapsEventActivity::class.java.name, map.component!!.className)
        assertEquals(2, map.getIntExtra("event_id", 0))
        // Even after the failed reload, the spinner must have been turned off.
        assertFalse(swipe.isRefreshing)
    }

    /**
     * Reads each laid-out row as "name description". On the way it asserts that the row's time
     * text has the yyyy-MM-dd HH:mm:ss shape, so a badly formatted time fails here rather than in
     * the caller.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { i ->
        val row = list.getChildAt(i)
        assertEquals(true, row.findViewById<TextView>(R.id.time).text.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        row.findViewById<TextView>(R.id.name).text.toString() + " " + row.findViewById<TextView>(R.id.description).text
    }
}
