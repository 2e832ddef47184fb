/*
 * Shows the signed-in user's manager. onCreate starts getManager, which sends a GET with the
 * session token and fills the name, contact, phone, email, address and bank-account views from the
 * "manager" object of the reply. The manager's logo is fetched separately by Ion and set as the
 * profile picture when it arrives. Tapping the mobile row opens a WhatsApp link to whatever number
 * the phone view shows at that moment. A progress overlay covers the screen while the request
 * runs.
 */
package net.milafen.view.ui.user

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.koushikdutta.ion.Ion
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.activity_manager.*
import net.milafen.R
import net.milafen.helper.SessionManager
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class ManagerActivity : AppCompatActivity() {

    private lateinit var session: SessionManager
    /**
     * Assigned only in the Ion callback when a logo bitmap arrives; before that, reading it
     * throws.
     */
    lateinit var bitmapIcon: Bitmap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manager)
        title = resources.getString(R.string.manager)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        session = SessionManager(this)
        // The request needs the session created on the line above for its token.
        getManager(session.managerId)

        layoutMobile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val mobile = findViewById<TextView>(R.id.tvMobile)

                // The number is read from the view at click time, so it is the phone from the last
                // successful load, or the layout's own text if none has loaded.
                val url = "https://api.whatsapp.com/send?phone=" + mobile.text.toString() + "&text=Hallo"
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            }
        })
    }

    private fun getManager(id: String) {

        showLoading()

        // A new client is built per call, with 30 s to connect and 120 s each to read and write.
        val okHttpClient: OkHttpClient = OkHttpClient()
            .newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        // Only lang and the session token are sent, and the manager is read from the reply.
        val anr = AndroidNetworking.get("https://api-mobile.tracker-service.example/api/get_user_data")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
        anr.getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                hideLoading()
                Log.d("user",response.toString())
                try {
                    // A null response or one without "manager" becomes a JSONException and reaches
                    // the catch below.
                    val obj = response?.getJSONObject("manager") ?: throw JSONException("No response")

                    // The logo is keyed by the manager's numeric id; for example, id 42 gives
                    // logo.php?id=42.
                    val logo_url = "https://tracker-service.example/assets/logo.php?id=" + obj.getInt("id")
                    // The logo loads in the background; a failed load falls back to the id=0 logo,
                    // and if that fails too the picture stays as it is.
                    Ion.with(this@ManagerActivity)
                        .load(logo_url)
                        .asBitmap()
                        .failRecover {
                            Ion.with(this@ManagerActivity)
                                .load("https://tracker-service.example/assets/logo.php?id=" + 0)
                                .asBitmap()
                        }
                        .setCallback { e, logo ->
                            if (logo != null) {
                                bitmapIcon = logo
                                // Doubles both sides with filtering, so a 64×64 logo becomes
                                // 128×128 before it is set as the view's background.
                                val logoScaled = Bitmap.createScaledBitmap(bitmapIcon,(bitmapIcon.width*2),(bitmapIcon.height*2),true)

                                findViewById<CircleImageView>(R.id.id_profile_image).background = BitmapDrawable(resources,logoScaled)
                            }
                        }
                    // Each getString throws if its key is missing, so fields are filled in this
                    // order until the first missing key; the views after it keep their old text.
                    findViewById<TextView>(R.id.tvName).text = obj.getString("name")
                    findViewById<TextView>(R.id.tvContact).text = obj.getString("corporate")
                    findViewById<TextView>(R.id.tvMobile).text = obj.getString("phone")
                    findViewById<TextView>(R.id.tvEmail).text = obj.getString("email")
                    findViewById<TextView>(R.id.tvAddress).text = obj.getString("address")
                    findViewById<TextView>(R.id.tvBankAcc).text = obj.getString("bank_account")
                } catch (e: JSONException) {
                    // an answer without its manager (or no answer) is shown as an error
                    Toast.makeText(this@ManagerActivity, "Error occurred: \n" + e.message, Toast.LENGTH_LONG).show()
                }

            }
            // Transport or HTTP failures hide the overlay and show the library's message and
            // detail in a long toast.
            override fun onError(anError: ANError?) {
                hideLoading()
                Toast.makeText(
                    this@ManagerActivity,
                    "Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail,
                    Toast.LENGTH_LONG
                )
                    .show()
            }

        })
    }

    /**
     * The toolbar's up arrow acts as Back; other items fall through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun showLoading() {
        animateView(progress_overlay, View.VISIBLE)
    }

    private fun hideLoading() {
        animateView(progress_overlay, View.GONE)
    }

    /**
     * The view stays VISIBLE while it fades toward alpha 0.4 over 200 ms and receives
     * toVisibility, VISIBLE or GONE, only when the animation ends; showing starts from alpha 0.
     */
    private fun animateView(view: View, toVisibility: Int) {
        val duration = 200
        if (toVisibility == View.VISIBLE) {
            view.alpha = 0f
        }
        view.visibility = View.VISIBLE
        view.animate()
            .setDuration(duration.toLong())
            .alpha(0.4f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.visibility = toVisibility
                }
            })
    }


}
