/*
 * Shows a list of Command items in a RecyclerView, one row per command, and passes a tapped row's
 * command to adapterOnClick. onCreateViewHolder inflates a row, and onBindViewHolder hands the
 * command at that position to HeroHolder.bindHero, which fills three text views and sets the tap
 * listener. updateList swaps in a whole new list and redraws every row.
 */
package net.milafen.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.milafen.R
import net.milafen.model.Command

class CmdTemplateAdapter(private var command:List<Command>, internal val adapterOnClick: (Command) -> Unit) : RecyclerView.Adapter<CmdTemplateAdapter.HeroHolder>(){

  override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): HeroHolder {
    val layoutInflater = LayoutInflater.from(viewGroup.context)
    val view =  layoutInflater.inflate(R.layout.list_item_event, viewGroup, false)
    return HeroHolder(view)
  }

  override fun getItemCount(): Int {
    return command.size
  }

  override fun onBindViewHolder(viewHolder: HeroHolder, i: Int) {
    viewHolder.bindHero(command[i])
  }

  fun updateList(uPoint: List<Command>) {

    command = uPoint
    // Makes every visible row rebind; without it the RecyclerView keeps showing rows of the old
    // list while getItemCount already reports the new size.
    this.notifyDataSetChanged()

  }

  inner class HeroHolder(view: View) : RecyclerView.ViewHolder(view){
    fun bindHero(command: Command){
      val name = itemView.findViewById<TextView>(R.id.name)
      name.text = command.title

      val time = itemView.findViewById<TextView>(R.id.time)
      time.text = command.message

      val description = itemView.findViewById<TextView>(R.id.description)
      description.text = command.protocol

      // The listener is set again on each bind, so a recycled row reports the command it shows now
      // and not an earlier one.
      itemView.setOnClickListener(object : View.OnClickListener{
        override fun onClick(v:View) : Unit = adapterOnClick(command)
      })

    }
  }
}
