/*
 * Handles Firebase Cloud Messaging callbacks for the app. A refreshed token is posted to
 * update_token_fcm together with the session's api hash. An incoming message that carries a
 * notification payload becomes a system notification that opens MainActivity. sendMyNotification
 * creates the high-importance channel, builds the notification for the running Android version and
 * posts it under the fixed id 1000, so a newer event replaces the one shown. The event id reaches
 * MainActivity as a JSON string in the "message" extra, parsed from the bracketed part of the
 * title. sendNotificationNew builds a similar notification on its own channel, using the event id
 * as the notification id.
 */
package net.milafen.api

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import net.milafen.R
import net.milafen.helper.SessionManager
import net.milafen.view.MainActivity
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Every token refresh is sent to the server, so that the server holds the token currently
        // valid for this install.
        updateTokenUser(token)
    }

    companion object {
        const val CHANNEL_NAME = "Tracker Notify"
        const val CHANNEL_ID = "net.milafen.api"
    }

    /**
     * lateinit: it is assigned in sendMyNotification just before notify reads it, and reading it
     * earlier would throw.
     */
    private lateinit var mNotification: Notification
    /**
     * One fixed id means each notify call replaces the previous notification from this path rather
     * than stacking a new one.
     */
    private val mNotificationId = 1000

    private fun updateTokenUser(token: String) {
        val sessionManager = SessionManager(this)
        // A separate client with a 30 s connect timeout and 120 s read and write timeouts is built
        // for this single request.
        val clientNew: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        AndroidNetworking.post(ApiEndPoint.update_token_fcm)
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", sessionManager.token)
            .addBodyParameter("token", token)
            .setPriority(Priority.MEDIUM).setOkHttpClient(clientNew)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                // Both success and error callbacks are empty, so the server's reply has no effect
                // on the app.
                override fun onResponse(response: JSONObject?) {
                }
                override fun onError(anError: ANError?) {
                }

            })
    }


    override fun onMessageReceived(message: RemoteMessage) {
        Log.d("firebase-debug", "from firebase: ${message.from}")
        // Only a message with a notification payload (title and body) is shown; a data-only
        // message shows nothing.
        val notification = message.notification ?: return
        Log.d("firebase-debug", "${notification.body}")
        Log.d("firebase-debug", "${notification.title}")
        // The string templates turn a null title or body into the literal text "null".
        sendMyNotification("${notification.title}", "${notification.body}")
    }


    private fun sendMyNotification(title: String, body: String) {
        createChannel()
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The event id is taken from the "[id]" part of the title
        val intent = Intent(this, MainActivity::class.java)
        // A title like "Overspeed [42] Car A" gives the extra {"event_id":42}. A title without
        // brackets keeps the whole title, and toInt then throws, so no notification is posted.
        intent.putExtra("message", JSONObject().put("event_id", title.substringAfter("[").substringBefore("]").toInt()).toString())
        intent.putExtra("notification", true)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Request code 0 is the same for every event, so all of these notifications share one
        // PendingIntent slot; FLAG_UPDATE_CURRENT puts the newest event's id into it.
        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        val resources = this.resources
        // From Android O on, the notification is tied to CHANNEL_ID, whose importance decides how
        // intrusive it is. Older versions instead set PRIORITY_MAX and a BigTextStyle so a long
        // body can expand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notification = Notification.Builder(this, CHANNEL_ID)
                .setContentIntent(pendingIntent).setSmallIcon(R.mipmap.ic_launcher_round)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        resources,
                        R.mipmap.ic_launcher
                    )
                ).setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(body)
                .build()

            mNotification = notification
        } else {
            val notification = Notification.Builder(this)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        resources,
                        R.mipmap.ic_launcher
                    )
                ).setAutoCancel(true).setPriority(Notification.PRIORITY_MAX)
                .setContentTitle(title)
                .setStyle(
                    Notification.BigTextStyle()
                        .bigText(body)
                )
                .setContentText(body)
                .build()

            mNotification = notification
        }
        val mNotifyMgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

// Mentrigger notifikasimu sekarang juga
// Bisa dipanggil ulang kalau mau update notifikasinya
        mNotifyMgr.notify(mNotificationId, mNotification)
    }

    private fun sendNotificationNew(title: String, body: String) {
        val notchannelID = "channelFCMGlotel"

        // Here the bracketed id is both the notification id and the PendingIntent request code, so
        // each event gets its own notification and tap target; e.g. "[7]" posts id 7.
        val notif_id = title.substringAfter("[").substringBefore("]").toInt()
        val i = Intent(this, MainActivity::class.java)
        i.putExtra("notification", true)
        // This path sends event_id as a plain Int extra, not inside a JSON "message" string as
        // sendMyNotification does.
        i.putExtra("event_id", notif_id)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        val pi = PendingIntent.getActivity(this, notif_id, i, PendingIntent.FLAG_ONE_SHOT)
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val mbuild = NotificationCompat.Builder(this, notchannelID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(uri)
            .setContentIntent(pi)

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //if we are in android Oreo notification channel should be created
            val notchannelName = "Channel human readable title"
            val mchannel = NotificationChannel(notchannelID, notchannelName, NotificationManager.IMPORTANCE_DEFAULT)
            nm.createNotificationChannel(mchannel)
        }
        nm.notify(notif_id, mbuild.build())
    }

    /**
     * NotificationManager accepts re-creating a channel with an existing id and keeps the user's
     * changes to it, so this can run before every notification.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.enableVibration(true)
            channel.setShowBadge(true)
            channel.shouldVibrate()
            channel.enableLights(true)
            channel.lightColor = Color.parseColor("#e8334a")
            channel.description = "notify desc"
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            manager.createNotificationChannel(channel)
        }
    }
}
