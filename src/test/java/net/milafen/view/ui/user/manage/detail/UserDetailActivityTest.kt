/*
 * Checks the user-detail screen, which is reached through the User tab's user list. It loads one
 * account, lets the viewer edit and save it, and offers a login-as menu action. The server's
 * account records are read back through account(). The edit tests show that only an admin can
 * change the device limit, and that empty password fields keep the old password. The login-as test
 * follows the session through the switch to the user and back to the manager. The last test checks
 * the refusals and error toasts when the viewer does not own the account or the server gives no
 * usable answer.
 */
package net.milafen.view.ui.user.manage.detail

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import cn.pedant.SweetAlert.SweetAlertDialog
import net.milafen.AppTest
import net.milafen.R
import net.milafen.click
import net.milafen.helper.SessionManager
import net.milafen.view.MainActivity
import net.milafen.view.ui.user.manage.UserListActivity
import net.milafen.view.ui.user.manage.tapRow
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class UserDetailActivityTest : AppTest() {

    /**
     * Scans the account records in order and throws NoSuchElementException when no record has this
     * id.
     */
    private fun account(id: Int): JSONObject =
        state("accounts").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.getInt("id") == id } }

    /** From the User tab of [email]: the user list ([button]), then the detail of [row]. */
    private fun detail(email: String, password: String, button: String, row: String): UserDetailActivity {
        userTab(email, password).click(button)
        // Taps the row whose text matches, then returns the activity that the tap started; its
        // type comes from the return type.
        tapRow(openNext<UserListActivity>().findViewById(R.id.rvMain), row)
        return openNext()
    }

    private fun UserDetailActivity.field(id: Int): EditText = findViewById(id)

    @Test
    fun managerEditsAUser() {
        val detail = detail("manager@fleet-tracker.example", "manager123", "User List (4)", "user@fleet-tracker.example (User)")
        // The fields fill only after the user data arrives, so the test waits for the name before
        // reading them.
        waitUntil("user data") { detail.field(R.id.etName).text.toString() == "Sari User" }
        assertEquals("user@fleet-tracker.example", detail.field(R.id.etEmail).text.toString())
        assertEquals("5", detail.field(R.id.etDevLimit).text.toString())
        // For a manager the device limit is shown but cannot be edited.
        assertFalse(detail.field(R.id.etDevLimit).isEnabled)

        // the two password fields differ: marked, nothing changes
        detail.field(R.id.etPwd).setText("sari456")
        detail.field(R.id.etPwdConfirm).setText("sari457")
        detail.click("Save")
        // The mismatch is reported on the confirm field as soon as Save is clicked, with no wait.
        assertEquals("Konfirmasi password tidak sama", detail.field(R.id.etPwdConfirm).error)

        detail.field(R.id.etName).setText("Sari Wulandari")
        detail.field(R.id.etMobile).setText("6281399999999")
        detail.field(R.id.etPwdConfirm).setText("sari456")
        detail.click("Save")
        assertEquals("Berhasil merubah profile Sari Wulandari", waitForAlert(SweetAlertDialog.SUCCESS_TYPE).contentText)
        val user = account(3)
        assertEquals("Sari Wulandari", user.getString("name"))
        assertEquals("6281399999999", user.getString("phone"))
        assertEquals("sari456", user.getString("password"))
        // The device limit that the manager cannot edit is sent back unchanged.
        assertEquals(5, user.getInt("devices_limit"))
    }

    @Test
    fun adminChangesTheDeviceLimitAndKeepsThePassword() {
        val detail = detail("admin@fleet-tracker.example", "admin123", "User List (6)", "driver@fleet-tracker.example (User)")
        waitUntil("user data") { detail.field(R.id.etName).text.toString() == "Joko Driver" }
        assertTrue(detail.field(R.id.etDevLimit).isEnabled)
        detail.field(R.id.etDevLimit).setText("3")
        detail.click("Save")
        waitForAlert(SweetAlertDialog.SUCCESS_TYPE)
        assertEquals(3, account(7).getInt("devices_limit"))
        // Both password fields were left empty, so the stored password stays the same.
        assertEquals("driver123", account(7).getString("password"))
    }

    @Test
    fun loginAsAUserAndBack() {
        val detail = detail("manager@fleet-tracker.example", "manager123", "User List (4)", "user@fleet-tracker.example (User)")
        val session = SessionManager(app)
        val managerToken = session.token
        // The user-data answer is delayed, so the checks that follow show the main screen starts
        // only after the plan and device limit are stored.
        failing("/api/get_user_data", "slow")
        // Returns true when the menu item exists and its action ran.
        assertTrue(detail.findViewById<Toolbar>(R.id.toolbar2).menu.performIdentifierAction(R.id.login_as, 0))
        var next: Intent? = null
        // The started intent is kept so that the main screen can be opened with it.
        waitUntil("main screen as the user") { nextStarted()?.also { next = it } != null }
        // it starts once the user's plan and device limit, answered late, are stored
        assertEquals("User", session.level)
        assertEquals("5", session.deviceLimit)
        val asUser = open<MainActivity>(next!!)
        assertTrue(detail.isFinishing)
        assertEquals("user@fleet-tracker.example", session.email)
        assertEquals("3", session.userId)
        assertTrue(session.isLoginAs)
        // The manager's token is kept as lastToken, and Logout As later restores it.
        assertEquals(managerToken, session.lastToken)
        // The main screen's own loads must leave the user's plan in place.
        waitUntil("the user's plan") { session.level == "User" }

        // the User tab offers the way back to the Manager's own session, and then no more
        userTab(asUser).click("Logout As")
        val back = openNext<MainActivity>("main screen as the manager again")
        assertEquals("manager@fleet-tracker.example", session.email)
        assertEquals(managerToken, session.token)
        assertFalse(session.isLoginAs)
        waitUntil("the manager's plan") { session.level == "Manager" }
        // Once the manager's session is back, the Logout As button is hidden.
        assertEquals(View.GONE, userTab(back).findViewById<View>(R.id.btnLogoutAs).visibility)
    }

    @Test
    fun anotherManagersUserIsRefused() {
        login("manager2@fleet-tracker.example", "manager234")
        // Account 3 belongs to the first manager, so the server refuses it to this one.
        val detail = open<UserDetailActivity>(Intent(app, UserDetailActivity::class.java).putExtra("user_id", 3))
        waitUntil("refusal") { ShadowToast.getTextOfLatestToast()?.contains("responseFromServerError") == true }
        // After the refusal the fields stay empty.
        assertEquals("", detail.field(R.id.etName).text.toString())

        detail.field(R.id.etName).setText("Taken Over")
        detail.click("Save")
        assertEquals("User not found", waitForAlert(SweetAlertDialog.WARNING_TYPE).contentText)
        // The refused save leaves the stored name unchanged.
        assertEquals("Sari User", account(3).getString("name"))

        assertTrue(detail.findViewById<Toolbar>(R.id.toolbar2).menu.performIdentifierAction(R.id.login_as, 0))
        waitUntil("refusal") { (ShadowDialog.getLatestDialog() as SweetAlertDialog).contentText.contains("not allowed") }
        assertEquals("manager2@fleet-tracker.example", SessionManager(app).email)
        // The refused login-as leaves the session on this manager, with no login-as flag set.
        assertFalse(SessionManager(app).isLoginAs)

        // no answer at all: the error is shown
        failing("/api/loginas_mobile")
        // With no answer from the endpoint, the toast shows the connection error.
        assertTrue(detail.findViewById<Toolbar>(R.id.toolbar2).menu.performIdentifierAction(R.id.login_as, 0))
        waitUntil("error") { ShadowToast.getTextOfLatestToast()?.contains("connectionError") == true }

        // the user's data answered without the user: the error is shown, the fields stay empty
        failing("/api/get_user_data_by_id", "error")
        val bare = open<UserDetailActivity>(Intent(app, UserDetailActivity::class.java).putExtra("user_id", 3))
        // The answer has no user object, so the exception message from reading it appears in the
        // toast.
        waitUntil("error") { ShadowToast.getTextOfLatestToast() == "Error occurred: \nNo value for user" }
        assertEquals("", bare.field(R.id.etEmail).text.toString())
    }
}
