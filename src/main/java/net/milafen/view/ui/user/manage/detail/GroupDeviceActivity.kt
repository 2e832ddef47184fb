/*
 * Lists the devices that the session token can reach, marks those in the group named by the
 * launching intent, and narrows the list through a search box. onCreate reads the group, sets the
 * toolbar and loads with an empty search. Each change in the search text stores the phrase and
 * then fetches again. getDeviceList shows the overlay, sends the GET request and rebuilds the
 * shared device list and adapter from the answer only if its search still matches the phrase.
 */
package net.milafen.view.ui.user.manage.detail

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANRequest
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.google.android.material.appbar.MaterialToolbar
import com.koushikdutta.ion.Ion

import java.util.concurrent.TimeUnit

import net.milafen.R
import net.milafen.adapter.DeviceGroupAdapter
import net.milafen.helper.SessionManager
import net.milafen.model.DeviceList

import okhttp3.OkHttpClient

import org.json.JSONArray

class GroupDeviceActivity : AppCompatActivity() {
    /**
     * Its token is sent with every request as user_api_hash.
     */
    private lateinit var session: SessionManager
    private var rvMains: RecyclerView? = null
    /**
     * Each device's group_id is compared with this to set its active flag: with 7 here, a device
     * in group 7 gets "1" and one in group 3 gets "0".
     */
    private var groupId: Int = 0
    private var groupName: String = ""
    /**
     * This list is shared with the adapter. Each accepted answer clears it and fills it again.
     */
    val device = ArrayList<DeviceList>()
    lateinit var deviceListAdapter: DeviceGroupAdapter
    /** The search text now in the box; an answer for any other text came too late and is dropped. */
    private var phrase = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_list)
        session = SessionManager(this)
        // This throws if the intent has no extras. If only the key is absent, getInt gives 0.
        groupId = intent.extras!!.getInt("group_id")
        // A missing name becomes the text "null" through toString.
        groupName = intent.extras?.getString("group_name").toString()
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = "Group : "+groupName
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        rvMains = findViewById(R.id.rvMainDevice)
        // The empty search equals the initial phrase, so this first answer is accepted.
        getDeviceList("");
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)

        val item = menu.findItem(R.id.action_search)
        val searchView = item.actionView as SearchView
        searchView.queryHint = "Search Device..."
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // The phrase is set before the request goes out, so the answer check compares
                // against the newest text.
                phrase = newText
                getDeviceList(newText);
                return true
            }
        })
        return super.onCreateOptionsMenu(menu)
    }
    private fun getDeviceList(search : String){
        showLoading()
        // Each call builds its own client, with a 30 second connect timeout and 120 second read
        // and write timeouts.
        val okHttpClient: OkHttpClient = OkHttpClient().newBuilder().connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS)
            .build()

        val builder: ANRequest.GetRequestBuilder<*> =
            AndroidNetworking.get("https://api-mobile.fleetvendor.example/api/get_all_accessible_devices_new")
                .addQueryParameter("lang","en")
        with(builder) {
            addQueryParameter("user_api_hash", session.token)
            addQueryParameter("search", search)
        }
        builder.setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONArray(object : JSONArrayRequestListener {
                override fun onResponse(response: JSONArray?) {
                    // If "ab" and then "abc" are typed, the answer for "ab" arrives while the
                    // phrase is "abc" and is ignored, so the overlay stays until the "abc" answer.
                    // Errors skip this check.
                    if (search != phrase) return
                    hideLoading()
                    // A null response throws here.
                    Log.d("device",response!!.toString())
                    // Every answer, an empty search's too, replaces the list.
                    device.clear()
                    rvMains?.adapter?.notifyDataSetChanged()
                    // Every element needs each key read below, including the nested object and its
                    // fields. getString and getInt throw JSONException when a key is absent.
                    for(i in 0 until response.length()) {

                        val deviceName = response.getJSONObject(i).getString("name")
                        val deviceImei = response.getJSONObject(i).getString("imei")
                        val deviceId = response.getJSONObject(i).getInt("id")
                        val createDate = response.getJSONObject(i).getString("created_at")
                        val expDate = response.getJSONObject(i).getString("expiration_date")
                        val traccarObject = response.getJSONObject(i).getJSONObject("traccar")
                        val groupId = response.getJSONObject(i).getInt("group_id")
                        val deviceTime = traccarObject.getString("device_time")
                        val serverTime = traccarObject.getString("server_time")
                        var deviceSpeed = traccarObject.getString("speed")
                        val power = traccarObject.getString("power")
                        val protocol = traccarObject.getString("protocol")
                        var imgPath = "https://fleetvendor.example/"+response.getJSONObject(i).getString("path")
                        // The icon loads in the background; a failed load leaves the row as it is.
                        Ion.with(this@GroupDeviceActivity)
                            .load(imgPath)
                            .asBitmap().setCallback { e, loaded ->
                                if (loaded != null) {
                                    var bitmap = loaded
                                    Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true)
                                    bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()*2, bitmap.getHeight()*2, true)
                                }
                            }
                        var other = traccarObject.getString("other")
                        // For example, other containing "<rssi>23</rssi>" gives 23, and no tag
                        // gives 0. Text between the tags that is not a number throws.
                        val rssi = if(other.contains("<rssi>")){
                            other.substringAfter("<rssi>").substringBefore("</rssi>").toInt()
                        }else{
                            0;
                        }
                        var stringActive = "0";
                        if(groupId == this@GroupDeviceActivity.groupId){
                            stringActive = "1";
                        }
                        // Each row carries this screen's group id, not the device's own group_id.
                        device.add(DeviceList(deviceId, deviceName, deviceImei, createDate, expDate, imgPath,stringActive, this@GroupDeviceActivity.groupId.toString(), rssi, deviceSpeed))
                        // A fresh adapter and layout manager are attached on every pass, so after
                        // the loop the last adapter holds the full list. For an empty array none
                        // is attached, and the earlier adapter shows the cleared list.
                        deviceListAdapter = DeviceGroupAdapter(this@GroupDeviceActivity, device) {
                        }
                        rvMains?.layoutManager = LinearLayoutManager(this@GroupDeviceActivity)
                        rvMains?.adapter = deviceListAdapter
                    }
                }
                override fun onError(anError: ANError?) {
                    // The list is left as it was, and the toast joins the error's message and
                    // detail.
                    hideLoading()
                    Toast.makeText(
                        this@GroupDeviceActivity,
                        "Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail,
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow acts as back.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showLoading() {
        val progressBarHolder = findViewById<FrameLayout>(R.id.progress_overlay)
        animateView(progressBarHolder, View.VISIBLE)
    }

    private fun hideLoading() {
        val progressBarHolder = findViewById<FrameLayout>(R.id.progress_overlay)
        animateView(progressBarHolder, View.GONE)
    }

    /**
     * To show, the view starts at alpha 0 and fades to 0.4. To hide, it fades to 0.4 from its
     * current alpha, and the final visibility is applied only when the animation ends, which is
     * why it is set to VISIBLE first.
     */
    private fun animateView(view: View, toVisibility: Int) {
        if (toVisibility == View.VISIBLE) {
            view.alpha = 0f
        }
        view.visibility = View.VISIBLE
        view.animate()
            .setDuration(200)
            .alpha(0.4f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.visibility = toVisibility
                }
            })
    }
}
