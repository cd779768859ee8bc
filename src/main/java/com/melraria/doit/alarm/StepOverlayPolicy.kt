package com.melraria.doit.alarm

/**
 * The re-activation prompt for alarm-driven dismissal, in pure functions.
 *
 * It is an overlay drawn over whatever is on screen while the alarm runs. Two rules keep it from
 * becoming the one thing that traps the user:
 *
 *  - it is requested but never *required*: without the overlay permission nothing is drawn, which
 *    must never block ringing, volume locking or the step counting itself;
 *  - it is never the way to dismiss anything — only walking ends the alarm, and the overlay says so.
 *
 * This object therefore has no "dismiss" path on purpose. A user who will not walk dismisses the
 * screen, not the alarm.
 */
object StepOverlayPolicy {

    /** Whether the overlay should currently be on screen, given live alarm state and the OS verdict. */
    fun visible(ringing: Boolean, accepted: Boolean, steps: Int, overlayGranted: Boolean, goal: Int = AlarmContract.STEP_GOAL): Boolean {
        // Checked first so a denied overlay permission only hides the prompt and never touches the
        // ringing or goal logic.
        if (!overlayGranted) return false
        if (!AlarmSession.shouldResumeRing(ringing, accepted)) return false
        // Checked last, so a finished walk hides the prompt even while the alarm state still says
        // ringing.
        return !AlarmSession.reachedGoal(steps, goal)
    }

    /** `0 / 1000 steps` style progress for the overlay. Clamped so a readout is never `1200 / 1000`. */
    fun label(steps: Int, goal: Int = AlarmContract.STEP_GOAL): String = "${steps.coerceIn(0, goal)} / $goal steps"

    /**
     * There is deliberately no dismiss control on the overlay. Fixed `false`, not a setting: offering
     * users a way to turn this off is offering a way to skip the alarm.
     */
    fun userCanDismiss(): Boolean = false

    /**
     * No code path may gate ringing, the volume lock, or stopping on the overlay being present;
     * all three must keep working without it.
     */
    fun requiredForAlarm(): Boolean = false
}
