/*
 * Tests the playback screen, opened from the tracking screen's Playback button. A period is chosen
 * with radio buttons or the date and time pickers, Show is tapped, and the map is compared with
 * the history the test server returns for that same period. show() fetches that history directly
 * with the exact parameters the app sent. Points with a speed above zero form the red route and
 * the replay steps; groups with status 2 become markers titled Stop, whose snippet joins show,
 * left and time with "_". The replay is timed only by advancing the main looper clock.
 */
package net.milafen.view.ui.device.map

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import net.milafen.AppTest
import net.milafen.R
import net.milafen.Streets
import net.milafen.click
import net.milafen.findText
import net.milafen.helper.SessionManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

class PlaybackActivityTest : AppTest() {

    @Test
    fun todayAndYesterdayLoadTheirHistory() {
        val playback = openPlayback()
        val map = playback.supportFragmentManager.googleMap()
        // No period was passed, so the period overlay opens at once.
        assertEquals(View.VISIBLE, playback.findViewById<View>(R.id.search_playback_overlay).visibility)

        val (asked, today) = show(playback, "Hari ini")
        // "Hari ini" asks for today 00:00 up to tomorrow 00:00, as yyyy-MM-dd dates.
        assertEquals(listOf(day(0), "00:00", day(1), "00:00"), asked)
        assertEquals("${day(0)} 00:00 - ${day(1)} 00:00", playback.text(R.id.periode))
        assertEquals(View.GONE, playback.findViewById<View>(R.id.search_playback_overlay).visibility)
        assertDrawn(map, today)

        // The date menu item opens the period choice again.
        shadowOf(playback).clickMenuItem(R.id.setting_date)
        val (askedYesterday, yesterday) = show(playback, "Kemarin")
        assertEquals(listOf(day(-1), "00:00", day(0), "00:00"), askedYesterday)
        assertEquals("${day(-1)} 00:00 - ${day(0)} 00:00", playback.text(R.id.periode))
        assertDrawn(map, yesterday)
    }

    @Test
    fun customPeriodWithThePickers() {
        val playback = openPlayback()
        val from = playback.findViewById<EditText>(R.id.from_date_custom)
        val to = playback.findViewById<EditText>(R.id.to_date_custom)
        playback.choose("Custom")
        playback.click("Show")
        // With Custom chosen and both fields empty, Show only sets errors on the fields.
        assertEquals("Mohon isi tanggal", from.error)
        assertEquals("Mohon isi tanggal", to.error)

        // picking the start date chooses Custom by itself; the end date is still missing
        playback.choose("Hari ini")
        // Yesterday at 06:30 fills the field as "<yesterday> 06:30" and selects Custom by itself.
        pick(playback, from, -1, 6, 30)
        assertEquals("${day(-1)} 06:30", from.text.toString())
        assertTrue(playback.findViewById<RadioButton>(R.id.custom).isChecked)
        playback.click("Show")
        assertNull(from.error)
        assertEquals("Mohon isi tanggal", to.error)
        settle()
        // settle gives a request time to be sent, so zero history requests shows that Show sent
        // none.
        assertEquals(0, requests().count { it == "/api/get_history" })

        pick(playback, to, -1, 18, 0)
        val (asked, history) = show(playback, null)
        // The picked values reach the request unchanged.
        assertEquals(listOf(day(-1), "06:30", day(-1), "18:00"), asked)
        assertEquals("${day(-1)} 06:30 - ${day(-1)} 18:00", playback.text(R.id.periode))
        assertDrawn(playback.supportFragmentManager.googleMap(), history)
    }

    @Test
    fun playPauseAndStopPopup() {
        val playback = openPlayback()
        val map = playback.supportFragmentManager.googleMap()
        // Only points with speed > 0 are replayed. "Sangat Cepat" gives one point every 100 ms, as
        // the comment below states.
        val moving = moving(show(playback, "Kemarin").second)
        val looper = shadowOf(Looper.getMainLooper())
        shadowOf(playback).clickMenuItem(R.id.setting_speed)
        playback.choose("Sangat Cepat")
        assertEquals(View.GONE, playback.findViewById<View>(R.id.speed_playback_overlay).visibility)

        // one point every 100 ms
        val play = playback.findViewById<ImageView>(R.id.start_playback)
        play.performClick()
        assertEquals(R.drawable.ic_circle_pause, play.icon())
        // idle runs only what is due now, so the first point is shown at once; 99 ms later it is
        // still there, and at 100 ms the second point is shown.
        looper.idle()
        assertAt(map, moving[0])
        looper.idleFor(Duration.ofMillis(99))
        assertAt(map, moving[0])
        looper.idleFor(Duration.ofMillis(1))
        assertAt(map, moving[1])

        // Pausing stops the steps: two seconds later the marker is still on the second point.
        play.performClick()
        assertEquals(R.drawable.ic_circle_play_material, play.icon())
        looper.idleFor(Duration.ofSeconds(2))
        assertAt(map, moving[1])

        // on from where it paused, to the route's last point
        play.performClick()
        // Resuming shows the next point at once, with no wait.
        looper.idle()
        assertAt(map, moving[2])
        // Half the route's length in 100 ms steps, for example 2000 ms for 40 points.
        looper.idleFor(Duration.ofMillis(100L * moving.size / 2))
        val at = moving.indexOfFirst { it.latLng().text() == map.markers.single { m -> m.title != "Stop" }.position.text() }
        assertTrue(at > 2)
        val progress = playback.findViewById<ProgressBar>(R.id.progress_horizontal)
        // Progress is (index + 1) / size * 100 truncated; at index 9 of 40 it is 25.
        assertEquals(((at + 1).toDouble() / moving.size * 100).toInt(), progress.progress)
        // A whole route's length more is enough to reach the end from any point.
        looper.idleFor(Duration.ofMillis(100L * moving.size))
        assertAt(map, moving.last())
        assertEquals("Akhir perjalanan", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ic_circle_play_material, play.icon())
        assertEquals(100, progress.progress)
        // one tap plays it again
        play.performClick()
        assertEquals(R.drawable.ic_circle_pause, play.icon())

        val stop = map.markers.first { it.title == "Stop" }
        // The snippet is show_left_time; destructuring needs at least three parts.
        val (show, left, time) = stop.snippet!!.split("_")
        map.clickMarker(stop)
        assertEquals(View.VISIBLE, playback.findViewById<View>(R.id.screen_popup_parkir).visibility)
        assertEquals("Alamat : " + Streets.street(stop.position), playback.text(R.id.alamat))
        assertEquals("Datang : $show", playback.text(R.id.arrived))
        assertEquals("Pergi : $left", playback.text(R.id.departed))
        // Units are translated in the popup, for example "2h 15min" becomes "2 jam 15 menit" and
        // "30s" becomes "30 detik".
        assertEquals("Durasi : " + time.replace(Regex("(\\d+)h"), "$1 jam").replace(Regex("(\\d+)min"), "$1 menit")
                .replace(Regex("(\\d+)s"), "$1 detik"), playback.text(R.id.duration_park))
        playback.findViewById<View>(R.id.location_park).performClick()
        // The park popup's location button starts navigation to the stop's position.
        assertEquals("google.navigation:q=${stop.position.latitude},${stop.position.longitude}", nextStarted()!!.dataString)
        playback.findViewById<View>(R.id.ib_close_notice_p).performClick()
        assertEquals(View.GONE, playback.findViewById<View>(R.id.screen_popup_parkir).visibility)
    }

    @Test
    fun playWithoutARouteAndShowDuringAReplay() {
        val playback = openPlayback()
        val map = playback.supportFragmentManager.googleMap()
        val play = playback.findViewById<ImageView>(R.id.start_playback)
        val looper = shadowOf(Looper.getMainLooper())
        // before any period, and for a period without positions (tomorrow), Play has nothing to replay
        playback.click("Cancel")
        play.performClick()
        shadowOf(playback).clickMenuItem(R.id.setting_date)
        // Tomorrow from 06:00 to 07:00 has no positions, so Play must not start and no marker may
        // appear.
        pick(playback, playback.findViewById(R.id.from_date_custom), 1, 6, 0)
        pick(playback, playback.findViewById(R.id.to_date_custom), 1, 7, 0)
        show(playback, null)
        play.performClick()
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(R.drawable.ic_circle_play_material, play.icon())
        assertEquals(0, map.markers.size)

        // Show during a replay ends the replay (here the new period's answer is lost)
        shadowOf(playback).clickMenuItem(R.id.setting_date)
        show(playback, "Kemarin")
        play.performClick()
        looper.idle()
        // The replay is running when the new period's request fails. Show must still end the
        // replay and clear the markers.
        failing("/api/get_history")
        shadowOf(playback).clickMenuItem(R.id.setting_date)
        playback.choose("Hari ini")
        playback.click("Show")
        settle()
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(R.drawable.ic_circle_play_material, play.icon())
        assertEquals(0, map.markers.size)
    }

    @Test
    fun replayWithoutTheDeviceIcon() {
        signIn("demo@fleet-tracker.example", "DEMO_PASSWORD")
        withImagesFailing("/images/device_icons/rotating/2.png") {
            // The same extras the tracking screen sends, as the sharing and intents test checks,
            // with the device icon failing to load.
            val playback = open<PlaybackActivity>(Intent(app, PlaybackActivity::class.java).putExtra("device_id", "301")
                    .putExtra("from_date", "null null").putExtra("to_date", "null null").putExtra("device_name", "Demo Car")
                    .putExtra("device_icon", "https://gps-portal.example/images/device_icons/rotating/2.png"))
            val first = moving(show(playback, "Kemarin").second)[0]
            playback.findViewById<ImageView>(R.id.start_playback).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val map = playback.supportFragmentManager.googleMap()
            assertAt(map, first)
            // With the icon failing, the moving marker is still placed, with no icon.
            assertNull(map.markers.single { it.title != "Stop" }.icon)
        }
    }

    private fun openPlayback(): PlaybackActivity {
        val tracking = openTracking("Demo Car")
        // Waiting for the device marker means the tracking screen has loaded the device before
        // Playback is tapped.
        deviceMarker(tracking.supportFragmentManager.googleMap(), "Demo Car")
        tracking.click("Playback")
        return openNext("playback")
    }

    /**
     * Chooses [period] (null: as it is) and shows it; returns the period the app asked for (from date, from time,
     * to date, to time) and the server's answer for it.
     */
    private fun show(playback: PlaybackActivity, period: String?): Pair<List<String>, JSONArray> {
        // The new history request is recognised by the count rising above this baseline.
        val before = requests().count { it == "/api/get_history" }
        if (period != null) playback.choose(period)
        playback.click("Show")
        waitUntil("history") { requests().count { it == "/api/get_history" } > before }
        settle()
        val log = state("requests")
        // The server's request log gives the last /api/get_history call, and its params are the
        // period the app really asked for.
        val p = (0 until log.length()).map { log.getJSONObject(it) }.last { it.getString("path") == "/api/get_history" }
                .getJSONObject("params")
        val asked = listOf("from_date", "from_time", "to_date", "to_time").map { p.getString(it) }
        // The same period is asked for again, with the stored session token, so the expected
        // answer is exactly what the app received.
        val query = listOf("user_api_hash" to SessionManager(app).token, "device_id" to "301") +
                listOf("from_date", "from_time", "to_date", "to_time").zip(asked)
        val c = URL("http://127.0.0.1/api/get_history?" + query.joinToString("&") { "${it.first}=${it.second}" })
                .openConnection(Proxy.NO_PROXY) as HttpURLConnection
        return asked to JSONObject(c.inputStream.bufferedReader().readText()).getJSONArray("items")
    }

    /** The route in red through the moving points, a stop marker for each stop, the camera on the route. */
    private fun assertDrawn(map: GoogleMap, groups: JSONArray) {
        // Groups with status 2 are stops. Their markers must appear in the same order, with
        // snippets built the same way as in the test above.
        val stops = (0 until groups.length()).map { groups.getJSONObject(it) }.filter { it.getInt("status") == 2 }
        assertEquals(stops.map { it.getString("show") + "_" + it.getString("left") + "_" + it.getString("time") },
                map.markers.filter { it.title == "Stop" }.map { it.snippet })
        val route = moving(groups).map { it.latLng() }
        val red = map.polylines.filter { it.color == Color.RED }
        // The last red polyline must pass through every moving point in order; an empty route
        // expects no points.
        assertEquals(route.map { it.text() }, red.lastOrNull()?.points.orEmpty().map { it.text() })
        // With two or more points, the camera must look inside the route's bounding box at a zoom
        // above 10.
        if (route.size > 1) {
            val target = map.cameraPosition.target
            assertTrue(target.latitude in route.minOf { it.latitude }..route.maxOf { it.latitude })
            assertTrue(target.longitude in route.minOf { it.longitude }..route.maxOf { it.longitude })
            assertTrue(map.cameraPosition.zoom > 10)
        }
    }

    private fun assertAt(map: GoogleMap, point: JSONObject) {
        // The one marker not titled Stop is the device; its title is the speed plus " km/jam", and
        // its rotation comes from the point's course.
        val marker = map.markers.single { it.title != "Stop" }
        assertEquals(point.latLng().text(), marker.position.text())
        assertEquals(point.getString("speed") + " km/jam", marker.title)
        assertEquals(point.getString("course").toFloat(), marker.rotation)
    }

    /**
     * Flattens the items of all groups in order and keeps those with speed above zero. speed is
     * parsed with toInt, so it must be whole-number text.
     */
    private fun moving(groups: JSONArray) = (0 until groups.length()).flatMap { g ->
        val items = groups.getJSONObject(g).getJSONArray("items")
        (0 until items.length()).map { items.getJSONObject(it) }
    }.filter { it.getString("speed").toInt() > 0 }

    /**
     * The answer gives latitude and longitude as strings.
     */
    private fun JSONObject.latLng() = LatLng(getString("latitude").toDouble(), getString("longitude").toDouble())

    /** Picks the day [days] from today at [hour]:[minute] in the date and time pickers of [field]. */
    private fun pick(playback: PlaybackActivity, field: EditText, days: Int, hour: Int, minute: Int) {
        // Tapping the field opens the date picker. Confirming it opens the time picker, which only
        // exists after the looper has been idled.
        field.performClick()
        // Calendar.add moves across month and year ends, so -1 on the first of a month gives the
        // last day of the month before.
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        date.updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        time.updateTime(hour, minute)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Locale.ROOT keeps the digits ASCII in any default locale; the day comes from the default
     * time zone.
     */
    private fun day(days: Int): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }.time)

    /** Taps the radio button labelled [label] (a radio button has no click listener of its own). */
    private fun PlaybackActivity.choose(label: String) = window.decorView.findText(label)!!.performClick()

    private fun PlaybackActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
}
