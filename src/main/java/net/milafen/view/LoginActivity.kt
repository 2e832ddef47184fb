/*
 * Runs the sign-in screen: it checks the typed email and password, posts them to the login API,
 * and on success stores the returned token and user fields in SessionManager before opening
 * MainActivity and closing itself. After a successful login, two more GET requests for user data
 * and statistics are started with the same token and not awaited, so their values reach the
 * session after MainActivity has been started. Registration and password reminder each collect an
 * email in a dialog, keep that EditText in a field and post its text. Every request builds its own
 * OkHttpClient, shows the progress overlay first, hides it in its callbacks and reports failures
 * in SweetAlert dialogs.
 */
package net.milafen.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cn.pedant.SweetAlert.SweetAlertDialog

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import java.util.concurrent.TimeUnit

import net.milafen.R
import net.milafen.helper.SessionManager

import okhttp3.OkHttpClient

import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    /**
     * Text put into the version label in onCreate; nothing else in this class reads or changes it.
     */
    private var versionName = "Version 1.4.3"
    /**
     * Created in onCreate; the network callbacks write into it, so requests can only start after
     * onCreate has run, as they do from the click handlers.
     */
    lateinit var session: SessionManager
    /**
     * Set in onCreate from the "msg" extra; a non-empty value is shown once as a success dialog
     * when the screen opens.
     */
    private lateinit var msg:String

    /**
     * Defaults to "1" and is overwritten from user_detail.manager_id on each successful login; "1"
     * is also used when the server sends JSON null.
     */
    private var managerId = "1"
    /**
     * Starts as "user" and is replaced by the plan string from get_user_data, which getDetail then
     * compares with exactly "Manager" and "Admin".
     */
    private var plan = "user"
    /**
     * Filled from manager.phone whenever getDetail gets a response.
     */
    private var managerPhone = ""
    /**
     * Holds the EditText made by the latest goRegister call; regisEmail reads it, so it must run
     * only after goRegister has assigned it.
     */
    private lateinit var editTextRegister:EditText
    /**
     * Holds the EditText made by the latest viewForgotPassword call, which forgotPwd reads; the
     * same ordering rule applies.
     */
    private lateinit var editTextForgotPwd:EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        session = SessionManager(this)


        val extras = intent.extras
        // A missing extras bundle and a missing key both give "", which skips the dialog below.
        msg = extras?.getString("msg") ?: ""
        val version:TextView = findViewById(R.id.version)
        version.text = versionName

        if (msg.isNotEmpty()){
            SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                    .setTitleText("Info")
                    .setContentText(msg)
                    .show()
        }

        val screenPopupWarning: FrameLayout = findViewById(R.id.screen_popup_warning)

        // The warning overlay filled by showWarning is hidden again by a tap anywhere on it; this
        // listener is set once here, so showWarning only has to make the overlay visible.
        screenPopupWarning.setOnClickListener {
            screenPopupWarning.visibility = View.GONE
        }


    }

    /**
     * Posts email and password as form fields; success is judged by the body's "status" being 1,
     * while replies the networking library treats as failures arrive in onError with their body
     * kept in errorBody.
     */
    private fun loginTask(view: View, email: String, password: String) {

        // Both callbacks below call hideLoading, so every outcome of the request removes the
        // overlay shown here.
        showLoading()



        // A new client per request: connecting gives up after 30 s, reading and writing after 120
        // s each, and a timeout arrives in onError with no error body.
        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()

        Log.d("login-email",email)

        AndroidNetworking.post("https://api.fleet-tracker.example/api/login")
                .addBodyParameter("email", email)
                .addBodyParameter("password", password)
                .addHeaders("Content-Type", "multipart/form-data")
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        hideLoading()

                        val status = response?.getInt("status")

                        // A null response gives a null status, so it also takes this warning
                        // branch and never reaches the reads below.
                        if (status != 1) {
                            // With a null response the safe call yields null and toString turns it
                            // into the text "null", which the dialog then shows.
                            val message = response?.getString("errors").toString()
                            SweetAlertDialog(this@LoginActivity, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("Oops...")
                                    .setContentText(message)
                                    .show()
                        }else{

                            //get full data from response
                            val api = response.getString("user_api_hash")

                            //---Get detail user---
                            getDetail(api)
                            // Both calls only start their requests and return; their results are
                            // written to the session by their own callbacks, possibly after
                            // startActivity and finish below have already run.
                            getStatistic(api)

                            //---Get user_data---
                            val userData : JSONObject = response.getJSONObject("user_detail")
                            val userEmail = userData.getString("email")
                            val userId = userData.getString("id")
                            // getString turns a JSON null into the text "null", which the check
                            // below catches.
                            managerId = userData.getString("manager_id")
                            Log.d("login-",managerId)
                            // Example: {"manager_id": null} reads as "null" and becomes "1";
                            // {"manager_id": 7} reads as "7" and is kept.
                            if(managerId=="null"){
                                managerId = "1"
                            }
                            Log.d("login-",managerId)
                            val intentMain = Intent(this@LoginActivity, MainActivity::class.java)
                            // The token, email, user id and manager id setters are all called
                            // before MainActivity is started.
                            session.createLoginSession(api)
                            session.setEmail(userEmail)
                            session.setUserId(userId)
                            session.setManagerId(managerId)

                            startActivity(intentMain)
                            // Finishing removes the login screen, so going back from MainActivity
                            // does not return to it.
                            finish()
                        }

                    }

                    override fun onError(anError: ANError) {
                        hideLoading()
                        Log.d("login-detail",anError.errorDetail)
                        Log.d("login-body",anError.errorBody ?: "")
                        Log.d("login-code",anError.errorCode.toString())

                        // The error body is expected to be a JSON object with a "message" key. A
                        // suspended account must also carry "managerPhone", which is read only in
                        // that branch. Any other body (none when the connection fails, an HTML
                        // page) shows the error's message and detail instead.
                        try {
                            val errorApi = JSONObject(anError.errorBody ?: "")
                            val message = errorApi.getString("message")

                            // suspended account: show the manager's contact instead of a plain error
                            if(message.contains("ditangguhkan")){

                                // If managerPhone is absent, getString throws and the catch below
                                // shows the generic error instead of the contact overlay.
                                val adminPhone = errorApi.getString("managerPhone")
                                showWarning(adminPhone)
                            }else{
                                SweetAlertDialog(this@LoginActivity, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText("Oops...")
                                        .setContentText(message)
                                        .show()
                            }
                        } catch (e: JSONException) {
                            SweetAlertDialog(this@LoginActivity, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Oops...")
                                    .setContentText("Error occurred: \n"+anError.message+" \n "+anError.errorDetail)
                                    .show()
                        }

                    }
                })

    }

    /**
     * Reveals the overlay with the contact block, the fixed blocked-account text and the phone
     * number, and makes the number open a WhatsApp chat. The parameter shadows the field of the
     * same name, so the number used here is the one from the error body, not the one getDetail
     * stored.
     */
    private fun showWarning(managerPhone:String){

        val screenPopupWarning: FrameLayout = findViewById(R.id.screen_popup_warning)
        screenPopupWarning.visibility = View.VISIBLE

        val screenPopupHubungi: LinearLayout = findViewById(R.id.layout_hubungi)
        screenPopupHubungi.visibility = View.VISIBLE

        val infoDesc: TextView = findViewById(R.id.info_desc)
        infoDesc.text = "Mohon maaf, akun anda sedang diblokir, untuk informasi lebih lanjut silahkan hubungi :"
        val infoDescWa: TextView = findViewById(R.id.info_desc_wa)
        infoDescWa.text = managerPhone
        // Same view id as infoDescWa, so the number text itself is the tap target; each call
        // replaces the click listener set by the previous one.
        val buttonWa: TextView = findViewById(R.id.info_desc_wa)
        buttonWa.setOnClickListener {

            // The number goes into the query as given: phone "628123" yields
            // api.whatsapp.com/send?phone=628123&text=Hallo.
            val uri = Uri.parse("https://api.whatsapp.com/send?phone=$managerPhone&text=Hallo")

            val sendIntent = Intent(Intent.ACTION_VIEW, uri)

            // Opens the link in whatever app handles it, leaving this screen in the back stack.
            startActivity(sendIntent)
        }



    }

    /**
     * Fetches user data for the token and copies plan, device limit, manager name and phone, and
     * group id into the session; the Manager and Admin plans also set the manager flag.
     */
    private fun getDetail(token:String){

        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()

        AndroidNetworking.get("https://api.fleet-tracker.example/api/get_user_data")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", token)
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        hideLoading()
                        Log.d("user",response.toString())

                        plan = response!!.getString("plan")

                        //set deviceLimit
                        session.setDeviceLimit(response.getInt("devices_limit").toString())

                        //set Level
                        session.setLevel(plan)

                        val manager : JSONObject = response.getJSONObject("manager")

                        val backupData: JSONObject = response.getJSONObject("manager")
                        session.setManagerName(manager.getString("name"))
                        session.setManagerPhone(manager.getString("phone"))
                        session.setGroupId(response.getInt("group_id"))
                        managerPhone = manager.getString("phone")
                        // Case-sensitive checks: "Manager" sets the flag and forces manager id
                        // "1", replacing the id loginTask stored from user_detail; "Admin" only
                        // sets the flag; any other plan leaves both session values as they were.
                        if (plan=="Manager"){
                            session.setIsManager("true")
                            session.setManagerId("1")
                        }
                        if (plan=="Admin"){
                            session.setIsManager("true")
                        }

                    }

                    override fun onError(anError: ANError) {
                        // Only a toast is shown; the login itself has already succeeded and is not
                        // undone.
                        Toast.makeText(this@LoginActivity, "Error occurred on getting detail: \n"+anError.message+" \n "+anError.errorDetail, Toast.LENGTH_LONG).show()
                    }
                })


    }

    /**
     * Fetches device statistics for the token and stores the total device count and the device
     * limit in the session.
     */
    private fun getStatistic(token:String){

        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()

        AndroidNetworking.get("https://api.fleet-tracker.example/api/get_statistic")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", token)
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {

                        //set total devices
                        session.setTotalDevice(response!!.getInt("total_devices"))

                        //set deviceLimit
                        if(response.getString("limit_devices") == "null"){
                            session.setDeviceLimit("0")
                        }else {
                            session.setDeviceLimit(response.getInt("limit_devices").toString())
                        }

                    }

                    // A failed statistics request is ignored: no message appears and the session
                    // keeps its previous values.
                    override fun onError(anError: ANError) {

                    }
                })


    }

    private fun showLoading() {
        val loadingOverlay: FrameLayout = findViewById(R.id.progress_overlay)
        animateView(loadingOverlay, View.VISIBLE)
    }

    private fun hideLoading() {
        val loadingOverlay: FrameLayout = findViewById(R.id.progress_overlay)
        animateView(loadingOverlay, View.GONE)
    }

    /**
     * Fades the overlay to 0.4 alpha over 200 ms and applies the requested visibility only when
     * that animation ends.
     */
    private fun animateView(view: View, toVisibility: Int) {
        val show = toVisibility == View.VISIBLE
        if (show) {
            // Starting from 0 makes showing a fade-in from 0 to 0.4; when hiding, alpha stays
            // where it is, so from 0.4 nothing changes visibly and the hide just waits 200 ms.
            view.alpha = 0f
        }
        // Kept visible in both cases so the fade can be seen; hideLoading therefore leaves the
        // overlay on screen for 200 ms before it becomes GONE.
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
     * Password is checked before email, so when both are empty both fields get error text and
     * focus ends on the email field, the one checked last.
     */
    fun goLogin(view: View) {
        var cancel = false
        var focusView: View? = view

        val inputPassword = findViewById<EditText>(R.id.input_password)

        if (inputPassword.text.isEmpty()) {
            findViewById<EditText>(R.id.input_password).error = "Please input password"
            focusView = findViewById(R.id.input_password)
            cancel = true
        }

        val inputName = findViewById<EditText>(R.id.input_name)
        if (inputName.text.isEmpty()) {
            findViewById<EditText>(R.id.input_name).error = "Please input email"
            focusView = findViewById(R.id.input_name)
            cancel = true
        }

        if (cancel) {
            // focusView starts as the clicked view, but every failed check replaces it, so focus
            // always lands on an input field here.
            focusView?.requestFocus()
        } else {
            // The text is sent untrimmed, so a field holding only spaces passes the empty check
            // and is posted as is.
            val inputNameData = findViewById<EditText>(R.id.input_name).text.toString()
            val inputPasswordData = findViewById<EditText>(R.id.input_password).text.toString()
            loginTask(view,inputNameData,inputPasswordData)
        }

    }

    fun goDemo(view: View) {
            // Uses fixed demo credentials and goes through the same login flow and session writes
            // as a typed login.
            loginTask(view,"demo@fleet-tracker.example","DEMO_PASSWORD")
    }

    fun goRegister(view: View) {
        // A new EditText per call replaces the field, so regisEmail always reads the input from
        // the dialog that was confirmed.
        editTextRegister = EditText(this)
        editTextRegister.hint = "email"
        val sDialog = SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
        sDialog.setTitleText("Daftarkan Email Anda")
        sDialog.setConfirmText("Submit")
        sDialog
                .setCustomView(editTextRegister)
                .setConfirmClickListener { sweetAlertDialog ->
                    sweetAlertDialog.dismissWithAnimation()
                    // The dialog is dismissed before regisEmail shows the overlay and reads the
                    // typed email.
                    regisEmail()
                }
                .setCancelButton("Cancel", SweetAlertDialog.OnSweetClickListener { sweetAlertDialog -> sweetAlertDialog.dismissWithAnimation() })
                .show()
    }

    /**
     * Posts the typed email to the register endpoint; the body's "status" 1 shows the server's
     * message as success, any other status shows it as a warning.
     */
    private fun regisEmail(){
        showLoading()
        // No local check: an empty field is posted as an empty string, and the server's validation
        // message is shown through onError.
        val emailData = editTextRegister.text

        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()

        AndroidNetworking.post("https://api.fleet-tracker.example/api/register")
                .addBodyParameter("email", emailData.toString())
                .addHeaders("Content-Type", "multipart/form-data")
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        hideLoading()

                        val status = response?.getInt("status")

                        if (status != 1) {
                            // With a null response this shows the text "null", as in loginTask.
                            val message = response?.getString("message").toString()
                            SweetAlertDialog(this@LoginActivity, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("Oops...")
                                    .setContentText(message)
                                    .show()
                        }else{

                            val message = response.getString("message")
                            SweetAlertDialog(this@LoginActivity, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText("Well Done!")
                                    .setContentText(message)
                                    .show()
                        }

                    }

                    override fun onError(anError: ANError) {
                        hideLoading()
                        Log.d("login-detail",anError.errorDetail)
                        Log.d("login-body",anError.errorBody ?: "")
                        Log.d("login-code",anError.errorCode.toString())

                        // Expects an error body shaped like {"status": ..., "errors": {"email":
                        // [first message, ...]}}, and only the first email message is shown. A
                        // body without that shape (none when the connection fails, an HTML page)
                        // shows the error's message and detail instead.
                        try {
                            val errorApi = JSONObject(anError.errorBody ?: "")
                            // The status is only logged, but if it is absent getString throws and
                            // the generic message in the catch is shown.
                            val status = errorApi.getString("status")

                            val errors = errorApi.getJSONObject("errors")
                            // Example: {"status": 0, "errors": {"email": ["taken", "invalid"]}}
                            // shows "taken"; an empty email array throws and falls to the catch.
                            val message = errors.getJSONArray("email").getString(0)

                            Log.d("login-status",status)
                            Log.d("login-errors",errors.toString())
                            SweetAlertDialog(this@LoginActivity, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Oops...")
                                    .setContentText(message)
                                    .show()
                        } catch (e: JSONException) {
                            SweetAlertDialog(this@LoginActivity, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Oops...")
                                    .setContentText("Error occurred: \n"+anError.message+" \n "+anError.errorDetail)
                                    .show()
                        }
                    }
                })


    }

    fun viewForgotPassword(view: View) {
        // Same pattern as goRegister: a fresh EditText per call, read by forgotPwd after confirm.
        editTextForgotPwd = EditText(this)
        editTextForgotPwd.hint = "email"
        val sDialog = SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
        sDialog.setTitleText("Email Anda")
        sDialog.setConfirmText("Submit")
        sDialog
                .setCustomView(editTextForgotPwd)
                .setConfirmClickListener { sweetAlertDialog ->
                    sweetAlertDialog.dismissWithAnimation()
                    forgotPwd()
                }
                .setCancelButton("Cancel", SweetAlertDialog.OnSweetClickListener { sweetAlertDialog -> sweetAlertDialog.dismissWithAnimation() })
                .show()
    }

    /**
     * Posts the email with an extra "apps"=1 field to a path outside /api, then handles status and
     * message the same way as regisEmail.
     */
    private fun forgotPwd(){
        showLoading()
        // An empty field is posted as an empty string, leaving validation to the server.
        val emailData = editTextForgotPwd.text

        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()

        AndroidNetworking.post("https://fleet-tracker.example/password_reminder")
                .addBodyParameter("email", emailData.toString())
                .addBodyParameter("apps", "1")
                .addHeaders("Content-Type", "multipart/form-data")
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        hideLoading()

                        val status = response?.getInt("status")

                        if (status != 1) {
                            val message = response?.getString("message").toString()
                            SweetAlertDialog(this@LoginActivity, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("Oops...")
                                    .setContentText(message)
                                    .show()
                        }else{

                            val message = response.getString("message")
                            SweetAlertDialog(this@LoginActivity, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText("Well Done!")
                                    .setContentText(message)
                                    .show()
                        }

                    }

                    override fun onError(anError: ANError) {
                        hideLoading()
                        Log.d("login-detail",anError.errorDetail)
                        Log.d("login-body",anError.errorBody ?: "")
                        Log.d("login-code",anError.errorCode.toString())

                        try {
                            val errorApi = JSONObject(anError.errorBody ?: "")
                            // A missing status key throws here and shows the generic message, even
                            // when errors.email is present.
                            val status = errorApi.getString("status")

                            val errors = errorApi.getJSONObject("errors")
                            // Same error body shape as registration: only the first entry of
                            // errors.email is shown, and any other body the error's message and
                            // detail.
                            val message = errors.getJSONArray("email").getString(0)

                            Log.d("login-status",status)
                            Log.d("login-errors",errors.toString())
                            SweetAlertDialog(this@LoginActivity, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Oops...")
                                    .setContentText(message)
                                    .show()
                        } catch (e: JSONException) {
                            SweetAlertDialog(this@LoginActivity, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Oops...")
                                    .setContentText("Error occurred: \n"+anError.message+" \n "+anError.errorDetail)
                                    .show()
                        }
                    }
                })

    }

}
