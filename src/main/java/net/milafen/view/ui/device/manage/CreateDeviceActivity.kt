/*
 * Collects a new tracking device's name, IMEI, GPS model, SIM number, group, owner and icon, posts
 * them to the tracking server, and once the server returns the new device id, adds an odometer
 * sensor to it. onCreate sets the expiration date, fills the model, group and icon pickers through
 * network calls, and wires the buttons; for manager and admin accounts it also loads a paged,
 * searchable client list. Shared fields carry the picks between calls: userId and groupId are set
 * by the pickers and the text watcher and read by goSubmit and getGroup, iconId is set by the icon
 * picker, and expiredDate is set once in onCreate. Every request runs asynchronously through the
 * networking library and reports back on callbacks that update views and these fields, and a
 * shared progress overlay is shown and hidden around most calls.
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
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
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

import org.json.JSONException
import org.json.JSONObject

class CreateDeviceActivity : AppCompatActivity() {
    private lateinit var session: SessionManager
    /**
     * Set once in onCreate to today plus add days, in yyyy-MM-dd form, and sent by goSubmit as
     * expiration_date.
     */
    private lateinit var expiredDate: String
    /**
     * Empty until a group is resolved. The grouping text watcher sets it to "new" once the typed
     * text passes two characters, and getGroup replaces it with a found id. goSubmit sends it as
     * group_id next to the typed group_name.
     */
    private var groupId: String = ""
    /**
     * "0" means no owner has been chosen yet, and the submit button refuses to go on while it
     * holds "0". For non-manager accounts onCreate sets it to the signed-in user; otherwise the
     * client list picker sets it.
     */
    var userId: String  = "0"
    /**
     * Filled by createOdoSensor from the odometer field just before the sensor request.
     */
    private var odoValue: String = "0"
    /**
     * Days added to today for the expiration date; onCreate sets 14 or 365 before the date is
     * computed.
     */
    private var add:Int =  14
    /**
     * Backing list of adapterProtocol; getProtocol appends the protocol names it receives.
     */
    private var protocols = ArrayList<String>()
    /**
     * Backing list of adapterGroup; getGroup clears it and refills it with group titles.
     */
    private var groups = ArrayList<String>()
    private var users = ArrayList<String>()
    private var userIds = ArrayList<String>()
    private lateinit var adapterProtocol : ArrayAdapter<String>
    private lateinit var adapterGroup : ArrayAdapter<String>
    private lateinit var adapterUser : ArrayAdapter<String>
    /**
     * Icon rows from the last getIconList response, shown by iconAllAdapter.
     */
    val icon = ArrayList<Poi>()
    var rvMains: RecyclerView? = null
    var rvMainsListUser: RecyclerView? = null
    lateinit var iconAllAdapter: IconAllAdapter
    lateinit var userListAdapter: UserListAdapter
    lateinit var bitmapIcon : Bitmap
    /**
     * Sent by goSubmit as icon_id. It starts at 46 and changes only after a picked icon's bitmap
     * has loaded.
     */
    var iconId = "46"
    /**
     * The last_page value from the most recent client list response. It is compared with nextPage
     * to decide whether the load-more button shows.
     */
    var lastPage = 1
    /**
     * Page that the load-more button asks for next; it grows by one per tap and goes back to 2 on
     * a fresh first-page load.
     */
    private var nextPage = 2
    /**
     * Rows of the client list picker. The signed-in user's own row always leads after a fresh
     * load.
     */
    val user = ArrayList<User>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_device)
        title = resources.getString(R.string.create_device)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        session = SessionManager(this)
            // Only managers and admins may pick the user the device belongs to
            if(session.level != "Manager" && session.level != "Admin"){
                layout_user_for.visibility =View.GONE
                add  = 14
                btnSearchUser.visibility =View.GONE
                userId =  session.userId
            }else{
                // Managers and admins get a 365-day expiration and must choose the owner, so the
                // first page of the client list is requested now.
                add  = 365
                btnSearchUser.visibility =View.VISIBLE
                getUserList(lastPage, "")
            }
        // Calendar carries day overflow into the month and year, so 14 days from day 20 of a
        // 30-day month lands on day 4 of the next month.
        val c = Calendar.getInstance()
        c.add(Calendar.DAY_OF_YEAR , add)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        val formatedSubscriptionData = dateFormat.format(c.time)
        expiredDate = formatedSubscriptionData
        // Both lists are looked up before their data arrives, and the icon and user callbacks
        // check them for null before attaching adapters.
        rvMains = findViewById(R.id.rvMainListIcon)
        rvMainsListUser= findViewById(R.id.rvMainListUser)
        // "no" marks an initial load: getProtocol then leaves the port field alone, and getGroup
        // leaves groupId empty.
        getProtocol("no")
        getGroup("no")
        getIconList()
        // The icon picker and the success panel stay hidden until an icon change is asked for or a
        // device is created.
        layout_icon.visibility =View.GONE
        layout_success.visibility =View.GONE

        changeIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                layout_icon.visibility =View.VISIBLE
            }
        })
        // Fields are checked in order: name, IMEI, GPS type, SIM number, then owner. The first one
        // found empty shows its own warning and stops, and only when all pass is goSubmit called.
        // Odometer and grouping are not checked here.
        btnSubmit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val nameL = findViewById<EditText>(R.id.etName).text.toString().length
                if(nameL == 0 ){
                    SweetAlertDialog(this@CreateDeviceActivity, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Oops...")
                        .setContentText("Mohon Input Nama Device")
                        .show()
                }else{
                    val imeiL = findViewById<EditText>(R.id.etImei).text.toString().length
                    if(imeiL == 0 ){
                        SweetAlertDialog(this@CreateDeviceActivity, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Oops...")
                            .setContentText("Mohon Input Imei")
                            .show()
                    }else{
                        val typeL = findViewById<AutoCompleteTextView>(R.id.etGpsType).text.toString().length
                        if(typeL == 0 ){
                            SweetAlertDialog(this@CreateDeviceActivity, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("Oops...")
                                .setContentText("Mohon Input GPS Type")
                                .show()
                        }else{
                            val simCardL = findViewById<EditText>(R.id.etSimCard).text.toString().length
                            if(simCardL == 0 ){
                                SweetAlertDialog(this@CreateDeviceActivity, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("Oops...")
                                    .setContentText("Mohon Input Nomor Simcard")
                                    .show()
                            }else{
                                if(userId == "0"){
                                    SweetAlertDialog(this@CreateDeviceActivity, SweetAlertDialog.WARNING_TYPE)
                                        .setTitleText("Oops...")
                                        .setContentText("Mohon pilih user")
                                        .show()
                                }else{
                                    goSubmit()
                                }
                            }
                        }
                    }
                }

            }
    })

        // The adapter is built on the protocols list itself, so the names getProtocol appends are
        // the suggestions it offers.
        adapterProtocol = ArrayAdapter(this,
                android.R.layout.simple_list_item_1,
                protocols)
        val etProtocol = findViewById<AutoCompleteTextView>(R.id.etGpsType)
        etProtocol.setAdapter(adapterProtocol)
        // Picking a model queries the protocol endpoint again with that name. Because the name is
        // not "no", the response's port is written to the port field, which later goes into the
        // success message.
        findViewById<AutoCompleteTextView>(R.id.etGpsType).setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val nameSearch = adapterProtocol.getItem(position).toString()
                getProtocol(nameSearch)
            }
        })

        adapterGroup = ArrayAdapter(this,
            android.R.layout.simple_list_item_1,
            groups)
        val etGrouping = findViewById<AutoCompleteTextView>(R.id.etGrouping)
        etGrouping.setAdapter(adapterGroup)
        // Picking a group title queries the group endpoint with that title, so groupId ends up
        // holding the id the server returns for it.
        findViewById<AutoCompleteTextView>(R.id.etGrouping).setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val nameSearch = adapterGroup.getItem(position).toString()
                getGroup(nameSearch)
            }
        })
        adapterUser = ArrayAdapter(this, android.R.layout.simple_list_item_1, users)
        // The watcher fires on every text change, including text set by picking a suggestion. A
        // name longer than two characters marks groupId as "new"; a later getGroup response
        // overwrites it.
        findViewById<AutoCompleteTextView>(R.id.etGrouping).addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s!!.length > 2){
                    groupId = "new"
                }
            }

        })


        // Confirming the success panel opens MainActivity with msg set to add_device.
        btnConfirmInfo.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                layout_success.visibility =View.GONE
                val intent = Intent(
                        this@CreateDeviceActivity,
                        MainActivity::class.java
                )
                intent.putExtra("msg", "add_device")
                startActivity(intent)
            }
        })

        // Load more appears only when the list cannot scroll further down and pages remain. For
        // example, with lastPage 3, nextPage 3 shows the button and nextPage 4 hides it.
        findViewById<RecyclerView>(R.id.rvMainListUser).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!recyclerView.canScrollVertically(1)) {
                    if(nextPage > lastPage){
                        btnLoadMore.visibility =View.GONE
                    }else{
                        btnLoadMore.visibility =View.VISIBLE
                    }
                }else{
                    btnLoadMore.visibility =View.GONE
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })

        // The request uses nextPage before the increment, so a tap with nextPage 2 asks for page 2
        // and leaves 3 for the next tap.
        btnLoadMore.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                getUserList(nextPage, "")
                nextPage++
            }
        })
        btnSearchUser.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                layout_modal_list_user.visibility =View.VISIBLE
            }
        })
        // A tap on the modal's backdrop closes the client list.
        layout_modal_list_user.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                layout_modal_list_user.visibility =View.GONE
            }
        })
        // Both a submitted query and each keystroke reload page 1 with that phrase, and returning
        // false leaves SearchView's own handling in place.
        searchUser.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String): Boolean {
                getUserList(1, query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                getUserList(1, newText)
                return false
            }
        })

        // The signed-in user's row is added before any list loads; session.userId and deviceLimit
        // must parse as integers here.
        user.add(User(session.userId.toInt(), 1, session.email, "-", session.totalDevice, session.deviceLimit.toInt(), session.groupId))


    }

    /**
     * Sends the device form and, on success, starts the odometer sensor request and shows the
     * success panel. It hides the keyboard and shows the overlay before the request, and each
     * callback hides the overlay.
     */
    private fun goSubmit(){
        hideKeyboard()
        showLoading()
        // Every request in this class builds its own OkHttp client with a 30-second connect
        // timeout and 120-second read and write timeouts.
        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
        // The session token goes as the user_api_hash query parameter. The form carries the
        // entered fields, iconId, groupId with the typed group_name, userId as user_id[], and
        // expiredDate with expiration enabled, plus fixed fuel, tail and speed settings.
        AndroidNetworking.post("https://api-mobile.tracking-host.example/api/add_device")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", session.token)
                .addBodyParameter("name", findViewById<EditText>(R.id.etName).text.toString())
                .addBodyParameter("imei", findViewById<EditText>(R.id.etImei).text.toString())
                .addBodyParameter("icon_id", iconId)
                .addBodyParameter("device_model", findViewById<AutoCompleteTextView>(R.id.etGpsType).text.toString())
                .addBodyParameter("sim_number", findViewById<EditText>(R.id.etSimCard).text.toString())
                .addBodyParameter("group_id", groupId)
                .addBodyParameter("user_id[]", userId)
                .addBodyParameter("group_name", findViewById<AutoCompleteTextView>(R.id.etGrouping).text.toString())
                .addBodyParameter("fuel_measurement_id", "1")
                .addBodyParameter("tail_length", "5")
                .addBodyParameter("enable_expiration_date", "1")
                .addBodyParameter("expiration_date", expiredDate)
                .addBodyParameter("min_moving_speed", "6")
                .addBodyParameter("min_fuel_fillings", "10")
                .addBodyParameter("min_fuel_thefts", "10")
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                    hideLoading()
                    Log.d("command", response.toString())
                        if(response != null) {
                            // A body with an error key is shown as a warning, with its "errors"
                            // text, else its "error" text. Otherwise "id" must be present, and the
                            // sensor call and success panel follow.
                            if (response.has("error")) {
                                val errorAPI = response.optString("errors", response.optString("error"))
                                SweetAlertDialog(this@CreateDeviceActivity , SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("Oops...")
                                    .setContentText(errorAPI)
                                    .show()
                            } else {
                                val deviceId:String = response.getInt("id").toString()
                                // The sensor request is started with the new id and runs on its
                                // own; the success panel does not wait for it.
                                createOdoSensor(deviceId)
                                val msgSucc:String  = "Data GPS Tracker berhasil ditambahkan. Silahkan setting GPS Tracker anda ke domain server tracking-host.example, atau IP 203.0.113.10 dan Port "
                                // The port shown is whatever the port field holds, which
                                // getProtocol fills when a model is picked.
                                findViewById<TextView>(R.id.infoIP).text =msgSucc + findViewById<EditText>(R.id.etPort).text + " "
                                layout_success.visibility =View.VISIBLE
                            }
                        }
                    }

                    // Handles failed calls such as non-success status codes or no connection,
                    // after the overlay is hidden.
                    override fun onError(anError: ANError?) {
                        hideLoading()
                        Log.d("login-detail", anError!!.errorDetail)
                        Log.d("login-body", anError.errorBody ?: "")
                        Log.d("login-code", anError.errorCode.toString())
                        // The error body is read as JSON with an "errors" string. Known server
                        // messages are matched by substring and replaced with local text. Any
                        // other wording is shown as the server sent it. A missing body (no
                        // connection) or one without that string is shown as a failed call.
                        try {
                            val errorAPI = JSONObject(anError.errorBody ?: "").getString("errors")
                            var msg =""
                            // The checks run in order and the first match wins, so a message
                            // naming both the IMEI and the SIM number gets the IMEI text.
                            if(errorAPI.contains("IMEI has already")){
                                msg = "Register Gagal. IMEI GPS yang anda masukkan telah terdaftar"
                            }else if(errorAPI.contains("SIM number has already")) {
                                msg = "Register Gagal. Nomor simcard yang anda masukkan telah terdaftar"
                            }else if(errorAPI.contains("Your devices limit is reached")) {
                                msg = "Batas input device di akun anda tercapai. Silahkan hubungi Admin atau Reseller kami."

                            }else{
                                msg = errorAPI;
                            }
                            SweetAlertDialog(this@CreateDeviceActivity , SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Oops...")
                                    .setContentText(msg)
                                    .setConfirmText("OK")
                                    .show()
                        } catch (e: JSONException) {
                            Toast.makeText(this@CreateDeviceActivity ,"Error occurred: \n${anError?.message} \n ${anError?.errorDetail}" ,Toast.LENGTH_LONG).show()
                        }
                    }
                })
    }

    /**
     * Adds a virtual odometer sensor in km to the device with the given id, which is sent both as
     * a query parameter and in the body. A blank odometer field is sent as "1", and "12000" is
     * sent as it stands.
     */
    private fun createOdoSensor(id:String){
        odoValue = if (findViewById<EditText>(R.id.etOdometer).text.toString().length == 0){
            "1"
        } else{
            findViewById<EditText>(R.id.etOdometer).text.toString()
        }
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        AndroidNetworking.post("https://api-mobile.tracking-host.example/api/add_sensor")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .addQueryParameter("device_id", id)
            .addBodyParameter("device_id", id)
            .addBodyParameter("sensor_type", "odometer")
            .addBodyParameter("sensor_name", "Odometer")
            .addBodyParameter("unit_of_measurement", "Km")
            .addBodyParameter("odometer_value_by", "virtual_odometer")
            .addBodyParameter("odometer_value", odoValue)
            .addBodyParameter("odometer_value_unit", "km")
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                // A successful response is only logged after the overlay is hidden; nothing on
                // screen changes.
                override fun onResponse(response: JSONObject?) {
                    hideLoading()
                    Log.d("command", response.toString())
                }

                // Unlike goSubmit, any server "errors" text is shown exactly as the server sent
                // it, with no local wording.
                override fun onError(anError: ANError?) {
                    hideLoading()
                    // A missing body (no connection) or one without an "errors" string is
                    // shown as a failed call.
                    try {
                        val errorBody = anError!!.errorBody
                        val errorAPI = JSONObject(errorBody ?: "").getString("errors")
                        SweetAlertDialog(this@CreateDeviceActivity , SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Oops...")
                            .setContentText(errorAPI)
                            .setConfirmText("OK")
                            .show()
                    } catch (e: JSONException) {
                        Toast.makeText(this@CreateDeviceActivity ,"Error occurred: \n${anError?.message} \n ${anError?.errorDetail}" ,Toast.LENGTH_LONG).show()
                    }
                }
            })
    }

    /**
     * Hides the soft keyboard only when some view has focus, using that view's window token.
     */
    private fun hideKeyboard() {
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Loads the icon catalogue, rebuilds the icon list from it, and attaches a new adapter whose
     * click handler loads and shows the picked icon.
     */
    private fun getIconList(){
        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
        AndroidNetworking.get("https://api-mobile.tracking-host.example/api/get_device_icon")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", session.token)
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        // Each entry must carry id, type, width, height and path; a missing key or
                        // a non-numeric id throws inside the callback.
                        val res = response!!.getJSONArray("icons")
                        icon.clear()
                        for (i in 0 until res.length()) {
                            val id = Integer.parseInt(res.getJSONObject(i).get("id").toString())
                            val type = res.getJSONObject(i).get("type").toString()
                            val width = res.getJSONObject(i).get("width").toString()
                            val height = res.getJSONObject(i).get("height").toString()
                            val path = res.getJSONObject(i).get("path").toString()
                            icon.add(Poi(id,type, width, height,path))
                        }
                        // Picking an icon hides the picker at once and fetches the icon from its
                        // path on the server root.
                        iconAllAdapter = IconAllAdapter(icon){ icon ->
                            layout_icon.visibility =View.GONE
                            // Ion downloads the icon in the background; it is scaled and shown
                            // when it arrives, and a failed download leaves the icon as it was.
                            Ion.with(this@CreateDeviceActivity)
                                    .load("https://tracking-host.example/" +  icon.icon)
                                    .asBitmap()
                                    .setCallback { e, originalBitmap ->
                                if (originalBitmap != null) {
                                    // Both sides are scaled by 1.5 and truncated, so a 32 by 33
                                    // icon becomes 48 by 49.
                                    val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, (originalBitmap.width * 1.5).toInt(), (originalBitmap.height * 1.5).toInt(), true)
                                    // iconId changes only here, so a pick whose download fails
                                    // keeps the previous id.
                                    iconId =  icon.id.toString()
                                    findViewById<ImageView>(R.id.imgIcon).setImageBitmap(scaledBitmap)
                                }
                            }
                        }
                        // A fresh layout manager and adapter are attached on each successful load.
                        if (rvMains != null) {
                            rvMains!!.layoutManager = LinearLayoutManager(this@CreateDeviceActivity)
                            rvMains!!.adapter = iconAllAdapter
                        }
                    }

                    override fun onError(anError: ANError?) {
                        Toast.makeText(this@CreateDeviceActivity ,"Error occurred: \n${anError?.message} \n ${anError?.errorDetail}" ,Toast.LENGTH_LONG).show()
                    }
                })
    }

    /**
     * Posts the given name to the protocol endpoint and appends every returned protocol name to
     * protocols. When namePro is not "no", each row writes its port to the port field in turn, so
     * the last row's port is what remains.
     */
    private fun getProtocol(namePro:String){
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        AndroidNetworking.post("https://api-mobile.tracking-host.example/api/get_device_protocol")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .addBodyParameter("name", namePro)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    val res = response!!.getJSONArray("protocols")
                    for (i in 0 until res.length()) {
                        protocols.add(res.getJSONObject(i).get("name").toString())
                        if(namePro != "no") {
                            findViewById<EditText>(R.id.etPort).setText(res.getJSONObject(i).get("port")
                                .toString())
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                    Toast.makeText(this@CreateDeviceActivity ,"Error occurred: \n${anError?.message} \n ${anError?.errorDetail}" ,Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * Shows the overlay and fetches the groups for the current userId filtered by nameGroup, then
     * refills the group list with their titles. Each row sets groupId in turn, so the last row
     * decides it, "" for "no" or its id otherwise. An empty groups array leaves groupId as it was.
     */
    public fun getGroup(nameGroup:String){
        showLoading()
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        AndroidNetworking.post("https://api-mobile.tracking-host.example/api/get_user_group")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .addBodyParameter("name", nameGroup)
            .addBodyParameter("id", userId)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    hideLoading()
                    val res = response!!.getJSONArray("groups")
                    groups.clear()
                    for (i in 0 until res.length()){
                        groups.add(res.getJSONObject(i).get("title").toString())
                        groupId = if( nameGroup == "no"){
                            ""
                        }else{
                            res.getJSONObject(i).get("id").toString()
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                    hideLoading()
                    Toast.makeText(this@CreateDeviceActivity ,"Error occurred: \n${anError?.message} \n ${anError?.errorDetail}" ,Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * Fetches one page of clients matching the search phrase and rebuilds the picker adapter over
     * the whole user list, so that each page adds to what the picker already shows.
     */
    private fun getUserList( page: Int, search: String) {
        showLoading()
        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
        AndroidNetworking.get("https://api-mobile.tracking-host.example/api/admin/clients")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", session.token)
                .addQueryParameter("page", page.toString())
                .addQueryParameter("search_phrase", search)
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        hideLoading()
                        Log.d("data", response.toString())
                        // total and last_page are read as strings and parsed, so a non-numeric
                        // value throws inside the callback.
                        val total = Integer.parseInt(response!!.getString("total"))
                        lastPage = Integer.parseInt(response.getString("last_page"))
                        val clients = response.getJSONArray("data")


                        // A non-empty search replaces the list. Page 1 of an empty query (the
                        // first load or a cleared search box) starts it afresh from the
                        // signed-in user's row, with page 2 next; later pages add their rows.
                        if(search.length > 0) {
                            user.clear()
                        }
                        if (page == 1 && search.isEmpty()) {
                            user.clear()
                            nextPage = 2
                            user.add(User(session.userId.toInt(), 1, session.email, "-", session.totalDevice, session.deviceLimit.toInt(), session.groupId))
                        }
                        // A total of 0 adds no rows.
                        if (total > 0) {
                            for (i in 0 until clients.length()) {
                                val id = Integer.parseInt(clients.getJSONObject(i).get("id").toString())
                                val active = Integer.parseInt(
                                        clients.getJSONObject(i).get("active").toString()
                                )
                                val email = clients.getJSONObject(i).get("email").toString()
                                val subscriptionExpiration = clients.getJSONObject(i).get("subscription_expiration").toString()
                                // devices and devices_limit go through toIntOrNull, so a
                                // non-numeric value such as null becomes a null count; id, active
                                // and group_id must parse as integers.
                                val devicesCount = clients.getJSONObject(i).get("devices").toString().toIntOrNull()
                                val devicesLimit = clients.getJSONObject(i).get("devices_limit").toString().toIntOrNull()
                                val clientGroupId = Integer.parseInt(clients.getJSONObject(i).get("group_id").toString())
                                user.add(User(id, active, email, subscriptionExpiration, devicesCount, devicesLimit, clientGroupId))
                            }
                        }
                        // Picking a client closes the modal, shows its email, makes it the owner,
                        // clears groupId, and reloads that owner's groups.
                        userListAdapter = UserListAdapter(user){ user ->
                            layout_modal_list_user.visibility =View.GONE
                            findViewById<TextView>(R.id.userFor).text =user.email
                            userId =  user.id.toString()
                            groupId = ""
                            getGroup("no")
                        }
                        if (rvMainsListUser != null) {
                            rvMainsListUser!!.layoutManager = LinearLayoutManager(this@CreateDeviceActivity)
                            rvMainsListUser!!.adapter = userListAdapter
                        }
                    }

                    override fun onError(anError: ANError?) {
                        hideLoading()
                        Toast.makeText(this@CreateDeviceActivity ,"Error occurred: \n${anError?.message} \n ${anError?.errorDetail}" ,Toast.LENGTH_LONG).show()
                    }
                })
    }

    /**
     * The toolbar's up arrow behaves like the back button; other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Both overlay helpers go through animateView with the shared progress overlay.
     */
    private fun showLoading() {
        animateView(progress_overlay, View.VISIBLE)
    }

    fun hideLoading() {
        animateView(progress_overlay, View.GONE)
    }

    /**
     * Showing resets alpha to 0 and fades the view in to 0.4 over 200 ms. Hiding keeps the view
     * visible while it animates toward 0.4 from its current alpha, and only then sets it to GONE
     * in onAnimationEnd. Each call sets its own listener on the view's animator, so the target
     * visibility comes from the latest call.
     */
    private fun animateView(view: View, toVisibility: Int) {
        if (toVisibility == View.VISIBLE) view.alpha=0f
        view.visibility = View.VISIBLE
        view.animate().setDuration(200)
                .alpha(0.4f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        view.visibility = toVisibility
                    }
                })
    }

}
