/*
 * Exposes a fixed placeholder string as read-only LiveData, backed by a private mutable holder.
 */
package net.milafen.view.ui.event

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class EventViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is alert Fragment"
    }
    val text: LiveData<String> = _text
}
