/*
 * Builds the whole info window for a map marker: the title becomes the alert name, and the snippet
 * is split on '_' into alert type and time, so 'Overspeed_10:42' shows type Overspeed and time
 * 10:42.
 */
package net.milafen.adapter

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import net.milafen.R

class CustomInfoWindowAdapter(private val context: Activity) : GoogleMap.InfoWindowAdapter {

  override fun getInfoContents(marker: Marker): View? {
    // The map uses this only when getInfoWindow returns null, and getInfoWindow returns a view for
    // every marker.
    return null
  }

  override fun getInfoWindow(marker: Marker): View {
    val view = context.layoutInflater.inflate(R.layout.custom_info_window, null)

    val alertName = view.findViewById<TextView>(R.id.alert_name)
    alertName.text = marker.title

    val alertString = marker.snippet

    // The snippet must be set and contain at least one '_', or the !! or index 1 throws.
    val deviceSplit = alertString?.split("_")!!
    val alertType = deviceSplit[0]
    val alertTime = deviceSplit[1]

    val alertTypeText = view.findViewById<TextView>(R.id.alert_type)
    alertTypeText.text = alertType
    val alertTimeText = view.findViewById<TextView>(R.id.alert_time)
    alertTimeText.text = alertTime

    return view
  }
}
