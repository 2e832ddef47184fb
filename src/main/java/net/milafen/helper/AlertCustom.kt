/*
 * Sends a custom alert for one device to the tracking service's add_alert endpoint and shows the
 * result on screen. create builds a SessionManager from the given context to get the API token. It
 * then posts the device id, event code and message through its own OkHttp client with long
 * timeouts. The JSON reply is handled asynchronously: a reply with an "error" key opens a warning
 * dialog, any other non-null reply opens a success dialog, and a request failure shows a long
 * Toast.
 */
package net.milafen.helper

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class AlertCustom:AppCompatActivity(){

    private lateinit var session: SessionManager

    /**
     * The session and every dialog and Toast use the passed context rather than this activity, so
     * that context must be able to show dialogs.
     */
    fun create(context: Context, eventCustom: Int, message: String, deviceId: Int) {
        session = SessionManager(context)
        val client = OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        // devices[] and events_custom[] use array-style names but each carries a single value
        // here, and the token travels in the query string as user_api_hash.
        AndroidNetworking.post("https://api-mobile.tracking-service.example/api/add_alert")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .addBodyParameter("devices[]", deviceId.toString())
            .addBodyParameter("events_custom[]", eventCustom.toString())
            .addBodyParameter("type", "custom")
            .addBodyParameter("name", message)
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(client)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    Log.d("command", "$response")
                    // A null response shows nothing beyond the log line.
                    if (response != null) {
                        if (response.has("error")) {
                            SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("Oops...")
                                .setContentText(response.getString("error"))
                                .show()
                        } else {
                            SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("Berhasil...")
                                .setContentText("Membuat alert $message")
                                .show()
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                    Toast.makeText(context,"Error occurred: \n"+anError?.message+" \n "+anError?.errorDetail, Toast.LENGTH_LONG).show()
                }

            })
    }

}
