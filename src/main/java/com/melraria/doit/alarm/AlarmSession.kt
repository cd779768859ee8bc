/*
 * Holds the pure decisions around a ring: whether a fired alarm rings and resets steps, whether a
 * saved ring resumes or is cleared, and when the user may dismiss. It also decides what the ring
 * screen prompts and what is armed next. Every function reads only its arguments, and goal
 * defaults to 1000 steps.
 */
package com.melraria.doit.alarm

import java.time.ZonedDateTime

/** Pure policy for persisted ring state and alarm lifecycle edges. */
object AlarmSession {

    /**
     * shouldRing is false only when the alarm is disabled and not already ringing. resetSteps is
     * true only for a fresh ring, so an ongoing ring keeps its count even if the alarm was
     * disabled meanwhile.
     */
    data class Fire(val shouldRing: Boolean, val resetSteps: Boolean)
    data class AfterGoal(val stopRinging: Boolean, val keepDailyAlarm: Boolean)

    enum class RingPrompt { COUNTING, ALLOW_STEPS, NO_SENSOR }

    const val START_RETRY_MS = 30_000L

    // Rings when enabled or already ringing; steps reset only on a fresh ring.
    fun onFire(enabled: Boolean, alreadyRinging: Boolean): Fire =
        if (!enabled && !alreadyRinging) Fire(false, false)
        else Fire(true, !alreadyRinging)

    /**
     * A persisted ring resumes only when it was accepted, and an unaccepted one is cleared on
     * save. The two cases never both hold.
     */
    fun shouldResumeRing(ringing: Boolean, accepted: Boolean): Boolean =
        ringing && accepted

    fun saveClearsStaleRing(ringing: Boolean, accepted: Boolean): Boolean =
        ringing && !accepted

    // The watchdog is cancelled unless the ring resumes.
    fun saveCancelsWatchdog(ringing: Boolean, accepted: Boolean): Boolean =
        !shouldResumeRing(ringing, accepted)

    /**
     * The goal is reached at exactly goal steps, so 1000 of 1000 counts.
     */
    fun reachedGoal(steps: Int, goal: Int = AlarmContract.STEP_GOAL): Boolean =
        steps >= goal

    // Without a step sensor the user can always dismiss.
    fun canDismiss(
        steps: Int,
        hardwarePresent: Boolean,
        goal: Int = AlarmContract.STEP_GOAL
    ): Boolean =
        !hardwarePresent || reachedGoal(steps, goal)

    fun canTurnOffFromHome(ringing: Boolean): Boolean = !ringing
    fun rearmOnOpen(enabled: Boolean, ringing: Boolean, dueNow: Boolean): Boolean =
        enabled && !ringing && !dueNow

    // Reaching the goal stops the ring; the daily alarm stays only if enabled.
    fun afterGoal(enabled: Boolean): AfterGoal =
        AfterGoal(stopRinging = true, keepDailyAlarm = enabled)
    /**
     * Takes the larger of the stored and live counts and clamps it to 0..goal. For example, stored
     * 400 and live 1200 with goal 1000 display 1000, and a negative count shows 0.
     */
    fun displayedSteps(stored: Int, live: Int, goal: Int = AlarmContract.STEP_GOAL): Int =
        maxOf(stored, live).coerceIn(0, goal)

    /**
     * Only negative counts change, becoming 0.
     */
    fun stepsAfterRecognitionRevoked(steps: Int): Int = steps.coerceAtLeast(0)

    /**
     * A missing sensor outranks missing step permission, so NO_SENSOR shows even when steps are
     * also not allowed.
     */
    fun ringPrompt(hardwarePresent: Boolean, stepsAllowed: Boolean): RingPrompt = when {
        !hardwarePresent -> RingPrompt.NO_SENSOR
        !stepsAllowed -> RingPrompt.ALLOW_STEPS
        else -> RingPrompt.COUNTING
    }

    // Next trigger after dismissal, or null when the alarm is disabled.
    fun nextAfterDismiss(enabled: Boolean, hour: Int, minute: Int, now: ZonedDateTime): ZonedDateTime? =
        if (!enabled) null else AlarmTime.nextTrigger(hour, minute, now)
}
