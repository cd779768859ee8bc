package com.melraria.doit.alarm

/** What a scheduling attempt did. */
sealed interface ScheduleResult {
    /** The exact alarm is set. */
    data object Ok : ScheduleResult

    /** The alarm was not set because exact-alarm access is missing. */
    data object NeedsExactAlarm : ScheduleResult

    /** Scheduling failed; [reason] says why. */
    data class Failed(val reason: String) : ScheduleResult
}
