package com.melraria.doit.streak

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

/** An immutable month grid: each row is a [List] of nullable days, null marking a blank cell. */
data class MonthGrid(
    val month: YearMonth,
    val weekdays: List<DayOfWeek>,
    val weeks: List<List<LocalDate?>>,
) {
    /** Flattened real days in row order. */
    val days: List<LocalDate> get() = weeks.flatten().filterNotNull()
}
