/*
 * Shows the remote commands for one tracked device, sends them to a server and reports the
 * device's reply. onCreate reads the device id and starts two requests at once. getDevice fills in
 * the IMEI and title and hides the gt06-only controls, and getGPRSTemplate fills the list of saved
 * command templates. Buttons and template taps all go through sendCommand; on success it waits two
 * seconds and calls getDevice(true) to show the device's reply text. Relay commands first pass a
 * password check in loginTask, custom commands can be stored as templates through saveCommand, and
 * every request shares the session token and the progress overlay.
 */
package net.milafen.view.ui.device.cmd

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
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

import java.io.StringReader
import java.util.concurrent.TimeUnit

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

import net.milafen.R
import net.milafen.adapter.CmdTemplateAdapter
import net.milafen.helper.SessionManager
import net.milafen.model.Command
import net.milafen.view.ui.device.detail.DeviceMoreDetailActivity

import okhttp3.OkHttpClient

import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.InputSource
import org.xml.sax.SAXException

class CommandListActivity : AppCompatActivity() {
    /**
     * Supplies the token sent as user_api_hash on every request and the email used by the password
     * check and the account gate; it is set first in onCreate, before any request is built.
     */
    private lateinit var session: SessionManager
    /**
     * Replaced on each successful template load; each instance sends the tapped template's message
     * as a custom command.
     */
    lateinit var cmdTemplateAdapter : CmdTemplateAdapter
    /**
     * Nullable, so the apply block in getGPRSTemplate does nothing if the layout lacks this view.
     */
    private var rvMains: RecyclerView? = null
    /**
     * Read from the "device_id" extra in onCreate and sent with the device query, every command
     * and the hand-off to the detail screen.
     */
    private var deviceId: Int = 0
    /**
     * Backing list shared with the adapter; getGPRSTemplate clears it and refills it in the order
     * the server returns.
     */
    val command = arrayListOf<Command>()
    /**
     * Created once in onCreate and reused by every custom-command dialog, which is why those
     * dialogs detach it from their layout when closed. sendCommand reads it when a reply arrives
     * to decide whether to store the command.
     */
    private lateinit var checkBoxsave: CheckBox
    /**
     * Set only in goCustomCmd; saveCommand reads it safely because the save checkbox can only be
     * ticked inside that dialog, after this field is assigned.
     */
    private lateinit var editTextName: EditText
    /**
     * Holds the field of whichever password or command dialog was opened last; each dialog
     * replaces it with a new EditText, and its confirm handler reads the text at click time.
     */
    private lateinit var editTextRegister: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_command_list)
        session = SessionManager(this)
        var paramsIntent = intent.extras
        // The extras bundle must be present; getInt returns 0 when the "device_id" key is absent.
        deviceId = paramsIntent!!.getInt("device_id")
        var titleToolbar = findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbar)
        // Placeholder title until getDevice replaces it with the device name.
        titleToolbar.title =resources.getString(R.string.device_detail)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        rvMains = findViewById(R.id.rvMains)

        val gprsTemplate = findViewById<TextView>(R.id.textGPRSTemplate)
        // The template header stays hidden until a template load reports a positive total.
        gprsTemplate.visibility = View.GONE
        checkBoxsave = CheckBox(this)
        editTextRegister= EditText(this)
        // False fills only the screen fields, with no reply dialog; both requests run in parallel
        // and each drives the shared overlay.
        getDevice(false)
        getGPRSTemplate()
    }

    private fun getGPRSTemplate() {
        showLoading()
        // Each request builds its own client with a 30 second connect timeout and 120 second read
        // and write timeouts.
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        AndroidNetworking.get("https://api-mobile.fleet.example/api/get_user_gprs_templates")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object: JSONObjectRequestListener{
                override fun onResponse(response: JSONObject?) {
                    hideLoading()
                    Log.d("template", response.toString())

                    // Only status "1" is handled; any other status leaves the list as it was, with
                    // the overlay already hidden above.
                    when(response!!.getString("status")){
                        "1" -> {
                            val gprsTemplates = response.getJSONObject("items").getJSONObject("user_gprs_templates")
                            // With a total of 0 the header stays hidden and the current list is
                            // neither cleared nor rebuilt.
                            if(gprsTemplates.getInt("total") > 0){
                                val gprsTemplate = findViewById<TextView>(R.id.textGPRSTemplate)
                                gprsTemplate.visibility = View.VISIBLE
                                val templatesArray = gprsTemplates.getJSONArray("data")
                                // Clearing first stops a reload, for example after saveCommand,
                                // from appending second copies of the templates already shown.
                                command.clear();
                                 for(i in 0 until templatesArray.length()){
                                     Log.d("template", (templatesArray.getJSONObject(i).getString("title")))
                                     // Going through toString lets the id parse whether the JSON
                                     // holds a number or a numeric string; any other value throws
                                     // NumberFormatException.
                                     val id = Integer.parseInt(templatesArray.getJSONObject(i).get("id").toString())
                                     val title = templatesArray.getJSONObject(i).get("title").toString()
                                     val msg = templatesArray.getJSONObject(i).get("message").toString()
                                     val protocol = templatesArray.getJSONObject(i).get("protocol").toString()
                                     command.add(Command(id, title, msg, protocol))
                                     // Built inside the loop; every pass wraps the same shared
                                     // list, so the adapter left after the last pass covers all
                                     // items.
                                     cmdTemplateAdapter = CmdTemplateAdapter(command) {
                                         // A tap sends only the template's message text as a
                                         // custom command; its protocol is not sent.
                                         sendCommand("custom", it.message)
                                     }
                                    rvMains?.apply {
                                         layoutManager = LinearLayoutManager(this@CommandListActivity)
                                        adapter = cmdTemplateAdapter
                                    }
                                }

                            }

                        }
                    }
                }

                override fun onError(anError: ANError?) {
                    hideLoading()
                    // Shows the library's message and error detail on separate lines, the same
                    // toast the other requests use.
                    Toast.makeText(this@CommandListActivity, "Error occurred: \n${anError?.message} \n ${anError?.errorDetail}", Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * Loads one device's record and fills the screen from it. When forResult is true it also pulls
     * the reply text out of traccar.other and shows it in a success dialog; this is how
     * sendCommand reports a command's outcome.
     */
    fun getDevice(forResult: Boolean){
        showLoading()
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        AndroidNetworking.get("https://api-mobile.fleet.example/api/get_device_by_id")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .addQueryParameter("device_id", deviceId.toString())
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object: JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    hideLoading()
                    Log.d("device", response.toString())
                    // A null response or one without "id" (an error reply) skips this block.
                    if(response?.has("id") == true){
                        // Each getString and getJSONObject below throws JSONException when its key
                        // is absent, so the record must carry all of these keys, including the
                        // nested "traccar" object.
                        val iconObj = response.getJSONObject("icon")
                        val device_model = response.getString("device_model")
                        val sim_number = response.getString("sim_number")
                        val expiration_date = response.getString("expiration_date")
                        val plate_number = response.getString("plate_number")
                        val installation_date = response.getString("installation_date")
                        val created_at = response.getString("created_at")
                        val updated_at = response.getString("created_at")
                        val parameters = response.getString("parameters")
                        val traccar = response.getJSONObject("traccar")
                        val deviceTime = traccar.getString("device_time")
                        val serverTime = traccar.getString("server_time")
                        val speed = traccar.getString("speed")
                        val power = traccar.getString("power")
                        val protocol = traccar.getString("protocol")
                        val lastValidLatitude = traccar.getString("lastValidLatitude")
                        val lastValidLongitude = traccar.getString("lastValidLongitude")
                        val time = traccar.getString("time")
                        // The text that forResult mode searches for a <result> element.
                        val other = traccar.getString("other")
                        val imei = response.getString("imei")
                        val deviceName = response.getString("name")

                        // The server's icon path is appended to a fixed host to build the image
                        // address.
                        val url = "https://fleet.example/" + iconObj.getString("path")

                        // The icon is not shown here; the load runs in the background and
                        // nothing waits for it.
                        var bitmap = Ion.with(this@CommandListActivity)
                            .load(url)
                            .asBitmap()

                        // True only when sendCommand calls this, two seconds after a reply without
                        // "error".
                        if(forResult){
                            // ini perintah Parsing XML bawaan Android
                            Log.d("other", other)
                            val factory = DocumentBuilderFactory.newInstance()
                            // Refuse DOCTYPE declarations so no external entities get resolved
                            try {
                                // setFeature throws ParserConfigurationException on parsers that
                                // do not know this feature; the catch lets parsing go ahead
                                // without it.
                                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
                            } catch (e: ParserConfigurationException) {
                                // feature not supported by this parser
                            }
                            val builder = factory.newDocumentBuilder()
                            // The parsed document is not read. A reply that is plain text, not
                            // well-formed XML, is shown as it is.
                            try {
                                val doc = builder.parse(InputSource(StringReader(other)))
                            } catch (e: SAXException) {
                            }
                            // Takes the text between the first <result> and the next </result>.
                            // Example: "<r><result>Relay ok</result></r>" gives "Relay ok". When
                            // there is no <result> tag, both substring calls fall back to the
                            // whole string, so "status: ok" is shown unchanged.
                            val msgOther = other.substringAfter("<result>").substringBefore("</result>")
                            SweetAlertDialog(this@CommandListActivity, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("Well Done...")
                                .setContentText(msgOther)
                                .show()

                        }
                            // Runs on every load whose record has an "id", with or without
                            // forResult.
                            val tvImei= findViewById<TextView>(R.id.tvImei)
                            tvImei.text = imei

                            // The comparison is exact and case-sensitive, so any other value,
                            // including "GT06", hides the gt06 card and the six preset command
                            // buttons.
                            if(protocol!="gt06"){
                                val cardGt06 = findViewById<androidx.cardview.widget.CardView>(R.id.cardGt06)
                                cardGt06.visibility = View.GONE
                                val btnEngineOff = findViewById<TextView>(R.id.btnEngineOff)
                                btnEngineOff.visibility = View.GONE
                                val btnEngineOn = findViewById<TextView>(R.id.btnEngineOn)
                                btnEngineOn.visibility = View.GONE
                                val btnGprsSetting = findViewById<TextView>(R.id.btnGprsSetting)
                                btnGprsSetting.visibility = View.GONE
                                val btnParam = findViewById<TextView>(R.id.btnParam)
                                btnParam.visibility = View.GONE
                                val btnStatus = findViewById<TextView>(R.id.btnStatus)
                                btnStatus.visibility = View.GONE
                                val btnRestart = findViewById<TextView>(R.id.btnRestart)
                                btnRestart.visibility = View.GONE
                            }

                            val titleToolbar = findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbar)
                            // Replaces the placeholder title set in onCreate.
                            titleToolbar.title = response.getString("name")


                    }
                }

                override fun onError(anError: ANError?) {
                    hideLoading()
                    Toast.makeText(this@CommandListActivity, "Error occurred: \n${anError?.message} \n ${anError?.errorDetail}", Toast.LENGTH_LONG).show()
                }
            })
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

    /**
     * Fades the overlay in from fully transparent to 0.4 alpha; the view is looked up by id on
     * every call.
     */
    private fun showLoading(){
        val progressOverlay : FrameLayout = findViewById(R.id.progress_overlay)
        animateView(progressOverlay, View.VISIBLE)
    }

    /**
     * Hides the overlay once the 200 ms animation ends; error callbacks and most success callbacks
     * call this first.
     */
    fun hideLoading(){
        val progressOverlay : FrameLayout = findViewById(R.id.progress_overlay)
        animateView(progressOverlay, View.GONE)
    }

    /**
     * Both directions animate alpha to 0.4 over 200 ms and apply the target visibility only at the
     * end. To show, alpha is reset to 0 and rises to 0.4. To hide, an overlay already at 0.4 holds
     * there for 200 ms and then goes GONE with no fade.
     */
    private fun animateView(view: View, toVisibility: Int) {
        if (toVisibility == View.VISIBLE) {
            view.alpha = 0f
        }
        // The view must be visible while either animation runs; GONE is applied only in the end
        // listener.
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

    /**
     * Posts a command for this device, with type and data in the form body and the token in the
     * query string. On a reply without "error" the overlay stays up, and the follow-up
     * getDevice(true) hides it once the device record arrives.
     */
    fun sendCommand(type: String, data: String){
        showLoading()
            val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
            AndroidNetworking.post("https://fleet.example/api/send_gprs_command")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", session.token)
                .addBodyParameter("device_id", deviceId.toString())
                .addBodyParameter("type", type)
                .addBodyParameter("data", data)
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        Log.d("command", response.toString())
                        if (response != null) {
                            // Runs before the error check, so a ticked save stores the command
                            // whenever any non-null reply arrives. Unticking here keeps the shared
                            // checkbox from also saving the next command.
                            if(checkBoxsave.isChecked){
                                saveCommand(data)
                                checkBoxsave.isChecked=false
                            }
                            // A reply with "error" shows that text and ends the chain; the device
                            // is not reloaded.
                            if(response.has("error")){
                                hideLoading()
                                SweetAlertDialog(this@CommandListActivity, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("Oops...")
                                    .setContentText(response.getString("error"))
                                    .show()
                            }else{
                                // After 2000 ms the device record is fetched again and the reply
                                // text it holds is shown.
                                Handler().postDelayed({
                                    getDevice(true);
                                } , 2000)
                            }
                        }
                    }

                    override fun onError(anError: ANError?) {
                        hideLoading()
                        Toast.makeText(this@CommandListActivity, "Error occurred: \n${anError?.message} \n ${anError?.errorDetail}", Toast.LENGTH_LONG).show()
                    }
                })
    }

    /**
     * Stores data as a new template titled from editTextName, always under protocol "gt06"; on
     * success it reloads the template list so the new entry appears.
     */
    fun saveCommand(data: String){
        showLoading()
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        AndroidNetworking.post("https://api-mobile.fleet.example/api/add_user_gprs_template")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .addBodyParameter("title", editTextName.text.toString())
            .addBodyParameter("protocol", "gt06")
            .addBodyParameter("message", data)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    hideLoading()
                    Log.d("command", response.toString())
                    if (response != null) {
                        if(response.has("error")){
                            SweetAlertDialog(this@CommandListActivity, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("Oops...")
                                .setContentText(response.getString("error"))
                                .show()
                        }else{
                            // Shows the overlay again, then clears and refills the list from the
                            // server.
                            getGPRSTemplate()
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                    hideLoading()
                    Toast.makeText(this@CommandListActivity, "Error occurred: \n${anError?.message} \n ${anError?.errorDetail}", Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * Asks for the account password in a masked field; loginTask checks it before the fixed relay
     * string is sent. No account gate applies on this path.
     */
    fun engineOn(view: View) {
        editTextRegister= EditText(this)
        editTextRegister.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD
        editTextRegister.transformationMethod = PasswordTransformationMethod.getInstance()
        editTextRegister.hint="password"
        SweetAlertDialog( this@CommandListActivity)
            .setTitleText("Konfirmasi password")
            .setConfirmText("Submit")
            .setCustomView(editTextRegister)
            .setConfirmClickListener(object: SweetAlertDialog.OnSweetClickListener {
                override fun onClick(sDialog: SweetAlertDialog) {
                    sDialog.dismissWithAnimation()
                    // Reads the field created above at confirm time and passes the fixed relay
                    // string along with it.
                    loginTask(editTextRegister.text.toString(), "Relay,0#")
                }
            })
            .setCancelButton(
                "Cancel", SweetAlertDialog.OnSweetClickListener { sDialog ->
                sDialog.dismissWithAnimation()
            })

            .show()
    }

    fun offEngine(view: View) {
        // One fixed account address is refused this command and shown a warning instead; every
        // other account gets the password prompt.
        if(session.email != "demo@fleet-tracker.example"){
            editTextRegister= EditText(this)
            editTextRegister.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD
            editTextRegister.transformationMethod = PasswordTransformationMethod.getInstance()
            editTextRegister.hint="password"
            SweetAlertDialog( this@CommandListActivity)
                .setTitleText("Konfirmasi password")
                .setConfirmText("Submit")
                .setCustomView(editTextRegister)
                .setConfirmClickListener(object: SweetAlertDialog.OnSweetClickListener {
                    override fun onClick(sDialog: SweetAlertDialog) {
                        sDialog.dismissWithAnimation()
                        // Same flow as engineOn but with the other relay string.
                        loginTask(editTextRegister.text.toString(), "Relay,1#")
                    }
                })
                .setCancelButton(
                    "Cancel", SweetAlertDialog.OnSweetClickListener { sDialog ->
                    sDialog.dismissWithAnimation()
                })
                .show()
        }else{
            SweetAlertDialog(this@CommandListActivity, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Oops...")
                .setContentText("Akun demo tidak dapat melakukan perintah tersebut.")
                .show()
        }
    }

    /**
     * The preset buttons below send fixed strings ending in '#' as "custom" commands, with no
     * password check and no account gate.
     */
    fun restartGPS(view: View) {
        sendCommand("custom", "reset#")
    }

    fun checkStatus(view: View) {
        sendCommand("custom", "status#")
    }

    fun checkParam(view: View) {
        sendCommand("custom", "param#")
    }

    fun checkGPRSSet(view: View) {
        sendCommand("custom", "gprsset#")
    }

    /**
     * Builds a dialog with a command field, a name field and the shared save checkbox. The name
     * field is hidden until the box is ticked, and the account gate matches offEngine's.
     */
    fun goCustomCmd(view: View) {
        if(session.email != "demo@fleet-tracker.example"){
            editTextRegister= EditText(this)
            editTextRegister.hint="perintah"
            editTextName= EditText(this)
            editTextName.hint="Nama perintah"
            editTextName.visibility = View.GONE
            // Reset because the checkbox outlives the dialog and sendCommand unticks it only after
            // a reply.
            checkBoxsave.isChecked=false
            checkBoxsave.text = "Simpan"
            checkBoxsave.setOnClickListener(View.OnClickListener {
                editTextName.visibility = if (checkBoxsave.isChecked) View.VISIBLE else View.GONE
            })
            val linearLayout = LinearLayout(applicationContext)
            linearLayout.orientation = LinearLayout.VERTICAL
            linearLayout.addView(editTextRegister)
            linearLayout.addView(editTextName)
            linearLayout.addView(checkBoxsave)
            val dialog =  SweetAlertDialog( this@CommandListActivity)
            dialog.setTitleText("Isi Perintah")
                .setConfirmText("Submit")
                .setCustomView(linearLayout)
                .setConfirmClickListener(object: SweetAlertDialog.OnSweetClickListener {
                    override fun onClick(sDialog: SweetAlertDialog) {
                        // Checks run in order: a ticked box with an empty name marks the name
                        // field; otherwise a non-empty command is sent; otherwise the command
                        // field is marked. Example: command "status#", box ticked, name "Check"
                        // sends the command, and sendCommand then saves it as template "Check". On
                        // either error the dialog stays open.
                        if(editTextName.text.toString()=="" && checkBoxsave.isChecked){
                            editTextName.error = "Mohon di isi"
                        }else if(editTextRegister.text.toString()!=""){
                            sDialog.dismissWithAnimation()
                            sendCommand("custom", editTextRegister.text.toString())
                        }else{
                            editTextRegister.error = "Mohon di isi"
                        }
                    }
                })
                .setCancelButton(
                    "Cancel", object : SweetAlertDialog.OnSweetClickListener {
                        override fun onClick(sDialog: SweetAlertDialog) {
                            sDialog.dismissWithAnimation()
                            // Detaching lets the reused checkbox join the next dialog's layout;
                            // addView throws IllegalStateException for a child that already has a
                            // parent.
                            linearLayout.removeView(editTextRegister)
                            linearLayout.removeView(editTextName)
                            linearLayout.removeView(checkBoxsave)
                        }

                    }
                )
            dialog.show()
            // Registered after show; it covers closing by confirm or back as well as by cancel,
            // and removing a view that is no longer attached does nothing.
            dialog.setOnDismissListener(DialogInterface.OnDismissListener {
                linearLayout.removeView(editTextRegister)
                linearLayout.removeView(editTextName)
                linearLayout.removeView(checkBoxsave)
            })
        }else{
            SweetAlertDialog(this@CommandListActivity, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Oops...")
                .setContentText("Akun demo tidak dapat melakukan perintah tersebut.")
                .show()
        }
    }

    /**
     * Re-checks the password by logging in with the session email. Only status 1 lets cmd through
     * to sendCommand; any other status shows the "errors" field in a warning.
     */
    private fun loginTask(password: String, cmd: String){
        showLoading()
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        AndroidNetworking.post("https://api-mobile.fleet.example/api/login")
            .addBodyParameter("email",session.email)
            .addBodyParameter("password",password)
            .addHeaders("Content-Type", "multipart/form-data")
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object: JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    hideLoading()
                    // A null response has no status and falls into the else branch.
                    when(response?.getInt("status")){
                        1-> {
                            sendCommand("custom", cmd)
                        }
                        else -> {
                            val msg = response?.getString("errors").toString()
                            SweetAlertDialog(this@CommandListActivity, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("Oops...")
                                .setContentText(msg)
                                .show()
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                    hideLoading()
                    // Logs the detail, body and code before deciding how to present the error.
                    Log.d("login-detail", anError!!.errorDetail)
                    Log.d("login-body", anError?.errorBody.toString())
                    Log.d("login-code", anError?.errorCode.toString())
                    // Expects the error body to be JSON with a "message" field; any other body
                    // (none, or an HTML page) gets the toast of the other calls.
                    try {
                        // A null body becomes an empty string, which JSONObject rejects with
                        // JSONException, so that case also ends in the toast.
                        val jsonObject = JSONObject(anError.errorBody ?: "")
                        val errorMessage = jsonObject.getString("message")
                        SweetAlertDialog(this@CommandListActivity, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Oops...")
                            .setContentText(errorMessage)
                            .show()
                    } catch (e: JSONException) {
                        Toast.makeText(this@CommandListActivity, "Error occurred: \n${anError.message} \n ${anError.errorDetail}", Toast.LENGTH_LONG).show()
                    }
                }
            })
    }

    /**
     * Opens the detail screen for the same device, under the same "device_id" key that onCreate
     * reads.
     */
    fun goDetail(view: View) {
        var paramsIntent = Intent(this@CommandListActivity, DeviceMoreDetailActivity::class.java)
        paramsIntent.putExtra("device_id", deviceId)
        startActivity(paramsIntent)
    }
}
