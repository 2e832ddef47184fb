/*
 * Builds a marker's info window from its title and a '_'-separated snippet. The short form shows
 * name, alert type and alert time; when isFull is set, the full form adds device readings. Fields
 * 1 to 7 must exist, and status, odometer, cut engine, temperature and fuel come from indexes 8 to
 * 12 only when the snippet is long enough. Field 0 equal to 'poi' hides most readings and shows
 * the alert time in either form.
 */
package net.milafen.adapter

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import net.milafen.R

class CustomInfoWindowFullAdapter(private val context: Activity, private val isFull:Boolean) : GoogleMap.InfoWindowAdapter {

  override fun getInfoContents(marker: Marker): View? {
    return null
  }

  override fun getInfoWindow(marker: Marker): View {
    val view = context.layoutInflater.inflate(R.layout.custom_info_window_full, null)

    val itemBattery = view.findViewById<TextView>(R.id.battery)
    val itemStatus = view.findViewById<TextView>(R.id.status)
    val itemEngine = view.findViewById<TextView>(R.id.engine)
    val itemTime = view.findViewById<TextView>(R.id.time)
    val alertTime = view.findViewById<TextView>(R.id.alert_time)
    val alertType = view.findViewById<TextView>(R.id.alert_type)
    val alertName = view.findViewById<TextView>(R.id.alert_name)
    val itemCarBattery = view.findViewById<TextView>(R.id.car_battery)
    val itemSatellite = view.findViewById<TextView>(R.id.satellite)
    val itemSpeed = view.findViewById<TextView>(R.id.speedometer)
    val itemOdometer = view.findViewById<TextView>(R.id.odometer)

    alertName.text = marker.title

    val alertString = marker.snippet

    // For example 'dev_Alarm_10:42_80%_7_45_12V_On' has eight fields: type Alarm, time 10:42,
    // battery 80%, satellites 7, speed 45, car battery 12V and engine On; status and odometer are
    // left empty.
    val deviceSplit = alertString?.split("_")!!
    val alertTypeText = deviceSplit[1]
    val alertTimeText = deviceSplit[2]

    val itemBatteryValue = deviceSplit[3]
    val itemSatelliteValue = deviceSplit[4]
    val itemSpeedValue = deviceSplit[5]
    val itemEngineValue = deviceSplit[7]
    val itemCarBatteryValue = deviceSplit[6]
    val itemStatusValue = if (deviceSplit.size>8)deviceSplit[8]else ""
    val itemOdometerValue = if (deviceSplit.size>9)deviceSplit[9]else ""

    //--- cut engine
    val itemCutEngine = view.findViewById<TextView>(R.id.cut_engine)
    // Field 10 shows '-' as it is, 'true' in any letter case as YES, and anything else as NO;
    // without field 10 the line is hidden.
    if(deviceSplit.size > 10){
      itemCutEngine.visibility = View.VISIBLE
      if(deviceSplit[10] == "-"){
       itemCutEngine.text = "Cut engine: -"
      }else{
        if(deviceSplit[10].toBoolean()){
          itemCutEngine.text = "Cut engine: YES"
        }else{
          itemCutEngine.text = "Cut engine: NO"
        }
      }
    }else{
      itemCutEngine.visibility = View.GONE
    }

    //--- not connected
    if(itemStatusValue == "Not connected"){
      itemCutEngine.text = "Cut engine: -"
    }

    //--- temperature
    val itemTemperature = view.findViewById<TextView>(R.id.temperature)
    // Without fields 11 or 12, temperature and fuel keep whatever text the layout gives them.
    if(deviceSplit.size > 11){
      itemTemperature.text = deviceSplit[11]
    }

    //--- fuel
    val itemFuel = view.findViewById<TextView>(R.id.fuel)
    if(deviceSplit.size > 12){
      itemFuel.text = deviceSplit[12]
    }

    // The short form hides every reading, including cut engine, temperature and fuel set above;
    // the full form instead hides the separate alert time, because itemTime shows the same value.
    if(!isFull){
      itemTime.visibility = View.GONE
      itemEngine.visibility = View.GONE
      itemStatus.visibility = View.GONE
      itemBattery.visibility = View.GONE
      itemCarBattery.visibility = View.GONE
      itemSatellite.visibility = View.GONE
      itemSpeed.visibility = View.GONE
      itemOdometer.visibility = View.GONE
      itemCutEngine.visibility = View.GONE
      itemTemperature.visibility = View.GONE
      itemFuel.visibility = View.GONE
    }else{
      alertTime.visibility = View.GONE
    }

    // Texts are set on hidden views too, so only visibility decides what appears.
    alertType.text = alertTypeText
    alertTime.text = alertTimeText
    itemTime.text = alertTimeText
    itemBattery.text = itemBatteryValue
    itemSatellite.text = itemSatelliteValue
    itemSpeed.text = itemSpeedValue
    itemEngine.text = itemEngineValue
    itemCarBattery.text = itemCarBatteryValue
    itemStatus.text = itemStatusValue
    itemOdometer.text = itemOdometerValue

    // Applied last, so it overrides isFull: in the full form it hides these readings and brings
    // the alert time back, while cut engine, temperature and fuel keep their earlier visibility.
    if(deviceSplit[0] == "poi") {
      itemTime.visibility = View.GONE
      itemEngine.visibility = View.GONE
      itemStatus.visibility = View.GONE
      itemBattery.visibility = View.GONE
      itemCarBattery.visibility = View.GONE
      itemSatellite.visibility = View.GONE
      itemSpeed.visibility = View.GONE
      itemOdometer.visibility = View.GONE
      alertTime.visibility = View.VISIBLE
    }

    return view
  }
}
