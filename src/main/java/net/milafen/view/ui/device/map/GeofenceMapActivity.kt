/*
 * Shows one tracked device on a Google map and, when the launching extra marks it as a geofence,
 * the fence polygon around it. onCreate hides the buttons this screen does not use, splits the
 * "device_id" extra into extraFields and asks for the map asynchronously. When onMapReady stores
 * mMap, it draws the polygon, fits the camera to it, and then calls getDevice. getDevice fetches
 * the device as JSON, adds the marker, and later swaps in the device's own icon turned to its
 * course. The toggle and command methods take a View, as click handlers do, and work on the same
 * mMap and deviceId.
 */
package net.milafen.view.ui.device.map

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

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
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.material.appbar.MaterialToolbar
import com.koushikdutta.ion.Ion

import java.util.concurrent.TimeUnit

import net.milafen.R
import net.milafen.adapter.CustomInfoWindowAdapter
import net.milafen.helper.SessionManager
import net.milafen.view.ui.device.cmd.CommandListActivity

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GeofenceMapActivity : AppCompatActivity(), OnMapReadyCallback {

    private lateinit var mMap: GoogleMap
    /**
     * Only "normal" and "hybrid" occur; toggleMapType flips between them and keeps the button
     * image in step.
     */
    private var mapType: String = "normal"
    private var mapTraffic = false
    /**
     * onMapReady reads index 2 only when index 1 equals "geofence"; index 0 becomes deviceId and
     * index 3 becomes the toolbar title.
     */
    private lateinit var extraFields: List<String>
    private var isGeofence = false
    private var deviceId = 0
    private var nameLocation:String?=null
    private lateinit var bitmapIcon: Bitmap
    private lateinit var iconUrl: String
    private lateinit var session:SessionManager
    var lat = 0.0
    var lng = 0.0
    /**
     * Assigned in getDevice's response handler before the icon load starts, so the icon callback
     * always has a marker to update.
     */
    lateinit var marker: Marker
    var locations = ArrayList<LatLng>()
    /**
     * Collects the fence vertices in array order during onMapReady and is added to the map once,
     * after the loop.
     */
    var poly = PolygonOptions()

    private var isFirstRun = true
    private lateinit var bounds:LatLngBounds
    private lateinit var builder:LatLngBounds.Builder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_geofence)
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        val btnTraffic: ImageButton = findViewById(R.id.btnToggleTraffic)
        btnTraffic.visibility = View.GONE
        val btnNavigate: ImageButton = findViewById(R.id.btnDirection)
        btnNavigate.visibility = View.GONE
        val btnStreet: ImageButton = findViewById(R.id.btnPanorama)
        btnStreet.visibility = View.GONE

        val frameAddress:FrameLayout=findViewById(R.id.frameAddress)
        frameAddress.visibility = View.GONE

        val btnCommand: ImageButton = findViewById(R.id.btnCommand)
        btnCommand.visibility = View.GONE

        session = SessionManager(this)

        // "device_id" extra: id|type|geofence points (JSON)|title
        val extras = intent?.extras
        val deviceExtra = extras?.getString("device_id")
        // The extra needs at least four "|"-separated fields, because indexes 1 to 3 are read
        // below, and the first field must be an integer for toInt.
        extraFields = (deviceExtra ?: "").split("|")

        //set isGeofence here
        if(extraFields[1] == "geofence") isGeofence = true
        //set device id
        deviceId = extraFields[0].toInt()

        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
        toolbar.title = extraFields[3]
        // The same toolbar view is looked up a second time so it can be registered as the action
        // bar; the up button it enables is handled in onOptionsItemSelected.
        val toolbarOrg: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbarOrg)
        val ab = getSupportActionBar()
        ab?.setDisplayHomeAsUpEnabled(true)
        iconUrl =
            "http://vendor.example/images/device_icons/rotating/2.png"
        // Only fetched here (nothing reads it), so nothing waits for it.
        Ion.with(this)
            .load(iconUrl)
            .asBitmap()

        val prefs = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
        isFirstRun = prefs.getBoolean("isFirstRun", true)
        // The response handler in getDevice writes to mMap, which is only assigned in onMapReady,
        // so getDevice is called from there.
    }

    /**
     * Builds a client for this request only, with a 30 s connect timeout and 120 s read and write
     * timeouts, then queries the device by deviceId with the session token.
     */
    private fun getDevice() {
        var okHttpClient: OkHttpClient = OkHttpClient()
        okHttpClient = okHttpClient.newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        AndroidNetworking.get("https://api-mobile.vendor.example/api/get_device_by_id")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .addQueryParameter("device_id", deviceId.toString())
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {

                override fun onResponse(deviceDetails: JSONObject?) {
                    Log.d("device", deviceDetails.toString())
                    // Only a device (an answer with an "id") is drawn; a null body or an answer
                    // without "id" (an error) draws nothing.
                    if (deviceDetails?.has("id") == true) {
                        val icon = deviceDetails.getJSONObject("icon")
                        val deviceModel = deviceDetails.getString("device_model")
                        val simNumber = deviceDetails.getString("sim_number")
                        val expiredDate = deviceDetails.getString("expiration_date")
                        val plateNumber = deviceDetails.getString("plate_number")
                        val installDate = deviceDetails.getString("installation_date")
                        val createdAt = deviceDetails.getString("created_at")
                        val lastUpdate = deviceDetails.getString("created_at")
                        val traccar = deviceDetails.getJSONObject("traccar")
                        val deviceTime = traccar.getString("device_time")
                        val serverTime = traccar.getString("server_time")
                        val speed = traccar.getString("speed")
                        val powerStatus = traccar.getString("power")
                        val protocol = traccar.getString("protocol")
                        // The marker sits at the last valid latitude and longitude of the nested
                        // object, and course (an int) later sets the icon rotation in degrees.
                        val lat = traccar.getDouble("lastValidLatitude")
                        val lng = traccar.getDouble("lastValidLongitude")
                        val angle = traccar.getInt("course")
                        val fixedTime = traccar.getString("time")
                        val imei = deviceDetails.getString("imei")
                        val name = deviceDetails.getString("name")
                        //set bitmap rotation data
                        val iconUrl =
                            "https://vendor.example/" + icon.getString("path")
                        val deviceLastPosition = LatLng(lat, lng)

                        val markerOptions = MarkerOptions()
                        markerOptions.position(deviceLastPosition).title(name)
                            .snippet(name + "_" + fixedTime + "_" + "test")
                        // The custom info window adapter is set on each response, before the
                        // marker is added and its window shown.
                        mMap.setInfoWindowAdapter(CustomInfoWindowAdapter(this@GeofenceMapActivity))
                        marker = mMap.addMarker(markerOptions)
                        marker.showInfoWindow()
                        // The device's icon replaces the default one once it has loaded. A failed
                        // load leaves the default icon.
                        Ion.with(this@GeofenceMapActivity)
                            .load(iconUrl)
                            .asBitmap()
                            .setCallback { e, loaded ->
                                if (loaded == null) return@setCallback
                                var bitmapSrc: Bitmap = loaded
                                val matrix = Matrix()
                                matrix.postRotate(angle.toFloat())

                                // Scaling to the bitmap's own width and height leaves its size
                                // unchanged before the rotation step.
                                val bitmap =
                                    Bitmap.createScaledBitmap(
                                        bitmapSrc,
                                        bitmapSrc.getWidth(),
                                        bitmapSrc.getHeight(),
                                        true
                                    )

                                // Rotate the icon by the device's course
                                bitmapSrc = Bitmap.createBitmap(
                                    bitmap,
                                    0,
                                    0,
                                    bitmap.getWidth(),
                                    bitmap.getHeight(),
                                    matrix,
                                    true
                                )
                                // Replaces the icon of the marker that is already on the map, so
                                // no second marker appears.
                                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmapSrc))
                            }

                        val prefs = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
                        prefs.getBoolean("isFirstRun", false)
                    }
                }

                // Shows the error message and detail on separate lines. There is no retry, so the
                // map keeps only the polygon, if any.
                override fun onError(anError: ANError?) {
                    Toast.makeText(
                        this@GeofenceMapActivity,
                        "Error occurred: " + "\n" + anError?.message + " " + "\n" + " " + anError?.errorDetail,
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * Runs once the map is ready. It must assign mMap first, because the polygon code here and
     * getDevice's handler both use it.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        if (isGeofence) {
            Log.d("geofence",extraFields[2])
            var json: JSONArray?
            try {
                //GeofenceData
                builder = LatLngBounds.builder()

                // extraFields[2] must be a JSON array of objects whose "lat" and "lng" are numeric
                // strings; array order becomes the polygon's vertex order.
                json = JSONArray(extraFields[2])
                for (n in 0 until json.length()) {
                    // For an element {"lat":"1.5","lng":"2.0"} the loop adds the vertex (1.5, 2.0)
                    // to both the polygon and the bounds.
                    val porsi = json.getJSONObject(n)
                    Log.d("json",n.toString()+"="+porsi)
                    val lat =porsi.getString("lat")
                    val lng =porsi.getString("lng")
                    poly.add(LatLng(lat.toDouble(),lng.toDouble()))
                    builder.include(LatLng(lat.toDouble(),lng.toDouble()))
                }
                // The array needs at least one point, because build() on a builder with no points
                // throws IllegalStateException.
                bounds = builder.build()
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
            // ARGB colour: alpha 0x7F is 127 of 255, so the blue fill is about half transparent,
            // while the stroke is opaque.
            poly.fillColor(0x7F4AA2E5)
            poly.strokeColor(Color.rgb(51,51,255))
            mMap.addPolygon(poly)
            // The camera waits for the map-loaded callback because newLatLngBounds without a size
            // needs the map view to have been laid out; 20 is the padding in pixels.
            mMap.setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20))
            })
        }
        // Called for both geofence and plain views, so the device marker is drawn either way.
        getDevice()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.getItemId()) {
            // The toolbar's up arrow acts like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Fades the progress overlay in from alpha 0 to 0.4.
     */
    private fun showLoading() {
        val progressOverlay = findViewById<FrameLayout>(R.id.progress_overlay)
        animateView(progressOverlay, View.VISIBLE)
    }

    /**
     * Animates the overlay to alpha 0.4 and then hides it when the animation ends.
     */
    private fun hideLoading() {
        val progressOverlay = findViewById<FrameLayout>(R.id.progress_overlay)
        animateView(progressOverlay, View.GONE)
    }

    /**
     * The view is made visible first so the fade shows. Only a move to VISIBLE resets alpha to 0,
     * and both directions end at alpha 0.4, after which the listener applies the target
     * visibility, for example GONE.
     */
    private fun animateView(view: View, toVisibility: Int) {
        if (toVisibility == View.VISIBLE) {
            view.alpha = 0f
        }
        view.visibility = View.VISIBLE
        view.animate().setDuration(200).alpha(0.4f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.visibility = toVisibility
                }
            })
    }

    /**
     * The mapType string decides the branch, so it must stay in step with the map's real type;
     * each call also shows the new type in a toast.
     */
    fun toggleMapType(view: View) {
        if (mapType == "normal") {
            mapType = "hybrid"
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID)
            val btnType: ImageButton = findViewById(R.id.btnToggleMapType)
            btnType.setImageResource(R.drawable.icon_map_hybrid);
        } else {
            mapType = "normal"
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL)
            val btnType: ImageButton = findViewById(R.id.btnToggleMapType)
            btnType.setImageResource(R.drawable.icon_layer_white);
        }
        val str = "Map Type : " + mapType
        Toast.makeText(this, str, Toast.LENGTH_LONG).show()
    }

    /**
     * Passes deviceId as an Int extra under "device_id" to the command list.
     */
    fun goToCommand(view: View) {
        val intent = Intent(this, CommandListActivity::class.java)
        intent.putExtra("device_id", deviceId)
        startActivity(intent)
    }

    /**
     * Mirrors toggleMapType: it flips mapTraffic, sets the map's traffic layer to match, swaps the
     * button image and shows the new state in a toast.
     */
    fun toggleTraffic(view: View) {
        if (mapTraffic == false) {
            mapTraffic = true
            mMap.setTrafficEnabled(true)
            val btnTraffic: ImageButton = findViewById(R.id.btnToggleTraffic)
            btnTraffic.setImageResource(R.drawable.traffic);
        } else {
            mapTraffic = false
            mMap.setTrafficEnabled(false)
            val btnTraffic: ImageButton = findViewById(R.id.btnToggleTraffic)
            btnTraffic.setImageResource(R.drawable.traffic_white)
        }
        val str = "Map Traffic : " + mapTraffic
        Toast.makeText(this, str, Toast.LENGTH_LONG).show()
    }


}
