/*
 * Computes when the daily alarm next fires and whether a fire or a ring start lies close enough to
 * its time, using java.time only. Every time is built in the zone of the given now. nextTrigger
 * walks forward day by day. shouldStartRing prefers a stored trigger in milliseconds and falls
 * back to the isDue window around today's hour and minute.
 */
package com.melraria.doit.alarm

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZonedDateTime

/** Pure scheduling math with no Android dependencies. */
object AlarmTime {

    /**
     * With trigger T, a fire at T minus 15 000 ms is accepted and one at T minus 15 001 ms is
     * rejected. A trigger of 0 or less is never accepted.
     */
    const val EARLY_SLACK_MS = 15_000L
    /**
     * isDue accepts a start up to 20 minutes after the alarm time.
     */
    const val LATE_SLACK_MINUTES = 20L

    /** First [hour]:[minute] strictly after [now], checking today and the following days. */
    fun nextTrigger(hour: Int, minute: Int, now: ZonedDateTime): ZonedDateTime {
        require(hour in 0..23) { "hour $hour" }
        require(minute in 0..59) { "minute $minute" }

        var date = now.toLocalDate()
        // Tries today, tomorrow and the day after. At 07:30 with an alarm of 07:00, today's
        // candidate is not after now, so tomorrow at 07:00 is returned. If none of the three is
        // after now, the date three days on is returned unchecked.
        repeat(3) {
            val candidate = at(date, hour, minute, now)
            // isAfter is strict, so an alarm time equal to now moves to the next day.
            if (candidate.isAfter(now)) return candidate
            date = date.plusDays(1)
        }
        return at(date, hour, minute, now)
    }

    fun nextTriggerMillis(hour: Int, minute: Int, now: ZonedDateTime = ZonedDateTime.now()): Long =
        nextTrigger(hour, minute, now).toInstant().toEpochMilli()

    /** True when the trigger lies after [nowMillis]. */
    fun isStrictlyFuture(triggerAtMillis: Long, nowMillis: Long): Boolean =
        triggerAtMillis > nowMillis

    /** Accepts a fire from [earlySlackMs] before its trigger time onward. */
    fun shouldAcceptFire(triggerAtMillis: Long, nowMillis: Long, earlySlackMs: Long = EARLY_SLACK_MS): Boolean =
        triggerAtMillis > 0L && nowMillis + earlySlackMs >= triggerAtMillis

    /** Uses the stored trigger time when known, otherwise the due window. */
    fun shouldStartRing(
        triggerAtMillis: Long,
        hour: Int,
        minute: Int,
        now: ZonedDateTime,
        nowMillis: Long,
        earlySlackMs: Long = EARLY_SLACK_MS
    ): Boolean =
        if (triggerAtMillis > 0L) shouldAcceptFire(triggerAtMillis, nowMillis, earlySlackMs)
        else isDue(hour, minute, now, earlySlackMs)

    /** True from [earlySlackMs] before today's [hour]:[minute] until [LATE_SLACK_MINUTES] after it. */
    fun isDue(hour: Int, minute: Int, now: ZonedDateTime, earlySlackMs: Long = EARLY_SLACK_MS): Boolean {
        require(hour in 0..23) { "hour $hour" }
        require(minute in 0..59) { "minute $minute" }

        val today = now.toLocalDate()
        val target = at(today, hour, minute, now)
        // For an alarm at 07:00 the window runs from 06:59:45 to 07:20:00, with both ends
        // included.
        val earliest = target.minus(Duration.ofMillis(earlySlackMs))
        val latest = target.plusMinutes(LATE_SLACK_MINUTES)
        return !now.isBefore(earliest) && !now.isAfter(latest)
    }

    /**
     * A local time that falls in a daylight-saving gap or overlap is resolved by ZonedDateTime.of
     * using the zone's rules.
     */
    private fun at(date: LocalDate, hour: Int, minute: Int, now: ZonedDateTime): ZonedDateTime =
        ZonedDateTime.of(
            LocalDateTime.of(date, LocalTime.of(hour, minute)),
            now.zone
        )
}
