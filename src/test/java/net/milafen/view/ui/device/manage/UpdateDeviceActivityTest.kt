/*
 * Covers editing an existing device with the update form. The form is opened from the User tab's
 * device list as the manager or the admin, or directly with a device_id extra. The tests check the
 * prefilled fields and which fields are locked for the manager, and that clearing the owner search
 * reloads the list. They also cover saving name, SIM and odometer; the admin changing IMEI and
 * expiry after a known IMEI is refused; and a device without odometer or expiry saved twice.
 * Further tests cover a failed icon download, a move to an owner without groups, a refused load,
 * and failing or "error" answers. Each save is checked against the server's stored device.
 */
package net.milafen.view.ui.device.manage

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.google.android.material.appbar.MaterialToolbar
import net.milafen.AppTest
import net.milafen.R
import net.milafen.click
import net.milafen.helper.SessionManager
import net.milafen.view.ui.user.manage.DeviceListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateDeviceActivityTest : AppTest() {

    @Test
    fun managerChangesADevice() {
        val list = openDeviceList("manager@fleet-tracker.example", "manager123", "Manager", 10)
        val form = openDevice(list, 3, "Truck 1")
        // The order follows fields(): IMEI, name, SIM, GPS type, port, group, odometer, expiry and
        // owner.
        assertEquals(listOf("358899051000101", "Truck 1", "081200000101", "gt06", "5023", "Trucks", "12345",
            "2027-03-01 00:00:00", "manager@fleet-tracker.example"), form.fields())
        assertEquals("Detail : Truck 1", form.findViewById<MaterialToolbar>(R.id.toolbar).title)
        // IMEI and expiry belong to the Admin
        assertFalse(form.findViewById<View>(R.id.etImei).isEnabled)
        assertFalse(form.findViewById<View>(R.id.etExpiredDate).isEnabled)

        // the owner search cleared: page 1 afresh, the own row first
        form.click("Choose")
        val search = form.findViewById<SearchView>(R.id.searchUser)
        search.setQuery("user@", false)
        waitUntil("search") { form.user.size == 1 }
        search.setQuery("", false)
        // Clearing the search reloads the whole first page of five owners, with the signed-in
        // manager first.
        waitUntil("search cleared") { form.user.size == 5 }
        assertEquals("manager user demo suspended driver", form.user.joinToString(" ") { it.email.substringBefore("@") })
        // No owner is chosen: the list is left by tapping its modal layout, so the stored owner
        // stays 2.
        form.findViewById<View>(R.id.layout_modal_list_user).performClick()

        form.findViewById<EditText>(R.id.etName).setText("Truck 1A")
        form.findViewById<EditText>(R.id.etSimCard).setText("081200000999")
        form.findViewById<EditText>(R.id.etOdometer).setText("13000")
        form.click("Update")
        assertEquals("Data GPS Tracker berhasil dirubah", waitForAlert(SweetAlertDialog.SUCCESS_TYPE).contentText)
        // The odometer is saved in its own sensor call after the edit, so the test waits for that
        // call before reading the device.
        waitUntil("odometer saved") { requests().contains("/api/update_sensor") }
        settle()
        val d = device(101)
        // what was not changed stays: owner, group, expiry, the map icon no icon was picked for
        assertEquals("Truck 1A|081200000999|358899051000101|2|1|2027-03-01 00:00:00|48",
            listOf("name", "sim_number", "imei", "user_id", "group_id", "expiration_date", "icon_id")
                .joinToString("|") { d.getString(it) })
        assertEquals("13000", d.getJSONArray("sensors").getJSONObject(2).getString("value"))

        // opened again from the list, the device shows its new values
        form.finish()
        val again = openDevice(list, 3, "Truck 1A")
        // Indices 1, 2 and 6 of fields() are name, SIM and odometer.
        assertEquals(listOf("Truck 1A", "081200000999", "13000"), again.fields().let { listOf(it[1], it[2], it[6]) })
    }

    @Test
    fun adminChangesImeiAndExpiryAndIsRefusedAKnownImei() {
        val list = openDeviceList("admin@fleet-tracker.example", "admin123", "Admin", 11)
        val form = openDevice(list, 0, "Car 2")
        // Car 2 has no group, so the group field is empty.
        assertEquals(listOf("358899051000202", "Car 2", "081200000202", "tk103", "5002", "", "15000",
            "2027-03-01 00:00:00", "user@fleet-tracker.example"), form.fields())
        assertTrue(form.findViewById<View>(R.id.etImei).isEnabled)
        assertTrue(form.findViewById<View>(R.id.etExpiredDate).isEnabled)

        form.findViewById<EditText>(R.id.etImei).setText("358899051000101")
        form.click("Update")
        assertEquals("Register Gagal. IMEI GPS yang anda masukkan telah terdaftar",
            waitForAlert(SweetAlertDialog.ERROR_TYPE).also { it.dismiss() }.contentText)
        // The refused IMEI, which belongs to Truck 1, left the stored device unchanged.
        assertEquals("358899051000202", device(202).getString("imei"))

        form.findViewById<EditText>(R.id.etImei).setText("358899051000999")
        form.findViewById<EditText>(R.id.etExpiredDate).setText("2028-01-31")
        form.click("Update")
        waitForAlert(SweetAlertDialog.SUCCESS_TYPE)
        val d = device(202)
        // the device had no group and still has none
        assertEquals("358899051000999|2028-01-31|3|0", listOf("imei", "expiration_date", "user_id", "group_id")
            .joinToString("|") { d.getString(it) })
    }

    @Test
    fun aDeviceWithoutOdometerOrExpiryChangedTwice() {
        login("manager@fleet-tracker.example", "manager123")
        waitUntil("session data") { SessionManager(app).level == "Manager" }
        // registered elsewhere: no odometer sensor, no expiration date, an icon that cannot be downloaded
        val id = api("/api/add_device?user_api_hash=" + SessionManager(app).token, "name" to "Van 9",
            "imei" to "358899051000919", "icon_id" to "51").getInt("id")
        failing("/images/device_icons/bus.png")
        val form = openForm(id)
        waitUntil("form filled") { form.findViewById<EditText>(R.id.etName).text.toString() == "Van 9" }
        // A device without expiry shows "~" in the expiry field.
        assertEquals("~", form.findViewById<EditText>(R.id.etExpiredDate).text.toString())
        for (i in 1..2) {
            form.click("Update")
            waitForAlert(SweetAlertDialog.SUCCESS_TYPE).dismiss()
            // Each save adds exactly one sensor call, and yet only one sensor is stored after
            // both: the second save changes the odometer made by the first instead of adding
            // another.
            waitUntil("odometer saved") { requests().count { it.endsWith("_sensor") } == i }
            settle()
        }
        assertEquals(1, device(id).getJSONArray("sensors").length())
        // sent as a device without expiry
        assertEquals("0|", sent("/api/edit_device").last().let {
            it.getString("enable_expiration_date") + "|" + it.getString("expiration_date") })
    }

    @Test
    fun anIconAnotherOwnerAndADeviceRefused() {
        val form = openDevice(openDeviceList("manager@fleet-tracker.example", "manager123", "Manager", 10), 3, "Truck 1")
        // an icon that cannot be downloaded: the device's icon stays
        form.findViewById<View>(R.id.changeIcon).performClick()
        settle()
        failing("/images/device_icons/motorcycle.png")
        // The fifth icon (index 4) cannot be downloaded, so both the image and iconId stay as
        // before; the fourth (index 3) then succeeds with 49.
        form.findViewById<RecyclerView>(R.id.rvMain).getChildAt(4).performClick()
        settle()
        assertNull(form.findViewById<ImageView>(R.id.imgIcon).drawable)
        assertEquals("48", form.iconId)
        form.findViewById<View>(R.id.changeIcon).performClick()
        form.findViewById<RecyclerView>(R.id.rvMain).getChildAt(3).performClick()
        waitUntil("picked icon") { form.iconId == "49" && form.findViewById<ImageView>(R.id.imgIcon).drawable != null }
        // another owner, one without groups: the device leaves the previous owner's group
        form.click("Choose")
        form.findViewById<SearchView>(R.id.searchUser).setQuery("suspended@", false)
        waitUntil("owner") { form.user.size == 1 }
        settle()
        form.findViewById<RecyclerView>(R.id.rvMainListUser).getChildAt(0).performClick()
        settle()
        form.click("Update")
        waitForAlert(SweetAlertDialog.SUCCESS_TYPE)
        // The owner without groups gets the device with group 0, and the icon picked above is
        // saved.
        assertEquals("5|0|49", listOf("user_id", "group_id", "icon_id").joinToString("|") { device(101).getString(it) })
        // the server refuses the device with an error object (no id): the form stays empty
        failing("/api/get_device_accessible_by_id", "error")
        val refused = openForm(101)
        settle()
        assertEquals("", refused.findViewById<EditText>(R.id.etName).text.toString())
    }

    @Test
    fun changesAnsweredWithoutTheirText() {
        val form = openDevice(openDeviceList("manager@fleet-tracker.example", "manager123", "Manager", 10), 3, "Truck 1")
        // cut off, or an HTML page for an answer: the failure is shown
        failuresShowAToast(form, "Update", "/api/edit_device")
        // a refusal that names its cause under "error" only
        failing("/api/edit_device", "error")
        form.click("Update")
        assertEquals("Not allowed", waitForAlert(SweetAlertDialog.WARNING_TYPE).contentText)
    }

    /**
     * Opens the form directly with the device_id extra, bypassing the list.
     */
    private fun openForm(id: Int): UpdateDeviceActivity =
        open(Intent(app, UpdateDeviceActivity::class.java).putExtra("device_id", id))

    /** Logs in and opens User tab → Device List, with its [count] devices shown. */
    private fun openDeviceList(email: String, password: String, level: String, count: Int): DeviceListActivity {
        val main = login(email, password)
        // Waiting for the session level makes the User tab open as that role; the list must then
        // show exactly [count] devices.
        waitUntil("session data") { SessionManager(app).level == level }
        main.findViewById<View>(R.id.navigation_user).performClick()
        settle()
        main.findViewById<View>(R.id.btnGoDeviceList).performClick()
        val list = openNext<DeviceListActivity>("device list")
        waitUntil("devices") { list.findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount == count }
        settle()
        return list
    }

    /** Taps the row at [position] of the device list and waits for the form to show device [name]. */
    private fun openDevice(list: DeviceListActivity, position: Int, name: String): UpdateDeviceActivity {
        val rv = list.findViewById<RecyclerView>(R.id.recycler_view)
        // The row must be scrolled to and laid out first, or findViewHolderForAdapterPosition
        // returns null and the !! fails.
        rv.scrollToPosition(position)
        settle(100)
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        val form = openNext<UpdateDeviceActivity>("device form")
        waitUntil("form filled") { form.findViewById<EditText>(R.id.etName).text.toString() == name }
        settle()
        return form
    }

    /**
     * Reads the nine form fields in one fixed order, so whole forms can be compared as one list.
     */
    private fun UpdateDeviceActivity.fields(): List<String> =
        listOf(R.id.etImei, R.id.etName, R.id.etSimCard, R.id.etGpsType, R.id.etPort, R.id.etGrouping, R.id.etOdometer,
            R.id.etExpiredDate, R.id.userFor).map { findViewById<TextView>(it).text.toString() }
}
