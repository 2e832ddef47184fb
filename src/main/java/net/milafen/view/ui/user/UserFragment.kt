/*
 * Builds the account screen: it shows the signed-in email and version, loads account statistics
 * into the list button labels, and opens the password, profile, management, timezone,
 * point-of-interest and geofence screens. onViewCreated creates the SessionManager that every
 * click handler, network callback and onActivityCreated read, so it has to run first. Leaving a
 * login-as session is a chain: goLogoutAs requests a token with the stored last token and writes
 * the account into the session, then getDetail stores the level and manager fields and restarts
 * MainActivity. Most network callbacks return early when the view is already gone, and showLoading
 * and hideLoading fade one shared progress overlay.
 */
package net.milafen.view.ui.user

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import cn.pedant.SweetAlert.SweetAlertDialog

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_user.view.*

import net.milafen.R
import net.milafen.helper.SessionManager
import net.milafen.view.LoginActivity
import net.milafen.view.MainActivity
import net.milafen.view.ui.device.geofence.GeofenceListActivity
import net.milafen.view.ui.user.manage.DeviceListActivity
import net.milafen.view.ui.user.manage.GroupListActivity
import net.milafen.view.ui.user.manage.TimezoneSetActivity
import net.milafen.view.ui.user.manage.UserListActivity

import okhttp3.OkHttpClient

import org.json.JSONException
import org.json.JSONObject

/**
 * Screen state lives in the session; the fields below only hold copies of values from the last
 * network replies.
 */
class UserFragment : Fragment() {

    private lateinit var session : SessionManager
    /**
     * Starts at "1" and is replaced from user_detail in goLogoutAs, where a JSON null also falls
     * back to "1".
     */
    private var managerId = "1"
    /**
     * Set from each statistics reply: "0" when the API sends no limit, otherwise the limit as
     * text.
     */
    private var deviceLimit = "1"
    /**
     * Filled from get_user_data and written to the session as the level.
     */
    private var plan = "user"

    /**
     * Fixed text shown in tvVersion; nothing here reads it from the package.
     */
    private var versionName = "Version 1.4.3"

    /**
     * Only the logout button is wired here; the other listeners go in onViewCreated, which can
     * reach the view through requireView().
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        var view = inflater.inflate(R.layout.fragment_user, container, false)
        view.btnLogout.setOnClickListener(){
            goLogout()
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every later use of session (click handlers, callbacks, onActivityCreated) depends on
        // this assignment, because the lateinit field throws if it is read before being set.
        session = SessionManager(activity)

        requireView().username.text = session.getEmail()
        requireView().tvVersion.text = versionName

        // The report section is hidden for every level.
        requireView().layout_report.visibility = View.GONE

        // The request runs in the background, so the list buttons keep their layout labels until
        // the reply arrives.
        getStatistic()

        // Levels are matched as exact strings. Admin and Manager see the whole manage section,
        // while any other value, including another letter case, hides the user and device list
        // buttons.
        if(session.getLevel() == "Admin"){
            requireView().layout_manage.visibility = View.VISIBLE
        } else if(session.getLevel() == "Manager"){
            requireView().layout_manage.visibility = View.VISIBLE
        } else {
            requireView().layout_manage.visibility = View.VISIBLE
            requireView().btnGoUserList.visibility = View.GONE
            requireView().btnGoDeviceList.visibility = View.GONE
        }

        // Nothing here sets the button to GONE, so when the flag is false it keeps the visibility
        // from the layout.
        if(session.getIsLoginAs()){
            requireView().btnLogoutAs.visibility = View.VISIBLE
        }


        requireView().btnLogoutAs.setOnClickListener(){
            goLogoutAs()
        }

        requireView().btnChangePwd.setOnClickListener(){
            // The demo account is matched by its exact email. It gets a warning dialog instead of
            // the password screen, and the timezone button below uses the same check.
            if (session.getEmail() == "demo@fleet-tracker.example") {
                SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Oops...")
                    .setContentText("Akun demo tidak berhak melakukan ini")
                    .show()
            } else {
                activity?.startActivity(Intent(context, ChangePasswordActivity::class.java))
            }
        }

        requireView().btnManager.setOnClickListener(){
            activity?.startActivity(Intent(context, ManagerActivity::class.java))
        }

        requireView().btnPoi.setOnClickListener(){
            activity?.startActivity(Intent(context, PoiListActivity::class.java))
        }

        requireView().btnUpdateProfile.setOnClickListener(){
            activity?.startActivity(Intent(context, UpdateProfileActivity::class.java))
        }

        requireView().btnGoUserList.setOnClickListener(){
            activity?.startActivity(Intent(context, UserListActivity::class.java))
        }

        requireView().btnGoGroupList.setOnClickListener(){
            activity?.startActivity(Intent(context, GroupListActivity::class.java))
        }

        requireView().btnGoDeviceList.setOnClickListener(){
            activity?.startActivity(Intent(context, DeviceListActivity::class.java))
        }

        requireView().goTimezone.setOnClickListener(){
            if (session.getEmail() == "demo@fleet-tracker.example") {
                SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Oops...")
                    .setContentText("Akun demo tidak berhak melakukan ini")
                    .show()
            } else {
                activity?.startActivity(Intent(context, TimezoneSetActivity::class.java))
            }
        }

        // Both report buttons fill the same message into the info popup and show it. A tap
        // anywhere on the popup hides it again.
        requireView().btnSchReport.setOnClickListener(){

            requireView().info_desc.text = "Fitur ini sedang dalam tahap pengembangan. Mohon ditunggu..."
            requireView().screen_popup_warning.visibility = View.VISIBLE

        }

        requireView().screen_popup_warning.setOnClickListener(){
            requireView().screen_popup_warning.visibility = View.GONE
        }

        requireView().btnGenReport.setOnClickListener(){

            requireView().info_desc.text = "Fitur ini sedang dalam tahap pengembangan. Mohon ditunggu..."
            requireView().screen_popup_warning.visibility = View.VISIBLE

        }

        requireView().goGeofence.setOnClickListener(){
            activity?.let {
                val intent = Intent(context, GeofenceListActivity::class.java)
                // The 0 is put as an Int extra, so the receiving screen has to read it with
                // getIntExtra.
                intent.putExtra("device_id", 0)
                it.startActivity(intent)
            }
        }

    }

    /**
     * Each call builds a new OkHttpClient with a 30 s connect timeout and 120 s read and write
     * timeouts, and sends the current session token.
     */
    private fun getStatistic(){

        val httpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        AndroidNetworking.get("https://api-mobile.tracker.example/api/get_statistic")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.getToken())
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(httpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {

                    // The reply can arrive after the fragment's view is destroyed, and
                    // requireView() would then throw.
                    view ?: return
                    hideLoading()

                    // response!! throws on a null body, and getInt throws JSONException when a key
                    // is missing or not numeric.
                    requireView().btnGoUserList.text = "User List (" + response!!.getInt("total_users") + ")"
                    Log.d("deviceLimit",session.getDeviceLimit().toString())
                    session.setTotalDevice(response.getInt("total_devices"))
                    // The API sends the text "null" when there is no device limit
                    if(response.getString("limit_devices")=="null"){
                        session.setDeviceLimit("0")
                        deviceLimit ="0"
                    }else{
                        session.setDeviceLimit(response.getInt("limit_devices").toString())
                        deviceLimit = response.getInt("limit_devices").toString()
                    }
                    // The session limit was written just above, so the label shows the new value.
                    // For example, online 3, total 10 and limit 25 give "Device List ( online 3 /
                    // Total 10 / Limit 25)".
                    if(session.getLevel() == "Manager") {
                        requireView().btnGoDeviceList.text =
                            "Device List ( online " + response.getInt("online_devices") + " / Total " + response.getInt("total_devices") + " / Limit "+session.getDeviceLimit()+")"
                    } else {
                        requireView().btnGoDeviceList.text =
                            "Device List ( online " + response.getInt("online_devices") + " / Total " + response.getInt("total_devices") + ")"
                    }
                }
                override fun onError(anError: ANError?) {

                    view ?: return
                    hideLoading()
                    Toast.makeText(
                        activity,
                        "Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail,
                        Toast.LENGTH_LONG
                    ).show()

                }
            })

    }

    /**
     * The stored device token is removed and the overlay is shown before the request, and both
     * callbacks hide the overlay again.
     */
    private fun goLogoutAs() {

        val main  = MainActivity()
        activity?.let { main.deleteTokenUser(it) }

        showLoading()

        val httpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        AndroidNetworking.get("https://api-mobile.tracker.example/api/loginas_mobile")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.getLastToken())
            .addQueryParameter("id", "0")
            .addHeaders("Content-Type", "multipart/form-data")
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(httpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {

                    view ?: return
                    hideLoading()

                    // When response is null, status is null and control reaches the else branch,
                    // where the message becomes the text "null".
                    val status = response?.getInt("status")

                    when (status) {

                        1 -> {

                            val key = response.getString("user_api_hash")

                            // getDetail is asynchronous. It stores the level, device limit and
                            // manager fields after the session writes below, then restarts
                            // MainActivity.
                            getDetail(key)

                            val detail = response.getJSONObject("user_detail")
                            val userEmail = detail?.getString("email")
                            val userId = detail?.getString("id")

                            // org.json's getString turns a JSON null into the text "null", so a
                            // missing manager becomes "1". For example, "7" stays "7".
                            managerId = detail?.getString("manager_id")!!
                            Log.d("login-",managerId)
                            if(managerId == "null"){
                                managerId = "1"
                            }
                            Log.d("login-",managerId)

                            // The session is switched to the new account before MainActivity
                            // starts, so the new screen reads the new token, email and id.
                            session.createLoginSession(key)
                            session.setEmail(userEmail)
                            session.setUserId(userId)
                            // With the flag cleared, the next screen does not show btnLogoutAs.
                            session.setIsLoginAs(false)
                            session.setManagerId(managerId)

                        }
                        else -> {
                            val msg = response?.getString("errors").toString()
                            SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("Oops...")
                                .setContentText(msg)
                                .show()
                        }
                    }

                }
                override fun onError(anError: ANError?) {

                    view ?: return
                    hideLoading()
                    Log.d("login-detail", anError!!.errorDetail)
                    Log.d("login-body", anError.errorBody.orEmpty())
                    Log.d("login-code", anError.errorCode.toString())

                    try {
                        // An empty or non-JSON body, or a body without "message", throws
                        // JSONException and falls back to the toast.
                        val json = JSONObject(anError.errorBody ?: "")
                        val msg = json.getString("message")
                        SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Oops...")
                            .setContentText(msg)
                            .show()
                    } catch (e: JSONException) {
                        Toast.makeText(activity, "Error occurred: \n" + anError.message + " \n " + anError.errorDetail, Toast.LENGTH_LONG).show()
                    }
                }
            })
    }

    /**
     * The token is passed in and not read from the session, so this request does not depend on the
     * order of the session writes in goLogoutAs.
     */
    private fun getDetail(token:String){

        val httpClient = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        AndroidNetworking.get("https://api-mobile.tracker.example/api/get_user_data")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", token)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(httpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    Log.d("user", response.toString())

                    // The plan text becomes the session level, and the level checks in
                    // onViewCreated compare against it.
                    plan = response!!.getString("plan")
                    session.setDeviceLimit(response.getInt("devices_limit").toString())
                    session.setLevel(plan)
                    val manager = response.getJSONObject("manager")
                    val managerName = manager.getString("name")
                    val managerPhone = manager.getString("phone")
                    session.setManagerName(managerName)
                    session.setManagerPhone(managerPhone)
                    // A Manager plan replaces the manager id that goLogoutAs stored with "1". An
                    // Admin plan keeps that id, and any other plan leaves the isManager flag as it
                    // was.
                    if(plan == "Manager") {
                        session.setIsManager("true")
                        session.setManagerId("1")
                    }
                    if(plan == "Admin") {
                        session.setIsManager("true")
                    }

                    // Only now does the new screen start, so it shows this account's values.
                    // finish() removes this host from the back stack.
                    activity?.startActivity(Intent(activity, MainActivity::class.java))
                    activity?.finish()

                }
                override fun onError(anError: ANError?) {

                    view ?: return
                    hideLoading()
                    Toast.makeText(activity,"Error occurred: \n" + anError?.message + " \n " + anError?.errorDetail, Toast.LENGTH_LONG).show()

                }
            })

    }

    /**
     * Runs after onViewCreated in the fragment lifecycle, so session is set by the time it is
     * read.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {

        super.onActivityCreated(savedInstanceState)

        // Only the exact text "false" hides the button; any other value, including null, leaves it
        // as the layout sets it.
        if(session.getIsManager() == "false"){
            requireView().btnUpdateProfile.visibility = View.GONE
        }

    }

    /**
     * When there is no context, builder is null and every call below is skipped, so no dialog
     * appears.
     */
    private fun goLogout() {

        var builder: AlertDialog.Builder? = context?.let {
            AlertDialog.Builder(it)
        }

        builder?.setMessage("Are you sure to logout?")
            ?.setCancelable(false)
            ?.setPositiveButton("Proceed") { dialog, id ->

                showLoading()

                val main  = MainActivity()
                activity?.let { main.deleteTokenUser(it) }

                // The device token is deleted before the session is cleared.
                session.logout()
                hideLoading()

                val i = Intent(context, LoginActivity::class.java)
                i.putExtra("msg", "You have to login first")

                // NEW_TASK together with CLEAR_TASK starts LoginActivity in a fresh task, so Back
                // cannot return to the signed-in screens.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                activity?.startActivity(i)
                activity?.finish()

            }
            ?.setNegativeButton("Cancel") { dialog, id ->
                dialog.cancel()
            }

        val alert: AlertDialog? = builder?.create()
        alert?.setTitle("Confirmation")
        alert?.show()

        // getButton returns null until the dialog is shown, so the colours can only be set after
        // show().
        alert?.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.RED);
        alert?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.GRAY);

    }


    private fun showLoading(){
        requireView().progress_overlay.let {
            this.animateView(it, View.VISIBLE)
        }
    }

    private fun hideLoading(){
        requireView().progress_overlay.let {
            this.animateView(it, View.GONE)
        }
    }

    /**
     * When showing, alpha is reset to 0 and the view fades to 0.4 over 200 ms. The view is kept
     * VISIBLE during the animation and set to toVisibility only in onAnimationEnd, so hiding
     * leaves the overlay on screen for about 200 ms before it becomes GONE.
     */
    private fun animateView(view: View, toVisibility: Int) {

        if (toVisibility == View.VISIBLE) {
            view.alpha = 0f
        }
        view.visibility = View.VISIBLE

        // animate() returns the view's single ViewPropertyAnimator, and setListener replaces the
        // listener of the previous call, so the latest call decides the final visibility.
        view.animate().setDuration(200).alpha(0.4f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.visibility = toVisibility
                }
            })
    }

}
