/*
 * Exposes a fixed placeholder string as read-only LiveData, backed by a private mutable holder set
 * at construction.
 */
package net.milafen.view.ui.user

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class UserViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is User Fragment"
    }
    val text: LiveData<String> = _text
}
