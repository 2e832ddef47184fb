/*
 * Creates, renames, deletes and searches the manager's groups, checking the list and the server's
 * groups and devices state. After a rename or a delete the screen is opened again, and the test
 * waits for the reloaded rows. `tapIcon` finds a row by its group name and taps one of its icons.
 */
package net.milafen.view.ui.user.manage

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import net.milafen.AppTest
import net.milafen.R
import net.milafen.click
import net.milafen.findText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class GroupListActivityTest : AppTest() {

    /**
     * Binds every item through the adapter, so rows that are not on screen are included too.
     */
    private fun GroupListActivity.rows() = findViewById<RecyclerView>(R.id.rvMain).rows()

    /** Taps the icon [id] of the row of group [name]. */
    private fun GroupListActivity.tapIcon(name: String, id: Int) {
        // Climbs from the text up to the view whose parent is the list, which is the row root, and
        // then looks up the icon within that row.
        var v = window.decorView.findText(name)!!
        while (v.parent !is RecyclerView) v = v.parent as View
        v.findViewById<View>(id).performClick()
    }

    /**
     * The titles of the groups in the server's state, in stored order.
     */
    private fun titles(): List<String> = state("groups").let { g -> (0 until g.length()).map { g.getJSONObject(it).getString("title") } }

    @Test
    fun managerCreatesRenamesDeletesAndSearchesGroups() {
        userTab("manager@fleet-tracker.example", "manager123").click("Group List")
        var groups = openNext<GroupListActivity>()
        waitUntil("groups") { groups.rows() == listOf("Trucks", "Vans") }

        groups.click("New group")
        // The name is typed into the dialog's field before confirming.
        confirmDialog("Buses")
        waitUntil("new group listed") { groups.rows() == listOf("Trucks", "Vans", "Buses") }

        groups.tapIcon("Vans", R.id.icon_update)
        confirmDialog("Pickups")
        assertEquals("updating...", ShadowToast.getTextOfLatestToast())
        // Renaming reopens the group list, so the test waits for the new screen.
        groups = openNext()
        waitUntil("renamed") { groups.rows() == listOf("Trucks", "Pickups", "Buses") }

        groups.tapIcon("Trucks", R.id.icon_delete)
        confirmDialog()
        assertEquals("deleting...", ShadowToast.getTextOfLatestToast())
        groups = openNext()
        waitUntil("deleted") { groups.rows() == listOf("Pickups", "Buses") }
        // The server's state also holds groups that the list does not show. The deleted group is
        // removed from it.
        assertEquals(listOf("Pickups", "Cars", "Demo Fleet", "Buses"), titles())
        // After the delete, the first device in the server's state has a `group_id` of 0.
        assertEquals(0, state("devices").getJSONObject(0).getInt("group_id"))

        search(groups, "bus")
        waitUntil("search") { groups.rows() == listOf("Buses") }
        // a search that matches no group shows no rows
        search(groups, "train")
        // With no match the list has no children, because `rows()` would also bind items the
        // adapter still reports.
        waitUntil("no match") { groups.findViewById<RecyclerView>(R.id.rvMain).childCount == 0 }
    }
}
