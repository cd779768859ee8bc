package com.melraria.doit.ui

import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Display-format helpers for alarm times.
 */
object ClockFormat {
    /**
     * Localized wall-clock time: 24-hour when [is24Hour], else 12-hour with AM/PM (for example
     * "10:15" or "10:15 AM"). [hour] is 0..23, [minute] is 0..59.
     */
    fun time(hour: Int, minute: Int, is24Hour: Boolean): String {
        // "h" has no leading zero ("6:45 AM"). LocalTime.of throws for an hour or minute out of
        // range.
        val pattern = if (is24Hour) "HH:mm" else "h:mm a"
        return LocalTime.of(hour, minute).format(DateTimeFormatter.ofPattern(pattern))
    }

    /**
     * "Today, 10:15" / "Tomorrow, 06:45" / "Wed, Jun 3, 10:15" — the day label plus the time
     * in [trigger]'s zone via [time].
     */
    fun dayAndTime(trigger: ZonedDateTime, now: ZonedDateTime, is24Hour: Boolean): String {
        val clock = time(trigger.hour, trigger.minute, is24Hour)
        val date = trigger.toLocalDate()
        // Each date is taken in its own zone. Past dates and anything after tomorrow get the
        // weekday form, which has no year.
        val day = when (date) {
            now.toLocalDate() -> "Today"
            now.toLocalDate().plusDays(1) -> "Tomorrow"
            else -> trigger.format(DateTimeFormatter.ofPattern("EEE, MMM d"))
        }
        return "$day, $clock"
    }
}
