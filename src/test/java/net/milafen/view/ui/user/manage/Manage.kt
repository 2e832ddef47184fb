package net.milafen.view.ui.user.manage

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import net.milafen.AppTest
import net.milafen.R
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowDialog

/* Helpers of the tests of the user and group management screens (Manager and Admin). */

/** The texts of every row of the list as its adapter draws them, each row's texts joined by "|". */
@Suppress("UNCHECKED_CAST")
fun RecyclerView.rows(): List<String> {
    val a = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>? ?: return emptyList()
    return (0 until a.itemCount).map { i ->
        val h = a.createViewHolder(this, a.getItemViewType(i))
        a.bindViewHolder(h, i)
        texts(h.itemView).joinToString("|")
    }
}

private fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** Taps the row of the list that shows [label] (scrolled to first, as a user would). */
fun AppTest.tapRow(rv: RecyclerView, label: String) {
    var i = -1
    waitUntil("row $label") { rv.rows().indexOfFirst { label in it.split("|") }.also { i = it } >= 0 }
    rv.scrollToPosition(i)
    settle(200)
    assertEquals(true, rv.findViewHolderForAdapterPosition(i)!!.itemView.performClick())
}

/**
 * Types [text] into the search box of the toolbar's menu of [screen]. A box opened afresh starts empty, which
 * loads the unfiltered list: that answer is let in first, so that it does not overtake the search's.
 */
fun AppTest.search(screen: Activity, text: String) {
    val item = screen.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
    if (!item.isActionViewExpanded) {
        item.expandActionView()
        settle()
    }
    (item.actionView as SearchView).setQuery(text, false)
}

/** The dialog of the SweetAlert library now showing: types [text] into its field (if any) and confirms. */
fun AppTest.confirmDialog(text: String? = null) {
    val dialog = ShadowDialog.getLatestDialog() as SweetAlertDialog
    settle()
    if (text != null) dialog.window!!.decorView.edit()!!.setText(text)
    dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick()
}

private fun View.edit(): EditText? = when (this) {
    is EditText -> this
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).edit() }
    else -> null
}
