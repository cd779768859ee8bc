/*
 * Keeps a step total that merges single detector events with a cumulative hardware counter, adding
 * only the counter steps the detector missed. Each call returns a new copy, and a first counter
 * sample, or one lower than the last, only re-anchors without adding steps.
 */
package com.melraria.doit.step

data class StepSession(
    val steps: Int = 0,
    val baseline: Long? = null,
    val lastCounter: Long? = null,
    val stepsAtLastCounter: Int = 0,
) {
    fun onDetector(count: Int = 1): StepSession =
        if (count <= 0) this else copy(
            steps = steps + count,
        )

    fun onCounter(sample: Long): StepSession {
        val base = baseline
        val prev = lastCounter
        if (base == null || prev == null) {
            return copy(baseline = sample, lastCounter = sample, stepsAtLastCounter = steps)
        }
        // A counter value below the last sample means the hardware counter restarted.
        if (sample < prev) {
            return copy(baseline = sample, lastCounter = sample, stepsAtLastCounter = steps)
        }
        val hardwareDelta = (sample - prev).coerceAtLeast(0L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val detectorDelta = (steps - stepsAtLastCounter).coerceAtLeast(0)
        // Example: the counter rose 10 since the last sample while the detector added 7, so 3
        // missed steps are added.
        val missed = (hardwareDelta - detectorDelta).coerceAtLeast(0)
        val newSteps = steps + missed
        return copy(steps = newSteps, lastCounter = sample, stepsAtLastCounter = newSteps)
    }
}
