/*
 * Shows one tracker event on a Google map. onCreate sets up the layout, toolbar and map fragment,
 * reads the event id from the launching intent and starts an icon download. When the map is ready,
 * onMapReady stores it and calls getDetail. getDetail fetches the event, reverse-geocodes its
 * coordinates into the address line, places a marker with a custom info window and retitles the
 * toolbar. It also calls getDevice, which fetches the event's device and downloads that device's
 * icon into bitmapIcon. A loading overlay fades in before the event request and is hidden when the
 * request succeeds or fails.
 */
package net.milafen.view.ui.event

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Geocoder
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.appbar.MaterialToolbar
import com.koushikdutta.ion.Ion

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import net.milafen.R
import net.milafen.adapter.CustomInfoWindowAdapter
import net.milafen.helper.SessionManager

import okhttp3.OkHttpClient

import org.json.JSONObject

/**
 * The activity is its own map callback, so onCreate can pass `this` to getMapAsync.
 */
class MapsEventActivity : AppCompatActivity(), OnMapReadyCallback {

    private lateinit var mMap: GoogleMap
    /**
     * Stays 0 when the intent carries no extras, and that 0 is then sent as the event_id query
     * value.
     */
    private var eventId:Int=0
    private lateinit var iconUrl:String
    /**
     * Assigned only inside Ion callbacks, so reading it before any download succeeds throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bitmapIcon:Bitmap
    /**
     * Starts empty and is only overwritten by a successful geocode. A later lookup that finds
     * nothing keeps the previous address.
     */
    private var nameLocation: String = ""
    /**
     * Overwritten by the event response before the marker and geocoder use them.
     */
    var lat: Double = 0.0
    var lng: Double = 0.0

    /**
     * Supplies the user_api_hash token for both requests and holds the notification flag and event
     * id that getDetail resets.
     */
    private lateinit var session: SessionManager


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps_event)
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.

        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment

        mapFragment.getMapAsync(this)
        session = SessionManager(this)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.event_detail)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val extras = intent.extras
        extras?.let {
            // Bundle.getInt returns 0 when the key is missing.
            eventId = it.getInt("event_id")
        }

        iconUrl = "http://tracker.example/images/device_icons/rotating/2.png"
        // The placeholder icon downloads in the background; bitmapIcon is set when it arrives.
        Ion.with(this)
            .load(iconUrl)
            .asBitmap().setCallback { e, bitmap -> if (bitmap != null) bitmapIcon = bitmap }

    }

    private fun getDetail(eventId: Int) {
        // These session values are cleared each time a detail load starts, before the request's
        // outcome is known.
        session.setFromNotification(false)
        session.setEventId(0)
        showLoading()

        // Each request builds its own client: 30 s to connect, 120 s each for reading and writing.
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(120L, TimeUnit.SECONDS)
            .writeTimeout(120L, TimeUnit.SECONDS).build()

        AndroidNetworking.get("https://api-mobile.tracker.example/api/get_events")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .addQueryParameter("event_id", eventId.toString())
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    hideLoading()

                    response.getInt("status")

                    val obj = response.getJSONObject("items")
                    Log.d("event",obj.toString())

                    val data = obj.getJSONArray("data")

                    // Only the first entry of data is used. The `as Double` casts need the JSON
                    // numbers to parse as Double; a whole number such as 52 parses as Integer, and
                    // the cast would throw.
                    lat = data.getJSONObject(0)["latitude"] as Double
                    lng = data.getJSONObject(0)["longitude"] as Double
                    val deviceName=data.getJSONObject(0)["device_name"].toString()
                    val message=data.getJSONObject(0)["message"].toString()
                    val eventName=data.getJSONObject(0)["name"].toString()
                    val device=data.getJSONObject(0)["device"] as JSONObject
                    data.getJSONObject(0)["type"].toString()
                    val timeEvent=data.getJSONObject(0)["time"].toString()
                    val deviceId= device.getInt("id")


                    // Must run before nameLocation is read. If the geocoder fails or finds no
                    // address, the field stays empty and so does the address line.
                    convertNameLocation(lat,lng)
                    val tv_address=findViewById<TextView>(R.id.tvAddress)
                    tv_address.setText(nameLocation)
                    // Add a marker and move the camera
                    getDevice(deviceId)
                    val eventPosition=LatLng(lat, lng)
                    val markerEvent = MarkerOptions()
                    // For an event named "Overspeed" at time "12:00", the snippet becomes
                    // "Overspeed_12:00_test".
                    markerEvent.position(eventPosition).title(deviceName).snippet("${eventName}_${timeEvent}_test")

                    val customInfoWindow = CustomInfoWindowAdapter(this@MapsEventActivity)
                    // mMap is set only in onMapReady, which sends this request, so the map is
                    // ready when the response arrives.
                    mMap.setInfoWindowAdapter(customInfoWindow)
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(eventPosition, 16f))
                    // The adapter is set first because showInfoWindow renders the window straight
                    // away through whichever adapter is current.
                    mMap.addMarker(markerEvent).showInfoWindow()
                    val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
                    // This replaces the event_detail title set in onCreate with the event's
                    // message.
                    toolbar.title = message

                }


                override fun onError(anError: ANError?) {
                    // On failure the overlay is hidden and the error text is shown, and the map
                    // keeps no marker.
                    hideLoading()
                    Toast.makeText(this@MapsEventActivity, "Error occurred: \n${anError?.message} \n ${anError?.errorDetail}", Toast.LENGTH_LONG).show()
                }
            })


    }

    private fun getDevice(deviceId:Int){

        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(120L, TimeUnit.SECONDS)
            .writeTimeout(120L, TimeUnit.SECONDS).build()

        AndroidNetworking.get("https://api-mobile.tracker.example/api/get_device_by_id")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .addQueryParameter("device_id", deviceId.toString())
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    Log.d("device","$response")

                    // The safe call makes the expression null only when response is null; a
                    // non-null response reaches getInt, which returns a number or throws.
                    if (response?.getInt("id") != null) {
                        val icon = response.getJSONObject("icon")
                        // The icon path from the response is appended to the fixed host, and the
                        // resulting bitmap replaces the one set in onCreate.
                        iconUrl= "https://tracker.example/"+icon.getString("path")
                        Ion.with(this@MapsEventActivity)
                            .load(iconUrl)
                            .asBitmap().setCallback { e, bitmap -> if (bitmap != null) bitmapIcon = bitmap }

                    }


                }
                // No overlay is touched here, because getDevice never shows one.
                override fun onError(anError: ANError?) {

                    Toast.makeText(this@MapsEventActivity, "Error occurred: \n${anError?.message} \n ${anError?.errorDetail}", Toast.LENGTH_LONG).show()
                }

            })

    }

    /**
     * The view is laid out at the full display size and drawn onto a new ARGB_8888 bitmap of its
     * measured size. The context must be an Activity for the cast to succeed.
     */
    private fun createDrawableFromView(context: Context, view: View): Bitmap {
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        view.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(
            view.measuredWidth, view.measuredHeight,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        view.draw(canvas)

        return bitmap
    }


    private fun showLoading() {
        val loadingView = findViewById<FrameLayout>(R.id.progress_overlay)
        animateView(loadingView, View.VISIBLE)
    }

    private fun hideLoading() {
        val loadingView = findViewById<FrameLayout>(R.id.progress_overlay)
        animateView(loadingView, View.GONE)
    }

    /**
     * Showing starts at alpha 0 and fades to 0.4 over 200 ms. Hiding animates from the current
     * alpha to 0.4, so an overlay already at 0.4 stays there for 200 ms before it becomes GONE.
     */
    private fun animateView(view: View, toVisibility: Int) {
        if (toVisibility == View.VISIBLE) {
            view.alpha = 0f
        }
        // Visibility is forced to VISIBLE first, so the fade can be seen in both directions.
        view.visibility = View.VISIBLE
        view.animate()?.setDuration(200)?.alpha(0.4f)
            ?.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The requested visibility is applied only once the fade ends.
                    view.visibility = toVisibility
                }
            })
    }

    fun convertNameLocation(lat:Double,lng:Double){
        val geocoder = Geocoder(this, Locale.getDefault())
        try {
            // Asks for at most one address. This is a blocking lookup that can throw IOException
            // when the geocoding service is unavailable.
            val addresses = geocoder.getFromLocation(lat, lng, 1)

            // No address found (an empty or null result) leaves nameLocation as it was.
            if (!addresses.isNullOrEmpty()) {
                val obj = addresses.get(0)

                // Only the first address line is kept, not the full address.
                nameLocation=obj.getAddressLine(0)
            }

        } catch (e: IOException) {
            // The failure is only logged, and nameLocation keeps its previous value.
            e.printStackTrace()
        }

    }


    override fun onMapReady(googleMap: GoogleMap) {
        // This is the only place mMap is assigned. The event is fetched once the map can show it.
        mMap = googleMap
        getDetail(eventId)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow behaves exactly like the back button.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
