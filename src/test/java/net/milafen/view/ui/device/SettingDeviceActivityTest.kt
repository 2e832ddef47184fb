package net.milafen.view.ui.device

import android.view.View
import android.widget.ImageView
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.koushikdutta.ion.Ion
import net.milafen.AppTest
import net.milafen.R
import net.milafen.click
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test

class SettingDeviceActivityTest : AppTest() {

    private val switches = listOf(R.id.swOverspeed, R.id.swEngineOnAlert, R.id.swEngineOffAlert, R.id.swExtPowerRestore, R.id.swExtPowerCut)

    @Test
    fun alertSwitchesAddAndRemoveTheDevice() {
        val hub = openDeviceDetail("manager@fleet-tracker.example", "manager123", "Truck 2")
        hub.click("Device Setting")
        var setting = openNext<SettingDeviceActivity>("device setting")
        settle()
        assertEquals(listOf(false, false, false, false, false), checked(setting))

        // the overspeed alert exists (for Truck 1): the device is added to it
        toggle(setting, R.id.swOverspeed, "Membuat alert speed > 80 kph")
        assertEquals("[101,102]", alerts()[0].getJSONArray("devices").toString())
        // no engine-off alert yet: one is made for this device
        toggle(setting, R.id.swEngineOffAlert, "Membuat alert Alert Engine Off")
        val engineOff = alerts()[1]
        assertEquals(listOf("custom", "Alert Engine Off", "[102]", "[8]"),
            listOf(engineOff.getString("type"), engineOff.getString("name"), engineOff.getJSONArray("devices").toString(), engineOff.getJSONArray("events_custom").toString()))
        toggle(setting, R.id.swOverspeed, "Menghapus alert speed > 80 kph")
        assertEquals("[101]", alerts()[0].getJSONArray("devices").toString())

        started()
        hub.click("Device Setting")
        setting = openNext("device setting again")
        settle()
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
        waitUntil("icons") { list.childCount == 6 }
        list.getChildAt(3).performClick()
        assertEquals("Merubah icon", waitForAlert(SweetAlertDialog.SUCCESS_TYPE).contentText)
        assertEquals(View.GONE, setting.findViewById<View>(R.id.layout_icon).visibility)
        assertNotSame(before, icon.drawable)
        val device = state("devices").getJSONObject(1)
        assertEquals(listOf(102, 49), listOf(device.getInt("id"), device.getInt("icon_id")))
    }

    private fun checked(setting: SettingDeviceActivity) = switches.map { setting.findViewById<Switch>(it).isChecked }

    /** Taps the switch [id] and waits for the dialog saying [done] and the alerts' reload. */
    private fun toggle(setting: SettingDeviceActivity, id: Int, done: String) {
        val reloads = requests().count { it == "/api/get_alerts" }
        setting.findViewById<Switch>(id).performClick()
        val dialog = waitForAlert(SweetAlertDialog.SUCCESS_TYPE)
        assertEquals(done, dialog.contentText)
        dialog.dismiss()
        waitUntil("alerts reloaded") { requests().count { it == "/api/get_alerts" } > reloads }
        settle()
    }

    private fun alerts(): List<JSONObject> = records("alerts")

    @Test
    fun iconPickerListsAnIconThatFails() {
        // the bus icon cannot be had: the picker lists every icon all the same, and a pick still changes the device
        failing("/images/device_icons/bus.png")
        Ion.getDefault(app).bitmapCache.clear()
        openDeviceDetail("manager@fleet-tracker.example", "manager123", "Truck 2").click("Device Setting")
        val setting = openNext<SettingDeviceActivity>("device setting")
        setting.findViewById<View>(R.id.changeIcon).performClick()
        val list = setting.findViewById<RecyclerView>(R.id.rv_icon)
        waitUntil("icons") { list.childCount == 6 }
        list.getChildAt(3).performClick()
        assertEquals("Merubah icon", waitForAlert(SweetAlertDialog.SUCCESS_TYPE).contentText)
        assertEquals(49, state("devices").getJSONObject(1).getInt("icon_id"))
    }
}
