/*
 * Arms, re-arms and cancels the daily alarm and its short-lived watchdog alarms through
 * AlarmManager. schedule checks exact-alarm permission and AlarmPlan, gets a future trigger from
 * futureTriggerMillis, and then replaces any earlier fire alarm with a user-visible alarm clock
 * whose broadcast carries that trigger time. The fire, show and watchdog PendingIntents are told
 * apart by request codes 1001 to 1004 and by their actions. Building one again with the same
 * arguments therefore reaches the alarm that is already set. scheduleRingReturn arms two RESTART
 * broadcasts, and cancel clears the daily alarm together with both of them.
 */
package com.melraria.doit.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.melraria.doit.MainActivity
import java.time.Instant
import java.time.ZonedDateTime

object AlarmScheduler {

    private const val TAG = "DoIt"

    // Exact alarms need permission from Android 12 on; always allowed before.
    fun canUseExact(context: Context): Boolean {
        // Without an AlarmManager this reports false, the same as a refused exact-alarm
        // permission.
        val am = context.getSystemService(AlarmManager::class.java) ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.canScheduleExactAlarms() else true
    }

    /**
     * Arms the daily alarm at [hour]:[minute] (device-local time).
     * Always a user-visible alarm clock.
     */
    fun schedule(context: Context, hour: Int, minute: Int): ScheduleResult {
        val exactOk = canUseExact(context)
        // The permission decision comes before any other check, so a refusal returns
        // NeedsExactAlarm and not Failed.
        if (AlarmPlan.blockedWithoutExactPermission(exactOk)) {
            return ScheduleResult.NeedsExactAlarm
        }
        if (!AlarmPlan.usesAlarmClock()) return ScheduleResult.Failed("daily alarm must use setAlarmClock")
        val am = context.getSystemService(AlarmManager::class.java)
            ?: return ScheduleResult.Failed("AlarmManager missing")
        // A null result means no computed time lay after now, so nothing is armed.
        val triggerAtMillis = futureTriggerMillis(hour, minute)
            ?: return ScheduleResult.Failed("refusing to arm a trigger that is not in the future")
        val firePi = firePending(context, triggerAtMillis)
        return try {
            // PendingIntent matching ignores extras, so this cancel removes any earlier fire alarm
            // with code 1001 and the FIRE action. At most one daily alarm stays armed.
            am.cancel(firePi)
            am.setAlarmClock(
                AlarmManager.AlarmClockInfo(triggerAtMillis, showPending(context)),
                firePi
            )
            Log.i(TAG, "alarm clock set for $triggerAtMillis ($hour:$minute)")
            ScheduleResult.Ok
        } catch (e: SecurityException) {
            Log.e(TAG, "setAlarmClock denied", e)
            ScheduleResult.NeedsExactAlarm
        }
    }

    fun cancel(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // A trigger of 0 leaves out the extra. This still matches the armed alarm, because code
        // and action are the same and extras are not compared.
        am.cancel(firePending(context, triggerAtMillis = 0L))
        cancelWatchdog(context)
    }

    /**
     * Asks AlarmPlan for a trigger from the current zoned time. If that trigger is not strictly
     * after nowMillis, it asks again with nowMillis itself converted into the same zone. It
     * returns null only when the second answer is also not in the future.
     */
    fun futureTriggerMillis(hour: Int, minute: Int, nowMillis: Long = System.currentTimeMillis()): Long? {
        val now = ZonedDateTime.now()
        var next = AlarmPlan.triggerMillis(hour, minute, now)
        if (!AlarmTime.isStrictlyFuture(next, nowMillis)) {
            next = AlarmPlan.triggerMillis(hour, minute, Instant.ofEpochMilli(nowMillis).atZone(now.zone))
        }
        if (!AlarmTime.isStrictlyFuture(next, nowMillis)) return null
        return next
    }

    /** Schedules a watchdog 2 s and a backup watchdog 15 s after [nowMillis]. */
    fun scheduleRingReturn(context: Context, nowMillis: Long = System.currentTimeMillis()) {
        // The 2 s and 15 s watchdogs use different request codes, so the second does not replace
        // the first.
        scheduleWatchdog(context, nowMillis + 2_000L)
        scheduleWatchdog(context, nowMillis + 15_000L, backup = true)
    }

    fun scheduleWatchdog(context: Context, triggerAtMillis: Long, backup: Boolean = false) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val pi = watchdogPending(context, backup)
        try {
            if (canUseExact(context)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi)
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi)
            }
        } catch (e: SecurityException) {
            // A refused watchdog is only logged, and the caller gets no signal.
            Log.e(TAG, "watchdog not scheduled", e)
        }
    }

    fun cancelWatchdog(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        am.cancel(watchdogPending(context, backup = false))
        am.cancel(watchdogPending(context, backup = true))
    }

    private fun firePending(context: Context, triggerAtMillis: Long): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java)
            .setAction(AlarmContract.ACTION_FIRE)
        // The trigger time is attached only when positive. FLAG_UPDATE_CURRENT replaces the extras
        // of an existing matching PendingIntent with this intent's extras.
        if (triggerAtMillis > 0L) {
            intent.putExtra(AlarmContract.EXTRA_TRIGGER_AT, triggerAtMillis)
        }
        return PendingIntent.getBroadcast(
            context, AlarmPlan.REQUEST_FIRE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun showPending(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .setAction(Intent.ACTION_MAIN)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(
            context, AlarmPlan.REQUEST_SHOW, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun watchdogPending(context: Context, backup: Boolean): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java)
            .setAction(AlarmContract.ACTION_RESTART)
        return PendingIntent.getBroadcast(
            context,
            if (backup) AlarmPlan.REQUEST_WATCHDOG_BACKUP else AlarmPlan.REQUEST_WATCHDOG,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
