package net.milafen.view.ui.device.manage

import android.view.View
import android.widget.EditText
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
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateDeviceActivityTest : AppTest() {

    @Test
    fun managerChangesADevice() {
        val list = openDeviceList("manager@fleet-tracker.example", "manager123", "Manager", 10)
        val form = openDevice(list, 3, "Truck 1")
        assertEquals(listOf("358899051000101", "Truck 1", "081200000101", "gt06", "5023", "Trucks", "12345",
            "2027-03-01 00:00:00", "manager@fleet-tracker.example"), form.fields())
        assertEquals("Detail : Truck 1", form.findViewById<MaterialToolbar>(R.id.toolbar).title)
        // IMEI and expiry belong to the Admin
        assertFalse(form.findViewById<View>(R.id.etImei).isEnabled)
        assertFalse(form.findViewById<View>(R.id.etExpiredDate).isEnabled)

        form.findViewById<EditText>(R.id.etName).setText("Truck 1A")
        form.findViewById<EditText>(R.id.etSimCard).setText("081200000999")
        form.findViewById<EditText>(R.id.etOdometer).setText("13000")
        form.click("Update")
        assertEquals("Data GPS Tracker berhasil dirubah", waitForAlert(SweetAlertDialog.SUCCESS_TYPE).contentText)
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
        assertEquals(listOf("Truck 1A", "081200000999", "13000"), again.fields().let { listOf(it[1], it[2], it[6]) })
    }

    @Test
    fun adminChangesImeiAndExpiryAndIsRefusedAKnownImei() {
        val list = openDeviceList("admin@fleet-tracker.example", "admin123", "Admin", 11)
        val form = openDevice(list, 0, "Car 2")
        assertEquals(listOf("358899051000202", "Car 2", "081200000202", "tk103", "5002", "", "15000",
            "2027-03-01 00:00:00", "user@fleet-tracker.example"), form.fields())
        assertTrue(form.findViewById<View>(R.id.etImei).isEnabled)
        assertTrue(form.findViewById<View>(R.id.etExpiredDate).isEnabled)

        form.findViewById<EditText>(R.id.etImei).setText("358899051000101")
        form.click("Update")
        assertEquals("Register Gagal. IMEI GPS yang anda masukkan telah terdaftar",
            waitForAlert(SweetAlertDialog.ERROR_TYPE).also { it.dismiss() }.contentText)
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

    /** Logs in and opens User tab → Device List, with its [count] devices shown. */
    private fun openDeviceList(email: String, password: String, level: String, count: Int): DeviceListActivity {
        val main = login(email, password)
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
        rv.scrollToPosition(position)
        settle(100)
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        val form = openNext<UpdateDeviceActivity>("device form")
        waitUntil("form filled") { form.findViewById<EditText>(R.id.etName).text.toString() == name }
        settle()
        return form
    }

    private fun UpdateDeviceActivity.fields(): List<String> =
        listOf(R.id.etImei, R.id.etName, R.id.etSimCard, R.id.etGpsType, R.id.etPort, R.id.etGrouping, R.id.etOdometer,
            R.id.etExpiredDate, R.id.userFor).map { findViewById<TextView>(it).text.toString() }
}
