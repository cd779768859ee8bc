package com.melraria.doit.setup

import android.content.Context
import com.melraria.doit.Gate

/**
 * The user's own word on the manual (Xiaomi) gates, which no system call can read: whether the
 * gate's page was opened, and whether the user said it is done. Kept in preferences, so both
 * survive a restart.
 */
object ManualGates {

    fun opened(context: Context, gate: Gate): Boolean =
        SetupPrefs.of(context).getBoolean("opened_${gate.name}", false)

    fun markOpened(context: Context, gate: Gate) {
        SetupPrefs.of(context).edit().putBoolean("opened_${gate.name}", true).apply()
    }

    /** Stores the user's "done" for [gate]. */
    fun confirm(context: Context, gate: Gate) {
        SetupPrefs.of(context).edit().putBoolean("confirmed_${gate.name}", true).apply()
    }

    /** The stored confirmation, read by [com.melraria.doit.Permissions.snapshot]. */
    fun load(context: Context, gate: Gate): Boolean =
        SetupPrefs.of(context).getBoolean("confirmed_${gate.name}", false)
}

/** The preferences file of the setup flow. */
internal object SetupPrefs {
    fun of(context: Context) = context.getSharedPreferences("doit_setup", Context.MODE_PRIVATE)
}
