/*
 * Collects a new user's details from a form and posts them, with a fixed set of map, permission
 * and column settings, to a server endpoint that creates a client account. onCreate reads the
 * session, derives the manager id and wires the submit button; goSubmit then reads the form into
 * the activity's fields, shows a loading overlay and sends the request. Both the success and error
 * callbacks hide the overlay, turn known server error texts into fixed localized messages and show
 * a dialog. Only a response without an "errors" key leads on to the user list.
 */
package net.milafen.view.ui.user.manage

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

import cn.pedant.SweetAlert.SweetAlertDialog

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.button.MaterialButton

import kotlinx.android.synthetic.main.activity_create_user.*

import net.milafen.R
import net.milafen.helper.SessionManager

import okhttp3.OkHttpClient

import org.json.JSONException
import org.json.JSONObject

import java.util.concurrent.TimeUnit

class CreateUserActivity : AppCompatActivity() {
    /**
     * Account status sent as the "active" parameter: 1 when the status switch is on, 0 when it is
     * off; goSubmit rewrites it on every submit.
     */
    private var active = 0

    private lateinit var session: SessionManager

    /**
     * Device limit sent as "devices_limit"; it stays "1" unless the limit field holds text when
     * goSubmit runs.
     */
    private var deviceLimit = "1"
    /**
     * No shown code changes this, so every request sends "2" as group_id.
     */
    private var groupId = "2"
    private var managerId = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_user)
        title = resources.getString(R.string.create_user)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        session = SessionManager(this)

        // The switch starts on, so a new user is sent as active (1) unless it is switched off.
        val actived = findViewById<SwitchCompat>(R.id.etStatus)
        actived.isChecked = true

        // An "Admin" session sends an empty manager_id; any other level sends its own user id, for
        // example a session with level "Manager" and userId "57" sends "57".
        managerId = if (session.level == "Admin") "" else session.userId
        val btnSubmit = findViewById<MaterialButton>(R.id.btnSubmit)
        btnSubmit.setOnClickListener {
            goSubmit()
        }
    }

    /**
     * Reads the form into the fields, then sends one request whose callback ends the loading state
     * begun here.
     */
    private fun goSubmit() {
        // The overlay is shown before the request is built, and only the onResponse and onError
        // callbacks hide it again.
        showLoading()
        if(etStatus.isChecked){
            active = 1
        } else {
            active = 0
        }

        // An empty field falls back to "1"; any other text is sent exactly as typed, e.g. "5"
        // becomes devices_limit=5.
        if(etDevLimit.text == null || etDevLimit.text.isEmpty()){
            deviceLimit = "1"
        } else {
            deviceLimit = etDevLimit.text.toString()
        }

        // Each submit builds its own client with a 30 second connect timeout and 120 second read
        // and write timeouts; a timeout is reported through onError.
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        // The session token goes in the query string and the form values in the body. Repeated
        // "available_maps[]" keys send one value per entry, so the server gets six values, and the
        // perms and columns keys use the same bracket form to send nested values.
        AndroidNetworking.post("https://api-mobile.fleet-service.example/api/admin/client")
            .addQueryParameter("lang","en")
            .addQueryParameter("user_api_hash",session.token)
            .addBodyParameter("name",etName.text.toString())
            .addBodyParameter("manager_id",managerId)
            .addBodyParameter("email",etEmail.text.toString())
            .addBodyParameter("phone",etMobile.text.toString())
            .addBodyParameter("group_id",groupId)
            .addBodyParameter("address",etAddress.text.toString())
            .addBodyParameter("bank_account",etBankAcc.text.toString())
            .addBodyParameter("enable_devices_limit","1")
            .addBodyParameter("devices_limit",deviceLimit)
            .addBodyParameter("password",etPwd.text.toString())
            .addBodyParameter("password_confirmation",etPwdConfirm.text.toString())
            .addBodyParameter("active",active.toString())
            .addBodyParameter("available_maps[]","1")
            .addBodyParameter("available_maps[]","2")
            .addBodyParameter("available_maps[]","3")
            .addBodyParameter("available_maps[]","4")
            .addBodyParameter("available_maps[]","18")
            .addBodyParameter("available_maps[]","19")
            .addBodyParameter("perms[devices][edit]","1")
            .addBodyParameter("perms[alerts][edit]","1")
            .addBodyParameter("perms[alerts][remove]","1")
            .addBodyParameter("perms[geofences][edit]","1")
            .addBodyParameter("perms[geofences][remove]","1")
            .addBodyParameter("perms[routes][edit]","1")
            .addBodyParameter("perms[routes][remove]","1")
            .addBodyParameter("perms[poi][edit]","1")
            .addBodyParameter("perms[poi][remove]","1")
            .addBodyParameter("perms[reports][edit]","1")
            .addBodyParameter("perms[reports][remove]","1")
            .addBodyParameter("perms[sms_gateway][view]","1")
            .addBodyParameter("perms[send_command][view]","1")
            .addBodyParameter("perms[history][remove]","1")
            .addBodyParameter("perms[maintenance][view]","1")
            .addBodyParameter("perms[maintenance][view]","1")
            .addBodyParameter("perms[camera][edit]","1")
            .addBodyParameter("perms[camera][remove]","1")
            .addBodyParameter("perms[device_camera][edit]","1")
            .addBodyParameter("perms[device_camera][remove]","1")
            .addBodyParameter("perms[tasks][edit]","1")
            .addBodyParameter("perms[tasks][remove]","1")
            .addBodyParameter("perms[chat][edit]","1")
            .addBodyParameter("perms[sharing][edit]","1")
            .addBodyParameter("perms[sharing][remove]","1")
            .addBodyParameter("perms[device_configuration][view]","1")
            .addBodyParameter("perms[device.imei][edit]","0")
            .addBodyParameter("perms[device.sim_number][edit]","1")
            .addBodyParameter("perms[device.forward][edit]","1")
            .addBodyParameter("perms[device.protocol][view]","1")
            .addBodyParameter("perms[device.expiration_date][view]","1")
            .addBodyParameter("groupby","protocol")
            .addBodyParameter("columns[0][field]","name")
            .addBodyParameter("columns[0][class]","device")
            .addBodyParameter("columns[1][field]","status")
            .addBodyParameter("columns[1][class]","device")
            .addBodyParameter("columns[2][field]","time")
            .addBodyParameter("columns[2][class]","device")
            .addBodyParameter("columns[3][field]","position")
            .addBodyParameter("columns[3][class]","device")
            .addBodyParameter("id","")
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                // Success here only means the server replied with JSON; the presence of an
                // "errors" key decides which dialog appears.
                override fun onResponse(response: JSONObject?) {
                    hideLoading()
                    Log.d("command", response.toString())
                    // A null response only hides the overlay, with no dialog shown.
                    if(response != null){
                        if(response.has("errors")){
                            var msg = response.getString("errors")
                            // Checks run in order and the first match wins; a message that matches
                            // none is shown as the server sent it.
                            if(msg.contains("IMEI has already")){
                                msg = "Register Gagal. IMEI GPS yang anda masukkan telah terdaftar"
                            } else if(msg.contains("SIM number has already")){
                                msg = "Register Gagal. Nomor simcard yang anda masukkan telah terdaftar"
                            } else if(msg.contains("devices_limit") || msg.contains("Your devices limit is reached")){
                                msg = "Sisa kuota manager anda tidak mencukupi."
                            }
                            // The warning dialog leaves the form filled in, so the user can
                            // correct it and submit again.
                            val pDialog = SweetAlertDialog(this@CreateUserActivity, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("Oops...")
                                .setContentText(msg)
                            pDialog.show()
                        } else {
                            val pDialog = SweetAlertDialog(this@CreateUserActivity, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("Well done...")
                                .setContentText("Berhasil menambah user baru")
                            pDialog.show()
                            // Because the dialog cannot be cancelled, pressing confirm is the only
                            // way to close it, and that opens the user list and finishes this
                            // screen.
                            pDialog.setCancelable(false)
                            pDialog.setConfirmClickListener {
                                val intent = Intent(this@CreateUserActivity, UserListActivity::class.java)
                                startActivity(intent)
                                finish()
                            }
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                    hideLoading()
                    // The !! assumes the library never passes a null error to this callback.
                    Log.d("login-detail",anError!!.errorDetail)
                    Log.d("login-body",anError.errorBody.orEmpty())
                    Log.d("login-code",anError.errorCode.toString())

                    // The server's "errors" entry when the body is a JSON object holding one; with
                    // no body (offline, a timeout) or another body, the error itself.
                    var msg = try {
                        val json = JSONObject(anError.errorBody ?: "")
                        json.getString("errors")
                    } catch (e: JSONException) {
                        "Error occurred: \n" + anError.message + " \n " + anError.errorDetail
                    }
                    // Same mapping as in onResponse, so the server's error text and the error
                    // details built above get the same fixed messages.
                    if(msg.contains("IMEI has already")){
                        msg = "Register Gagal. IMEI GPS yang anda masukkan telah terdaftar"
                    } else if(msg.contains("SIM number has already")){
                        msg = "Register Gagal. Nomor simcard yang anda masukkan telah terdaftar"
                    } else if(msg.contains("devices_limit") || msg.contains("Your devices limit is reached")){
                        msg = "Sisa kuota manager anda tidak mencukupi."
                    }

                    // A failed request gets ERROR_TYPE, while an "errors" key in a normal response
                    // gets WARNING_TYPE.
                    val pDialog = SweetAlertDialog(this@CreateUserActivity, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Oops...")
                        .setContentText(msg)
                        .setConfirmText("OK")
                    pDialog.show()
                }
            })
    }

    /**
     * Fades in the overlay that covers the form while a request is in flight.
     */
    private fun showLoading() {
        val progress = findViewById<FrameLayout>(R.id.progress_overlay)
        animateView(progress, View.VISIBLE)
    }

    /**
     * Called from both request callbacks once any reply or failure arrives.
     */
    fun hideLoading() {
        val progress = findViewById<FrameLayout>(R.id.progress_overlay)
        animateView(progress, View.GONE)
    }

    /**
     * Shows or hides the view through a 200 ms fade; the target visibility is only applied once
     * the fade ends.
     */
    private fun animateView(view: View, toVisibility: Int) {

        // Only when showing does the view start from alpha 0, giving a fade from 0 to 0.4; when
        // hiding, the fade starts from whatever alpha the view already has.
        if (toVisibility == View.VISIBLE) {
            view.alpha = 0f
        }

        // The view is made visible before the fade for both targets, so a view being hidden stays
        // on screen until the animation ends.
        view.visibility = View.VISIBLE
        view.animate()
            .setDuration(200)
            .alpha(0.4f)
            .setListener(object : AnimatorListenerAdapter() {
                // Applies the requested visibility after the fade, so hiding ends with the view
                // GONE while showing leaves it VISIBLE at alpha 0.4.
                override fun onAnimationEnd(animation: Animator) {
                    view.visibility = toVisibility
                }
            })
    }
}
