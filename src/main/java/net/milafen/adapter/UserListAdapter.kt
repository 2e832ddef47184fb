/*
 * RecyclerView adapter that lists Users in the list_item_user row, showing the email with a role
 * label and a device-quota line. Both are derived from groupId, devices_limit and devices.
 * onCreateViewHolder inflates rows, onBindViewHolder hands the User at that position to
 * HeroHolder.bindHero, and a tap passes that row's User to the constructor callback. updateList
 * replaces the backing list and redraws all rows.
 */
package net.milafen.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.milafen.R
import net.milafen.model.User

class UserListAdapter(private var user: List<User>, private val adapterOnClick: (User) -> Unit) :
    RecyclerView.Adapter<UserListAdapter.HeroHolder>() {
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): HeroHolder {
        val itemView = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.list_item_user, viewGroup, false)
        return HeroHolder(itemView)
    }

    override fun getItemCount(): Int = user.size

    override fun onBindViewHolder(holder: HeroHolder, pos: Int) {
        holder.bindHero(user[pos])
    }

    fun updateList(uPoint: List<User>) {
        user = uPoint
        notifyDataSetChanged()
    }

    inner class HeroHolder(view: View) : RecyclerView.ViewHolder(view) {
        @SuppressLint("SetTextI18n")
        fun bindHero(user: User) {
            with(itemView) {
                // A null devices_limit becomes "~", and comparing against the text "null" catches
                // that case because toString on a null value yields "null"; e.g. a limit of 10
                // stays "10".
                val devicesLimit = if(user.devices_limit.toString() == "null") "~" else user.devices_limit.toString()
                // groupId 1 is labelled Admin and shown as " Unlimited", 3 is Manager with the
                // remaining quota, and any other value, including null, is User with "Device : n
                // of limit", e.g. " Device : 4 of 10".
                val role = if(user.groupId == 1) "Admin" else if (user.groupId == 3) "Manager" else "User"
                if(user.groupId == 1) findViewById<TextView>(R.id.description).text = " Unlimited"
                else if(user.groupId == 3) {
                    // Remaining quota is the limit minus the device count, e.g. limit 10 with 4
                    // devices gives 6; with no limit ("~") it is "~" too.
                    val sisa = devicesLimit.toIntOrNull()?.minus(user.devices.toString().toInt()) ?: "~"
                    findViewById<TextView>(R.id.description).text = " Sisa kuota $sisa (Limit " + devicesLimit +")"
                } else findViewById<TextView>(R.id.description).text = " Device : " + user.devices + " of $devicesLimit"
                findViewById<TextView>(R.id.name).text = user.email + " ($role)"
                setOnClickListener { adapterOnClick(user) }
            }
        }
    }
}
