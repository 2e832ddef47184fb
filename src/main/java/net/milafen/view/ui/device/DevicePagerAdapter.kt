/*
 * Supplies the three device-list pages for the pager: position 0 lists all devices, 1 online
 * devices and any other position offline ones, each a DeviceAllFragment given that filter word. A
 * null FragmentManager fails at construction, and only the visible page is resumed.
 */
package net.milafen.view.ui.device

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import net.milafen.view.ui.device.fragment.DeviceAllFragment

class DevicePagerAdapter(fm: FragmentManager?) : FragmentPagerAdapter(fm!!, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = 3

    override fun getItem(position: Int): Fragment {

        var fragment = when (position) {
            0 -> DeviceAllFragment("all")
            1 -> DeviceAllFragment("online")
            else -> {
                return DeviceAllFragment("offline")
            }
        }

        return fragment
    }

    override fun getPageTitle(position: Int): CharSequence? {

        var title = when (position) {
            0 -> "Semua"
            1 -> "Online"
            else -> {
                return "Offline"
            }
        }

        return title
    }



}
