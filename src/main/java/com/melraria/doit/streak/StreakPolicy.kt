package com.melraria.doit.streak

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Streak rules on local epoch days. A missed day resets the count once that day is over.
 */
object StreakPolicy {
    /**
     * This sentinel marks "no day" and lies far outside any real epoch day.
     */
    const val NONE = Long.MIN_VALUE

    fun localDay(instantMillis: Long, zone: ZoneId): Long =
        Instant.ofEpochMilli(instantMillis).atZone(zone).toLocalDate().toEpochDay()

    fun localDay(time: ZonedDateTime): Long = time.toLocalDate().toEpochDay()

    /**
     * True only for an enabled, armed cadence whose first unaccounted day is before today.
     * Today is never considered missed, and time before the cadence was armed is not counted.
     */
    fun missed(streak: Streak, enabled: Boolean, today: Long): Boolean {
        if (!enabled || streak.armedFromDay == NONE) return false
        val firstUnaccounted = maxOf(
            streak.armedFromDay,
            if (streak.lastCompletedDay == NONE) Long.MIN_VALUE else streak.lastCompletedDay + 1,
        )
        // Any unaccounted day up to yesterday counts as missed: with the last completion on day 10
        // and today being day 12, day 11 is missed.
        return firstUnaccounted <= today - 1
    }

    fun evaluate(streak: Streak, enabled: Boolean, today: Long): Streak =
        if (streak.count != 0 && missed(streak, enabled, today)) {
            streak.copy(count = 0)
        } else {
            streak
        }

    fun displayed(streak: Streak, enabled: Boolean, today: Long): Int =
        evaluate(streak, enabled, today).count

    fun onCompleted(streak: Streak, enabled: Boolean, today: Long): Streak {
        // The reset runs first, so a completion after a missed day restarts the count at 1.
        val checked = evaluate(streak, enabled, today)
        // A repeat completion on the same day, or on an earlier day, leaves the count unchanged.
        if (checked.lastCompletedDay != NONE && today <= checked.lastCompletedDay) return checked
        return checked.copy(
            count = checked.count + 1,
            lastCompletedDay = today,
        )
    }

    fun onArmed(streak: Streak, wasEnabled: Boolean, today: Long, firstTriggerDay: Long): Streak {
        // This evaluates under the previous enabled state, so a miss under the old cadence still
        // resets the count.
        val checked = evaluate(streak, wasEnabled, today)
        // While already armed, keep the earlier start so a pending day can still count as missed.
        val from = if (wasEnabled && checked.armedFromDay != NONE) {
            minOf(checked.armedFromDay, firstTriggerDay)
        } else {
            firstTriggerDay
        }
        return checked.copy(armedFromDay = from)
    }

    fun onDisarmed(streak: Streak, wasEnabled: Boolean, today: Long): Streak =
        evaluate(streak, wasEnabled, today)
            .copy(armedFromDay = NONE)
}
