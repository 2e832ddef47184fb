/*
 * Shows one device's settings screen. It loads the device's current icon, lets the user pick a new
 * one from the server's icon list, and turns five alerts on or off with switches. Every server
 * call follows one pattern: a new OkHttp client with a 30 s connect timeout and 120 s read and
 * write timeouts, the session token as user_api_hash, and a JSON reply that shows a warning dialog
 * when it has "error" and a success dialog otherwise. getOverSpeed is the hub: it reads every
 * alert in the get_alerts reply, stores in fields whether each kind exists and its id, and checks
 * the switches whose alert lists this device. The switch listeners read those fields to choose
 * between creating a new alert and editing the existing one, and each create or edit calls
 * getOverSpeed again so the fields follow the server. Most calls are covered by a translucent
 * overlay that showLoading shows and hideLoading hides.
 */
package net.milafen.view.ui.device

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.pedant.SweetAlert.SweetAlertDialog

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.appbar.MaterialToolbar
import com.koushikdutta.ion.Ion

import java.util.concurrent.TimeUnit

import net.milafen.R
import net.milafen.adapter.IconAllAdapter
import net.milafen.helper.AlertCustom
import net.milafen.helper.SessionManager
import net.milafen.model.Poi

import okhttp3.OkHttpClient

import org.json.JSONObject

class SettingDeviceActivity : AppCompatActivity() {

    /**
     * Set true by getOverSpeed when any alert of the matching kind appears in the reply, whether
     * or not it lists this device, and never reset to false here. While a flag is false, its
     * switch creates a new alert instead of editing one.
     */
    private var alreadyOverspeed: Boolean = false
    private var alreadyEngineOn: Boolean = false
    private var alreadyEngineOff: Boolean = false
    private var alreadyExtPowerOn: Boolean = false
    private var alreadyExtPowerOff: Boolean = false

    /**
     * Ids of the last alert of each kind that getOverSpeed saw. They stay 0 until a reply sets
     * them and are passed to editAlert as the alert to change.
     */
    private var idAlert: Int = 0
    private var idAlertEngineOn: Int = 0
    private var idAlertEngineOff: Int = 0
    private var idAlertExtPowerOn: Int = 0
    private var idAlertExtPowerOff: Int = 0

    /**
     * Read once from the launching intent. It is sent with every alert and icon request and
     * compared as text against the split device lists in getOverSpeed.
     */
    private var deviceId: Int = 0
    private lateinit var session: SessionManager
    private lateinit var alertName: String
    private lateinit var devicesSpeedList: String
    private lateinit var alertType: String
    private lateinit var deviceSpeed: List<Int>
    private lateinit var overspeedDeviceIds: List<String>
    /**
     * Assigned only when the get_device_icon reply arrives, so it stays uninitialized before that.
     */
    lateinit var iconAllAdapter: IconAllAdapter
    /**
     * Cleared and refilled by each get_device_icon reply. The adapter is built over this same
     * list.
     */
    val icon = ArrayList<Poi>()
    val alertCustom = AlertCustom()
    /**
     * Found in onCreate. findViewById gives null if the layout has no rv_icon, and then the icon
     * list is filled but never attached.
     */
    var rvMains: RecyclerView? = null

    /**
     * Sets up the screen and starts three requests: getOverSpeed for the switch states, getDevice
     * for the current icon and getIconList for the picker. onResume runs right after this and
     * calls getOverSpeed again, so a fresh launch asks for the alerts twice.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_device)
        session = SessionManager(this)
        val extras = intent.extras
        // Throws if the intent carries no extras at all. If extras exist but lack device_id,
        // getInt gives 0.
        deviceId = extras!!.getInt("device_id")
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.device_setting_detail)
        rvMains = findViewById(R.id.rv_icon)
        // The title is set on toolbar, but the support action bar, and so the Up button, is
        // toolbar2.
        setSupportActionBar(findViewById(R.id.toolbar2))

        // Get a support ActionBar corresponding to this toolbar
        val ab = supportActionBar

        // Enable the Up button
        ab?.setDisplayHomeAsUpEnabled(true)
        // The listeners below read the already flags at click time, and the flags are filled only
        // when this request answers. A tap before then takes the create branch.
        getOverSpeed()

        // A Switch toggles itself before its click listener runs, so isChecked here is the state
        // the user just chose. All five switches follow this shape: if an alert of the kind
        // already exists, checking sends "add" and unchecking sends "rem" for that alert id;
        // otherwise a new alert is created for this device alone.
        findViewById<Switch>(R.id.swOverspeed).setOnClickListener {
            if(alreadyOverspeed){
                val sw = findViewById<Switch>(R.id.swOverspeed)

                if (sw.isChecked ){
                    // The third argument only feeds the success dialog text. The server receives
                    // just the status, the device id and the alert id.
                    editAlert(idAlert, "add", "speed > 80 kph")

                }else{
                    editAlert(idAlert, "rem", "speed > 80 kph")
                }
            }else{
                // Runs on both check and uncheck, because the flag alone picks this branch.
                createAlert()
            }
        }

        findViewById<Switch>(R.id.swEngineOnAlert).setOnClickListener {
            if(alreadyEngineOn){
                val sw = findViewById<Switch>(R.id.swEngineOnAlert)

                if (sw.isChecked){
                    editAlert(idAlertEngineOn, "add", "engine On")
                }else{
                    editAlert(idAlertEngineOn, "rem", "engine On")
                }
            }else{
                // Each event number passed here is the one getOverSpeed looks for in events_custom
                // to set the same switch's flag and id (7 here, 8, 5 and 6 below), so each pair
                // must stay in step between the two places.
                createAlertCustom("Alert Engine On", 7)
            }
        }

        findViewById<Switch>(R.id.swEngineOffAlert).setOnClickListener {
            if(alreadyEngineOff){
                val sw = findViewById<Switch>(R.id.swEngineOffAlert)

                if (sw.isChecked){
                    editAlert(idAlertEngineOff, "add", "engine Off")
                }else{
                    editAlert(idAlertEngineOff, "rem", "engine Off")
                }
            }else{
                createAlertCustom("Alert Engine Off", 8)
            }
        }

        findViewById<Switch>(R.id.swExtPowerRestore).setOnClickListener {
            if(alreadyExtPowerOn){
                val sw = findViewById<Switch>(R.id.swExtPowerRestore)

                if (sw.isChecked){
                    editAlert(idAlertExtPowerOn, "add", "Power Aki Tersambung")
                }else{
                    editAlert(idAlertExtPowerOn, "rem", "Power Aki Tersambung")
                }
            }else{
                createAlertCustom("Power Aki Tersambung", 5)
            }
        }

        findViewById<Switch>(R.id.swExtPowerCut).setOnClickListener {
            if(alreadyExtPowerOff){
                val sw = findViewById<Switch>(R.id.swExtPowerCut)

                if (sw.isChecked){
                    editAlert(idAlertExtPowerOff, "add", "Power Aki Terputus")
                }else{
                    editAlert(idAlertExtPowerOff, "rem", "Power Aki Terputus")
                }
            }else{
                createAlertCustom("Power Aki Terputus", 6)
            }
        }

        // Loads and shows the current icon. It does not depend on the alert requests.
        getDevice(deviceId)

        // The icon picker starts hidden. Tapping changeIcon shows it, and picking an icon in
        // getIconList's callback hides it again.
        findViewById<FrameLayout>(R.id.layout_icon).visibility = View.GONE
        findViewById<LinearLayout>(R.id.changeIcon).setOnClickListener {
            findViewById<FrameLayout>(R.id.layout_icon).visibility = View.VISIBLE
        }
        getIconList()
    }

    /**
     * Fetches the device record and, if it carries an id, loads the image at its icon path into
     * imgIcon.
     */
    private fun getDevice(deviceId: Int) {
        showLoading()
        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
        // All values go as query parameters, so the token is part of the request URL.
        AndroidNetworking.get("https://api-mobile.fleet.example/api/get_device_by_id")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", session.token)
                .addQueryParameter("device_id", deviceId.toString())
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {

                    // hideLoading runs before the id check, so the overlay also clears for replies
                    // that are skipped.
                    override fun onResponse(response: JSONObject?) {
                        hideLoading()
                        Log.d("device", response.toString())

                        // A null response or one without "id" (an error reply) is skipped.
                        if (response?.has("id") == true) {

                            // If a reply has an id but no icon object or no path inside it,
                            // getJSONObject or getString throws a JSONException inside this
                            // listener.
                            val icon = response.getJSONObject("icon").getString("path")
                            // Plain concatenation: the path is appended as it is after the root's
                            // trailing slash.
                            val linkPath = "https://fleet.example/"+icon

                            // Loaded in the background; a failed load leaves the icon as it was.
                            Ion.with(this@SettingDeviceActivity) // context
                                    .load(linkPath)
                                    .asBitmap()
                                    .setCallback { e, bitmap ->
                                        if (bitmap != null) {
                                            // Scales by 1.5 and truncates each side. For
                                            // example, 32x32 becomes 48x48 and 33 becomes 49
                                            // (49.5 truncated). Icons picked in getIconList are
                                            // shown unscaled.
                                            val scaledBitmap: Bitmap = Bitmap.createScaledBitmap(
                                                    bitmap,
                                                    (bitmap.width * 1.5).toInt(),
                                                    (bitmap.height * 1.5).toInt(),
                                                    true
                                            )
                                            findViewById<ImageView>(R.id.imgIcon).setImageBitmap(scaledBitmap)
                                        }
                                    }
                        }
                    }

                    // The toast joins the library's message and error detail, and either one can
                    // print as "null".
                    override fun onError(anError: ANError?) {
                        hideLoading()
                        Toast.makeText(
                                this@SettingDeviceActivity,
                                "Error occurred: \n${anError?.message} \n ${anError?.errorDetail}",
                                Toast.LENGTH_LONG
                        ).show()
                    }
                })
    }

    /**
     * Fills the picker with every icon the server offers. Unlike most calls here it shows no
     * loading overlay, and a null reply throws at the !!.
     */
    private fun getIconList() {

        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
        AndroidNetworking.get("https://api-mobile.fleet.example/api/get_device_icon")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", session.token)
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {

                        // A reply without an icons array throws here, before the list is touched.
                        val arrayIcons = response!!.getJSONArray("icons")
                        // Clearing first keeps a repeated call from listing each icon twice.
                        icon.clear()
                        for (i in 0 until arrayIcons.length()) {
                            // Each field is read with get(...).toString(), so numbers and strings
                            // are both accepted. An id that does not parse as an Int throws
                            // partway through the loop: the icons added so far stay in the list,
                            // and no adapter is set on that run.
                            icon.add(Poi(arrayIcons.getJSONObject(i).get("id").toString().toInt(),
                                    arrayIcons.getJSONObject(i).get("type").toString(),
                                    arrayIcons.getJSONObject(i).get("width").toString(),
                                    arrayIcons.getJSONObject(i).get("height").toString(),
                                    arrayIcons.getJSONObject(i).get("path").toString()

                            ))
                        }

                        // A new adapter is built on every reply. Its click callback hides the
                        // picker, loads the chosen image and sends the chosen icon id to the
                        // server.
                        iconAllAdapter = IconAllAdapter(icon) { poi: Poi ->

                            findViewById<FrameLayout>(R.id.layout_icon).visibility = View.GONE

                            // This local shadows the icon list field for the rest of the callback.
                            val icon = poi.icon
                            val linkPath = "https://fleet.example/"+icon

                            // The new image is shown once it has loaded (a failed load leaves the
                            // old one), whatever the server answers; that answer appears only as a
                            // dialog from updateIcon.
                            Ion.with(this@SettingDeviceActivity) // context
                                    .load(linkPath)
                                    .asBitmap()
                                    .setCallback { e, bitmap ->
                                        if (bitmap != null) findViewById<ImageView>(R.id.imgIcon).setImageBitmap(bitmap)
                                    }
                            // Starts at once, alongside the image load above, so the two can
                            // finish in either order.
                            updateIcon(poi.id.toString())
                        }

                        // Skipped without notice when rv_icon was not found.
                        rvMains?.apply {
                            layoutManager = LinearLayoutManager(this@SettingDeviceActivity)
                            adapter = iconAllAdapter
                        }
                    }

                    override fun onError(anError: ANError?) {
                        Toast.makeText(
                                this@SettingDeviceActivity,
                                "Error occurred: \n${anError?.message} \n ${anError?.errorDetail}",
                                Toast.LENGTH_LONG
                        ).show()
                    }
                })
    }

    /**
     * Posts the chosen icon id for this device and reports the result in a dialog. A null reply
     * shows nothing, and no reload of the device follows.
     */
    fun updateIcon(iconId: String) {
        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
        AndroidNetworking.post("https://api-mobile.fleet.example/api/update_device_icon")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", session.token)
                .addBodyParameter("id", deviceId.toString())
                .addBodyParameter("icon_id", iconId)
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        if (response != null) {

                            if (response.has("error")) {
                                val pDialog = SweetAlertDialog(this@SettingDeviceActivity, SweetAlertDialog.WARNING_TYPE)
                                pDialog.titleText = "Oops..."
                                pDialog.contentText = response.getString("error")
                                pDialog.show()
                            } else {
                                val pDialog = SweetAlertDialog(this@SettingDeviceActivity, SweetAlertDialog.SUCCESS_TYPE)
                                pDialog.titleText = "Berhasil..."
                                pDialog.contentText = "Merubah icon"
                                pDialog.show()
                            }
                        }
                    }

                    override fun onError(anError: ANError?) {
                        Toast.makeText(
                                this@SettingDeviceActivity,
                                "Error occurred: \n${anError?.message} \n ${anError?.errorDetail}",
                                Toast.LENGTH_LONG
                        ).show()
                    }
                })
    }

    /**
     * Creates an overspeed alert at 80 for this device, then reloads the alerts. The reload sets
     * alreadyOverspeed and idAlert from the new alert, so later taps edit it instead of creating
     * another.
     */
    private fun createAlert() {
        showLoading()
        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
        AndroidNetworking.post("https://api-mobile.fleet.example/api/add_alert")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", session.token)
                .addBodyParameter("devices[]", deviceId.toString())
                .addBodyParameter("overspeed", "80")
                .addBodyParameter("type", "overspeed")
                .addBodyParameter("name", "Overspeed")
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    // The overlay starts hiding before the reply is judged, and the getOverSpeed
                    // call below shows it again for the refresh.
                    override fun onResponse(response: JSONObject?) {
                        hideLoading()
                        Log.d("command", response.toString())
                        if (response != null) {

                            if (response.has("error")) {
                                val pDialog = SweetAlertDialog(this@SettingDeviceActivity, SweetAlertDialog.WARNING_TYPE)
                                pDialog.titleText = "Oops..."
                                pDialog.contentText = response.getString("error")
                                pDialog.show()
                            } else {
                                val pDialog = SweetAlertDialog(this@SettingDeviceActivity, SweetAlertDialog.SUCCESS_TYPE)
                                pDialog.titleText = "Berhasil..."
                                pDialog.contentText = "Membuat alert speed > 80 kph"
                                pDialog.show()
                            }
                        }
                        // Called even when the reply is null or carries an error. editAlert, by
                        // contrast, refreshes only on a non-null reply.
                        getOverSpeed()
                    }

                    override fun onError(anError: ANError?) {
                        hideLoading()
                        Toast.makeText(
                                this@SettingDeviceActivity,
                                "Error occurred: \n${anError?.message} \n ${anError?.errorDetail}",
                                Toast.LENGTH_LONG
                        ).show()
                    }
                })
    }

    /**
     * Same flow as createAlert, but for a custom alert. message becomes the alert name and the
     * dialog text, and eventCustom is the single events_custom entry that getOverSpeed later
     * matches to set the switch's flag and id.
     */
    private fun createAlertCustom(message: String, eventCustom: Int) {
        showLoading()
        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
        AndroidNetworking.post("https://api-mobile.fleet.example/api/add_alert")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", session.token)
                .addBodyParameter("devices[]", deviceId.toString())
                .addBodyParameter("events_custom[]", eventCustom.toString())
                .addBodyParameter("type", "custom")
                .addBodyParameter("name", message)
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        hideLoading()
                        Log.d("command", response.toString())
                        if (response != null) {

                            if (response.has("error")) {
                                val pDialog = SweetAlertDialog(this@SettingDeviceActivity, SweetAlertDialog.WARNING_TYPE)
                                pDialog.titleText = "Oops..."
                                pDialog.contentText = response.getString("error")
                                pDialog.show()
                            } else {
                                val pDialog = SweetAlertDialog(this@SettingDeviceActivity, SweetAlertDialog.SUCCESS_TYPE)
                                pDialog.titleText = "Berhasil..."
                                pDialog.contentText = "Membuat alert "+message
                                pDialog.show()
                            }
                        }
                        // Refreshes whatever the reply, as createAlert does.
                        getOverSpeed()
                    }

                    override fun onError(anError: ANError?) {
                        hideLoading()
                        Toast.makeText(
                                this@SettingDeviceActivity,
                                "Error occurred: \n${anError?.message} \n ${anError?.errorDetail}",
                                Toast.LENGTH_LONG
                        ).show()
                    }
                })
    }

    private fun deleteAlert(idAlert: Int) {
        showLoading()
        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
        AndroidNetworking.get("https://api-mobile.fleet.example/api/destroy_alert")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", session.token)
                .addQueryParameter("alert_id", idAlert.toString())
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        hideLoading()
                        Log.d("command", response.toString())
                        if (response != null) {

                            if (response.has("error")) {
                                val pDialog = SweetAlertDialog(this@SettingDeviceActivity, SweetAlertDialog.WARNING_TYPE)
                                pDialog.titleText = "Oops..."
                                pDialog.contentText = response.getString("error")
                                pDialog.show()
                            } else {
                                val pDialog = SweetAlertDialog(this@SettingDeviceActivity, SweetAlertDialog.SUCCESS_TYPE)
                                pDialog.titleText = "Berhasil..."
                                pDialog.contentText = "Menonaktifkan alert"
                                pDialog.show()
                            }
                        }
                    }

                    override fun onError(anError: ANError?) {
                        hideLoading()
                        Toast.makeText(
                                this@SettingDeviceActivity,
                                "Error occurred: \n${anError?.message} \n ${anError?.errorDetail}",
                                Toast.LENGTH_LONG
                        ).show()
                    }
                })
    }

    /**
     * Sends status "add" or "rem" with this device's id and the alert id. The reply decides which
     * dialog appears, and message only shapes its text.
     */
    private fun editAlert(idAlert: Int, status: String, message: String) {
        showLoading()
        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
        AndroidNetworking.post("https://api-mobile.fleet.example/api/edit_alert_mobile")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", session.token)
                .addBodyParameter("status", status)
                .addBodyParameter("device_id", deviceId.toString())
                .addBodyParameter("id", idAlert.toString())
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        hideLoading()
                        Log.d("command", response.toString())
                        if (response != null) {

                            if (response.has("error")) {
                                val pDialog = SweetAlertDialog(this@SettingDeviceActivity, SweetAlertDialog.WARNING_TYPE)
                                pDialog.titleText = "Oops..."
                                pDialog.contentText = response.getString("error")
                                pDialog.show()
                            } else {
                                // Any status other than "add" is reported as a removal.
                                if (status == "add") {
                                    val pDialog = SweetAlertDialog(this@SettingDeviceActivity, SweetAlertDialog.SUCCESS_TYPE)
                                    pDialog.titleText = "Berhasil..."
                                    pDialog.contentText = "Membuat alert "+message
                                    pDialog.show()
                                } else {
                                    val pDialog = SweetAlertDialog(this@SettingDeviceActivity, SweetAlertDialog.SUCCESS_TYPE)
                                    pDialog.titleText = "Berhasil..."
                                    pDialog.contentText = "Menghapus alert "+message
                                    pDialog.show()
                                }
                            }
                            // Refreshes only for a non-null reply, with or without an error. The
                            // refresh can check switches but never unchecks one, so a switch the
                            // user turned off stays as the tap left it.
                            getOverSpeed()
                        }
                    }

                    override fun onError(anError: ANError?) {
                        hideLoading()
                        Toast.makeText(
                                this@SettingDeviceActivity,
                                "Error occurred: \n${anError?.message} \n ${anError?.errorDetail}",
                                Toast.LENGTH_LONG
                        ).show()
                    }
                })
    }

    /**
     * Reads every alert and updates the flags, ids and switch states from them. It only ever sets
     * flags to true and switches to checked, never the reverse. A null reply throws at the !!.
     */
    private fun getOverSpeed() {
        showLoading()
        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
        AndroidNetworking.get("https://api-mobile.fleet.example/api/get_alerts")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", session.token)
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        hideLoading()
                        val status = response!!.getInt("status")
                        // The alerts sit under items.alerts. A missing key throws before any alert
                        // is read.
                        val itemsPaginate = response.getJSONObject("items")
                        Log.d("alert", itemsPaginate.toString())
                        val array = itemsPaginate.getJSONArray("alerts")
                        for (i in 0 until array.length()) {
                            val type = array.getJSONObject(i).getString("type")
                            // When the list holds more than one overspeed alert, the last one sets
                            // idAlert, and any of them that lists this device checks the switch.
                            if (type == "overspeed") {
                                Log.d("setting-type", type)
                                alertName = array.getJSONObject(i).getString("name")
                                alertType = array.getJSONObject(i).getString("type")
                                val devices = array.getJSONObject(i).getString("devices")
                                devicesSpeedList = array.getJSONObject(i).getString("devices")
                                Log.d("setting-device", devices)
                                // The brackets are stripped and the text is split on commas, so
                                // "[4,12]" gives "4" and "12". An empty list "[]" splits into one
                                // empty string, which matches no device id.
                                overspeedDeviceIds = devices.removeSurrounding("[", "]").split(",")
                                Log.d("setting-device", overspeedDeviceIds.toString())
                                alreadyOverspeed = true
                                val deviceSpeed = devices.map { it.toInt() }
                                // Taken from the same alert whose devices were just split, so
                                // idAlert and the switch state refer to one alert.
                                idAlert = array.getJSONObject(i).getInt("id")
                                // Compares whole ids against the split list, so device 3 does not
                                // match a list holding 13 or 31.
                                if (overspeedDeviceIds.contains(deviceId.toString())) {
                                    val sw = findViewById<Switch>(R.id.swOverspeed)
                                    sw.isChecked = true
                                }
                            }
                            // One custom alert can match several of the checks below when its
                            // events_custom list holds more than one of the numbers.
                            if(type == "custom"){
                                // Both texts are split like the overspeed list, so the checks
                                // below compare whole numbers: 17 is not 7, and 13 is not 3.
                                val devices = array.getJSONObject(i).getString("devices").removeSurrounding("[", "]").split(",")
                                val eventCustom = array.getJSONObject(i).getString("events_custom").removeSurrounding("[", "]").split(",")
                                // Each number sets its flag and id from this alert even when the
                                // alert does not list this device. The switch is checked only when
                                // it does.
                                if(eventCustom.contains("7")){
                                    alreadyEngineOn = true
                                    idAlertEngineOn = array.getJSONObject(i).getInt("id")
                                    if(devices.contains(deviceId.toString())){
                                        val sw = findViewById<Switch>(R.id.swEngineOnAlert)
                                        sw.isChecked = true
                                    }
                                }

                                if(eventCustom.contains("8")){
                                    alreadyEngineOff = true
                                    idAlertEngineOff = array.getJSONObject(i).getInt("id")
                                    if(devices.contains(deviceId.toString())){
                                        val sw = findViewById<Switch>(R.id.swEngineOffAlert)
                                        sw.isChecked = true
                                    }
                                }

                                if(eventCustom.contains("5")){
                                    alreadyExtPowerOn = true
                                    idAlertExtPowerOn = array.getJSONObject(i).getInt("id")
                                    if(devices.contains(deviceId.toString())){
                                        val sw = findViewById<Switch>(R.id.swExtPowerRestore)
                                        sw.isChecked = true
                                    }
                                }

                                if(eventCustom.contains("6")){
                                    alreadyExtPowerOff = true
                                    idAlertExtPowerOff = array.getJSONObject(i).getInt("id")
                                    if(devices.contains(deviceId.toString())){
                                        val sw = findViewById<Switch>(R.id.swExtPowerCut)
                                        sw.isChecked = true
                                    }
                                }
                            }
                        }
                    }

                    override fun onError(anError: ANError?) {
                        hideLoading()
                        Toast.makeText(
                                this@SettingDeviceActivity,
                                "Error occurred: \n${anError?.message} \n ${anError?.errorDetail}",
                                Toast.LENGTH_LONG
                        ).show()
                    }
                })
    }

    /**
     * Refreshes the switch states every time the screen comes to the foreground, including right
     * after onCreate.
     */
    override fun onResume() {
        super.onResume()
        getOverSpeed()
    }

    /**
     * No count of pending requests is kept. With several requests in flight, the first reply to
     * call hideLoading starts hiding the overlay while the others are still running.
     */
    private fun showLoading() {
        animateView(findViewById(R.id.progress_overlay), View.VISIBLE)
    }

    private fun hideLoading() {
        animateView(findViewById(R.id.progress_overlay), View.GONE)
    }

    /**
     * Fades view to alpha 0.4 over 200 ms and applies toVisibility when the fade ends. A show
     * restarts from alpha 0, so the view fades in from clear to 0.4. A hide starts from the
     * current alpha, which is 0.4 after a finished show, so the alpha stays at 0.4 and the view
     * simply disappears after 200 ms.
     */
    private fun animateView(view: View, toVisibility: Int) {
        if (toVisibility == View.VISIBLE) {
            view.alpha = 0F
        }
        // The view stays visible during either fade so the animation can be seen. The final
        // visibility waits for the end listener.
        view.visibility = View.VISIBLE
        view.animate().setDuration(200).alpha(0.4F).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.visibility = toVisibility
            }
        })
    }
}
