/*
 * Drives the user-creation form from the manager's user list against the test server. A taken
 * e-mail address gets the server's error alert, and a new one creates an account that is listed
 * and saved with the entered values. A separate test shows that a failed save call ends in a
 * connection error alert.
 */
package net.milafen.view.ui.user.manage

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import net.milafen.AppTest
import net.milafen.R
import net.milafen.click
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CreateUserActivityTest : AppTest() {

    @Test
    fun managerCreatesAUser() {
        // The button's label includes the user count loaded by the tab, so it must match it
        // exactly.
        userTab("manager@fleet-tracker.example", "manager123").click("User List (4)")
        openNext<UserListActivity>().click("New User")
        val form = openNext<CreateUserActivity>()
        fun type(id: Int, text: String) = form.findViewById<EditText>(id).setText(text)
        type(R.id.etName, "Rudi Courier")
        type(R.id.etEmail, "user@fleet-tracker.example")
        type(R.id.etMobile, "6281800000008")
        type(R.id.etAddress, "Jl. Cikini 4, Jakarta")
        type(R.id.etBankAcc, "BRI 8880008")
        type(R.id.etDevLimit, "2")
        type(R.id.etPwd, "rudi123")
        type(R.id.etPwdConfirm, "rudi123")

        // an e-mail already taken: the server's error
        form.click("Save")
        // On this form a taken e-mail address gives an error-type alert, not a warning.
        assertEquals("The email has already been taken.", waitForAlert(SweetAlertDialog.ERROR_TYPE).contentText)
        confirmDialog()

        type(R.id.etEmail, "courier@fleet-tracker.example")
        form.click("Save")
        assertEquals("Berhasil menambah user baru", waitForAlert(SweetAlertDialog.SUCCESS_TYPE).contentText)
        confirmDialog()
        val list = openNext<UserListActivity>()
        waitUntil("new user listed") {
            // Rows are texts joined with "|", so the e-mail address followed by the level in
            // brackets must start the row's first field.
            list.findViewById<RecyclerView>(R.id.rvMain).rows().any { it.startsWith("courier@fleet-tracker.example (User)|") }
        }
        // The new account is expected at the end of the server's accounts array.
        val a = state("accounts").let { a -> a.getJSONObject(a.length() - 1) }
        assertEquals("courier@fleet-tracker.example", a.getString("email"))
        assertEquals("Rudi Courier", a.getString("name"))
        // The new user belongs to the logged-in manager, whose account id is 2.
        assertEquals(2, a.getInt("manager_id"))
        assertEquals(2, a.getInt("devices_limit"))
        assertEquals(1, a.getInt("active"))
        // The server's state keeps the password exactly as it was typed.
        assertEquals("rudi123", a.getString("password"))
    }

    @Test
    fun aSaveLeftUnansweredShowsTheError() {
        userTab("manager@fleet-tracker.example", "manager123").click("User List (4)")
        openNext<UserListActivity>().click("New User")
        val form = openNext<CreateUserActivity>()
        // The form is sent with its fields empty. The failing endpoint gives the connection error
        // before any validation answer could come.
        failing("/api/admin/client")
        form.click("Save")
        assertTrue(waitForAlert(SweetAlertDialog.ERROR_TYPE).contentText.contains("connectionError"))
    }
}
