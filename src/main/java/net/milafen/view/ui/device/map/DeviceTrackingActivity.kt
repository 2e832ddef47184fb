/*
 * Shows one tracked device on a Google map and refreshes it from the tracking server while the
 * screen is in front. onCreate takes the device id from the first "|"-separated field of the
 * "device_id" extra and asks for the map. onMapReady stores mMap and starts two requests:
 * getDevice adds the device marker and centres the camera, and getPoi adds the user's
 * point-of-interest markers. From onResume, updateTextTask calls getDeviceSync every 9 s; each
 * call re-reads the same device, moves the existing marker, rewrites its snippet, restarts the
 * toolbar countdown and draws the recent route while the speed is above 10. Both device handlers
 * fill the shared display fields (battery, satellite, engineStatus, statusObj, odometer and
 * others) and pack them into a "_"-joined snippet for CustomInfoWindowFullAdapter. The handlers
 * that take a View switch map type, traffic, POIs, info size and zoom, or open other screens and
 * apps.
 */
package net.milafen.view.ui.device.map

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.appbar.MaterialToolbar
import com.koushikdutta.ion.Ion
import java.io.IOException
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_device_tracking.*
import net.milafen.R
import net.milafen.adapter.CustomInfoWindowFullAdapter
import net.milafen.helper.GPSTracker
import net.milafen.helper.SessionManager
import net.milafen.view.ui.device.cmd.CommandListActivity
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements OnMapReadyCallback so that onMapReady receives the map requested by getMapAsync in
 * onCreate; everything drawn on the map waits for that call.
 */
class DeviceTrackingActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Starts as the fixed default icon URL set in onCreate. Each device response overwrites it
     * with the server's icon path, and playback passes it on as "device_icon".
     */
    private lateinit var iconUrl: String
    /**
     * The "device_id" extra split on "|". Only index 0 is read, and it must parse as an Int, since
     * toInt throws for anything else, including the "" used when the extra is absent.
     */
    private lateinit var extraFields: List<String>
    /**
     * Holds "ON", "OFF" or "-", as set by the speed and ignition rules in getDevice and
     * getDeviceSync; it goes into the marker snippet.
     */
    private lateinit var engineStatus: String
    /**
     * Movement text, either "Berjalan <speed> kph", "Berhenti" or "Not connected". The value "Not
     * connected" makes the device handlers call showWarning.
     */
    private lateinit var statusObj: String
    /**
     * "External power ON" only when the <charge> tag of traccar.other holds exactly "true"; any
     * other value, or no tag, gives "External power OFF".
     */
    private lateinit var accu: String
    /**
     * Bound to the main looper, so updateTextTask and the fetches it starts run on the UI thread.
     * It is assigned in onCreate before onResume posts to it.
     */
    lateinit var mainHandler: Handler
    /**
     * Assigned only in onMapReady. getDeviceSync checks isInitialized before using it, but the
     * toggle and zoom handlers use it directly, so they need the map to be ready.
     */
    private lateinit var mMap: GoogleMap
    private lateinit var satellite: String
    private lateinit var session: SessionManager
    lateinit var markerPoi: Marker
    /**
     * Written by getDifDate as the whole seconds and minutes between a parsed time and now.
     */
    private var seconds = 0L
    private var minutes = 0L
    private var deviceId: Int = 0
    /**
     * Recent positions from traccar.latest_positions, split on ";" with each entry expected as
     * "lat/lng". Only getDeviceSync fills it, and it does so before it calls actionRoute.
     */
    private lateinit var listRoute: Array<String>
    /**
     * The first address line of the last geocoder result; it is set on the UI thread just before
     * tvAddress shows it.
     */
    private lateinit var nameLocation: String
    /**
     * Device position from the last successful getDeviceSync response, or 0.0 when that response
     * had no valid coordinates. getDevice uses locals, so these stay 0.0 until a sync after
     * onMapReady has answered; goPanorama and goDirect read them.
     */
    var lastLat = 0.0
    var lastLng = 0.0
    /**
     * Assigned only in getDevice's response, so playback's "device_name" extra exists only after
     * the first load has answered. getDeviceSync uses a local of the same name.
     */
    private lateinit var deviceName: String
    /**
     * The device marker, added once per getDevice response. getDeviceSync, showWarning and
     * loadMarkerIcon touch it only after checking isInitialized.
     */
    lateinit var marker: Marker
    /**
     * Recreated by every countTimer call; the previous countdown is cancelled first, so only one
     * updates toolbar_timer.
     */
    private lateinit var timer: CountDownTimer
    /**
     * These four sensor texts start as "-" and keep their last value across responses. They change
     * only when a sensor of the matching type is present, so a sensor that drops out of the list
     * leaves its old text.
     */
    private var odometer = "-"
    private var temperature = "-"
    private var fuelTank = "-"
    private var battery = "-"
    private lateinit var bitmapIcon: Bitmap
    private var locationManager: LocationManager? = null
    /**
     * Traffic layer flag flipped by toggleTraffic; it starts false, matching the map's default of
     * no traffic layer.
     */
    private var mapTraffic: Boolean = false
    /**
     * Either "normal" or "hybrid"; toggleMapType flips between exactly these two.
     */
    private var mapType: String = "normal"
    /**
     * Read from the "PREFERENCE" file with default false. While it is true, getDevice shows the
     * loading overlay before its request and hides it on either answer.
     */
    private var isFirstRun: Boolean = true
    /**
     * Passed to every CustomInfoWindowFullAdapter built for the device marker; toggleInfo flips it
     * and syncs at once so the new adapter applies.
     */
    private var isFull: Boolean = true
    /**
     * Starts true because onMapReady always loads POIs; togglePoi keeps it in step with whether
     * POI markers are on the map.
     */
    private var isPoi: Boolean = true
    /**
     * Decides whether getDeviceSync recentres the camera; see the camera listener set in
     * onMapReady.
     */
    private var isMoveCam: Boolean = true
    /**
     * The route line last drawn by actionRoute, removed before the next one is added so only one
     * route shows at a time.
     */
    private lateinit var poly: Polyline

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_tracking)
        // The layout must hold a SupportMapFragment with id map; otherwise the cast throws.
        val mapFragment =
                supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        session = SessionManager(this)
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager?
        val deviceExtra =
                intent.extras?.getString("device_id") ?: ""

        // Example: an extra "42|Truck" splits into ["42", "Truck"], so deviceId becomes 42.
        extraFields = deviceExtra.split("|")
        deviceId = extraFields[0].toInt()
        toolbar.title = resources.getString(R.string.tracking_device)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        iconUrl = "https://gps-portal.example/images/device_icons/rotating/2.png"

        // Only fetched here (nothing reads it), so nothing waits for it.
        Ion.with(this)
                .load(iconUrl)
                .asBitmap()
        // Only the "isFirstRun" key of this file is read, and only here, so its value is fixed for
        // the life of the activity.
        val pref = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
        isFirstRun = pref.getBoolean("isFirstRun", false)

        // mainHandler must be assigned here in onCreate, because onResume, which runs after
        // onCreate, posts to it at once. The device and its POIs are asked for in onMapReady.
        mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * All POI markers on the map. getPoi adds to it, removeMarkerPoi removes the markers and
     * empties it, and the icon callbacks in getPoi check membership so that a marker taken off in
     * the meantime is not redrawn.
     */
    var mMarkerPois: ArrayList<Marker> = ArrayList<Marker>()

    /**
     * Fetches the user's map icons and adds one marker per icon. Each marker's image is the
     * custom_marker layout with the POI's name, rendered to a bitmap, and is redrawn once its icon
     * image arrives. It adds without clearing, so togglePoi calls it only after removeMarkerPoi
     * has emptied the list.
     */
    private fun getPoi() {
        // A new OkHttp client is built per request, with a 30 s connect timeout and 120 s read and
        // write timeouts; every request in this activity uses the same settings.
        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
        // GET with the session token as user_api_hash. The response must carry status "1" and
        // items.mapIcons, and any other status draws nothing.
        AndroidNetworking.get("https://api.gps-portal.example/api/get_user_map_icons")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", session.getToken())
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        Log.d("poi", response.toString())
                        if (response!!.getString("status") == "1") {
                            val items = response.getJSONObject("items")
                            val mapIcons = items.getJSONArray("mapIcons")
                            for (x in 0 until mapIcons.length()) {
                                val poiIconUrl =
                                        mapIcons.getJSONObject(x).getJSONObject("map_icon").getString("url")
                                var coordinates =
                                        mapIcons.getJSONObject(x).get("coordinates").toString()
                                var jo = JSONObject(coordinates)
                                var lat = jo.getString("lat").toDouble()
                                var lng = jo.getString("lng").toDouble()
                                var posName = mapIcons.getJSONObject(x).get("name").toString()
                                var posDesc =
                                        mapIcons.getJSONObject(x).get("description").toString()
                                val latLng = LatLng(lat, lng)
                                // Each POI gets its own inflated view, because the icon callback
                                // below fills that same view later and re-renders it for its
                                // marker.
                                val mInflater = LayoutInflater.from(this@DeviceTrackingActivity)
                                val mCustomMarkerView = mInflater.inflate(
                                        R.layout.custom_marker,
                                        null,
                                        false
                                )
                                val mTxTitle =
                                        mCustomMarkerView.findViewById<TextView>(R.id.marker_name)
                                mTxTitle.text = posName
                                val iconImage = mCustomMarkerView.findViewById<ImageView>(R.id.icon)

                                // The snippet starts with "poi_", then the name and description,
                                // then fixed words in the slots where device markers carry live
                                // values. Example: name "Depot" and description "Gate" give
                                // "poi_Depot_Gate_battery_satellite_speed_accu_engineStatus_statusObj".
                                var markerPoi = MarkerOptions()
                                markerPoi.position(latLng)
                                        .snippet(
                                                "poi_" + posName + "_" + posDesc + "_" +
                                                        "battery" + "_" + "satellite" + "_" + "speed" + "_" + "accu" + "_" + "engineStatus" + "_" + "statusObj"
                                        )
                                        .title(posName)
                                        .icon(
                                                BitmapDescriptorFactory.fromBitmap(
                                                        createDrawableFromView(
                                                                mCustomMarkerView
                                                        )
                                                )
                                        )
                                val mMarkerPoi = mMap.addMarker(markerPoi)
                                mMarkerPois.add(mMarkerPoi)
                                // The icon is drawn into the marker once it has loaded. A failed
                                // load, or a marker taken off meanwhile, leaves the marker as it is.
                                Ion.with(this@DeviceTrackingActivity)
                                        .load(poiIconUrl)
                                        .asBitmap()
                                        .setCallback { e, loaded ->
                                            if (loaded == null || !mMarkerPois.contains(mMarkerPoi)) {
                                                return@setCallback
                                            }
                                            // Scales the downloaded image to twice its size with
                                            // filtering; for example, a 24x24 image becomes 48x48.
                                            val scaledIcon = Bitmap.createScaledBitmap(
                                                    loaded,
                                                    loaded.width * 2,
                                                    loaded.height * 2,
                                                    true
                                            )
                                            // The image goes into the marker's own view, and then
                                            // the whole view, name included, is rendered again and
                                            // set as the marker icon.
                                            iconImage.setImageBitmap(scaledIcon)
                                            mMarkerPoi.setIcon(
                                                    BitmapDescriptorFactory.fromBitmap(createDrawableFromView(mCustomMarkerView))
                                            )
                                        }
                                // The map holds a single info window adapter, so each POI replaces
                                // it with a compact one (false). Whichever of getPoi and the
                                // device handlers sets it last decides the style for all markers,
                                // until the next sync sets it again.
                                var adapter =
                                        CustomInfoWindowFullAdapter(
                                                this@DeviceTrackingActivity,
                                                false
                                        )
                                mMap.setInfoWindowAdapter(adapter)
                            }
                        }
                    }

                    override fun onError(error: ANError?) {
                        // A failed POI request only shows a toast with the library's message and
                        // detail; markers already on the map stay.
                        Toast.makeText(
                                this@DeviceTrackingActivity,
                                "Error occurred: \n${error?.message} \n ${error?.errorDetail}",
                                Toast.LENGTH_LONG
                        )
                                .show()
                    }
                })
    }

    /**
     * Removes the pending 9 s repeat so no new fetches start while paused. A request already in
     * flight still delivers its answer.
     */
    override fun onPause() {
        super.onPause()
        mainHandler.removeCallbacks(updateTextTask)
    }

    /**
     * Posts the first sync at once. Before onMapReady that sync only restarts the countdown and
     * returns, and later posts repeat every 9 s.
     */
    override fun onResume() {
        super.onResume()
        mainHandler.post(updateTextTask)
    }

    // Define the code block to be executed
    private val updateTextTask = object : Runnable {
        override fun run() {
            getDeviceSync()
            mainHandler.postDelayed(this, 9000)
        }
    }

    /**
     * The first load of the device, started once from onMapReady. Unlike getDeviceSync, it adds a
     * new marker, always centres the camera and writes the deviceName field, while leaving
     * lastLat, lastLng and listRoute alone.
     */
    private fun getDevice() {
        if (isFirstRun) {
            showLoading()
        }

        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
        // GET the device by id with the session token; the response is the device object itself,
        // with nested icon, else, traccar and sensors.
        AndroidNetworking.get("https://api.gps-portal.example/api/get_device_by_id")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", session.getToken())
                .addQueryParameter("device_id", deviceId.toString())
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        if (isFirstRun) {
                            hideLoading()
                        }
                        Log.d("device", response.toString())
                        if (response == null) {
                            return
                        }
                        // Every key read with getString, getInt or getJSONObject must be present.
                        // A missing one throws JSONException out of the handler before the marker
                        // is added.
                        val id = response.getInt("id")
                        val icon = response.getJSONObject("icon")
                        iconUrl = "https://gps-portal.example/" + icon.getString("path")
                        val deviceModel = response.getString("device_model")
                        val simNumber = response.getString("sim_number")
                        val expirationDate = response.getString("expiration_date")
                        val plateNumber = response.getString("plate_number")
                        val installationDate = response.getString("installation_date")
                        val createdAt = response.getString("created_at")
                        val updateddAt = response.getString("created_at")
                        val stopDuration = response.getString("stop_duration")
                        // The server time shown in the snippet comes from the nested "else"
                        // object, not from traccar.
                        val serverTime =
                                response.getJSONObject("else").getString("time")
                        var traccar = response.getJSONObject("traccar")
                        var sensors = response.getJSONArray("sensors")
                        // The first loop sets odometer and temperature and the second sets
                        // fuelTank; if a type appears twice, the later sensor in the list wins.
                        for (x in 0 until sensors.length()) {
                            val type = sensors.getJSONObject(x).getString("type")
                            if (type == "odometer") {
                                var odo = 0.0
                                try {
                                    odo = sensors.getJSONObject(x)
                                            .getString("odometer_value").toDouble()
                                } catch (e: NumberFormatException) {
                                    // unreadable values count as 0
                                }
                                // German grouping uses "." between thousands; for example,
                                // 123456.7 with unit "km" is cut to 123456 and shown as "123.456
                                // km".
                                odometer = NumberFormat.getNumberInstance(Locale.GERMAN)
                                        .format(odo.toInt()) + " " +
                                        sensors.getJSONObject(x)
                                                .getString("unit_of_measurement")
                            }
                            if (type == "temperature") {
                                temperature =
                                        sensors.getJSONObject(x)
                                                .getString("value") + " " + sensors.getJSONObject(
                                                        x
                                                )
                                                .getString("unit_of_measurement")
                            }
                        }
                        for (x in 0 until sensors.length()) {
                            val type = sensors.getJSONObject(x).getString("type")
                            if (type == "fuel_tank") {
                                fuelTank =
                                        sensors.getJSONObject(x)
                                                .getString("value") + " " + sensors.getJSONObject(
                                                        x
                                                )
                                                .getString("unit_of_measurement")
                            }
                        }
                        val deviceTime = traccar.getString("device_time")
                        val serverTraccarTime = traccar.getString("server_time")
                        val speed = traccar.getString("speed")
                        val power = traccar.getString("power")
                        val protocol = traccar.getString("protocol")
                        var lat = 0.0
                        var lng = 0.0
                        // Both coordinates stay 0.0 unless both parse. If the latitude reads but
                        // the longitude fails, the catch resets the latitude, so the marker lands
                        // at 0,0 rather than at a mixed position.
                        try {
                            lat = traccar.getDouble("lastValidLatitude")
                            lng = traccar.getDouble("lastValidLongitude")
                        } catch (e: Exception) {
                            lat = 0.0
                        }
                        // course is the heading in degrees that turns the icon; it stays 0, so no
                        // rotation, when it is missing or not an int.
                        var course = 0
                        try {
                            course = traccar.getInt("course")
                        } catch (e: Exception) {
                            // course stays 0
                        }

                        val traccarTime = traccar.getString("time")
                        // other is markup text, and each value is the text between an opening and
                        // a closing tag. For example, "<sat>7</sat>" gives "7", so satellite
                        // becomes "7 satelit".
                        val other = traccar.getString("other")
                        val engineOffAt = traccar.getString("engine_off_at")

                        var databatterylevel: String
                        if (other.contains("<batterylevel>")) {
                            databatterylevel =
                                    other.substringAfter("<batterylevel>").substringBefore("</batterylevel>")
                        } else {
                            databatterylevel = "-";
                        }
                        // Maps the raw battery level to a percentage: "4000", "100" and "6" give
                        // "100%", "1" to "5" give 15% to 80% (for example "3" gives "45%"), and
                        // anything else, or no tag, gives "-".
                        if (databatterylevel == "4000" || databatterylevel == "100") {
                            battery = "100%"
                        } else {
                            when (databatterylevel) {
                                "1" -> battery = "15%"
                                "2" -> battery = "30%"
                                "3" -> battery = "45%"
                                "4" -> battery = "60%"
                                "5" -> battery = "80%"
                                "6" -> battery = "100%"
                                else -> battery = "-"
                            }
                        }
                        var dataSatelit: String;
                        if (other.contains("<sat>")) {
                            dataSatelit =
                                    other.substringAfter("<sat>").substringBefore("</sat>")
                            satellite = "$dataSatelit satelit"
                        } else {
                            satellite = "-"
                        }

                        var charge: String;
                        if (other.contains("<charge>")) {
                            charge = (other.substringAfter("<charge>").substringBefore("</charge>"))
                        } else {
                            charge = "-"
                        }


                        var dataIgnition = if (other.contains("<ignition>")) (other.substringAfter("<ignition>").substringBefore("</ignition>")) else "-"

                        // toBoolean is true only for "true" in any letter case, so the blocked
                        // text is "true" or "false" whenever the tag exists; for example, "1"
                        // becomes "false".
                        var dataBlocked =
                                if (other.contains("<blocked>")) (other.substringAfter("<blocked>").substringBefore(
                                        "</blocked>"
                                ).toBoolean().toString()) else "-"

                        if ((speed.toDoubleOrNull() ?: 0.0) > 10) {
                            engineStatus = "ON"
                            statusObj =
                                    "Berjalan " + speed.toDouble().toInt().toString() + " kph"
                        } else {
                            // org.json returns the text "null" for a JSON null, so a null or empty
                            // device_time gives "Not connected"; any other time gives "Berhenti".
                            if (deviceTime.equals("null")) {
                                statusObj = "Not connected"
                            } else {
                                if (deviceTime.isNotEmpty()) {
                                    statusObj = "Berhenti"
                                } else {
                                    statusObj = "Not connected"
                                }
                            }

                            // While slow, the engine is "ON" only for an ignition tag of exactly
                            // "true". Otherwise a missing device time gives "-" and a present one
                            // gives "OFF".
                            if (dataIgnition.equals("true")) {
                                engineStatus = "ON"
                            } else {
                                if (deviceTime.equals("null")) {
                                    engineStatus = "-"
                                } else {
                                    if (deviceTime.isNotEmpty()) {
                                        engineStatus = "OFF"
                                    } else {
                                        engineStatus = "-"
                                    }
                                }
                            }
                        }

                        if (charge.equals("true")) {
                            accu = "External power ON"
                        } else {
                            accu = "External power OFF"
                        }

                        val imei = response.getString("imei")
                        deviceName = response.getString("name")
                        // This local has the same value that was just written to the field above,
                        // and the icon load reads it.
                        var iconUrl = "https://gps-portal.example/" + icon.getString("path")
                        // Positive degrees turn clockwise on screen; for example, a course of 90
                        // turns the icon a quarter turn so it points right.
                        var matrix = Matrix();
                        matrix.postRotate(course.toFloat());
                        // Runs in the background; the address label updates later, or not at all
                        // if the lookup fails.
                        convertNameLocation(lat, lng)
                        val latLng = LatLng(lat, lng)
                        var markerOptions = MarkerOptions()
                        // The snippet is "monitor_" followed by 12 values joined by "_", in this
                        // order: name, server time, battery, satellites, speed, power, engine,
                        // status, odometer, blocked, temperature and fuel. The info window adapter
                        // receives this single string.
                        markerOptions
                                .position(latLng)
                                .title(deviceName)
                                .snippet(
                                        "monitor_" + deviceName + "_" + serverTime + "_" + battery + "_" + satellite + "_" + speed + "_" + accu + "_" + engineStatus + "_" + statusObj + "_" + odometer + "_" + dataBlocked + "_" + temperature + "_" + fuelTank
                                )
                        // The device's info window follows isFull; this replaces any adapter set
                        // before, including one set by getPoi.
                        var adapter = CustomInfoWindowFullAdapter(this@DeviceTrackingActivity, isFull)
                        mMap.setInfoWindowAdapter(adapter)
                        // The first load always centres on the device at zoom 16, whatever
                        // isMoveCam says.
                        mMap.moveCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                        latLng,
                                        16f
                                )
                        )
                        // Every getDevice answer adds a marker and points the field at it, so the
                        // periodic sync moves only the newest one.
                        marker = mMap.addMarker(markerOptions)
                        marker.showInfoWindow()
                        // The device's icon, turned by its course, replaces the default one once it
                        // has loaded. A failed load leaves the default icon.
                        loadMarkerIcon(iconUrl, matrix)
                        val toolbar =
                                findViewById<MaterialToolbar>(R.id.toolbar)
                        toolbar.title = deviceName

                        if (statusObj == "Not connected") {
                            showWarning()
                        }

                        val pref = getSharedPreferences(
                                "PREFERENCE",
                                Context.MODE_PRIVATE
                        )
                        val isFirstRun = pref.getBoolean("isFirstRun", false)
                    }

                    // On a failed first load the overlay is hidden and the warning panel shown; no
                    // marker is added, so later syncs only refresh fields and camera until one
                    // exists.
                    override fun onError(anError: ANError?) {
                        if (isFirstRun) {
                            hideLoading()
                        }
                        showWarning()
                    }
                })
    }

    /**
     * Refreshes the device on the updateTextTask schedule and from toggleInfo. It updates the one
     * existing marker in place rather than adding markers.
     */
    private fun getDeviceSync() {
        // The countdown restarts before the map check, so the toolbar timer runs even while the
        // map is still loading.
        countTimer();
        // The answer is drawn on mMap. Until onMapReady, which loads the device, there is nothing
        // to update.
        if (!::mMap.isInitialized) return
        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
        // The same request as getDevice, so the same keys must be present; this handler also needs
        // traccar.latest_positions.
        AndroidNetworking.get("https://api.gps-portal.example/api/get_device_by_id")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", session.getToken())
                .addQueryParameter("device_id", deviceId.toString())
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        Log.d("device", response.toString())
                        if (response == null) {
                            return
                        }
                        val id = response.getInt("id")
                        val icon = response.getJSONObject("icon")
                        iconUrl = "https://gps-portal.example/" + icon.getString("path")
                        val deviceModel = response.getString("device_model")
                        val simNumber = response.getString("sim_number")
                        val expirationDate = response.getString("expiration_date")
                        val plateNumber = response.getString("plate_number")
                        val installationDate = response.getString("installation_date")
                        val createdAt = response.getString("created_at")
                        val updateddAt = response.getString("created_at")
                        val stopDuration = response.getString("stop_duration")
                        val serverTime =
                                response.getJSONObject("else").getString("time")
                        var traccar = response.getJSONObject("traccar")
                        var sensors = response.getJSONArray("sensors")
                        for (x in 0 until sensors.length()) {
                            val type = sensors.getJSONObject(x).getString("type")
                            if (type == "odometer") {
                                // Reads the same odometer text as getDevice, cut to an int.
                                // Unreadable text gives 0; for example, "9876.5" gives 9876, shown
                                // as "9.876" followed by the unit.
                                val odo = try {
                                    sensors.getJSONObject(x)
                                            .getString("odometer_value").toDouble().toInt()
                                } catch (e: NumberFormatException) {
                                    0
                                }
                                odometer = NumberFormat.getNumberInstance(Locale.GERMAN)
                                        .format(odo) + " " +
                                        sensors.getJSONObject(x)
                                                .getString("unit_of_measurement")
                            }
                            if (type == "temperature") {
                                temperature =
                                        sensors.getJSONObject(x)
                                                .getString("value") + " " + sensors.getJSONObject(
                                                        x
                                                )
                                                .getString("unit_of_measurement")
                            }
                        }
                        for (x in 0 until sensors.length()) {
                            val type = sensors.getJSONObject(x).getString("type")
                            if (type == "fuel_tank") {
                                fuelTank =
                                        sensors.getJSONObject(x)
                                                .getString("value") + " " + sensors.getJSONObject(
                                                        x
                                                )
                                                .getString("unit_of_measurement")
                            }
                        }
                        val deviceTime = traccar.getString("device_time")
                        val serverTraccarTime = traccar.getString("server_time")
                        val speed = traccar.getString("speed")
                        val power = traccar.getString("power")
                        val protocol = traccar.getString("protocol")
                        // Written straight into the shared fields. If either coordinate fails,
                        // both reset to 0.0, so the panorama and direction intents then point at
                        // 0,0.
                        try {
                            lastLat = traccar.getDouble("lastValidLatitude")
                            lastLng = traccar.getDouble("lastValidLongitude")
                        } catch (e: Exception) {
                            lastLat = 0.0
                            lastLng = 0.0
                        }
                        var course = 0
                        try {
                            course = traccar.getInt("course")
                        } catch (e: Exception) {
                            // course stays 0
                        }

                        val traccarTime = traccar.getString("time")
                        val other = traccar.getString("other")
                        val engineOffAt = traccar.getString("engine_off_at")
                        // Example: "1.5/2.5;1.6/2.6" gives two entries, "1.5/2.5" and "1.6/2.6";
                        // an empty string gives one empty entry, which actionRoute skips.
                        val latestPositions = traccar.getString("latest_positions")
                        listRoute = latestPositions.split(";").toTypedArray()

                        var databatterylevel: String
                        if (other.contains("<batterylevel>")) {
                            databatterylevel =
                                    other.substringAfter("<batterylevel>").substringBefore("</batterylevel>")
                        } else {
                            databatterylevel = "-";
                        }
                        if (databatterylevel == "4000" || databatterylevel == "100") {
                            battery = "100%"
                        } else {
                            when (databatterylevel) {
                                "1" -> battery = "15%"
                                "2" -> battery = "30%"
                                "3" -> battery = "45%"
                                "4" -> battery = "60%"
                                "5" -> battery = "80%"
                                "6" -> battery = "100%"
                                else -> battery = "-"
                            }
                        }
                        var dataSatelit: String;
                        if (other.contains("<sat>")) {
                            dataSatelit =
                                    other.substringAfter("<sat>").substringBefore("</sat>")
                            satellite = "$dataSatelit satelit"
                        } else {
                            satellite = "-"
                        }

                        var charge: String;
                        if (other.contains("<charge>")) {
                            charge =
                                    (other.substringAfter("<charge>").substringBefore("</charge>"))
                        } else {
                            charge = "-"
                        }

                        var dataIgnition: String;
                        if (other.contains("<ignition>")) {
                            dataIgnition =
                                    (other.substringAfter("<ignition>").substringBefore("</ignition>"))
                        } else {
                            dataIgnition = "-"
                        }
                        var dataBlocked: String;
                        if (other.contains("<blocked>")) {
                            dataBlocked =
                                    other.substringAfter("<blocked>").substringBefore("</blocked>").toBoolean().toString()
                        } else {
                            dataBlocked = "-"
                        }

                        Log.d("speed", speed)
                        // Parsed once and used twice, here for the status and again to decide
                        // whether to draw the route.
                        val speedValue = speed.toDoubleOrNull() ?: 0.0
                        if (speedValue > 10) {
                            engineStatus = "ON"
                            statusObj =
                                    "Berjalan " + speed.toDouble().toInt().toString() + " kph"
                        } else {
                            // Here a slow device is always "Berhenti" and its engine is "OFF"
                            // unless ignition is "true"; unlike getDevice, the device time is not
                            // consulted.
                            statusObj = "Berhenti"
                            if (dataIgnition.equals("true")) {
                                engineStatus = "ON"
                            } else {
                                engineStatus = "OFF"
                            }
                        }

                        if (charge.equals("true")) {
                            accu = "External power ON"
                        } else {
                            accu = "External power OFF"
                        }

                        val imei = response.getString("imei")
                        val deviceName = response.getString("name")
                        var iconUrl = "https://gps-portal.example/" + icon.getString("path")
                        var matrix = Matrix();
                        matrix.postRotate(course.toFloat());
                        // Rotate Icon: the marker takes it once it has loaded (a failed load keeps
                        // the icon it has).
                        loadMarkerIcon(iconUrl, matrix)
                        convertNameLocation(lastLat, lastLng)
                        val latLng = LatLng(lastLat, lastLng)

                        // A new adapter on every sync, so a change to isFull takes effect with the
                        // next response.
                        var adapter =
                                CustomInfoWindowFullAdapter(this@DeviceTrackingActivity, isFull)
                        mMap.setInfoWindowAdapter(adapter)
                        // The camera recentres on each sync only while isMoveCam is true. The zoom
                        // buttons and camera moves other than the user's own set it to true; the
                        // user's drag or pinch sets it to false, so the camera stays where it was put.
                        if (isMoveCam) {
                            mMap.moveCamera(
                                    CameraUpdateFactory.newLatLngZoom(
                                            latLng,
                                            16f
                                    )
                            )
                        }

                        // The marker exists only after getDevice's answer has arrived. Until then
                        // a sync updates the fields and camera but draws no marker.
                        if (this@DeviceTrackingActivity::marker.isInitialized) {
                            marker.apply {
                                title = deviceName
                                snippet =
                                        "monitor_" + deviceName + "_" + serverTime + "_" + battery + "_" + satellite + "_" + speed + "_" + accu + "_" + engineStatus + "_" + statusObj + "_" + odometer + "_" + dataBlocked + "_" + temperature + "_" + fuelTank

                                // Centres the icon on the position, so the rotated arrow turns
                                // about the device's point. The info window is shown again so that
                                // it re-reads the new snippet.
                                setAnchor(0.5f, .5f)
                                showInfoWindow()
                                this.setPosition(LatLng(lastLat, lastLng))
                            }
                        }
                        // The route is redrawn only while moving; when slow, the last route stays
                        // on the map as drawn.
                        if (speedValue > 10) {
                            actionRoute()
                        }

                        val toolbar =
                                findViewById<MaterialToolbar>(R.id.toolbar)
                        toolbar.title = deviceName

                        if (statusObj == "Not connected") {
                            showWarning()
                        }

                        val pref = getSharedPreferences(
                                "PREFERENCE",
                                Context.MODE_PRIVATE
                        )
                        val isFirstRun = pref.getBoolean("isFirstRun", false)

                    }

                    // A failed sync only shows the warning panel; the marker and route stay as
                    // they were.
                    override fun onError(anError: ANError?) {

                        showWarning()
                    }
                })
    }

    /**
     * Loads the device's icon in the background; once it has come, the marker takes it doubled in
     * size and turned by the course (matrix). A failed load, or no marker yet, leaves the icon the
     * marker has.
     */
    private fun loadMarkerIcon(iconUrl: String, matrix: Matrix) {
        Ion.with(this)
                .load(iconUrl)
                .asBitmap()
                .setCallback { e, loaded ->
                    if (loaded == null || !this::marker.isInitialized) return@setCallback
                    // Scaling to its own width and height gives a bitmap of the same size; the
                    // doubling happens in the next step.
                    var bitmapIcon = loaded
                    bitmapIcon = Bitmap.createScaledBitmap(
                            bitmapIcon,
                            bitmapIcon.width,
                            bitmapIcon.height,
                            true
                    )

                    // Doubles both sides; for example, a 32x32 icon becomes 64x64.
                    var markerIcon = Bitmap.createScaledBitmap(
                            bitmapIcon,
                            bitmapIcon.width * 2,
                            bitmapIcon.height * 2,
                            true
                    )
                    // createBitmap applies the rotation and grows the bitmap to hold the turned
                    // image; for example, 64x64 at 45 degrees becomes about 91x91. Loads can
                    // finish out of order, so whichever finishes last sets the icon.
                    markerIcon = Bitmap.createBitmap(
                            markerIcon,
                            0,
                            0,
                            markerIcon.width,
                            markerIcon.height,
                            matrix,
                            true
                    )
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerIcon))
                }
    }

    /**
     * Shows the warning overlay and the contact row, fills the message and the manager's phone
     * from the session, and wires a tap on the number to open a WhatsApp chat link. It runs on
     * each failed or "Not connected" answer and simply shows the same panel again.
     */
    private fun showWarning() {
        val popupWarning = findViewById<FrameLayout>(R.id.screen_popup_warning)
        popupWarning.visibility = View.VISIBLE
        val popupHubungi = findViewById<LinearLayout>(R.id.layout_hubungi)
        popupHubungi.visibility = View.VISIBLE
        val infoDesc = findViewById<TextView>(R.id.info_desc)
        infoDesc.text =
                "GPS Tracker anda belum terkoneksi ke server, silahkan setting GPS Tracker anda terlebih dahulu. Untuk bantuan hubungi :"
        val infoDescWa = findViewById<TextView>(R.id.info_desc_wa)
        infoDescWa.text = session.getManagerPhone()

        findViewById<TextView>(R.id.info_desc_wa).setOnClickListener(object :
                View.OnClickListener {
            override fun onClick(v: View?) {
                val managerPhone = session.getManagerPhone()
                // The phone is put into the URL as stored, with a fixed greeting text.
                val url = "https://api.whatsapp.com/send?phone=" + managerPhone + "&text=Hallo"
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
            }
        })
        // Hides the device's info window so it is not shown on top of the warning panel.
        if (::marker.isInitialized) {
            marker.hideInfoWindow()
        }
    }

    /**
     * Describes how long ago a "yyyy-MM-dd HH:mm:ss" time was, read in the device's default time
     * zone, using the two largest units. For example, 90061 s ago gives days 1 and hours 25, so "1
     * hari 1 jam"; 3 h 20 min ago gives "3 jam 20 menit"; 5 min 7 s ago gives "5 menit 7 detik". A
     * future time, or text that does not parse, gives "".
     */
    private fun getDifDate(date: String): String {
        val dateOnline: Date
        var difDate = ""
        val dates = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        try {
            dateOnline = dates.parse(date)
            val currentDate = Date()
            val difference = currentDate.time - dateOnline.time
            // The seconds and minutes fields are overwritten even when the time turns out to be in
            // the future.
            seconds = difference / 1000
            minutes = seconds / 60
            val hours = minutes / 60
            val days = hours / 24
            // only dates before now are described
            if (dateOnline.before(currentDate)) {
                Log.e("oldDate", "is previous date")
                Log.e(
                        "Difference: ",
                        " seconds: $seconds minutes: $minutes hours: $hours days: $days"
                )
                if (days > 0) {
                    difDate = "$days hari " + (hours - 24 * days) + " jam"
                } else {
                    difDate = if (hours > 0) {
                        hours.toString() + " jam " + (minutes - 60 * hours) + " menit"
                    } else {
                        minutes.toString() + " menit " + (seconds - 60 * minutes) + " detik"
                    }
                }
            } else {
                difDate = ""
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return difDate
    }

    /**
     * At most one address is requested, off the main thread (the lookup may go over the network),
     * and its first line is shown. On IOException or no result (null or empty), the previous
     * address text stays.
     */
    fun convertNameLocation(lat: Double, lng: Double) {
        // A new thread is started per call, which means every sync; when lookups overlap, the one
        // that finishes last sets the label.
        val geocoder = Geocoder(this, Locale.getDefault())
        Thread {
            val addresses: List<Address>?
            try {
                addresses = geocoder.getFromLocation(
                        lat,  // Latitude
                        lng, // Longitude
                        1
                ) // Max results

                if (!addresses.isNullOrEmpty()) {
                    runOnUiThread {
                        // Both the field and the label are written on the UI thread, because
                        // tvAddress is a view.
                        nameLocation = addresses[0].getAddressLine(0)
                        tvAddress.text = nameLocation
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * mMap is set only here, so the device and its POIs, which are drawn on it, are asked for from
     * here. The my-location layer is enabled only with a location permission granted (without one
     * the Maps API throws SecurityException).
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        if (GPSTracker.checkPermission(this)) mMap.setMyLocationEnabled(true)
        // A drag or pinch (REASON_GESTURE) stops recentring, and any other reason, such as the
        // zoom buttons' animations, turns it back on.
        mMap.setOnCameraMoveStartedListener { reason ->
            isMoveCam = reason != GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE
        }
        // Both requests are asynchronous and either may answer first. getPoi and getDevice each
        // set the info window adapter, so the later answer decides it until the next sync.
        getDevice()
        getPoi()
    }

    /**
     * The toolbar's up arrow acts as back, which also cancels the countdown in onBackPressed.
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
     * Both showLoading and hideLoading look the overlay up by id and go through animateView; they
     * are called around the first load and the share request.
     */
    private fun showLoading() {
        val loading = findViewById<FrameLayout>(R.id.progress_overlay)
        loading.let {
            animateView(it, View.VISIBLE)
        }
    }

    private fun hideLoading() {
        val loading = findViewById<FrameLayout>(R.id.progress_overlay)

        loading.let {
            animateView(it, View.GONE)
        }
    }

    /**
     * Always fades toward 40% opacity over 200 ms and applies the target visibility when the
     * animation ends. Showing starts from fully transparent; hiding starts from the current
     * opacity, so the overlay stays visible for 200 ms before it becomes GONE.
     */
    private fun animateView(view: View, toVisibility: Int) {
        val toAlpha: Float = 0.4f
        if (toVisibility == View.VISIBLE) {
            view.alpha = 0f
        }
        view.visibility = View.VISIBLE
        view.animate()
                .setDuration(200)
                .alpha(toAlpha)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        view.visibility = toVisibility
                    }
                })
    }

    /**
     * Flips between normal and hybrid map types. The address strip background and the button icon
     * switch with it so they stay readable over either map.
     */
    fun toggleMapType(view: View) {

        if (mapType == "normal") {
            mapType = "hybrid"
            mMap.mapType = GoogleMap.MAP_TYPE_HYBRID
            findViewById<FrameLayout>(R.id.frameAddress).setBackgroundColor(Color.parseColor("#C3FFFFFF"))
            findViewById<ImageButton>(R.id.btnToggleMapType).setImageResource(R.drawable.icon_map_hybrid)
        } else {
            mapType = "normal"
            mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            findViewById<FrameLayout>(R.id.frameAddress).setBackgroundColor(Color.parseColor("#587A7A7A"))
            findViewById<ImageButton>(R.id.btnToggleMapType).setImageResource(R.drawable.icon_layer_white)
        }
        Toast.makeText(this, "Map Type : " + mapType, Toast.LENGTH_LONG).show()
    }

    /**
     * Opens the command list for this device. The id goes in as an Int extra here, while playback
     * passes it as a String.
     */
    fun goToCommand(view: View) {
        val intent = Intent(this, CommandListActivity::class.java)
        intent.putExtra("device_id", deviceId)
        startActivity(intent)
    }

    /**
     * Turns the map's traffic layer on or off and swaps the button image to match mapTraffic.
     */
    fun toggleTraffic(view: View) {

        if (!mapTraffic) {
            mapTraffic = true
            mMap.isTrafficEnabled = true
            findViewById<ImageButton>(R.id.btnToggleTraffic).setImageResource(R.drawable.traffic)
        } else {
            mapTraffic = false
            mMap.isTrafficEnabled = false
            findViewById<ImageButton>(R.id.btnToggleTraffic).setImageResource(R.drawable.traffic_white)
        }
        Toast.makeText(this, "Map Traffic : " + mapTraffic, Toast.LENGTH_LONG).show()
    }

    /**
     * Uses the position from the last sync, which is 0,0 before any sync has answered. Restricting
     * the intent to the Maps package makes startActivity throw ActivityNotFoundException when that
     * app is absent.
     */
    fun goPanorama(view: View) {
        // Create a Uri from an intent string. Use the result to create an Intent.
        val gmmIntentUri = Uri.parse("google.streetview:cbll=" + lastLat + "," + lastLng)

        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        // Make the Intent explicit by setting the Google Maps package
        mapIntent.setPackage("com.google.android.apps.maps")

        // Attempt to start an activity that can handle the Intent
        startActivity(mapIntent)
    }

    /**
     * No package is set here, so any app that handles google.navigation URIs may take it.
     */
    fun goDirect(view: View) {
        val gmmIntentUri = Uri.parse("google.navigation:q=$lastLat,$lastLng")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        startActivity(mapIntent)
    }

    /**
     * Asks for fine location if it is not granted; request code 100 matches the case in
     * onRequestPermissionsResult. When granted, it subscribes to network-provider updates with no
     * minimum time or distance.
     */
    private fun getLocation() {
        if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                ) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is not granted
            ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    100
            )
        } else {
            locationManager!!.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    0,
                    0F,
                    locationListener
            )
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // Only request code 100 is handled, and only the first result is read, since exactly
            // one permission was asked for.
            100 -> when (grantResults[0]) {
                PackageManager.PERMISSION_GRANTED -> {
                    Toast.makeText(this, "Thanks", Toast.LENGTH_LONG).show()
                }
                PackageManager.PERMISSION_DENIED -> {
                    Toast.makeText(this, "Mohon izinkan lokasi anda", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
        }

        override fun onStatusChanged(s: String, i: Int, bundle: Bundle) {}
        override fun onProviderEnabled(s: String) {}
        override fun onProviderDisabled(s: String) {}
    }

    /**
     * Both branches sync immediately, so the adapter is rebuilt with the new isFull at once. This
     * also restarts the countdown outside the 9 s schedule.
     */
    fun toggleInfo(view: View) {

        if (!isFull) {
            isFull = true;
            getDeviceSync()
            findViewById<ImageButton>(R.id.btnInfoFull).setImageResource(R.drawable.icon_t_orange)
        } else {
            isFull = false;
            getDeviceSync()
            findViewById<ImageButton>(R.id.btnInfoFull).setImageResource(R.drawable.icon_t)
        }

        Toast.makeText(this, "Info Marker : " + isFull, Toast.LENGTH_LONG).show()
    }

    /**
     * Turning POIs on fetches them again from the server, and turning them off removes every POI
     * marker; the flag and the button image follow.
     */
    fun togglePoi(view: View) {
        if (!isPoi) {
            isPoi = true;
            getPoi()
            findViewById<ImageButton>(R.id.btnTogglePoi).setImageResource(R.drawable.icon_poi_red)
        } else {
            isPoi = false;
            removeMarkerPoi()
            findViewById<ImageButton>(R.id.btnTogglePoi).setImageResource(R.drawable.icon_poi)
        }

        Toast.makeText(this, "Show POI : " + isPoi, Toast.LENGTH_LONG).show()
    }

    /**
     * Re-enables recentring, so the next sync moves the camera back to zoom 16 and undoes this
     * zoom within about 9 s; zoomOut behaves the same.
     */
    fun zoomIn(view: View) {
        isMoveCam = true
        mMap.animateCamera(
                CameraUpdateFactory.zoomIn()
        )
    }

    fun zoomOut(view: View) {
        isMoveCam = true
        mMap.animateCamera(CameraUpdateFactory.zoomOut())
    }

    /**
     * Shows a countdown in toolbar_timer that starts at 11 s and ticks every 1 s, with whole
     * seconds from integer division (7500 ms shows " 7 s"). The next sync, 9 s later, cancels and
     * restarts it, so on the regular schedule it never reaches zero.
     */
    private fun countTimer() {
        if (::timer.isInitialized) {
            timer.cancel()
        }
        timer = object : CountDownTimer(11000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                toolbar_timer.text = " " + (millisUntilFinished / 1000).toString() + " s"
            }

            override fun onFinish() {}
        }
        timer.start()

    }

    /**
     * Replaces the route line with one drawn through listRoute in order: blue, 5 px wide,
     * geodesic. It is called only from getDeviceSync, after listRoute has been set.
     */
    fun actionRoute() {
        if (::poly.isInitialized) {
            poly.remove()
        }
        var polyOptions = PolylineOptions()
                .width(5f)
                .color(Color.BLUE)
                .geodesic(true)
        // An entry adds a point only when it holds two numeric parts around "/" (an empty field
        // gives one empty entry). The points are added in list order, so the line follows the
        // order the server sends.
        for (x in 0 until listRoute.size) {
            var rute = listRoute[x].split("/")
            var lt = rute[0].toDoubleOrNull() ?: continue
            var ln = rute.getOrNull(1)?.toDoubleOrNull() ?: continue

            polyOptions.add(LatLng(lt, ln))
        }
        // The new line is kept in poly so the next call can remove it.
        poly = mMap.addPolyline(polyOptions)

    }

    /**
     * Renders a view off-screen into a bitmap for use as a marker icon. The display size passed to
     * measure has no mode bits set, which MeasureSpec reads as UNSPECIFIED, so the view takes its
     * wrapped content size, and the bitmap is exactly that size. A view measuring 0 in either
     * direction would make createBitmap throw.
     */
    fun createDrawableFromView(view: View): Bitmap? {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.buildDrawingCache()
        val bitmap =
                Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    /**
     * Removes every POI marker from the map and empties the list. Icon callbacks that arrive
     * afterwards find their marker missing and do nothing.
     */
    private fun removeMarkerPoi() {
        for (marker in mMarkerPois) {
            marker.remove()
        }
        mMarkerPois.clear()
    }

    /**
     * Cancels the countdown when leaving by back; the repeating sync itself stops in onPause.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        timer.apply {
            cancel()
        }
    }

    /**
     * Opens playback for this device with "null null" as both date extras, together with the
     * current icon URL and the device name from the first load.
     */
    fun playback(view: View) {
        val intent = Intent(this, PlaybackActivity::class.java)
        intent.putExtra("device_id", deviceId.toString())
        intent.putExtra("from_date", "null null")
        intent.putExtra("to_date", "null null")
        intent.putExtra("device_icon", iconUrl)
        intent.putExtra("device_name", deviceName)
        startActivity(intent)
    }

    /**
     * POSTs the device id to the sharing endpoint behind the loading overlay. An answer with an
     * "error" key shows the text of its "errors" key; otherwise the returned hash is put into a
     * sharing link and offered through the system share chooser.
     */
    fun shareDevice(view: View) {
        showLoading();
        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
        AndroidNetworking.post("https://api.gps-portal.example/api/sharing")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", session.getToken())
                .addBodyParameter("device_id", deviceId.toString())
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        hideLoading();
                        Log.d("command", response.toString())
                        if (response == null) {
                            return
                        }
                        // The check is for the key "error", but the message shown comes from
                        // "errors", so both keys must be present for this branch to succeed.
                        if (response.has("error")) {
                            val details = response.getString("errors")
                            SweetAlertDialog(this@DeviceTrackingActivity, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("Oops...")
                                    .setContentText(details)
                                    .show()
                        } else {
                            val shareUrl = "https://gps-portal.example/sharing/" + response.getString("hash")
                            val shareIntent = Intent()
                            shareIntent.action = Intent.ACTION_SEND
                            shareIntent.type = "text/plain"
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Bagikan objek")
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl)
                            startActivity(Intent.createChooser(shareIntent, "Share via"))
                        }
                    }

                    override fun onError(error: ANError?) {
                        hideLoading()
                        Log.d("login-detail", error!!.errorDetail);
                        Log.d("login-body", error.errorBody.orEmpty());
                        Log.d("login-code", error.errorCode.toString());
                        // Uses the "errors" text from a JSON error body when there is one;
                        // otherwise the catch builds the message from the error itself.
                        val details = try {
                            val errorBody = JSONObject(error.errorBody ?: "")
                            errorBody.getString("errors")
                        } catch (e: JSONException) {
                            // No body (lost connection, timeout) or not JSON: the error itself.
                            "Error occurred: \n" + error.message + " \n " + error.errorDetail
                        }
                        SweetAlertDialog(this@DeviceTrackingActivity, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Oops...")
                                .setContentText(details)
                                .setConfirmText("OK")
                                .show()
                    }
                })
    }
}
