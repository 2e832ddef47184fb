/*
 * Holds a single read-only text LiveData, exposed without its mutable source and preset to a fixed
 * placeholder string.
 */
package net.milafen.view.ui.monitor

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MonitorViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is monitor Fragment"
    }
    val text: LiveData<String> = _text
}
