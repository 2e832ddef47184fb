/*
 * Shows one tracking device's details from a remote fleet API and lets the user edit them through
 * overlay popups. onCreate reads the device id, status and speed from the launching intent, wires
 * the click handlers, and starts two requests: the protocol list that fills the GPS type dropdown,
 * and the device record that fills every text view and edit field. Saving the device form or the
 * IMEI popup posts all device fields at once, and saving the odometer adds or updates an odometer
 * sensor. Both save paths reload the device record after a successful save, and all requests show
 * and hide one shared loading overlay.
 */
package net.milafen.view.ui.device.detail

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cn.pedant.SweetAlert.SweetAlertDialog

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.appbar.MaterialToolbar
import com.koushikdutta.ion.Ion

import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_device_more_detail.*

import net.milafen.R
import net.milafen.helper.SessionManager

import okhttp3.OkHttpClient

import org.json.JSONException
import org.json.JSONObject

class DeviceMoreDetailActivity : AppCompatActivity() {

    /**
     * Supplies the token sent as user_api_hash on every request in this class.
     */
    private lateinit var session: SessionManager

    /**
     * Set once in onCreate from the intent and read by every request that targets the device.
     */
    private var deviceId: Int = 0
    /**
     * Formatted odometer for display, such as "12.345 Km". It stays "-" until a device response
     * contains an odometer sensor.
     */
    private var odometer: String = "-"
    /**
     * Raw odometer_value string from the server, used to prefill the odometer edit field.
     */
    private var odometerText: String = "-"
    /**
     * Set only inside getDevice's response handler, so it is unset until the first device response
     * arrives.
     */
    private lateinit var newDate: String
    /**
     * Status passed by the launching screen. It is mapped to the Online/Offline label in getDevice
     * and never refreshed from the server.
     */
    private lateinit var statusObj: String
    /**
     * Speed passed by the launching screen. It is shown as is, while the engine status uses the
     * server's own speed.
     */
    private lateinit var speedObj: String
    /**
     * "ON" or "OFF", derived in getDevice from the server speed and the ignition flag.
     */
    private lateinit var engineStatus: String
    private var updateState: String = "-"
    /**
     * "0" means no odometer sensor is known yet, so goUpdateOdometer calls add_sensor. Any other
     * value is a sensor id, set by getDevice, and selects update_sensor.
     */
    private var odometerId: String = "0"
    /**
     * Backing list of the protocol dropdown adapter. ArrayAdapter.add appends to this same list.
     */
    private val protocols = ArrayList<String>()
    private lateinit var adapterProtocol: ArrayAdapter<String>

    /**
     * Handlers are only registered here, and the visible data arrives later from the asynchronous
     * getProtocol and getDevice responses.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_more_detail)
        session = SessionManager(this)
        // If the intent carries no extras bundle, this throws and the activity fails to start. If
        // the bundle exists but lacks the key, getInt returns 0.
        deviceId = intent.extras?.getInt("device_id") ?: throw NullPointerException()
        statusObj = intent.extras?.getString("status") ?: ""
        speedObj = intent.extras?.getString("speed") ?: ""

        val toolbar = findViewById<View>(R.id.toolbar) as MaterialToolbar
        toolbar.setTitle(resources.getString(R.string.device_detail))
        // "no" asks for the protocol list without filling the port field. The response handler
        // adds names to adapterProtocol, which is assigned further down in this method.
        getProtocol("no")
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        getDevice(deviceId)
        // The odometer row opens its own popup, while the name, model, SIM card and plate number
        // rows all open one shared update form.
        layout_odometer.setOnClickListener {
            screen_popup_odometer.visibility = View.VISIBLE
        }
        layout_name.setOnClickListener {
            screen_popup_update_device.visibility = View.VISIBLE
        }
        layout_model.setOnClickListener {
            screen_popup_update_device.visibility = View.VISIBLE
        }
        layout_simcard.setOnClickListener {
            screen_popup_update_device.visibility = View.VISIBLE
        }
        layout_platenumber.setOnClickListener {
            screen_popup_update_device.visibility = View.VISIBLE
        }
        // Tapping the dimmed background of the odometer or IMEI popup closes it without saving.
        screen_popup_odometer.setOnClickListener {
            screen_popup_odometer.visibility = View.GONE
        }
        layout_imei.setOnClickListener {
            screen_popup_imei.visibility = View.VISIBLE
        }
        screen_popup_imei.setOnClickListener {
            screen_popup_imei.visibility = View.GONE
        }
        btnSubmitOdometer.setOnClickListener {
            // An empty value only shows a field error and keeps the popup open, so no request is
            // sent.
            if(etOdometer.text.isEmpty()) {
                etOdometer.error = "Mohon isi data odometer"
            }else {
                screen_popup_odometer.visibility = View.GONE
                hideKeyboard()
                goUpdateOdometer()
            }
        }
        btnSubmitImei.setOnClickListener {
            if(etImeiUpdate.text.isEmpty()) {
                etImeiUpdate.error = "Mohon isi data Imei"
            }else {
                screen_popup_imei.visibility = View.GONE
                hideKeyboard()
                // IMEI changes go through the full device update, which also sends the current
                // name, model, SIM and plate fields.
                goUpdateDevice()
            }
        }
        // This form has no field check, so empty fields are posted as empty strings.
        btnUpdateDevice.setOnClickListener {
            screen_popup_update_device.visibility = View.GONE
            hideKeyboard()
            goUpdateDevice()
        }
        adapterProtocol = ArrayAdapter(this, android.R.layout.simple_list_item_1, protocols)
        etGpsType.setAdapter(adapterProtocol)
        // Picking a protocol asks the server again with that name, so the response can also fill
        // the port field.
        etGpsType.setOnItemClickListener { adapterView, view, position, id ->
            val selectedName: String = adapterProtocol.getItem(position).toString()
            getProtocol(selectedName)
        }
    }

    /**
     * Posts the protocol name and adds each returned protocol name to the dropdown. For a real
     * name, the port field is also set.
     */
    private fun getProtocol(namePro: String) {
        // Each request in this class builds its own client with a 30 second connect timeout and
        // 120 second read and write timeouts.
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        AndroidNetworking.post("https://api.fleet-portal.example/api/get_device_protocol")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.getToken())
            .addBodyParameter("name", namePro)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    val protocolArray = response!!.getJSONArray("protocols")
                    val protocolLen = protocolArray.length()
                    // Each protocol object supplies a "name" for the dropdown and, when a name was
                    // given, a "port".
                    for (v in 0 until protocolLen) {
                        adapterProtocol.add(protocolArray.getJSONObject(v)["name"].toString())
                        // The port is rewritten on every pass, so with several returned protocols
                        // the last one's port stays in the field.
                        if(namePro != "no") {
                            etPort.setText(protocolArray.getJSONObject(v)["port"].toString())
                        }
                    }
                }
                override fun onError(anError: ANError?) {
                    Toast.makeText(this@DeviceMoreDetailActivity,
                        "Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail,
                        Toast.LENGTH_LONG).show()
                }
            })
    }

    private fun goUpdateImei() {

    }


    /**
     * Posts every editable device field from the edit texts, together with fixed tracking
     * settings. On success it reloads the device so the text views match the saved values.
     */
    private fun goUpdateDevice() {
        showLoading()
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        AndroidNetworking.post("https://api.fleet-portal.example/api/edit_device")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.getToken())
            .addBodyParameter("id", deviceId.toString())
            .addBodyParameter("name", etName.text.toString())
            .addBodyParameter("imei", etImeiUpdate.text.toString())
            .addBodyParameter("device_model", etGpsType.text.toString())
            .addBodyParameter("sim_number", etSimCard.text.toString())
            .addBodyParameter("plate_number", etPlateNumber.text.toString())
            .addBodyParameter("fuel_measurement_id", "1")
            .addBodyParameter("tail_length", "5")
            .addBodyParameter("min_moving_speed", "6")
            .addBodyParameter("min_fuel_fillings", "10")
            .addBodyParameter("min_fuel_thefts", "10")
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    // The overlay is hidden first, so a null response ends the call with no dialog
                    // at all.
                    hideLoading()
                    Log.d("command", response.toString())
                    if (response != null) {
                        // A 2xx reply can still report failure through an "error" key. Its
                        // "errors" text is preferred, with "error" as the fallback content.
                        if (response.has("error")) {
                            SweetAlertDialog(
                                this@DeviceMoreDetailActivity,
                                SweetAlertDialog.WARNING_TYPE
                            )
                                .setTitleText("Oops...")
                                .setContentText(response.optString("errors", response.getString("error")))
                                .show()
                        } else {
                            SweetAlertDialog(
                                this@DeviceMoreDetailActivity,
                                SweetAlertDialog.SUCCESS_TYPE
                            )
                                .setTitleText("Well Done...")
                                .setContentText(
                                    "Data GPS Tracker berhasil dirubah"
                                )
                                .show()
                            // Reloads the record so the displayed values and odometerId reflect
                            // the server after the edit.
                            getDevice(deviceId)
                        }
                    }
                }
                override fun onError(anError: ANError?) {
                    hideLoading()
                    Log.d("login-detail", anError!!.errorDetail)
                    Log.d("login-body", anError.errorBody.orEmpty())
                    Log.d("login-code", "${anError.errorCode}")
                    val strJson = anError.errorBody
                    try {
                        val obj = JSONObject(strJson ?: "")
                        val messageError = obj.getString("errors")
                        var message: String = messageError
                        // Three known server messages are replaced by Indonesian text. Any other
                        // "errors" text is shown as the server sent it. A body that is missing
                        // or not JSON with an "errors" field gets the toast of the other calls.
                        if (messageError.contains("IMEI has already")) {
                            message = "Register Gagal. IMEI GPS yang anda masukkan telah terdaftar"
                        }else if (messageError.contains("SIM number has already")) {
                            message = "Register Gagal. Nomor simcard yang anda masukkan telah terdaftar"
                        }else if (messageError.contains("Your devices limit is reached")) {
                            message = "Batas input device di akun anda tercapai. Silahkan hubungi Admin atau Reseller kami."
                        }
                        SweetAlertDialog(this@DeviceMoreDetailActivity, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Oops...")
                            .setContentText(message)
                            .setConfirmText("OK")
                            .show()
                    } catch (e: JSONException) {
                        Toast.makeText(this@DeviceMoreDetailActivity,
                            "Error occurred: \n" + anError.message + " \n " + anError.errorDetail,
                            Toast.LENGTH_LONG).show()
                    }
                }
            })
    }

    /**
     * Saves the odometer as a virtual odometer sensor in km. It creates the sensor when none is
     * known and updates the known sensor otherwise.
     */
    private fun goUpdateOdometer() {
        showLoading()
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        // Example: with no odometer sensor in the last device response, odometerId is "0" and
        // add_sensor is called. After a response with an odometer sensor of id 12, update_sensor
        // is called with sensor_id 12.
        val url = if(odometerId == "0") {
            "https://api.fleet-portal.example/api/add_sensor"
        }else {
            "https://api.fleet-portal.example/api/update_sensor"
        }
        AndroidNetworking.post(url)
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.getToken())
            .addQueryParameter("device_id", deviceId.toString())
            .addQueryParameter("sensor_id", odometerId)
            .addBodyParameter("device_id", deviceId.toString())
            .addBodyParameter("sensor_type", "odometer")
            .addBodyParameter("sensor_name", "Odometer")
            .addBodyParameter("unit_of_measurement", "Km")
            .addBodyParameter("odometer_value_by", "virtual_odometer")
            .addBodyParameter("odometer_value", etOdometer.text.toString())
            .addBodyParameter("odometer_value_unit", "km")
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                // Any successful HTTP reply counts as saved, and the response content is only
                // logged. The reload then picks up a new sensor's id in odometerId.
                override fun onResponse(response: JSONObject?) {
                    hideLoading()
                    Log.d("command", response.toString())
                    SweetAlertDialog(this@DeviceMoreDetailActivity, SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Well done...")
                        .setContentText("Berhasil merubah data odometer")
                        .setConfirmText("OK")
                        .show()
                    getDevice(deviceId)
                }
                // Unlike goUpdateDevice, the server's "errors" text is shown without replacement.
                override fun onError(anError: ANError?) {
                    hideLoading()
                    val body = anError!!.errorBody
                    try {
                        val obj = JSONObject(body ?: "")
                        val messageError = obj.getString("errors")
                        SweetAlertDialog(this@DeviceMoreDetailActivity, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Oops...")
                            .setContentText(messageError)
                            .setConfirmText("OK")
                            .show()
                    } catch (e: JSONException) {
                        Toast.makeText(this@DeviceMoreDetailActivity,
                            "Error occurred: \n" + anError.message + " \n " + anError.errorDetail,
                            Toast.LENGTH_LONG).show()
                    }
                }
            })
    }

    /**
     * Fetches one device record and writes it into both the read-only text views and the edit
     * fields. It also updates odometer, odometerText, odometerId, engineStatus and newDate on the
     * way.
     */
    private fun getDevice(deviceId: Int) {
        showLoading()
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        AndroidNetworking.get("https://api.fleet-portal.example/api/get_device_by_id")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.getToken())
            .addQueryParameter("device_id", deviceId.toString())
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    hideLoading()
                    Log.d("device", response.toString())
                    // A reply without an "id" only hides the loading overlay and leaves the screen
                    // unchanged.
                    if (response?.has("id") == true) {
                        val iconObj = response.getJSONObject("icon")
                        val deviceModel = response.getString("device_model")
                        val deviceSim = response.getString("sim_number")
                        val deviceExp = response.getString("expiration_date")
                        val plateNumber = response.getString("plate_number")
                        val installationDate = response.getString("installation_date")
                        val createdAt = response.getString("created_at")
                        val connectedAt = response.getString("created_at")
                        val traccarObj = response.getJSONObject("traccar")
                        val sensorObj = response.getJSONArray("sensors")
                        val sensorLen = sensorObj.length()
                        // Only sensors of type "odometer" change the odometer fields. With more
                        // than one odometer sensor, the last one in the array wins.
                        for (y in 0 until sensorLen) {
                            val sensorType = sensorObj.getJSONObject(y).getString("type")
                            if (sensorType == "odometer") {
                                // A non-numeric odometer_value becomes 0.0, so the display shows
                                // "0" followed by the unit, while the edit field still gets the
                                // raw text.
                                val odmValue = try {
                                    sensorObj.getJSONObject(y).getString("odometer_value")
                                        .toDouble()
                                } catch (ex: NumberFormatException) {
                                    0.0
                                }
                                // toInt drops the fraction, and the German number format groups
                                // thousands with dots. For example, "12345.6" becomes 12345, which
                                // formats as "12.345", and then the unit is appended.
                                val odometerResult: Int = odmValue.toInt()
                                odometer = NumberFormat.getNumberInstance(Locale.GERMAN)
                                    .format(odometerResult) + " " + sensorObj.getJSONObject(
                                    y
                                ).getString("unit_of_measurement")
                                odometerText =
                                    sensorObj.getJSONObject(y).getString("odometer_value")
                            }
                            // A later sensor of another type keeps the odometer's id.
                            odometerId =
                                if (sensorType == "odometer") sensorObj.getJSONObject(y)
                                    .getInt("id").toString() else odometerId
                        }
                        // TRACCAR
                        val deviceTime = traccarObj.getString("device_time")
                        val serverTime = traccarObj.getString("server_time")
                        val speedTxt = traccarObj.getString("speed")
                        val powerTxt = traccarObj.getString("power")
                        val protocol = traccarObj.getString("protocol")
                        val latitude = traccarObj.getString("lastValidLatitude")
                        val longitude = traccarObj.getString("lastValidLongitude")
                        val updateTime = traccarObj.getString("time")
                        val other = traccarObj.getString("other")
                        val imei = response.getString("imei")
                        val nameObj = response.getString("name")
                        val url = "https://fleet-portal.example/" + iconObj.getString("path")
                        // Loaded in the background; a failed load leaves the icon as it was.
                        Ion.with(this@DeviceMoreDetailActivity)
                            .load(url)
                            .asBitmap().setCallback { e, bitmap ->
                                if (bitmap != null) tvIcon.setBackground(BitmapDrawable(resources, bitmap))
                            }
                        // Takes the text between the first <ignition> and the following
                        // </ignition> in "other". For example, "<ignition>true</ignition>" gives
                        // "true", and no tag gives "-".
                        val engineData = if (other.contains("<ignition>")) {
                            val target = "<ignition>"
                            val tmp = other.substringAfter(target)
                            tmp.substringBefore("</ignition>")
                        } else {
                            "-"
                        }
                        val speedValue = speedTxt.toDoubleOrNull()
                        val speedInt = speedTxt.toIntOrNull()
                        val speedResult = speedValue ?: 0.0
                        // Non-numeric speed counts as 0.0. So speed "12.5" gives ON, and speed "3"
                        // gives ON only if ignition is "true".
                        engineStatus = if (speedResult > 10 || engineData == "true") {

                            "ON"
                        } else {
                            "OFF"
                        }
                        // Both formats use the device's default locale and time zone, so parsing
                        // and formatting match and only the hour shift changes the value.
                        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        try {
                            val date: Date = format.parse(createdAt)
                            val cal: Calendar = Calendar.getInstance()
                            cal.time = date
                            // Shifts created_at back by 7 hours. For example, 08:30:00 becomes
                            // 01:30:00, and 05:00:00 becomes 22:00:00 of the previous day, because
                            // Calendar rolls the date.
                            cal.add(Calendar.HOUR_OF_DAY, -7)
                            val outFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            newDate = outFormat.format(cal.time)
                        } catch (e: ParseException) {
                            e.printStackTrace()
                            newDate = createdAt
                        }
                        tvImei.setText(imei)
                        etImeiUpdate.setText(imei)
                        tvName.text = nameObj
                        etName.setText(nameObj)
                        tvActiveTime.text = newDate
                        tvExpireDate.text = deviceExp
                        tvSimcard.text = deviceSim
                        etSimCard.setText(deviceSim)
                        tvOdometer.text = odometer
                        etOdometer.setText(odometerText)
                        // An empty device_model falls back to the protocol reported in the traccar
                        // object, in both the label and the dropdown field.
                        if (deviceModel.length == 0) {
                            tvModel.text = protocol
                            etGpsType.setText(protocol)
                        } else {
                            tvModel.text = deviceModel
                            etGpsType.setText(deviceModel)
                        }
                        tvCoordinate.text = "$latitude,$longitude"
                        tvEngineStatus.setText(engineStatus)
                        tvLatestUpdate.text = updateTime
                        tvGpsTime.text = deviceTime
                        tvPlateNumber.text = plateNumber
                        etPlateNumber.setText(plateNumber)
                        // Speed comes from the intent extra, so it does not change when the record
                        // is reloaded.
                        tvSpeed.text = "$speedObj Km/jam"
                        // Only "offline" maps to Offline. Every other value, including the empty
                        // default, shows Online.
                        val status = if (statusObj == "act") {
                            "Online"
                        } else if (statusObj == "online") {
                            "Online"
                        } else if (statusObj == "offline") {
                            "Offline"
                        } else {
                            "Online"
                        }
                        tvStatus.text = status
                        // Replaces the generic title set in onCreate with the device name.
                        val toolbar = findViewById<View>(R.id.toolbar) as MaterialToolbar
                        toolbar.setTitle(response.getString("name"))
                    }
                }

                // Any transport or HTTP error shows a toast with the library's message and detail,
                // and the screen keeps its previous values.
                override fun onError(anError: ANError?) {
                    hideLoading()
                    Toast.makeText(
                        this@DeviceMoreDetailActivity,
                        "Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail,
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * The toolbar's up arrow behaves like the back button.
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
     * If no view has focus, currentFocus is null and the resulting exception is swallowed, so
     * nothing happens.
     */
    private fun hideKeyboard() {
        try {
            val inputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(
                currentFocus!!.windowToken, 0
            )
        } catch (e: Exception) {
        }
    }

    private fun showLoading() {
        progress_overlay.apply {
            animateView(this, View.VISIBLE)
        }
    }

    private fun hideLoading() {
        progress_overlay.apply {
            animateView(this, View.GONE)
        }
    }

    /**
     * Fades the overlay to 40% opacity over 200 ms, then applies the requested visibility when the
     * animation ends.
     */
    private fun animateView(view: View, toVisibility: Int) {
        // Showing starts from fully transparent so the overlay fades in. Hiding starts from the
        // current alpha.
        if (toVisibility == View.VISIBLE) {
            view.alpha = 0.0f
        }
        // The view stays visible while it animates, even when hiding. It becomes GONE only in
        // onAnimationEnd.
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
