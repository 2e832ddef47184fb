/*
 * Edits one existing tracker device. onCreate takes the device id from the launching intent and
 * fills the form from get_device_accessible_by_id. It also loads the protocol, group and icon
 * lists that back the dropdowns and the icon picker. The fields userId, groupId, iconId and
 * odometerId are shared state: the load fills them, the pickers and text listeners overwrite them,
 * and the Update button reads them into an odometer sensor request and an edit_device request,
 * both sent at once. Managers and Admins also get a paged, searchable client list for choosing the
 * device owner, while other levels keep the signed-in user as owner.
 */
package net.milafen.view.ui.device.manage

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.SearchView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.koushikdutta.ion.Ion
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_create_device.*
import net.milafen.R
import net.milafen.adapter.IconAllAdapter
import net.milafen.adapter.UserListAdapter
import net.milafen.helper.SessionManager
import net.milafen.model.Poi
import net.milafen.model.User
import net.milafen.view.MainActivity
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Must be started with an int extra named device_id. A launch with no extras bundle throws in
 * onCreate, and a bundle without that key gives device id 0.
 */
class UpdateDeviceActivity : AppCompatActivity() {

    lateinit var bitmapIcon: Bitmap
    private lateinit var session: SessionManager
    private lateinit var adapterProtocol: ArrayAdapter<String>
    private lateinit var adapterGroup: ArrayAdapter<String>
    private lateinit var adapterUser: ArrayAdapter<String>

    lateinit var userListAdapter: UserListAdapter
    lateinit var iconAllAdapter: IconAllAdapter

    /**
     * Group title read from the device reply, which getSelectedUser passes to getGroup to look up
     * its id.
     */
    private var groupName: String = ""
    private var userIdDevice: String = "0"
    private var userEmailDevice: String = "0"
    private var indexSelected: String = "0"
    /**
     * Sent as group_id on submit. It is set from the device reply, becomes "new" once the group
     * text is longer than two characters, and takes a group id (or empty) from each getGroup
     * reply. It is emptied when another owner is picked.
     */
    private  var groupId = ""

    private lateinit var expiredDate: String

    /**
     * Number of days ahead used to compute expiredDate: 365 for Manager and Admin, 14 for every
     * other level.
     */
    private var add = 14
    private var deviceId: Int = 0
    private val protocols: ArrayList<String> = ArrayList()
    private val groups: ArrayList<String> = ArrayList()
    private val users: ArrayList<String> = ArrayList()
    private val userIds: ArrayList<String> = ArrayList()

    val icon: ArrayList<Poi> = ArrayList()

    /**
     * Replaced by the device's icon_id when getDevice succeeds, and by the id of any icon picked
     * later. Sent as icon_id on submit.
     */
    var iconId: String = "46"
    var rvMains: RecyclerView?=null
    /**
     * Owner id, sent as user_id[] on submit and as id to get_user_group. Non-managers keep the
     * session's own id. For Managers and Admins, the device reply and then the user picker set it.
     */
    var userId: String = "0"
    var rvMainsListUser: RecyclerView?=null
    /**
     * lastPage comes from each client-list reply. nextPage is the page btnLoadMore requests next,
     * and is reset to 2 whenever page 1 of an empty search is reloaded.
     */
    var lastPage = 1
    private var nextPage = 2
    /**
     * Rows shown in the owner picker. After page 1 of an empty query, the signed-in user is the
     * first row.
     */
    val user: ArrayList<User> = ArrayList()
    /**
     * "0" means the device has no odometer sensor yet. In that case goUpdateOdometer calls
     * add_sensor instead of update_sensor.
     */
    private var odometerId: String ="0"

    /**
     * All setup here runs synchronously. The server replies requested here are handled later in
     * their callbacks, once onCreate has returned, so those callbacks can already use the adapters
     * and views set up further down.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_device)
        session = SessionManager(this)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = resources.getString(R.string.update_device)

        btnSubmit.text = "Update"
        layoutExpiredDate.visibility = View.VISIBLE

        // getInt returns 0 when the key is absent, while the !! throws when the intent carries no
        // extras at all.
        deviceId = intent.extras!!.getInt("device_id")

        // IMEI and expiry date start read-only. Only the Admin level re-enables them below.
        etImei.isEnabled = false
        etExpiredDate.isEnabled = false

        if (session.level == "Admin") {
            etImei.isEnabled = true
            etExpiredDate.isEnabled = true
        }

        // Managers and Admins may reassign the owner, so the client list loads at once from page
        // 1. Other levels get the owner section hidden and act as owner themselves.
        if (session.level == "Manager" || session.level == "Admin") {
            add = 365

            btnSearchUser.visibility = View.VISIBLE

            getUserList(lastPage,"")
        } else {
            layout_user_for.visibility = View.GONE

            add = 14
            btnSearchUser.visibility = View.GONE
            userId = session.userId
        }

        // Issued before the list requests below, though the replies may arrive in any order.
        getDevice(deviceId)

        // expiredDate is today moved forward by add days and formatted as year-month-day. For
        // example, with add 14 the result is the date two weeks from today.
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, add)
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        expiredDate = sdf.format(calendar.time)

        rvMains = findViewById<View>(R.id.rvMain) as RecyclerView
        rvMainsListUser = findViewById<View>(R.id.rvMainListUser) as RecyclerView

        // With "no", getProtocol fills the list without touching etPort. getGroup's reply empties
        // groupId whenever at least one group comes back.
        getProtocol("no")
        getGroup("no")
        getIconList()


        layout_icon.visibility=View.GONE
        layout_success.visibility=View.GONE
        // Only opens the icon picker. A pick from the list closes it again in getIconList's
        // callback.
        changeIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                layout_icon.visibility=View.VISIBLE
            }
        })
        // The sensor request and the edit request start together and are not chained, so neither
        // waits for the other's reply.
        btnSubmit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                goUpdateOdometer()
                goSubmit()
            }
        })

        adapterProtocol = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, protocols)
        etGpsType.setAdapter(adapterProtocol)
        // Picking a protocol asks the server again with its name. The reply appends more names to
        // the list and sets etPort from them.
        etGpsType.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                var name = adapterProtocol.getItem(position).toString()
                getProtocol(name)
            }
        })

        adapterGroup = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, groups)
        etGrouping.setAdapter(adapterGroup)
        // Picking a group reloads the group list filtered by that title, and the reply sets
        // groupId to the id of the last group returned.
        etGrouping.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                var name = adapterGroup.getItem(position).toString()
                getGroup(name)
            }
        })

        adapterUser = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, users)
        // Fires on any text change, including setText from getDevice. For example, filling in
        // "Fleet" (5 characters) sets groupId to "new" until a later getGroup reply overwrites it;
        // text of two characters or fewer leaves groupId unchanged.
        etGrouping.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s!!.length > 2) {
                    groupId = "new"
                }
            }

        })
        // Leaves for MainActivity with msg "add_device". This activity is not finished here.
        btnConfirmInfo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                layout_success.visibility = View.GONE
                val intent = Intent(this@UpdateDeviceActivity,MainActivity::class.java)
                intent.putExtra("msg","add_device")
                startActivity(intent)
            }
        })

        // btnLoadMore shows only when the list cannot scroll further down and pages remain. For
        // example, lastPage 3 with nextPage 3 shows it, while nextPage 4 hides it.
        rvMainListUser.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (!recyclerView.canScrollVertically(1)) {
                    if (nextPage > lastPage) {
                        btnLoadMore.visibility = View.GONE
                    } else {
                        btnLoadMore.visibility = View.VISIBLE
                    }
                }
                else {
                    btnLoadMore.visibility = View.GONE
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })

        // nextPage rises as soon as the request is sent. Two quick presses therefore request pages
        // 2 and 3 without waiting for either reply.
        btnLoadMore.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                getUserList(nextPage, "")
                nextPage++
            }
        })

        btnSearchUser.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                layout_modal_list_user.visibility = View.VISIBLE
            }
        })

        // Tapping the dimmed modal area outside the list closes the owner picker.
        layout_modal_list_user.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                layout_modal_list_user.visibility = View.GONE
            }
        })

        // Each keystroke and each submit reloads page 1 with the text as search_phrase. Clearing
        // the box reloads page 1 with an empty phrase, which restores the signed-in user's row.
        searchUser.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                getUserList(1, query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                getUserList(1, newText)
                return false
            }
        })

        // Seeds the picker with the signed-in user before any reply arrives. session.userId and
        // session.deviceLimit must be numeric text, or toInt throws here.
        user.add(
            User(
                session.userId.toInt(), 1, session.email, "-",
                session.totalDevice, session.deviceLimit.toInt(),
                session.groupId
            )
        )
    }

    /**
     * Loads the device, then fills the form and the shared fields. The overlay stays up until the
     * reply or error arrives, and a failure only shows a toast.
     */
    private fun getDevice(deviceId: Int) {
        showLoading()

        // Each request in this class builds its own client with a 30 s connect timeout and 120 s
        // read and write timeouts.
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        AndroidNetworking.get("https://api-mobile.tracking.example/api/get_device_accessible_by_id")
            .addQueryParameter("lang","en")
            .addQueryParameter("user_api_hash",session.token)
            .addQueryParameter("device_id",deviceId.toString())
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    hideLoading()
                    Log.d("device",response.toString())
                    // A null response, or one without a device id (the server's error object),
                    // leaves the form empty.
                    if (response?.has("id") == true) {
                        // Every key read below must be present: getString and getInt throw
                        // JSONException for an absent key, and getInt also throws when the value
                        // is not numeric. The nested traccar object must exist as well.
                        val imei = response.getString("imei")
                        val name = response.getString("name")
                        val expired =response.getString("expiration_date")
                        val deviceModel =response.getString("device_model")
                        groupName = response.getString("group_name")
                        var odometer = response.getInt("odometer_value").toString()
                        odometerId = response.getInt("odometer_id").toString()
                        // Set before the etGrouping text below; that setText then runs the text
                        // watcher, which can replace this value with "new".
                        groupId = response.getInt("group_id").toString()
                        iconId = response.getInt("icon_id").toString()
                        val jsonObject = response.getJSONObject("traccar")
                        var protocol = jsonObject.getString("protocol")
                        // For a Manager or Admin this replaces their own id with the device
                        // owner's id, so later group lookups and the submit target that owner.
                        userId = response.getInt("user_device_id").toString()
                        userEmailDevice = response.getString("user_device_mail")
                        var sim = response.getString("sim_number")
                        val devicePath = "https://tracking.example/" + response.getString("path")
                        val deviceIconLoad = Ion.with(this@UpdateDeviceActivity).load(devicePath).asBitmap()

                        etImei.setText(imei)
                        etName.setText(name)
                        etSimCard.setText(sim)
                        // The text shown is the device_model value. getProtocol is called with the
                        // same value below, so its reply fills etPort.
                        etGpsType.setText(deviceModel)
                        etGrouping.setText(groupName)
                        etOdometer.setText(odometer)
                        // In org.json, getString turns a JSON null into the text "null". Both that
                        // and an empty value are shown as "~", which goSubmit sends as no
                        // expiration date; any other text is sent as the date.
                        if (expired == "null" || expired.isNullOrEmpty()) {
                            etExpiredDate.setText("~")
                        } else {
                            etExpiredDate.setText(expired)
                        }

                        // Must run after userEmailDevice and groupName are assigned above, because
                        // it reads both.
                        getSelectedUser()

                        getProtocol(deviceModel)

                        toolbar.title = "Detail : $name"
                    }
                }

                override fun onError(anError: ANError?) {
                    hideLoading()
                    Toast.makeText(
                        this@UpdateDeviceActivity,
                        "Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail,
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * Shows the owner's email and asks get_user_group for the device's group by title, for the
     * owner now held in userId.
     */
    private fun getSelectedUser() {
        userFor.setText(userEmailDevice)
        getGroup(groupName)
    }

    /**
     * Sends the whole form to edit_device. The reply decides whether a success or warning dialog
     * appears, and a failed call is mapped to an error dialog or a toast.
     */
    private fun goSubmit() {
        hideKeyboard()
        showLoading()
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        AndroidNetworking.post("https://api-mobile.tracking.example/api/edit_device")
            .addQueryParameter("lang","en")
            .addQueryParameter("user_api_hash",session.token)
            .addQueryParameter("device_id",deviceId.toString())
            .addBodyParameter("user_id[]",userId)
            .addBodyParameter("name",etName.text.toString())
            .addBodyParameter("imei",etImei.text.toString())
            .addBodyParameter("icon_id",iconId)
            .addBodyParameter("device_model",etGpsType.text.toString())
            .addBodyParameter("sim_number",etSimCard.text.toString())
            .addBodyParameter("group_id",groupId)
            .addBodyParameter("group_name",etGrouping.text.toString())
            .addBodyParameter("fuel_measurement_id","1")
            .addBodyParameter("tail_length","5")
            .addBodyParameter("enable_expiration_date",if (etExpiredDate.text.toString() == "~") "0" else "1")
            .addBodyParameter("expiration_date",if (etExpiredDate.text.toString() == "~") "" else etExpiredDate.text.toString())
            .addBodyParameter("min_moving_speed","6")
            .addBodyParameter("min_fuel_fillings","10")
            .addBodyParameter("min_fuel_thefts","10")
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    hideLoading()
                    Log.d("command",response.toString())
                    // A null body only hides the overlay, and no dialog is shown.
                    if (response != null) {
                        // A body with an "error" key is shown as a warning, with its "errors"
                        // text, else its "error" text. Anything else is treated as success.
                        if (response.has("error")) {
                            val message = response.optString("errors", response.optString("error"))
                            SweetAlertDialog(this@UpdateDeviceActivity,SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("Oops...")
                                .setContentText(message).show()
                        } else {
                            SweetAlertDialog(this@UpdateDeviceActivity,SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("Well Done...")
                                .setContentText("Data GPS Tracker berhasil dirubah").show()
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                    hideLoading()
                    Log.d("login-detail",anError!!.errorDetail)
                    Log.d("login-body",anError.errorBody ?: "")
                    Log.d("login-code",anError.errorCode.toString())
                    // The error body is parsed as JSON with an "errors" field. Known server
                    // messages are matched by substring and replaced with localized text; any
                    // other message is shown as is. A missing body (no connection) or one
                    // without that field is shown as a failed call.
                    try {
                        // The substring checks below are tried in order and the first match wins.
                        // For example, an errors text mentioning both the IMEI and the SIM number
                        // gets the IMEI message.
                        var jsonObject = JSONObject(anError.errorBody ?: "")
                        var message = jsonObject.getString("errors")
                        if (message.contains("IMEI has already")) {
                            message = "Register Gagal. IMEI GPS yang anda masukkan telah terdaftar"
                        } else if (message.contains("SIM number has already")) {
                            message = "Register Gagal. Nomor simcard yang anda masukkan telah terdaftar"
                        } else if (message.contains("Your devices limit is reached")) {
                            message = "Batas input device di akun anda tercapai. Silahkan hubungi Admin atau Reseller kami."
                        }
                        SweetAlertDialog(this@UpdateDeviceActivity,SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Oops...")
                            .setContentText(message)
                            .setConfirmText("OK").show()
                    } catch (e: JSONException) {
                        Toast.makeText(
                            this@UpdateDeviceActivity,
                            "Error occurred: \n" + anError.message + " \n " + anError.errorDetail,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            })
    }

    /**
     * Writes the odometer field to the device's odometer sensor. The reply to add_sensor gives the
     * new sensor's id, which later saves update; any error is ignored.
     */
    private fun goUpdateOdometer() {
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        // A device without an odometer sensor yet gets one created instead of updated
        val END_POINT = if (odometerId == "0") {
            "https://api-mobile.tracking.example/api/add_sensor"
        } else {
            "https://api-mobile.tracking.example/api/update_sensor"
        }

        // When adding, sensor_id is sent as "0". When updating, it carries the id read from the
        // device or stored from an earlier add.
        AndroidNetworking.post(END_POINT)
            .addQueryParameter("lang","en")
            .addQueryParameter("user_api_hash",session.token)
            .addQueryParameter("device_id",deviceId.toString())
            .addQueryParameter("sensor_id",odometerId)
            .addBodyParameter("device_id",deviceId.toString())
            .addBodyParameter("sensor_type","odometer")
            .addBodyParameter("sensor_name","Odometer")
            .addBodyParameter("unit_of_measurement","Km")
            .addBodyParameter("odometer_value_by","virtual_odometer")
            .addBodyParameter("odometer_value",etOdometer.text.toString())
            .addBodyParameter("odometer_value_unit","km")
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    // If the add reply has no id, odometerId stays "0", so the next Update press
                    // calls add_sensor again.
                    if (odometerId == "0" && response?.has("id") == true) odometerId = response.getString("id")
                }

                override fun onError(anError: ANError?) {

                }
            })
    }

    /**
     * Closes the soft keyboard for the focused view's window. It does nothing when no view has
     * focus.
     */
    private fun hideKeyboard() {
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Replaces the icon list with the server's icons and binds a new picker adapter to rvMain. The
     * loading overlay is not shown for this request.
     */
    private fun getIconList() {
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        AndroidNetworking.get("https://api-mobile.tracking.example/api/get_device_icon")
            .addQueryParameter("lang","en")
            .addQueryParameter("user_api_hash",session.token)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    val jsonArray: JSONArray = response.getJSONArray("icons")
                    icon.clear()

                    for (i in 0 until jsonArray.length()) {
                        // id must be numeric text, or toInt throws. type, width, height and path
                        // are kept as text.
                        val id: Int = jsonArray.getJSONObject(i)["id"].toString().toInt()
                        val type: String = jsonArray.getJSONObject(i)["type"].toString()
                        val width: String = jsonArray.getJSONObject(i)["width"].toString()
                        val height: String = jsonArray.getJSONObject(i)["height"].toString()
                        val path: String = jsonArray.getJSONObject(i)["path"].toString()

                        var poi = Poi(id,type,width  ,height ,path)
                        icon.add(poi)
                    }

                    // The callback receives the tapped Poi. The picker closes at once, before the
                    // icon download finishes.
                    iconAllAdapter = IconAllAdapter(icon, {
                        layout_icon.visibility = View.GONE

                        // Ion downloads the icon in the background; it is scaled when it arrives,
                        // and a failed download changes nothing. The scaling is 1.5x, so a 32x32
                        // icon becomes 48x48.
                        Ion.with(this@UpdateDeviceActivity).load("https://tracking.example/" + it.icon).asBitmap().setCallback { e, myBitmap ->
                            if (myBitmap != null) {
                                val scaledBitmap: Bitmap = Bitmap.createScaledBitmap(
                                    myBitmap,
                                    (myBitmap.width * 1.5).toInt(),
                                    (myBitmap.height * 1.5).toInt(),
                                    true
                                )
                                // iconId changes only when an icon is picked here. Otherwise the device's
                                // own icon, read in getDevice, is submitted.
                                iconId = it.id.toString()
                                imgIcon.setImageBitmap(scaledBitmap)
                            }
                        }


                    })

                    // rvMains is assigned in onCreate, which returns before any reply can be
                    // handled, so it is set by now.
                    rvMains?.apply {
                        layoutManager = LinearLayoutManager(this@UpdateDeviceActivity)
                        adapter = iconAllAdapter
                    }
                }

                override fun onError(anError: ANError?) {
                    Toast.makeText(
                        this@UpdateDeviceActivity,
                        "Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail,
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * Posts name to get_device_protocol; "no" is the value passed when no model is chosen. No
     * overlay is shown, and failures only raise a toast.
     */
    private fun getProtocol(name: String) {
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        AndroidNetworking.post("https://api-mobile.tracking.example/api/get_device_protocol")
            .addQueryParameter("lang","en")
            .addQueryParameter("user_api_hash",session.token)
            .addBodyParameter("name",name)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    var jsonArray: JSONArray = response.getJSONArray("protocols")

                    // Every call appends to adapterProtocol's list without clearing (through the
                    // adapter, so that a filter already run over the list sees them too). With a
                    // real name, etPort ends up holding the port of the last protocol returned.
                    for (i in 0 until jsonArray.length()) {
                        adapterProtocol.add(jsonArray.getJSONObject(i)["name"].toString())

                        // For example, calling this twice with "no" lists every name twice. With a
                        // model name whose reply holds two entries, the second entry's port is the
                        // one left in etPort.
                        if (name != "no") {
                            etPort.setText(jsonArray.getJSONObject(i)["port"].toString())
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                    Toast.makeText(
                        this@UpdateDeviceActivity,
                        "Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail,
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * Reloads the group list for the owner in userId, sending nameGroup as name. It is also called
     * from getSelectedUser and from the owner picker.
     */
    fun getGroup(nameGroup: String) {
        showLoading()

        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        AndroidNetworking.post("https://api-mobile.tracking.example/api/get_user_group")
            .addQueryParameter("lang","en")
            .addQueryParameter("user_api_hash",session.token)
            .addBodyParameter("name",nameGroup)
            .addBodyParameter("id",userId)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    hideLoading()

                    var jsonArray: JSONArray = response.getJSONArray("groups")
                    // The old titles are removed before the reply's titles are added, so the list
                    // holds only the latest reply.
                    groups.clear()

                    for (i in 0 until jsonArray.length()) {
                        groups.add(jsonArray.getJSONObject(i)["title"].toString())
                        // groupId ends as the id of the last group in the reply, or empty when
                        // nameGroup is "no". For example, ids 5 and 9 returned for "Fleet" leave
                        // groupId "9". An empty reply leaves groupId unchanged.
                        groupId = if (nameGroup == "no") {
                            ""
                        } else {
                            jsonArray.getJSONObject(i)["id"].toString()
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                    hideLoading()
                    Toast.makeText(
                        this@UpdateDeviceActivity,
                        "Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail,
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * Loads one page of admin/clients, updates user according to the page and search, then binds a
     * fresh adapter to rvMainListUser.
     */
    private fun getUserList(page: Int, search: String) {
        showLoading()

        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        AndroidNetworking.get("https://api-mobile.tracking.example/api/admin/clients")
            .addQueryParameter("lang","en")
            .addQueryParameter("user_api_hash",session.token)
            .addQueryParameter("page",page.toString())
            .addQueryParameter("search_phrase",search)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    hideLoading()
                    Log.d("data",response.toString())
                    // total and last_page are read as text and must be numeric. A total of 0 skips
                    // adding rows even if data holds entries.
                    val total = response.getString("total").toInt()
                    lastPage = response.getString("last_page").toInt()
                    var jsonArray: JSONArray = response.getJSONArray("data")

                    when {
                        // A non-empty search clears the list. Page 1 of an empty query (the first
                        // load or a cleared search box) starts it afresh from the signed-in user's
                        // row, with page 2 next; later pages append to what is already there.
                        search.length > 0 -> user.clear()
                    }
                    if (page == 1 && search.isEmpty()) {
                        user.clear()
                        nextPage = 2
                        user.add(
                            User(
                                session.userId.toInt(), 1, session.email, "-",
                                session.totalDevice, session.deviceLimit.toInt(),
                                session.groupId
                            )
                        )
                    }

                    when {
                        total > 0 -> {
                            for (i in 0 until jsonArray.length()) {
                                val id = jsonArray.getJSONObject(i)["id"].toString().toInt()
                                val active = jsonArray.getJSONObject(i)["active"].toString().toInt()
                                val email = jsonArray.getJSONObject(i)["email"].toString()
                                val subscription = jsonArray.getJSONObject(i)["subscription_expiration"].toString()
                                // Missing or non-numeric device counts become null. id, active and
                                // group_id must be numeric text, or toInt throws.
                                val device = jsonArray.getJSONObject(i)["devices"].toString().toIntOrNull()
                                val deviceLimit = jsonArray.getJSONObject(i)["devices_limit"].toString().toIntOrNull()
                                // This local value shadows the field of the same name, so the
                                // class's groupId is not changed while rows are built.
                                val groupId = jsonArray.getJSONObject(i)["group_id"].toString().toInt()

                                var userdata = User(id,active,email,subscription,device,deviceLimit,groupId)
                                user.add(userdata)
                            }
                        }
                    }
                    // A new adapter is built on every response. Picking a user makes that user the
                    // device owner, clears groupId and reloads groups for them.
                    userListAdapter = UserListAdapter(user,{
                        layout_modal_list_user.visibility = View.GONE
                        userFor.setText(it.email)
                        userId = it.id.toString()
                        groupId = ""
                        getGroup("no")
                    })

                    rvMainsListUser?.apply {
                        layoutManager = LinearLayoutManager(this@UpdateDeviceActivity)
                        adapter = userListAdapter
                    }
                }
                override fun onError(anError: ANError?) {
                    hideLoading()
                    Toast.makeText(
                        this@UpdateDeviceActivity,
                        "Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail,
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * The toolbar's home arrow behaves like the back button; every other item goes to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else
            super.onOptionsItemSelected(item)
    }

    /**
     * Callers pair this with hideLoading in both the reply and error paths.
     */
    private fun showLoading() {
        animateView(progress_overlay, View.VISIBLE)
    }

    /**
     * Public, unlike showLoading, but it is called only from the request callbacks here.
     */
    fun hideLoading() {
        animateView(progress_overlay, View.GONE)
    }

    // Shows the overlay at partial opacity and applies the target visibility once the fade ends
    private fun animateView(view: View, toVisibility: Int) {
        // Only a show starts from transparent. A hide animates from the current alpha, usually
        // already 0.4, to 0.4, so it just waits the 200 ms before the overlay is set to GONE.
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
}
