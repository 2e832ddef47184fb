/*
 * Lists the user's events fetched from a remote API and opens MapsEventActivity for a tapped
 * event. onViewCreated creates the session, wires pull-to-refresh and makes the first getData
 * call. Each call shows a dimmed overlay and sends a GET carrying the session token. A successful
 * reply refills the shared event list, builds a new adapter over it and attaches it. Success and
 * failure both hide the overlay and stop the swipe spinner.
 */
package net.milafen.view.ui.event

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.appbar.MaterialToolbar
import java.util.concurrent.TimeUnit
import net.milafen.R
import net.milafen.adapter.EventAllAdapter
import net.milafen.helper.SessionManager
import net.milafen.model.Event
import okhttp3.OkHttpClient
import org.json.JSONObject

class EventFragment : Fragment() {

    lateinit var eventAllAdapter: EventAllAdapter
    private lateinit var session: SessionManager
    /**
     * The same list object is handed to each new adapter, and it is cleared and refilled in place
     * on each successful load.
     */
    val event = ArrayList<Event>()

    private var rvMains: RecyclerView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_event, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the first getData, which reads session.token; the lateinit property
        // would throw otherwise.
        session = SessionManager(activity)

        val toolbar: MaterialToolbar = requireView().findViewById(R.id.toolbar)
        toolbar.title = resources.getString(R.string.event)

        rvMains = view.findViewById(R.id.rv_all_alert)

        // Each pull starts a fresh request, and only the response or error handler stops the
        // spinner it shows.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener {
            getData()
        }

        // Schemes the refresh colors at the top
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container).setColorSchemeResources(
            R.color.colorPrimary, R.color.colorPrimaryDark, R.color.cyan_500)

        // Loads the items initially
        getData()

    }

    private fun getData(){
        showLoading()

        // A new client is built for each request: 30 s to connect, and up to 120 s for each read
        // or write.
        val okHttpClient = OkHttpClient()
            .newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        AndroidNetworking.get("https://api-mobile.fleet-tracker.example/api/get_events")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                // The overlay and spinner are cleared before parsing, so they stop even if the
                // JSON below is malformed. An answer that comes after the view is gone is dropped.
                override fun onResponse(response: JSONObject?) {
                    view ?: return
                    hideLoading()
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
                    // Expects {"items": {"data": [...]}}. A failure status (e.g. a lost session)
                    // comes without items: shown as the request's failures are, and the list stays
                    // as it was.
                    if (response!!.getInt("status") != 1) {
                        Toast.makeText(activity, "Error occurred: \n" + response.optString("message"), Toast.LENGTH_LONG).show()
                        return
                    }
                    // A missing "items" or "data" key, or a value of the wrong JSON type, makes
                    // these getters throw a JSONException.
                    val items = response.getJSONObject("items")
                    Log.d("event", items.toString())
                    val data = items.getJSONArray("data")

                    // Cleared first, so a refresh replaces the list instead of appending to it; an
                    // empty data array leaves an empty list.
                    event.clear()
                    for (i in 0 until data.length()) {
                        // Every field is read with get, which throws when a key is missing; id
                        // must also parse as an int, so "42" gives 42 while "4a" makes parseInt
                        // throw.
                        event.add(
                            Event(
                                Integer.parseInt(data.getJSONObject(i).get("id").toString()),
                                data.getJSONObject(i).get("name").toString(),
                                data.getJSONObject(i).get("device_name").toString(),
                                data.getJSONObject(i).get("type").toString(),
                                data.getJSONObject(i).get("message").toString(),
                                data.getJSONObject(i).get("time").toString()
                            )
                        )
                    }


                    // The click lambda receives the tapped Event and passes its id to the map
                    // screen as the "event_id" extra.
                    eventAllAdapter = EventAllAdapter(event){

                        val mapsIntent = Intent(activity, MapsEventActivity::class.java)
                        mapsIntent.putExtra("event_id", it.id)
                        startActivity(mapsIntent)

                    }
                    // The layout manager and adapter are set anew on every load.
                    rvMains?.layoutManager = LinearLayoutManager(activity)
                    rvMains?.adapter = eventAllAdapter

                }

                // Failures leave the event list and adapter as they were; the toast joins the
                // error's message and detail, and either one reads "null" when absent.
                override fun onError(anError: ANError?) {
                    view ?: return
                    hideLoading()
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false

                    Toast.makeText(
                        activity,
                        "Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail,
                        Toast.LENGTH_LONG
                    ).show()
                }
            })

    }


    /**
     * Both helpers look up the overlay through requireView, so they may only be called while the
     * fragment has a view.
     */
    private fun showLoading(){
        animateView(requireView().findViewById(R.id.progress_overlay), View.VISIBLE)
    }

    internal fun hideLoading(){
        animateView(requireView().findViewById(R.id.progress_overlay), View.GONE)
    }

    /**
     * Showing starts the overlay at alpha 0 and fades it to 0.4 over 200 ms. Hiding keeps it
     * visible and runs the same animation toward 0.4 from its current alpha, then sets GONE when
     * that animation ends, about 200 ms after hideLoading.
     */
    private fun animateView(view: View, toVisibility: Int) {
        val shortAnimTime = 200
        if (toVisibility == View.VISIBLE) {
            view.alpha = 0.0f
        }
        view.visibility = View.VISIBLE
        view.animate()
            .setDuration(shortAnimTime.toLong())
            .alpha(0.4f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.visibility = toVisibility
                }
            })
    }

}
