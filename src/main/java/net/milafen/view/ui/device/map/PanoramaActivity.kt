/*
 * Shows a Street View panorama at a coordinate passed in the launching intent, with an up arrow
 * that goes back. onCreate reads the coordinate, creates the embedded panorama view and asks for
 * its panorama asynchronously. Once the panorama arrives, its position is set and a listener
 * reveals a warning overlay when no panorama exists there. The other lifecycle callbacks pass on
 * to the same view, which is found again by id each time.
 */
package net.milafen.view.ui.device.map

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.StreetViewPanorama
import com.google.android.gms.maps.StreetViewPanoramaView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.StreetViewPanoramaLocation
import com.google.android.material.appbar.MaterialToolbar
import net.milafen.R
import net.milafen.helper.SessionManager

class PanoramaActivity : AppCompatActivity() {

    private var session: SessionManager? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_panorama)

        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
        toolbar.title = resources.getString(R.string.street_view)

        setSupportActionBar(findViewById(R.id.toolbar3))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Initialize a new instance of SessionManager
        session = SessionManager(this)

        // The intent must carry an extras bundle, or the !! throws; a missing "lat" or "lng" key
        // reads as 0.0.
        val lat = intent.extras!!.getDouble("lat")
        val lng = intent.extras!!.getDouble("lng")
        Log.d("panorama", lat.toString())
        val location = LatLng(lat, lng)
        val streetViewPanoramaView =
            findViewById<View>(R.id.streetviewpanorama) as StreetViewPanoramaView
        // The view gets onCreate with the saved state before the panorama is requested, so it can
        // restore what onSaveInstanceState stored.
        streetViewPanoramaView.onCreate(savedInstanceState)
        // The callback runs once the panorama is ready, so the position can only be set inside it
        // and not right after this call.
        streetViewPanoramaView.getStreetViewPanoramaAsync { panorama ->
            panorama.position = location
            // Shows the warning when no panorama is available at this location
            panorama.setOnStreetViewPanoramaChangeListener { panoramaLocation: StreetViewPanoramaLocation? ->
                if (panoramaLocation == null) {
                    val warning = findViewById<FrameLayout>(R.id.screen_popup_warning)
                    // Nothing in this activity hides the warning again once it is shown.
                    warning.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun onPanoramaReady(streetViewPanorama: StreetViewPanorama) {
    }

    // The panorama view gets the rest of the activity's lifecycle too: it renders between resume
    // and pause, keeps its state across a re-creation and releases its resources at destroy.
    override fun onResume() {
        super.onResume()
        findViewById<StreetViewPanoramaView>(R.id.streetviewpanorama).onResume()
    }

    override fun onPause() {
        // The view is paused and destroyed before the activity's own callbacks run, and it is
        // resumed only after super.onResume.
        findViewById<StreetViewPanoramaView>(R.id.streetviewpanorama).onPause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<StreetViewPanoramaView>(R.id.streetviewpanorama).onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        findViewById<StreetViewPanoramaView>(R.id.streetviewpanorama).onDestroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The action bar's up arrow acts the same as the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
