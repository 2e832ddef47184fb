/*
 * Fills a custom map-marker info window, inflated afresh on each call, with the marker title and
 * the two underscore-separated parts of its snippet.
 */
package net.milafen.adapter

import android.app.Activity
import android.view.View
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

import net.milafen.R

class CustomInfoWindowPlaybackAdapter(private val context: Activity) : GoogleMap.InfoWindowAdapter {
    override fun getInfoContents(marker: Marker): View? {
        // Unused while getInfoWindow returns a view, because the map asks for contents only when
        // that returns null.
        return null
    }

    override fun getInfoWindow(marker: Marker): View? {
        val view = context.layoutInflater.inflate(R.layout.custom_info_window_playback, null)

        val  titleTxt: TextView

        titleTxt = view.findViewById(R.id.alert_name)

        titleTxt.text = marker.title
        // snippet is "<type>_<time>"
        val cut  = marker.snippet.split("_")
        val snippetTxt1: TextView = view.findViewById(R.id.alert_type)
        snippetTxt1.text = cut[0]

        val snippetTxt2: TextView = view.findViewById(R.id.alert_time)
        // Needs at least one underscore in the snippet, and any parts after the second are
        // dropped.
        snippetTxt2.text = cut[1]
        return view
    }
}
