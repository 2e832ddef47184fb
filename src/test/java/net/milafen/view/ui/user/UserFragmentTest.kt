package net.milafen.view.ui.user

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.pedant.SweetAlert.SweetAlertDialog
import net.milafen.AppTest
import net.milafen.R
import net.milafen.click
import net.milafen.helper.SessionManager
import net.milafen.view.LoginActivity
import net.milafen.view.MainActivity
import net.milafen.view.ui.device.geofence.GeofenceListActivity
import net.milafen.view.ui.user.manage.TimezoneSetActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URL

/** Taps the button labelled [label] (a title may carry the same text). */
fun Activity.tapButton(label: String) {
    window.decorView.touchables.filterIsInstance<Button>().first { it.text.toString() == label }.performClick()
}

/** Taps [button] of the confirmation dialog on screen. */
fun confirm(button: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
}

class UserFragmentTest : AppTest() {

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Every URL the app's HTTP clients were routed for (OkHttp asks the default ProxySelector per connection). */
    private val routed = mutableListOf<URI>()
    private val proxies = ProxySelector.getDefault()

    @Before
    fun recordRoutes() = ProxySelector.setDefault(object : ProxySelector() {
        override fun select(uri: URI): List<Proxy> {
            synchronized(routed) { routed += uri }
            return proxies.select(uri)
        }
        override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) = proxies.connectFailed(uri, sa, e)
    })

    @After
    fun restoreProxies() {
        ProxySelector.setDefault(proxies)
    }

    /** The schemes of the app's HTTP calls to [host] (plain sockets ask the selector too, as socket://). */
    private fun schemes(host: String) = synchronized(routed) { routed.filter { it.host == host && it.scheme.startsWith("http") }.map { it.scheme }.distinct() }

    @Test
    fun tabShowsTheAccountAndTheCountsForItsLevel() {
        var tab = userTab("manager@fleet-tracker.example", "manager123")
        assertEquals("manager@fleet-tracker.example", tab.text(R.id.username))
        assertEquals("Version 1.4.3", tab.text(R.id.tvVersion))
        waitUntil("statistics") { tab.text(R.id.btnGoUserList) != "User List" }
        assertEquals("User List (4)", tab.text(R.id.btnGoUserList))
        assertEquals("Device List ( online 7 / Total 10 / Limit 20)", tab.text(R.id.btnGoDeviceList))
        assertTrue(tab.shown(R.id.btnUpdateProfile))

        SessionManager(app).logout()
        tab = userTab("user@fleet-tracker.example", "user123")
        assertEquals("user@fleet-tracker.example", tab.text(R.id.username))
        assertFalse(tab.shown(R.id.btnGoUserList))
        assertFalse(tab.shown(R.id.btnGoDeviceList))
        assertFalse(tab.shown(R.id.btnUpdateProfile))
        assertTrue(tab.shown(R.id.btnGoGroupList))
        assertTrue(tab.shown(R.id.goTimezone))
    }

    @Test
    fun changePasswordEndsTheSessionAndOnlyTheNewPasswordLogsIn() {
        userTab("user@fleet-tracker.example", "user123").click("Change Password")
        val screen = openNext<ChangePasswordActivity>()
        val password = screen.findViewById<EditText>(R.id.old_pwd)
        val again = screen.findViewById<EditText>(R.id.new_pwd)

        // empty, then two different entries: refused on the screen, nothing asked of the server
        screen.tapButton("Change Password")
        assertEquals("Mohon input password", password.error)
        password.setText("secret77")
        again.setText("secret78")
        screen.tapButton("Change Password")
        assertEquals("Konfirmasi password tidak sama", again.error)
        assertNull(ShadowDialog.getLatestDialog())

        again.setText("secret77")
        screen.tapButton("Change Password")
        confirm(AlertDialog.BUTTON_POSITIVE)
        val login = openNext<LoginActivity>("login screen")
        assertEquals("Berhasil merubah password", waitForAlert(SweetAlertDialog.SUCCESS_TYPE).contentText)
        assertFalse(SessionManager(app).isLogin())

        login.findViewById<EditText>(R.id.input_name).setText("user@fleet-tracker.example")
        login.findViewById<EditText>(R.id.input_password).setText("user123")
        login.click("Log in")
        assertEquals("Wrong e-mail or password", waitForAlert(SweetAlertDialog.WARNING_TYPE).contentText)
        login.findViewById<EditText>(R.id.input_password).setText("secret77")
        login.click("Log in")
        openNext<MainActivity>("main screen")
        assertTrue(SessionManager(app).isLogin())
        assertEquals(listOf("https"), schemes("api-mobile.tracker-service.example"))
    }

    @Test
    fun managerScreenShowsTheManagerAndOpensWhatsApp() {
        userTab("user@fleet-tracker.example", "user123").click("My Manager")
        val screen = openNext<ManagerActivity>()
        waitUntil("manager") { screen.text(R.id.tvName) == "Budi Manager" }
        assertEquals(listOf("https"), schemes("api-mobile.tracker-service.example"))
        assertEquals("PT Armada Jaya", screen.text(R.id.tvContact))
        assertEquals("6281234567890", screen.text(R.id.tvMobile))
        assertEquals("manager@fleet-tracker.example", screen.text(R.id.tvEmail))
        assertEquals("Jl. Sudirman 10, Jakarta", screen.text(R.id.tvAddress))
        assertEquals("BCA 2220002", screen.text(R.id.tvBankAcc))
        // the logo of the manager's id (each served logo has a colour of its own), doubled
        waitUntil("logo") { screen.findViewById<View>(R.id.id_profile_image).background is BitmapDrawable }
        val logo = (screen.findViewById<View>(R.id.id_profile_image).background as BitmapDrawable).bitmap
        val served = URL("http://127.0.0.1/assets/logo.php?id=2").openConnection(Proxy.NO_PROXY).getInputStream()
            .use { BitmapFactory.decodeStream(it) }
        assertEquals(served.width * 2, logo.width)
        assertEquals(served.getPixel(0, 0), logo.getPixel(logo.width / 2, logo.height / 2))

        screen.findViewById<View>(R.id.layoutMobile).performClick()
        val wa = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, wa.action)
        assertEquals("https://api.whatsapp.com/send?phone=6281234567890&text=Hallo", wa.dataString)
    }

    @Test
    fun updateProfileSavesAndTheNextReadShowsIt() {
        val tab = userTab("manager@fleet-tracker.example", "manager123")
        tab.click("Update Profile")
        var screen = openNext<UpdateProfileActivity>()
        waitUntil("profile") { screen.text(R.id.etName) == "Budi Manager" }
        assertEquals("PT Armada Jaya", screen.text(R.id.etCorporate))
        assertEquals("6281234567890", screen.text(R.id.etMobile))
        assertEquals("manager@fleet-tracker.example", screen.text(R.id.etEmail))
        assertEquals("BCA 2220002", screen.text(R.id.etBankAcc))

        // an e-mail another account has is refused
        screen.findViewById<EditText>(R.id.etEmail).setText("user@fleet-tracker.example")
        screen.tapButton("Save")
        assertEquals("The email has already been taken.", waitForAlert(SweetAlertDialog.WARNING_TYPE).contentText)

        screen.findViewById<EditText>(R.id.etEmail).setText("manager@fleet-tracker.example")
        screen.findViewById<EditText>(R.id.etName).setText("Budi Santoso")
        screen.findViewById<EditText>(R.id.etAddress).setText("Jl. Thamrin 8, Jakarta")
        screen.tapButton("Save")
        assertEquals("Berhasil merubah profile anda", waitForAlert(SweetAlertDialog.SUCCESS_TYPE).contentText)
        val accounts = state("accounts")
        val me = (0 until accounts.length()).map { accounts.getJSONObject(it) }.first { it.getInt("id") == 2 }
        assertEquals("Budi Santoso", me.getString("name"))
        assertEquals("Jl. Thamrin 8, Jakarta", me.getString("address"))

        tab.click("Update Profile")
        screen = openNext()
        waitUntil("profile again") { screen.text(R.id.etName) == "Budi Santoso" }
        assertEquals("Jl. Thamrin 8, Jakarta", screen.text(R.id.etAddress))
    }

    @Test
    fun geofenceButtonOpensTheListAndReportButtonsShowTheNotice() {
        val tab = userTab("user@fleet-tracker.example", "user123")
        tab.click("Geofences")
        val list = nextStarted()!!
        assertEquals(GeofenceListActivity::class.java.name, list.component!!.className)
        assertEquals(0, list.getIntExtra("device_id", -1))

        // the report section is hidden by the tab, its buttons still answer
        assertFalse(tab.shown(R.id.layout_report))
        for (report in listOf(R.id.btnSchReport, R.id.btnGenReport)) {
            tab.findViewById<View>(report).performClick()
            assertTrue(tab.shown(R.id.screen_popup_warning))
            assertEquals("Fitur ini sedang dalam tahap pengembangan. Mohon ditunggu...", tab.text(R.id.info_desc))
            tab.findViewById<View>(R.id.screen_popup_warning).performClick()
            assertFalse(tab.shown(R.id.screen_popup_warning))
        }
    }

    @Test
    fun logoutOnlyAfterProceed() {
        val tab = userTab("user@fleet-tracker.example", "user123")
        waitUntil("push token on the server") { state("fcm").length() == 1 }

        tab.click("Log out")
        confirm(AlertDialog.BUTTON_NEGATIVE)
        settle()
        assertFalse(tab.shown(R.id.progress_overlay))
        assertEquals(1, state("fcm").length())
        assertTrue(SessionManager(app).isLogin())

        tab.click("Log out")
        confirm(AlertDialog.BUTTON_POSITIVE)
        waitUntil("push token deleted") { state("fcm").length() == 0 }
        assertFalse(SessionManager(app).isLogin())
        openNext<LoginActivity>("login screen")
        assertEquals("You have to login first", waitForAlert(SweetAlertDialog.SUCCESS_TYPE).contentText)
    }

    @Test
    fun demoAccountMayNotChangePasswordOrTimezone() {
        val tab = userTab("demo@fleet-tracker.example", "DEMO_PASSWORD")
        for (button in listOf("Change Password", "Timezone")) {
            tab.click(button)
            assertEquals("Akun demo tidak berhak melakukan ini", waitForAlert(SweetAlertDialog.WARNING_TYPE).contentText)
            ShadowDialog.getLatestDialog().dismiss()
            assertNull(nextStarted())
        }
        // another User goes on to the timezone screen
        SessionManager(app).logout()
        userTab("user@fleet-tracker.example", "user123").click("Timezone")
        assertEquals(TimezoneSetActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun logosThatDoNotLoadLeaveThePictureAsItIs() {
        failing("/assets/logo.php")
        val tab = userTab("manager@fleet-tracker.example", "manager123")
        tab.click("My Manager")
        val manager = openNext<ManagerActivity>()
        waitUntil("manager") { manager.text(R.id.tvName) == "Admin" }
        tab.click("Update Profile")
        val profile = openNext<UpdateProfileActivity>()
        waitUntil("profile") { profile.text(R.id.etName) == "Budi Manager" }
        settle()
        assertNull(manager.findViewById<View>(R.id.id_profile_image).background)
        assertNull(profile.findViewById<View>(R.id.id_profile_image).background)
    }
}
