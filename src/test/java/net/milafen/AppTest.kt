package net.milafen

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import cn.pedant.SweetAlert.SweetAlertDialog
import com.koushikdutta.ion.Ion
import com.google.android.material.bottomnavigation.BottomNavigationView
import fleetserver.StubServer
import net.milafen.helper.SessionManager
import net.milafen.view.LoginActivity
import net.milafen.view.MainActivity
import net.milafen.view.ui.device.detail.DeviceDetailActivity
import net.milafen.view.ui.device.fragment.DeviceAllFragment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

/**
 * Base of the app's tests: the stand-in server is up and reseeded before each test, and the app is driven from
 * its launcher through its own screens. A watchdog interrupts a test that hangs (an image load that never ends).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            StubServer.ensureStarted()
        }

        /** Calls the stand-in server's own helpers directly (not through the app). */
        fun stub(path: String, method: String = "GET"): String {
            val c = URL("http://127.0.0.1/__stub$path").openConnection(Proxy.NO_PROXY) as HttpURLConnection
            c.requestMethod = method
            return c.inputStream.bufferedReader().readText()
        }
    }

    /**
     * Until the next test, the server cuts calls to [path] off with no answer ("drop"), answers an HTML page ("html"),
     * a bare refusal ("error") or answers late ("slow"); Ion's caches are emptied, so no image kept from before answers.
     */
    fun failing(path: String, how: String = "drop") {
        stub("/fail?path=$path&how=$how", "POST")
        Ion.getDefault(app).run { bitmapCache.clear(); cache.clear() }
    }

    private var watchdog: Thread? = null

    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetServer() {
        stub("/reset", "POST")
        val testThread = Thread.currentThread()
        watchdog = Thread {
            try {
                Thread.sleep(300_000)
                testThread.interrupt()
            } catch (e: InterruptedException) {
            }
        }.apply { isDaemon = true; start() }
    }

    @After
    fun stopWatchdog() {
        watchdog?.interrupt()
        Ion.getDefault(app).bitmapCache.clear() // Ion remembers a failed image for 30 s
    }

    /** Runs the main looper (where network results arrive) until [condition] holds. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Lets answers already on their way arrive. */
    fun settle(ms: Long = 600) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The intent of the next screen the app started, or null; a permission request (the system's dialog) is skipped. */
    fun nextStarted(): Intent? {
        var intent = shadowOf(app).nextStartedActivity
        while (intent?.action == PackageManager.ACTION_REQUEST_PERMISSIONS) intent = shadowOf(app).nextStartedActivity
        return intent
    }

    /**
     * Opens a screen as the system would (one that finishes in onCreate goes no further) and waits for its first
     * answers.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: Intent): T {
        val cls = Class.forName(intent.component!!.className) as Class<T>
        val controller = Robolectric.buildActivity(cls, intent).create()
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        settle()
        return controller.get()
    }

    fun <T : Activity> openNext(what: String = "next screen"): T {
        var intent: Intent? = null
        waitUntil(what) { nextStarted()?.also { intent = it } != null }
        return open(intent!!)
    }

    /** From the launcher with no session: the login screen, where [email] signs in; returns the main screen. */
    fun login(email: String, password: String): MainActivity {
        open<MainActivity>(Intent(app, MainActivity::class.java))
        val login = openNext<LoginActivity>("login screen")
        login.findViewById<EditText>(R.id.input_name).setText(email)
        login.findViewById<EditText>(R.id.input_password).setText(password)
        login.click("Log in")
        return openNext("main screen")
    }

    /** Opens the User tab of [main] once the account's data are stored. */
    fun userTab(main: MainActivity): MainActivity {
        waitUntil("account data") { SessionManager(app).level.isNotEmpty() }
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_user
        waitUntil("user tab") { main.findViewById<View>(R.id.btnLogout)?.isShown == true }
        settle()
        return main
    }

    /** Signs in as [email] and opens the User tab. */
    fun userTab(email: String, password: String): MainActivity = userTab(login(email, password))

    /** Taps [button] of [screen] while calls to [path] are cut off, then answered with an HTML page: each failure shows a toast. */
    fun failuresShowAToast(screen: Activity, button: String, path: String) {
        val toasts = ShadowToast.shownToastCount()
        for ((i, how) in listOf("drop", "html").withIndex()) {
            failing(path, how)
            screen.click(button)
            waitUntil("failure $how") { ShadowToast.shownToastCount() == toasts + i + 1 }
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error occurred"))
        }
    }

    /** Waits for a dialog of the SweetAlert library to show [type] (SweetAlertDialog.SUCCESS_TYPE, ...). */
    fun waitForAlert(type: Int): SweetAlertDialog {
        var dialog: SweetAlertDialog? = null
        waitUntil("dialog of type $type") {
            dialog = (ShadowDialog.getLatestDialog() as? SweetAlertDialog)?.takeIf { it.isShowing && it.alerType == type }
            dialog != null
        }
        return dialog!!
    }

    /** The server's state table [what] (accounts, devices, fcm, requests, ...). */
    fun state(what: String): JSONArray = JSONArray(stub("/state?what=$what"))

    /** The rows of the server's state table [what]. */
    fun records(what: String): List<JSONObject> = state(what).let { t -> (0 until t.length()).map { t.getJSONObject(it) } }

    /** The server's record of the device [id]. */
    fun device(id: Int): JSONObject = records("devices").first { it.getInt("id") == id }

    /** The paths the app has called on the server since the test began. */
    fun requests(): List<String> = records("requests").map { it.getString("path") }

    /** The parameters of each call the app has made to [path] since the test began. */
    fun sent(path: String): List<JSONObject> = records("requests").filter { it.getString("path") == path }.map { it.getJSONObject("params") }

    /** The screens the app has started since the last look (permission requests skipped). */
    fun started(): List<Intent> = generateSequence { nextStarted() }.toList()

    /** The list of the Device tab's page [status] ("all", "online", "offline") of [main], once it has loaded. */
    fun deviceList(main: MainActivity, status: String): ExpandableListView {
        var list: ExpandableListView? = null
        waitUntil("device list $status") {
            val tab = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments[0]
            val page = tab.childFragmentManager.fragments.firstOrNull { (it as? DeviceAllFragment)?.status == status }
            list = page?.view?.findViewById<ExpandableListView>(R.id.expandMain)?.takeIf { it.expandableListAdapter != null }
            list != null
        }
        return list!!
    }

    /** The row of [device] in [list], scrolled to (its group expanded first) as a user would. */
    fun deviceRow(list: ExpandableListView, device: String): View {
        val adapter = list.expandableListAdapter
        val group = (0 until adapter.groupCount).first { g ->
            (0 until adapter.getChildrenCount(g)).any { (adapter.getChild(g, it) as String).split("|")[1] == device }
        }
        if (!list.isGroupExpanded(group)) {
            val header = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group))
            list.setSelection(header)
            settle(100)
            list.performItemClick(list.getChildAt(header - list.firstVisiblePosition), header, adapter.getGroupId(group))
        }
        val child = (0 until adapter.getChildrenCount(group)).first { (adapter.getChild(group, it) as String).split("|")[1] == device }
        val pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child))
        list.setSelection(pos)
        settle(100)
        return list.getChildAt(pos - list.firstVisiblePosition)
    }

    /** Signs in, opens the Device tab and taps the menu icon of [device]'s row: the device's detail hub, loaded. */
    fun openDeviceDetail(email: String, password: String, device: String): DeviceDetailActivity =
        openDeviceDetail(login(email, password), device)

    /** The Device tab of [main], the menu icon of [device]'s row: the device's detail hub, loaded. */
    fun openDeviceDetail(main: MainActivity, device: String): DeviceDetailActivity {
        main.findViewById<View>(R.id.navigation_device).performClick()
        deviceRow(deviceList(main, "all"), device).findViewById<View>(R.id.menu).performClick()
        val detail = openNext<DeviceDetailActivity>("device detail")
        waitUntil("device of the hub") { detail.findViewById<TextView>(R.id.tvImei).text.isNotEmpty() }
        return detail
    }
}

/** Taps the visible view whose text is [label] (buttons without an id). */
fun Activity.click(label: String) {
    val view = window.decorView.findText(label) ?: throw AssertionError("no view labelled '$label' on $this")
    assertEquals(true, view.performClick())
}

fun View.findText(label: String): View? {
    if (this is TextView && text.toString() == label && isShown) return this
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).findText(label)?.let { return it }
    return null
}
