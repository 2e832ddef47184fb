/*
 * Replays one device's recorded route on a map for a chosen period. The period comes from the
 * launching intent or from the search overlay. In that path, initRadio turns the picked option
 * into from/to dates and hours, and getHistory fetches the history, draws stop markers and the red
 * route, and fills routeHistory with moving points only. The play button then drives playback,
 * which steps a single marker through routeHistory on a Handler, one point every speed
 * milliseconds, drawing blue segments and moving the progress bar. The index, end index and point
 * count are shared by loading and replay, and initRadio resets them before each search load.
 */
package net.milafen.view.ui.device.map

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatRadioButton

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
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.appbar.MaterialToolbar
import com.koushikdutta.ion.Ion

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import net.milafen.R
import net.milafen.adapter.CustomInfoWindowPlaybackAdapter
import net.milafen.helper.SessionManager

import okhttp3.OkHttpClient

import org.json.JSONObject

/**
 * Registers itself with getMapAsync in onCreate and receives the map in onMapReady; until then
 * mMap is unset, which getHistory checks before clearing the map.
 */
class PlaybackActivity : AppCompatActivity(), OnMapReadyCallback {
    private lateinit var location : LatLng
    private lateinit var locationFirst : LatLng
    private lateinit var rectLine : PolylineOptions
    private lateinit var mMap : GoogleMap
    private var resizedIcon : Bitmap? = null
    private var marker : Marker? = null
    private lateinit var session : SessionManager
    /**
     * Moving points (speed above 0) of the loaded period, in response order; each tick reads
     * latitude, longitude, speed, course and time from them. It is cleared only in initRadio, so
     * it starts empty on the first load from onCreate.
     */
    var routeHistory = arrayListOf<JSONObject>()
    private var deviceId : Int = 0
    private lateinit var deviceIcon : String
    private lateinit var deviceName : String
    /**
     * End of the blue trail drawn so far; each tick draws from it to the new point. It is null
     * only before the first tick, which sets it to that tick's point, so the first segment has
     * zero length.
     */
    private var lastCoordinate : LatLng? = null
    /**
     * True from Play until Pause or the last point; the tick also reads it to choose what the
     * progress bar counts.
     */
    private var isPlaying = false
    /**
     * Index in routeHistory of the next point to replay; pausing leaves it as is so Play resumes
     * there, and initRadio zeroes it.
     */
    private var i = 0
    /**
     * Set to routeHistory.size - 1 after loading; replay keeps running while this is not less than
     * i.
     */
    private var lastPointIndex = 0
    /**
     * Number of moving points (routeHistory.size), the divisor of the progress percentage.
     */
    private var pointCount = 0
    private lateinit var runnable : Runnable
    /**
     * Created in playback(); initRadio checks isInitialized before using it because a search can
     * come before any replay.
     */
    private lateinit var handler: Handler
    var mMarkers = arrayListOf<Marker>()
    var polylines = arrayListOf<Polyline>()
    var spinner : Spinner? = null
    private var isResume = false
    /**
     * Delay in milliseconds between replay ticks; the speed radio group sets 1000, 800, 500, 300
     * or 100, so a smaller value plays faster.
     */
    var speed = 500
    private var mapType = "normal"
    private var mapTraffic = false
    private lateinit var builder : LatLngBounds.Builder
    private var bitmapIcon : Bitmap? = null
    /**
     * Reference days as yyyy-MM-dd, computed once in onCreate and used by initRadio for its preset
     * ranges.
     */
    private var todayDate = "null"
    private var tomorrowDate = "null"
    private var yesterdayDate = "null"
    /**
     * Period sent to the server: date parts as yyyy-MM-dd and hour parts as HH:mm, set from the
     * intent in onCreate or from the overlay in initRadio.
     */
    private var fromDate = "null"
    private var toDate = "null"
    private var fromHour = "00:00"
    private var toHour = "00:00"
    /**
     * Shared by the from and to pickers; each pick writes year, month, day, hour and minute into
     * it before formatting, so the text shown always comes from the latest pick.
     */
    private var myCalendar : Calendar = Calendar.getInstance()
    /**
     * Box around the moving points, built in getHistory once at least one such point exists and
     * used to frame the camera.
     */
    private lateinit var bounds : LatLngBounds
    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(
            R.layout.activity_playback)
        val mapFragment : SupportMapFragment = supportFragmentManager.findFragmentById(
            R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        session = SessionManager(this)

        // Every extra arrives as a string. from_date and to_date are expected to hold a date and a
        // time with a space between them, which is split further down.
        deviceId = (intent.extras?.getString("device_id") ?: "").toInt()
        fromDate = intent.extras?.getString("from_date") ?: ""
        toDate = intent.extras?.getString("to_date") ?: ""
        deviceIcon = intent.extras?.getString("device_icon") ?: ""
        deviceName = intent.extras?.getString("device_name") ?: ""
        // The periode label shows the raw strings here, before the split below.
        findViewById<TextView>(R.id.periode).text = "$fromDate - $toDate"


        // The device icon loads in the background; until it has arrived (or when it fails) the
        // playback marker has the default icon.
        Ion.with(this).load(deviceIcon).asBitmap().setCallback { e, loaded ->
            if (loaded == null) return@setCallback
            bitmapIcon = loaded
            // Doubles both sides, e.g. a 32×32 icon becomes 64×64, with filtering for smoother
            // scaling; playback uses resizedIcon, while bitmapIcon keeps the unscaled image.
            resizedIcon = Bitmap.createScaledBitmap(loaded, (loaded.width * 2), (loaded.height *2), true)
        }
        // Splits each "date time" value at the space, e.g. a value shaped yyyy-MM-dd HH:mm leaves
        // the date part in fromDate and HH:mm in fromHour, because the request sends them as
        // separate parameters.
        var fromDateMod = fromDate.split(" ".toRegex()).toTypedArray()
        fromDate = fromDateMod[0]
        fromHour = fromDateMod[1]
        var toDateMod = toDate.split(" ".toRegex()).toTypedArray()
        toDate = toDateMod[0]
        toHour = toDateMod[1]

        var toolbar = findViewById<View>(R.id.toolbar) as MaterialToolbar
        toolbar.title = resources.getString(R.string.playback_device) +" "+ deviceName
        setSupportActionBar(findViewById(
            R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true) // for back button
        }

        // Today, tomorrow and yesterday are fixed when the screen is created; Calendar.add rolls
        // over month and year ends, so the day after a month's last day is the next month's first.
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        todayDate = sdf.format(Date())
        val c = Calendar.getInstance()
        c.add(Calendar.DAY_OF_YEAR, 1)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        tomorrowDate = dateFormat.format(c.time)

        val cc = Calendar.getInstance()
        cc.add(Calendar.DAY_OF_YEAR, -1)
        val dFormat = SimpleDateFormat("yyyy-MM-dd")
        yesterdayDate = dFormat.format(cc.time)

        // A from date equal to the string null means no period yet, so the search overlay opens
        // and nothing loads; any other value loads the intent's period at once.
        if (fromDate.equals("null")){
            findViewById<TextView>(R.id.periode).text = ""
            findViewById<FrameLayout>(R.id.search_playback_overlay).visibility = View.VISIBLE
        } else {
            getHistory()
        }

        findViewById<EditText>(R.id.from_date_custom).setOnClickListener {
            showDatePickerFrom()
        }
        findViewById<EditText>(R.id.to_date_custom).setOnClickListener {
            showDatePickerTo()
        }

        findViewById<Button>(R.id.cancelSearchPlayback).setOnClickListener {
            findViewById<FrameLayout>(R.id.search_playback_overlay).visibility = View.GONE

        }

        // Maps the checked label to the tick delay; a label not listed leaves speed unchanged. A
        // running replay picks up the new delay at its next re-post, since each tick reads speed
        // when it schedules the next one.
        findViewById<RadioGroup>(R.id.radioSpeedPlayback).setOnCheckedChangeListener { group, checkedId ->
            val radioButton = findViewById<View>(checkedId) as RadioButton
            if (radioButton.text.toString().equals("Sangat Lambat")){
                speed = 1000
            } else  if (radioButton.text.toString().equals("Lambat")){
                speed = 800
            } else if (radioButton.text.toString().equals("Normal")){
                speed = 500
            }else if (radioButton.text.toString().equals("Cepat")){
                speed = 300
            }else if (radioButton.text.toString().equals("Sangat Cepat")){
                speed = 100
            }
            findViewById<FrameLayout>(R.id.speed_playback_overlay).visibility = View.GONE

        }

        // Tapping the overlay's background also closes it.
        findViewById<FrameLayout>(R.id.speed_playback_overlay).setOnClickListener {
            findViewById<FrameLayout>(R.id.speed_playback_overlay).visibility = View.GONE
        }
        // Custom needs both fields filled. Each empty field gets an error and becomes the focus
        // target, so with both empty the to field gets focus. Preset options skip the check.
        // initRadio runs before getHistory because it stops the replay, resets its state and sets
        // the dates the request sends.
        findViewById<Button>(R.id.btnSearchPlayback).setOnClickListener(View.OnClickListener {
            val selectedId: Int = findViewById<RadioGroup>(R.id.radioSearchPlayback).checkedRadioButtonId
            val radioButton = findViewById<View>(selectedId) as RadioButton
            if(radioButton.text.toString().equals("Custom")){
                var cancel = false
                var focusView : EditText? = null

                if (findViewById<EditText>(R.id.from_date_custom).text.isEmpty()) {
                    findViewById<EditText>(R.id.from_date_custom).setError("Mohon isi tanggal")
                    focusView = findViewById<EditText>(R.id.from_date_custom)
                    cancel = true
                } else {
                    findViewById<EditText>(R.id.from_date_custom).setError(null)
                }

                if (findViewById<EditText>(R.id.to_date_custom).text.isEmpty()) {
                    findViewById<EditText>(R.id.to_date_custom).setError("Mohon isi tanggal")
                    focusView = findViewById<EditText>(R.id.to_date_custom)
                    cancel = true
                } else {
                    findViewById<EditText>(R.id.to_date_custom).setError(null)
                }

                if (cancel) {
                    focusView!!.requestFocus()
                } else {
                    initRadio()
                    getHistory()
                }
            } else {
                initRadio()
                getHistory()
            }
        })

        findViewById<ImageView>(R.id.ib_close_notice_p).setOnClickListener { findViewById<FrameLayout>(R.id.screen_popup_parkir).visibility = View.GONE }

        findViewById<ImageView>(R.id.start_playback).setOnClickListener {
            // Nothing to replay before a period with moving points has loaded (playback() starts
            // at locationFirst and reads routeHistory).
            if (routeHistory.isEmpty()) return@setOnClickListener
            // Starting removes the marker left by an earlier run and builds a fresh one; pausing
            // keeps i, so the next Play continues from that point.
            if(!isPlaying) {
                removeMarkers()
                isPlaying = true
                findViewById<ImageView>(R.id.start_playback).setImageResource(R.drawable.ic_circle_pause)
                playback()
            } else {
                isPlaying = false
                findViewById<ImageView>(R.id.start_playback).setImageResource(R.drawable.ic_circle_play_material)
                // Runnables posted to a Handler travel in messages whose what is 0, so this drops
                // the pending tick and the replay halts where it is.
                handler.removeMessages(0)
            }
        }
    }
    /**
     * Stops any replay, zeroes the index, end index, point count and progress, then derives the
     * period from the checked search option. The two presets cover one whole day, from 00:00 to
     * 00:00 of the next day. Any other label reads the custom fields, whose text is split at the
     * space the pickers put between date and time.
     */
    private fun initRadio(){
        routeHistory.clear()
        findViewById<ImageView>(R.id.start_playback).setImageResource(R.drawable.ic_circle_play_material)
        isPlaying = false
        if (this::handler.isInitialized) handler.removeMessages(0)
        removeMarkers()
        i = 0
        lastPointIndex = 0
        pointCount = 0
        findViewById<ProgressBar>(R.id.progress_horizontal).setProgress(0, true)
        var selectedId = findViewById<RadioGroup>(R.id.radioSearchPlayback).checkedRadioButtonId
        val radioButton = findViewById<RadioButton>(selectedId)
        when(radioButton.text){
            "Hari ini" -> {
                fromDate = todayDate
                fromHour = "00:00"
                toDate = tomorrowDate
                toHour = "00:00"
            }
            "Kemarin" -> {
                fromDate = yesterdayDate
                fromHour = "00:00"
                toDate = todayDate
                toHour = "00:00"
            }
            else -> {
                val date1 = findViewById<EditText>(R.id.from_date_custom).text.toString().split(" ")
                fromDate = date1[0]
                val date2 = findViewById<EditText>(R.id.to_date_custom).text.toString().split(" ")
                toDate = date2[0]
                val time1 = findViewById<EditText>(R.id.from_date_custom).text.toString().split(" ")
                fromHour = time1[1]
                val time2 = findViewById<EditText>(R.id.to_date_custom).text.toString().split(" ")
                toHour = time2[1]
            }
        }
        // The label now shows the hours too, unlike the date-only text set in onCreate.
        findViewById<TextView>(R.id.periode).text = "$fromDate $fromHour - $toDate $toHour"
    }

    /**
     * Puts the moving marker at locationFirst with the playback info window adapter, then posts
     * the first tick at once; each tick re-posts itself after speed ms until the last point. The
     * marker only jumps to routeHistory[i] on that first tick, so a resumed replay starts from
     * locationFirst for one frame.
     */
    private fun playback(){
        val options = MarkerOptions()
            .position(locationFirst)
            .title("test")
            .snippet("1_2_3")
            .icon(resizedIcon?.let { BitmapDescriptorFactory.fromBitmap(it) });
        mMap.setInfoWindowAdapter(CustomInfoWindowPlaybackAdapter(this))
        marker = mMap.addMarker(options)
        marker!!.showInfoWindow()

        handler = Handler()
        runnable = object : Runnable {
            override fun run() {
                // Runs while i is within the loaded points; with lastPointIndex at -1 (no moving
                // points) the tick only shows the end toast.
                if (lastPointIndex >= i) {
                    val lat = routeHistory[i].getString("latitude").toDouble()
                    val lng = routeHistory[i].getString("longitude").toDouble()
                    val latlng = LatLng(lat, lng)

                    if ( lastCoordinate == null ) lastCoordinate =  latlng

                    if (marker != null) {
                        // The title carries the speed, the rotation takes course as degrees, and
                        // the snippet is speed, time and a fixed third part joined by underscores
                        // for the info window adapter.
                        marker!!.setTitle(routeHistory[i].getString("speed") + " km/jam")
                        marker!!.rotation = routeHistory[i].getString("course")
                            .toFloat()
                        marker!!.setSnippet(routeHistory[i].getString("speed") + "_" + routeHistory[i].getString("time")+"_test")
                        marker!!.setAnchor(0.5f, 0.5f)
                        marker!!.showInfoWindow()
                        marker!!.setInfoWindowAnchor(0.5f, 0.5f)
                        marker!!.position = latlng
                    }

                    // The same marker is added to mMarkers on every tick; removeMarkers takes it
                    // off the map at the next Play or search.
                    mMarkers.add(marker!!)
                    // Each tick adds its own two-point blue polyline, from the new point back to
                    // the previous one, and keeps it in polylines.
                    polylines.add(mMap.addPolyline(
                        PolylineOptions().add(
                            latlng,
                            LatLng(lastCoordinate!!.latitude, lastCoordinate!!.longitude)).width(5f).color(Color.BLUE)))
                    lastCoordinate = latlng

                    // Reaching lastPointIndex ends the replay without re-posting. i stays there,
                    // so a later Play shows only that last point and ends again until initRadio
                    // resets i.
                    if(i == lastPointIndex) {
                        Toast.makeText(this@PlaybackActivity, "Akhir perjalanan", Toast.LENGTH_LONG).show()
                        findViewById<ImageView>(R.id.start_playback).setImageResource(R.drawable.ic_circle_play_material)
                        isPlaying = false
                    } else {
                        i++
                        handler.postDelayed(this, speed.toLong())
                    }

                    // The points replayed so far (i while playing on, all of them at the end) over
                    // all points, in floating point, e.g. i = 5 with pointCount = 20 gives 25.0,
                    // shown as 25 %.
                    val persen = (if (isPlaying) i else pointCount).toDouble()/pointCount  * 100
                    Log.d("percent", pointCount.toString())
                    Log.d("percent-", lastPointIndex.toString())
                    Log.d("percent--", i.toString())
                    Log.d("percent-%", persen.toString())
                    // The double is cut to an int, e.g. 33.3 becomes 33, and the bar animates to
                    // it.
                    findViewById<ProgressBar>(R.id.progress_horizontal).setProgress(persen.toInt(), true)
                }else {
                    // Reached when i has passed lastPointIndex, for example when nothing moving
                    // was loaded.
                    Toast.makeText(this@PlaybackActivity, "Akhir perjalanan", Toast.LENGTH_LONG).show()
                }
            }

        }
        handler.post(runnable)

    }

    /**
     * Only markers gathered in mMarkers are removed; stop markers and polylines stay until
     * mMap.clear in getHistory.
     */
    private fun removeMarkers(){
        for (marker  in mMarkers){
            marker.remove()
        }
        mMarkers.clear()
    }

    /**
     * Hides the search overlay, clears everything drawn on the map and requests the period's
     * history. The client allows 30 s to connect and 120 s to read or write. The request sends the
     * session token, the device id and the dates and times as separate parameters. The response
     * handler then draws the route and fills routeHistory.
     */
    private fun getHistory() {
        findViewById<FrameLayout>(R.id.search_playback_overlay).visibility = View.GONE
        if (this::mMap.isInitialized) mMap.clear()
        showLoading()
        Log.d("date-playback", fromDate)
        Log.d("date-playback", toDate)
        Log.d("date-playback", fromHour)
        Log.d("date-playback", toHour)
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        val anr = AndroidNetworking.get("https://api-mobile.fleettracker.example/api/get_history")
            .addQueryParameter("lang","en")
        anr.addQueryParameter("user_api_hash", session.token)
            .addQueryParameter("device_id", deviceId.toString())
            .addQueryParameter("from_date", fromDate)
            .addQueryParameter("to_date", toDate)
            .addQueryParameter("from_time", fromHour)
            .addQueryParameter("to_time", toHour)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response : JSONObject?) {
                hideLoading()
                // The response holds an items array of segments. Each segment has a status and its
                // own items array of points, whose latitude, longitude, speed, course, time and id
                // are read as strings.
                val items = response!!.getJSONArray("items")
                // One red PolylineOptions gathers every moving point across all segments. Each
                // addPolyline call below draws a new polyline holding all points gathered so far.
                rectLine = PolylineOptions().width(7f).color(Color.RED)
                builder = LatLngBounds.builder()
                for (i in 0 until items.length()) {
                    Log.d("item", items.toString())

                    val history = items.getJSONObject(i).getJSONArray("items")
                    // status 2 is a stop, marked with a stop icon
                    if (items.getJSONObject(i).getInt("status") == 2) {
                        val stop = items.getJSONObject(i).getJSONArray("items")
                        val latlnStop : LatLng
                        if (stop.length() > 0) {
                            // The stop is marked at the segment's last point.
                            val latStop = stop.getJSONObject(stop.length() - 1).getString("latitude").toDouble()
                            val lngStop = stop.getJSONObject(stop.length() - 1).getString("longitude").toDouble()
                            latlnStop = LatLng(latStop, lngStop)
                        } else {
                            // A stop without points has no place to mark, and adds nothing to
                            // the route.
                            continue
                        }
                        val show = items.getJSONObject(i).getString("show")
                        val left = items.getJSONObject(i).getString("left")
                        val time = items.getJSONObject(i).getString("time")
                        val optionStop = MarkerOptions()
                            .position(latlnStop)
                            .title("Stop")
                            .snippet(show + "_" + left+ "_" + time)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_route_stop))
                        mMap.addMarker(optionStop)
                    }
                    // Segments with status 5 add no points; every other status, stops included,
                    // goes through the point loop.
                    if (items.getJSONObject(i).getInt("status") != 5) {
                        for (j in 0 until history.length()) {
                            Log.d("item-detail", history.getJSONObject(j).getString("id"))
                            Log.d("item-detail-speed", history.getJSONObject(j).getString("speed"))

                            // The first point of each segment overwrites locationFirst whatever
                            // its speed, so afterwards it holds the first point of the last
                            // segment looped over; playback starts its marker there.
                            if (j == 0) {
                                val latFirst = history.getJSONObject(j).getString("latitude").toDouble()
                                val lngFirst = history.getJSONObject(j).getString("longitude").toDouble()
                                locationFirst = LatLng(latFirst, lngFirst)
                            }
                            val lat = history.getJSONObject(j).getString("latitude").toDouble()
                            val lng = history.getJSONObject(j).getString("longitude").toDouble()
                            location = LatLng(lat, lng)
                            val speed = history.getJSONObject(j).getString("speed")
                            // only moving points are drawn and kept for playback
                            if (speed.toInt() > 0) {
                                rectLine.add(location)
                                mMap.addPolyline(rectLine)

                                routeHistory.add(history.getJSONObject(j))
                                builder.include(location)
                            }

                            // Recomputed on every point, so after the loop lastPointIndex =
                            // size - 1 and pointCount = size. With no moving points,
                            // lastPointIndex ends at -1 and Play does nothing.
                            lastPointIndex = routeHistory.size - 1
                            pointCount = routeHistory.size

                        }
                        // builder.build() needs at least one included point, hence the size check.
                        if (routeHistory.size > 0) {
                            bounds = builder.build()
                        }
                    }
                    // Frames the moving points with 20 px padding once there are at least two. It
                    // runs after every segment, and the last call covers every moving point.
                    if (routeHistory.size > 1) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20))
                    }
                }
                Log.d("item-detail-length", lastPointIndex.toString())
                Log.d("item-detail-length", routeHistory.size.toString())
                Log.d("item-detail-isi", routeHistory.toString())
                // Any marker tap opens the stop panel; returning true consumes the tap, so the
                // map's default handling does not run.
                mMap.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
                    override fun onMarkerClick(marker: Marker): Boolean {
                        showDialogPark(marker)
                        return true
                    }
                })
            }

            // On failure the map stays cleared and routeHistory keeps whatever it held before the
            // request.
            override fun onError(anError: ANError?) {
                hideLoading()
                Toast.makeText(this@PlaybackActivity, "Error occurred: \n${anError?.message} \n ${anError?.errorDetail}", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Fills the stop panel from the marker's underscore-joined snippet. The duration's unit
     * letters are replaced in order, e.g. "1h 5min 3s" becomes "1 jam 5 menit 3 detik".
     */
    private fun showDialogPark(mark : Marker){
        findViewById<FrameLayout>(R.id.screen_popup_parkir).visibility = View.VISIBLE

        var snippetParts = mark.snippet!!.split("_")
        var arrived = snippetParts[0]
        var departed = snippetParts[1]
        var duration = snippetParts[2].replace("h", " jam").replace("min", " menit").replace("s", " detik")
        // The address comes from getAddress on this thread and is empty when none is found.
        findViewById<TextView>(R.id.alamat).text = "Alamat : ${getAddress(mark.position.latitude, mark.position.longitude)}"
        findViewById<TextView>(R.id.location_park).text = "Koordinat : ${mark.position.latitude} , ${mark.position.longitude}"
        findViewById<TextView>(R.id.streetview).text = "Lihat streetview : Tampilkan"
        findViewById<TextView>(R.id.arrived).text = "Datang : $arrived"
        findViewById<TextView>(R.id.departed).text = "Pergi : $departed"
        findViewById<TextView>(R.id.duration_park).text = "Durasi : $duration"
        findViewById<TextView>(R.id.streetview).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Opens Street View at the marker's coordinates, limited to the package
                // com.google.android.apps.maps; tapping the coordinates starts navigation through
                // any app that handles the URI.
                val gmmIntentUri =
                    Uri.parse("google.streetview:cbll=${mark.position.latitude},${mark.position.longitude}")
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                mapIntent.setPackage("com.google.android.apps.maps")
                startActivity(mapIntent)
            }
        })

        findViewById<TextView>(R.id.location_park).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val navigation = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=${mark.position.latitude},${mark.position.longitude}"))
                startActivity(navigation)
            }
        })
    }

    /**
     * Geocoder.getFromLocation runs synchronously on the calling thread. It asks for one result
     * and returns "" when there is none (null or empty) or on IOException.
     */
    private  fun getAddress (lat : Double, long : Double) : CharSequence{
        val geocoder = Geocoder(this, Locale.getDefault())
        try {
            val result = geocoder.getFromLocation(lat, long, 1)
            if(!result.isNullOrEmpty()){
                var address = result[0].getAddressLine(0)
                return address
            }
        } catch (e : IOException) {
            e.printStackTrace()
        }
        return ""
    }

    override fun onMapReady(googleMap : GoogleMap) {
        mMap = googleMap
    }

    /**
     * mapType holds the current state as a string and flips between normal and hybrid, mirrored on
     * the map and the button icon.
     */
    fun toggleMapType(view: View){
        if (mapType.equals("normal")) {
            mapType = "hybrid"
            mMap.mapType = GoogleMap.MAP_TYPE_HYBRID
            findViewById<ImageButton>(R.id.btnToggleMapType).setImageResource(R.drawable.icon_map_hybrid)
        }
        else {
            mapType = "normal"
            mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            findViewById<ImageButton>(R.id.btnToggleMapType).setImageResource(R.drawable.icon_layer_white)
        }
        Toast.makeText(this, "Map Type : $mapType", Toast.LENGTH_LONG).show()
    }

    /**
     * Flips the traffic layer and its button icon together, kept in mapTraffic.
     */
    fun toggleTraffic(view: View){
        if (!mapTraffic) {
            mapTraffic = true
            mMap.isTrafficEnabled = true
            findViewById<ImageButton>(R.id.btnToggleTraffic).setImageResource(R.drawable.traffic)
        }
        else {
            mapTraffic = false
            mMap.isTrafficEnabled = false
            findViewById<ImageButton>(R.id.btnToggleTraffic).setImageResource(R.drawable.traffic_white)
        }
        Toast.makeText(this, "Map Traffic : $mapTraffic", Toast.LENGTH_LONG).show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_playback, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.setting_date -> {
                findViewById<FrameLayout>(R.id.search_playback_overlay).visibility = View.VISIBLE
                true
            }
            R.id.setting_speed -> {
                findViewById<FrameLayout>(R.id.speed_playback_overlay).visibility = View.VISIBLE
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The loading overlay is faded in while the history request runs.
     */
    private fun showLoading(){
        animateView(findViewById<View>(R.id.progress_overlay), View.VISIBLE)
    }

    private fun hideLoading(){
        animateView(findViewById<View>(R.id.progress_overlay), View.GONE)

    }

    /**
     * Always makes the view visible and fades its alpha to 0.4 over 200 ms, then sets the
     * requested visibility when the fade ends. Showing starts from alpha 0, so the overlay fades
     * in to 0.4. Hiding fades from the current alpha to 0.4 and then sets GONE.
     */
    private fun animateView(view: View, toVisibility: Int) {
        if (toVisibility == View.VISIBLE) {
            view.alpha = 0f
        }
        view.visibility = View.VISIBLE
        view.animate().setDuration(200).alpha(0.4f).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.visibility = toVisibility
            }
        })
    }

    /**
     * A date dialog opens on today, and confirming it chains a 24-hour time dialog opened at the
     * current time; only confirming both writes the field.
     */
    private fun showDatePickerFrom() {
        val c = Calendar.getInstance()
        val dpd = DatePickerDialog(this, { _, year, month, day ->
            /*Called when the user selects the Date*/
            myCalendar[Calendar.YEAR] = year
            myCalendar[Calendar.MONTH] = month
            myCalendar[Calendar.DAY_OF_MONTH] = day
            val tpd = TimePickerDialog(this,
                { _, sHour, sMinute ->
                    myCalendar[Calendar.HOUR_OF_DAY] = sHour
                    myCalendar[Calendar.MINUTE] = sMinute
                    updateDateFrom()
                },
                c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE], true)
            tpd.show()
        },
            c[Calendar.YEAR],
            c[Calendar.MONTH],
            c[Calendar.DAY_OF_MONTH]
        )
        dpd.show()

    }
    /**
     * The space in yyyy-MM-dd HH:mm is what initRadio splits on. Checking the custom option makes
     * the next search read these fields.
     */
    private fun updateDateFrom() {
        val myFormat = "yyyy-MM-dd HH:mm"
        val sdf = SimpleDateFormat(myFormat)
        findViewById<EditText>(R.id.from_date_custom).setText(sdf.format(myCalendar.time))
        findViewById<AppCompatRadioButton>(R.id.custom).isChecked = true
    }

    private fun showDatePickerTo() {
        val c = Calendar.getInstance()
        val dpd = DatePickerDialog(this, { _, year, month, day ->
            /*Called when the user selects the Date*/myCalendar[Calendar.YEAR] = year
            myCalendar[Calendar.MONTH] = month
            myCalendar[Calendar.DAY_OF_MONTH] = day
            val tpd = TimePickerDialog(this,
                { _, sHour, sMinute ->
                    myCalendar[Calendar.HOUR_OF_DAY] = sHour
                    myCalendar[Calendar.MINUTE] = sMinute
                    updateDateTo()
                },
                c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE], true)
            tpd.show()
        },
            c[Calendar.YEAR],
            c[Calendar.MONTH],
            c[Calendar.DAY_OF_MONTH]
        )
        dpd.show()

    }
    /**
     * Unlike the from field, this leaves the checked search option unchanged.
     */
    private fun updateDateTo() {
        val myFormat = "yyyy-MM-dd HH:mm"
        val sdf = SimpleDateFormat(myFormat)
        findViewById<EditText>(R.id.to_date_custom).setText(sdf.format(myCalendar.time))

    }
    /**
     * Each tap animates one zoom level in; goZoomOut goes one level out.
     */
    fun goZoomIn(view: View) {
        mMap.animateCamera(CameraUpdateFactory.zoomIn())
    }

    fun goZoomOut(view: View) {
        mMap.animateCamera(CameraUpdateFactory.zoomOut())
    }
}
