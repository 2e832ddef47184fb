/*
 * Fetches the signed-in user's map points from the server, turns each item into a Poi and shows
 * them in a scrolling list whose rows open a map screen for the chosen point. onCreate sets up the
 * toolbar and finds the list view, then starts the request, which needs the session to be ready
 * because it reads the token from it. The progress overlay is shown before the request and hidden
 * in both callbacks. The poi list is shared by the response handler and every adapter that handler
 * builds.
 */
package net.milafen.view.ui.user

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
import net.milafen.adapter.PoiListAdapter
import net.milafen.helper.SessionManager
import net.milafen.model.Poi
import net.milafen.view.ui.user.map.MapsPoiActivity

import okhttp3.OkHttpClient

import org.json.JSONObject

class PoiListActivity : AppCompatActivity() {
    private lateinit var session: SessionManager

    /**
     * Filled only by fetchPoi's response handler, which clears it before refilling so a repeated
     * fetch does not append duplicates.
     */
    val poi = ArrayList<Poi>()
    /**
     * Assigned inside the response loop, so it stays uninitialized when the status is not "1" or
     * the server returns no items.
     */
    lateinit var poiAdapter: PoiListAdapter
    /**
     * Null until onCreate looks it up; the safe call in the response handler skips attaching the
     * adapter while it is null.
     */
    var rvMains : RecyclerView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poi_list)
        session = SessionManager(this);
        // set the actionbar title
        findViewById<MaterialToolbar>(R.id.toolbar).title = resources.getString(R.string.poi_list)

        // initialize the headerBar
        val mToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(mToolbar)
        // enable the headerBar buttons
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        rvMains = findViewById<RecyclerView>(R.id.rvMains)
        // Must run after session is assigned, since the request reads the API token from it.
        fetchPoi()
    }

    private fun fetchPoi(){
        showLoading()
        // A new client per request: 30 seconds to connect, 120 seconds each to read and to write.
        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
        AndroidNetworking.get("https://api-mobile.example/api/get_user_map_icons")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", session.getToken())
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        hideLoading()
                        Log.d("poi",response.toString())
                        // Any status other than "1" leaves the list and views untouched; the
                        // overlay has already been hidden by then.
                        if(response!!.getString("status") == "1"){
                            val arrPoi = response.getJSONObject("items").getJSONArray("mapIcons")
                            poi.clear()
                            for (i in 0 until arrPoi.length()) {
                                // Each element must carry map_icon.url, id, name, description and
                                // coordinates, or the lookup throws JSONException; id is read as
                                // text and parsed, so "12" becomes 12.
                                val obj = arrPoi.getJSONObject(i).getJSONObject("map_icon")
                                val icon = obj.getString("url")
                                poi.add(Poi(arrPoi.getJSONObject(i).get("id").toString().toInt(),arrPoi.getJSONObject(i).get("name").toString(),arrPoi.getJSONObject(i).get("description").toString(),arrPoi.getJSONObject(i).get("coordinates").toString(),icon))
                                // Every adapter wraps the same shared poi list, so the one
                                // attached after the last pass shows all items; a tap sends the
                                // clicked Poi's five fields as extras to MapsPoiActivity.
                                poiAdapter = PoiListAdapter(poi) {
                                    val intent = Intent(this@PoiListActivity, MapsPoiActivity::class.java)
                                    intent.putExtra("id", it.id)
                                    intent.putExtra("name", it.name)
                                    intent.putExtra("description", it.description)
                                    intent.putExtra("coordinate", it.coordinates)
                                    intent.putExtra("icon", it.icon)
                                    startActivity(intent)
                                }
                                rvMains?.apply {
                                    layoutManager = LinearLayoutManager(this@PoiListActivity)
                                    adapter = poiAdapter
                                }
                            }

                        }
                    }
                    // Shows the library's message and detail in a long toast; the list keeps
                    // whatever it held before.
                    override fun onError(anError: ANError?) {
                        hideLoading()
                        Toast.makeText(this@PoiListActivity,"Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail, Toast.LENGTH_LONG).show()
                    }
                })
    }

    /**
     * The toolbar's up arrow behaves like the back button; any other item goes to the default
     * handling.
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

    private fun showLoading() {
        val mProgressBar = findViewById<View>(R.id.progress_overlay) as FrameLayout
        animateView(mProgressBar, View.VISIBLE)
    }

    fun hideLoading() {
        val mProgressBar = findViewById<View>(R.id.progress_overlay) as FrameLayout
        animateView(mProgressBar, View.GONE)
    }

    /**
     * Both directions fade the view to alpha 0.4 over 200 ms and apply toVisibility once the
     * animation ends. Showing starts from alpha 0, so the overlay fades in; hiding starts from the
     * current alpha, so the overlay stays at 0.4 and then becomes GONE.
     */
    private fun animateView(view: View, toVisibility: Int) {
        val show = toVisibility == View.VISIBLE
        if (show) {
            view.alpha = 0f
        }
        // The view has to be visible during the fade even when hiding, or the animation would not
        // be seen.
        view.visibility = View.VISIBLE
        view.animate()
                .setDuration(200.toLong())
                .alpha(0.4f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        view.visibility = toVisibility
                    }
                })
    }

}
