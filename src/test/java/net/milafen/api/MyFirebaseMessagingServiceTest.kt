package net.milafen.api

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import net.milafen.AppTest
import net.milafen.R
import net.milafen.helper.SessionManager
import net.milafen.view.MainActivity
import net.milafen.view.ui.event.MapsEventActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MyFirebaseMessagingServiceTest : AppTest() {

    @Test
    fun pushTokenIsSentAfterLoginOnNewTokenAndDroppedAtLogout() {
        val main = login("manager@fleet-tracker.example", "manager123")
        val session = SessionManager(app)
        waitUntil("the token on the server") { state("fcm").length() == 1 }
        val token = session.fcmToken
        assertNotEquals("", token)
        assertEquals(listOf(2, token), state("fcm").getJSONObject(0).let { listOf(it.getInt("user_id"), it.getString("token")) })

        // the install's token is new: the platform hands it to the app's service too, which sends it the same way
        val newToken = shadowOf(app).nextStartedService!!
        assertEquals(token, newToken.getStringExtra(FirebaseMessagingService.EXTRA_TOKEN))
        startService(newToken)
        waitUntil("the service's upload") { tokenUploads().size == 2 }
        assertEquals(listOf(session.token, token), tokenUploads()[1].let { listOf(it.getString("user_api_hash"), it.getString("token")) })

        // logging out from the User tab deletes it
        main.findViewById<View>(R.id.navigation_user).performClick()
        settle()
        main.findViewById<View>(R.id.btnLogout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the token dropped") { state("fcm").length() == 0 }
        assertEquals(token, sent("/api/delete_fcm_token").single().getString("token"))
    }

    @Test
    fun tappedPushOpensItsEvent() {
        login("manager@fleet-tracker.example", "manager123")
        startService(Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(app.packageName)
            .putExtra(RemoteMessage.EXTRA_FROM, "fleet")
            .putExtra(RemoteMessage.EXTRA_NOTIFICATION_TITLE, "[3] Engine Off")
            .putExtra(RemoteMessage.EXTRA_NOTIFICATION_BODY, "Truck 2: Engine turned off"))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("[3] Engine Off", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Truck 2: Engine turned off", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        notification.contentIntent.send()
        openNext<MainActivity>("the main screen")
        assertOpensEvent(3)

        // a push the system showed: its tap starts the launcher with the message's data
        open<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .putExtra("message", JSONObject().put("event_id", "7").toString()))
        assertOpensEvent(7)
    }

    /** The one screen of the app started since the last look (besides, the Monitor tab asks for location permission). */
    private fun assertOpensEvent(id: Int) {
        val intent = started().single { it.component != null }
        assertEquals(MapsEventActivity::class.java.name, intent.component!!.className)
        assertEquals(id, intent.getIntExtra("event_id", 0))
    }

    /** Hands [intent] to the app's service that takes it, as the platform does: resolved from the manifest, started. */
    @Suppress("UNCHECKED_CAST")
    private fun startService(intent: Intent) {
        val info = app.packageManager.resolveService(intent, 0) ?: throw AssertionError("no service takes $intent")
        Robolectric.buildService(Class.forName(info.serviceInfo.name) as Class<Service>, intent).create().startCommand(0, 1)
        settle()
    }

    private fun tokenUploads(): List<JSONObject> = sent("/api/fcm_token")

    @Test
    fun dataOnlyPushShowsNothingAndTheLatestEventIsOpened() {
        login("manager@fleet-tracker.example", "manager123")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // a message with data only: nothing to show, no crash
        startService(push().putExtra("event_id", "3"))
        assertEquals(0, notifications.allNotifications.size)

        // a second event before the first one's notification is tapped: the tap opens the second
        startService(push().putExtra(RemoteMessage.EXTRA_NOTIFICATION_TITLE, "[3] Engine Off")
            .putExtra(RemoteMessage.EXTRA_NOTIFICATION_BODY, "Truck 2: Engine turned off"))
        startService(push().putExtra(RemoteMessage.EXTRA_NOTIFICATION_TITLE, "[5] Engine On")
            .putExtra(RemoteMessage.EXTRA_NOTIFICATION_BODY, "Truck 1: Engine turned on"))
        val notification = notifications.allNotifications.single()
        assertEquals("[5] Engine On", notification.extras.getString(Notification.EXTRA_TITLE))
        notification.contentIntent.send()
        openNext<MainActivity>("the main screen")
        assertOpensEvent(5)
    }

    private fun push() = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(app.packageName)
        .putExtra(RemoteMessage.EXTRA_FROM, "fleet")
}
