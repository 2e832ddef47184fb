/*
 * Entry screen that sends users without a login session to LoginActivity. Otherwise it opens the
 * event map when launched with a notification message, posts the device's Firebase token to the
 * server, and wires the bottom navigation bar to the navigation host. SessionManager is the shared
 * state: it supplies the login flag and API hash, and it stores the token that getFCMToken
 * fetches. updateTokenUser and deleteTokenUser post that token to the add and delete endpoints
 * with the same timeouts and query parameters.
 */
package net.milafen.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.iid.FirebaseInstanceId
import net.milafen.R
import net.milafen.helper.SessionManager
import net.milafen.view.ui.event.MapsEventActivity
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other use; the token callback in getFCMToken writes into it.
     */
    private lateinit var session : SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        val mContext: Context = this

        session = SessionManager(mContext)

        // Without a login session the activity hands off to LoginActivity and returns early, so no
        // intent handling, token upload or navigation setup happens.
        if (session.isLogin() === false) {
            val i = Intent(mContext, LoginActivity::class.java)
            startActivity(i)
            finish()
            return
        }
        // Runs after the login check, so a notification only opens the event map for a logged-in
        // user.
        checkIntent()

        getFCMToken()

        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.navigation_monitor, R.id.navigation_device, R.id.navigation_alert, R.id.navigation_user
            )
        )
        // Links the bottom bar items to the navigation graph, so tapping an item switches to its
        // destination.
        navView.setupWithNavController(navController)
    }

    private fun getFCMToken() {
        // Passing the activity makes this an activity-scoped listener, which the Tasks API removes
        // when the activity stops.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(this, OnSuccessListener { instanceIdResult ->
            val newToken = instanceIdResult.token
            Log.e("newToken", newToken)
            // The token is saved before the upload so that deleteTokenUser can later send the same
            // value.
            session.setFCMToken(newToken)
            updateTokenUser(newToken)

        })
    }

    /**
     * Sends the token as a form body field, with the session's API hash as a query parameter; the
     * connect timeout is 30 s and the read and write timeouts are 120 s.
     */
    private fun updateTokenUser(newToken : String) {
        val session = SessionManager(this)

        val okHttpClient: okhttp3.OkHttpClient =
            okhttp3.OkHttpClient().newBuilder()
                .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
                .build()

        AndroidNetworking.post("https://api-mobile.fleettrack.example/api/fcm_token")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.getToken())
            .addBodyParameter("token", newToken)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                }
                override fun onError(error: ANError) {
                }
            })
    }

    /**
     * Takes a Context and builds its own SessionManager, so it needs no state from onCreate; it
     * asks the server to delete the token last saved by getFCMToken.
     */
    fun deleteTokenUser(context: Context) {
        val session = SessionManager(context)
        val okHttpClient: okhttp3.OkHttpClient =
            okhttp3.OkHttpClient().newBuilder()
                .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
                .build()

        AndroidNetworking.post("https://api-mobile.fleettrack.example/api/delete_fcm_token")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.getToken())
            .addBodyParameter("token", session.getFCMToken())
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                }
                override fun onError(error: ANError) {
                }
            })
    }

    private fun checkIntent() {
        // The message extra must hold JSON text with an event_id field; JSONObject and getString
        // throw JSONException if the text is not JSON or lacks that key.
        if(intent.hasExtra("message")) {
            val message: String? = intent.extras!!.getString("message")
            val jsonObject = JSONObject(message)
            val eventId = jsonObject.getString("event_id")

            var intentMaps = Intent(this, MapsEventActivity::class.java)
            // The id string is converted to Int, so a message of {"event_id":"42"} opens
            // MapsEventActivity with 42, while a non-numeric id makes toInt throw.
            intentMaps.putExtra("event_id", eventId.toInt())
            startActivity(intentMaps)
        }
    }
}
