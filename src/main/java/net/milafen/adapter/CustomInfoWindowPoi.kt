/*
 * Fills a custom map-marker info window, inflated afresh on each call, with the marker's title as
 * the place name and its snippet as the address.
 */
package net.milafen.adapter

import android.app.Activity
import android.view.View
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

import net.milafen.R

class CustomInfoWindowPoi(private val context: Activity) : GoogleMap.InfoWindowAdapter {
    override fun getInfoContents(marker: Marker): View? {
        // Unused while getInfoWindow returns a view, because contents are requested only when it
        // returns null.
        return null
    }

    override fun getInfoWindow(marker: Marker): View? {
        val view = context.layoutInflater.inflate(R.layout.custom_info_window_poi, null)
        val  titleTxt: TextView = view.findViewById(R.id.poi_name)
        titleTxt.text = marker.title
        val snippetTxt: TextView = view.findViewById(R.id.poi_address)
        snippetTxt.text = marker.snippet
        return view
    }
}
