/*
 * Drives the Device tab of the main screen against the local server and checks what it shows: the
 * Semua, Online and Offline tabs with their counts, the expandable list of groups and device rows,
 * and what the add-device button does for each kind of account. Each test signs in with login(),
 * opens the tab through the bottom navigation and waits for a page's list with deviceList() before
 * it asserts anything. groups() and row() read the list's adapter and row views, so assertions
 * compare plain titles, names and drawable resource ids. One test keeps its own activity
 * controller so that it can recreate the screen and check that each page keeps its filter.
 */
package net.milafen.view.ui.device

import android.content.Intent
import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.tabs.TabLayout
import net.milafen.AppTest
import net.milafen.R
import net.milafen.helper.SessionManager
import net.milafen.view.MainActivity
import net.milafen.view.ui.device.manage.CreateDeviceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

class DeviceFragmentTest : AppTest() {

    @Test
    fun devicesByStatusWithCountsInTheTabs() {
        val main = login("manager@fleet-tracker.example", "manager123")
        main.findViewById<View>(R.id.navigation_device).performClick()
        val all = deviceList(main, "all")
        val tabs = main.findViewById<TabLayout>(R.id.tabs_main)
        // The tab titles change only once the data has arrived, so the test waits on the Offline
        // count before reading the others; 7 online plus 3 offline make the 10 of Semua.
        waitUntil("counts in the tabs") { tabs.getTabAt(2)!!.text == "Offline [3]" }
        assertEquals(listOf("Semua [10]", "Online [7]"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals("manager", main.findViewById<TextView>(R.id.toolbar_title).text.toString())
        // Group titles carry their device count in parentheses: 3 + 2 + 1 + 2 + 2 = 10, which
        // matches the flattened size checked next.
        assertEquals(setOf("Ungrouped (3)", "Trucks (2)", "Vans (1)", "Cars (2)", "Demo Fleet (2)"), groups(all).keys)
        assertEquals(10, groups(all).values.flatten().size)

        // name, time, speed, signal and status dot: moving, standing (ack) and offline
        row(all, "Pickup 1", R.drawable.icon_signal_four, R.drawable.icon_circle_green)
        // row() returns the speed text, so the standing car can be checked for exactly 0 kph,
        // while the other rows only have to match the number pattern.
        assertEquals("0 kph", row(all, "Car 2", R.drawable.icon_signal_two, R.drawable.icon_circle_orange))
        row(all, "Old Van", R.drawable.icon_signal_null, R.drawable.icon_circle_red)

        tabs.getTabAt(2)!!.view.performClick()
        // Tab 2 is Offline: its list holds just the three devices counted in that tab's title.
        assertEquals(setOf("Old Van", "Van 1", "Motor 1"), groups(deviceList(main, "offline")).values.flatten().toSet())
        tabs.getTabAt(1)!!.view.performClick()
        val online = groups(deviceList(main, "online"))
        assertEquals(setOf("Truck 1", "Truck 2", "Car 1", "Car 2", "Demo Car", "Demo Truck", "Pickup 1"), online.values.flatten().toSet())
        // A group with no online device stays in the Online list with a zero count instead of
        // being dropped.
        assertTrue(online.containsKey("Vans (0)"))
    }

    @Test
    fun addDeviceOpensTheCreateScreen() {
        val main = deviceTab("manager@fleet-tracker.example", "manager123")
        main.findViewById<View>(R.id.btnNewDevice).performClick()
        // Exactly one intent is expected from the manager's tap, and it is for the create screen.
        assertEquals(listOf(CreateDeviceActivity::class.java.name), started().map { it.component?.className })
    }

    @Test
    fun addDeviceAsUserShowsTheManagersContact() {
        val main = deviceTab("user@fleet-tracker.example", "user123")
        main.findViewById<View>(R.id.btnNewDevice).performClick()
        val dialog = waitForAlert(SweetAlertDialog.WARNING_TYPE)
        val info = dialog.window!!.decorView
        // Both texts end in a space, and the comparison is on those exact strings.
        assertEquals("Silahkan hubungi Budi Manager ", info.findViewById<TextView>(R.id.text).text.toString())
        assertEquals("6281234567890 ", info.findViewById<TextView>(R.id.number).text.toString())
        info.findViewById<View>(R.id.number).performClick()
        // The number shown in the dialog becomes the phone parameter of a WhatsApp send link, and
        // that link is the only intent started.
        assertEquals(listOf("https://api.whatsapp.com/send?phone=6281234567890&text=Hallo"), started().map { it.data.toString() })
    }

    @Test
    fun addDeviceWithTheQuotaUsedUpIsRefused() {
        val main = deviceTab("driver@fleet-tracker.example", "driver123")
        main.findViewById<View>(R.id.btnNewDevice).performClick()
        // For this account the tap stops at a warning about the manager's remaining quota.
        assertEquals("Sisa kuota manager anda tidak mencukupi.", waitForAlert(SweetAlertDialog.WARNING_TYPE).contentText)
        assertTrue(started().none { it.component?.className == CreateDeviceActivity::class.java.name })
    }

    @Test
    fun pagesMadeAgainShowTheirOwnGroups() {
        login("manager@fleet-tracker.example", "manager123")
        // a screen of our own, that the system can make again
        val screen = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java))
            .create().start().postCreate(null).resume().visible()
        // main is a var because recreate() replaces the activity, and the new instance has to be
        // fetched from the controller again.
        var main = screen.get()
        main.findViewById<View>(R.id.navigation_device).performClick()
        deviceList(main, "all")
        // Expected after the new device is added: Ungrouped grows from 3 to 4 and the other groups
        // stay the same.
        val groups = setOf("Ungrouped (4)", "Trucks (2)", "Vans (1)", "Cars (2)", "Demo Fleet (2)")
        // a new ungrouped device; Offline lets the first page go, Online makes its view again
        val form = "name=Van+2&imei=358899051000999&user_api_hash=" + SessionManager(app).token
        // The device is added straight through the server's API with the session token, outside
        // the app's UI, so the list can only learn of it by loading again.
        val c = URL("http://127.0.0.1/api/add_device?$form").openConnection(Proxy.NO_PROXY) as HttpURLConnection
        // A status of 1 in the JSON answer means the server accepted the device.
        assertEquals(1, JSONObject(c.apply { requestMethod = "POST" }.inputStream.bufferedReader().readText()).getInt("status"))
        val tabs = main.findViewById<TabLayout>(R.id.tabs_main)
        for (tab in listOf(1, 2, 1)) {
            tabs.getTabAt(tab)!!.view.performClick()
            // settle() after each tap lets the page change finish before the next tab is chosen.
            settle()
        }
        waitUntil("groups once") { groups(deviceList(main, "all")).keys == groups }

        // made again by the system (rotation): each page keeps its filter
        screen.recreate()
        main = screen.get()
        waitUntil("groups after rotation") { groups(deviceList(main, "all")).keys == groups }
        // Still 7 online, the same count as before the device was added, now read from the
        // recreated screen's Online page.
        assertEquals(7, groups(deviceList(main, "online")).values.flatten().size)
    }

    /** Signs in and opens the Device tab once its list and the statistics behind its add-device button have loaded. */
    private fun deviceTab(email: String, password: String): MainActivity {
        val main = login(email, password)
        main.findViewById<View>(R.id.navigation_device).performClick()
        deviceList(main, "all")
        // The button's behaviour depends on the statistics, so the test waits until two
        // get_statistic requests have been logged before any test taps it.
        waitUntil("statistics") { requests().count { it == "/api/get_statistic" } == 2 }
        settle()
        // The result is dropped here; the tests that follow read started() expecting only the
        // intents caused by their own tap.
        started()
        return main
    }

    /** Group title -> device names, as the list holds them. */
    private fun groups(list: ExpandableListView): Map<String, List<String>> {
        // Each child is a '|'-separated string, and the second field is taken as the device name.
        val a = list.expandableListAdapter
        return (0 until a.groupCount).associate { g ->
            a.getGroup(g) as String to (0 until a.getChildrenCount(g)).map { (a.getChild(g, it) as String).split("|")[1] }
        }
    }

    /** Checks the row of [name] (time, signal, dot) and returns its speed text. */
    private fun row(list: ExpandableListView, name: String, signal: Int, dot: Int): String {
        val row = deviceRow(list, name)
        assertEquals(name, row.findViewById<TextView>(R.id.name).text.toString())
        // The time varies from run to run, so only its yyyy-MM-dd HH:mm:ss shape is checked.
        assertTrue(row.findViewById<TextView>(R.id.description).text.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        // shadowOf gives the resource id a drawable was created from, so icons are compared by
        // resource and not by pixels.
        assertEquals(signal, shadowOf(row.findViewById<ImageView>(R.id.satellite).drawable).createdFromResId)
        assertEquals(dot, shadowOf(row.findViewById<ImageView>(R.id.icon_online).drawable).createdFromResId)
        val speed = row.findViewById<TextView>(R.id.speed).text.toString()
        // Passing speed as the message shows the actual text when the pattern does not match.
        assertTrue(speed, speed.matches(Regex("\\d+ kph")))
        return speed
    }

    @Test
    fun deviceIconThatFailsLeavesTheListWorking() {
        val main = login("manager@fleet-tracker.example", "manager123")
        // The Monitor page is reached as the nav host's primary navigation fragment, and its map
        // fragment is found inside it.
        val monitor = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!
        var map: GoogleMap? = null
        (monitor.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        // The failure is set up only after the map has all 10 devices.
        waitUntil("the Monitor tab's markers") { map?.markers?.size == 10 }
        // the default icon, also Demo Car's, cannot be had: the list is shown, the other icons arrive
        failing("/images/device_icons/rotating/2.png")
        main.findViewById<View>(R.id.navigation_device).performClick()
        val all = deviceList(main, "all")
        // All 10 devices are still listed even though one image cannot be loaded.
        assertEquals(10, groups(all).values.flatten().size)
        row(all, "Demo Car", R.drawable.icon_signal_four, R.drawable.icon_circle_green)
        // Truck 1 uses a different image, so its icon still arrives.
        waitUntil("Truck 1's icon") { deviceRow(all, "Truck 1").findViewById<ImageView>(R.id.icon).drawable != null }
    }
}
