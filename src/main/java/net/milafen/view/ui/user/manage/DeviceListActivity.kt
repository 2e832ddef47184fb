/*
 * Shows the devices that the signed-in session can reach as a tappable list, fetched from a remote
 * API with the session token. On start the grouped loader fills the list, and after that each
 * change to the search box sends the new text to the flat loader. Both loaders share the device
 * list, the phrase field and the loading overlay. A reply is applied only if its search text still
 * equals phrase; it then clears device, adds one DeviceList per entry and points the RecyclerView
 * at an adapter over that list. Tapping a row opens UpdateDeviceActivity with that row's id.
 */
package net.milafen.view.ui.user.manage

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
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
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.google.android.material.appbar.MaterialToolbar
import com.koushikdutta.ion.Ion

import java.util.concurrent.TimeUnit

import net.milafen.R
import net.milafen.adapter.DeviceAllAdapter
import net.milafen.helper.SessionManager
import net.milafen.model.DeviceList
import net.milafen.view.ui.device.manage.UpdateDeviceActivity

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONObject

class DeviceListActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before the first request is sent; the loaders reach it only through
     * safe calls.
     */
    var rvMains: RecyclerView? = null

    private lateinit var session: SessionManager

    /**
     * Shared by both loaders and by every adapter they build. It is cleared at the start of each
     * accepted reply and then filled one row at a time.
     */
    val device = ArrayList<DeviceList>()
    /**
     * Reassigned for every parsed row, so it ends up holding the newest adapter over device.
     */
    lateinit var deviceListAdapter: DeviceAllAdapter
    /** The search text now in the box; an answer for any other text came too late and is dropped. */
    private var phrase = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_list)

        // Must be set before the first load, because the request reads session.token.
        session = SessionManager(this)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)

        toolbar.title = resources.getString(R.string.device_list_title)

        setSupportActionBar(findViewById(R.id.toolbar)) // Setting the Action bar with the toolbar
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true) // Displaying the back button in the action bar

        rvMains = findViewById(R.id.recycler_view)

        // The empty search equals phrase's starting value, so this reply is kept unless typing has
        // changed phrase before it arrives.
        getDeviceListNew("")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater

        // Inflate the menu with the menu resource file
        inflater.inflate(R.menu.menu_search, menu)

        // Get the search item from the menu
        val searchItem = menu.findItem(R.id.action_search)

        // Get the SearchView from the search item's action view
        val searchView = searchItem.actionView as SearchView

        // Customize hint text
        searchView.queryHint = "Search Device..."

        // Reload the device list whenever the query text changes
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit to the SearchView's default handling; loading is
            // driven only by text changes.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Phrase is set before the request is sent, so replies are checked against the
                // newest text. For example, typing "ab" sends "a" and then "ab", and a late reply
                // for "a" is dropped because "a" differs from "ab". Clearing the box sends an
                // empty search to the flat endpoint, not the grouped one.
                phrase = newText
                getDeviceList(newText)
                return true
            }
        })

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Sends one GET to the flat device endpoint with language, session token and search text. Each
     * call builds a fresh OkHttp client with a 30 s connect timeout and 120 s read and write
     * timeouts. The reply is a JSON array of device objects, each with a nested traccar object.
     */
    private fun getDeviceList(search: String) {
        showLoading()
        val clientBuilder = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
        val okHttpClient = clientBuilder.build()

        AndroidNetworking.get("https://api-mobile.trackhub.example/api/get_all_accessible_devices_new")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .addQueryParameter("search", search)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONArray(object: JSONArrayRequestListener {
                override fun onResponse(response: JSONArray?) {
                    // A stale reply returns before hideLoading, so the overlay stays up until the
                    // request for the current text answers or fails.
                    if (search != phrase) return
                    hideLoading()
                    Log.d("device",response!!.toString())

                    // Every answer, an empty search's too, replaces the list.
                    device.clear()
                    // Notifies right after clearing, so the RecyclerView does not go on showing
                    // rows that are no longer in device.
                    rvMains?.adapter?.notifyDataSetChanged()

                    // Parsing json
                    for(i in 0..response.length() -1){
                        val name: String = response.getJSONObject(i).getString("name")
                        val imei: String = response.getJSONObject(i).getString("imei")
                        val device_id: Int = response.getJSONObject(i).getInt("id")

                        val createdat: String = response.getJSONObject(i).getString("created_at")
                        val expirationdate: String = response.getJSONObject(i).getString("expiration_date")

                        val online:String = response.getJSONObject(i).getString("online")

                        val device_traccar: JSONObject = response.getJSONObject(i).getJSONObject("traccar")

                        val device_devicetime:String = device_traccar.getString("device_time")
                        val serverTime:String = device_traccar.getString("server_time")
                        val deviceSpeed:String = device_traccar.getString("speed")
                        val devicePower:String = device_traccar.getString("power")
                        val deviceProtocol:String = device_traccar.getString("protocol")
                        // The image address is a fixed host prefix joined to the entry's path
                        // field.
                        val deviceImage:String = "https://trackhub.example/" + response.getJSONObject(i).getString("path")

                        // The icon loads in the background; a failed load leaves the row as it is.
                        Ion.with(this@DeviceListActivity).load(deviceImage)
                            .asBitmap()
                            .setCallback { e, imgBitmap ->
                                if (imgBitmap != null) {
                                    val imgBitmapResize:Bitmap = Bitmap.createScaledBitmap(imgBitmap, imgBitmap.width, imgBitmap.height, true)
                                    val imgBitmapResize2 = Bitmap.createScaledBitmap(imgBitmap, imgBitmap.width * 2, imgBitmap.height * 2, true)
                                }
                            }

                        val deviceOtherInfo:String = device_traccar.getString("other")
                        // Stays 0 when the other text has no rssi tag.
                        var rssi = 0

                        if(deviceOtherInfo.contains("<rssi>")) {
                            // For other = "<sat>7</sat><rssi>4</rssi>", substringAfter yields
                            // "4</rssi>" and substringBefore yields "4", so rssi becomes 4. Text
                            // between the tags that is not an integer makes toInt throw
                            // NumberFormatException.
                            val rssiText = deviceOtherInfo.substringAfter("<rssi>").substringBefore("</rssi>")
                            rssi = rssiText.toInt()
                        }

                        // The flat loader puts the traccar server_time into the time slot, whereas
                        // the grouped loader passes the item's own time field.
                        device.add(DeviceList(device_id, name, imei, createdat, expirationdate, deviceImage, online, serverTime, rssi, deviceSpeed))

                        // The adapter wraps the shared list, so it shows every row added so far.
                        deviceListAdapter = DeviceAllAdapter(device) {
                            // Handle the click event by starting the UpdateDeviceActivity and passing the device ID
                            val intent = Intent(this@DeviceListActivity, UpdateDeviceActivity::class.java)
                            intent.putExtra("device_id", it.id) // Pass the device ID to UpdateDeviceActivity
                            startActivity(intent)
                        }

                        rvMains?.apply {
                            // Both the layout manager and the adapter are replaced on every row;
                            // the last assignment leaves an adapter that covers all rows.
                            layoutManager = LinearLayoutManager(this@DeviceListActivity)
                            adapter = deviceListAdapter
                        }
                    }
                }

                // Hides the overlay and shows the error message and detail. Device is not cleared,
                // so the rows from the last accepted reply stay on screen.
                override fun onError(anError: ANError?) {
                    hideLoading()

                    Toast.makeText(
                        this@DeviceListActivity,
                        "Error occurred: \n${anError?.message} \n ${anError?.errorDetail}",
                        Toast.LENGTH_LONG
                    ).show()

                }
            })
    }

    /**
     * Uses the same request setup as getDeviceList, but against the grouped endpoint. The reply is
     * an array of groups, each holding an items array, and the items are flattened into one list
     * in group order.
     */
    private fun getDeviceListNew(search: String) {
        showLoading()
        val clientBuilder = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
        val okHttpClient = clientBuilder.build()

        AndroidNetworking.get("https://api-mobile.trackhub.example/api/get_devices")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .addQueryParameter("search", search)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONArray(object: JSONArrayRequestListener {
                override fun onResponse(response: JSONArray?) {
                    if (search != phrase) return
                    hideLoading()
                    Log.d("device",response!!.toString())

                    // Same rule as the flat loader: the answer replaces the list.
                    device.clear()
                    rvMains?.adapter?.notifyDataSetChanged()

                    // Parsing json
                    for(i in 0..response.length() -1) {
                        // Each group adds its items in order; for example, groups with 2 and 3
                        // items give 5 rows.
                        val deviceGroupArray:JSONArray = response.getJSONObject(i).getJSONArray("items")
                        for(j in 0..deviceGroupArray.length() -1) {
                            val device_data: JSONObject = deviceGroupArray.getJSONObject(j).getJSONObject("device_data")
                            val icon: JSONObject = deviceGroupArray.getJSONObject(j).getJSONObject("icon")
                            // Time and online (read below) come from the item level, while the
                            // identity fields and traccar come from its device_data object.
                            val time:String = deviceGroupArray.getJSONObject(j).getString("time")

                            val name: String = device_data.getString("name")
                            val imei: String = device_data.getString("imei")
                            val device_id: Int = device_data.getInt("id")

                            val createdat: String = device_data.getString("created_at")
                            val expirationdate: String = device_data.getString("expiration_date")

                            val online: String = deviceGroupArray.getJSONObject(j).getString("online")

                            val device_traccar: JSONObject = device_data.getJSONObject("traccar")

                            val device_devicetime:String = device_traccar.getString("device_time")
                            val serverTime:String = device_traccar.getString("server_time")
                            val deviceSpeed:String = device_traccar.getString("speed")
                            val devicePower:String = device_traccar.getString("power")
                            val deviceProtocol:String = device_traccar.getString("protocol")
                            // Here the path comes from the item's icon object rather than from the
                            // entry itself.
                            val deviceImage:String = "https://trackhub.example/" + icon.getString("path")

                            // As in the flat loader, the icon loads in the background.
                            Ion.with(this@DeviceListActivity).load(deviceImage)
                                .asBitmap()
                                .setCallback { e, imgBitmap ->
                                    if (imgBitmap != null) {
                                        val imgBitmapResize:Bitmap = Bitmap.createScaledBitmap(imgBitmap, imgBitmap.width, imgBitmap.height, true)
                                        val imgBitmapResize2 = Bitmap.createScaledBitmap(imgBitmap, imgBitmap.width * 2, imgBitmap.height * 2, true)
                                    }
                                }

                            val deviceOtherInfo:String = device_traccar.getString("other")
                            var rssi = 0

                            // Parses rssi the same way as the flat loader, with the same 0
                            // default.
                            if(deviceOtherInfo.contains("<rssi>")) {
                                val rssiText = deviceOtherInfo.substringAfter("<rssi>").substringBefore("</rssi>")
                                rssi = rssiText.toInt()
                            }

                            // Passes the item-level time where the flat loader passes server_time.
                            device.add(DeviceList(device_id,name,imei,createdat,expirationdate,deviceImage,online,time,rssi,deviceSpeed))

                            deviceListAdapter = DeviceAllAdapter(device) {
                                // Handle the click event by starting the UpdateDeviceActivity and passing the device ID
                                val intent = Intent(this@DeviceListActivity, UpdateDeviceActivity::class.java)
                                intent.putExtra("device_id", it.id) // Pass the device ID to UpdateDeviceActivity
                                startActivity(intent)
                            }

                            rvMains?.apply {
                                layoutManager = LinearLayoutManager(this@DeviceListActivity)
                                adapter = deviceListAdapter
                            }
                        }
                    }
                }

                // Leaves the current rows on screen; only the overlay is hidden and a long toast
                // is shown.
                override fun onError(anError: ANError?) {
                    hideLoading()

                    Toast.makeText(
                        this@DeviceListActivity,
                        "Error occurred: \n${anError?.message} \n ${anError?.errorDetail}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * The toolbar's up arrow maps to a back press, so it leaves this screen the same way as the
     * system back button.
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

    /**
     * Called at the start of every request, so overlapping requests each show the overlay again.
     */
    private fun showLoading() {
        val overlay = findViewById<FrameLayout>(R.id.progress_overlay)
        animateView(overlay, View.VISIBLE)
    }

    /**
     * Fades the overlay before hiding it; visibility becomes GONE only when the fade finishes.
     */
    internal fun hideLoading() {
        val overlay = findViewById<FrameLayout>(R.id.progress_overlay)
        animateView(overlay, View.GONE)
    }

    /**
     * The view is made visible at once so the fade can be seen. Showing resets alpha to 0 and
     * fades it to 0.4 over 200 ms. Hiding fades toward 0.4 from whatever alpha the view has, and
     * the requested visibility is applied only in onAnimationEnd.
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
