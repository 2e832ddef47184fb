/*
 * Tests a device's commands screen, reached either from the Monitor tab's Command button or from
 * the detail hub of a Device tab row. It covers which command cards appear for which device, the
 * password check before engine on and off, refusals for the demo account and for offline devices,
 * custom commands saved as templates, and a password check that gets no answer. reply() links a
 * sent command first to the server's command list and then to the success dialog the app shows
 * after its delay. confirm() and field() fill the SweetAlert dialogs by hint text, so the tests do
 * not rely on view ids inside those dialogs.
 */
package net.milafen.view.ui.device.cmd

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import cn.pedant.SweetAlert.SweetAlertDialog
import net.milafen.AppTest
import net.milafen.R
import net.milafen.click
import net.milafen.findText
import net.milafen.view.LoginActivity
import net.milafen.view.MainActivity
import net.milafen.view.ui.device.detail.DeviceMoreDetailActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class CommandListActivityTest : AppTest() {

    @Test
    fun showsTheDeviceAndGt06CommandsOnlyForGt06() {
        val main = login("demo@fleet-tracker.example", "DEMO_PASSWORD")
        var cmd = fromDeviceTab(main, "Demo Car")
        assertEquals("358899051000301", cmd.findViewById<TextView>(R.id.tvImei).text.toString())
        assertEquals("Demo Car", cmd.findViewById<Toolbar>(R.id.toolbar).title.toString())
        // Demo Car shows the GT06 card; for Demo Truck below it is gone.
        assertEquals(View.VISIBLE, cmd.findViewById<View>(R.id.cardGt06).visibility)
        // Saved commands load asynchronously; a template titled Where is expected for this device.
        waitUntil("saved commands") { cmd.findViewById<View>(R.id.rvMains).findText("Where") != null }

        cmd = fromDeviceTab(main, "Demo Truck")
        assertEquals("358899051000302", cmd.findViewById<TextView>(R.id.tvImei).text.toString())
        assertEquals(View.GONE, cmd.findViewById<View>(R.id.cardGt06).visibility)
        // With the card gone, no view anywhere in the window holds the Engine off text.
        assertEquals(null, cmd.window.decorView.findText("Engine off"))
    }

    @Test
    fun engineOnAndOffAskForThePassword() {
        val cmd = fromMonitor("driver@fleet-tracker.example", "driver123")
        cmd.click("Engine on")
        confirm("password" to "driver123")
        // The password is checked before the command is sent, and the success dialog then shows
        // the device's reply to engine on.
        assertEquals("Relay,0#", reply(1))
        val check = lastRequest("/api/login")
        // The check is a login request carrying the account's email and the typed password.
        assertEquals("driver@fleet-tracker.example driver123", check.getString("email") + " " + check.getString("password"))

        cmd.click("Engine off")
        confirm("password" to "wrong")
        // A wrong password ends at the login error.
        assertEquals("Wrong e-mail or password", waitForAlert(SweetAlertDialog.WARNING_TYPE).contentText)
        settle()
        // Still one stored command, so the engine-off attempt never reached the device.
        assertEquals(1, state("commands").length())
    }

    @Test
    fun demoAccountMayNotStopTheEngineNorSendCustomCommands() {
        open<MainActivity>(Intent(app, MainActivity::class.java))
        openNext<LoginActivity>("login screen").click("Try the demo")
        // The demo is entered from the login screen, and the main screen is then taken as the next
        // activity started.
        val cmd = fromDeviceTab(openNext("main screen"), "Demo Car")
        val refused = "Akun demo tidak dapat melakukan perintah tersebut."
        cmd.click("Engine off")
        val first = waitForAlert(SweetAlertDialog.WARNING_TYPE)
        assertEquals(refused, first.contentText)
        cmd.click("Custom command")
        val second = waitForAlert(SweetAlertDialog.WARNING_TYPE)
        // assertNotSame: the second refusal is a new dialog, not the first one shown again.
        assertNotSame(first, second)
        assertEquals(refused, second.contentText)
        settle()
        // Of the login and send requests, only the demo login was made, so neither command was
        // sent.
        assertEquals(listOf("/api/login"), requests().filter { it == "/api/login" || it == "/api/send_gprs_command" })
    }

    @Test
    fun fixedCommandsShowTheDeviceReply() {
        val cmd = fromMonitor("driver@fleet-tracker.example", "driver123")
        cmd.click("Restart tracker")
        waitUntil("command at the device") { state("commands").length() == 1 }
        settle()
        // the app reads the device again only after its 2 s delay
        val reads = requests().count { it == "/api/get_device_by_id" }
        // 1.9 s is just under the delay, so no new device read may have happened yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        settle()
        assertEquals(reads, requests().count { it == "/api/get_device_by_id" })
        assertEquals("reset#", reply(1))
        cmd.click("Check status")
        assertEquals("status#", reply(2))
        cmd.click("Check parameters")
        assertEquals("param#", reply(3))
        cmd.click("Check GPRS settings")
        assertEquals("gprsset#", reply(4))
        // The fourth stored command is for device 401, the device the Monitor map showed last for
        // this account.
        assertEquals(401, state("commands").getJSONObject(3).getInt("device_id"))
    }

    @Test
    fun offlineDeviceGetsNoCommand() {
        val cmd = fromMonitor("user@fleet-tracker.example", "user123")
        assertEquals("Motor 1", cmd.findViewById<Toolbar>(R.id.toolbar).title.toString())
        cmd.click("Check status")
        assertEquals("Device is offline", waitForAlert(SweetAlertDialog.WARNING_TYPE).contentText)
        // No command is stored for the offline device.
        assertEquals(0, state("commands").length())
    }

    @Test
    fun customCommandIsSentAndSavedAsTemplate() {
        val cmd = fromMonitor("driver@fleet-tracker.example", "driver123")
        cmd.click("Custom command")
        // The dialog is taken as the latest one shown right after the tap.
        val dialog = ShadowDialog.getLatestDialog() as SweetAlertDialog
        settle()
        val view = dialog.window!!.decorView
        val text = view.field("perintah")
        // Confirming with the command field empty sets an error on that field and sends nothing.
        dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick()
        assertEquals("Mohon di isi", text.error)
        text.setText("where#")
        // After the Simpan option is tapped, confirming with an empty name is refused with the
        // same error on the name field.
        view.findText("Simpan")!!.performClick()
        dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick()
        assertEquals("Mohon di isi", view.field("Nama perintah").error)
        settle()
        // Neither of the refused submits sent a command.
        assertEquals(0, state("commands").length())

        view.field("Nama perintah").setText("Where")
        dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick()
        assertEquals("where#", reply(1))
        val rows = cmd.findViewById<View>(R.id.rvMains)
        waitUntil("saved template") { rows.findText("Where") != null }
        // Index 2: the template saved here follows the two already stored.
        val saved = state("templates").getJSONObject(2)
        // The saved template holds the title, the command text, protocol gt06 and user 7.
        assertEquals("Where|where#|gt06|7", listOf("title", "message", "protocol", "user_id").joinToString("|") { saved.getString(it) })

        (rows.findText("where#")!!.parent as View).performClick()
        assertEquals("where#", reply(2))
        assertEquals(3, state("templates").length())
    }

    @Test
    fun deviceInformationOpensTheDetailScreen() {
        val cmd = fromMonitor("driver@fleet-tracker.example", "driver123")
        cmd.click("Device information")
        val detail = openNext<DeviceMoreDetailActivity>("device information")
        // The device id reaches the detail screen as an int extra, 401.
        assertEquals(401, detail.intent.getIntExtra("device_id", 0))
        assertEquals("358899051000401", detail.findViewById<TextView>(R.id.tvImei).text.toString())
    }

    @Test
    fun commandsWithoutTheIconOrAnAnswerToThePassword() {
        val hub = openDeviceDetail("manager@fleet-tracker.example", "manager123", "Truck 1")
        // The truck image fails before the commands screen opens, and the screen still shows the
        // device.
        failing("/images/device_icons/rotating/truck.png")
        hub.click("Commands")
        val cmd = shown(openNext("commands screen"))
        assertEquals("Truck 1", cmd.findViewById<Toolbar>(R.id.toolbar).title.toString())
        // no answer to the password check: a toast, no command
        failing("/api/login")
        cmd.click("Engine on")
        confirm("password" to "manager123")
        // Only the ending of the toast is checked: a space, a newline and then connectionError.
        waitUntil("toast") { ShadowToast.getTextOfLatestToast()?.endsWith(" \n connectionError") == true }
        assertEquals(0, state("commands").length())
    }



    /** Log in; the Monitor tab's Command button, for the device the map shows last. */
    private fun fromMonitor(email: String, password: String): CommandListActivity {
        val main = login(email, password)
        // The Monitor page is the nav host's primary navigation fragment, and the map fragment
        // sits inside it.
        val monitor = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!
        var map: GoogleMap? = null
        (monitor.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        // Markers on the map show that the devices have loaded, so the Command button has a device
        // to open.
        waitUntil("devices on the map") { map?.markers?.isNotEmpty() == true }
        main.findViewById<View>(R.id.btnCommand).performClick()
        return shown(openNext("commands screen"))
    }

    /** The Device tab, the menu icon of the row [device], the detail hub, Commands. */
    private fun fromDeviceTab(main: MainActivity, device: String): CommandListActivity {
        openDeviceDetail(main, device).click("Commands")
        return shown(openNext("commands screen"))
    }

    private fun shown(cmd: CommandListActivity) =
        cmd.also { waitUntil("device on the commands screen") { it.findViewById<TextView>(R.id.tvImei).text.isNotEmpty() } }

    /** Types into the shown dialog's field (by hint) and submits it. */
    private fun confirm(typed: Pair<String, String>) {
        val dialog = ShadowDialog.getLatestDialog() as SweetAlertDialog
        // settle() lets the dialog lay out its views before the field is searched by hint.
        settle()
        dialog.window!!.decorView.field(typed.first).setText(typed.second)
        dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick()
    }

    /** Waits for command [n] to reach the device, lets the app's 2 s delay pass and returns the reply it shows. */
    private fun reply(n: Int): String {
        // The dialog showing before the command is kept, so an earlier success dialog is not taken
        // as this reply.
        val before = ShadowDialog.getLatestDialog()
        waitUntil("command $n at the device") { state("commands").length() == n }
        settle()
        var shown: SweetAlertDialog? = null
        waitUntil("reply") {
            // Each poll moves the main looper's clock on by 250 ms, so the app's 2 s delay passes
            // within about eight polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            shown = (ShadowDialog.getLatestDialog() as? SweetAlertDialog)
                ?.takeIf { it !== before && it.isShowing && it.alerType == SweetAlertDialog.SUCCESS_TYPE }
            shown != null
        }
        assertEquals("Well Done...", shown!!.titleText)
        shown!!.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick()
        return shown!!.contentText
    }

    /**
     * The body of the last request made to path, as JSON.
     */
    private fun lastRequest(path: String): JSONObject = sent(path).last()

    /**
     * A missing field throws AssertionError, so the test fails and names the hint it looked for.
     */
    private fun View.field(hint: String): EditText = findHint(hint) ?: throw AssertionError("no field '$hint'")

    private fun View.findHint(hint: String): EditText? {
        // A depth-first search through the view tree that returns the first EditText whose hint
        // equals the text.
        if (this is EditText && this.hint == hint) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).findHint(hint)?.let { return it }
        return null
    }
}
