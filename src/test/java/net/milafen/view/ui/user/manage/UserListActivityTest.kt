package net.milafen.view.ui.user.manage

import android.view.ContextThemeWrapper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.milafen.AppTest
import net.milafen.R
import net.milafen.adapter.UserListAdapter
import net.milafen.click
import net.milafen.model.User
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.net.URLEncoder

class UserListActivityTest : AppTest() {

    @Test
    fun managerListsItsUsersByPageAndSearch() {
        // eleven users under the Manager: two pages of ten
        val token = JSONObject(api("/api/login", "email" to "manager@fleet-tracker.example", "password" to "manager123"))
            .getString("user_api_hash")
        for (i in 1..7) api("/api/admin/client?user_api_hash=$token", "email" to "crew$i@fleet-tracker.example",
            "password" to "crew123", "password_confirmation" to "crew123", "devices_limit" to "2")

        val main = userTab("manager@fleet-tracker.example", "manager123")
        main.click("User List (11)")
        val list = openNext<UserListActivity>()
        val rv = list.findViewById<RecyclerView>(R.id.rvMain)
        waitUntil("first page") { rv.adapter?.itemCount == 11 }
        val rows = rv.rows()
        assertEquals("manager@fleet-tracker.example (Manager)", rows[0].substringBefore("|"))
        assertEquals("user@fleet-tracker.example (User)| Device : 3 of 5", rows[1])
        assertEquals("driver@fleet-tracker.example (User)| Device : 1 of 1", rows[4])
        assertEquals("crew6@fleet-tracker.example (User)| Device : 0 of 2", rows[10])

        // at the bottom of the list "Load more" brings the second page, the own account still listed once
        fun loadMore() {
            rv.scrollToPosition(10)
            settle()
            list.click("Load more")
            waitUntil("second page") { rv.adapter?.itemCount == 12 }
            assertEquals("crew7@fleet-tracker.example (User)| Device : 0 of 2", rv.rows()[11])
            assertEquals(1, rv.rows().count { it.startsWith("manager@fleet-tracker.example ") })
        }
        loadMore()

        search(list, "driver")
        waitUntil("search") { rv.adapter?.itemCount == 2 }
        assertEquals("driver@fleet-tracker.example (User)| Device : 1 of 1", rv.rows()[1])

        // a cleared search gives page 1 back, each account once, and Load more its second page
        search(list, "")
        waitUntil("page 1 again") { rv.adapter?.itemCount == 11 }
        val again = rv.rows()
        assertEquals("manager@fleet-tracker.example (Manager)", again[0].substringBefore("|"))
        assertEquals(rows.drop(1), again.drop(1))
        loadMore()
    }

    @Test
    fun loadMoreAndAnEmptyAnswerFollowTheSearch() {
        // sixteen users under the Manager, twelve of them crew: two pages of crew
        val token = JSONObject(api("/api/login", "email" to "manager@fleet-tracker.example", "password" to "manager123"))
            .getString("user_api_hash")
        for (i in 1..12) api("/api/admin/client?user_api_hash=$token", "email" to "crew$i@fleet-tracker.example",
            "password" to "crew123", "password_confirmation" to "crew123", "devices_limit" to "2")
        userTab("manager@fleet-tracker.example", "manager123").click("User List (16)")
        val list = openNext<UserListActivity>()
        val rv = list.findViewById<RecyclerView>(R.id.rvMain)
        waitUntil("first page") { rv.adapter?.itemCount == 11 }
        search(list, "crew")
        waitUntil("search") { rv.rows()[1].startsWith("crew1@") }

        // Load more brings the search's second page: the last two crew
        rv.scrollToPosition(10)
        settle()
        list.click("Load more")
        waitUntil("second page") { rv.adapter?.itemCount == 13 }
        assertEquals("crew12@fleet-tracker.example (User)| Device : 0 of 2", rv.rows()[12])

        search(list, "nobody")
        waitUntil("no match") { rv.adapter?.itemCount == 0 }
    }

    /** Calls the stand-in server's API directly (to set up data the app's screens then show); returns the body. */
    private fun api(path: String, vararg params: Pair<String, String>): String {
        val c = URL("http://127.0.0.1$path").openConnection(Proxy.NO_PROXY) as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.write(params.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray())
        return c.inputStream.bufferedReader().readText()
    }

    @Test
    fun managerWithoutDeviceLimitIsListed() {
        // a Manager account whose device limit is null (none): its quota reads "~"
        val rv = RecyclerView(ContextThemeWrapper(app, R.style.AppTheme)).apply { layoutManager = LinearLayoutManager(context) }
        rv.adapter = UserListAdapter(listOf(User(8, 1, "boss@fleet-tracker.example", "-", 4, null, 3))) {}
        assertEquals(listOf("boss@fleet-tracker.example (Manager)| Sisa kuota ~ (Limit ~)"), rv.rows())
    }
}
