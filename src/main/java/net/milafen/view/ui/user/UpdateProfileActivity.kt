/*
 * Loads the signed-in user's profile from the server into an editable form and posts the edited
 * fields back when the submit button is tapped. onCreate assigns the session first, because both
 * requests send its API token, and then starts the prefill request. That request shows a progress
 * overlay, fills the text fields and starts a background logo download chosen by the manager's id.
 * The submit request reads the fields at tap time and shows a dialog for the server's answer or a
 * toast for a network failure.
 */
package net.milafen.view.ui.user

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import cn.pedant.SweetAlert.SweetAlertDialog

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.button.MaterialButton
import com.koushikdutta.ion.Ion

import de.hdodenhof.circleimageview.CircleImageView

import java.util.concurrent.TimeUnit

import net.milafen.R
import net.milafen.helper.SessionManager

import okhttp3.OkHttpClient

import org.json.JSONException
import org.json.JSONObject

class UpdateProfileActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before getUser runs; both requests take the API token from it.
     */
    private lateinit var session: SessionManager
    /**
     * Assigned only once the logo of the getUser response has loaded. Reading it before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var bitmapIcon :Bitmap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_profile)

        // set the actionbar title
        title = resources.getString(R.string.update_profile)
        // initialize the headerBar
        val mToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(mToolbar)
        // enable the headerBar buttons
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // prepare session manager
        session = SessionManager(this);
        // Fills the form with the stored values; the request identifies the user by the session
        // token.
        getUser(session.getUserId())

        val btnSubmit = findViewById<MaterialButton>(R.id.btnSubmit)
        // Each tap sends the form's current contents as a separate request.
        btnSubmit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                goSubmit()
            }

        })
    }
    /**
     * Reads the six EditTexts at call time, so it sends the prefilled values or whatever the user
     * has typed over them; the token and language go in the query string, the profile fields in
     * the body.
     */
    private fun goSubmit(){
        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
        AndroidNetworking.post("https://api-mobile.example/api/update_user_data")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", session.getToken())
                .addBodyParameter("name", findViewById<EditText>(R.id.etName).text.toString())
                .addBodyParameter("corporate", findViewById<EditText>(R.id.etCorporate).text.toString())
                .addBodyParameter("email", findViewById<EditText>(R.id.etEmail).text.toString())
                .addBodyParameter("phone", findViewById<EditText>(R.id.etMobile).text.toString())
                .addBodyParameter("address", findViewById<EditText>(R.id.etAddress).text.toString())
                .addBodyParameter("bank_account", findViewById<EditText>(R.id.etBankAcc).text.toString())
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        hideLoading()
                        Log.d("command",response.toString())
                        // A null response shows no dialog at all.
                        if (response != null) {
                            // The server reports failure through an "error" key, whose string is
                            // shown in a warning dialog; any response without that key counts as
                            // success, whatever else it holds.
                            if (response.has("error")){
                                SweetAlertDialog(this@UpdateProfileActivity, SweetAlertDialog.WARNING_TYPE)
                                        .setTitleText("Oops...")
                                        .setContentText(response.getString("error"))
                                        .show()
                            }else{
                                SweetAlertDialog(this@UpdateProfileActivity, SweetAlertDialog.SUCCESS_TYPE)
                                        .setTitleText("Well done...")
                                        .setContentText("Berhasil merubah profile anda")
                                        .show()
                            }
                        }
                    }
                    // A network or HTTP failure shows the library's message and detail in a long
                    // toast, and the form keeps its contents.
                    override fun onError(anError: ANError?) {
                        hideLoading()
                        Toast.makeText(this@UpdateProfileActivity,"Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail, Toast.LENGTH_LONG).show()
                    }
                })
    }

    /**
     * Shows the overlay until either callback runs. On success it starts the logo load and fills
     * the form from the "user" object.
     */
    private fun getUser(userId:String){
        showLoading()
        val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build()
        AndroidNetworking.get("https://api-mobile.example/api/get_user_data")
                .addQueryParameter("lang", "en")
                .addQueryParameter("user_api_hash", session.getToken())
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        hideLoading()
                        Log.d("user",response.toString())
                        // The response must hold "user" and "manager" objects. A missing object,
                        // or any user field read below, is shown as an error.
                        try {
                            val objUser = response!!.getJSONObject("user")
                            // The logo address ends with the manager's integer id, so a manager id
                            // of 7 ends it with id=7; a missing or non-integer id throws
                            // JSONException, which the catch below reports.
                            var url = "https://portal.example/assets/logo.php?id=" +  response.getJSONObject("manager").getInt("id").toString()
                            // The logo loads in the background. Any failure falls back to the id=0
                            // logo, and if that fails too the picture stays as it is.
                            Ion.with(this@UpdateProfileActivity).load(url).asBitmap().failRecover {
                                Ion.with(this@UpdateProfileActivity).load("https://portal.example/assets/logo.php?id=0").asBitmap()
                            }.setCallback { e, logo ->
                                if (logo != null) {
                                    bitmapIcon = logo
                                    // Doubles both dimensions with filtering, so a 64x48 logo
                                    // becomes 128x96, and sets the result as the view's background
                                    // rather than its image.
                                    val scaledIcon = Bitmap.createScaledBitmap(bitmapIcon,
                                            bitmapIcon.width * 2,
                                            bitmapIcon.height * 2,
                                            true);
                                    findViewById<CircleImageView>(R.id.id_profile_image).background = BitmapDrawable(resources, scaledIcon)
                                }
                            }
                            // These run right after the logo load starts, without waiting for it.
                            // A missing key stops at that field, so the fields above it keep their
                            // new text and those below keep what they had.
                            findViewById<EditText>(R.id.etName).setText(objUser.getString("name"))
                            findViewById<EditText>(R.id.etCorporate).setText(objUser.getString("corporate"))
                            findViewById<EditText>(R.id.etMobile).setText(objUser.getString("phone"))
                            findViewById<EditText>(R.id.etEmail).setText(objUser.getString("email"))
                            findViewById<EditText>(R.id.etAddress).setText(objUser.getString("address"))
                            findViewById<EditText>(R.id.etBankAcc).setText(objUser.getString("bank_account"))
                        } catch (e: JSONException) {
                            // The toast shows only the exception message, and the overlay is
                            // already hidden.
                            Toast.makeText(this@UpdateProfileActivity,"Error occurred: \n" + e.message, Toast.LENGTH_LONG).show()
                        }
                    }
                    override fun onError(anError: ANError?) {
                        hideLoading()
                        Toast.makeText(this@UpdateProfileActivity,"Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail, Toast.LENGTH_LONG).show()
                    }
                })
    }

    /**
     * The toolbar's up arrow behaves like the back button; any other item goes to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)

        }
    }

    private fun showLoading() {
        val mProgressBar = findViewById<View>(R.id.progress_overlay) as FrameLayout
        animateView(mProgressBar, View.VISIBLE)
    }

    private fun hideLoading() {
        val mProgressBar = findViewById<View>(R.id.progress_overlay) as FrameLayout
        animateView(mProgressBar, View.GONE)
    }

    /**
     * Fades the overlay to alpha 0.4 over 200 ms in both directions, starting from 0 when showing;
     * at the end it applies toVisibility, so hiding holds at 0.4 and then switches to GONE.
     */
    private fun animateView(view: View, toVisibility: Int) {
        val show = toVisibility == View.VISIBLE
        if (show) {
            view.alpha = 0f
        }
        // The view stays visible while hiding too, so the fade can be seen before GONE takes
        // effect.
        view.visibility = View.VISIBLE
        view.animate()
                .setDuration(200.toLong())
                .alpha(0.4f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        view.visibility = toVisibility
                    }
                })
    }
}
