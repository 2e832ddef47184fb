/*
 * Lists Command items as geofence rows: the title goes in the name view, the message in the time
 * view, and the message again, prefixed with "Type : ", in the description view. Each bind
 * attaches a click listener that passes the bound Command to adapterOnClick, so recycled rows
 * report their current item. updateList replaces the list and redraws all rows with
 * notifyDataSetChanged.
 */
package net.milafen.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.milafen.R
import net.milafen.model.Command

class GeofenceAdapter(private var command: List<Command>, private val adapterOnClick: (Command) -> Unit) : RecyclerView.Adapter<GeofenceAdapter.HeroHolder>(){
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): HeroHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_item_geofence, viewGroup, false)
        return HeroHolder(view)
    }

    override fun getItemCount(): Int {
        return command.size
    }

    override fun onBindViewHolder(holder: HeroHolder, position: Int) {
        holder.bindHero(command[position])
    }

    inner class HeroHolder(view: View) : RecyclerView.ViewHolder(view){
        fun bindHero(command: Command){
            with(itemView){
                this.findViewById<TextView>(R.id.name).text = command.title
                this.findViewById<TextView>(R.id.time).text = command.message
                this.findViewById<TextView>(R.id.description).text = "Type : "+command.message
                this.setOnClickListener {
                    adapterOnClick(command)
                }
            }
        }
    }

    fun updateList(uPoint: List<Command>){
        command = uPoint
        notifyDataSetChanged()
    }
}
