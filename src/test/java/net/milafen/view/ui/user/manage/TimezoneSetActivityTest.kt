/*
 * Checks the timezone screen reached from the User tab: it loads the account's current timezone
 * and the full timezone list, searches and picks a row in the modal list, and saves the pick to
 * the server's account record. After saving, the success alert's confirm button closes the screen,
 * and reopening it must show the saved timezone. The rest of the test checks that clearing the
 * search restores the whole list without duplicate rows, that saving without a pick sends a second
 * update with the same timezone, and that a search with no match shows no row.
 */
package net.milafen.view.ui.user.manage

import android.view.View
import android.widget.EditText
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import net.milafen.AppTest
import net.milafen.R
import net.milafen.click
import net.milafen.view.ui.user.tapButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TimezoneSetActivityTest : AppTest() {

    @Test
    fun pickAndSaveATimezone() {
        val tab = userTab("user@fleet-tracker.example", "user123")
        tab.click("Timezone")
        var screen = openNext<TimezoneSetActivity>()
        val field = screen.findViewById<EditText>(R.id.etName)
        val rows = screen.findViewById<RecyclerView>(R.id.rvMainListTimezone)
        // The screen counts as ready only when both hold at once: the field shows the stored
        // timezone and the adapter has all 11 rows.
        waitUntil("current timezone and list") { field.text.toString() == "(UTC+07:00) Jakarta" && rows.adapter?.itemCount == 11 }

        field.performClick()
        val modal = screen.findViewById<View>(R.id.layout_modal_list_timezone)
        assertEquals(View.VISIBLE, modal.visibility)
        screen.findViewById<SearchView>(R.id.searchTimezone).setQuery("tokyo", false)
        // The item count alone is not enough: childCount must also be 1, so the row has been laid
        // out and getChildAt(0) returns it.
        waitUntil("search") { rows.adapter?.itemCount == 1 && rows.childCount == 1 }
        val row = rows.getChildAt(0)
        assertEquals("(UTC+09:00) Tokyo", row.findViewById<TextView>(R.id.name).text.toString())
        row.performClick()
        // No wait is needed before these checks, because the row's click handler hides the modal
        // and fills the field in the same call.
        assertEquals(View.GONE, modal.visibility)
        assertEquals("(UTC+09:00) Tokyo", field.text.toString())

        screen.tapButton("Save")
        val done = waitForAlert(SweetAlertDialog.SUCCESS_TYPE)
        assertEquals("Berhasil merubah timezone anda", done.contentText)
        // The third account record is the one for the logged-in user.
        assertEquals(89, state("accounts").getJSONObject(2).getInt("timezone_id"))
        done.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick()
        assertTrue(screen.isFinishing)

        tab.click("Timezone")
        // The activity type is taken from the existing screen variable, so it is
        // TimezoneSetActivity again.
        screen = openNext()
        waitUntil("timezone read again") { screen.findViewById<EditText>(R.id.etName).text.toString() == "(UTC+09:00) Tokyo" }

        // the search box cleared lists each timezone once
        val list = screen.findViewById<RecyclerView>(R.id.rvMainListTimezone)
        val box = screen.findViewById<SearchView>(R.id.searchTimezone)
        screen.findViewById<EditText>(R.id.etName).performClick()
        waitUntil("list") { list.adapter?.itemCount == 11 }
        box.setQuery("tokyo", false)
        waitUntil("search") { list.adapter?.itemCount == 1 }
        box.setQuery("", false)
        waitUntil("all again") { list.adapter?.itemCount == 11 }
        // The count is checked again after settling. A late callback that appends rows would push
        // it above 11 after the wait had already passed.
        settle()
        assertEquals(11, list.adapter?.itemCount)

        // Save without picking a row keeps the user's own timezone
        screen.tapButton("Save")
        // A second call to the update endpoint shows that this save was sent even though no row
        // was picked.
        waitUntil("saved again") { sent("/api/update_timezone").size == 2 }
        assertEquals(89, state("accounts").getJSONObject(2).getInt("timezone_id"))

        // a search that matches no timezone shows no row
        box.setQuery("nowhere", false)
        // This checks childCount, the rows actually drawn, rather than the adapter's count.
        waitUntil("no match") { list.childCount == 0 }
    }
}
