/*
 * Shows one tracked device and sends the user on to its related screens. On creation it parses the
 * device extra, then fetches the device from the server behind a dimmed loading overlay, and fills
 * the IMEI, toolbar title, icon URL and name from the reply. A playback search overlay lets the
 * user pick a time span, either from radio buttons or from two date-time pickers. The search
 * button checks the custom fields, and goPlayback() turns the choice into from/to strings for
 * PlaybackActivity. goPlayback() needs the server reply to arrive first, because only that reply
 * sets the name and icon URL it forwards.
 */
package net.milafen.view.ui.device.detail

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatRadioButton
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.koushikdutta.ion.Ion
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_device_detail.*
import net.milafen.R
import net.milafen.helper.SessionManager
import net.milafen.view.ui.device.SettingDeviceActivity
import net.milafen.view.ui.device.cmd.CommandListActivity
import net.milafen.view.ui.device.geofence.GeofenceListActivity
import net.milafen.view.ui.device.map.DeviceTrackingActivity
import net.milafen.view.ui.device.map.PlaybackActivity
import okhttp3.OkHttpClient
import org.json.JSONObject

class DeviceDetailActivity : AppCompatActivity() {
    private lateinit var session: SessionManager
    private lateinit var speed: String
    private var deviceId: Int = 0

    /**
     * These hold the literal text "null" until onCreate formats them as yyyy-MM-dd; goPlayback
     * reads them only after a button press.
     */
    private var todayDate = "null"
    private var tomorrowDate = "null"
    private var yesterdayDate = "null"

    /**
     * Both are rebuilt on every goPlayback call, so a span from an earlier search is never reused.
     */
    private var fromDate = "null"
    private var toDate = "null"

    private lateinit var iconUrl: String
    private lateinit var statusOnline: String
    private lateinit var deviceName: String

    public override fun onCreate(savedInstanceState: Bundle?) {


        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_detail
        )

        session = SessionManager(this)
        toolbar.title = resources.getString(R.string.device_detail)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The extra must hold at least five "|"-separated fields, and the first must be an
        // integer. For "12|a|b|c|40", deviceId is 12 and speed is "40". A missing extra becomes
        // "", whose single empty field fails toInt().
        val deviceExtra = intent.extras?.getString("device_id") ?: ""
        statusOnline = intent.extras?.getString("status") ?: ""
        val extraFields = deviceExtra.split("|")

        deviceId = extraFields[0].toInt()
        speed = extraFields[4]
        // The request starts before the date strings below are set; its reply never reads them.
        getDevice(deviceId)

        todayDate = SimpleDateFormat("yyyy-MM-dd").format(Date())

        // Tomorrow and yesterday come from adding 1 or -1 to DAY_OF_YEAR. Calendar rolls that into
        // the next or previous month or year, so the last day of a month still gives the first of
        // the next.
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        tomorrowDate = sdf.format(calendar.time)

        val calendar2 = Calendar.getInstance()
        calendar2.add(Calendar.DAY_OF_YEAR, -1)
        val sdf2 = SimpleDateFormat("yyyy-MM-dd")
        yesterdayDate = sdf2.format(calendar2.time)

        from_date_custom.setOnClickListener { showDatePickerFrom() }
        to_date_custom.setOnClickListener { showDatePickerTo() }

        cancelSearchPlayback.setOnClickListener {
            search_playback_overlay.visibility = View.GONE
        }
        // Checks run only for the "Custom" choice. Both fields are checked even when the first is
        // empty, so each shows its own error. Focus ends on the last empty field, which is the
        // to-date when both are blank.
        btnSearchPlayback.setOnClickListener { view ->

            val radioGroup: RadioGroup = findViewById(R.id.radioSearchPlayback)
            val selectedOption: Int = radioGroup.checkedRadioButtonId
            val radioButton: RadioButton = findViewById(selectedOption)
            val radioText: String = radioButton.text.toString()

            if (radioText == "Custom") {
                var cancel = false
                var focusView: View = view
                if (from_date_custom.text.isEmpty()) {
                    from_date_custom.error = "Mohon isi tanggal"
                    focusView = from_date_custom
                    cancel = true
                } else {
                    from_date_custom.error = null
                }
                if (to_date_custom.text.isEmpty()) {
                    to_date_custom.error = "Mohon isi tanggal"
                    focusView = to_date_custom
                    cancel = true
                } else {
                    to_date_custom.error = null
                }
                if (cancel) {
                    focusView.requestFocus()
                } else {
                    goPlayback()
                }

            } else {
                goPlayback()
            }
        }

    }

    /**
     * Builds the playback span from the checked radio button and opens PlaybackActivity. The
     * View-taking overload only shows the search overlay; this one runs after the search button's
     * checks.
     */
    fun goPlayback() {
        // The device has not loaded (its request failed or is still on its way): stay here.
        if (!::deviceName.isInitialized) return

        val radioGroup: RadioGroup = findViewById(R.id.radioSearchPlayback)
        val selectedOption: Int = radioGroup.checkedRadioButtonId
        val radioButton: RadioButton = findViewById(selectedOption)
        val radioText: String = radioButton.text.toString()

        // "Hari ini" gives midnight today to midnight tomorrow, and "Kemarin" gives midnight
        // yesterday to midnight today. Both use the same "yyyy-MM-dd HH:mm" shape the pickers
        // write, so PlaybackActivity gets one format either way. Any other text, "Custom"
        // included, copies the two fields as they stand.
        when (radioText) {
            "Hari ini" -> {
                fromDate = todayDate + " 00:00"
                toDate = tomorrowDate + " 00:00"
            }
            "Kemarin" -> {
                fromDate = yesterdayDate + " 00:00"
                toDate = todayDate + " 00:00"
            }
            else -> {
                fromDate = findViewById<EditText>(R.id.from_date_custom).text.toString()
                toDate = findViewById<EditText>(R.id.to_date_custom).text.toString()
            }
        }

        val intent = Intent(this@DeviceDetailActivity, PlaybackActivity::class.java)

        // deviceId is sent as a String here, while the other go* methods put it as an Int.
        intent.putExtra("device_id", deviceId.toString())
        intent.putExtra("from_date", fromDate)
        intent.putExtra("to_date", toDate)

        intent.putExtra("device_icon", iconUrl)
        intent.putExtra("device_name", deviceName)

        startActivity(intent)
    }

    private fun getDevice(deviceId: Int) {
        showLoading()
        // A new client is built on each call, with a 30 s connect limit and 120 s read and write
        // limits; a reply slower than that ends in onError.
        val okHttpClient = OkHttpClient()
            .newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()


        AndroidNetworking.get("https://api-mobile.fleet-tracker.example/api/get_device_by_id")
            .addQueryParameter("lang", "en")
            .addQueryParameter("user_api_hash", session.token)
            .addQueryParameter("device_id", deviceId.toString())
            .setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    // The overlay is hidden before parsing, so it goes away on any reply,
                    // including replies that are skipped below.
                    hideLoading()
                    Log.d("device", response.toString())
                    // A null response or one without "id" (an error reply) is skipped.
                    if (response?.has("id") == true) {

                        // iconUrl and deviceName are set only here. goPlayback() does nothing
                        // until a response with an "id" has set them.
                        val icon = response.getJSONObject("icon")
                        // Once "id" is present, "icon" (with "path"), "imei" and "name" must be
                        // present too. getJSONObject and getString throw JSONException on a
                        // missing key, and every field after the throw stays unset.
                        val imei = response.getString("imei")
                        findViewById<TextView>(R.id.tvImei).text = imei
                        // The server's relative icon path is joined to a fixed host; the result is
                        // only stored and forwarded by goPlayback.
                        iconUrl = "https://fleet-tracker.example/${icon.getString("path")}"
                        // The icon is not shown here; the load runs in the background and nothing
                        // waits for it.
                        val loadedImage =
                            Ion.with(this@DeviceDetailActivity).load(iconUrl).asBitmap()

                        deviceName = response.getString("name")
                        toolbar.title = response.getString("name")
                    }
                }

                // The message and the detail are joined by string concatenation, so a null part
                // prints as "null".
                override fun onError(error: ANError?) {
                    hideLoading()
                    Toast.makeText(
                        this@DeviceDetailActivity,
                        "Error occurred: \n" + error?.message + " \n " + error?.errorDetail,
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * The toolbar's up arrow acts as back; other items go to the default handling.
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
     * Status and speed come from the launch extras, not from the server reply, so they show the
     * values held when this screen opened.
     */
    fun goDetail(view: View) {
        val intent = Intent(this@DeviceDetailActivity, DeviceMoreDetailActivity::class.java)
        intent.putExtra("device_id", deviceId)
        intent.putExtra("status", statusOnline)
        intent.putExtra("speed", speed)

        startActivity(intent)
    }

    fun goCommand(view: View) {
        val intent = Intent(this@DeviceDetailActivity, CommandListActivity::class.java)
        intent.putExtra("device_id", deviceId)

        startActivity(intent)
    }

    fun goAlert(view: View) {
        val intent = Intent(this@DeviceDetailActivity, DeviceEventActivity::class.java)
        intent.putExtra("device_id", deviceId)

        startActivity(intent)
    }

    fun goGeofence(view: View) {
        val intent = Intent(this@DeviceDetailActivity, GeofenceListActivity::class.java)
        intent.putExtra("device_id", deviceId)

        startActivity(intent)

    }

    fun goSetting(view: View) {
        val intent = Intent(this@DeviceDetailActivity, SettingDeviceActivity::class.java)
        intent.putExtra("device_id", deviceId)

        startActivity(intent)

    }

    /**
     * Tracking gets the id with a suffix, e.g. "12|fromDetail", rather than a bare id.
     */
    fun goTracking(view: View) {
        val intent = Intent(this@DeviceDetailActivity, DeviceTrackingActivity::class.java)
        intent.putExtra("device_id", "$deviceId" + "|fromDetail")

        startActivity(intent)

    }

    /**
     * Only reveals the search overlay. The chosen span is acted on by btnSearchPlayback, and
     * cancelSearchPlayback hides the overlay again.
     */
    fun goPlayback(view: View) {

        search_playback_overlay.visibility = View.VISIBLE

    }


    /**
     * Both pickers share this calendar. Each pick overwrites its year, month, day, hour and
     * minute, and the field text is written at once, so a later pick for the other field leaves
     * the first field's text alone. Seconds stay as they were at creation, but the output format
     * omits them.
     */
    var myCalendar: Calendar = Calendar.getInstance()


    private fun showDatePickerFrom() {
        val currentDate = Calendar.getInstance()

        // The dialogs open on the current date and time, not on the value already in the field.
        // The time dialog opens only after a date is set, so cancelling it leaves the text
        // unchanged, even though myCalendar already holds the new date.
        DatePickerDialog(
            this,
            DatePickerDialog.OnDateSetListener { _datePicker: DatePicker, year: Int, month: Int, day: Int ->
                // date picked -> run time picker
                myCalendar.set(Calendar.YEAR, year)
                myCalendar.set(Calendar.MONTH, month)
                myCalendar.set(Calendar.DAY_OF_MONTH, day)
                TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { _timePicker, hour, minute ->
                    myCalendar.set(Calendar.HOUR_OF_DAY, hour)
                    myCalendar.set(Calendar.MINUTE, minute)


                    updateDateFrom()

                }, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE), true).show()
            },
            currentDate.get(Calendar.YEAR),
            currentDate.get(Calendar.MONTH),
            currentDate.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    //UPDATE DATE
    fun updateDateFrom() {
        val myFormat = "yyyy-MM-dd HH:mm"
        val sdf = SimpleDateFormat(myFormat)
        // Picking a from-date also checks the custom radio, so the search button then checks and
        // uses the typed fields; updateDateTo does not do this.
        from_date_custom.setText(sdf.format(myCalendar.getTime()))
        val radio: AppCompatRadioButton = findViewById<AppCompatRadioButton>(R.id.custom)
        radio.isChecked = true
    }

    private fun showDatePickerTo() {
        val currentDate = Calendar.getInstance()

        DatePickerDialog(
            this,
            DatePickerDialog.OnDateSetListener { _datePicker: DatePicker, year: Int, month: Int, day: Int ->
                // date picked -> run time picker
                myCalendar.set(Calendar.YEAR, year)
                myCalendar.set(Calendar.MONTH, month)
                myCalendar.set(Calendar.DAY_OF_MONTH, day)
                TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { _timePicker, hour, minute ->

                    myCalendar.set(Calendar.HOUR_OF_DAY, hour)
                    myCalendar.set(Calendar.MINUTE, minute)

                    updateDateTo()

                }, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE), true).show()
            },
            currentDate.get(Calendar.YEAR),
            currentDate.get(Calendar.MONTH),
            currentDate.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    //UPDATE DATE
    fun updateDateTo() {
        val myFormat = "yyyy-MM-dd HH:mm"
        val sdf = SimpleDateFormat(myFormat)
        // The format matches updateDateFrom, so both fields reach goPlayback in one shape.
        to_date_custom.setText(sdf.format(myCalendar.getTime()))
    }

    private fun showLoading() {
        animateView(progress_overlay, View.VISIBLE)
    }

    private fun hideLoading() {
        animateView(progress_overlay, View.GONE)
    }

    /**
     * Showing starts at alpha 0 and fades to 0.4 over 200 ms. Hiding leaves alpha where it is (0.4
     * after a finished show), keeps the view visible for the 200 ms animation, and sets GONE only
     * when it ends.
     */
    private fun animateView(view: View, toVisibility: Int) {

        when (toVisibility) {
            View.VISIBLE -> view.alpha = 0f
        }
        view.visibility = View.VISIBLE
        view.animate()
            .setDuration(200.toLong())
            .alpha(0.4f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The target visibility is applied only when the animation ends; for VISIBLE
                    // this changes nothing, since the view is already visible.
                    view.visibility = toVisibility
                }
            })
    }

}
