/*
 * Lists points of interest as rows with an icon, a name, the coordinates and a description. The
 * list is held by reference and replaced whole through updateList, which redraws every row. A tap
 * on a row passes its item to the adapterOnClick callback.
 */
package net.milafen.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.list_item_poi.view.*
import net.milafen.R
import net.milafen.model.Poi

class PoiListAdapter(private var poi: List<Poi>, internal val adapterOnClick: (Poi) -> Unit):
    RecyclerView.Adapter<PoiListAdapter.HeroHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): HeroHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val view = inflater.inflate(R.layout.list_item_poi, viewGroup, false)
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

            // Glide loads the icon value as given, centre-crops it and shows the round launcher
            // icon if loading fails. Binding through the view cancels any earlier load on a
            // recycled row.
            Glide.with(view)
                .load(poi.icon)
                .apply(RequestOptions().centerCrop()
                    .error(R.mipmap.ic_launcher_round))
                .into(view.icon)
            view.name.text = poi.name
            // The view named time displays the coordinates string.
            view.time.text = poi.coordinates
            view.description.text = poi.description

            view.setOnClickListener {
                adapterOnClick(poi)
            }
        }
    }
}
