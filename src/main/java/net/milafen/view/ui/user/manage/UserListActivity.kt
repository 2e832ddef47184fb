/*
 * Shows a paged, searchable list of client accounts fetched over HTTP, with the signed-in account
 * pinned as the first row. onCreate asks for device statistics and for page 1. The scroll listener
 * shows the load-more button at the bottom only while nextPage does not exceed lastPage, and that
 * button asks for nextPage. Each change of the search text asks for page 1 with the new phrase.
 * Answers for any other phrase are dropped. The user list, lastPage, nextPage, phrase and the
 * device counts are shared between these callbacks, and the two requests may answer in either
 * order.
 */
package net.milafen.view.ui.user.manage

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.android.synthetic.main.activity_user_list.*
import net.milafen.R
import net.milafen.adapter.UserListAdapter
import net.milafen.helper.SessionManager
import net.milafen.model.User
import net.milafen.view.ui.user.manage.detail.UserDetailActivity
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class UserListActivity : AppCompatActivity() {
    /**
     * Created again and reattached in onResponse for every row read, always wrapping the shared
     * user list.
     */
    lateinit var userListAdapter: UserListAdapter
    var rvMains: RecyclerView? = null
    /**
     * Taken from last_page of each accepted list answer. Starting at 1 keeps the button hidden
     * until an answer arrives, because nextPage starts at 2 and 2 > 1.
     */
    var lastPage = 1
    /**
     * One past the highest page requested by the button, and 2 again after each answer for page 1;
     * compared with lastPage to decide whether more pages exist.
     */
    private var nextPage = 2
    /**
     * Set from limit_devices by getStatistic, with a JSON null stored as "0". Parsed with toInt
     * when the own-account row is built.
     */
    var deviceLimit = "1"
    /**
     * Set from total_devices by getStatistic and parsed with toInt for the own-account row.
     */
    var totalDevice = "0"
    private lateinit var session: SessionManager
    /**
     * Rows shown by the adapter. Cleared on each accepted page-1 answer and appended to by later
     * pages.
     */
    val user = ArrayList<User>()
    /** The search text now in the box; an answer for any other text came too late and is dropped. */
    private var phrase = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_list)
        this.session = SessionManager(this)

        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
        toolbar.title = resources.getString(R.string.user_list_title)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        rvMains = findViewById(R.id.rvMain)

        user.clear()
        // Both calls are asynchronous, so the list answer can arrive before the statistics and use
        // the default counts.
        getStatistic()
        getUserList(lastPage, "")
        rvMain.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // canScrollVertically(1) is false once the list is at its bottom or too short to
                // scroll. For example, with lastPage 3 and nextPage 2 the button shows; after two
                // clicks nextPage is 4, and 4 > 3 hides it.
                if (!recyclerView.canScrollVertically(1)) {
                    if (nextPage > lastPage) {
                        btnLoadMore.visibility = View.GONE
                    } else {
                        btnLoadMore.visibility = View.VISIBLE
                    }
                } else {
                    btnLoadMore.visibility = View.GONE
                }
            }
        })

        btnLoadMore.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Page 1 is loaded in onCreate, so nextPage starts at 2 and is advanced only after
                // its request is sent; the next page is the current search's.
                getUserList(nextPage, phrase)
                nextPage++
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_search, menu)
        val searchItem = menu.findItem(R.id.action_search)
        val searchView = searchItem.actionView as SearchView
        searchView.queryHint = "Search User..."
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit to the SearchView's default handling, since the
                // list is already refreshed on every change.
                return false
            }

            // Every keystroke sends a new page-1 request. phrase is set before sending, so typing
            // "ab" sends "a" then "ab", and an answer for "a" that arrives after "ab" was typed
            // fails the check in onResponse and is ignored.
            override fun onQueryTextChange(newText: String): Boolean {
                phrase = newText
                getUserList(1, newText)
                return true
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Shows the overlay, then sends a GET with the session token, page number and search phrase.
     * Each call builds its own OkHttp client with a 30-second connect timeout and 120-second read
     * and write timeouts.
     */
    private fun getUserList(page: Int, search: String) {
        showLoading()
        val okHttpClient: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        val anRequest = AndroidNetworking.get("https://api.fleet-portal.example/api/admin/clients")
            .addQueryParameter("lang", "en")

        anRequest.addQueryParameter("user_api_hash", session.token)
            .addQueryParameter("page", page.toString())
            .addQueryParameter("search_phrase", search)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    if (search != phrase) return
                    hideLoading()
                    Log.d("data", response.toString())
                    // total and last_page are read as strings and parsed, so a non-numeric value
                    // throws NumberFormatException inside the callback.
                    val total = Integer.parseInt(response!!.getString("total"))
                    lastPage = Integer.parseInt(response.getString("last_page"))
                    val data = response.getJSONArray("data")
                    // With no results, an answer for page 1 empties the list; a later page leaves it
                    // as it was.
                    if (total > 0) {
                        // Maps the session level to the own row's group: "Admin" gives 1,
                        // "Manager" gives 3 and any other value gives 0.
                        val groupId: Int = when (session.level) {
                            "Admin" -> {
                                1
                            }
                            "Manager" -> {
                                3
                            }
                            else -> {
                                0
                            }
                        }

                        // An answer for page 1 (a first load, a search or a cleared search) starts
                        // the list afresh with the signed-in account as its first row; a later page
                        // appends to the current rows. The account's counts come from getStatistic,
                        // or the defaults "0" devices and "1" limit if that reply has not arrived.
                        val ownAccount = User(session.userId.toInt(), 1, session.email, "-", totalDevice.toInt(), deviceLimit.toInt(), groupId)
                        if (page == 1) {
                            user.clear()
                            nextPage = 2
                            user.add(ownAccount)
                        }
                        for (t in 0 until data.length()) {
                            // id, active and group_id must parse as integers. devices and
                            // devices_limit use toIntOrNull, so a value such as "null" becomes
                            // null instead of throwing.
                            val userId = data.getJSONObject(t)["id"].toString().toInt()
                            val active = data.getJSONObject(t)["active"].toString().toInt()
                            val email = data.getJSONObject(t)["email"].toString()
                            val expiration = data.getJSONObject(t)["subscription_expiration"].toString()
                            val device = data.getJSONObject(t)["devices"].toString().toIntOrNull()
                            val limit =
                                data.getJSONObject(t)["devices_limit"].toString().toIntOrNull()
                            val group = data.getJSONObject(t)["group_id"].toString().toInt()

                            val listedUser = User(userId, active, email, expiration, device, limit, group)
                            user.add(listedUser)

                            // Tapping a row opens UserDetailActivity with that row's id in the
                            // "user_id" extra.
                            userListAdapter = UserListAdapter(user) {
                                val gotoDetailIntent = Intent(this@UserListActivity, UserDetailActivity::class.java)
                                gotoDetailIntent.putExtra("user_id", it.id)
                                startActivity(gotoDetailIntent)
                            }
                            rvMains?.layoutManager = LinearLayoutManager(this@UserListActivity)
                            rvMains?.adapter = userListAdapter
                        }
                    } else if (page == 1) {
                        user.clear()
                        // Uses the adapter already attached, if any. With no adapter yet, the safe
                        // call does nothing and the cleared list is simply never shown.
                        rvMains?.adapter?.notifyDataSetChanged()
                    }
                }

                // Clears the overlay and shows a long toast with the library's message and error
                // detail, either of which may print as "null".
                override fun onError(error: ANError?) {
                    hideLoading()
                    Toast.makeText(
                        this@UserListActivity,
                        "Error occurred: \n${error?.message} \n ${error?.errorDetail}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * Fetches the account's device counts and writes them both to the session and to totalDevice
     * and deviceLimit, which the next page-1 answer uses for the own row.
     */
    private fun getStatistic() {
        val okHttpClient: OkHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        val anRequest = AndroidNetworking.get("https://api.fleet-portal.example/api/get_statistic")
            .addQueryParameter("lang", "en")

        anRequest.addQueryParameter("user_api_hash", session.token)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    session.setTotalDevice(response!!.getInt("total_devices"))
                    totalDevice = response.getInt("total_devices").toString()
                    // org.json returns the text "null" for a JSON null, which is stored as a limit
                    // of "0". Any other value must be an integer, or getInt throws.
                    if (response.getString("limit_devices") == "null") {
                        session.setDeviceLimit("0")
                        deviceLimit = "0"
                    } else {
                        session.setDeviceLimit(response.getInt("limit_devices").toString())
                        deviceLimit = response.getInt("limit_devices").toString()
                    }
                }

                // A failed request is ignored, so the counts keep whatever values they already
                // hold, initially "0" devices and "1" limit.
                override fun onError(error: ANError?) {
                }
            })
    }

    /**
     * Opens the create-user screen; the list is not reloaded here.
     */
    fun goCreateUser(view: View) {
        val gotoAddUserIntent = Intent(this, CreateUserActivity::class.java)
        startActivity(gotoAddUserIntent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showLoading() {
        val progressOverlay = findViewById<FrameLayout>(R.id.progress_overlay)
        animateView(progressOverlay, View.VISIBLE)
    }

    internal fun hideLoading() {
        val progressOverlay = findViewById<FrameLayout>(R.id.progress_overlay)
        animateView(progressOverlay, View.GONE)
    }
    /**
     * Fades the overlay toward 0.4 alpha over 200 ms. When showing, alpha first resets to 0 so the
     * overlay fades in. When hiding, the view stays visible during the fade and becomes GONE only
     * in onAnimationEnd, so the requested visibility takes effect once the fade ends.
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
                override fun onAnimationEnd(animator: Animator) {
                    view.visibility = toVisibility
                }
            })
    }
}
