/*
 * Checks the manager's device list: the order and content of rows, the signal and status icons,
 * the toolbar search and tapping a row. Rows are read by scrolling each one into view and reading
 * its holder's views; images are compared by the resource they were created from. The second test
 * checks that a late unfiltered answer does not replace a newer search result, and that clearing
 * the search lists each device once.
 */
package net.milafen.view.ui.user.manage

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import net.milafen.AppTest
import net.milafen.R
import net.milafen.helper.SessionManager
import net.milafen.view.ui.device.manage.UpdateDeviceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DeviceListActivityTest : AppTest() {

    @Test
    fun managerSeesSearchesAndOpensItsDevices() {
        val main = login("manager@fleet-tracker.example", "manager123")
        // The device list button is only available once the session holds the manager level.
        waitUntil("session data") { SessionManager(app).level == "Manager" }
        main.findViewById<View>(R.id.navigation_user).performClick()
        settle()
        main.findViewById<View>(R.id.btnGoDeviceList).performClick()
        val list = openNext<DeviceListActivity>("device list")
        val rv = list.findViewById<RecyclerView>(R.id.recycler_view)
        // The unfiltered list holds ten devices.
        waitUntil("devices") { rv.adapter?.itemCount == 10 }
        // Lets the rows bind before their texts and images are read.
        settle()
        assertEquals("Device List", list.findViewById<MaterialToolbar>(R.id.toolbar).title)
        // ungrouped devices first: Car 2 (online, standing), Pickup 1 (moving), Old Van (offline)
        assertEquals(listOf("Car 2", "358899051000202", "Reg : 2024-03-01", "Exp : 2027-03-01"), rv.texts(0).take(4))
        // The actual text is passed as the assertion message, so a failing timestamp is shown in
        // the report.
        assertTrue(rv.texts(0)[4], rv.texts(0)[4].matches(Regex("Last Update : \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        // Each pair is a signal icon followed by a status dot. A row with no signal gets the
        // null-signal icon and a red dot.
        assertEquals(listOf(R.drawable.icon_signal_two, R.drawable.icon_circle_orange), rv.images(0))
        assertEquals(listOf(R.drawable.icon_signal_four, R.drawable.icon_circle_green), rv.images(1))
        assertEquals("Old Van", rv.texts(2)[0])
        assertEquals(listOf(R.drawable.icon_signal_null, R.drawable.icon_circle_red), rv.images(2))

        // the search in the toolbar narrows the list to the devices whose name or IMEI holds the text
        search(list, "truck")
        // "truck" matches three devices, including one whose name does not start with it.
        waitUntil("search result") { rv.adapter?.itemCount == 3 }
        settle()
        assertEquals(listOf("Truck 1", "Truck 2", "Demo Truck"), (0..2).map { rv.texts(it)[0] })

        // a tap opens the device's editor
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val next = nextStarted()!!
        assertEquals(UpdateDeviceActivity::class.java.name, next.component!!.className)
        assertEquals(102, next.getIntExtra("device_id", 0))
    }

    @Test
    fun theListFollowsTheLatestSearchText() {
        val main = login("manager@fleet-tracker.example", "manager123")
        waitUntil("session data") { SessionManager(app).level == "Manager" }
        main.findViewById<View>(R.id.navigation_user).performClick()
        settle()
        // the first load (an empty search) is answered 2 s late, after the search typed meanwhile; the trucks' icon
        // cannot be had
        failing("/api/get_devices", "slow")
        failing("/images/device_icons/rotating/truck.png")
        main.findViewById<View>(R.id.btnGoDeviceList).performClick()
        val list = openNext<DeviceListActivity>("device list")
        val rv = list.findViewById<RecyclerView>(R.id.recycler_view)
        search(list, "truck")
        waitUntil("search result") { rv.adapter?.itemCount == 3 }
        // Waits longer than the two-second delay, so the late unfiltered answer has arrived before
        // the count is checked again.
        settle(2500)
        // The count is still three, so the late answer did not replace the newer search result.
        assertEquals(3, rv.adapter?.itemCount)
        assertEquals("Truck 1", rv.texts(0)[0])
        assertNull(rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.icon).drawable)

        // a cleared search lists each device once
        search(list, "")
        waitUntil("all devices") { rv.adapter?.itemCount == 10 }
        settle()
        // Ten rows after clearing means the earlier answers were not added on top of each other.
        assertEquals(10, rv.adapter?.itemCount)
        val van = (0 until 10).first { rv.texts(it)[0] == "Van 1" }
        // Only the truck icon fails, so the van's icon does load.
        waitUntil("Van 1's icon") { rv.findViewHolderForAdapterPosition(van)!!.itemView.findViewById<ImageView>(R.id.icon).drawable != null }
    }

    /** Name, IMEI, registration, expiry and last update of the row at [position]. */
    private fun RecyclerView.texts(position: Int): List<String> {
        // A holder exists only for a row that has been laid out, so the list is scrolled and
        // settled before it is looked up.
        scrollToPosition(position)
        settle(100)
        val row = findViewHolderForAdapterPosition(position)!!.itemView
        // The order of these ids sets the order of the returned list, so `[0]` is always the name.
        return listOf(R.id.name_child, R.id.imei, R.id.description, R.id.activation, R.id.last_update)
            .map { row.findViewById<TextView>(it).text.toString() }
    }

    /** Signal and status images of the row at [position]. */
    private fun RecyclerView.images(position: Int): List<Int> {
        val row = findViewHolderForAdapterPosition(position)!!.itemView
        // `createdFromResId` is the drawable resource each image was loaded from, which lets the
        // test compare icons by id.
        return listOf(R.id.rssi, R.id.speed).map { shadowOf(row.findViewById<ImageView>(it).drawable).createdFromResId }
    }
}
