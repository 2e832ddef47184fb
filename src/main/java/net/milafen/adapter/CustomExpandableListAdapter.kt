/*
 * Feeds an ExpandableListView with groups named by titleList and, for each group, rows of
 * '|'-separated device strings stored under that title in dataList. getGroupView shows the title
 * in bold. getChildView splits a child's string into fields and loads its icon from field 3. It
 * sets the name, description and speed, a signal icon from field 7 and a status dot from fields 4
 * to 6, and wires taps to open a detail or tracking screen with the whole string as device_id.
 * iconUrl and bitmapIcon are shared and overwritten by each bind, so they only hold the last bound
 * child's values.
 */
package net.milafen.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import com.koushikdutta.ion.Ion
import net.milafen.R
import net.milafen.view.ui.device.detail.DeviceDetailActivity
import net.milafen.view.ui.device.map.DeviceTrackingActivity

class CustomExpandableListAdapter(private val context: Context, private val titleList: List<String>, private val dataList: HashMap<String, List<String>>) : BaseExpandableListAdapter() {

    /**
     * Starts as a fixed default and is overwritten by each getChildView with that row's field 3.
     */
    var iconUrl:String = "http://fleet-tracker.example/images/device_icons/rotating/2.png"
    /**
     * The load of the default icon, which nothing waits for. getChildView replaces this with the
     * load of each child's own icon.
     */
    var bitmapIcon = Ion.with(context).load(iconUrl).asBitmap()

    /**
     * Every title in titleList must be a key of dataList; a missing key makes this and
     * getChildrenCount throw through !!.
     */
    override fun getChild(listPosition: Int, expandedListPosition: Int): Any {
        return this.dataList[this.titleList[listPosition]]!![expandedListPosition]
    }

    override fun getChildId(listPosition: Int, expandedListPosition: Int): Long {
        // Ids are positions within a group, so children of different groups share ids;
        // hasStableIds returns false, so the list does not rely on them.
        return expandedListPosition.toLong()
    }

    override fun getChildView(listPosition: Int, expandedListPosition: Int, isLastChild: Boolean, convertView: View?, parentView: ViewGroup): View? {
        var convertView = convertView
        val expandedListText = getChild(listPosition, expandedListPosition) as String
        // Reuses a recycled row when the list offers one and inflates list_item_device only when
        // it does not.
        if (convertView == null) {
            val layoutInflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = layoutInflater.inflate(R.layout.list_item_device, parentView, false)
        }

        val expandedListTextView = convertView!!.findViewById(R.id.name) as TextView
        val expandedListDescTextView = convertView.findViewById(R.id.description) as TextView
        val expandedListIcon = convertView.findViewById(R.id.icon) as ImageView
        val expandedListMenu = convertView.findViewById(R.id.menu) as ImageView
        val expandedSpeed = convertView.findViewById(R.id.speed) as TextView
        val expandedSatellite = convertView.findViewById(R.id.satellite) as ImageView
        val expandedIconImage = convertView.findViewById(R.id.icon_online) as ImageView

        // The string needs at least eight fields, indexes 0 to 7, or an index below throws. For
        // example 'a|Truck|Depot|u|12|online|all|3' gives name Truck, description Depot, speed '12
        // kph', the three-bar signal icon and a green dot.
        val deviceSplit = expandedListText.split("|")
        iconUrl = deviceSplit[3]
        // The tag records which icon this row wants now, so a late callback from an earlier bind
        // of the same recycled row sees a different tag and is ignored.
        expandedListIcon.tag = iconUrl
        bitmapIcon = Ion.with(context).load(iconUrl).asBitmap()
        // The icon is shown when it arrives, unless the load failed or the row was bound to
        // another icon meanwhile. Grows the icon by half of each side using integer division, so
        // 32x40 becomes 48x60.
        bitmapIcon.setCallback { e, bitmap ->
            if (bitmap != null && expandedListIcon.tag == deviceSplit[3]) {
                val largeIcon = Bitmap.createScaledBitmap(bitmap, bitmap.width + (bitmap.width / 2), bitmap.height + (bitmap.height / 2), true)
                expandedListIcon.setImageBitmap(largeIcon)
            }
        }

        expandedListTextView.text = deviceSplit[1]
        expandedListDescTextView.text = deviceSplit[2]
        expandedSpeed.text = deviceSplit[4] + " kph"

        // The null-signal icon is set first so values outside 0 to 4 keep it; a field that is not
        // a number counts as 0 and gives the off icon.
        expandedSatellite.setImageResource(R.drawable.icon_signal_null)
        when (deviceSplit[7].toIntOrNull() ?: 0) {
            0 -> expandedSatellite.setImageResource(R.drawable.icon_signal_off)
            1 -> expandedSatellite.setImageResource(R.drawable.icon_signal_one)
            2 -> expandedSatellite.setImageResource(R.drawable.icon_signal_two)
            3 -> expandedSatellite.setImageResource(R.drawable.icon_signal_tri)
            4 -> expandedSatellite.setImageResource(R.drawable.icon_signal_four)
        }

        // The dot is only touched when field 6 is 'all'. Offline also replaces the signal icon
        // with the null one and shows red. Online or ack shows green above 1 kph and orange at 1
        // or below, so 2 gives green and 1 gives orange. Any other status leaves the dot's
        // previous image.
        if (deviceSplit[6] == "all") {
            expandedIconImage.visibility = View.VISIBLE
            if(deviceSplit[5] == "offline"){
                expandedSatellite.setImageResource(R.drawable.icon_signal_null)
                expandedIconImage.setImageResource(R.drawable.icon_circle_red)
            } else if(deviceSplit[5] == "online" || deviceSplit[5] == "ack"){
                // moving: green, idle: orange
                if(deviceSplit[4].toInt() > 1)
                    expandedIconImage.setImageResource(R.drawable.icon_circle_green)
                else
                    expandedIconImage.setImageResource(R.drawable.icon_circle_orange)
            }
        }

        // The detail screen gets the full string plus the status field; the icon, description and
        // name each open the tracking screen with only the full string.
        expandedListMenu.setOnClickListener() {
            val intent = Intent(context, DeviceDetailActivity::class.java)
            intent.putExtra("device_id", expandedListText)
            intent.putExtra("status", deviceSplit[5])
            context.startActivity(intent)
        }

        expandedListIcon.setOnClickListener() {
            val intent = Intent(context, DeviceTrackingActivity::class.java)
            intent.putExtra("device_id", expandedListText)
            context.startActivity(intent)
        }

        expandedListDescTextView.setOnClickListener() {
            val intent = Intent(context, DeviceTrackingActivity::class.java)
            intent.putExtra("device_id", expandedListText)
            context.startActivity(intent)
        }

        expandedListTextView.setOnClickListener() {
            val intent = Intent(context, DeviceTrackingActivity::class.java)
            intent.putExtra("device_id", expandedListText)
            context.startActivity(intent)
        }

        return convertView
    }

    override fun getChildrenCount(listPosition: Int): Int {
        return this.dataList[this.titleList[listPosition]]!!.size
    }

    override fun getGroup(listPosition: Int): Any {
        return this.titleList[listPosition]
    }

    override fun getGroupCount(): Int {
        return this.titleList.size
    }

    override fun getGroupId(listPosition: Int): Long {
        return listPosition.toLong()
    }

    override fun getGroupView(listPosition: Int, isExpanded: Boolean, convertView: View?, parentView: ViewGroup): View? {
        var convertView = convertView
        val listTitle = getGroup(listPosition) as String
        if (convertView == null) {
            val layoutInflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = layoutInflater.inflate(R.layout.list_item_device_parent, parentView, false)
        }
        val listTitleTextView = convertView!!.findViewById(R.id.name_parent) as TextView
        listTitleTextView.setTypeface(null, Typeface.BOLD)
        listTitleTextView.text = listTitle
        return convertView
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Returning true lets child rows take clicks and selection.
     */
    override fun isChildSelectable(listPosition: Int, expandedListPosition: Int): Boolean {
        return true
    }

}
