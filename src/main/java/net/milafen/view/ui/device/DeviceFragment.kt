/*
 * Shows the device screen: a three-page pager of device lists with tabs, a toolbar title taken
 * from the session email, and a button for adding a device. After the view is built, getData loads
 * the device groups and writes status counts into the tab labels, then calls getStatistic, which
 * stores the device limit and the isLimit flag in fields and in SessionManager. The add button
 * reads isLimit and the session's manager id and level to choose a quota warning, a
 * manager-contact dialog or CreateDeviceActivity. The device request's callbacks check for a
 * missing view or activity before touching the UI.
 */
package net.milafen.view.ui.device

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import cn.pedant.SweetAlert.SweetAlertDialog

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.tabs.TabLayout

import java.util.concurrent.TimeUnit

import net.milafen.R
import net.milafen.helper.SessionManager
import net.milafen.model.Device
import net.milafen.view.ui.device.manage.CreateDeviceActivity

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONObject

class DeviceFragment : Fragment() {

    private lateinit var deviceViewModel: DeviceViewModel

    /**
     * Status tallies for the tab labels; getData resets them to zero and rebuilds them from each
     * device response.
     */
    var countAll = 0
    var countOnline = 0
    var countOffline = 0
    var totalDevice = 0
    /**
     * Device limit as text, mirrored into SessionManager; holds "0" when the server sends no
     * limit.
     */
    var deviceLimit = "0"
    /**
     * Assigned only from the statistic response, so it stays false until that arrives, and until
     * then the add button never shows the quota warning.
     */
    var isLimit = false
    val device = ArrayList<Device>()
    /**
     * Created in onViewCreated before getData runs; getData reads the token from it, so calling
     * getData first would throw an uninitialized-property error.
     */
    private lateinit var session: SessionManager
    private lateinit var  progressOverlays:View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so the host calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        deviceViewModel =
            ViewModelProviders.of(this).get(DeviceViewModel::class.java)
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_device, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setHasOptionsMenu(true)

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        /*Tabs*/
        view.findViewById<TabLayout>(R.id.tabs_main)?.addTab(
            view.findViewById<TabLayout>(R.id.tabs_main).newTab().setText("Semua"))

        view.findViewById<TabLayout>(R.id.tabs_main)?.addTab(
            view.findViewById<TabLayout>(R.id.tabs_main).newTab().setText("Online"))

        view.findViewById<TabLayout>(R.id.tabs_main)?.addTab(
            view.findViewById<TabLayout>(R.id.tabs_main).newTab().setText("Offline"))


        view.findViewById<TabLayout>(R.id.tabs_main)?.setTabGravity(TabLayout.GRAVITY_FILL)

        session = SessionManager(activity)
        // Shows the part of the stored email before the first "@", e.g. "name@host" gives "name";
        // an email without "@" is shown whole.
        requireView().findViewById<TextView>(R.id.toolbar_title)?.text = session.getEmail().substringBefore("@")
        setHasOptionsMenu(true)

        // Uses childFragmentManager because the page fragments live inside this fragment.
        val adapter =  DevicePagerAdapter(childFragmentManager)
        view.findViewById<ViewPager>(R.id.viewpager_main)?.adapter = adapter

        // Binds the tabs to the pager pages, so tab indices 0, 1 and 2 line up with the all,
        // online and offline pages that getData labels with counts.
        view.findViewById<TabLayout>(R.id.tabs_main)?.setupWithViewPager(
            view.findViewById<ViewPager>(R.id.viewpager_main))
        view.findViewById<ViewPager>(R.id.viewpager_main)?.currentItem = 0

        progressOverlays = view.findViewById(R.id.progress_overlay)

        // Starts the load chain; the statistic request is made only after the device request
        // succeeds.
        getData()


        Log.d("session",session.getLevel())
        Log.d("session",session.getManagerId())
        // Checks run in order: a server-reported quota block comes first, then users whose level
        // is "User" and whose manager id is not "1" get a contact dialog, and everyone else opens
        // the create screen.
        view.findViewById<ImageButton>(R.id.btnNewDevice)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                if(!isLimit){
                    if(session.getManagerId() != "1" && session.getLevel() == "User" ) {
                            // This inflated layout shadows the clicked view parameter; it is what
                            // setCustomView receives below.
                            val view = LayoutInflater.from(context).inflate(R.layout.layout_info, null)

                            val text = view.findViewById<TextView>(R.id.text)
                            text.setText("Silahkan hubungi "+session.getManagerName()+" ")
                            val whatsApp = view.findViewById<ImageView>(R.id.icon)

                            val phoneNumber = view.findViewById<TextView>(R.id.number)
                            phoneNumber.setText(session.getManagerPhone()+" ")

                            val text1 = view.findViewById<TextView>(R.id.phone)
                            text1.setText("untuk penambahan GPS di akun anda")

                            // Tapping the number or the icon opens the same chat link for the
                            // manager's phone through an ACTION_VIEW intent, leaving the choice of
                            // app to the system.
                            phoneNumber.setOnClickListener(object : View.OnClickListener{
                                override fun onClick(p0: View?) {
                                    //pass text using whatsapp intent


                                    val url = "https://api.whatsapp.com/send?phone=" + session.getManagerPhone() + "&text=Hallo"
                                    val i = Intent(Intent.ACTION_VIEW)
                                    i.data = Uri.parse(url)
                                    startActivity(i)
                                }

                            })

                            whatsApp.setOnClickListener(object : View.OnClickListener{
                                override fun onClick(p0: View?) {
                                    //pass text using whatsapp intent
                                    val url = "https://api.whatsapp.com/send?phone=" + session.getManagerPhone() + "&text=Hallo"
                                    val i = Intent(Intent.ACTION_VIEW)
                                    i.data = Uri.parse(url)
                                    startActivity(i)
                                }

                            })


                        val dialog = SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Oops...")

                        dialog.setCustomView(view)
                        dialog.show()

                    } else {
                        // Skipped when the fragment is no longer attached, since there is no
                        // activity to start from.
                        activity?.let{
                            val intentDevice = Intent(context, CreateDeviceActivity::class.java)
                            it.startActivity(intentDevice)
                        }
                    }
                } else {
                    // Shown whenever the last statistic response set isLimit, before any role
                    // check.
                    val dialogLimit = SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Oops...")
                        .setContentText("Sisa kuota manager anda tidak mencukupi.")

                    dialogLimit.show()
                }
            }

        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_playback, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun getData() {

        // A fresh client for each request: 30 seconds to connect, up to 120 seconds to read or
        // write.
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30,  TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        val url =
            "https://api-mobile.fleet-tracker.example/api/get_devices"
        // Sends the session token as user_api_hash and expects a JSON array of device groups.
        AndroidNetworking.get(url).addQueryParameter("lang",
            "en"
        ).addQueryParameter("user_api_hash",
            session.getToken()
        ).setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONArray(object : JSONArrayRequestListener {
                override fun onResponse(response: JSONArray?) {

                    device.clear()
                    // Each load counts afresh, also when the view is made again on this instance.
                    countAll = 0
                    countOnline = 0
                    countOffline = 0

                    response!!.let {

                        // Each array element is a group whose items array holds the devices;
                        // tallies add up across all groups.
                        for (i in 0 until response.length()){

                            Log.d("device-group",response.length().toString())

                            var items =  response.getJSONObject(i).getJSONArray("items")

                            //count all
                            for (i in 0 until items.length()){
                                countAll++
                            }

                            //count online
                            for (i in 0 until items.length()){
                                // The online field is read as text, so a value of any JSON type is
                                // compared by its string form.
                                var status = items.getJSONObject(i).get("online").toString()
                                // Example: statuses ack, online, offline and parked give all 4,
                                // online 2, offline 1; a status outside these values counts only
                                // in all.
                                if(status == "ack" || status == "online")
                                    countOnline++
                            }

                            //count offline
                            for (i in 0 until items.length()){
                                var status = items.getJSONObject(i).get("online").toString()
                                if(status == "offline")
                                    countOffline++
                            }


                        }

                        // Null-safe lookups leave the labels untouched if the view was destroyed
                        // before the response arrived.
                        view?.findViewById<TabLayout>(R.id.tabs_main)?.getTabAt(0)?.text = "Semua [$countAll]"
                        view?.findViewById<TabLayout>(R.id.tabs_main)?.getTabAt(1)?.text = "Online ["+countOnline+"]"
                        view?.findViewById<TabLayout>(R.id.tabs_main)?.getTabAt(2)?.text = "Offline ["+countOffline+"]"

                    }


                    // Runs only after a successful device load, so a failed load leaves isLimit
                    // and the limit fields as they were.
                    getStatistic()


                }

                override fun onError(anError: ANError?) {
                    // Drops the toast if the fragment has been detached by the time the error
                    // arrives.
                    activity ?: return
                    Toast.makeText(activity,
                        "Error occurred: \n" + anError?.message +" \n "+anError?.errorDetail,
                        Toast.LENGTH_LONG).show()
                }
            })


    }

    /**
     * Fetches account statistics and stores the total device count, the device limit and the
     * isLimit flag that the add button reads.
     */
    private fun getStatistic() {

        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(30,  TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        val url =
            "https://api-mobile.fleet-tracker.example/api/get_statistic"
        AndroidNetworking.get(url).addQueryParameter("lang",
            "en"
        ).addQueryParameter("user_api_hash",
            session.getToken()
        ).setPriority(Priority.MEDIUM)
            .setOkHttpClient(okHttpClient)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    response!!.let {

                        totalDevice = it.getInt("total_devices")

                        // With org.json, a JSON null read through getString yields the text
                        // "null"; that case stores a limit of "0", otherwise e.g. 25 is stored as
                        // "25".
                        if( it.getString("limit_devices") == "null"){
                            session.setDeviceLimit("0")
                            deviceLimit = "0"
                        } else {
                            session.setDeviceLimit(it.getInt("limit_devices").toString())
                            deviceLimit = it.getInt("limit_devices").toString()
                        }
                        // The server decides the quota block; the add button only reads this flag.
                        isLimit = it.getBoolean("isLimit")
                        session.setTotalDevice(it.getInt("total_devices"))
                    }
                }

                // Failures are ignored, so the previous limit, total and isLimit values stay in
                // place.
                override fun onError(anError: ANError?) {
                }
            })
    }


}
