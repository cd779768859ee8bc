/*
 * Unit-tests the pure rule helpers behind the alarm. It checks the next trigger in a zone with
 * daylight saving and the windows in which a fire is accepted or a ring starts. It also checks
 * session choices on fire, save, dismiss and open, boot and shutdown signals, practice against a
 * real ring, the one-shot step latch and the reentry lock. Every check calls the helpers directly
 * with fixed times, so only Android action constants are needed.
 */
package com.melraria.doit.alarm

import android.app.AlarmManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

class AlarmRulesTest {

    /**
     * A zone with a spring-forward change is pinned so the daylight-saving cases give the same
     * result on any machine.
     */
    private val berlin = ZoneId.of("Europe/Berlin")
    /**
     * Builds a time in that zone from an ISO local date-time string; a local time that falls in
     * the gap is moved forward by ZonedDateTime.of.
     */
    private fun at(s: String) = ZonedDateTime.of(LocalDateTime.parse(s), berlin)

    @Test fun nextTriggerAcrossMidnightAndDaylightSaving() {
        // From 23:50, an alarm at 00:10 lands on the next calendar day, 20 minutes later.
        assertEquals(at("2024-05-11T00:10"), AlarmTime.nextTrigger(0, 10, at("2024-05-10T23:50")))
        // A trigger one minute after now stays on the same day.
        assertEquals(at("2024-05-10T07:01"), AlarmTime.nextTrigger(7, 1, at("2024-05-10T07:00")))
        // The alarm time itself is not after now: tomorrow.
        assertEquals(at("2024-05-11T07:00"), AlarmTime.nextTrigger(7, 0, at("2024-05-10T07:00")))
        // Spring forward: Saturday 08:00 to Sunday 07:00 local is 22 hours.
        val sat = at("2024-03-30T08:00")
        assertEquals(at("2024-03-31T07:00"), AlarmTime.nextTrigger(7, 0, sat))
        // The wall-clock difference is 23 hours, but the millis result is measured between
        // instants, so the skipped hour counts: 22 × 3 600 000 ms.
        assertEquals(22 * 3_600_000L, AlarmTime.nextTriggerMillis(7, 0, sat) - sat.toInstant().toEpochMilli())
        // 02:30 does not exist that night and resolves to 03:30.
        assertEquals(LocalDateTime.parse("2024-03-31T03:30"), AlarmTime.nextTrigger(2, 30, at("2024-03-31T01:00")).toLocalDateTime())
    }

    @Test fun fireSlackDueWindowAndZeroTrigger() {
        // With t = 1 000 000, a gap of exactly 15 000 ms between the two times is accepted and 15
        // 001 ms is not; a zero first argument is refused whatever the second is.
        val t = 1_000_000L
        assertTrue(AlarmTime.shouldAcceptFire(t, t - 15_000))
        assertFalse(AlarmTime.shouldAcceptFire(t, t - 15_001))
        assertFalse(AlarmTime.shouldAcceptFire(0, t))
        val seven = at("2024-05-10T07:00")
        // isDue is open from 15 s before the alarm minute to 20 minutes after it, both ends
        // included; 15.001 s early or 20 min and 1 ms late are outside.
        assertTrue(AlarmTime.isDue(7, 0, seven.minusSeconds(15)))
        assertFalse(AlarmTime.isDue(7, 0, seven.minusNanos(15_001_000_000)))
        assertTrue(AlarmTime.isDue(7, 0, seven.plusMinutes(20)))
        assertFalse(AlarmTime.isDue(7, 0, seven.plusMinutes(20).plusNanos(1_000_000)))
        // A stored trigger wins over the window; a trigger of 0 falls back to it.
        val ms = seven.toInstant().toEpochMilli()
        // With a non-zero stored trigger, the hour and minute do not decide: a trigger an hour
        // ahead refuses at 07:00, and one 10 s ahead starts although 08:00 is not due.
        assertFalse(AlarmTime.shouldStartRing(ms + 3_600_000, 7, 0, seven, ms))
        assertTrue(AlarmTime.shouldStartRing(ms + 10_000, 8, 0, seven, ms))
        assertTrue(AlarmTime.shouldStartRing(0, 7, 0, seven, ms))
        // At 08:00 the 07:00 minute is 60 minutes past, beyond the 20-minute window, so the
        // fallback refuses.
        assertFalse(AlarmTime.shouldStartRing(0, 7, 0, seven.plusHours(1), ms + 3_600_000))
    }

    @Test fun sessionDecisions() {
        // For these three cases, the first Fire field is true when the alarm is enabled or already
        // ringing, and the second is true only when it is enabled and nothing is ringing.
        assertEquals(AlarmSession.Fire(false, false), AlarmSession.onFire(enabled = false, alreadyRinging = false))
        assertEquals(AlarmSession.Fire(true, false), AlarmSession.onFire(enabled = false, alreadyRinging = true))
        assertEquals(AlarmSession.Fire(true, true), AlarmSession.onFire(enabled = true, alreadyRinging = false))
        // A saved ring resumes only when accepted; otherwise it is cleared and the watchdog cancelled.
        assertTrue(AlarmSession.shouldResumeRing(true, true) && !AlarmSession.saveCancelsWatchdog(true, true))
        assertTrue(AlarmSession.saveClearsStaleRing(true, false) && AlarmSession.saveCancelsWatchdog(true, false))
        assertFalse(AlarmSession.saveClearsStaleRing(false, false))
        // Without step hardware dismissal is allowed at 0; with it the count must reach 1000, so
        // 999 is refused.
        assertTrue(AlarmSession.canDismiss(0, hardwarePresent = false))
        assertFalse(AlarmSession.canDismiss(999, hardwarePresent = true))
        assertTrue(AlarmSession.canDismiss(1000, hardwarePresent = true))
        assertEquals(AlarmSession.RingPrompt.NO_SENSOR, AlarmSession.ringPrompt(false, false))
        assertEquals(AlarmSession.RingPrompt.ALLOW_STEPS, AlarmSession.ringPrompt(true, false))
        // With these inputs the shown count stops at 1000 and never drops below 0.
        assertEquals(1000, AlarmSession.displayedSteps(400, 1200))
        assertEquals(0, AlarmSession.displayedSteps(-5, -1))
        // Opening the app does not re-arm, even when the alarm is enabled, due and not ringing.
        assertFalse(AlarmSession.rearmOnOpen(enabled = true, ringing = false, dueNow = true))
        // After a dismiss at 07:05, a disabled alarm has no next trigger and an enabled one gets
        // tomorrow's 07:00.
        assertNull(AlarmSession.nextAfterDismiss(false, 7, 0, at("2024-05-10T07:05")))
        assertEquals(at("2024-05-11T07:00"), AlarmSession.nextAfterDismiss(true, 7, 0, at("2024-05-10T07:05")))
    }

    @Test fun bootAndShutdownSignals() {
        // Each listed action must be handled, including the exact-alarm permission change; null
        // and shutdown must not be.
        for (a in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)) assertTrue(a, BootSignals.handles(a))
        assertFalse(BootSignals.handles(null))
        assertFalse(BootSignals.handles(Intent.ACTION_SHUTDOWN))
        // For plan(false, true) the daily alarm is cancelled, not rescheduled, and the ring is
        // restarted.
        assertEquals(BootSignals.Plan(rescheduleDaily = false, cancelDaily = true, restartRing = true), BootSignals.plan(false, true))
        assertTrue(ShutdownPolicy.isShutdown(Intent.ACTION_SHUTDOWN))
        assertFalse(ShutdownPolicy.isShutdown(null))
        // retain keeps the flag and clamps a negative count of -3 to 0.
        assertEquals(ShutdownPolicy.Kept(true, 0), ShutdownPolicy.retain(true, -3))
    }

    @Test fun practiceLatchAndLock() {
        assertEquals(PracticePolicy.Start.REAL_WINS, PracticePolicy.onStart(true, false, true))
        assertEquals(PracticePolicy.Start.RUN_PRACTICE, PracticePolicy.onStart(true, true, false))
        assertEquals(PracticePolicy.Start.REAL_PREEMPTS, PracticePolicy.onStart(false, true, false))
        assertEquals(PracticePolicy.Start.RUN_REAL, PracticePolicy.onStart(false, false, true))
        // 89 500 ms is shown as 1 min 30 s and 499 ms as 0 s, and a negative duration also shows 0
        // s.
        assertEquals(listOf("1 min 30 s", "0 s", "0 s"), listOf(89_500L, 499L, -5L).map(PracticePolicy::durationLabel))
        assertFalse(PracticePolicy.leavesResult(999))
        // The latch stops once, at the goal, and ignores every later count.
        val below = StopLatch().onGoal(999)
        assertFalse(below.stopNow)
        // Reaching 1000 sets the latch and records one stop; the next call must use the latch
        // returned in the outcome.
        val hit = below.latch.onGoal(1000)
        assertEquals(StopLatch(true, 1), hit.latch)
        assertTrue(hit.stopNow)
        // A later count of 1500 returns the same latch and does not stop again.
        assertEquals(StopLatch.Outcome(StopLatch(true, 1), false), hit.latch.onGoal(1500))
        // A second tryEnter is refused until exit is called; after that, entry is allowed again.
        val lock = ToggleLock()
        assertTrue(lock.tryEnter())
        assertFalse(lock.tryEnter())
        lock.exit()
        assertTrue(lock.tryEnter())
    }
}
