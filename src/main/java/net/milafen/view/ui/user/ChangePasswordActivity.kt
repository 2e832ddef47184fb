/*
 * Lets the user change their password. goChangePwd is bound to a view click: it checks the two
 * fields and asks for confirmation, and only Proceed calls changePassword, which sends a GET
 * request carrying the session token. The SessionManager created in onCreate supplies that token
 * and is logged out on success, after which LoginActivity opens on a fresh task. A translucent
 * progress overlay is shown before the request and hidden in both the response and the error
 * callback.
 */
package net.milafen.view.ui.user

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import kotlinx.android.synthetic.main.activity_change_password.*
import net.milafen.R
import net.milafen.helper.SessionManager
import net.milafen.view.LoginActivity
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class ChangePasswordActivity : AppCompatActivity() {

    /**
     * Must be set by onCreate before changePassword reads its token or calls logout.
     */
    private lateinit var session: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        title = resources.getString(R.string.change_password)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        session = SessionManager(this)
    }

    /**
     * Each failing check marks its field, and the last failing one takes focus: an empty old_pwd
     * plus a mismatched new_pwd leaves focus on new_pwd. focusView starts as the clicked view, so
     * it is non-null whenever isError is true.
     */
    fun goChangePwd(view: View){

        var focusView: View? = view
        var isError = false
        if (old_pwd.text.length == 0) {
            old_pwd.error = "Mohon input password"
            focusView = old_pwd
            isError = true
        }
        // Requires new_pwd to equal old_pwd exactly; two empty fields pass here but fail the check
        // above.
        if (new_pwd.text.toString() != old_pwd.text.toString()) {
            new_pwd.error = "Konfirmasi password tidak sama"
            focusView = new_pwd
            isError = true
        }

        if (isError)
            focusView!!.requestFocus()
        else {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("Do you want to change your password?")
                    .setCancelable(false)
                    .setPositiveButton("Proceed") { dialog, id ->
                        changePassword(view)
                    }
                    .setNegativeButton("Cancel") { dialog, id ->
                        dialog.cancel()
                    }
            //Creating dialog box
            val alert = builder.create()
            //Setting the title manually
            alert.setTitle("Warning confirmation")
            alert.show()
            // The buttons are fetched after show() because AlertDialog creates them only once it
            // has been shown.
            val pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE)
            pbutton.setTextColor(Color.RED)
            val nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
            nbutton.setTextColor(Color.GRAY)
        }
    }

    private fun changePassword(view: View) {
        showLoading()
        // A new client is built on each attempt, with 30 s to connect and 120 s each to read and
        // write.
        val okHttpClient: OkHttpClient = OkHttpClient()
            .newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        // Everything goes as GET query parameters, and both password and password_confirmation are
        // taken from old_pwd.
        val anr = AndroidNetworking.get("https://api-mobile.tracker-service.example/api/change_password")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .addQueryParameter("password", old_pwd.text.toString())
            .addQueryParameter("password_confirmation", old_pwd.text.toString())
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
        anr.getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                hideLoading()
                var status: Int? = null
                // A null response leaves status null and falls to the generic error dialog; a
                // reply without "status" makes getInt throw a JSONException.
                if(response!=null) status = response.getInt("status")
                Log.d("change",response.toString())
                if (status != null) {
                    when (status) {
                        // Status 1 is success. CLEAR_TASK together with NEW_TASK empties the
                        // current task, so Back cannot return here after LoginActivity opens with
                        // its message extra.
                        1 -> {
                            session.logout()
                            ;
                            val i = Intent(this@ChangePasswordActivity, LoginActivity::class.java)
                            i.putExtra("msg","Berhasil merubah password")
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i)
                            finish()
                        }
                        else -> {
                            SweetAlertDialog(this@ChangePasswordActivity, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("Oops...")
                                .setContentText("Terjadi kesalahan. Mohon coba lagi.")
                                .show()
                        }
                    }
                } else {
                    SweetAlertDialog(this@ChangePasswordActivity, SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Oops...")
                        .setContentText("Terjadi kesalahan. Mohon coba lagi.")
                        .show()
                }
            }
            // On a network or HTTP failure the form stays filled so the user can retry.
            override fun onError(anError: ANError?) {
                hideLoading()
                Toast.makeText(this@ChangePasswordActivity,"Error occurred: \n"+anError?.message+" \n "+anError?.errorDetail,Toast.LENGTH_LONG).show()
            }

        })
    }

    /**
     * The up arrow acts as Back, and true marks the item as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            android.R.id.home -> onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun showLoading(){
        animateView(progress_overlay, View.VISIBLE)
    }

    private fun hideLoading(){
        animateView(progress_overlay, View.GONE)
    }

    /**
     * Fades toward alpha 0.4 over 200 ms; showing first resets alpha to 0. The view stays VISIBLE
     * during the animation and gets toVisibility only in onAnimationEnd, so a hide takes effect
     * about 200 ms later.
     */
    private fun animateView(view: View, toVisibility: Int){
        val duration = 200
        if(toVisibility == View.VISIBLE){
            view.alpha = 0f
        }
        view.visibility = View.VISIBLE
        view.animate()
            .setDuration(duration.toLong())
            .alpha(0.4f)
            .setListener(object : AnimatorListenerAdapter(){
                override fun onAnimationEnd(animation: Animator) {
                    view.visibility = toVisibility
                }
            })
    }


}
