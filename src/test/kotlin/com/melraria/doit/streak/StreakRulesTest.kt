/*
 * JUnit checks of the streak rules, with days as plain integer day numbers. StreakPolicy decides
 * when a missed day resets the count, how a completion extends or restarts it, and where arming
 * and disarming set the armed start day. StreakLog turns completed days to and from text and
 * backfills them from a streak. CalendarMonth lays a month out as locale-ordered weeks. Every test
 * makes pure calls and shares no state.
 */
package com.melraria.doit.streak

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale

class StreakRulesTest {

    @Test fun missedDayResetsOnlyOnceItIsOver() {
        // Completed on day 10: on day 11 nothing is missed yet, but by day 12 day 11 is over and
        // the count drops to 0; with the flag false it never drops.
        val s = Streak(count = 3, lastCompletedDay = 10, armedFromDay = 5)
        assertEquals(3, StreakPolicy.evaluate(s, true, 11).count)
        assertEquals(0, StreakPolicy.evaluate(s, true, 12).count)
        assertEquals(3, StreakPolicy.evaluate(s, false, 12).count)
        // Days before the alarm was armed are not missed.
        assertEquals(3, StreakPolicy.evaluate(s.copy(armedFromDay = 12), true, 12).count)
        // With no armed day, no day counts as missed, even ten days later.
        assertEquals(3, StreakPolicy.evaluate(s.copy(armedFromDay = StreakPolicy.NONE), true, 20).count)
        // Armed from 10 with nothing completed, day 10 already counts as missed on day 11.
        assertTrue(StreakPolicy.missed(Streak(armedFromDay = 10), true, 11))
    }

    @Test fun completionCountsOncePerDayAndRestartsAfterAMiss() {
        // A second completion on day 10 changes nothing, day 11 extends to 2, and day 12 skips day
        // 11 so the count restarts at 1.
        val s = Streak(count = 1, lastCompletedDay = 10, armedFromDay = 10)
        assertEquals(s, StreakPolicy.onCompleted(s, true, 10))
        assertEquals(Streak(2, 11, 10), StreakPolicy.onCompleted(s, true, 11))
        assertEquals(Streak(1, 12, 10), StreakPolicy.onCompleted(s, true, 12))
        assertEquals(Streak(1, 5, StreakPolicy.NONE), StreakPolicy.onCompleted(Streak(), false, 5))
    }

    @Test fun armingKeepsAnEarlierStartAndDisarmingDropsIt() {
        val s = Streak(count = 2, lastCompletedDay = 11, armedFromDay = 10)
        // Rearming while already enabled keeps the earlier armed day 10 instead of taking the
        // first trigger day 13, so day 12 still counts as missed on day 13.
        val rearmed = StreakPolicy.onArmed(s, wasEnabled = true, today = 12, firstTriggerDay = 13)
        assertEquals(s, rearmed)
        assertEquals(0, StreakPolicy.evaluate(rearmed, true, 13).count)
        // Arming from off takes the first trigger day as the armed day.
        assertEquals(13, StreakPolicy.onArmed(s, wasEnabled = false, today = 12, firstTriggerDay = 13).armedFromDay)
        // A miss under the old cadence still resets on arm and on disarm.
        assertEquals(Streak(0, 11, 10), StreakPolicy.onArmed(s, true, 13, 14))
        // Disarming on day 13 resets for the missed day 12 and clears the armed day.
        assertEquals(Streak(0, 11, StreakPolicy.NONE), StreakPolicy.onDisarmed(s, true, 13))
    }

    @Test fun logDecodeBackfillAndBest() {
        // Entries are trimmed and split on commas; blanks and non-integers such as "x" and "1.5"
        // are dropped, and negatives are kept.
        assertEquals(setOf(3L, 5L, -2L), StreakLog.decode("3, x,,5 ,-2,1.5"))
        assertEquals(emptySet<Long>(), StreakLog.decode(" "))
        assertEquals(emptySet<Long>(), StreakLog.decode(null))
        // Encoding sorts ascending.
        assertEquals("3,5,12", StreakLog.encode(setOf(12L, 5L, 3L)))
        val s = Streak(count = 3, lastCompletedDay = 100)
        // A count of 3 ending on day 100 backfills days 98 to 100; a streak with no completed day
        // backfills nothing.
        assertEquals(setOf(98L, 99L, 100L), StreakLog.backfill(s))
        assertEquals(emptySet<Long>(), StreakLog.backfill(Streak(count = 3)))
        // With the flag false the log and backfill merge; with it true the log stands alone.
        assertEquals(setOf(50L, 98L, 99L, 100L), StreakLog.effective(setOf(50L), false, s))
        assertEquals(setOf(50L), StreakLog.effective(setOf(50L), true, s))
        assertEquals(5, StreakLog.best(5, 3))
        // Best is the larger value, never below 0.
        assertEquals(0, StreakLog.best(-1, -4))
    }

    @Test fun monthLeadBlanksFollowTheLocale() {
        val sep = YearMonth.of(2024, 9) // starts on a Sunday
        // The US week starts on Sunday and the German week on Monday.
        val us = CalendarMonth.firstDayOfWeek(Locale.US)
        val de = CalendarMonth.firstDayOfWeek(Locale.GERMANY)
        assertEquals(DayOfWeek.SUNDAY to DayOfWeek.MONDAY, us to de)
        // July 2024 starts on a Monday: one blank before it when Sunday comes first.
        val usGrid = CalendarMonth.build(YearMonth.of(2024, 7), us)
        assertEquals(listOf(null, LocalDate.of(2024, 7, 1)), usGrid.weeks[0].take(2))
        // One blank plus 31 days fill 32 cells, which is five rows.
        assertEquals(5, usGrid.weeks.size)
        val deGrid = CalendarMonth.build(sep, de)
        // Under a Monday-first week, Sunday the 1st sits in the last column after six blanks.
        assertEquals(List(6) { null } + LocalDate.of(2024, 9, 1), deGrid.weeks[0])
        assertEquals(DayOfWeek.SUNDAY, deGrid.weekdays.last())
        assertTrue(deGrid.weeks.all { it.size == 7 })
        assertEquals(30, deGrid.days.size)
        // Six blanks plus 30 days make 36 cells, so the sixth row is padded with trailing nulls.
        assertNull(deGrid.weeks.last().last())
        // Moving forward is allowed only up to today's month.
        assertTrue(CalendarMonth.canGoForward(YearMonth.of(2024, 8), LocalDate.of(2024, 9, 15)))
        assertFalse(CalendarMonth.canGoForward(sep, LocalDate.of(2024, 9, 15)))
    }
}
