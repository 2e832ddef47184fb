/*
 * Covers registering a device through the device form. A manager registers for a client using the
 * paged and searchable owner list, the group and icon pickers, and an odometer value that becomes
 * a sensor. The tests also cover each missing-field warning and the server's refusals, an account
 * created with an empty manager_id that registers for itself, and answers that fail, arrive as
 * HTML or name only an "error". Helpers open the form from the Device tab, choose an owner, and
 * submit while expecting a refusal. The top-level api() and pick() are internal, so other test
 * files of the module can call them. Results are checked on the screen and in the server's stored
 * state.
 */
package net.milafen.view.ui.device.manage

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import net.milafen.AppTest
import net.milafen.R
import net.milafen.click
import net.milafen.helper.SessionManager
import net.milafen.view.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate

class CreateDeviceActivityTest : AppTest() {

    @Test
    fun managerRegistersADeviceForAClient() {
        // ten more clients: the owner list has a second page
        val hash = api("/api/login", "email" to "manager@fleet-tracker.example", "password" to "manager123")
            .getString("user_api_hash")
        // Ten more clients make the owner list longer than one page: the assertions below expect
        // 11 rows at first and 15 after Load more.
        for (i in 1..10) api("/api/admin/client?user_api_hash=$hash", "email" to "client$i@fleet-tracker.example",
            "password" to "pw$i", "password_confirmation" to "pw$i", "devices_limit" to "5")

        val form = openForm("manager@fleet-tracker.example", "manager123")
        form.findViewById<EditText>(R.id.etName).setText("Truck 9")
        form.findViewById<EditText>(R.id.etImei).setText("358899051000909")
        form.findViewById<EditText>(R.id.etSimCard).setText("081200000909")
        pick(form.findViewById(R.id.etGpsType), "h0", "h02")
        waitUntil("port of h02") { form.findViewById<EditText>(R.id.etPort).text.toString() == "5013" }

        // owner: the paged list (the manager first), "Load more" at its end, then a search
        form.click("Choose")
        val users = form.findViewById<RecyclerView>(R.id.rvMainListUser)
        waitUntil("first page") { users.adapter?.itemCount == 11 }
        settle()
        assertEquals("manager@fleet-tracker.example (Manager)", users.row(0, R.id.name))
        // Scrolling to the end lays out the "Load more" row so that it can be clicked.
        users.scrollBy(0, 10_000)
        form.click("Load more")
        waitUntil("second page") { users.adapter!!.itemCount == 15 }
        form.findViewById<SearchView>(R.id.searchUser).setQuery("user@", false)
        waitUntil("search") { users.adapter!!.itemCount == 1 }
        // The row description shows the owner's device count against its limit, with a leading
        // space.
        assertEquals(" Device : 3 of 5", users.row(0, R.id.description))
        // the search cleared: page 1 afresh, the own row first, and Load more brings page 2 again
        form.findViewById<SearchView>(R.id.searchUser).setQuery("", false)
        // form.user is the list behind the owner rows. Clearing the search must reload page 1, so
        // it returns to 11 entries.
        waitUntil("page 1 again") { form.user.size == 11 }
        settle()
        // Eleven distinct emails means the cleared search did not leave earlier rows duplicated in
        // the list.
        assertEquals(11, form.user.map { it.email }.distinct().size)
        assertEquals("manager@fleet-tracker.example", form.user[0].email)
        users.scrollBy(0, 10_000)
        form.click("Load more")
        waitUntil("second page again") { form.user.size == 15 }
        form.findViewById<SearchView>(R.id.searchUser).setQuery("user@", false)
        waitUntil("search again") { users.adapter!!.itemCount == 1 }
        // The single row that the search for "user@" leaves is chosen as owner.
        users.getChildAt(0).performClick()
        settle()
        assertEquals("user@fleet-tracker.example", form.findViewById<TextView>(R.id.userFor).text.toString())
        pick(form.findViewById(R.id.etGrouping), "Ca", "Cars")
        settle()

        form.findViewById<View>(R.id.changeIcon).performClick()
        settle()
        // The third icon in the picker (index 2) is chosen; the image view filling in shows it was
        // downloaded.
        form.findViewById<RecyclerView>(R.id.rvMainListIcon).getChildAt(2).performClick()
        waitUntil("picked icon") { form.findViewById<ImageView>(R.id.imgIcon).drawable != null }
        form.findViewById<EditText>(R.id.etOdometer).setText("500")
        form.click("Register device")

        waitUntil("success panel") { form.findViewById<View>(R.id.layout_success).isShown }
        // The success panel names the server domain, the IP and the port of the chosen GPS type,
        // h02, which is 5013 as filled in above.
        assertTrue(form.findViewById<TextView>(R.id.infoIP).text.toString()
            .endsWith("domain server tracking-host.example, atau IP 203.0.113.10 dan Port 5013 "))
        // The odometer sensor is added in a separate call after the device, so the test waits for
        // it before reading the server state.
        waitUntil("odometer sensor") { requests().contains("/api/add_sensor") }
        val devices = state("devices")
        val d = devices.getJSONObject(devices.length() - 1)
        // The new device is the last stored one, and its fields are joined with "|" for one
        // comparison. Its expiry is today plus 365 days for this manager-made device.
        assertEquals("Truck 9|358899051000909|081200000909|h02|3|3|48|" + LocalDate.now().plusDays(365),
            listOf("name", "imei", "sim_number", "device_model", "user_id", "group_id", "icon_id", "expiration_date")
                .joinToString("|") { d.getString(it) })
        val sensor = d.getJSONArray("sensors").getJSONObject(0)
        // The 500 typed in the form is stored as the device's first sensor, of type odometer.
        assertEquals("odometer 500", sensor.getString("type") + " " + sensor.getString("value"))

        // OK: the main screen again, whose device list now holds the new device
        form.click("OK")
        val main = openNext<MainActivity>("main screen")
        main.findViewById<View>(R.id.navigation_device).performClick()
        waitUntil("device list") { main.findViewById<ExpandableListView>(R.id.expandMain)?.expandableListAdapter != null }
        val adapter = main.findViewById<ExpandableListView>(R.id.expandMain).expandableListAdapter
        // Each child of the device list renders as "|"-separated text with the device name second,
        // so split("|")[1] collects the names.
        val names = (0 until adapter.groupCount).flatMap { g ->
            (0 until adapter.getChildrenCount(g)).map { adapter.getChild(g, it).toString().split("|")[1] }
        }
        assertTrue(names.toString(), "Truck 9" in names)
        // The 10 seeded devices plus the new one.
        assertEquals(11, names.size)
    }

    @Test
    fun missingFieldsAndRefusedRegistrations() {
        val form = openForm("manager@fleet-tracker.example", "manager123")
        // each missing field in turn gives its warning, and nothing is sent
        val warnings = ArrayList<String>()
        // Each round clicks Register before filling the next field, so the warnings come in the
        // order of name, IMEI, GPS type, SIM and owner. The 0 entry marks the last round, where
        // only the owner is missing and nothing is typed.
        for ((field, value) in listOf(R.id.etName to "Truck 9", R.id.etImei to "358899051000101",
                R.id.etGpsType to "gt06", R.id.etSimCard to "081200000101", 0 to "")) {
            form.click("Register device")
            warnings += waitForAlert(SweetAlertDialog.WARNING_TYPE).also { it.dismiss() }.contentText
            if (field != 0) form.findViewById<EditText>(field).setText(value)
        }
        assertEquals(listOf("Mohon Input Nama Device", "Mohon Input Imei", "Mohon Input GPS Type",
            "Mohon Input Nomor Simcard", "Mohon pilih user"), warnings)
        // No add_device call was made for any incomplete form.
        assertFalse(requests().contains("/api/add_device"))

        // the server refuses a known IMEI, a known SIM number, and an owner at its device limit
        chooseOwner(form, null)
        assertEquals("Register Gagal. IMEI GPS yang anda masukkan telah terdaftar", submitRefused(form))
        form.findViewById<EditText>(R.id.etImei).setText("358899051000909")
        // A new IMEI with Truck 1's SIM number is refused for the SIM instead.
        assertEquals("Register Gagal. Nomor simcard yang anda masukkan telah terdaftar", submitRefused(form))
        form.findViewById<EditText>(R.id.etSimCard).setText("081200000909")
        chooseOwner(form, "driver@")
        assertEquals("Batas input device di akun anda tercapai. Silahkan hubungi Admin atau Reseller kami.",
            submitRefused(form))
        // None of the refused submits stored a device: there are still 11.
        assertEquals(11, state("devices").length())

        // registered in a group of a new name
        chooseOwner(form, "user@")
        // "Depot" is typed, not picked from the suggestions. The server creates a group of that
        // title for the owner (user 3), and the new device is placed in it.
        form.findViewById<AutoCompleteTextView>(R.id.etGrouping).setText("Depot")
        form.click("Register device")
        waitUntil("success panel") { form.findViewById<View>(R.id.layout_success).isShown }
        val groups = state("groups")
        val depot = groups.getJSONObject(groups.length() - 1)
        assertEquals("Depot 3", depot.getString("title") + " " + depot.getInt("user_id"))
        // Index 11 is the first device added after the 11 already stored.
        val d = state("devices").getJSONObject(11)
        assertEquals("358899051000909 3 " + depot.getInt("id"),
            d.getString("imei") + " " + d.getInt("user_id") + " " + d.getInt("group_id"))
    }

    @Test
    fun userUnderTheAdminRegistersForItself() {
        val hash = api("/api/login", "email" to "admin@fleet-tracker.example", "password" to "admin123")
            .getString("user_api_hash")
        api("/api/admin/client?user_api_hash=$hash", "email" to "owner@fleet-tracker.example", "manager_id" to "",
            "password" to "owner123", "password_confirmation" to "owner123", "devices_limit" to "2")
        val form = openForm("owner@fleet-tracker.example", "owner123")
        // no owner to pick: the device is the account's own, for 14 days
        assertFalse(form.findViewById<View>(R.id.layout_user_for).isShown)
        form.findViewById<EditText>(R.id.etName).setText("Van 9")
        form.findViewById<EditText>(R.id.etImei).setText("358899051000919")
        form.findViewById<EditText>(R.id.etSimCard).setText("081200000919")
        pick(form.findViewById(R.id.etGpsType), "gt", "gt06")
        form.click("Register device")
        waitUntil("success panel") { form.findViewById<View>(R.id.layout_success).isShown }
        val d = state("devices").getJSONObject(11)
        assertEquals("Van 9 " + SessionManager(app).userId + " " + LocalDate.now().plusDays(14),
            d.getString("name") + " " + d.getString("user_id") + " " + d.getString("expiration_date"))
    }

    @Test
    fun anotherOwnerAnUnloadableIconAndACutOffSensorCall() {
        val form = openForm("manager@fleet-tracker.example", "manager123")
        fill(form)
        chooseOwner(form, null)
        // A group is picked for the manager first; switching to an owner without groups must then
        // send group 0.
        pick(form.findViewById(R.id.etGrouping), "Tr", "Trucks")
        // an owner without groups: the group picked for the previous owner is not sent
        chooseOwner(form, "suspended@")
        // an icon that cannot be downloaded: the icon stays as it was
        form.findViewById<View>(R.id.changeIcon).performClick()
        settle()
        // The icon's image is made to fail after the picker has opened, so the tap finds the icon
        // but cannot download it, and the image view stays empty.
        failing("/images/device_icons/rotating/3.png")
        form.findViewById<RecyclerView>(R.id.rvMainListIcon).getChildAt(1).performClick()
        settle()
        assertNull(form.findViewById<ImageView>(R.id.imgIcon).drawable)
        // the sensor call cut off: the device is registered, the failure shown
        failing("/api/add_sensor")
        form.click("Register device")
        waitUntil("sensor failure") { ShadowToast.getTextOfLatestToast()?.startsWith("Error occurred") == true }
        assertTrue(form.findViewById<View>(R.id.layout_success).isShown)
        assertEquals("5|0|46", records("devices").last().let { d ->
            listOf("user_id", "group_id", "icon_id").joinToString("|") { d.getString(it) } })
    }

    @Test
    fun registrationsAnsweredWithoutTheirText() {
        val form = openForm("manager@fleet-tracker.example", "manager123")
        fill(form)
        chooseOwner(form, null)
        // cut off, or an HTML page for an answer: the failure is shown
        failuresShowAToast(form, "Register device", "/api/add_device")
        // a refusal that names its cause under "error" only
        failing("/api/add_device", "error")
        form.click("Register device")
        assertEquals("Not allowed", waitForAlert(SweetAlertDialog.WARNING_TYPE).contentText)
    }

    /**
     * Fills the four required text fields by typing only. The GPS type is typed without choosing a
     * suggestion, so no port is filled in.
     */
    private fun fill(form: CreateDeviceActivity) {
        form.findViewById<EditText>(R.id.etName).setText("Truck 9")
        form.findViewById<EditText>(R.id.etImei).setText("358899051000909")
        form.findViewById<EditText>(R.id.etGpsType).setText("gt06")
        form.findViewById<EditText>(R.id.etSimCard).setText("081200000909")
    }

    /** Logs in, opens the Device tab and taps its add-device button. */
    private fun openForm(email: String, password: String): CreateDeviceActivity {
        // The session's level and a device limit other than "0" must be stored before the Device
        // tab is opened; the test waits for both.
        val main = login(email, password)
        waitUntil("session data") { SessionManager(app).level.isNotEmpty() && SessionManager(app).deviceLimit != "0" }
        main.findViewById<View>(R.id.navigation_device).performClick()
        settle()
        main.findViewById<View>(R.id.btnNewDevice).performClick()
        return openNext("device form")
    }

    /** Picks the first owner that [search] finds (null: the first of the list, the signed-in account). */
    private fun chooseOwner(form: CreateDeviceActivity, search: String?) {
        form.click("Choose")
        val users = form.findViewById<RecyclerView>(R.id.rvMainListUser)
        if (search != null) form.findViewById<SearchView>(R.id.searchUser).setQuery(search, false)
        // With a search, it waits until exactly one row matches. Without one, it only waits for
        // the adapter, and row 0 is the signed-in account.
        waitUntil("owner $search") { users.adapter != null && (search == null || users.adapter!!.itemCount == 1) }
        settle()
        users.getChildAt(0).performClick()
        settle()
    }

    private fun submitRefused(form: CreateDeviceActivity): String {
        form.click("Register device")
        // The error alert's text is returned after the alert is dismissed, so the form can be
        // changed and submitted again.
        return waitForAlert(SweetAlertDialog.ERROR_TYPE).also { it.dismiss() }.contentText
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position not laid out, and then !! fails
     * the test.
     */
    private fun RecyclerView.row(position: Int, id: Int): String =
        findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()
}

/** Calls the server's API directly, as another client would: a form POST; returns its answer. */
internal fun api(path: String, vararg form: Pair<String, String>): JSONObject {
    val c = URL("http://127.0.0.1$path").openConnection(Proxy.NO_PROXY) as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.outputStream.use { out ->
        out.write(form.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray())
    }
    return JSONObject(c.inputStream.bufferedReader().readText())
}

/** Types [typed] into a suggestion field and taps [choice] in the suggestions that drop down. */
internal fun AppTest.pick(field: AutoCompleteTextView, typed: String, choice: String) {
    field.requestFocus()
    field.setText(typed)
    settle()
    field.showDropDown()
    // The drop-down just shown is the application's latest ListPopupWindow, taken from
    // Robolectric's shadow of the app.
    val popup = shadowOf(app).latestListPopupWindow
    // lay the drop-down out as the screen would, so that its rows exist
    popup.listView!!.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST))
    popup.listView!!.layout(0, 0, 480, popup.listView!!.measuredHeight)
    // The choice is found by its position in the field's adapter; the first() call fails if it is
    // not among the suggestions.
    val at = (0 until field.adapter.count).first { field.adapter.getItem(it) == choice }
    assertTrue(popup.performItemClick(at))
    settle()
}
