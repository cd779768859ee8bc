package com.melraria.doit.streak

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.WeekFields
import java.util.Locale

/** Month geometry for the streak calendar. */
object CalendarMonth {

    /**
     * The first weekday column follows the locale's week rules.
     */
    fun firstDayOfWeek(locale: Locale): DayOfWeek =
        WeekFields.of(locale).firstDayOfWeek

    /** The seven weekday columns, starting at [first]. */
    fun weekdays(first: DayOfWeek): List<DayOfWeek> =
        List(7) { first.plus(it.toLong()) }

    /**
     * Builds a grid for [month] anchored on [first], null-padding cells before the 1st and
     * after the last day so only real dates carry a [LocalDate].
     */
    fun build(month: YearMonth, first: DayOfWeek): MonthGrid {
        // Adding 7 keeps the modulo non-negative: a month starting on Sunday (7) with Monday (1)
        // first gives 6 lead blanks.
        val lead = (month.atDay(1).dayOfWeek.value - first.value + 7) % 7 // 0..6 lead blanks
        val cells = ArrayList<LocalDate?>()
        repeat(lead) { cells += null }
        for (day in 1..month.lengthOfMonth()) cells += month.atDay(day)
        // The last row is always seven cells wide, so every row from chunked(7) is full.
        while (cells.size % 7 != 0) cells += null // trailing blanks to a full last week
        val weeks = cells.chunked(7)
        return MonthGrid(month = month, weekdays = weekdays(first), weeks = weeks)
    }

    /** Forward pagination stops at the current month. */
    fun canGoForward(shown: YearMonth, today: LocalDate): Boolean =
        shown.isBefore(YearMonth.from(today))
}
