/*
 * Holds one fixed text value, exposed read-only as LiveData over a private mutable holder.
 */
package net.milafen.view.ui.device

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class DeviceViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is device Fragment"
    }
    val text: LiveData<String> = _text
}
