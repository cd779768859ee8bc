package com.melraria.doit.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** What the update screen shows about the running update: a line of text and the busy button. */
object UpdateStatus {
    private val text = MutableStateFlow<String?>(null)

    /** Set only by [UpdateService], from its start until the install's answer or a failure. */
    internal val running = MutableStateFlow(false)

    /** The line under the version; null shows none. */
    val message: StateFlow<String?> = text

    val busy: StateFlow<Boolean> = running

    fun clear() {
        text.value = null
    }

    fun post(text: String) {
        this.text.value = text
    }
}
