/*
 * Shows group rows with a name and lets each row be renamed, deleted or selected. Each bound row
 * wires its edit and delete icons to confirmation dialogs, and confirming hands the row's id to
 * updateGroup or deleteGroup. Both methods POST to the same endpoint with the session token, and
 * they differ only in the title and status they send. On a successful response they start
 * GroupListActivity so the list is fetched again, and this adapter's data is not changed in place.
 * A tap elsewhere on the row passes the item to the adapterOnClick callback.
 */
package net.milafen.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import kotlinx.android.synthetic.main.list_item_group.view.*
import net.milafen.R
import net.milafen.helper.SessionManager
import net.milafen.model.GroupList
import net.milafen.view.ui.user.manage.GroupListActivity
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class GroupListAdapter(context: Context, private var group: List<GroupList>, private val adapterOnClick: (GroupList) -> Unit):
    RecyclerView.Adapter<GroupListAdapter.HeroHolder>() {

    /**
     * Built once from the constructor context; its token is read each time a request is built, so
     * a later login or logout is picked up by the next request.
     */
    private val session: SessionManager = SessionManager(context)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): HeroHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val view = inflater.inflate(R.layout.list_item_group, viewGroup, false)
        return HeroHolder(view)
    }

    override fun getItemCount(): Int {
        return group.size
    }

    override fun onBindViewHolder(viewHolder: HeroHolder, pos: Int) {
        val hero: GroupList = group[pos]
        viewHolder.bindHero(hero)
    }

    /**
     * Swaps in the caller's list reference without copying it and redraws every row.
     */
    fun updateList(uPoint: List<GroupList>) {
        group = uPoint
        notifyDataSetChanged()
    }

    inner class HeroHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bindHero(group: GroupList) {
            val view = itemView
            // Inside this holder, group is the bound row item and shadows the adapter's list field
            // of the same name.
            view.name.text = group.name

            view.icon_update.setOnClickListener{
                // A new input field is made on each click and read only when Update is pressed, so
                // whatever it holds then is sent, including an empty string.
                val editTextRegister = EditText(view.context)
                editTextRegister.hint = "Nama Group"
                SweetAlertDialog(view.context, SweetAlertDialog.NORMAL_TYPE)
                    .setTitleText("Ubah Group " + group.name)
                    .setConfirmText("Update")
                    .setCustomView(editTextRegister)
                    .setConfirmClickListener { sDialog ->
                        sDialog.dismissWithAnimation()
                        // The dialog is dismissed first, and the request then runs asynchronously
                        // with the id captured from the row that was bound when the icon was
                        // clicked.
                        updateGroup(view.context, group.id, editTextRegister.text.toString())
                    }
                    .setCancelButton("Cancel") { sDialog -> sDialog.dismissWithAnimation() }
                    .show()
            }

            view.icon_delete.setOnClickListener{
                val alert = SweetAlertDialog(view.context, SweetAlertDialog.NORMAL_TYPE)
                    .setTitleText("Anda yaking menghapus group " + group.name + " ?")
                    .setConfirmText("Delete")
                    .setConfirmClickListener { sDialog ->
                        sDialog.dismissWithAnimation()
                        deleteGroup(view.context, group.id)
                    }
                    .setCancelButton("Cancel") { sDialog -> sDialog.dismissWithAnimation() }
                alert.show()
                // Looked up only after show(), because the dialog builds its layout when shown;
                // this recolours its confirm button so Delete stands out.
                val btn = alert.findViewById<Button>(R.id.confirm_button)
                val color = ContextCompat.getColor(view.context, R.color.red_btn_bg_pressed_color)
                btn.setBackgroundColor(color)
            }

            view.setOnClickListener {
                adapterOnClick(group)
            }
        }
    }

    /**
     * Shows a toast, then builds a fresh client on each call with a 30-second connect timeout and
     * 120-second read and write timeouts, and sends "delete" as both title and status.
     */
    internal fun deleteGroup(context: Context, groupId: Int) {
        Toast.makeText(context, "deleting...", Toast.LENGTH_LONG).show()

        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        AndroidNetworking.post("https://api-mobile.fleet.example/api/crud_group")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .addQueryParameter("group_id", groupId.toString())
            .addQueryParameter("title", "delete")
            .addQueryParameter("status", "delete")
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // Starting the list activity from the row's context reloads the groups from
                    // the server, which is how the deleted row disappears.
                    context.startActivity(Intent(context, GroupListActivity::class.java))
                }
                override fun onError(error: ANError) {
                }
            })
    }

    /**
     * Same request as deleteGroup except that title carries the new name and status is "update";
     * the name is sent without trimming or an emptiness check.
     */
    internal fun updateGroup(context: Context, groupId: Int, title: String) {
        Toast.makeText(context, "updating...", Toast.LENGTH_LONG).show()

        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        AndroidNetworking.post("https://api-mobile.fleet.example/api/crud_group")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .addQueryParameter("group_id", groupId.toString())
            .addQueryParameter("title", title)
            .addQueryParameter("status", "update")
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    context.startActivity(Intent(context, GroupListActivity::class.java))
                }
                override fun onError(error: ANError) {
                }
            })
    }
}
