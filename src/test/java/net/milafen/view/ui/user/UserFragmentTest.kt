/*
 * Runs the user tab and the screens it opens against the test server: the account summary,
 * password change, manager details, profile editing, the demo account's limits, logout, and
 * leaving a login-as session. Before each test, a replacement default ProxySelector records every
 * URI the app connects to, and it can stall calls to the host in `held`; the tests set that host
 * to let the tab be left before an answer arrives. After each test the real selector is put back
 * and `held` is cleared. `schemes` reads the recorded URIs to check that calls to the API host
 * used https only.
 */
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
import androidx.appcompat.widget.Toolbar
import cn.pedant.SweetAlert.SweetAlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import net.milafen.AppTest
import net.milafen.R
import net.milafen.click
import net.milafen.helper.SessionManager
import net.milafen.view.LoginActivity
import net.milafen.view.MainActivity
import net.milafen.view.ui.device.geofence.GeofenceListActivity
import net.milafen.view.ui.user.manage.TimezoneSetActivity
import net.milafen.view.ui.user.manage.detail.UserDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URL

/** Taps the button labelled [label] (a title may carry the same text). */
fun Activity.tapButton(label: String) {
    // Only `Button`s among the touchable views are searched, so a toolbar title or label with the
    // same text is never tapped. If no button has exactly this text, `first` throws
    // `NoSuchElementException` and the test fails at this point.
    window.decorView.touchables.filterIsInstance<Button>().first { it.text.toString() == label }.performClick()
}

/** Taps [button] of the confirmation dialog on screen. */
fun confirm(button: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
}

class UserFragmentTest : AppTest() {

    /**
     * Reads the text of the `TextView` with this id, so a test can compare it as a plain string.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * True only for `VISIBLE`, so a view that is `INVISIBLE` counts as not shown, just like one
     * that is `GONE`.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Every URL the app's HTTP clients were routed for (OkHttp asks the default ProxySelector per connection). */
    private val routed = mutableListOf<URI>()
    /**
     * JUnit builds a new instance for each test, so this field is set before `recordRoutes` runs
     * and holds the real selector. The wrapper hands every call on to it, and `restoreProxies`
     * puts it back; without that, the next test would capture the wrapper instead.
     */
    private val proxies = ProxySelector.getDefault()

    /** While set, calls to this host wait before they connect, as on a slow network. */
    @Volatile private var held: String? = null

    /**
     * Installed before each test so that every connection made by the app during the test is
     * recorded.
     */
    @Before
    fun recordRoutes() = ProxySelector.setDefault(object : ProxySelector() {
        // May be called from several HTTP threads at once, which is why the list is locked and
        // `held` is volatile.
        override fun select(uri: URI): List<Proxy> {
            // Each URI is recorded before the wait, so a call that is still stalled is already
            // counted.
            synchronized(routed) { routed += uri }
            // Polls every 20 ms until the test clears `held` or points it at another host.
            // Non-HTTP lookups for the same host are never held back.
            while (uri.host == held && uri.scheme.startsWith("http")) Thread.sleep(20)
            return proxies.select(uri)
        }
        // Failures are handed to the real selector so that its retry bookkeeping stays as it would
        // be without the wrapper.
        override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) = proxies.connectFailed(uri, sa, e)
    })

    @After
    fun restoreProxies() {
        // Cleared first, so that any thread still waiting in `select` is let go before the real
        // selector returns.
        held = null
        ProxySelector.setDefault(proxies)
    }

    /** The schemes of the app's HTTP calls to [host] (plain sockets ask the selector too, as socket://). */
    private fun schemes(host: String) = synchronized(routed) { routed.filter { it.host == host && it.scheme.startsWith("http") }.map { it.scheme }.distinct() }

    /** The Manager logs in as its User (from the user's detail) and opens the User tab of that session. */
    private fun loginAsUser(): MainActivity {
        // The session must belong to a manager, because the action that logs in as another user is
        // in the manager's user-detail menu.
        login("manager@fleet-tracker.example", "manager123")
        val detail = open<UserDetailActivity>(Intent(app, UserDetailActivity::class.java).putExtra("user_id", 3))
        // `performIdentifierAction` returns true only if the `login_as` item was handled, so a
        // missing or ignored menu entry fails here.
        assertTrue(detail.findViewById<Toolbar>(R.id.toolbar2).menu.performIdentifierAction(R.id.login_as, 0))
        val asUser = openNext<MainActivity>("main screen as the user")
        // The main screen can open before the new session is stored, so the test waits until the
        // stored level reads "User".
        waitUntil("the user's plan") { SessionManager(app).level == "User" }
        return userTab(asUser)
    }

    /**
     * The manager sees the list buttons with their counts and the profile button. A plain user
     * sees none of these, but does get the group and timezone entries.
     */
    @Test
    fun tabShowsTheAccountAndTheCountsForItsLevel() {
        var tab = userTab("manager@fleet-tracker.example", "manager123")
        assertEquals("manager@fleet-tracker.example", tab.text(R.id.username))
        assertEquals("Version 1.4.3", tab.text(R.id.tvVersion))
        // The button starts out with its bare label, and the counts are added only once the
        // statistics arrive, so the test waits for the text to change.
        waitUntil("statistics") { tab.text(R.id.btnGoUserList) != "User List" }
        assertEquals("User List (4)", tab.text(R.id.btnGoUserList))
        // Online, total and limit all come from the same statistics answer. The limit of 20
        // matches the `deviceLimit` checked when the login-as session ends.
        assertEquals("Device List ( online 7 / Total 10 / Limit 20)", tab.text(R.id.btnGoDeviceList))
        assertTrue(tab.shown(R.id.btnUpdateProfile))

        // Logging out through the session store lets `userTab` log in again with a different
        // account in the same test.
        SessionManager(app).logout()
        tab = userTab("user@fleet-tracker.example", "user123")
        assertEquals("user@fleet-tracker.example", tab.text(R.id.username))
        assertFalse(tab.shown(R.id.btnGoUserList))
        assertFalse(tab.shown(R.id.btnGoDeviceList))
        assertFalse(tab.shown(R.id.btnUpdateProfile))
        assertTrue(tab.shown(R.id.btnGoGroupList))
        assertTrue(tab.shown(R.id.goTimezone))
    }

    /**
     * Refused input never gets as far as the confirmation dialog. A confirmed change sends the app
     * to the login screen with the session ended, and after that only the new password is
     * accepted.
     */
    @Test
    fun changePasswordEndsTheSessionAndOnlyTheNewPasswordLogsIn() {
        userTab("user@fleet-tracker.example", "user123").click("Change Password")
        val screen = openNext<ChangePasswordActivity>()
        val password = screen.findViewById<EditText>(R.id.old_pwd)
        val again = screen.findViewById<EditText>(R.id.new_pwd)

        // empty, then two different entries: refused on the screen, nothing asked of the server
        screen.tapButton("Change Password")
        // Pressing the button with both fields empty puts the error on the first field.
        assertEquals("Mohon input password", password.error)
        password.setText("secret77")
        again.setText("secret78")
        screen.tapButton("Change Password")
        // When the two entries differ, the error goes on the second field, and no dialog appears.
        assertEquals("Konfirmasi password tidak sama", again.error)
        assertNull(ShadowDialog.getLatestDialog())

        again.setText("secret77")
        screen.tapButton("Change Password")
        // The change is sent only after the confirmation dialog's positive button is pressed.
        confirm(AlertDialog.BUTTON_POSITIVE)
        val login = openNext<LoginActivity>("login screen")
        // The success alert is shown on the login screen, after the session has already ended.
        assertEquals("Berhasil merubah password", waitForAlert(SweetAlertDialog.SUCCESS_TYPE).contentText)
        assertFalse(SessionManager(app).isLogin())

        login.findViewById<EditText>(R.id.input_name).setText("user@fleet-tracker.example")
        login.findViewById<EditText>(R.id.input_password).setText("user123")
        login.click("Log in")
        // The old password is now refused with the generic wrong-credentials warning.
        assertEquals("Wrong e-mail or password", waitForAlert(SweetAlertDialog.WARNING_TYPE).contentText)
        login.findViewById<EditText>(R.id.input_password).setText("secret77")
        login.click("Log in")
        openNext<MainActivity>("main screen")
        assertTrue(SessionManager(app).isLogin())
        // Every call to the API host during the test, from the change through the new login, used
        // https.
        assertEquals(listOf("https"), schemes("api-mobile.tracker-service.example"))
    }

    /**
     * The manager's details are filled in from the server, the logo is drawn scaled, and tapping
     * the mobile number opens a chat link for that number.
     */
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
        // `Proxy.NO_PROXY` skips the recording selector, so this direct fetch of the same logo is
        // not added to `routed`.
        val served = URL("http://127.0.0.1/assets/logo.php?id=2").openConnection(Proxy.NO_PROXY).getInputStream()
            .use { BitmapFactory.decodeStream(it) }
        // The drawn logo is twice the width of the served one. For example, a 40-pixel logo must
        // be drawn 80 pixels wide.
        assertEquals(served.width * 2, logo.width)
        // Each served logo is a single colour, so the pixel at the centre of the drawn copy must
        // match the served logo's top-left pixel, whatever the scaling.
        assertEquals(served.getPixel(0, 0), logo.getPixel(logo.width / 2, logo.height / 2))

        screen.findViewById<View>(R.id.layoutMobile).performClick()
        // `nextStarted` gives back the intent the screen started. The number is used as it is
        // shown, with no leading plus sign.
        val wa = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, wa.action)
        assertEquals("https://api.whatsapp.com/send?phone=6281234567890&text=Hallo", wa.dataString)
    }

    /**
     * An e-mail address that another account already uses is refused by the server. A valid save
     * changes the server's account record, and opening the editor again reads the new values back.
     */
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
        // Account id 2 is the logged-in manager's record. The same id is the `manager_id` of users
        // the manager creates, and it appears in the manager's logo query.
        val me = (0 until accounts.length()).map { accounts.getJSONObject(it) }.first { it.getInt("id") == 2 }
        assertEquals("Budi Santoso", me.getString("name"))
        assertEquals("Jl. Thamrin 8, Jakarta", me.getString("address"))

        tab.click("Update Profile")
        // The activity type comes from `screen`. Opening the editor again from the same tab shows
        // that the form reloads from the server rather than keeping old values.
        screen = openNext()
        waitUntil("profile again") { screen.text(R.id.etName) == "Budi Santoso" }
        assertEquals("Jl. Thamrin 8, Jakarta", screen.text(R.id.etAddress))
    }

    @Test
    fun geofenceButtonOpensTheListAndReportButtonsShowTheNotice() {
        val tab = userTab("user@fleet-tracker.example", "user123")
        tab.click("Geofences")
        // The geofence button opens the geofence list directly and has no other effect.
        val list = nextStarted()!!
        assertEquals(GeofenceListActivity::class.java.name, list.component!!.className)
        // A default of -1 would show that the extra was missing, so 0 means the list was opened
        // with a device id of 0.
        assertEquals(0, list.getIntExtra("device_id", -1))

        // the report section is hidden by the tab, its buttons still answer
        assertFalse(tab.shown(R.id.layout_report))
        for (report in listOf(R.id.btnSchReport, R.id.btnGenReport)) {
            tab.findViewById<View>(report).performClick()
            assertTrue(tab.shown(R.id.screen_popup_warning))
            assertEquals("Fitur ini sedang dalam tahap pengembangan. Mohon ditunggu...", tab.text(R.id.info_desc))
            // Tapping the notice itself hides it again, which is checked for each of the two
            // buttons.
            tab.findViewById<View>(R.id.screen_popup_warning).performClick()
            assertFalse(tab.shown(R.id.screen_popup_warning))
        }
    }

    @Test
    fun logoutOnlyAfterProceed() {
        val tab = userTab("user@fleet-tracker.example", "user123")
        // The push token must be registered on the server before logging out, so that its deletion
        // can be seen.
        waitUntil("push token on the server") { state("fcm").length() == 1 }

        tab.click("Log out")
        // Cancelling leaves everything untouched: no progress overlay, the token still on the
        // server, and the session still active.
        confirm(AlertDialog.BUTTON_NEGATIVE)
        settle()
        assertFalse(tab.shown(R.id.progress_overlay))
        assertEquals(1, state("fcm").length())
        assertTrue(SessionManager(app).isLogin())

        tab.click("Log out")
        confirm(AlertDialog.BUTTON_POSITIVE)
        // The token is deleted on the server before the session is ended and the login screen is
        // shown.
        waitUntil("push token deleted") { state("fcm").length() == 0 }
        assertFalse(SessionManager(app).isLogin())
        openNext<LoginActivity>("login screen")
        assertEquals("You have to login first", waitForAlert(SweetAlertDialog.SUCCESS_TYPE).contentText)
    }

    /**
     * For the demo account, each of the two buttons shows a warning and opens nothing. Another
     * user's timezone button does open the timezone screen.
     */
    @Test
    fun demoAccountMayNotChangePasswordOrTimezone() {
        val tab = userTab("demo@fleet-tracker.example", "DEMO_PASSWORD")
        for (button in listOf("Change Password", "Timezone")) {
            tab.click(button)
            assertEquals("Akun demo tidak berhak melakukan ini", waitForAlert(SweetAlertDialog.WARNING_TYPE).contentText)
            // The alert is dismissed so that the next loop round waits for a new one.
            ShadowDialog.getLatestDialog().dismiss()
            assertNull(nextStarted())
        }
        // another User goes on to the timezone screen
        SessionManager(app).logout()
        // This proves that the refusal depends on the account, not on the button.
        userTab("user@fleet-tracker.example", "user123").click("Timezone")
        assertEquals(TimezoneSetActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun logosThatDoNotLoadLeaveThePictureAsItIs() {
        // Set up before login, so every logo request fails from the start.
        failing("/assets/logo.php")
        val tab = userTab("manager@fleet-tracker.example", "manager123")
        tab.click("My Manager")
        val manager = openNext<ManagerActivity>()
        // When the manager is logged in, the manager screen shows the manager's own superior.
        waitUntil("manager") { manager.text(R.id.tvName) == "Admin" }
        tab.click("Update Profile")
        val profile = openNext<UpdateProfileActivity>()
        waitUntil("profile") { profile.text(R.id.etName) == "Budi Manager" }
        // Lets the failed logo loads finish before the backgrounds are checked. Both images must
        // still have no background.
        settle()
        assertNull(manager.findViewById<View>(R.id.id_profile_image).background)
        assertNull(profile.findViewById<View>(R.id.id_profile_image).background)
    }

    @Test
    fun answersWithoutTheManagerOrUserShowTheError() {
        val tab = userTab("manager@fleet-tracker.example", "manager123")
        // a refusal without "manager" or "user": each screen shows the error, its fields stay empty
        failing("/api/get_user_data", "error")
        tab.click("My Manager")
        val manager = openNext<ManagerActivity>()
        // Each screen reads its own key: the manager screen reads "manager" and the profile screen
        // reads "user". The missing key's name appears in the message.
        waitUntil("error") { ShadowToast.getTextOfLatestToast() == "Error occurred: \nNo value for manager" }
        assertEquals("", manager.text(R.id.tvName))
        tab.click("Update Profile")
        val profile = openNext<UpdateProfileActivity>()
        waitUntil("error") { ShadowToast.getTextOfLatestToast() == "Error occurred: \nNo value for user" }
        assertEquals("", profile.text(R.id.etName))
    }

    @Test
    fun countsThatComeAfterTheTabIsLeftAreDropped() {
        // There are no assertions. The test passes if nothing fails when a statistics answer, or a
        // failed call, arrives after the tab's view has been destroyed.
        val main = login("manager@fleet-tracker.example", "manager123")
        waitUntil("account data") { SessionManager(app).level.isNotEmpty() }
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        // The nav host's child fragment manager holds the fragment of the tab that is currently
        // shown.
        val tabs = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
        // on a slow network the answer, then a lost connection, reach a tab already left
        for (fail in listOf(false, true)) {
            if (fail) failing("/api/get_statistic")
            held = "api-mobile.tracker.example"
            nav.selectedItemId = R.id.navigation_user
            // Runs the tab switch at once, so that `single()` finds the new user tab.
            tabs.executePendingTransactions()
            val tab = tabs.fragments.single() as UserFragment
            nav.selectedItemId = R.id.navigation_alert
            // The tab counts as left only once its view is gone. Only then is the stall released,
            // so any answer lands on a fragment with no view.
            waitUntil("tab left") { tab.view == null }
            held = null
            // Gives the late answers two seconds to arrive and be handled.
            settle(2000)
        }
    }

    /**
     * If the tab is left before the answer comes, the login-as session stays in place, so the user
     * can still go back. Pressing again on a fresh tab ends it and starts the main screen with the
     * manager's rights saved.
     */
    @Test
    fun leavingLoginAsStartsTheOwnScreenOnceTheOwnRightsAreSaved() {
        val main = loginAsUser()
        // on a slow network the tab is left before the answer: the way back is still offered
        held = "api-mobile.tracker.example"
        main.click("Logout As")
        val tab = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.single()
        // The tab is switched away while the request started by the button is stalled.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_alert
        waitUntil("tab left") { tab.view == null }
        held = null
        settle(2000)
        // A late answer reaching a tab that has been left does not end the login-as session.
        assertTrue(SessionManager(app).isLoginAs)

        userTab(main).click("Logout As")
        var next: Intent? = null
        // Records the started intent while waiting, because `nextStarted` is not called a second
        // time.
        waitUntil("main screen as the manager again") { nextStarted()?.also { next = it } != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        val session = SessionManager(app)
        assertEquals("manager@fleet-tracker.example", session.email)
        // The manager's level and device limit are back in the session by the time the main screen
        // starts.
        assertEquals("Manager", session.level)
        assertEquals("20", session.deviceLimit)
    }

    /**
     * Each failure on the way back is shown as a toast, and no screen is started.
     */
    @Test
    fun leavingLoginAsShowsTheErrorsOfFailedCalls() {
        val tab = loginAsUser()
        // the own account's data do not come: the error is shown, and no screen with the user's rights
        failing("/api/get_user_data")
        tab.click("Logout As")
        // The failed account-data call shows a toast that contains the connection error.
        waitUntil("error") { ShadowToast.getTextOfLatestToast()?.contains("connectionError") == true }
        // the way back cut off, or answered by an HTML page: the error is shown
        for ((how, detail) in listOf("drop" to "connectionError", "html" to "responseFromServerError")) {
            failing("/api/loginas_mobile", how)
            // Earlier toasts are cleared so that one from the previous round cannot satisfy the
            // wait.
            ShadowToast.reset()
            tab.click("Logout As")
            waitUntil("error") { ShadowToast.getTextOfLatestToast()?.contains(detail) == true }
        }
        // None of the three failures started a screen.
        assertNull(nextStarted())
    }
}
