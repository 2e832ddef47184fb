/*
 * RecyclerView adapter that shows each User as one row of the shared list_item_user layout and
 * passes the tapped User to the callback given at construction. Each row shows only the email,
 * because the description line is hidden. updateList swaps in a whole new list and redraws every
 * row, with no per-item diffing.
 */
package net.milafen.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.milafen.R
import net.milafen.model.User

class TimezoneListAdapter(private var user: List<User>, private val adapterOnClick: (User) -> Unit) :
    RecyclerView.Adapter<TimezoneListAdapter.HeroHolder>() {
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): HeroHolder {
        val itemView = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.list_item_user, viewGroup, false)
        return HeroHolder(itemView)
    }

    override fun getItemCount(): Int = user.size

    override fun onBindViewHolder(holder: HeroHolder, position: Int) {
        holder.bindHero(user[position])
    }

    fun updateList(uPoint: List<User>) {
        user = uPoint
        notifyDataSetChanged()
    }

    inner class HeroHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindHero(user: User) {
            with(itemView) {
                // The row layout is shared with UserListAdapter, which fills this description
                // line, so here it has to be hidden explicitly to leave a single-line row.
                findViewById<TextView>(R.id.description).visibility = View.GONE
                findViewById<TextView>(R.id.name).text = user.email
                setOnClickListener { adapterOnClick(user) }
            }
        }
    }
}
