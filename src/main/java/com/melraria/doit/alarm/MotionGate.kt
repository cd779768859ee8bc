package com.melraria.doit.alarm

/**
 * Whether the wearer is on their feet, decided from step **spacing** rather
 * than speed: short gaps between steps mean walking, long gaps mean still.
 */
object MotionGate {

    /** Longest gap between two steps that still counts as walking. */
    const val IDLE_AFTER_STEP_MS = 3_000L

    /**
     * Whether the wearer counts as walking: at least one step, still short of
     * the goal, and the last step recent.
     *
     * @param millisSinceLastStep time since the previous step, or a negative
     *     value when there has been none.
     */
    fun moving(steps: Int, millisSinceLastStep: Long, goal: Int = AlarmContract.STEP_GOAL): Boolean =
        steps in 1 until goal &&
            millisSinceLastStep in 0..<IDLE_AFTER_STEP_MS

    /** Whether further detector steps are ignored: once the goal is reached. */
    fun ignoreFurtherSteps(steps: Int, goal: Int = AlarmContract.STEP_GOAL): Boolean =
        steps >= goal
}
