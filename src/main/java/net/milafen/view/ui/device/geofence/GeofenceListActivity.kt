/*
 * Loads the geofences of one device from a remote API and shows them in a list, where tapping a
 * row opens the map screen for that geofence. onCreate reads the device id, sets up the toolbar
 * and calls getGeofence. getGeofence shows a dimmed overlay, sends the request, then either
 * refills the shared command list and binds an adapter to the RecyclerView or shows a toast. The
 * overlay is faded in and out by animateView.
 */
package net.milafen.view.ui.device.geofence

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.appbar.MaterialToolbar

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import net.milafen.R
import net.milafen.adapter.GeofenceAdapter
import net.milafen.helper.SessionManager
import net.milafen.model.Command
import net.milafen.view.ui.device.map.GeofenceMapActivity

import okhttp3.OkHttpClient

import org.json.JSONObject

class GeofenceListActivity : AppCompatActivity() {
    private lateinit var session: SessionManager
    /**
     * Read from the launching intent and later prefixed to the extra handed to the map screen.
     */
    private var deviceId: Int = 0
    var rvMains: RecyclerView? = null
    lateinit var geofenceAdapter: GeofenceAdapter
    /**
     * Backing list for the adapter; getGeofence empties and refills it on each successful
     * response.
     */
    val command = ArrayList<Command>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_geofence_list)
        session = SessionManager(this)
        // The launching intent must carry extras or this throws; a missing "device_id" key yields
        // 0.
        deviceId = intent.extras!!.getInt("device_id")
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.geofence_title)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar?)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        rvMains = findViewById(R.id.rvMains)
        getGeofence()
    }

    private fun getGeofence() {
        showLoading()

        // Longer read and write timeouts than connect timeout, so a slow geofence response is
        // waited for up to two minutes.
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        val apiService = "https://api-mobile.tracker.example/api/get_geofences"
        // The session token goes as a query parameter, so the request relies on the SessionManager
        // built in onCreate.
        AndroidNetworking.get(apiService)
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    hideLoading()
                    Log.d("geofence", response.toString())
                    // Only a "status" of "1" fills the list; any other value leaves the screen as
                    // it was, with the overlay already hidden.
                    if (response!!.getString("status") == "1") {
                        val items = response.getJSONObject("items")
                        val geofences = items.getJSONArray("geofences")
                        // Cleared first so a repeated load does not append duplicates.
                        command.clear()
                        for (i in 0 until geofences.length()) {
                            // Going through toString() accepts the id whether the JSON holds a
                            // number or a string; a non-numeric id throws NumberFormatException.
                            val id = geofences.getJSONObject(i)["id"].toString().toInt()
                            val title = geofences.getJSONObject(i)["name"].toString()
                            val protocol = geofences.getJSONObject(i)["type"].toString()
                            val coordinate =
                                geofences.getJSONObject(i)["coordinates"].toString()
                            command.add(Command(id, title, protocol, coordinate))
                            // The click lambda's parameter is the tapped row's Command. For
                            // deviceId 7, type "polygon" and name "Home", the extra is
                            // "7|geofence|polygon|Home".
                            geofenceAdapter = GeofenceAdapter(command) { command ->
                                val i = Intent(this@GeofenceListActivity, GeofenceMapActivity::class.java)
                                // Extra format: "<deviceId>|geofence|<type>|<name>"
                                i.putExtra(
                                    "device_id",
                                    "${deviceId}|geofence|${command.protocol}|${command.title}"
                                )
                                startActivity(i)
                            }
                            rvMains?.layoutManager = LinearLayoutManager(this@GeofenceListActivity)
                            rvMains?.adapter = geofenceAdapter
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                    hideLoading()
                    // Kotlin string concatenation prints "null" for any missing message or detail.
                    Toast.makeText(
                        this@GeofenceListActivity,
                        "Error occurred: \n"
                            + anError?.message + " \n " + anError?.errorDetail, Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Treats the toolbar's up arrow as the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the overlay, fading it in from transparent.
     */
    private fun showLoading() {
        animateView(findViewById<FrameLayout>(R.id.progress_overlay), View.VISIBLE)
    }

    fun hideLoading() {
        // Since showLoading leaves alpha at 0.4, the fade here keeps that alpha and the overlay
        // vanishes only when the end listener sets GONE after 200 ms.
        animateView(findViewById<FrameLayout>(R.id.progress_overlay), View.GONE)
    }

    /**
     * Showing: alpha 0 to 0.4 over 200 ms, then VISIBLE. Hiding: animates toward 0.4 from the
     * current alpha, then GONE.
     */
    private fun animateView(view: View, toVisibility: Int) {
        if (toVisibility == View.VISIBLE) {
            view.alpha = 0f
        }
        // The view is made visible for either target so the animation can be seen; the final
        // visibility is applied only in onAnimationEnd.
        view.visibility = View.VISIBLE
        view.animate().setDuration(200).alpha(0.4f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.visibility = toVisibility
                }
            })
    }
}
