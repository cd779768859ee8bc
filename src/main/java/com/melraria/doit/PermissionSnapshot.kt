package com.melraria.doit

/**
 * The full permission + device-behavior state of the device.
 *
 * The device admin is **optional**: it is reported by [optionalMissing] and
 * never blocks usage.
 */
data class PermissionSnapshot(
    val notifications: Boolean,
    val activity: Boolean,
    val exactAlarm: Boolean,
    val fullScreen: Boolean,
    val battery: Boolean,
    /** "Draw over other apps". */
    val overlay: Boolean,
    val admin: Boolean = true,
    val xiaomi: Boolean = false,
    /** Xiaomi's autostart state; `true` means the user confirmed it. */
    val miuiAutostart: Boolean = true,
    /** Xiaomi's show-on-lock-screen switch; `true` = user asserted on. */
    val miuiLockScreen: Boolean = true,
    /** Xiaomi's background-popup permission; `true` = user asserted allowed. */
    val miuiBackgroundPopup: Boolean = true,
) {
    /**
     * Exhaustive when over Gate: a new entry will not compile until it is mapped here.
     */
    fun granted(gate: Gate): Boolean = when (gate) {
        Gate.EXACT -> exactAlarm
        Gate.NOTIFICATIONS -> notifications
        Gate.ACTIVITY -> activity
        Gate.FULL_SCREEN -> fullScreen
        Gate.BATTERY -> battery
        Gate.OVERLAY -> overlay
        Gate.MIUI_AUTOSTART -> miuiAutostart
        Gate.MIUI_LOCK_SCREEN -> miuiLockScreen
        Gate.MIUI_BACKGROUND_POPUP -> miuiBackgroundPopup
        Gate.ADMIN -> admin
    }

    /** Every gate that is not granted, in declaration order. */
    fun missingGates(): List<Gate> = Gate.entries.filter { !granted(it) }

    /** The gates of [Gate.setupOrder] that are not granted, in that order. */
    fun blockingMissing(needActivity: Boolean = true): List<Gate> =
        Gate.setupOrder(needActivity, xiaomi).filter { !granted(it) }

    /** True when no gate of the setup order is missing. */
    fun appUsable(needActivity: Boolean = true): Boolean = blockingMissing(needActivity).isEmpty()

    /**
     * ADMIN is kept apart because setupOrder never contains it. The list is empty when the admin
     * is active and holds only ADMIN otherwise.
     */
    fun optionalMissing(): List<Gate> = if (admin) emptyList() else listOf(Gate.ADMIN)
}
