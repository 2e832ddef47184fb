/*
 * Shows one point of interest on a Google map. onCreate reads a name, description, JSON coordinate
 * and icon URL from intent extras, parses the position, and starts loading the icon with Ion. The
 * map is requested only from Ion's callback, so onMapReady runs after lat and lng are parsed.
 * onMapReady places one marker and zooms to it. It then reverse-geocodes the point into the
 * address label and sets the toolbar title.
 */
package net.milafen.view.ui.user.map

import android.graphics.Bitmap
import android.location.Geocoder
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.appbar.MaterialToolbar
import com.koushikdutta.ion.Ion
import net.milafen.R
import net.milafen.adapter.CustomInfoWindowPoi
import net.milafen.helper.SessionManager
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

class MapsPoiActivity : AppCompatActivity(), OnMapReadyCallback {

    private lateinit var mMap: GoogleMap
    private lateinit var session : SessionManager
    /**
     * Both stay 0.0 until onCreate parses the coordinate extra.
     */
    var lat: Double = 0.0
    var lng: Double = 0.0
    private var eventId : Int = 0
    private var iconUrl: String? = null
    /**
     * Set only when Ion returns a bitmap, so onMapReady checks isInitialized before using it.
     */
    private lateinit var bitmapIcon : Bitmap
    private lateinit var nameLocation : String

    private lateinit var name : String
    private lateinit var desc : String
    private lateinit var coordinate : String
    private lateinit var icon : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps_poi)

        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment

        session = SessionManager(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }

        // A missing extra becomes an empty string rather than null, so the lateinit fields are
        // always assigned here.
        name = intent.extras?.getString("name") ?: ""
        desc = intent.extras?.getString("description") ?: ""
        coordinate = intent.extras?.getString("coordinate") ?: ""
        icon = intent.extras?.getString("icon") ?: ""

        // The coordinate must be a JSON object with "lat" and "lng" fields, for example
        // {"lat":"-6.2","lng":"106.8"}, which gives lat -6.2. An empty or malformed string makes
        // JSONObject throw, and onCreate stops here.
        val obj = JSONObject(coordinate)
        lat = obj.getString("lat").toDouble()
        lng = obj.getString("lng").toDouble()
        // Loads the marker icon in the background; the map is set up once the load has ended (a
        // failed load leaves the marker its default icon)
        Ion.with(this).load(icon).asBitmap().setCallback { e, bitmap ->
            if (bitmap != null) bitmapIcon = bitmap
            mapFragment.getMapAsync(this)
        }
    }

    /**
     * Asks the geocoder for at most one address near the point and writes it into tvAddress.
     */
    fun convertNameLocation(lat: Double, lng: Double) {
        val geocoder = Geocoder(this, Locale.getDefault())
        try {
            val addressList = geocoder.getFromLocation(lat, lng, 1)
            // Only the first line of the first result is shown; with no result, or on IOException,
            // the address label keeps its previous text.
            nameLocation = addressList?.firstOrNull()?.getAddressLine(0) ?: return
            findViewById<TextView>(R.id.tvAddress).text = nameLocation
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Runs once the icon's load has ended, after onCreate, so lat and lng are already set, and
     * bitmapIcon when the icon came.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        val latLng = LatLng(lat, lng)

        val markerOptions = MarkerOptions()
            .position(latLng)
            .title(name)
            .snippet(desc)
        if (::bitmapIcon.isInitialized) {
            // Both sides are doubled with filtering, so a 48x48 icon becomes 96x96.
            val bitmap = Bitmap.createScaledBitmap(bitmapIcon, ((bitmapIcon.width) * 2), ((bitmapIcon.height) * 2), true)
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
        }
        val infoWindow = CustomInfoWindowPoi(this)
        mMap.setInfoWindowAdapter(infoWindow)
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))
        // The marker's info window opens at once, without waiting for a tap.
        mMap.addMarker(markerOptions).showInfoWindow()
        convertNameLocation(lat, lng)
        findViewById<MaterialToolbar>(R.id.toolbar).title = name
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // This is the up arrow enabled in onCreate. It is handled like back, and returning
            // true marks the item as consumed.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
