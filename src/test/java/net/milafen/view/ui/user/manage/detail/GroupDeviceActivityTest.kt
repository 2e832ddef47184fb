/*
 * Checks the group-device screen, which lists a group's devices with a checkbox ticked for each
 * member. Ticking a box asks the server to add that device to the group, and unticking asks it to
 * remove it. Each change is checked through its toast and the device's group_id in the server
 * state. The helpers only read laid-out children of the list, so they see only rows that are on
 * screen. One test checks that a failed icon download and a cleared search leave the list intact.
 * Another checks that a manager who does not own the group is refused.
 */
package net.milafen.view.ui.user.manage.detail

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import net.milafen.AppTest
import net.milafen.R
import net.milafen.click
import net.milafen.view.ui.user.manage.GroupListActivity
import net.milafen.view.ui.user.manage.search
import net.milafen.view.ui.user.manage.tapRow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class GroupDeviceActivityTest : AppTest() {

    private fun GroupDeviceActivity.row(name: String): View {
        val rv = findViewById<RecyclerView>(R.id.rvMainDevice)
        // Matches on the exact text of the name view and throws NoSuchElementException when no
        // visible row has that name.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.name_child).text == name }
    }

    private fun GroupDeviceActivity.ticked(): List<String> {
        val rv = findViewById<RecyclerView>(R.id.rvMainDevice)
        // Returns the names of the checked rows in list order, which is why the last check in the
        // first test expects "Truck 2" before "Van 1".
        return (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.findViewById<CheckBox>(R.id.checkbox).isChecked }
            .map { it.findViewById<TextView>(R.id.name_child).text.toString() }
    }

    /**
     * Reads the group_id that the server state holds for the device with this id. A value of 0
     * means the device is in no group.
     */
    private fun groupOf(device: Int): Int = device(device).getInt("group_id")

    @Test
    fun managerTicksDevicesIntoAGroup() {
        userTab("manager@fleet-tracker.example", "manager123").click("Group List")
        tapRow(openNext<GroupListActivity>().findViewById(R.id.rvMain), "Trucks")
        val devices = openNext<GroupDeviceActivity>()
        assertEquals("Group : Trucks", devices.findViewById<Toolbar>(R.id.toolbar).title)
        // The adapter holds 10 devices, members and non-members alike, and only the two trucks
        // start out ticked.
        waitUntil("devices") { devices.findViewById<RecyclerView>(R.id.rvMainDevice).adapter?.itemCount == 10 }
        assertEquals(listOf("Truck 1", "Truck 2"), devices.ticked())

        devices.row("Van 1").findViewById<CheckBox>(R.id.checkbox).performClick()
        waitUntil("added") { ShadowToast.getTextOfLatestToast() == "berhasil ditambahkan ke group" }
        // The device ticked here has id 103 and now belongs to group 1.
        assertEquals(1, groupOf(103))

        devices.row("Truck 1").findViewById<CheckBox>(R.id.checkbox).performClick()
        waitUntil("removed") { ShadowToast.getTextOfLatestToast() == "berhasil dikeluarkan dari group" }
        // Unticking sets the device's group_id back to 0.
        assertEquals(0, groupOf(101))
        assertEquals(listOf("Truck 2", "Van 1"), devices.ticked())
    }

    @Test
    fun aFailedIconKeepsItsRowAndAClearedSearchListsEachDeviceOnce() {
        userTab("manager@fleet-tracker.example", "manager123").click("Group List")
        val groups = openNext<GroupListActivity>()
        // The icon path is set to fail before the group row is tapped, so the device screen's icon
        // loads fail from the start.
        failing("/images/device_icons/rotating/truck.png")
        tapRow(groups.findViewById(R.id.rvMain), "Trucks")
        val devices = openNext<GroupDeviceActivity>()
        val rv = devices.findViewById<RecyclerView>(R.id.rvMainDevice)
        waitUntil("devices") { rv.adapter?.itemCount == 10 }
        search(devices, "truck")
        waitUntil("search") { rv.adapter?.itemCount == 3 }
        search(devices, "")
        waitUntil("all again") { rv.adapter?.itemCount == 10 }
        settle()
        // The count is checked again after settling. A late icon callback or search result that
        // re-adds rows would raise it above 10.
        assertEquals(10, rv.adapter?.itemCount)
    }

    @Test
    fun anotherManagersGroupIsRefused() {
        login("manager2@fleet-tracker.example", "manager234")
        // The screen is opened directly with the extras it reads: the group id and the title text.
        val devices = open<GroupDeviceActivity>(Intent(app, GroupDeviceActivity::class.java)
            .putExtra("group_id", 1).putExtra("group_name", "Trucks"))
        // This manager sees only its own single device.
        waitUntil("devices") { devices.findViewById<RecyclerView>(R.id.rvMainDevice).adapter?.itemCount == 1 }
        devices.row("Bus 1").findViewById<CheckBox>(R.id.checkbox).performClick()
        waitUntil("refused") { ShadowToast.getTextOfLatestToast() == "gagal menambahkan ke group" }
        // The device's group_id stays 0 after the refusal.
        assertEquals(0, groupOf(601))
    }
}
