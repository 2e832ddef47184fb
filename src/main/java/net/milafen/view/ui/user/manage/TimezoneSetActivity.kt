/*
 * Lets a signed-in user pick a timezone from a list fetched from the server, search it, and save
 * the choice. onCreate wires the views and starts two GET requests: one writes the user's current
 * timezone into the etName field, and the other fills the timezone list in a RecyclerView inside
 * an overlay that opens when the field is tapped. Typing in the SearchView fetches the list again.
 * Picking a row closes the overlay, writes the row into the field and stores its id in timezoneId.
 * Submit posts that id, or looks up the field's text in the list when no row was picked.
 */
package net.milafen.view.ui.user.manage

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.SearchView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.button.MaterialButton

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import net.milafen.R
import net.milafen.adapter.TimezoneListAdapter
import net.milafen.helper.SessionManager
import net.milafen.model.User

import okhttp3.OkHttpClient

import org.json.JSONObject

import cn.pedant.SweetAlert.SweetAlertDialog

class TimezoneSetActivity : AppCompatActivity() {

    private lateinit var session: SessionManager
    private var rvMainsListTimezone: RecyclerView? = null
    /**
     * Assigned only when an answer holds at least one row, and replaced on each such answer; the
     * only read is attaching it to the RecyclerView.
     */
    lateinit var timezoneListAdapter : TimezoneListAdapter
    /**
     * Rows of the current list, rebuilt by each accepted getTimezone answer; each User is built
     * from a row's id, title and zone, with its other arguments fixed at 1.
     */
    val timezone =
        ArrayList<User>()

    /**
     * The id of the row picked from the list; empty until then, and goSubmit sends the id of the
     * listed timezone that the field shows (the user's own).
     */
    private var timezoneId = ""
    /** The search text now in the box; an answer for any other text came too late and is dropped. */
    private var phrase = ""

    /**
     * session is created before getUser and getTimezone("") because both read its token. The empty
     * search equals the initial empty phrase, so the first list answer is accepted.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timezone_set)
        title = resources.getString(R.string.update_timezone)

        val mToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(mToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        session = SessionManager(this)

        rvMainsListTimezone = findViewById(R.id.rvMainListTimezone)
        getUser(session.userId)

        getTimezone("")

        findViewById<MaterialButton>(R.id.btnSubmit).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                goSubmit()
            }
        })

        // Tapping the timezone field shows the list overlay; tapping the overlay's frame hides it
        // again without picking anything.
        findViewById<EditText>(R.id.etName).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                var layout_modal_list = findViewById<FrameLayout>(R.id.layout_modal_list_timezone)
                layout_modal_list.visibility = View.VISIBLE
            }
        })

        findViewById<FrameLayout>(R.id.layout_modal_list_timezone).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                var layout_modal_list = findViewById<FrameLayout>(R.id.layout_modal_list_timezone)
                layout_modal_list.visibility = View.GONE
            }
        })

        findViewById<SearchView>(R.id.searchTimezone).setOnQueryTextListener(object:
            SearchView.OnQueryTextListener {
            // Submitting does not update phrase, so the answer is kept only if the query equals
            // the text last passed to onQueryTextChange. Returning false leaves the SearchView's
            // default submit handling in place.
            override fun onQueryTextSubmit(query: String): Boolean {
                getTimezone(query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Each keystroke starts its own request and shows the overlay. Responses can
                // arrive out of order; only an answer for the text now in the box fills the list.
                phrase = newText
                getTimezone(newText)
                return false
            }

        })
    }

    /**
     * Fetches the timezones that match search and rebuilds timezone from the answer's "timezone"
     * array. For example, typing "a" and then "as" sends two requests; if the answer for "a"
     * arrives last, "a" differs from phrase "as" and that answer is ignored.
     */
    private fun getTimezone(search: String) {
        showLoading()
        // A new client with a 30 s connect timeout and 120 s read and write timeouts is built on
        // every call; getUser and goSubmit build the same one.
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        AndroidNetworking.get("https://api-mobile.fleet-portal.example/api/timezones")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .addQueryParameter("search", search)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    if (search != phrase) return
                    hideLoading()

                    Log.d("data", response.toString())
                    // The answer must hold a "timezone" array, or org.json's getJSONArray throws
                    // before the list is touched.
                    var timezoneArray = response!!.getJSONArray("timezone")

                    // Every answer replaces the list: the first load, a search, or a search box
                    // cleared back to empty.
                    timezone.clear()
                    rvMainsListTimezone?.adapter?.notifyDataSetChanged()

                    // When the array is empty, the adapter is not replaced; the emptied list shows
                    // no rows.
                    if (timezoneArray.length() > 0)
                        // For each row the adapter and layout manager are rebuilt and attached
                        // again, so only the last pass, which holds every row, stays attached.
                        // With 3 rows, three adapters are built and the third remains.
                        for (i in 0 until timezoneArray.length()) {
                            timezone.add(
                                User(
                                    timezoneArray.getJSONObject(i).get("id").toString().toInt(),
                                    1,
                                    timezoneArray.getJSONObject(i).get("title").toString(),
                                    timezoneArray.getJSONObject(i).get("zone").toString(),
                                    1,
                                    1,
                                    1
                                )
                            )

                            // The callback gets the picked User. Its email value becomes the
                            // field's text, and goSubmit matches against that same value.
                            timezoneListAdapter = TimezoneListAdapter(timezone, {
                                var layout_modal_list_timezone = findViewById<FrameLayout>(R.id.layout_modal_list_timezone)
                                var timezoneField = findViewById<EditText>(R.id.etName)
                                layout_modal_list_timezone.visibility = View.GONE
                                timezoneField.setText(it.email)
                                // This id is what goSubmit sends once a row is picked.
                                timezoneId = it.id.toString()
                            })

                            rvMainsListTimezone?.apply {
                                layoutManager = LinearLayoutManager(this@TimezoneSetActivity)
                                adapter = timezoneListAdapter
                            }
                        }
                }

                // On failure the overlay is hidden and nothing is cleared, so the list shown
                // before stays as it was.
                override fun onError(anError: ANError?) {
                    hideLoading()
                    Toast.makeText(
                        this@TimezoneSetActivity,
                        "Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail,
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * Posts the chosen timezone id. A picked id always wins. Otherwise the field's text is
     * compared with each row's email value and the first match's id is sent. With no match, an
     * empty id is sent. For example, if the field shows the value getUser wrote and it equals the
     * email of the row with id 12, "12" is sent.
     */
    private fun goSubmit() {
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        AndroidNetworking.post("https://api-mobile.fleet-portal.example/api/update_timezone")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .addQueryParameter("timezone_id", timezoneId.ifEmpty {
                timezone.find { it.email == findViewById<EditText>(R.id.etName).text.toString() }?.id?.toString() ?: ""
            })
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                // Any reply with an "error" key counts as failure, whatever that key holds. Any
                // other non-null reply counts as success. A null reply shows no dialog.
                override fun onResponse(response: JSONObject?) {
                    hideLoading()
                    Log.d("command", response.toString())
                    if (response != null) {
                        if (response.has("error")) {
                            SweetAlertDialog(
                                this@TimezoneSetActivity,
                                SweetAlertDialog.WARNING_TYPE
                            )
                                .setTitleText("Oops...")
                                .setContentText("Update timezone failed!")
                                .show()
                        } else {
                            SweetAlertDialog(
                                this@TimezoneSetActivity,
                                SweetAlertDialog.SUCCESS_TYPE
                            )
                                .setTitleText("Well done...")
                                .setContentText("Berhasil merubah timezone anda")
                                .setConfirmClickListener {
                                    // Confirming the success dialog leaves the screen through the
                                    // normal back handling.
                                    onBackPressed()
                                }
                                .show()
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                    hideLoading()
                    Toast.makeText(
                        this@TimezoneSetActivity,
                        "Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail,
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * Writes the user's current timezone into the field, so goSubmit can match it against the list
     * when no row was picked.
     */
    private fun getUser(userId: String) {
        showLoading()
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        AndroidNetworking.get("https://api-mobile.fleet-portal.example/api/get_user_data")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    hideLoading()

                    Log.d("user", response.toString())
                    // The reply must carry a "user" object, or getJSONObject throws before the
                    // field is set. The timezone text itself is read from the top level of the
                    // reply, not from inside "user".
                    response!!.getJSONObject("user")

                    // A null response makes the !! above throw.
                    findViewById<EditText>(R.id.etName).setText(response.getString("timezone"))
                }

                override fun onError(anError: ANError?) {
                    hideLoading()
                    Toast.makeText(
                        this@TimezoneSetActivity,
                        "Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail,
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    private fun showLoading() {
        val progressView = findViewById<FrameLayout>(R.id.progress_overlay)
        animateView(progressView, View.VISIBLE)
    }

    /**
     * Public, unlike showLoading. Hiding still runs the 200 ms animation, so the overlay goes away
     * only when it ends.
     */
    fun hideLoading() {
        val progressView = findViewById<FrameLayout>(R.id.progress_overlay)
        animateView(progressView, View.GONE)
    }

    /**
     * Animates view to 0.4 alpha over 200 ms in both directions. Showing goes from 0 to 0.4 and
     * stays VISIBLE. Hiding an overlay already at 0.4 holds it at 0.4 for 200 ms, then the end
     * listener sets GONE.
     */
    private fun animateView(view: View, toVisibility: Int) {
        // Start transparent when showing; the target visibility is applied once the fade ends
        if (toVisibility == View.VISIBLE) {
            view.alpha = 0.0f
        }

        // The view is made visible even when the target is GONE, so the animation runs on a shown
        // view before the end listener applies the target.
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
}
