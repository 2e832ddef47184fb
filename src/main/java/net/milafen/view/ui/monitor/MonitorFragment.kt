/*
 * Shows every device of the signed-in account as a marker on a Google map, keeps the markers'
 * positions and info up to date, and can add the account's map icons as extra POI markers.
 * onViewCreated asks for location permission, looks up the last known location, requests the map
 * and wires the buttons. onMapReady stores the map, wires the info-window click and the next/prev
 * buttons, then calls getAllDeviceFirst, which builds the markers list and centers on the last
 * device. From onResume until onPause, updateTextTask calls getAllDevice every 9 seconds; it only
 * updates the markers that getAllDeviceFirst created, matched by index. The markers list, pos,
 * deviceId and lastLat/lastLng are shared by the loaders and the buttons, and all map calls need
 * mMap, which exists only after onMapReady.
 */
package net.milafen.view.ui.monitor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.appbar.MaterialToolbar
import com.koushikdutta.async.future.Future
import com.koushikdutta.ion.Ion

import java.io.IOException
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import net.milafen.R
import net.milafen.adapter.CustomInfoWindowFullAdapter
import net.milafen.helper.GPSTracker
import net.milafen.helper.SessionManager
import net.milafen.model.Device
import net.milafen.view.MainActivity
import net.milafen.view.ui.device.cmd.CommandListActivity
import net.milafen.view.ui.device.map.DeviceTrackingActivity
import net.milafen.view.ui.device.map.PanoramaActivity

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONObject

/**
 * Passes itself to getMapAsync in onViewCreated, so the map arrives in onMapReady. Every fetch
 * here is asynchronous, and each callback first checks that the fragment's view still exists
 * before touching the UI.
 */
class MonitorFragment : Fragment(), OnMapReadyCallback {

    private lateinit var monitorViewModel: MonitorViewModel
    private var listRoute: Array<String>? = null
    /**
     * Set only in onMapReady. getAllDevice checks for it, but the buttons wired in
     * initialViewCreated and getAllDeviceFirst rely on being reached only after the map is ready.
     */
    private lateinit var mMap: GoogleMap
    /**
     * Holds the first address line that convertNameLocation finds for the selected device.
     */
    private lateinit var tvAddress: TextView
    /**
     * Shows the seconds left in the countdown that countTimer restarts on every device fetch.
     */
    private lateinit var toolbarTimer: TextView

    /**
     * Built from every device position after each response with at least one device. It stays
     * uninitialized if every response so far was empty.
     */
    private lateinit var bounds: LatLngBounds
    val device = arrayListOf<Device>()
    var gps = GPSTracker(activity)
    private lateinit var session: SessionManager
    private val zoomObj: Float = 4F

    /**
     * A new builder is made for each response, so its bounds cover only the devices in that
     * response.
     */
    private lateinit var builder: LatLngBounds.Builder
    /**
     * Index into markers for the next/prev buttons, which wrap it around at both ends.
     */
    var pos: Int = 0

    /**
     * Filled only if the icon load in onViewCreated succeeds.
     */
    private lateinit var bitmapIcon: Bitmap
    private lateinit var iconUrl: String
    /**
     * Tracks the traffic layer toggle. Together with mapType, it chooses which image the toggle
     * button shows.
     */
    private var mapTraffic: Boolean = false
    /**
     * Either "normal" or "hybrid". The map-type button flips between the two.
     */
    private var mapType: String = "normal"
    /**
     * The marker most recently added by getAllDeviceFirst.
     */
    lateinit var marker: Marker
    /**
     * Set only when the fused provider returns a last known location, so it stays uninitialized
     * when there is none.
     */
    lateinit var locationNow: LatLng
    private lateinit var poly: Polyline

    var latNow = 0.0
    var lonNow = 0.0
    /**
     * Like engineStatus, accu and satellite below, this field is overwritten for each device
     * inside the response loop. It only matters while that device's snippet is being built.
     */
    private lateinit var statusObj: String
    /**
     * objText, objIcon and objArrow point into the marker view inflated for the current device and
     * are replaced on every loop pass.
     */
    private lateinit var objText: TextView
    private lateinit var objIcon: ImageView
    private lateinit var objArrow: ImageView
    /**
     * Written by getDifDate as whole seconds and minutes of the last difference it computed.
     */
    private var seconds: Long = 0
    private var minutes: Long = 0
    private var extraFields: MutableList<String>? = null
    var lastLat: Double = 0.0
    var lastLng: Double = 0.0
    private lateinit var accu: String
    /**
     * Set to false at the end of every device response.
     */
    private var isFirstRun: Boolean = true
    /**
     * True shows each device's name label and arrow on its marker; false hides them. Toggled by
     * the info button, which rebuilds all markers.
     */
    private var isFull: Boolean = true
    /**
     * Whether POI markers are shown. onViewCreated sets it to false, so the first tap on the POI
     * button fetches them.
     */
    private var isPoi: Boolean = true
    /**
     * Set to false by the zoom buttons.
     */
    private var isMoveCam: Boolean = true
    /**
     * POI markers added by getPoi. removeMarkerPoi empties it, and a pending icon load for a POI
     * marker checks it before drawing.
     */
    var mMarkerPois = arrayListOf<Marker>()

    private lateinit var engineStatus: String
    /**
     * Device that the command and panorama buttons act on. It is set to the last device on the
     * first load and to the selected one by next/prev. It is 0 until then.
     */
    private var deviceId: Int = 0
    private var nameLocation: String? = null

    /**
     * odometer, temperature and fuelTank are reset to "-" for each device before its sensors are
     * read.
     */
    private var odometer = "-"
    private var temperature = "-"
    private var fuelTank = "-"
    private lateinit var satellite: String

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        monitorViewModel = ViewModelProviders.of(this).get(MonitorViewModel::class.java)
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        val root = inflater.inflate(R.layout.fragment_monitor, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Supplies the token sent as user_api_hash with every request below.
        session = SessionManager(activity)

        val mainActivity = MainActivity()
        // When location permission is missing, both coarse and fine permission are requested. The
        // answer comes back in onRequestPermissionsResult.
        val isReadLoc = GPSTracker.checkPermission(activity)
        if (!isReadLoc) {
            this.requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ), 12
            )
        }

        // The double bang throws if the fragment has no activity. That cannot happen here, because
        // the fragment is attached while onViewCreated runs.
        fusedLocationClient =
            activity?.let { LocationServices.getFusedLocationProviderClient(it) }!!
        // May find nothing while permission is still pending. onRequestPermissionsResult calls it
        // again once permission is granted.
        getCurrentLocation()

        var toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = "Fleet Tracker"
        // The map is a child fragment of this layout. getMapAsync hands the map to onMapReady
        // later, so no map call can run in this method.
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // Preloads a default icon. The callback assigns bitmapIcon only on success, so a failed
        // load leaves it uninitialized.
        iconUrl = "http://fleettrack.example/images/device_icons/rotating/2.png"
        Ion.with(activity)
            .load(iconUrl)
            .asBitmap()
            .setCallback { e, bitmap -> if (bitmap != null) bitmapIcon = bitmap }

        // Both views are looked up once here and reused by countTimer and convertNameLocation.
        toolbarTimer = view.findViewById(R.id.toolbar_timer)
        tvAddress = view.findViewById(R.id.tvAddress)

        // POI markers start hidden, and the button shows its off image to match.
        isPoi = false
        requireView().findViewById<ImageButton>(R.id.btnTogglePoi).setImageResource(R.drawable.icon_poi)

        // The handlers wired here use mMap, so they only work once onMapReady has run.
        initialButton(view)
        // Created here so it exists before onResume posts updateTextTask to it. The lifecycle
        // always runs onViewCreated before onResume.
        mainHandler = Handler(Looper.getMainLooper())

    }

    /**
     * Asks the fused provider for its cached last location. This is not a fresh fix, so on a
     * device with no cached location the result is null and latNow, lonNow and locationNow keep
     * their old values.
     */
    private fun getCurrentLocation() {
        fusedLocationClient.lastLocation
            .addOnSuccessListener(object : OnSuccessListener<Location?>{
                override fun onSuccess(location: Location?) {
                    location?.let {
                        latNow = it.latitude
                        lonNow  = it.longitude
                      locationNow = LatLng(latNow, lonNow)
                    }
                }
            })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // 12 matches the request code passed to requestPermissions in onViewCreated. Only the
        // first result is checked to decide whether to retry the last-location lookup and, once the
        // map is ready, show the my-location layer.
        if (requestCode == 12 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // This first lookup may have happened before permission existed, so it is repeated now
            // that permission is granted.
            getCurrentLocation()
            if (::mMap.isInitialized) mMap.isMyLocationEnabled = true
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Periodic counterpart of getAllDeviceFirst. It parses the same response the same way, but
     * only updates the existing markers, the i-th with the i-th device, instead of adding markers or
     * moving the camera.
     */
    private fun getAllDevice() {
        // Restarts the 11-second countdown shown in the toolbar. The fetch repeats every 9
        // seconds, so the counter normally drops to about 2 s and then starts again from the top.
        countTimer()
        // A new client is built for each call, with 30-second connect and 120-second read/write
        // timeouts.
        val okHttpClient = OkHttpClient()
            .newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        val anRequest = AndroidNetworking.get("https://api-mobile.fleettrack.example/api/get_all_devices")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()

        anRequest.getAsJSONArray(object : JSONArrayRequestListener {
            override fun onResponse(response: JSONArray?) {
                // Before the map is ready, or once the view is gone, there are no markers to update.
                view ?: return
                if (!::mMap.isInitialized) return
                // Throws if the library passes a null array.
                response!!
                Log.d("device", response.toString())
                // Emptied on every response.
                device.clear()
                builder = LatLngBounds.builder()
                // Device i is matched to markers[i] from getAllDeviceFirst. This is correct only
                // while the server returns the devices in the same order.
                for (i in 0 until response.length()) {
                    // getJSONObject, getString and getInt throw JSONException when a field is
                    // missing. Nothing catches that here, so one malformed device ends the whole
                    // response from that point on.
                    val icon = response.getJSONObject(i).getJSONObject("icon")
                    // DEVICE Properties
                    val devName = response.getJSONObject(i).getString("name")
                    val devId = response.getJSONObject(i).getInt("id")
                    val traccar = response.getJSONObject(i).getJSONObject("traccar")


                    // get sensor details
                    val sensors = response.getJSONObject(i).getJSONArray("sensors")
                    // Without this reset, a device with no odometer, temperature or fuel sensor
                    // would show the previous device's value.
                    odometer = "-"
                    temperature = "-"
                    fuelTank = "-"
                    // If a device has two sensors of the same type, the later one wins.
                    for (j in 0 until sensors.length()) {
                        val type = sensors.getJSONObject(j).getString("type")
                        if (type == "odometer") {
                            // A value that is not a number leaves 0.0. For example, "123456.7"
                            // becomes 123456, which the German format groups as "123.456",
                            // followed by a space and the unit.
                            var odometer_value = 0.0
                            try {
                                odometer_value =
                                    sensors.getJSONObject(j).getString("odometer_value").toDouble()
                            } catch (e: NumberFormatException) {

                            }
                            odometer = NumberFormat.getNumberInstance(Locale.GERMAN)
                                .format(odometer_value.toInt())
                                .toString() + " " + sensors.getJSONObject(j)
                                .getString("unit_of_measurement")
                        }
                        // The value and unit are joined without a space, so "25" and "°C" give
                        // "25°C". The fuel tank below is built the same way.
                        if (type == "temperature") {
                            temperature = sensors.getJSONObject(j).getString("value") + sensors.getJSONObject(j)
                                .getString("unit_of_measurement")
                        }
                        if (type == "fuel_tank") {
                            fuelTank = sensors.getJSONObject(j).getString("value") + sensors.getJSONObject(j)
                                .getString("unit_of_measurement")
                        }
                    }

                    //Traccar Properties
                    val deviceTime = traccar.getString("device_time")
                    val serverTime = traccar.getString("server_time")
                    val speed = traccar.getString("speed")
                    val power = traccar.getString("power")
                    val protocol = traccar.getString("protocol")
                    val other: String = traccar.getString("other")
                    val engine_off_at: String = traccar.getString("engine_off_at")
                    var course = 0
                    var validLat = 0.0
                    var validLng = 0.0
                    // If either coordinate is missing or not numeric, both end up 0.0. For
                    // example, a valid latitude with a missing longitude is reset to 0.0 in the
                    // catch block, and the longitude was never set.
                    try {
                        validLat = traccar.getDouble("lastValidLatitude")
                        validLng = traccar.getDouble("lastValidLongitude")
                    } catch (e: Exception) {
                        validLat = 0.0
                    }
                    // A missing course gives 0, so the icon is not rotated.
                    try {
                        course = traccar.getInt("course")
                    } catch (e: Exception) {
                        course = 0
                    }

                    var time = "-"
                    var battery = "-"

                    // The fix time is read only while the device reports a device time. Otherwise
                    // it stays "-".
                    if (deviceTime != "null" && !deviceTime.isNullOrEmpty()) {
                        time = traccar.getString("time")
                    }
                    // other holds tag-delimited values. Each value is the text between the first
                    // opening tag and the next closing tag. If the closing tag is missing,
                    // substringBefore keeps the whole rest of the text.
                    if (other.contains("<batterylevel>")) {
                        battery = other.substringAfter("<batterylevel>")
                            .substringBefore("</batterylevel>") + " %"
                    }
                    // For example, "<sat>9</sat>" gives "9 satelit". Without the tag, the result
                    // is "-".
                    satellite = if (other.contains("<sat>")) {
                        other.substringAfter("<sat>")
                            .substringBefore("</sat>") + " satelit"
                    } else {
                        "-"
                    }
                    val charge = if (other.contains("<charge>")) {
                        other.substringAfter("<charge>").substringBefore("</charge>")
                    } else {
                        "-"
                    }
                    var ignition = "-"
                    if (other.contains("<ignition>")) {
                        ignition = other.substringAfter("<ignition>").substringBefore("</ignition>")
                    }
                    var isBlocked = "-"
                    // toBoolean is case-insensitive, so "TRUE" gives "true". Any other text inside
                    // the tag gives "false".
                    if (other.contains("<blocked>")) {
                        isBlocked = other.substringAfter("<blocked>")
                            .substringBefore("</blocked>")
                            .toBoolean().toString()
                    }
                    if ((speed.toDoubleOrNull() ?: 0.0) > 10) {
                        statusObj = "Berjalan " + speed.toDouble().toInt() + " kph"
                        engineStatus = "ON"
                    } else {
                        // At 10 kph or below, the label depends on whether a device time exists.
                        // The engine state comes from the ignition tag, or "-" when there is no
                        // device time either.
                        statusObj = if (deviceTime != "null" && !deviceTime.isNullOrEmpty()) {
                            "Berhenti"
                        } else {
                            "Not connected"
                        }
                        engineStatus = if (ignition == "true") {
                            "ON"
                        } else {
                            if (deviceTime != "null" && !deviceTime.isNullOrEmpty()) {
                                "OFF"
                            } else {
                                "-"
                            }
                        }
                    }
                    // The external-power text comes from the charge tag. It is "-" only when there
                    // is neither a charge of true nor a device time.
                    accu = if (charge == "true") {
                        "External power ON"
                    } else {
                        if (deviceTime != "null" && !deviceTime.isNullOrEmpty()) {
                            "External power OFF"
                        } else {
                            "-"
                        }
                    }

                    // OBJECT PROPERTIES
                    val iconPath = icon.getString("path")
                    // The icon URL is the site base joined with the path the server returns for
                    // this device.
                    val iconUrl = "https://fleettrack.example/" + iconPath

                    // The icon loads in the background; the marker takes it once it has come.
                    val iconLoad = Ion.with(activity)
                        .load(iconUrl)
                        .asBitmap()
                    // Rotates by the course in degrees. Positive angles turn clockwise on screen,
                    // so a course of 90 points the icon right.
                    val matrix = Matrix()
                    matrix.postRotate(course.toFloat())

                    val devicePosition = LatLng(validLat, validLng)

                    // The map holds a single info-window adapter, so setting it for every device
                    // just replaces it. Each refresh also restores it after getPoi installed its
                    // own.
                    val infoWindowAdapter = CustomInfoWindowFullAdapter(activity as Activity, true)
                    mMap.setInfoWindowAdapter(infoWindowAdapter)

                    builder.include(devicePosition)

                        // A fresh marker view is inflated with no parent for each device.
                        // createDrawableFromView gives it layout parameters before measuring it.
                        val markerView =
                            LayoutInflater.from(this@MonitorFragment.context)
                                .inflate(R.layout.custom_marker, null)
                        objText = markerView.findViewById(R.id.txtMessage)
                        objText.text = devName
                        objIcon = markerView.findViewById(R.id.icon)
                        objArrow = markerView.findViewById(R.id.arrow)

                        if (isFull) {
                            objText.visibility = View.VISIBLE
                            objArrow.visibility = View.VISIBLE
                        } else {
                            objText.visibility = View.INVISIBLE
                            objArrow.visibility = View.INVISIBLE
                        }
                        // live Tracking
                        if (i < markers.size) {
                            // Only indices that already have a marker are updated. A device added
                            // since the last getAllDeviceFirst gets no marker until the markers
                            // are rebuilt.
                            val marker = markers[i]
                            marker.title = devName
                            // The snippet is the device id, then "|test_", then the fields joined
                            // by "_". The next/prev buttons read the id back from the text before
                            // "|".
                            marker.snippet =
                                devId.toString()+"|test_" + devName +
                                        "_" + time + "_" + battery + "_" +
                                        satellite + "_" +
                                        speed + "_" + accu + "_" + engineStatus + "_" + statusObj + "_" + odometer + "_" + isBlocked + "_" + temperature + "_" + fuelTank
                            // A failed load, or a marker taken off the map meanwhile, keeps the
                            // icon it has.
                            drawIconWhenLoaded(iconLoad, marker, objIcon, markerView, matrix)
                            // The anchor is the left edge at half height, the same as when the
                            // marker was created.
                            marker.setAnchor(0F, 0.5F)
                            marker.position =
                                devicePosition
                        }

                }
                // LatLngBounds.Builder.build throws when no point was included, so an empty
                // response leaves the previous bounds.
                if (response.length() > 0) {
                    bounds = builder.build()
                }
                isFirstRun = false
            }


            // Errors are only shown as a toast. The next scheduled run simply tries again.
            override fun onError(error: ANError?) {
                view ?: return
                Toast.makeText(
                    activity,
                    "Error occurred: \n" + error?.message + " \n " + error?.errorDetail,
                    Toast.LENGTH_LONG
                ).show()
            }
        })
    }

    /**
     * Builds the device markers from scratch. It does not check mMap itself; it is called from
     * onMapReady and from the info button, both of which run only after the map exists. It does
     * not remove old markers from the map; the info button clears the map before calling it.
     */
    private fun getAllDeviceFirst() {
        countTimer()
        val okHttpClient = OkHttpClient()
            .newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        val anRequest = AndroidNetworking.get("https://api-mobile.fleettrack.example/api/get_all_devices")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()

        anRequest.getAsJSONArray(object : JSONArrayRequestListener {
            override fun onResponse(response: JSONArray?) {
                // An answer that comes after the view is gone is dropped.
                view ?: return
                response!!
                Log.d("device", response.toString())
                device.clear()
                // Dropping the old marker references also makes any icon load still pending for
                // them skip its drawing, since drawIconWhenLoaded checks that markers contains its
                // marker.
                markers.clear()
                builder = LatLngBounds.builder()
                // Parses each device the same way as getAllDevice. The differences are the camera
                // step and that every device gets a new marker.
                for (i in 0 until response.length()) {
                    val icon = response.getJSONObject(i).getJSONObject("icon")
                    // DEVICE Properties
                    val devName = response.getJSONObject(i).getString("name")
                    val devId = response.getJSONObject(i).getInt("id")
                    val traccar = response.getJSONObject(i).getJSONObject("traccar")


                    // get sensor details
                    val sensors = response.getJSONObject(i).getJSONArray("sensors")
                    odometer = "-"
                    temperature = "-"
                    fuelTank = "-"
                    for (j in 0 until sensors.length()) {
                        val type = sensors.getJSONObject(j).getString("type")
                        if (type == "odometer") {
                            var odometer_value = 0.0
                            try {
                                odometer_value =
                                    sensors.getJSONObject(j).getString("odometer_value").toDouble()
                            } catch (e: NumberFormatException) {

                            }
                            odometer = NumberFormat.getNumberInstance(Locale.GERMAN)
                                .format(odometer_value.toInt())
                                .toString() + " " + sensors.getJSONObject(j)
                                .getString("unit_of_measurement")
                        }
                        if (type == "temperature") {
                            temperature = sensors.getJSONObject(j).getString("value") + sensors.getJSONObject(j)
                                .getString("unit_of_measurement")
                        }
                        if (type == "fuel_tank") {
                            fuelTank = sensors.getJSONObject(j).getString("value") + sensors.getJSONObject(j)
                                .getString("unit_of_measurement")
                        }
                    }

                    //Traccar Properties
                    val deviceTime = traccar.getString("device_time")
                    val serverTime = traccar.getString("server_time")
                    val speed = traccar.getString("speed")
                    val power = traccar.getString("power")
                    val protocol = traccar.getString("protocol")
                    val other: String = traccar.getString("other")
                    val engine_off_at: String = traccar.getString("engine_off_at")
                    var course = 0
                    var validLat = 0.0
                    var validLng = 0.0
                    try {
                        validLat = traccar.getDouble("lastValidLatitude")
                        validLng = traccar.getDouble("lastValidLongitude")
                    } catch (e: Exception) {
                        validLat = 0.0
                    }
                    try {
                        course = traccar.getInt("course")
                    } catch (e: Exception) {
                        course = 0
                    }

                    var time = "-"
                    var battery = "-"

                    if (deviceTime != "null" && !deviceTime.isNullOrEmpty()) {
                        time = traccar.getString("time")
                    }
                    if (other.contains("<batterylevel>")) {
                        battery = other.substringAfter("<batterylevel>")
                            .substringBefore("</batterylevel>") + " %"
                    }
                    satellite = if (other.contains("<sat>")) {
                        other.substringAfter("<sat>")
                            .substringBefore("</sat>") + " satelit"
                    } else {
                        "-"
                    }
                    val charge = if (other.contains("<charge>")) {
                        other.substringAfter("<charge>").substringBefore("</charge>")
                    } else {
                        "-"
                    }
                    var ignition = "-"
                    if (other.contains("<ignition>")) {
                        ignition = other.substringAfter("<ignition>").substringBefore("</ignition>")
                    }
                    var isBlocked = "-"
                    if (other.contains("<blocked>")) {
                        isBlocked = other.substringAfter("<blocked>")
                            .substringBefore("</blocked>")
                            .toBoolean().toString()
                    }
                    if ((speed.toDoubleOrNull() ?: 0.0) > 10) {
                        statusObj = "Berjalan " + speed.toDouble().toInt() + " kph"
                        engineStatus = "ON"
                    } else {
                        statusObj = if (deviceTime != "null" && !deviceTime.isNullOrEmpty()) {
                            "Berhenti"
                        } else {
                            "Not connected"
                        }
                        engineStatus = if (ignition == "true") {
                            "ON"
                        } else {
                            if (deviceTime != "null" && !deviceTime.isNullOrEmpty()) {
                                "OFF"
                            } else {
                                "-"
                            }
                        }
                    }
                    accu = if (charge == "true") {
                        "External power ON"
                    } else {
                        if (deviceTime != "null" && !deviceTime.isNullOrEmpty()) {
                            "External power OFF"
                        } else {
                            "-"
                        }
                    }

                    // OBJECT PROPERTIES
                    val iconPath = icon.getString("path")
                    val iconUrl = "https://fleettrack.example/" + iconPath

                    // The icon loads in the background and is drawn into the marker once it has
                    // come; until then, or when the load fails, the marker shows its label only.
                    val iconLoad = Ion.with(activity)
                        .load(iconUrl)
                        .asBitmap()
                    val matrix = Matrix()
                    matrix.postRotate(course.toFloat())

                    val devicePosition = LatLng(validLat, validLng)

                   val infoWindowAdapter = CustomInfoWindowFullAdapter(activity as Activity, true)
                    mMap.setInfoWindowAdapter(infoWindowAdapter)

                    builder.include(devicePosition)

                    // center the camera on the last device
                    if (i == response.length() - 1) {
                        // Only the last device in the response sets the selection. For a response
                        // of 3 devices, this happens at i == 2, which fills lastLat/lastLng,
                        // deviceId and the address.
                        lastLat = validLat
                        lastLng = validLng
                        deviceId = devId
                        convertNameLocation(validLat, validLng)

                        // Centers on that device at zoom level zoomObj (4).
                        mMap.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(devicePosition, zoomObj)
                        )
                    }

                    val markerView =
                        LayoutInflater.from(this@MonitorFragment.context)
                            .inflate(R.layout.custom_marker, null)
                    objText = markerView.findViewById(R.id.txtMessage)
                    objText.text = devName
                    objIcon = markerView.findViewById(R.id.icon)

                    objArrow = markerView.findViewById(R.id.arrow)

                    // isFull hides the name label and arrow but keeps their space (INVISIBLE), so
                    // the icon keeps the same size and anchor.
                    if (isFull) {
                        objText.visibility = View.VISIBLE
                        objArrow.visibility = View.VISIBLE
                    } else {
                        objText.visibility = View.INVISIBLE
                        objArrow.visibility = View.INVISIBLE
                    }

                    // The first icon is the marker view without its image. drawIconWhenLoaded
                    // redraws it once the image has loaded.
                    val markerOptions = MarkerOptions()
                        .position(devicePosition)
                        .title(devName)
                        .anchor(0F, 0.5F)
                        .snippet(
                            devId.toString()+"|test_" + devName +
                                    "_" + time + "_" + battery + "_" +
                                    satellite + "_" +
                                    speed + "_" + accu + "_" + engineStatus + "_" + statusObj + "_" + odometer + "_" + isBlocked + "_" + temperature + "_" + fuelTank
                        )
                        .icon(
                            BitmapDescriptorFactory.fromBitmap(
                                createDrawableFromView(
                                    markerView
                                )
                            )
                        )
                    // The marker is added to markers before drawIconWhenLoaded, because its
                    // callback draws only for markers still in that list.
                    marker = mMap.addMarker(markerOptions)!!
                    markers.add(marker)
                    drawIconWhenLoaded(iconLoad, marker, objIcon, markerView, matrix)
                    // The map shows one info window at a time, so after the loop only the last
                    // device's window stays open.
                    marker.showInfoWindow()
                    // The window is anchored at 15% of the icon width from the left, on its top
                    // edge.
                    marker.setInfoWindowAnchor(0.15f, 0f)
                }
                if (response.length() > 0) {
                    bounds = builder.build()
                }

                isFirstRun = false
            }

            override fun onError(error: ANError?) {
                // handle error
                view ?: return
                Toast.makeText(
                    activity,
                    "Error occurred: \n" + error?.message + " \n " + error?.errorDetail,
                    Toast.LENGTH_LONG
                ).show()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs a fetch right away and then every 9 seconds. For example, resuming at 0 s fetches
        // at 0, 9, 18 s and so on, until onPause removes the pending run.
        mainHandler.post(updateTextTask)
    }

    override fun onPause() {
        super.onPause()
        mainHandler.removeCallbacks(updateTextTask)
    }

    /**
     * Device markers in response order. They are filled by getAllDeviceFirst, updated by index in
     * getAllDevice, and stepped through by next/prev.
     */
    var markers = arrayListOf<Marker>()

    lateinit var mainHandler: Handler
    /**
     * Reschedules itself after each fetch without waiting for the response. A slow answer can
     * therefore arrive after the next request has already started.
     */
    private val updateTextTask = object : Runnable {
        override fun run() {
            getAllDevice()
            mainHandler.postDelayed(this, 9000)
        }
    }

    private fun initialButton(view: View) {
        view.findViewById<ImageButton>(R.id.btnzoomIn).setOnClickListener {
            // The zoom buttons animate the map by one zoom step.
            isMoveCam = false
            mMap.animateCamera(CameraUpdateFactory.zoomIn())
        }

        view.findViewById<ImageButton>(R.id.btnzoomOut).setOnClickListener {
            isMoveCam = false
            mMap.animateCamera(CameraUpdateFactory.zoomOut())
        }

        // Turns the traffic layer on or off and swaps the button image to match.
        view.findViewById<ImageButton>(R.id.btnToggleTraffic).setOnClickListener {
            if (!mapTraffic) {
                mapTraffic = true
                mMap.isTrafficEnabled = true
                view.findViewById<ImageButton>(R.id.btnToggleTraffic).setImageResource(R.drawable.traffic)
            } else {
                mapTraffic = false
                mMap.isTrafficEnabled = false
                view.findViewById<ImageButton>(R.id.btnToggleTraffic).setImageResource(R.drawable.traffic_white)
            }
        }
        //btnToggleMapType
        view.findViewById<ImageButton>(R.id.btnToggleMapType).setOnClickListener {
            // Switches between the normal and hybrid map types. It also changes the address
            // frame's background color and the button image.
            if (mapType == "normal") {
                mapType = "hybrid"
                mMap.mapType = GoogleMap.MAP_TYPE_HYBRID
                requireView().findViewById<FrameLayout>(R.id.frameAddress)
                    .setBackgroundColor(Color.parseColor("#C3FFFFFF"))

                view.findViewById<ImageButton>(R.id.btnToggleMapType)
                    .setImageResource(R.drawable.icon_map_hybrid)
            } else {
                mapType = "normal"
                mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                requireView().findViewById<FrameLayout>(R.id.frameAddress)
                    .setBackgroundColor(Color.parseColor("#587A7A7A"))
                view.findViewById<ImageButton>(R.id.btnToggleMapType)
                    .setImageResource(R.drawable.icon_layer_white)
            }
        }

        // Opens the command list for deviceId, which is 0 until the first load has finished.
        view.findViewById<ImageButton>(R.id.btnCommand).setOnClickListener {
            val intent = Intent(activity, CommandListActivity::class.java)
            intent.putExtra("device_id", deviceId)
            startActivity(intent)
        }

        // Opens the panorama screen at the selected device's last coordinates.
        view.findViewById<ImageButton>(R.id.btnPanorama).setOnClickListener {
            val intent = Intent(activity, PanoramaActivity::class.java)
            intent.putExtra("device_id", deviceId)

            intent.putExtra("lat", lastLat)
            intent.putExtra("lng", lastLng)
            startActivity(intent)
        }

        view.findViewById<ImageButton>(R.id.btnDirection).setOnClickListener {
            // Starts navigation to the selected device. For lastLat 1.5 and lastLng 2.5, the URI
            // is "google.navigation:q=1.5,2.5".
            val gmmIntentUri = Uri.parse("google.navigation:q=$lastLat,$lastLng")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            startActivity(mapIntent)
        }
        // btnToggleTextMarker
        view.findViewById<ImageButton>(R.id.btnInfoFull).setOnClickListener {
            if (!isFull) {
                isFull = true
                mMap.clear()
                getAllDeviceFirst()
                requireView().findViewById<ImageButton>(R.id.btnInfoFull)
                    .setImageResource(R.drawable.icon_t_orange)
            } else {
                isFull = false
                mMap.clear()
                getAllDeviceFirst()
                requireView().findViewById<ImageButton>(R.id.btnInfoFull)
                    .setImageResource(R.drawable.icon_t)
            }
            Toast.makeText(activity, "Info Marker : $isFull", Toast.LENGTH_LONG).show()
        }

        // The first tap loads and shows the POIs; the next tap removes them again.
        view.findViewById<ImageButton>(R.id.btnTogglePoi).setOnClickListener {
            if (!isPoi) {
                isPoi = true
                getPoi()
                requireView().findViewById<ImageButton>(R.id.btnTogglePoi)
                    .setImageResource(R.drawable.icon_poi_red)
            } else {
                isPoi = false
                removeMarkerPoi()
                requireView().findViewById<ImageButton>(R.id.btnTogglePoi)
                    .setImageResource(R.drawable.icon_poi)
            }
            Toast.makeText(activity, "Show POI : $isPoi", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Removes each POI marker from the map and empties the list. Emptying the list also makes any
     * icon load still pending for them skip its drawing.
     */
    private fun removeMarkerPoi() {
        for (removingMarker in mMarkerPois)
            removingMarker.remove()
        mMarkerPois.clear()
    }

    /**
     * Loads the account's map icons once and adds a marker for each one. The markers are built the
     * same way as device markers, but without rotation or later updates.
     */
    private fun getPoi() {
        val okHttpClient = OkHttpClient()
            .newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        val anRequest = AndroidNetworking.get("https://api-mobile.fleettrack.example/api/get_user_map_icons")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()

        anRequest.getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                view ?: return
                Log.d("poi", response.toString())
                response!!
                // Only a status of "1" adds markers. Any other status does nothing at all, not
                // even show a toast.
                if (response.getString("status") == "1") {
                    val mapIcons = response.getJSONObject("items").getJSONArray("mapIcons")

                    for (i in 0 until mapIcons.length()) {
                        val url = mapIcons.getJSONObject(i).getJSONObject("map_icon").getString("url")
                        // Loads in the background; the marker takes the icon once it has come.
                        val iconLoad = Ion.with(activity)
                            .load(url)
                            .asBitmap()

                        // Works whether coordinates arrive as a nested object or as a JSON string,
                        // because both become JSON text before being parsed again.
                        val coordinates = JSONObject(mapIcons.getJSONObject(i).get("coordinates").toString())
                        // lat and lng are sent as text. A value that is not a number throws
                        // NumberFormatException, which nothing catches.
                        val lat = coordinates.getString("lat").toDouble()
                        val lng = coordinates.getString("lng").toDouble()


                        // A JSON null name or description becomes the text "null".
                        val mapName = mapIcons.getJSONObject(i).get("name").toString()
                        val mapDesc = mapIcons.getJSONObject(i).get("description").toString()

                        val poiPosition = LatLng(lat, lng)
                        val markerView = LayoutInflater.from(this@MonitorFragment.context)
                            .inflate(R.layout.custom_marker, null)
                        markerView.findViewById<TextView>(R.id.txtMessage).text = mapName

                        // The POI snippet starts with "poi_", followed by the name and the
                        // description, joined with "_".
                        val poiMarker = mMap.addMarker(
                            MarkerOptions()
                                .position(poiPosition)
                                .snippet(
                                    "poi_" + mapName +
                                            "_" + mapDesc + "_battery_satellite_speed_accu_engineStatus_statusObj"
                                )
                                .title(mapName)
                                .anchor(0F, 0.5F)
                                .icon(
                                    BitmapDescriptorFactory.fromBitmap(
                                        createDrawableFromView(
                                            markerView
                                        )
                                    )
                                )
                        )

                        mMarkerPois.add(poiMarker!!)
                        // A failed load, or POIs turned off meanwhile, leaves the marker as it is.
                        iconLoad.setCallback { e, loaded ->
                            if (loaded == null || !mMarkerPois.contains(poiMarker)) return@setCallback
                            // POI icons are only doubled and never rotated, so a 24x24 image
                            // becomes 48x48.
                            val bitmapIcon = Bitmap.createScaledBitmap(
                                loaded,
                                loaded.width * 2,
                                loaded.height * 2, true
                            )
                            markerView.findViewById<ImageView>(R.id.icon).setImageBitmap(bitmapIcon)
                            poiMarker.setIcon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(markerView)))
                        }

                        // Installs the adapter with false for the whole map. The next device
                        // refresh installs the adapter with true again.
                        val infoWindowAdapter = CustomInfoWindowFullAdapter(activity as Activity, false)
                        mMap.setInfoWindowAdapter(infoWindowAdapter)

                    }

                }

            }


            override fun onError(error: ANError?) {
                // handle error
                view ?: return
                Toast.makeText(
                    activity,
                    "Error occurred: \n" + error?.message + " \n " + error?.errorDetail,
                    Toast.LENGTH_LONG
                ).show()
            }
        })
    }

    /**
     * Formats the time from dateStart until now as the two largest units. It returns "" when
     * dateStart is in the future or cannot be parsed. The time is parsed in the default time zone.
     */
    private fun getDifDate(dateStart: String): String {

        try {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val d1 = format.parse(dateStart)
            val d2 = Date()

            val diff: Long = d2.time - d1.time
            // Integer division truncates at each step. For example, 93784 s gives 1563 minutes, 26
            // hours and 1 day, so the result is "1 hari 2 jam".
            seconds = diff / 1000
            minutes = seconds / 60
            val hours = minutes / 60
            val days = hours / 24
            if (d1.before(d2)) {
                Log.e("oldDate", "is previous date")

                Log.e(
                    "Difference: ",
                    " seconds: $seconds minutes: $minutes hours: $hours days: $days"
                )
                if (days > 0) {
                    return "$days hari ${hours - (days * 24)} jam"
                } else if (hours > 0) {
                    return "$hours jam ${minutes - (hours * 60)} menit"
                } else return "$minutes menit ${seconds - (minutes * 60)} detik"

            }
        } catch (exception: ParseException) {
            exception.printStackTrace()
        }
        return ""
    }

    internal lateinit var timer: CountDownTimer
    private fun countTimer() {
        // Cancelling the previous timer keeps a single countdown writing to the toolbar.
        if (::timer.isInitialized)
            timer.cancel()

        // Counts 11 seconds in 1-second ticks, showing whole seconds left. For example, 7400 ms
        // left shows " 7 s". onFinish does nothing, so the last tick's text stays until the next
        // fetch.
        timer = object : CountDownTimer(11000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                toolbarTimer.text = " " + millisUntilFinished / 1000 + " s"
            }

            override fun onFinish() {

            }
        }.start()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // The my-location layer requires location permission to be granted. Otherwise the Maps API
        // throws SecurityException, so it is enabled here only if granted already, else on the grant.
        if (GPSTracker.checkPermission(activity)) mMap.isMyLocationEnabled = true
        // Passes the whole snippet as the "device_id" extra, not just the number. POI info windows
        // open the tracking screen the same way, with a snippet that starts with "poi_".
        mMap.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
            override fun onInfoWindowClick(clickedMarker: Marker) {
                Log.d("monitor", clickedMarker.position.toString())

                val intent = Intent(activity, DeviceTrackingActivity::class.java)
                intent.putExtra("device_id", clickedMarker.snippet)
                startActivity(intent)
            }

        })


        // Steps forward and wraps around. With 3 markers, pos goes 0→1→2→0. Nothing happens with
        // one marker or none.
        requireView().findViewById<ImageButton>(R.id.btnNext).setOnClickListener {
            Log.d("pos", pos.toString())
            if (markers.size > 1) {
                if (pos < markers.size - 1) {
                    pos++
                } else {
                    pos = 0
                }
                convertNameLocation(markers[pos].position.latitude, markers[pos].position.longitude)
                // Moves the camera without changing the zoom.
                mMap.moveCamera(CameraUpdateFactory.newLatLng(markers[pos].position))
                markers[pos].showInfoWindow()
                markers[pos].setInfoWindowAnchor(0.15f, 0f)
                // The id is the text before "|". For "17|test_...", this gives 17.
                deviceId = markers[pos].snippet!!.split("|")[0].toInt()
                lastLat = markers[pos].position.latitude
                lastLng = markers[pos].position.longitude

            }
        }

        // Steps back and wraps around. With 3 markers, pos goes 2→1→0→2.
        requireView().findViewById<ImageButton>(R.id.btnPrev).setOnClickListener {
            Log.d("pos-prev", pos.toString())
            if (markers.size > 1) {
                if (pos > 0) {
                    pos--
                    convertNameLocation(markers[pos].position.latitude, markers[pos].position.longitude)
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(markers[pos].position))
                    markers[pos].showInfoWindow()
                    markers[pos].setInfoWindowAnchor(0.15f, 0f)
                } else {
                    pos = markers.size - 1
                    Log.d("pos-prev-after-1", pos.toString())
                    // Here pos already equals markers.size - 1, so this is the same marker as
                    // markers[pos].
                    convertNameLocation(markers[markers.size-1].position.latitude, markers[markers.size-1].position.longitude)
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(markers[markers.size-1].position))
                    markers[pos].showInfoWindow()
                    markers[pos].setInfoWindowAnchor(0.15f, 0f)
                }
                Log.d("pos-prev-after-2", pos.toString())
                deviceId = markers[pos].snippet!!.split("|")[0].toInt()
                lastLat = markers[pos].position.latitude
                lastLng = markers[pos].position.longitude
            }
        }

        // The devices are drawn on the map, so they are first fetched once it is ready.
        getAllDeviceFirst()
    }

    /**
     * Once the device's icon has come, it is doubled in size, rotated by the course in degrees
     * (matrix) and drawn into iconView, and the marker takes the whole marker view. Rotating by
     * anything other than a multiple of 90 enlarges the bitmap to its bounding box. For example, a
     * 32x32 icon becomes 64x64 and, at 45°, about 91x91. A failed load, or a marker taken off the
     * map meanwhile, keeps the icon it has.
     */
    private fun drawIconWhenLoaded(iconLoad: Future<Bitmap>, marker: Marker, iconView: ImageView, markerView: View, matrix: Matrix) {
        // Runs once the load finishes and draws only if the bitmap arrived and the marker is still
        // in markers.
        iconLoad.setCallback { e, bitmapIcon ->
            if (bitmapIcon == null || !markers.contains(marker)) return@setCallback
            val bos = Bitmap.createScaledBitmap(
                bitmapIcon,
                bitmapIcon.width,
                bitmapIcon.height, true
            )
            // Doubles the width and height before rotating.
            val scaled = Bitmap.createScaledBitmap(
                bitmapIcon,
                bitmapIcon.width * 2,
                bitmapIcon.height * 2, true
            )
            // The filter flag true smooths the rotated edges.
            val rotated = Bitmap.createBitmap(
                scaled, 0, 0, scaled.width, scaled.height,
                matrix, true
            )
            iconView.setImageBitmap(rotated)
            // The whole marker view is re-rendered, so the name label and arrow stay around the
            // new icon.
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(markerView)))
        }
    }

    /**
     * Renders a view that is not on screen into a bitmap exactly as large as the view measures.
     */
    fun createDrawableFromView(view: View): Bitmap {
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        // A view inflated with no parent has no layout parameters, so WRAP_CONTENT is set before
        // measuring.
        view.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // The raw pixel sizes have no mode bits, and View.MeasureSpec reads them as UNSPECIFIED,
        // so the view measures to its content.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
        // The view is laid out across the whole display, but the bitmap below keeps only the
        // measured width and height.
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.buildDrawingCache()
        // ARGB_8888 keeps the area around the label transparent.
        val bitmap = Bitmap.createBitmap(
            view.measuredWidth,
            view.measuredHeight,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    /**
     * Looks up one address for the point in the default locale. An IOException or an empty result
     * leaves the address text unchanged.
     */
    private fun convertNameLocation(lat: Double, lng: Double) {
        val geocoder = Geocoder(activity, Locale.getDefault())
        try {
            val list = geocoder.getFromLocation(lat, lng, 1)
            // Throws if getFromLocation returns null.
            if (list!!.isNotEmpty()) {
                tvAddress.text = list[0].getAddressLine(0)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
