package com.melraria.doit.setup

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether the practice demo after setup is over, either walked to the goal or skipped. */
object DemoGate {
    private const val KEY = "demo_done"

    private val answer = MutableStateFlow<Boolean?>(null)

    /** The stored answer; null until [load] has read it. */
    val done: StateFlow<Boolean?> = answer

    fun load(context: Context) {
        answer.value = SetupPrefs.of(context).getBoolean(KEY, false)
    }

    fun markDone(context: Context) {
        SetupPrefs.of(context).edit().putBoolean(KEY, true).apply()
        answer.value = true
    }
}
