package com.melraria.doit.alarm

/**
 * Practice mode: a walking count with no alarm behind it. Pure decisions, so
 * they are covered without a device.
 */
object PracticePolicy {

    /**
     * What launching the route means. A real ring always wins over practice.
     */
    enum class Start {
        /** Practice was requested and no real ring is running: run practice. */
        RUN_PRACTICE,

        /** Practice was requested while a real ring runs: the real ring stays. */
        REAL_WINS,

        /** A real ring arrives while practice runs: practice gives way. */
        REAL_PREEMPTS,

        /** A real ring with nothing in its way. */
        RUN_REAL,
    }

    /**
     * Order matters: the combined check must come first, or a practice request during a real ring
     * would run practice. practiceRunning is only checked when no practice was requested.
     */
    fun onStart(practiceRequested: Boolean, practiceRunning: Boolean, realRunning: Boolean): Start =
        when {
            practiceRequested && realRunning -> Start.REAL_WINS
            practiceRequested -> Start.RUN_PRACTICE
            practiceRunning -> Start.REAL_PREEMPTS
            else -> Start.RUN_REAL
        }

    /**
     * Whether a practice walk leaves a result: only when it reached the goal,
     * by the same bar as `AlarmSession.reachedGoal`.
     */
    fun leavesResult(steps: Int, goal: Int = AlarmContract.STEP_GOAL): Boolean =
        AlarmSession.reachedGoal(steps, goal)

    /**
     * How long a practice walk took, rounded to the second: under a minute is
     * `45 s`, past it `1 min 30 s`.
     */
    fun durationLabel(elapsedMs: Long): String {
        // Adding 500 rounds half up and negative times count as zero: 89_500 ms gives 90 s, "1 min
        // 30 s"; 499 ms gives "0 s".
        val seconds = (elapsedMs.coerceAtLeast(0) + 500) / 1000
        val minutes = seconds / 60
        val remainder = seconds % 60
        return if (minutes == 0L) "$remainder s" else "$minutes min $remainder s"
    }
}
