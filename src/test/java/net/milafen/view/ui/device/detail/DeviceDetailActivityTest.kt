/*
 * Checks the device detail hub: its header, the screen each menu entry opens with the device's id,
 * and the Playback panel, which turns today, yesterday or a custom range into from and to dates
 * for the playback screen. Each action is checked through started(), whose intents are compared by
 * component class and extras. period() joins the two date extras, so one assertion covers a whole
 * range. pick() goes through the date picker and then the time picker that a date field opens.
 */
package net.milafen.view.ui.device.detail

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import net.milafen.AppTest
import net.milafen.R
import net.milafen.click
import net.milafen.view.ui.device.SettingDeviceActivity
import net.milafen.view.ui.device.cmd.CommandListActivity
import net.milafen.view.ui.device.geofence.GeofenceListActivity
import net.milafen.view.ui.device.map.DeviceTrackingActivity
import net.milafen.view.ui.device.map.PlaybackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

class DeviceDetailActivityTest : AppTest() {

    @Test
    fun hubShowsTheDeviceAndOpensItsScreens() {
        val hub = openDeviceDetail("manager@fleet-tracker.example", "manager123", "Truck 1")
        assertEquals("358899051000101", hub.findViewById<TextView>(R.id.tvImei).text.toString())
        assertEquals("Truck 1", hub.supportActionBar!!.title)
        // The setup intents are dropped so that each started().single() below sees only the intent
        // of one tap.
        started()

        val screens = mapOf("Device information" to DeviceMoreDetailActivity::class.java, "Commands" to CommandListActivity::class.java,
            "Device events" to DeviceEventActivity::class.java, "Geofences" to GeofenceListActivity::class.java,
            "Device Setting" to SettingDeviceActivity::class.java)
        // Each label must start exactly one intent, for its screen, with device_id 101 as an int
        // extra.
        for ((label, screen) in screens) {
            hub.click(label)
            val intent = started().single()
            assertEquals(label, screen.name, intent.component!!.className)
            assertEquals(label, 101, intent.getIntExtra("device_id", 0))
        }
        hub.click("Tracking")
        // Tracking differs: its device_id is a string with a |fromDetail suffix, and the one
        // intent for the tracking screen is picked out by its class.
        assertEquals("101|fromDetail", started().single { it.component!!.className == DeviceTrackingActivity::class.java.name }.getStringExtra("device_id"))

        // Dates are worked out from the current day, so the expected periods follow the day of the
        // run.
        val today = LocalDate.now()
        hub.click("Playback")
        hub.click("Show")
        val playToday = started().single()
        assertEquals(PlaybackActivity::class.java.name, playToday.component!!.className)
        assertEquals("101", playToday.getStringExtra("device_id"))
        assertEquals("Truck 1", playToday.getStringExtra("device_name"))
        assertEquals("https://fleet-tracker.example/images/device_icons/rotating/truck.png", playToday.getStringExtra("device_icon"))
        // Today runs from midnight to the next midnight: for a day D, the period is D 00:00 / D+1
        // 00:00.
        assertEquals("$today 00:00 / ${today.plusDays(1)} 00:00", period(playToday))
        hub.findViewById<RadioButton>(R.id.radio_yesterday).performClick()
        hub.click("Show")
        // Yesterday ends where today begins: D-1 00:00 / D 00:00.
        assertEquals("${today.minusDays(1)} 00:00 / $today 00:00", period(started().single()))
    }

    @Test
    fun customPlaybackDatesAreChecked() {
        val hub = openDeviceDetail("manager@fleet-tracker.example", "manager123", "Truck 1")
        started()
        hub.click("Playback")
        hub.findViewById<RadioButton>(R.id.custom).performClick()
        hub.click("Show")
        // With Custom chosen and both fields empty, each field gets an error and no playback
        // starts.
        assertNotNull(hub.findViewById<EditText>(R.id.from_date_custom).error)
        assertNotNull(hub.findViewById<EditText>(R.id.to_date_custom).error)
        assertTrue(started().isEmpty())

        // picking the start date alone also chooses "Custom"; the end date is still missing
        hub.findViewById<RadioButton>(R.id.radio_today).performClick()
        // The picker's month is zero-based, so 10 comes back as month 11 in the field's text
        // below.
        pick(hub.findViewById(R.id.from_date_custom), 2026, 10, 3, 7, 5)
        assertEquals("2026-11-03 07:05", hub.findViewById<EditText>(R.id.from_date_custom).text.toString())
        assertTrue(hub.findViewById<RadioButton>(R.id.custom).isChecked)
        hub.click("Show")
        assertNotNull(hub.findViewById<EditText>(R.id.to_date_custom).error)
        assertTrue(started().isEmpty())

        pick(hub.findViewById(R.id.to_date_custom), 2026, 10, 4, 18, 30)
        hub.click("Show")
        // Once both ends are set, the custom period is passed as the picked values.
        assertEquals("2026-11-03 07:05 / 2026-11-04 18:30", period(started().single()))
    }

    @Test
    fun hubWithAnIconThatDoesNotComeOrNoDevice() {
        val main = login("manager@fleet-tracker.example", "manager123")
        main.findViewById<View>(R.id.navigation_device).performClick()
        // no icon: the hub shows the device and plays it back
        deviceRow(deviceList(main, "all"), "Truck 1").findViewById<View>(R.id.menu).performClick()
        // The image fails after the row's menu tap and before the hub is taken, and the hub still
        // loads its device.
        failing("/images/device_icons/rotating/truck.png")
        val hub = openNext<DeviceDetailActivity>("device detail")
        waitUntil("device of the hub") { hub.supportActionBar!!.title == "Truck 1" }
        hub.click("Playback")
        hub.click("Show")
        assertEquals("Truck 1", started().single().getStringExtra("device_name"))

        // the device does not come, or is answered by a refusal without "id": the hub stays empty, Playback waits
        var screen = hub
        // drop and error are the two ways in which get_device_by_id is made to fail.
        for (how in listOf("drop", "error")) {
            failing("/api/get_device_by_id", how)
            // Back returns to the list each time, so a new hub is opened from the Truck 2 row.
            screen.onBackPressed()
            deviceRow(deviceList(main, "all"), "Truck 2").findViewById<View>(R.id.menu).performClick()
            screen = openNext("device detail without device ($how)")
            screen.click("Playback")
            screen.click("Show")
            settle()
            assertTrue(started().isEmpty())
            // Playback starts nothing and its search overlay stays visible, since the hub has no
            // device to play.
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.search_playback_overlay).visibility)
            assertEquals("", screen.findViewById<TextView>(R.id.tvImei).text.toString())
        }
    }



    /** Taps [field] and chooses the date then the time in the pickers it opens. */
    private fun pick(field: EditText, year: Int, month: Int, day: Int, hour: Int, minute: Int) {
        field.performClick()
        // Tapping the field opens the date dialog; confirming it opens the time dialog that
        // follows.
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        date.updateDate(year, month, day)
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // settle(100) lets the time dialog appear before it is taken as the latest dialog.
        settle(100)
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        time.updateTime(hour, minute)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(100)
    }

    private fun period(playback: Intent) = playback.getStringExtra("from_date") + " / " + playback.getStringExtra("to_date")
}
