/*
 * Shows the events of one device in a list. onCreate reads the device id from the launching
 * intent, sets up the toolbar and pull-to-refresh, and calls getData; each refresh calls getData
 * again for the same device. getData shows a fading overlay and requests the events with the
 * session token. It hides the overlay whether the request succeeds or fails, and on success it
 * rebuilds the shared event list and gives the list a new adapter. Tapping an event opens the map
 * screen with that event's id.
 */
package net.milafen.view.ui.device.detail

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_device_event.*

import net.milafen.R
import net.milafen.adapter.EventAllAdapter
import net.milafen.helper.SessionManager
import net.milafen.model.Event
import net.milafen.view.ui.event.MapsEventActivity

import okhttp3.OkHttpClient

import org.json.JSONObject

class DeviceEventActivity : AppCompatActivity() {

    private lateinit var session: SessionManager

    internal var rvMains: RecyclerView? = null

    /**
     * Shared across fetches: it is cleared and refilled on each successful response, so a refresh
     * replaces the entries and does not add to them.
     */
    val event = ArrayList<Event>()

    /**
     * Assigned only inside a successful response, so it is uninitialized until the first load
     * completes.
     */
    lateinit var eventAllAdapter: EventAllAdapter

    private var deviceId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_event)

        session = SessionManager(this)

        // The !! throws if the intent carries no extras at all; if extras exist but lack the key,
        // getInt gives 0.
        deviceId = intent.extras?.getInt("device_id")!!

        toolbar.setTitle(resources.getString(R.string.device_detail))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        rvMains = findViewById(R.id.rv_mains)

        // A pull runs the same fetch as the first load, so the overlay also appears alongside the
        // spinner.
        swipe_container.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                getData(deviceId)
            }
        })



        swipe_container.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorPrimaryDark,
                R.color.cyan_500)



        getData(deviceId)
    }

    private fun getData(deviceId: Int) {

        showLoading()


        // setup okhttp to extend the timeout
        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS)
                .build()


        // Connect timeout is 30 s, read and write are 120 s, on a client built anew for every
        // call.
        AndroidNetworking.get("https://api-mobile.fleetapp.example/api/get_events")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", session.token)
                .addQueryParameter("device_id", deviceId.toString())
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient) // passing a custom okHttpClient
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {

                        // Both indicators are stopped before the status check, so the early return
                        // below does not leave them running.
                        hideLoading()

                        swipe_container.isRefreshing = false


                        // A failure status (e.g. a lost session) comes without items: shown as
                        // the request's failures are, and the list stays as it was.
                        if (response!!.getInt("status") != 1) {
                            Toast.makeText(this@DeviceEventActivity, "Error occurred: \n" + response.optString("message"), Toast.LENGTH_LONG).show()
                            return
                        }
                        val items = response.getJSONObject("items")

                        Log.d("event", items.toString())

                        val data = items.getJSONArray("data")


                        // Cleared only after a success status, so a failed refresh keeps the
                        // previous entries on screen.
                        event.clear()

                        for (i in 0 until data.length()) {


                            // Going through toString accepts the id as a JSON number or a numeric
                            // string: 42 and "42" both give 42.
                            val id = data.getJSONObject(i).get("id").toString().toInt()
                            val name = data.getJSONObject(i).get("name").toString()
                            val deviceName = data.getJSONObject(i).get("device_name").toString()
                            val type = data.getJSONObject(i).get("type").toString()
                            val message = data.getJSONObject(i).get("message").toString()
                            val time = data.getJSONObject(i).get("time").toString()

                            event.add(Event(id, name, deviceName, type, message, time))


                        }

                        // A new adapter is built for each response; the click lambda receives the
                        // tapped Event.
                        eventAllAdapter = EventAllAdapter(event) {



                                val intent = Intent(this@DeviceEventActivity, MapsEventActivity::class.java)
                                intent.putExtra("event_id", it.id)
                                startActivity(intent)


                        }


                        // If rv_mains is absent from the layout, rvMains is null and the list is
                        // left unset without error.
                        rvMains?.apply {
                            layoutManager = LinearLayoutManager(this@DeviceEventActivity)
                            adapter = eventAllAdapter

                        }

                    }

                    override fun onError(anError: ANError?) {
                        hideLoading()

                        swipe_container.isRefreshing = false


                        // With a null error, both parts print as "null" in the message.
                        Toast.makeText(this@DeviceEventActivity, "Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail, Toast.LENGTH_LONG).show()

                    }

                })

    }


    private fun showLoading() {
        animateView(progress_overlay, View.VISIBLE)
    }

    internal fun hideLoading() {
        animateView(progress_overlay, View.GONE)
    }

    /**
     * Showing fades from 0 to 0.4 alpha in 200 ms. Hiding animates from the current alpha,
     * normally already 0.4, to 0.4, so the overlay stays visible and only becomes GONE after the
     * 200 ms end callback.
     */
    private fun animateView(view: View, visibility: Int) {

        if (visibility == View.VISIBLE)
            view.alpha = 0f

        // stays visible while animating; the target visibility is applied when the animation ends
        view.visibility = View.VISIBLE

        view.animate()
                .setDuration(200)
                .alpha(0.4f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        view.visibility = visibility
                    }
                })
    }

    /**
     * The toolbar's up arrow, enabled in onCreate, behaves like the back button; other items go to
     * the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
