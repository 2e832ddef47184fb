/*
 * Shows one user's profile for editing, saves changes made by a signed-in Manager or Admin, and
 * can switch the session to act as that user. onCreate reads the user id from the launching
 * Intent, sets up the toolbars and the device-limit field, then getUserData fills the form from
 * the server. The submit button checks the password pair and calls goSubmit, which posts every
 * form field plus the switch state. The menu's login-as item runs goLoginAs, and its success
 * chains into getDetail, which writes the new user's level and manager data into SessionManager
 * and replaces this screen with MainActivity. showLoading and hideLoading bracket the requests
 * with a faded overlay.
 */
package net.milafen.view.ui.user.manage.detail

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar

import cn.pedant.SweetAlert.SweetAlertDialog

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

import java.util.concurrent.TimeUnit

import net.milafen.R
import net.milafen.helper.SessionManager
import net.milafen.view.MainActivity

import okhttp3.OkHttpClient

import org.json.JSONException
import org.json.JSONObject

/**
 * Each request builds its own OkHttpClient with a 30-second connect timeout and 120-second read
 * and write timeouts, and sends the session token as the user_api_hash query parameter.
 */
class UserDetailActivity : AppCompatActivity() {

    /**
     * Id of the user being shown, read from the "user_id" Intent extra and sent as the id
     * parameter on load, save and login-as; getInt yields 0 if that key is absent.
     */
    private var userId = 0
    /**
     * Status sent on save: 1 when the status switch is on, 0 otherwise, recomputed in goSubmit
     * before each post.
     */
    private var active = 0
    /**
     * Both branches of the submit listener set this before calling goSubmit, so the lateinit is
     * initialized whenever the save request reads it.
     */
    private lateinit var password: String
    private lateinit var session: SessionManager
    /**
     * Manager id stored in the session after login-as; it stays "1" unless the server names
     * another.
     */
    private var managerId : String = "1"
    /**
     * Level returned by getDetail; its value decides which manager flags are written to the
     * session.
     */
    private var plan : String = "user"
    lateinit var bitmapIcon: Bitmap
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_detail)
        session = SessionManager(this)
        // extras!! throws if the activity was started without any extras, so callers must supply
        // them.
        userId =intent.extras!!.getInt("user_id")

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.user_detail)

        val toolbar2: Toolbar = findViewById(R.id.toolbar2)
        setSupportActionBar(toolbar2)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Only admins may change the device limit
        if (session.getLevel() == "Manager")
        {
            val DevLim: EditText = findViewById(R.id.etDevLimit)
            DevLim.isEnabled = false
        }else{
            if (session.getLevel() == "Admin")
            {
                val DevLim: EditText = findViewById(R.id.etDevLimit)
                DevLim.isEnabled = true
            }
        }


        // Starts the load asynchronously; the form stays blank until the response fills it.
        getUserData()
        findViewById<MaterialButton>(R.id.btnSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val pwd: EditText = findViewById(R.id.etPwd)
                // A non-empty password is only sent when it matches the confirmation field. For
                // example, "abc" and "abd" put an error on the confirmation field and post
                // nothing.
                if (pwd.text.toString() != "") {
                    if (findViewById<EditText>(R.id.etPwd).text.toString() ==
                        findViewById<EditText>(R.id.etPwdConfirm).text.toString()
                    ) {
                        // Both fields are equal here, so the confirmation text is the same value
                        // as the first field.
                        password = findViewById<EditText>(R.id.etPwdConfirm).text.toString()
                        goSubmit()
                    } else {
                        findViewById<EditText>(R.id.etPwdConfirm).error = "Konfirmasi password tidak sama"
                    }
                }else
                {
                    // An empty password leaves the current one unchanged
                    password = ""
                    goSubmit()
                }
            }

        })

    }
    /**
     * Shows the overlay, then fetches the user by id; both callbacks hide it again.
     */
    private fun getUserData(){
        showLoading()
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        AndroidNetworking.get("https://api-mobile.trackhost.example/api/get_user_data_by_id")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash",session.getToken())
            .addQueryParameter("id",userId.toString())
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener{
                override fun onResponse(response: JSONObject?) {

                    hideLoading()
                    Log.d("user",response.toString())
                    try {
                        // JSON failures such as a missing key are caught below and shown as a
                        // toast; fields filled before the failing key keep their new text.
                        var user = response!!.getJSONObject("user")

                        findViewById<EditText>(R.id.etName).setText(user.getString("name"))
                        findViewById<EditText>(R.id.etMobile).setText(user.getString("phone"))
                        findViewById<EditText>(R.id.etEmail).setText(user.getString("email"))
                        findViewById<EditText>(R.id.etAddress).setText(user.getString("address"))
                        findViewById<EditText>(R.id.etBankAcc).setText(user.getString("bank_account"))
                        findViewById<EditText>(R.id.etDevLimit).setText(user.getString("devices_limit"))
                        // Only an exact 1 turns the switch on; 0 or any other number leaves it
                        // off.
                        findViewById<SwitchCompat>(R.id.etStatus).isChecked = user.getInt("active") == 1
                    } catch (e: JSONException) {
                        Toast.makeText(this@UserDetailActivity, "Error occurred: \n" + e.message, Toast.LENGTH_LONG).show()
                    }

                }

                override fun onError(anError: ANError?) {
                    hideLoading()
                    Toast.makeText(this@UserDetailActivity, "Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail, Toast.LENGTH_LONG).show()
                }
            })
    }


    /**
     * Posts the edited profile, with the token in the query string and the edited user's id in the
     * body alongside every form field.
     */
    private fun goSubmit() {
        if (findViewById<SwitchCompat>(R.id.etStatus).isChecked)
        {
            active = 1
        }
        else
        {
            active = 0
        }
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        AndroidNetworking.post("https://api-mobile.trackhost.example/api/update_user_data_by_id")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash",session.getToken())
            .addBodyParameter("name",findViewById<EditText>(R.id.etName).text.toString())
            .addBodyParameter("email",findViewById<EditText>(R.id.etEmail).text.toString())
            .addBodyParameter("phone",findViewById<EditText>(R.id.etMobile).text.toString())
            .addBodyParameter("address",findViewById<EditText>(R.id.etAddress).text.toString())
            .addBodyParameter("bank_account",findViewById<EditText>(R.id.etBankAcc).text.toString())
            .addBodyParameter("devices_limit",findViewById<EditText>(R.id.etDevLimit).text.toString())
            .addBodyParameter("password",password)
            .addBodyParameter("active",active.toString())
            .addBodyParameter("id",userId.toString())
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener{
                override fun onResponse(response: JSONObject?) {
                    hideLoading()
                    Log.d("command", response.toString())
                    if (response != null) {
                        // A response carrying an "error" key is shown as a warning with that text;
                        // any other non-null body counts as success, and a null body shows no
                        // dialog.
                        if(response.has("error"))
                        {
                            SweetAlertDialog(this@UserDetailActivity, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("Oops...")
                                .setContentText(response.getString("error"))
                                .show()
                        }else {
                            SweetAlertDialog(this@UserDetailActivity, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("Well done...")
                                .setContentText("Berhasil merubah profile "+findViewById<EditText>(R.id.etName).text.toString())
                                .show()
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                    hideLoading()
                    Toast.makeText(this@UserDetailActivity, "Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail, Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * Adds the menu that holds the login-as item handled below.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_user_detail, menu)
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.login_as) {
            goLoginAs()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Calls deleteTokenUser on a new MainActivity instance, then asks the server to log in as
     * userId using the current session token.
     */
    private fun goLoginAs() {
        showLoading()
        val mainActivity = MainActivity()
        mainActivity.deleteTokenUser(this@UserDetailActivity)
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        AndroidNetworking.get("https://api-mobile.trackhost.example/api/loginas_mobile")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash",session.getToken())
            .addQueryParameter("id",userId.toString())
            .addHeaders("Content-Type","multipart/form-data")
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener{
                override fun onResponse(response: JSONObject?) {
                    hideLoading()
                    // A null response makes this comparison false, so it falls to the else branch,
                    // where messageError becomes the text "null".
                    if (response?.getInt("status") == 1) {
                        val user_api_hash =response.getString("user_api_hash")
                        // getDetail runs asynchronously and is passed the new token directly
                        // instead of reading it from the session.
                        getDetail(user_api_hash)
                        val user_detail =response.getJSONObject("user_detail")
                        val email =user_detail.getString("email")
                        val user_id = user_detail.getString("id")
                        managerId = user_detail.getString("manager_id")
                        Log.d("login-",managerId)
                        // org.json's getString returns the text "null" for a JSON null, so a user
                        // with no manager falls back to id "1".
                        if (managerId=="null")
                            managerId = "1"
                        Log.d("login-",managerId)
                        // Read before createLoginSession stores the new token, so it still holds
                        // the current session's token.
                        val l_token = session.getToken()

                        // Switch the session to the selected user, keeping the previous token;
                        // getDetail opens the main screen once the user's plan and limits are saved
                        session.createLoginSession(user_api_hash)
                        session.setEmail(email)
                        session.setUserId(user_id)
                        session.setIsLoginAs(true)
                        session.setLastToken(l_token)
                        session.setManagerId(managerId)

                    }
                    else {

                        val messageError =
                            response?.getString("errors").toString()
                        SweetAlertDialog(this@UserDetailActivity, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Oops...")
                            .setContentText(messageError)
                            .show()

                    }
                }

                override fun onError(anError: ANError?) {
                    hideLoading()
                    Log.d("login-detail", anError!!.errorDetail)
                    Log.d("login-body", anError.errorBody.orEmpty())
                    Log.d("login-code", anError.errorCode.toString())
                    try {
                        // A missing body, a body that is not JSON, or one without "message" throws
                        // JSONException and drops to the toast below.
                        val messageError: String = JSONObject(anError.errorBody ?: "").getString("message")
                        SweetAlertDialog(this@UserDetailActivity, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Oops...")
                            .setContentText(messageError)
                            .show()
                    } catch (e: JSONException) {
                        Toast.makeText(this@UserDetailActivity, "Error occurred: \n" + anError.message + " \n " + anError.errorDetail, Toast.LENGTH_LONG).show()
                    }
                }
            })

    }

    /**
     * Loads the profile behind the given token and copies its plan, device limit and manager
     * contact into the session. Both callbacks then open MainActivity and finish this screen, so
     * it leaves even when the lookup fails.
     */
    private fun getDetail(user_api_hash: String) {
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        AndroidNetworking.get("https://api-mobile.trackhost.example/api/get_user_data")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", user_api_hash)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener{
                override fun onResponse(response: JSONObject?) {
                    hideLoading()
                    Log.d("user",response.toString())

                    plan = response!!.getString("plan")
                    // The limit is read as a number and stored as its decimal text, so 5 is saved
                    // as "5".
                    session.setDeviceLimit(response.getInt("devices_limit").toString())
                    session.setLevel(plan)
                    var manager = response.getJSONObject("manager")

                    session.setManagerName(manager.getString("name"))
                    session.setManagerPhone(manager.getString("phone"))

                    // A Manager plan also resets the stored manager id to "1", an Admin plan only
                    // sets the flag, and any other plan leaves the manager flag as it was.
                    if (plan == "Manager") {
                        session.setIsManager("true")
                        session.setManagerId("1")
                    }
                    if (plan == "Admin"){
                        session.setIsManager("true")
                    }

                    startActivity(Intent(this@UserDetailActivity, MainActivity::class.java))
                    finish()
                }

                override fun onError(anError: ANError?) {
                    Toast.makeText(this@UserDetailActivity, "Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail, Toast.LENGTH_LONG).show()
                    startActivity(Intent(this@UserDetailActivity, MainActivity::class.java))
                    finish()
                }
            })
    }

    /**
     * Fades the overlay in from fully transparent to 0.4 alpha over 200 ms.
     */
    private fun showLoading(){
        val progressOverlay = findViewById<FrameLayout>(R.id.progress_overlay)
        animateView(progressOverlay, View.VISIBLE)
    }

    private fun hideLoading() {
        val progressOverlay = findViewById<FrameLayout>(R.id.progress_overlay)
        animateView(progressOverlay, View.GONE)
    }
    /**
     * Always animates alpha to 0.4 and applies the target visibility when the animation ends. For
     * example, hideLoading after showLoading keeps alpha at 0.4 and makes the overlay GONE after
     * 200 ms, while showLoading first resets alpha to 0 so the fade can be seen.
     */
    private fun animateView(
        viewToAnimate: View,
        toVisibility: Int
    ) {
        if (toVisibility == View.VISIBLE) {
            viewToAnimate.alpha = 0f
        }
        // The view stays visible while the animation runs, even when hiding; GONE is only applied
        // in onAnimationEnd.
        viewToAnimate.visibility = View.VISIBLE
        viewToAnimate.animate()
            .setDuration(200)
            .alpha(0.4f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    viewToAnimate.visibility = toVisibility
                }
            })
    }
}
