/*
 * Shows a list of devices in a RecyclerView, one row per DeviceList entry, and passes taps on a
 * row or its next arrow to the callback given at construction. Each bind loads the device icon in
 * the background and formats the registration and expiry dates. It also works out a shifted
 * last-update time and picks signal and status icons from the rssi level and online state.
 * updateList swaps in a whole new list and redraws every row.
 */
package net.milafen.adapter

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.koushikdutta.ion.Ion

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

import net.milafen.R
import net.milafen.model.DeviceList

class DeviceAllAdapter(private var device: List<DeviceList>, private val adapterOnClick: (DeviceList) -> Unit) :
    RecyclerView.Adapter<DeviceAllAdapter.HeroHolder>() {

    /**
     * Overwritten by every bind with the update time of the last bound row: the parsed time plus
     * 14 hours, or the raw string when it does not parse. So it only ever reflects the most recent
     * row.
     */
    var lastUpdate:String = ""

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): HeroHolder {
        val view =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.list_item_device_all, viewGroup, false)
        return HeroHolder(view)
    }

    override fun getItemCount(): Int = device.size

    override fun onBindViewHolder(holder: HeroHolder, position: Int) {
        holder.bindHero(device[position])
    }

    inner class HeroHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindHero(device: DeviceList) {

            // The icon loads in the background and is scaled by 1.7 when it arrives, e.g. 40x40
            // becomes 68x68. A failed load leaves the image as it was, and a load that arrives
            // after the row was bound to another icon is not shown.
            val icon = itemView.findViewById<ImageView>(R.id.icon)
            icon.tag = device.icon
            Ion.with(itemView.context)
                .load(device.icon)
                .asBitmap()
                .setCallback { e, bitmap ->
                    if (bitmap != null && icon.tag == device.icon) {
                        val bitmap_resize = Bitmap.createScaledBitmap(
                            bitmap,
                            (bitmap.width *1.7).toInt(),
                            (bitmap.height *1.7).toInt(), true
                        )
                        icon.setImageBitmap(bitmap_resize)
                    }
                }
            // Expiry shows '~' when the string is empty or the literal "null". Otherwise it shows
            // the first 10 characters, the yyyy-MM-dd part, which needs a string of at least 10
            // characters.
            var exp = "~"
            if (device.expiration.isEmpty() or (device.expiration == "null")){

            }else {
                exp = device.expiration.substring(0, 10)
            }

            val sdFdateParser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            try {
                val date = sdFdateParser.parse(device.lastUpdate)
                val c = Calendar.getInstance()
                c.time = date
                // Adding 14 hours rolls the date forward when needed, e.g. 11:00:00 becomes
                // 01:00:00 on the next day.
                c.add(Calendar.HOUR_OF_DAY, 14)
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val formattedDate = sdf.format(c.time)
                lastUpdate = formattedDate
            } catch (e: ParseException) {
                e.printStackTrace()
                lastUpdate = device.lastUpdate
            }

            itemView.findViewById<TextView>(R.id.imei).text = device.imei
            itemView.findViewById<TextView>(R.id.name_child).text = device.name
            // Like expiry, activation must be at least 10 characters long for this cut.
            itemView.findViewById<TextView>(R.id.description).text = "Reg : ${device.activation.substring(0, 10)}"
            itemView.findViewById<TextView>(R.id.activation).text = "Exp : $exp"
            itemView.findViewById<TextView>(R.id.last_update).text = "Last Update : ${device.lastUpdate}"

            // rssi
            itemView.findViewById<ImageView>(R.id.rssi).setImageResource(R.drawable.icon_signal_null)

            // Levels outside 0 to 4 keep the null-signal icon set just above.
            when (device.rssi) {
                0 -> {
                    itemView.findViewById<ImageView>(R.id.rssi).setImageResource(R.drawable.icon_signal_off)
                }
                1 -> {
                    itemView.findViewById<ImageView>(R.id.rssi).setImageResource(R.drawable.icon_signal_one)
                }
                2 -> {
                    itemView.findViewById<ImageView>(R.id.rssi).setImageResource(R.drawable.icon_signal_two)
                }
                3 -> {
                    itemView.findViewById<ImageView>(R.id.rssi).setImageResource(R.drawable.icon_signal_tri)
                }
                4 -> {
                    itemView.findViewById<ImageView>(R.id.rssi).setImageResource(R.drawable.icon_signal_four)
                }
            }

            // The speed dot depends on the online state. For ack or online, a speed above 1 (e.g.
            // "5") gives green, while "1" or a non-number such as "" counts as 0 and gives orange.
            // Any other state leaves the dot as the recycled row last had it.
            if((device.online == "ack") or (device.online == "online")){
                if(device.speed.toIntOrNull() ?: 0 > 1) {
                    itemView.findViewById<ImageView>(R.id.speed)
                        .setImageResource(R.drawable.icon_circle_green)
                }else{
                    itemView.findViewById<ImageView>(R.id.speed)
                        .setImageResource(R.drawable.icon_circle_orange)
                }
            }else if(device.online == "offline"){
                // Offline replaces whatever rssi level was drawn above with the null-signal icon.
                itemView.findViewById<ImageView>(R.id.rssi).setImageResource(R.drawable.icon_signal_null)
                itemView.findViewById<ImageView>(R.id.speed).setImageResource(R.drawable.icon_circle_red)
            }



            //  action next
            itemView.findViewById<ImageView>(R.id.icon_next).setOnClickListener { adapterOnClick(device) }
            this.itemView.setOnClickListener { adapterOnClick(device) }
        }
    }

    /**
     * Swaps in the new list and redraws all rows without per-item change animations.
     */
    fun updateList(uPoint: List<DeviceList>) {
        this@DeviceAllAdapter.device = uPoint
        notifyDataSetChanged()
    }
}
