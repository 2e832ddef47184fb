/*
 * Shows the signed-in user's groups in a searchable list loaded from a remote endpoint, and lets
 * the user open a group or add a new one. onCreate sends an unfiltered request. Each change to the
 * search text is stored in phrase and sends a new request, and only the answer for the latest text
 * refills groups and the list. Tapping a row opens GroupDeviceActivity with that group's id and
 * name. goCreateGroup asks for a name in a dialog, posts it, and on success reloads the list for
 * the current search.
 */
package net.milafen.view.ui.user.manage

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.pedant.SweetAlert.SweetAlertDialog

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.appbar.MaterialToolbar

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import net.milafen.R
import net.milafen.adapter.GroupListAdapter
import net.milafen.helper.SessionManager
import net.milafen.model.GroupList
import net.milafen.view.ui.user.manage.detail.GroupDeviceActivity

import org.json.JSONObject

class GroupListActivity : AppCompatActivity() {

    lateinit var groupListAdapter: GroupListAdapter
    var rvMains: RecyclerView? = null
    private lateinit var session: SessionManager
    /**
     * Backing list shared with the adapter; each accepted answer clears it and refills it in
     * response order.
     */
    val groups = ArrayList<GroupList>()
    /** The search text now in the box; an answer for any other text came too late and is dropped. */
    private var phrase = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_list)

        session = SessionManager(this)

        val toolbar = findViewById<View>(R.id.toolbar) as MaterialToolbar
        toolbar.title = resources.getString(R.string.group_list_title)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        rvMains = findViewById(R.id.rvMain)
        // phrase starts out equal to this search text, so the answer to this first request passes
        // the check in onResponse.
        getGroupList("")

    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val searchItem = menu.findItem(R.id.action_search)
        val searchView = searchItem.actionView as SearchView
        searchView.queryHint = "Search Group..."
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            // Returning false leaves submit to SearchView's default handling; filtering is already
            // done on every text change.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }
            override fun onQueryTextChange(search: String): Boolean {
                // phrase must be set before the request goes out so that its answer compares
                // equal; typing "a" then "ab" sends two requests, and an "a" answer arriving after
                // that is ignored.
                phrase = search
                getGroupList(search)
                return true
            }
        })

        return super.onCreateOptionsMenu(menu)
    }
    private fun getGroupList(search:String){
        showLoading()
        // Each request builds its own client with a 30 s connect timeout and 120 s read and write
        // timeouts.
        val okHttpClient: okhttp3.OkHttpClient = okhttp3.OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()



        // The token and lang go in the query string, while the search text and user id go in the
        // form body; "name" is always sent as "no".
        AndroidNetworking.post("https://api-mobile.fleettracker.example/api/get_user_group")

            .addQueryParameter("lang","en")
            .addQueryParameter("user_api_hash",session.token)
            .addBodyParameter("search", search)

            .addBodyParameter("name", "no")
            .addBodyParameter("id",session.userId)

            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()

            .getAsJSONObject(object : JSONObjectRequestListener{
                override fun onResponse(response: JSONObject?) {
                    if (search != phrase) return
                    hideLoading()
                    // Expects a "groups" array whose objects hold a numeric "id" and a "title"; a
                    // missing key throws a JSONException here.
                    val jsonArray = response!!.getJSONArray("groups")
                    // The list is cleared and the adapter notified before refilling, so the
                    // RecyclerView never holds positions beyond the emptied list.
                    groups.clear()
                    rvMains?.adapter?.notifyDataSetChanged()

                    for (i in 0 until jsonArray.length()){
                        // Going through toString lets id arrive as either a number or a numeric
                        // string; 7 and "7" both give 7.
                        val id = Integer.parseInt(jsonArray.getJSONObject(i).get("id").toString())
                        val name = jsonArray.getJSONObject(i).get("title").toString()

                        groups.add(GroupList(id,name))

                        // The adapter wraps the shared groups list, so the one set on the last
                        // pass shows every row. An empty array sets no new adapter, and the old
                        // one shows the cleared list with no rows.
                        groupListAdapter =GroupListAdapter(this@GroupListActivity, groups){

                            val movePage = Intent(this@GroupListActivity, GroupDeviceActivity::class.java)
                            movePage.putExtra("group_id", it.id)
                            movePage.putExtra("group_name", it.name)
                            startActivity(movePage)
                        }
                        rvMains?.layoutManager = LinearLayoutManager(this@GroupListActivity)
                        rvMains?.adapter = groupListAdapter

                    }
                }

                override fun onError(anError: ANError?) {
                    hideLoading()
                    // Shows both the message and the error detail; either one prints as "null"
                    // when absent.
                    Toast.makeText(this@GroupListActivity, "Error occurred: \n"+ anError?.message.toString()+" \n "+ anError?.errorDetail.toString(), Toast.LENGTH_LONG).show()
                }
            })
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The toolbar's up arrow, enabled in onCreate, acts as a back press.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }



    //loading function
    private fun showLoading() {
        val progressOverlay = findViewById<FrameLayout>(R.id.progress_overlay)
        animateView(progressOverlay, View.VISIBLE)
    }
    internal fun hideLoading() {
        val progressOverlay = findViewById<FrameLayout>(R.id.progress_overlay)
        animateView(progressOverlay, View.GONE)
    }
    /**
     * Showing resets alpha to 0 and fades up to 0.4. Hiding fades from the current alpha to 0.4
     * over 200 ms, and only the end listener sets GONE, so the overlay stays visible until then.
     * Each call replaces the previous listener.
     */
    private fun animateView(view: View, toVisibility: Int) {
        if (toVisibility == View.VISIBLE) {
            view.alpha = 0f
        }
        view.visibility = View.VISIBLE
        view.animate()
            .setDuration(200)
            .alpha(0.4f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.visibility = toVisibility
                }
            })
    }
    fun goCreateGroup(view: View) {
        val editName = EditText(this)
        editName.hint="Nama Group"
        SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
            .setTitleText("Tambah group baru")
            .setConfirmText("Submit")
            .setCustomView(editName)
            .setConfirmClickListener { dialog ->
                dialog.dismissWithAnimation()
                // The name is sent exactly as typed, even when blank.
                createGroup(editName.text.toString())
            }
            .setCancelButton("Cancel", SweetAlertDialog.OnSweetClickListener { sweetAlertDialog -> sweetAlertDialog.dismissWithAnimation() })
            .show()
    }
    private fun createGroup(name: String) {
        val okHttpClient: okhttp3.OkHttpClient = okhttp3.OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        // Every field goes in the query string; group_id "0" together with status "create" asks
        // the server for a new group.
        AndroidNetworking.post("https://api-mobile.fleettracker.example/api/crud_group")
            .addQueryParameter("lang","en")
            .addQueryParameter("user_api_hash",session.token)
            .addQueryParameter("group_id","0")
            .addQueryParameter("title", name)
            .addQueryParameter("status", "create")
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()

            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    // Reloads with the current phrase, so the new group appears only if it matches
                    // the active filter.
                    getGroupList(phrase)
                }
                // A failed create is silent: it shows no message and does not reload the list.
                override fun onError(anError: ANError?) {

                }
            })
    }


}
