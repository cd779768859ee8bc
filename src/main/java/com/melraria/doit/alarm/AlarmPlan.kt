package com.melraria.doit.alarm

import java.time.ZonedDateTime

//
//    Stable owner for *when* and *how* the wake alarm is armed with the OS.
//
//      AlarmPlan                      — PendingIntent request codes (stable ids so a
//                                       re-schedule replaces, never stacks)
//      triggerMillis(hour, minute, now) — next wall-clock fire
//      usesAlarmClock                 — whether the bell shows in the status bar
//      blockedWithoutExactPermission  — arming is blocked without exact-alarm permission
//
object AlarmPlan {
    /** PendingIntent request code for the ACTION_FIRE broadcast. */
    const val REQUEST_FIRE = 1001

    /** PendingIntent request code for the alarm-clock "show" content intent. */
    const val REQUEST_SHOW = 1002

    /** Stable watchdog identity; rescheduling replaces this one record. */
    const val REQUEST_WATCHDOG = 1003

    /** Stable backup watchdog identity. */
    const val REQUEST_WATCHDOG_BACKUP = 1004

    /**
     * Whether OS alarm-clock records should show the normal status-bar alarm
     * indicator.
     */
    fun usesAlarmClock(): Boolean = true

    /** Next wall-clock fire for a chosen HH:MM. */
    fun triggerMillis(hour: Int, minute: Int, now: ZonedDateTime): Long =
        AlarmTime.nextTriggerMillis(hour, minute, now)

    /** Re-schedule replaces: same stable request code, new time. */
    fun replace(hour: Int, minute: Int, now: ZonedDateTime): Long = triggerMillis(hour, minute, now)

    /** Without exact-alarm permission the wake alarm cannot be armed. */
    fun blockedWithoutExactPermission(exactGranted: Boolean): Boolean = !exactGranted
}
