/*
 * Exercises the device settings screen opened from the detail hub: its five alert switches, the
 * icon picker, and how both behave when requests fail. toggle() taps a switch, checks the success
 * dialog's text, dismisses it, and then waits for a new get_alerts request, because the switch
 * states come from that reload. Results are checked on the server side through alerts(), state()
 * and device(), so each test verifies what the screen sent and not only what it shows. The
 * switches list fixes the order in which checked() reports the switches.
 */
package net.milafen.view.ui.device

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import net.milafen.AppTest
import net.milafen.R
import net.milafen.click
import net.milafen.helper.SessionManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

class SettingDeviceActivityTest : AppTest() {

    /**
     * checked() returns its booleans in this order, so index 2 is the engine-off switch.
     */
    private val switches = listOf(R.id.swOverspeed, R.id.swEngineOnAlert, R.id.swEngineOffAlert, R.id.swExtPowerRestore, R.id.swExtPowerCut)

    @Test
    fun alertSwitchesAddAndRemoveTheDevice() {
        val hub = openDeviceDetail("manager@fleet-tracker.example", "manager123", "Truck 2")
        hub.click("Device Setting")
        var setting = openNext<SettingDeviceActivity>("device setting")
        settle()
        // Truck 2 is in no alert at the start, so all five switches are off.
        assertEquals(listOf(false, false, false, false, false), checked(setting))

        // the overspeed alert exists (for Truck 1): the device is added to it
        toggle(setting, R.id.swOverspeed, "Membuat alert speed > 80 kph")
        // Truck 2 is device 102; it is appended to the existing overspeed alert after Truck 1
        // (101).
        assertEquals("[101,102]", alerts()[0].getJSONArray("devices").toString())
        // no engine-off alert yet: one is made for this device
        toggle(setting, R.id.swEngineOffAlert, "Membuat alert Alert Engine Off")
        val engineOff = alerts()[1]
        // The new alert is a custom one named for engine off, on device 102 alone, with custom
        // event 8.
        assertEquals(listOf("custom", "Alert Engine Off", "[102]", "[8]"),
            listOf(engineOff.getString("type"), engineOff.getString("name"), engineOff.getJSONArray("devices").toString(), engineOff.getJSONArray("events_custom").toString()))
        toggle(setting, R.id.swOverspeed, "Menghapus alert speed > 80 kph")
        // Removing takes only 102 out of the list; the alert itself stays, with 101.
        assertEquals("[101]", alerts()[0].getJSONArray("devices").toString())

        started()
        hub.click("Device Setting")
        setting = openNext("device setting again")
        settle()
        // On reopening, the screen reads the alerts again: overspeed is off and engine off (index
        // 2) is on.
        assertEquals(listOf(false, false, true, false, false), checked(setting))
    }

    @Test
    fun changeIconUpdatesTheDevice() {
        openDeviceDetail("manager@fleet-tracker.example", "manager123", "Truck 2").click("Device Setting")
        val setting = openNext<SettingDeviceActivity>("device setting")
        val icon = setting.findViewById<ImageView>(R.id.imgIcon)
        waitUntil("device icon") { icon.drawable != null }
        val before = icon.drawable
        setting.findViewById<View>(R.id.changeIcon).performClick()
        val list = setting.findViewById<RecyclerView>(R.id.rv_icon)
        // The picker is expected to hold six icons, and the test waits until the RecyclerView has
        // laid them out.
        waitUntil("icons") { list.childCount == 6 }
        // The fourth icon is picked; the server then records icon_id 49 for device 102.
        list.getChildAt(3).performClick()
        assertEquals("Merubah icon", waitForAlert(SweetAlertDialog.SUCCESS_TYPE).contentText)
        // After a successful change the icon picker is hidden.
        assertEquals(View.GONE, setting.findViewById<View>(R.id.layout_icon).visibility)
        // assertNotSame only checks that a new drawable object was set, not that the pixels
        // differ.
        assertNotSame(before, icon.drawable)
        // Index 1 of the server's devices is Truck 2, id 102.
        val device = state("devices").getJSONObject(1)
        assertEquals(listOf(102, 49), listOf(device.getInt("id"), device.getInt("icon_id")))
    }

    @Test
    fun alertsMatchWholeIdsAndEventNumbers() {
        val hub = openDeviceDetail("manager@fleet-tracker.example", "manager123", "Truck 2")
        // alerts on event 17 for Truck 2, on engine off (8) for Truck 1
        addAlert(102, 17)
        addAlert(101, 8)
        started()
        hub.click("Device Setting")
        val setting = openNext<SettingDeviceActivity>("device setting")
        settle()
        // event 17 is not engine on (7): the switch is off and a tap makes the engine-on alert
        assertEquals(listOf(false, false, false, false, false), checked(setting))
        toggle(setting, R.id.swEngineOnAlert, "Membuat alert Alert Engine On")
        // Alert 1 is the one on event 17 for device 102 and keeps its event; alert 3 is the new
        // engine-on alert with event 7.
        assertEquals("[102] [17] [7]", listOf(1 to "devices", 1 to "events_custom", 3 to "events_custom").joinToString(" ") { alerts()[it.first].getJSONArray(it.second).toString() })

        // device 10 is not in the lists [101]
        val loads = requests().count { it == "/api/get_alerts" }
        // This screen is opened directly with a device_id extra, without going through the hub.
        val other = open<SettingDeviceActivity>(Intent(app, SettingDeviceActivity::class.java).putExtra("device_id", 10))
        // Two more get_alerts requests are awaited before this screen's switches are read.
        waitUntil("alerts of device 10") { requests().count { it == "/api/get_alerts" } == loads + 2 }
        settle()
        assertEquals(listOf(false, false, false, false, false), checked(other))
    }

    @Test
    fun iconsThatFailToLoadLeaveTheScreenAsItWas() {
        val hub = openDeviceDetail("manager@fleet-tracker.example", "manager123", "Truck 2")
        hub.click("Device Setting")
        val setting = openNext<SettingDeviceActivity>("device setting")
        val icon = setting.findViewById<ImageView>(R.id.imgIcon)
        waitUntil("device icon") { icon.drawable != null }
        val before = icon.drawable
        setting.findViewById<View>(R.id.changeIcon).performClick()
        val list = setting.findViewById<RecyclerView>(R.id.rv_icon)
        waitUntil("icons") { list.childCount == 6 }
        // the bus icon (51) is picked but its image does not come: saved, the old image stays
        failing("/images/device_icons/bus.png")
        list.getChildAt(5).performClick()
        // Saving still reports success even though the chosen image fails.
        assertEquals("Merubah icon", waitForAlert(SweetAlertDialog.SUCCESS_TYPE).also { it.dismiss() }.contentText)
        settle()
        // assertSame: the old drawable object stays in place when the new image does not arrive.
        assertSame(before, icon.drawable)
        // The server has stored the bus icon for device 102 all the same.
        assertEquals(51, device(102).getInt("icon_id"))

        // the screen again, its device's (bus) icon failing: the switches work
        started()
        hub.click("Device Setting")
        val again = openNext<SettingDeviceActivity>("device setting again")
        // Even with the device's own icon failing, a switch still toggles.
        toggle(again, R.id.swOverspeed, "Membuat alert speed > 80 kph")

        // the device is answered by a refusal without "id": no icon, the switches work
        failing("/api/get_device_by_id", "error")
        hub.click("Device Setting")
        val refused = openNext<SettingDeviceActivity>("device setting refused")
        assertEquals(null, refused.findViewById<ImageView>(R.id.imgIcon).drawable)
        // Overspeed was switched on in the previous screen, so here the tap removes the device
        // from it.
        toggle(refused, R.id.swOverspeed, "Menghapus alert speed > 80 kph")
    }



    /** Adds, through the server's API as the signed-in account, a custom alert on [event] for [device]. */
    private fun addAlert(device: Int, event: Int) {
        // devices[] and events_custom[] are sent as array query parameters with one value each,
        // and the session token makes the call as the signed-in account.
        val c = URL("http://127.0.0.1/api/add_alert?user_api_hash=${SessionManager(app).token}&type=custom&devices[]=$device&events_custom[]=$event")
            .openConnection(Proxy.NO_PROXY) as HttpURLConnection
        c.requestMethod = "POST"
        // A status of 1 means the server accepted the alert.
        assertEquals(1, JSONObject(c.inputStream.bufferedReader().readText()).getInt("status"))
    }

    /**
     * One boolean per switch, in the order of switches.
     */
    private fun checked(setting: SettingDeviceActivity) = switches.map { setting.findViewById<Switch>(it).isChecked }

    /** Taps the switch [id] and waits for the dialog saying [done] and the alerts' reload. */
    private fun toggle(setting: SettingDeviceActivity, id: Int, done: String) {
        // The count is taken before the tap, so the wait below needs at least one reload after it.
        val reloads = requests().count { it == "/api/get_alerts" }
        setting.findViewById<Switch>(id).performClick()
        val dialog = waitForAlert(SweetAlertDialog.SUCCESS_TYPE)
        assertEquals(done, dialog.contentText)
        dialog.dismiss()
        // Strictly more than before the tap, so a reload that happened earlier does not count.
        waitUntil("alerts reloaded") { requests().count { it == "/api/get_alerts" } > reloads }
        settle()
    }

    private fun alerts(): List<JSONObject> = records("alerts")

    @Test
    fun iconPickerListsAnIconThatFails() {
        // the bus icon cannot be had: the picker lists every icon all the same, and a pick still changes the device
        failing("/images/device_icons/bus.png")
        openDeviceDetail("manager@fleet-tracker.example", "manager123", "Truck 2").click("Device Setting")
        val setting = openNext<SettingDeviceActivity>("device setting")
        setting.findViewById<View>(R.id.changeIcon).performClick()
        val list = setting.findViewById<RecyclerView>(R.id.rv_icon)
        // All six rows are listed even though one of their images fails.
        waitUntil("icons") { list.childCount == 6 }
        list.getChildAt(3).performClick()
        assertEquals("Merubah icon", waitForAlert(SweetAlertDialog.SUCCESS_TYPE).contentText)
        // The pick is saved as icon 49 on Truck 2, the same result as without the failing image.
        assertEquals(49, state("devices").getJSONObject(1).getInt("icon_id"))
    }
}
