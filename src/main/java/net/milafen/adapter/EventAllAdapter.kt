/*
 * Lists events in a RecyclerView, showing each event's device, time and message in a row and
 * passing the tapped Event to adapterOnClick. onBindViewHolder hands the item at that position to
 * bindHero, which fills the row and attaches a new click listener on every bind, so a recycled row
 * reports its current event. updateList replaces the list and redraws all rows.
 */
package net.milafen.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.milafen.R
import net.milafen.model.Event

class EventAllAdapter(private var event: List<Event>, private val adapterOnClick: (Event) -> Unit) : RecyclerView.Adapter<EventAllAdapter.HeroHolder>(){

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): HeroHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_item_event, viewGroup, false)
        return HeroHolder(view)
    }

    override fun getItemCount(): Int {
        return event.size
    }

    override fun onBindViewHolder(holder: HeroHolder, position: Int) {
        holder.bindHero(event[position])
    }

    inner class HeroHolder(view: View) : RecyclerView.ViewHolder(view){
        fun bindHero(event: Event){
            with(itemView){
                this.findViewById<TextView>(R.id.name).text = event.device
                this.findViewById<TextView>(R.id.time).text = event.time
                this.findViewById<TextView>(R.id.description).text = event.message
                this.setOnClickListener {
                    adapterOnClick(event)
                }
            }
        }
    }

    /**
     * The old list is replaced outright and every row is rebound, with no diffing.
     */
    fun updateList(uPoint: List<Event>){
        event = uPoint
        notifyDataSetChanged()
    }
}
