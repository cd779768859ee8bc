package com.melraria.doit.alarm

/**
 * Makes goal-completion a one-shot transition, so it cannot be acted on twice.
 *
 * Once the goal is reached the latch records it, and every later step count reports no stop,
 * so stopping is attempted at most once.
 */
data class StopLatch(
    val stopped: Boolean = false,
    val stops: Int = 0,
) {
    /**
     * Feed a step count; latches and stops if it newly reaches the default goal. The decision is
     * captured here, once — not re-derivable by the caller.
     */
    fun onGoal(steps: Int): Outcome {
        // Once latched, the count is ignored, so a repeated reading at or past the goal returns
        // stopNow false.
        if (stopped) return Outcome(this, stopNow = false)
        return if (AlarmSession.reachedGoal(steps)) {
            // stops rises by one per latch; the early return keeps it from growing again.
            Outcome(copy(stopped = true, stops = stops + 1), stopNow = true)
        } else {
            Outcome(this, stopNow = false)
        }
    }

    data class Outcome(val latch: StopLatch, val stopNow: Boolean)
}
