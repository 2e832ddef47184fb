/*
 * Shows a checkable list of devices and adds or removes a device from a group on the server when
 * its checkbox is tapped. onCreateViewHolder inflates a row, bindHero fills in the IMEI and name,
 * wires the checkbox and marks online devices as checked, and onBindViewHolder then sets the
 * checkbox from checkBoxStateArray. That array is therefore the source of checked state across
 * recycled rows. Each tap flips the position's entry and calls addIdToGroup, which posts to the
 * web service and reports the outcome in a toast. updateList swaps in a whole new list and redraws
 * every row.
 */
package net.milafen.adapter

import android.content.Context
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import net.milafen.R
import net.milafen.helper.SessionManager
import net.milafen.model.DeviceList

import okhttp3.OkHttpClient

import org.json.JSONObject

import java.util.concurrent.TimeUnit

class DeviceGroupAdapter(context: Context, private var device: List<DeviceList>, private val adapterOnClick: (DeviceList) -> Unit) : RecyclerView.Adapter<DeviceGroupAdapter.HeroHolder>(){
    /**
     * Checked state keyed by adapter position, and a position never written reads as false.
     * updateList does not clear it, so entries follow positions rather than devices.
     */
    var checkBoxStateArray = SparseBooleanArray()
    var lastUpdate : String = ""
    /**
     * Supplies the token sent as user_api_hash with each group request.
     */
    private var session = SessionManager(context)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): HeroHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_item_device_group, viewGroup, false)
        return HeroHolder(view)
    }

    override fun getItemCount(): Int {
        return device.size
    }

    override fun onBindViewHolder(holder: HeroHolder, position: Int) {
        holder.bindHero(device[position])
        val checkBox : AppCompatCheckBox? = holder.itemView.findViewById(R.id.checkbox)
        // This runs after bindHero, so the stored state, including a true just written for an
        // online device, overrides whatever a recycled view was showing.
        checkBox!!.isChecked = checkBoxStateArray.get(position, false)
    }

    inner class HeroHolder(view: View) : RecyclerView.ViewHolder(view){
        fun bindHero(device: DeviceList){
            with(itemView){
                val checkBox : AppCompatCheckBox = this.findViewById(R.id.checkbox)
                this.findViewById<TextView>(R.id.imei).text = device.imei
                this.findViewById<TextView>(R.id.name_child).text = device.name
                checkBox.setOnClickListener {
                        // Toggles from the stored state, not from the view. An unchecked position
                        // becomes checked and sends "add", and a checked one becomes unchecked and
                        // sends "remove".
                        if (!checkBoxStateArray.get(adapterPosition, false)) {
                            checkBox.isChecked = true
                            checkBoxStateArray.put(adapterPosition, true)
                            // device.lastUpdate is the value sent as the group_id parameter.
                            addIdToGroup(device.lastUpdate, device.id, itemView.context, "add")
                        } else {
                            checkBox.isChecked = false
                            checkBoxStateArray.put(adapterPosition, false)
                            addIdToGroup(device.lastUpdate, device.id, itemView.context, "remove")
                        }
                }
                // Only the exact string "1" counts. Because this runs on every bind, an online
                // device the user unchecked shows as checked again the next time its row is bound.
                if(device.online == "1")
                {
                    checkBox.isChecked = true
                    checkBoxStateArray.put(adapterPosition, true)
                }
            }
        }
    }

    fun updateList(uPoint: List<DeviceList>){
        device = uPoint
        notifyDataSetChanged()
    }

    //hit web service
    internal fun addIdToGroup(group_id : String, device_id : Int, context: Context, status_process : String){
        // A new client is built for each call, allowing 30 s to connect and 120 s each to read and
        // write.
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        AndroidNetworking.post("https://api-mobile.telematics.example/api/add_device_to_group")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .addQueryParameter("device_id", device_id.toString())
            .addQueryParameter("group_id", group_id)
            .addQueryParameter("status_process", status_process)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {

                    // getString throws JSONException if either key is missing or null, which
                    // happens before any toast is shown.
                    response.getString("device_id")
                    response.getString("group_id")

                    // Any status other than "add" gets the removal message.
                    if(status_process == "add"){
                        Toast.makeText(context, "berhasil ditambahkan ke group", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(context, "berhasil dikeluarkan dari group", Toast.LENGTH_LONG).show()
                    }
                }
                override fun onError(anError: ANError) {
                    // The same message is shown for network or server errors whether adding or
                    // removing.
                    Toast.makeText(context, "gagal menambahkan ke group", Toast.LENGTH_LONG).show()
                }
            })
    }
}
