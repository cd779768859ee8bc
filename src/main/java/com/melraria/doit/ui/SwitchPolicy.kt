package com.melraria.doit.ui

/**
 * The Alarm tab's switch, as pure rules, so each can be tested without a Compose
 * runtime: what a tap does for this switch's state, and whether a wheel rest
 * should re-arm the alarm.
 *
 * # One switch, three roles
 *
 * What a tap does depends on whether an alarm is armed and whether it is
 * ringing: off arms, on disarms, and on-while-ringing opens the counter.
 */
object SwitchPolicy {

    enum class Tap { IGNORE, ARM, DISARM, OPEN_COUNTER }

    /** Time to let a wheel run before a rest may re-arm the alarm. */
    const val AUTO_SAVE_DEBOUNCE_MS = 400L

    /**
     * A tap on the switch, read off whether the alarm is armed and whether it is
     * ringing now. A tap while busy is ignored. The ringing case is checked AFTER
     * [enabled]: while a fire belongs to an armed alarm the switch is on, so a tap
     * opens the counter rather than disarming.
     */
    fun tap(enabled: Boolean, ringing: Boolean, busy: Boolean): Tap = when {
        // Busy is checked first, so a tap while a run is going is dropped whatever the alarm's
        // state.
        busy -> Tap.IGNORE
        // A disarmed switch arms even if ringing is true; ringing only counts once the alarm is
        // armed.
        !enabled -> Tap.ARM
        ringing -> Tap.OPEN_COUNTER
        else -> Tap.DISARM
    }

    /** The description's state word, which is what the switch speaks for by name. */
    fun stateLabel(enabled: Boolean): String = if (enabled) "On" else "Off"

    /**
     * The switch's full accessibility description: what it controls, its state,
     * and when that state applies.
     */
    fun description(enabled: Boolean, timeLabel: String): String {
        // The label is capitalised on its own, so it is lowercased mid-sentence: "Alarm, on, "
        // followed by the time label.
        val state = stateLabel(enabled).lowercase()
        return "Alarm, $state, $timeLabel"
    }

    /**
     * Whether a wheel rest is a change worth re-arming for: the alarm is on,
     * nothing is already running, and the picked time is neither what is saved
     * nor what was last attempted.
     */
    fun shouldAutoSave(
        enabled: Boolean,
        busy: Boolean,
        picked: Pair<Int, Int>,
        saved: Pair<Int, Int>,
        lastAttempt: Pair<Int, Int>?,
    ): Boolean = enabled && !busy && picked != saved && picked != lastAttempt
}
