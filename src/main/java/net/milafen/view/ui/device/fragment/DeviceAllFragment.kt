/*
 * Loads the user's device groups from a remote API, keeps each group's items that match this
 * page's status, and shows them as an expandable list of groups. onViewCreated sets up the
 * session, overlay and list, then calls getData, so the view fields are set before the request
 * starts. The response listener builds a fresh map from a group label with its count to
 * pipe-joined entry strings, and generateList wraps that map in an adapter. showLoading and
 * hideLoading fade a see-through overlay in and out around the request.
 */
package net.milafen.view.ui.device.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener

import java.util.concurrent.TimeUnit

import net.milafen.R
import net.milafen.adapter.CustomExpandableListAdapter
import net.milafen.helper.SessionManager
import net.milafen.model.Device

import okhttp3.OkHttpClient

import org.json.JSONArray

/**
 * status selects the filter: "online" keeps items whose online value is "ack" or "online", "all"
 * keeps every item, and any other value keeps only "offline" items. It is kept in the arguments, so
 * a page the system makes again (rotation, process restore) through the constructor without
 * arguments keeps its filter.
 */
class DeviceAllFragment() : Fragment() {
    constructor(status: String) : this() {
        arguments = Bundle().apply { putString("status", status) }
    }
    /**
     * requireArguments throws IllegalStateException when no arguments were set, and the non-null
     * assertion throws when they hold no "status" key, so every instance must be made through the
     * status constructor or be given that key.
     */
    val status: String get() = requireArguments().getString("status")!!
    private var adapterExpand : ExpandableListAdapter? = null
    private var titleList : List<String>? =null
    val device : ArrayList<Device> = ArrayList()
    /**
     * Maps a group label such as "Trucks (3)" to that group's entry strings; each response
     * replaces it with a new map.
     */
    var map = HashMap<String, List<String>>()
    /**
     * Set in onViewCreated before getData runs, because showLoading reads it at once.
     */
    private lateinit var progressOverlays: View
    private lateinit var session : SessionManager
    private var expandableListView : ExpandableListView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_device_all, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        session = SessionManager(activity)
        progressOverlays = view.findViewById(R.id.progress_overlay)
        expandableListView = view.findViewById(R.id.expandMain)

        // Returning false leaves the list's own expand and collapse in place; the listener only
        // changes the height first.
        expandableListView!!.setOnGroupClickListener(object : ExpandableListView.OnGroupClickListener {
            override fun onGroupClick(parent: ExpandableListView?, v: View?, groupPosition: Int, id: Long): Boolean {
                setExpandableListViewHeight(parent, groupPosition)
                return false
            }
        })
        getData(view)
    }

    /**
     * Writes a fixed height of 5000 pixels into the list's existing layout params, whatever group
     * was clicked.
     */
    private fun setExpandableListViewHeight(listView: ExpandableListView?, group: Int) {
        listView!!.layoutParams.height = 5000
    }

    /**
     * Does nothing when no group was built. Titles are copied from a HashMap, so group order
     * follows the map's hashing, not the order of the response, and expandGroup(0) opens whichever
     * group comes first.
     */
    private fun generateList(view: View) {
        if (!map.isNullOrEmpty()) {
            if (expandableListView != null) {
                titleList = ArrayList(map.keys)
                adapterExpand = CustomExpandableListAdapter(view.context, titleList as ArrayList<String>,map)
                expandableListView!!.setAdapter(adapterExpand)
            }
            expandableListView!!.expandGroup(0, false)
        }
    }



    private fun getData(view : View){
        showLoading()
        // A new client is built for each call: 30 seconds to connect, and 120 seconds each to read
        // and to write.
        val client = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        val anRequest =
            AndroidNetworking.get("https://api-mobile.fleet-tracker.example/api/get_devices")
                .addQueryParameter("lang", "en")
        // The session token goes in as a query parameter, so a request made without a token still
        // goes out and the server decides.
        anRequest.addQueryParameter("user_api_hash", session.getToken())
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(client)
            .build()
            .getAsJSONArray(object : JSONArrayRequestListener {
                override fun onResponse(response: JSONArray?) {


                    // The overlay is hidden here and again after the list is built; a second call
                    // only runs the same fade once more.
                    hideLoading()
                    // The view may be made again on this instance (the pager detaches pages two
                    // tabs away): each answer starts the groups afresh, in a map of its own (the
                    // list's adapter keeps the one it was given).
                    map = HashMap()
                    // Each element of the array is one group object holding a "title" string and
                    // an "items" array.
                    for (i in 0 until response!!.length()) {

                        var title = response.getJSONObject(i).getString("title")
                        Log.d("device-group", title)

                        // entries are "id|name|time|icon|speed|online|filter|rssi"
                        var list : ArrayList<String> = arrayListOf()
                        val items = response.getJSONObject(i).getJSONArray("items")

                        // The three branches build the same entry,
                        // "id|name|time|icon|speed|online|filter|rssi". They differ only in which
                        // items they keep and in the filter word written into the seventh field.
                        when(status) {
                            "online" -> {
                                for (x in 0 until items.length()){
                                    // The value is read with get and turned into text, so a value
                                    // that is not a string is compared by its text form.
                                    val onlineStatus = items.getJSONObject(x).get("online").toString()
                                    var rssi = 0
                                    if (onlineStatus == "ack" || onlineStatus == "online") {

                                        val icon = "https://fleet-tracker.example/" + items.getJSONObject(x)
                                            .getJSONObject("icon").getString("path")
                                        val other = items.getJSONObject(x).getJSONObject("device_data")
                                            .getJSONObject("traccar").getString("other")
                                        // rssi is the text between the first "<rssi>" and the next
                                        // "</rssi>". For example, an "other" of
                                        // "<sat>9</sat><rssi>-70</rssi>" gives "-70</rssi>", then
                                        // "-70", so rssi is -70. Text that is not an integer makes
                                        // toInt throw NumberFormatException. With no tag, rssi
                                        // stays 0.
                                        if (other.contains("<rssi>")) {
                                            val afterRssiTag = other.substringAfter("<rssi>")
                                            val rssiText = afterRssiTag.substringBefore("</rssi>")
                                            rssi = rssiText.toInt()
                                        }
                                        list.add(
                                            items.getJSONObject(x).getString("id") + "|" +
                                                    items.getJSONObject(x).getString("name") + "|" +
                                                    items.getJSONObject(x).getString("time") + "|" +
                                                    icon + "|" +
                                                    items.getJSONObject(x)
                                                        .getString("speed") + "|" +
                                                    items.getJSONObject(x).getString("online") + "|online|" + rssi)
                                    }
                                }
                                // The label carries the number of kept items, so a group with none
                                // still appears, as "Title (0)". Two groups with the same title
                                // and count share a key, and the later group replaces the earlier
                                // one.
                                map[title + " (" + list.size.toString() + ")"] = list
                                Log.d("device-map-online", list.toString())
                            }
                            "all" ->{
                                // Every item is kept, whatever its online value.
                                for (a in 0 until items.length()){
                                    var rssi = 0
                                    val icon = "https://fleet-tracker.example/" + items.getJSONObject(a)
                                        .getJSONObject("icon").getString("path")
                                    val other = items.getJSONObject(a).getJSONObject("device_data")
                                        .getJSONObject("traccar").getString("other")
                                    if (other.contains("<rssi>")) {
                                        val afterRssiTag = other.substringAfter("<rssi>")
                                        val rssiText = afterRssiTag.substringBefore("</rssi>")
                                        rssi = rssiText.toInt()
                                    }
                                    list.add(items.getJSONObject(a).getString("id") + "|" +
                                        items.getJSONObject(a).getString("name") + "|" +
                                        items.getJSONObject(a).getString("time") + "|" +
                                        icon + "|" +
                                        items.getJSONObject(a)
                                            .getString("speed") + "|" +
                                        items.getJSONObject(a).getString("online") + "|all|" + rssi)
                                }
                                map[title + " (" + list.size.toString() + ")"] = list
                                Log.d("device-map", list.toString())

                            }
                            else -> {
                                for (b in 0 until items.length()){
                                    val onlineStatus = items.getJSONObject(b).get("online").toString()
                                    // Only the exact text "offline" is kept, so values other than
                                    // "ack", "online" or "offline" show on the "all" page only.
                                    if (onlineStatus == "offline") {

                                        val icon = "https://fleet-tracker.example/" + items.getJSONObject(b)
                                            .getJSONObject("icon").getString("path")
                                        val other = items.getJSONObject(b).getJSONObject("device_data")
                                            .getJSONObject("traccar").getString("other")
                                        var rssi = 0
                                        if (other.contains("<rssi>")) {
                                            val afterRssiTag = other.substringAfter("<rssi>")
                                            val rssiText = afterRssiTag.substringBefore("</rssi>")
                                            rssi = rssiText.toInt()
                                        }
                                        list.add(
                                            items.getJSONObject(b).getString("id") + "|" +
                                                    items.getJSONObject(b).getString("name") + "|" +
                                                    items.getJSONObject(b).getString("time") + "|" +
                                                    icon + "|" +
                                                    items.getJSONObject(b)
                                                        .getString("speed") + "|" +
                                                    items.getJSONObject(b).getString("online") + "|offline|" + rssi)                                    }
                                }
                                map[title + " (" + list.size.toString() + ")"] = list
                                Log.d("device-map", list.toString())

                            }

                        }
                    }
                    // Runs once, after all groups are parsed, so the adapter sees the whole map.
                    generateList(view)
                    hideLoading()
                }
                override fun onError(error: ANError?) {
                    // A missing activity means the fragment is no longer attached, so the listener
                    // returns without touching the overlay or showing a toast.
                    activity ?: return
                    hideLoading()
                    Toast.makeText(
                        activity,
                        "Error occurred: \n" + error?.message.toString() + " \n " + error?.errorDetail,
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    private fun showLoading() {
        animateView(progressOverlays, View.VISIBLE)
    }

    private fun hideLoading() {
        animateView(progressOverlays, View.GONE)
    }

    /**
     * Both directions fade the overlay toward 0.4 alpha over 200 ms. Showing starts from 0, so it
     * fades in. Hiding starts at 0.4 already, so nothing visibly fades, and the view becomes GONE
     * when the animation ends.
     */
    private fun animateView(view: View, toVisibility: Int) {
        if (toVisibility == View.VISIBLE) {
            view.alpha = 0f
        }
        // The view is made visible first so the fade can be seen; the target visibility is only
        // applied in onAnimationEnd.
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
