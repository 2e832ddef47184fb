/*
 * Exercises the device information screen. It opens the screen from a device hub, uses each inline
 * editor (odometer; name, GPS type, SIM and plate; IMEI), and checks how empty input, server
 * refusals, HTML answers and lost connections are shown. Every successful edit is checked twice:
 * in the screen's text views, and in the server's stored device through device(id). Later steps
 * therefore depend on earlier ones; for example, the final server check expects all three edits of
 * the first test. Helpers open the screen and wait for it to load, submit the odometer editor,
 * choose a GPS type from its suggestions, and add a sensor straight through the server's HTTP API.
 */
package net.milafen.view.ui.device.detail

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListPopupWindow
import android.widget.ListView
import android.widget.TextView
import cn.pedant.SweetAlert.SweetAlertDialog
import net.milafen.AppTest
import net.milafen.R
import net.milafen.click
import net.milafen.helper.SessionManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

class DeviceMoreDetailActivityTest : AppTest() {

    @Test
    fun showsTheDeviceAndSavesItsEdits() {
        val info = open("Truck 1")
        // The odometer is shown as whole kilometres with a dot as thousands separator ("12.345
        // km"), while the editor below is filled with the raw stored value "12345.6".
        assertEquals(listOf("Truck 1", "358899051000101", "gt06", "081200000101", "B 9101 TRK", "12.345 km", "Online", "2027-03-01 00:00:00"),
            listOf(R.id.tvName, R.id.tvImei, R.id.tvModel, R.id.tvSimcard, R.id.tvPlateNumber, R.id.tvOdometer, R.id.tvStatus, R.id.tvExpireDate).map { info.text(it) })
        // Speed varies with the device's reported position, so only its shape is checked.
        assertTrue(info.text(R.id.tvSpeed).matches(Regex("\\d+ Km/jam")))
        assertEquals("Truck 1", info.supportActionBar!!.title)

        info.findViewById<View>(R.id.layout_odometer).performClick()
        assertEquals("12345.6", info.text(R.id.etOdometer))
        info.findViewById<EditText>(R.id.etOdometer).setText("20000")
        info.findViewById<View>(R.id.btnSubmitOdometer).performClick()
        assertEquals("Berhasil merubah data odometer", waitForAlert(SweetAlertDialog.SUCCESS_TYPE).also { it.dismiss() }.contentText)
        // After the save the view is refreshed asynchronously and then reads "20.000 Km", with a
        // capital K, unlike the initial "km".
        waitUntil("new odometer") { info.text(R.id.tvOdometer) == "20.000 Km" }

        info.findViewById<View>(R.id.layout_model).performClick()
        info.findViewById<EditText>(R.id.etName).setText("Truck One")
        // Typing "h0" brings up the suggestions; choosing "h02" fills the port field on its own,
        // which the wait below checks.
        chooseGpsType(info, "h0", "h02")
        waitUntil("port of h02") { info.text(R.id.etPort) == "5013" }
        info.findViewById<EditText>(R.id.etSimCard).setText("081299990101")
        info.findViewById<EditText>(R.id.etPlateNumber).setText("B 1 ONE")
        info.findViewById<View>(R.id.btnUpdateDevice).performClick()
        assertEquals("Data GPS Tracker berhasil dirubah", waitForAlert(SweetAlertDialog.SUCCESS_TYPE).also { it.dismiss() }.contentText)
        waitUntil("edits shown") { info.text(R.id.tvName) == "Truck One" }
        assertEquals(listOf("h02", "081299990101", "B 1 ONE"), listOf(R.id.tvModel, R.id.tvSimcard, R.id.tvPlateNumber).map { info.text(it) })

        info.findViewById<View>(R.id.layout_imei).performClick()
        info.findViewById<EditText>(R.id.etImeiUpdate).setText("358899051999101")
        info.findViewById<View>(R.id.btnSubmitImei).performClick()
        waitForAlert(SweetAlertDialog.SUCCESS_TYPE)
        waitUntil("new IMEI") { info.text(R.id.tvImei) == "358899051999101" }

        // The server's copy must hold all three edits made above, in the same state the screen
        // shows.
        val device = device(101)
        assertEquals(listOf("Truck One", "358899051999101", "h02", "081299990101", "B 1 ONE"),
            listOf("name", "imei", "device_model", "sim_number", "plate_number").map { device.getString(it) })
        // For device 101 the odometer is the third sensor (index 2), and its value is stored
        // without decimals.
        assertEquals("20000", device.getJSONArray("sensors").getJSONObject(2).getString("value"))
    }

    @Test
    fun editsTheServerRefusesOrThatAreEmpty() {
        val info = open("Truck 2")
        // A baseline of sensor calls so far, so that the check below proves the empty submits sent
        // nothing.
        val sensorCalls = requests().count { it.endsWith("_sensor") }

        info.findViewById<View>(R.id.layout_odometer).performClick()
        info.findViewById<EditText>(R.id.etOdometer).setText("")
        info.findViewById<View>(R.id.btnSubmitOdometer).performClick()
        assertEquals("Mohon isi data odometer", info.findViewById<EditText>(R.id.etOdometer).error)
        // The empty odometer only sets the field error; the popup stays open, and it is closed by
        // tapping its screen before the IMEI editor is used.
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.screen_popup_odometer).visibility)
        info.findViewById<View>(R.id.screen_popup_odometer).performClick()

        info.findViewById<View>(R.id.layout_imei).performClick()
        info.findViewById<EditText>(R.id.etImeiUpdate).setText("")
        info.findViewById<View>(R.id.btnSubmitImei).performClick()
        assertEquals("Mohon isi data Imei", info.findViewById<EditText>(R.id.etImeiUpdate).error)
        settle()
        // Neither empty submit reached the server: there are no new sensor calls and no
        // edit_device call.
        assertEquals(sensorCalls, requests().count { it.endsWith("_sensor") })
        assertTrue("/api/edit_device" !in requests())

        // another device's IMEI: refused, and the server's error is shown in the user's words
        info.findViewById<EditText>(R.id.etImeiUpdate).setText("358899051000101")
        info.findViewById<View>(R.id.btnSubmitImei).performClick()
        assertEquals("Register Gagal. IMEI GPS yang anda masukkan telah terdaftar", waitForAlert(SweetAlertDialog.ERROR_TYPE).contentText)
        assertEquals("358899051000102", device(102).getString("imei"))

        // a refusal with "error" but no "errors": its error is shown
        failing("/api/edit_device", "error")
        info.findViewById<View>(R.id.btnSubmitImei).performClick()
        assertEquals("Not allowed", waitForAlert(SweetAlertDialog.WARNING_TYPE).contentText)
        assertEquals("358899051000102", info.text(R.id.tvImei))
    }

    @Test
    fun odometerAfterAnotherSensorAndFailedCalls() {
        val hub = openDeviceDetail("manager@fleet-tracker.example", "manager123", "Truck 2")
        // a sensor after Truck 2's odometer; no icon
        addSensor(102, "temperature")
        // The device icon cannot be downloaded, yet the screen must still load the name and
        // odometer.
        failing("/images/device_icons/rotating/truck.png")
        hub.click("Device information")
        val info = openNext<DeviceMoreDetailActivity>("device information")
        waitUntil("device information") { info.text(R.id.tvName) == "Truck 2" }
        settle()
        assertEquals("8.760 km", info.text(R.id.tvOdometer))

        // the odometer itself is updated, none added
        submitOdometer(info, "9000")
        assertEquals("Berhasil merubah data odometer", waitForAlert(SweetAlertDialog.SUCCESS_TYPE).also { it.dismiss() }.contentText)
        val sensors = device(102).getJSONArray("sensors")
        // The result still has exactly two sensors, in their original order: the odometer now at
        // 9000, and the temperature at 0.
        assertEquals(listOf("odometer 9000", "temperature 0"), (0 until sensors.length()).map { sensors.getJSONObject(it).let { s -> s.getString("type") + " " + s.getString("value") } })

        // an HTML error page, a lost connection: the screen's toast
        failing("/api/update_sensor", "html")
        submitOdometer(info, "9500")
        // An HTML page in place of JSON shows a toast ending in " \n responseFromServerError",
        // while a failed connection (below) ends in " \n connectionError".
        waitUntil("toast") { ShadowToast.getTextOfLatestToast()?.endsWith(" \n responseFromServerError") == true }
        failing("/api/edit_device")
        info.findViewById<View>(R.id.layout_imei).performClick()
        // The IMEI editor is submitted with its prefilled value, which is enough to reach
        // edit_device.
        info.findViewById<View>(R.id.btnSubmitImei).performClick()
        waitUntil("toast") { ShadowToast.getTextOfLatestToast()?.endsWith(" \n connectionError") == true }
    }



    /**
     * Opens the odometer editor, types [value] and submits. The caller waits for the alert or
     * toast that follows.
     */
    private fun submitOdometer(info: DeviceMoreDetailActivity, value: String) {
        info.findViewById<View>(R.id.layout_odometer).performClick()
        info.findViewById<EditText>(R.id.etOdometer).setText(value)
        info.findViewById<View>(R.id.btnSubmitOdometer).performClick()
    }

    /** Adds, through the server's API as the signed-in account, a sensor of [type] to [device]. */
    private fun addSensor(device: Int, type: String) {
        // Sends the call with the token saved by SessionManager as user_api_hash. It connects to
        // the local test server with Proxy.NO_PROXY, so no system proxy sits in between.
        val c = URL("http://127.0.0.1/api/add_sensor?user_api_hash=${SessionManager(app).token}&device_id=$device&sensor_type=$type&sensor_name=$type")
            .openConnection(Proxy.NO_PROXY) as HttpURLConnection
        c.requestMethod = "POST"
        // A status of 1 in the JSON answer is taken as success; any other value fails the test
        // before the screen is opened.
        assertEquals(1, JSONObject(c.inputStream.bufferedReader().readText()).getInt("status"))
    }

    /** From the Device tab, the hub of [device], then its information screen, loaded. */
    private fun open(device: String): DeviceMoreDetailActivity {
        openDeviceDetail("manager@fleet-tracker.example", "manager123", device).click("Device information")
        val info = openNext<DeviceMoreDetailActivity>("device information")
        // A non-empty name is the sign that the device has loaded. settle() then lets the
        // remaining asynchronous work finish before the caller reads other fields.
        waitUntil("device information") { info.text(R.id.tvName).isNotEmpty() }
        settle()
        return info
    }

    /** Types [typed] into the GPS type field and taps the suggestion [choice]. */
    private fun chooseGpsType(info: DeviceMoreDetailActivity, typed: String, choice: String) {
        val gps = info.findViewById<AutoCompleteTextView>(R.id.etGpsType)
        gps.requestFocus()
        // the suggestions are filtered off the main thread, over the GPS types once they have loaded: typed again until shown
        var list: ListView? = null
        waitUntil("suggestion $choice") {
            // AutoCompleteTextView keeps its drop-down in the private mPopup field, read by
            // reflection; its listView is null until the popup has been shown.
            list = ReflectionHelpers.getField<ListPopupWindow>(gps, "mPopup").listView
            val shown = list?.let { l -> (0 until l.count).any { l.getItemAtPosition(it) == choice } } == true
            // While the choice is absent, the text is typed again and the drop-down reopened. This
            // repeats the filtering once the GPS types have arrived.
            if (!shown) {
                gps.setText(typed)
                gps.showDropDown()
            }
            shown
        }
        val shown = list!!
        val at = (0 until shown.count).first { shown.getItemAtPosition(it) == choice }
        // The adapter position is turned into a child index by subtracting the first visible
        // position. For example, with the item at 5 and rows shown from 3, the child clicked is 2.
        shown.performItemClick(shown.getChildAt(at - shown.firstVisiblePosition), at, shown.getItemIdAtPosition(at))
    }

    /**
     * Reads a TextView of the activity as a plain String, for equality checks and regex matches.
     */
    private fun DeviceMoreDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
}
