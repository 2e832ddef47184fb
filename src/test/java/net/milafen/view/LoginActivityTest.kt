package net.milafen.view

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.pedant.SweetAlert.SweetAlertDialog
import net.milafen.AppTest
import net.milafen.R
import net.milafen.click
import net.milafen.findText
import net.milafen.helper.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class LoginActivityTest : AppTest() {

    @Test
    fun startWithoutSessionOpensLoginOnly() {
        // With no session the launcher starts the login screen and finishes in onCreate, so open
        // stops after create.
        val main = open<MainActivity>(Intent(app, MainActivity::class.java))
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(main.isFinishing)
        // A long wait gives any late call time to reach the server before the request log is
        // checked.
        settle(1500)
        // the finished screen goes no further: no push token is sent without a session
        assertEquals(emptyList<String>(), requests())
    }

    @Test
    fun loginStoresTheSessionAndOpensTheMainScreen() {
        login("manager@fleet-tracker.example", "manager123")
        val session = SessionManager(app)
        // The level and the device count arrive in calls made after the main screen opens;
        // asserting before they arrive would race those calls.
        waitUntil("user data and statistics") { session.level == "Manager" && session.totalDevice == 10 }
        assertTrue(session.isLogin())
        assertTrue(session.token.isNotEmpty())
        assertEquals("manager@fleet-tracker.example", session.email)
        assertEquals("2", session.userId)
        // "1" here is this account's manager id, which the getter's doc treats as "a manager
        // itself".
        assertEquals("1", session.managerId)
        assertEquals("20", session.deviceLimit)
        assertEquals("true", session.isManager)
        assertEquals("Admin", session.managerName)
        assertEquals("6281100000001", session.managerPhone)
    }

    @Test
    fun demoButtonLogsInAsTheDemoAccount() {
        open<MainActivity>(Intent(app, MainActivity::class.java))
        val login = openNext<LoginActivity>()
        login.click("Try the demo")
        openNext<MainActivity>("main screen")
        assertEquals("demo@fleet-tracker.example", SessionManager(app).email)
        // The demo account's manager is user "2", the manager account signed in by the test above.
        assertEquals("2", SessionManager(app).managerId)
    }

    @Test
    fun refusedLogins() {
        // Opened directly rather than through the launcher, so no session or redirect is involved.
        val login = open<LoginActivity>(Intent(app, LoginActivity::class.java))
        val name = login.findViewById<EditText>(R.id.input_name)
        val password = login.findViewById<EditText>(R.id.input_password)

        // empty fields are marked and nothing is sent
        login.click("Log in")
        assertNotNull(name.error)
        assertNotNull(password.error)
        // Waiting first means a call, had one been sent, would show up in the log.
        settle()
        assertEquals(emptyList<String>(), requests())

        name.setText("manager@fleet-tracker.example")
        password.setText("wrong")
        login.click("Log in")
        // A wrong password gives a warning dialog, not an error dialog.
        assertEquals("Wrong e-mail or password", waitForAlert(SweetAlertDialog.WARNING_TYPE).contentText)

        name.setText("suspended@fleet-tracker.example")
        password.setText("suspended123")
        login.click("Log in")
        val popup = login.findViewById<View>(R.id.screen_popup_warning)
        // A suspended account shows an in-screen popup carrying a phone number, and no next screen
        // is started.
        waitUntil("suspended popup") { popup.visibility == View.VISIBLE }
        assertEquals("6281234567890", login.findViewById<TextView>(R.id.info_desc_wa).text.toString())
        assertNull(nextStarted())
    }

    @Test
    fun registerByEmail() {
        val login = open<LoginActivity>(Intent(app, LoginActivity::class.java))
        register(login, "Register", "new.driver@fleet-tracker.example")
        waitForAlert(SweetAlertDialog.SUCCESS_TYPE)
        // The new address appears in the server's account table.
        assertTrue(state("accounts").toString().contains("new.driver@fleet-tracker.example"))

        register(login, "Register", "user@fleet-tracker.example")
        // Registering an address that is already taken shows the server's own message as an error.
        assertEquals("The email has already been taken.", waitForAlert(SweetAlertDialog.ERROR_TYPE).contentText)
    }

    @Test
    fun forgotPassword() {
        val login = open<LoginActivity>(Intent(app, LoginActivity::class.java))
        register(login, "Forgot password?", "user@fleet-tracker.example")
        waitForAlert(SweetAlertDialog.SUCCESS_TYPE)

        register(login, "Forgot password?", "nobody@fleet-tracker.example")
        // An unknown address for the reminder gives a warning, not an error.
        waitForAlert(SweetAlertDialog.WARNING_TYPE)
    }

    /** Opens the e-mail dialog of [button], types [email] and submits it. */
    private fun register(login: LoginActivity, button: String, email: String) {
        login.click(button)
        // Both buttons open a SweetAlertDialog; it is the latest dialog once the click returns.
        val dialog = ShadowDialog.getLatestDialog() as SweetAlertDialog
        // Runs pending main-looper work before the dialog's field is looked up.
        settle()
        (dialog.window!!.decorView.findEditText() as EditText).setText(email)
        dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick()
        settle()
    }

    /**
     * Depth-first search that returns the first EditText found, or null.
     */
    private fun View.findEditText(): View? {
        if (this is EditText) return this
        if (this is android.view.ViewGroup) for (i in 0 until childCount) getChildAt(i).findEditText()?.let { return it }
        return null
    }

    @Test
    fun failedCallsShowAnError() {
        val login = open<LoginActivity>(Intent(app, LoginActivity::class.java))
        // the connection is lost: the error has no body
        failing("/api/login")
        login.findViewById<EditText>(R.id.input_name).setText("manager@fleet-tracker.example")
        login.findViewById<EditText>(R.id.input_password).setText("manager123")
        login.click("Log in")
        shownError("connectionError")
        // The failed sign-in leaves the user on the login screen.
        assertNull(nextStarted())

        // an HTML error page instead of the JSON answer
        failing("/api/register", "html")
        register(login, "Register", "new.driver@fleet-tracker.example")
        shownError("responseFromServerError")

        failing("/password_reminder")
        register(login, "Forgot password?", "user@fleet-tracker.example")
        shownError("connectionError")
    }

    /** The error dialog names [detail]; closed after. */
    private fun shownError(detail: String) {
        val dialog = waitForAlert(SweetAlertDialog.ERROR_TYPE)
        // The dialog's text is passed as the assertion message, so a failing run shows what was
        // displayed.
        assertTrue(dialog.contentText, dialog.contentText.endsWith(detail))
        // Once dismissed, the dialog is no longer showing, so the next waitForAlert cannot match
        // it again.
        dialog.dismiss()
        settle()
    }
}
