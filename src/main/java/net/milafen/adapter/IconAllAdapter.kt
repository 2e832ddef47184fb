package net.milafen.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.koushikdutta.ion.Ion
import kotlinx.android.synthetic.main.list_item_icon.view.*
import net.milafen.R
import net.milafen.model.Poi

/**
 * Shows one POI icon per row. Tapping a row passes that Poi to adapterOnClick.
 */
class IconAllAdapter(private var poi: List<Poi>, internal val adapterOnClick: (Poi) -> Unit):
    RecyclerView.Adapter<IconAllAdapter.HeroHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): HeroHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val view = inflater.inflate(R.layout.list_item_icon, viewGroup, false)
        return HeroHolder(view)
    }

    override fun getItemCount(): Int {
        return poi.size
    }

    override fun onBindViewHolder(viewHolder: HeroHolder, pos: Int) {
        val hero: Poi = poi[pos]
        viewHolder.bindHero(hero)
    }

    fun updateList(uPoint: List<Poi>) {
        poi = uPoint
        notifyDataSetChanged()
    }

    inner class HeroHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bindHero(poi: Poi) {
            val view = itemView
            // Loads the icon into the row's image in the background, replacing the load of a
            // recycled row. No placeholder is set, so the row stays empty until the bitmap
            // arrives, or when it fails.
            Ion.with(view.icon).load("https://fleet.example/" + poi.icon)

            view.setOnClickListener {
                adapterOnClick(poi)
            }
        }
    }
}
