package com.melraria.doit.ui

/**
 * The 12-hour display's arithmetic, pure so it can be tested without a Compose
 * runtime. The wheel keeps one hour column; the AM/PM column is derived from it.
 */
object WheelTime {
    fun isPm(hour24: Int): Boolean = hour24.coerceIn(0, 23) >= 12

    fun hour12(hour24: Int): Int {
        val inRange = hour24.coerceIn(0, 23)
        // Hour 0 shows as 12, 13 as 1, and 12 stays 12.
        return (inRange % 12).let { if (it == 0) 12 else it }
    }

    /**
     * In 12-hour mode, 12 AM gives 0 and 12 PM gives 12. Out-of-range hours are clamped, not
     * wrapped.
     */
    fun hour24(hourOnWheel: Int, isPm: Boolean, is24Hour: Boolean): Int =
        if (is24Hour) {
            hourOnWheel.coerceIn(0, 23)
        } else {
            (hourOnWheel.coerceIn(1, 12) % 12) + if (isPm) 12 else 0
        }
}
