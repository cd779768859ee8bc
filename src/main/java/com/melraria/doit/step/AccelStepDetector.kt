package com.melraria.doit.step

import kotlin.math.sqrt

/**
 * Accelerometer-only step detector. It tracks the gravity magnitude with a slow
 * low-pass filter (tau [GRAVITY_TAU_S]) and smooths the gravity-removed magnitude
 * with a fast one (tau [SMOOTH_TAU_S]).
 *
 * Counting is a Schmitt trigger: the smoothed signal must drop below [LOW] to
 * arm, and a step is reported when it then rises above [HIGH], at least
 * [MIN_STEP_NS] after the previous step.
 */
class AccelStepDetector {
    private var gravity = Double.NaN   // magnitude estimate; NaN before the first sample
    private var smooth = 0.0
    private var lastNs = Long.MIN_VALUE
    private var lastStepNs = Long.MIN_VALUE
    private var armed = true

    /**
     * @param timestampNs sensor timestamp, nanoseconds (monotonic)
     * @param x,y,z acceleration incl. gravity, m/s^2
     * @return true if a step completed at this sample
     */
    fun onSample(timestampNs: Long, x: Float, y: Float, z: Float): Boolean {
        val mag = sqrt((x * x + y * y + z * z).toDouble())
        // The first sample seeds gravity. A repeated or backward timestamp moves the clock to
        // itself without filtering or counting, so the next gap is measured from it.
        if (gravity.isNaN() || lastNs == Long.MIN_VALUE || timestampNs <= lastNs) {
            gravity = if (gravity.isNaN()) mag else gravity
            lastNs = timestampNs
            return false
        }
        val dt = (timestampNs - lastNs) / 1e9
        lastNs = timestampNs
        // Gravity gain dt/(1+dt). At 100 Hz (dt 0.01 s) it is about 0.0099, so gravity follows
        // over roughly a second.
        gravity += (mag - gravity) * (dt / (GRAVITY_TAU_S + dt))
        val d = mag - gravity

        // Smoothing gain dt/(0.03+dt). At dt 0.01 s it is 0.25.
        smooth += (d - smooth) * (dt / (SMOOTH_TAU_S + dt))
        if (smooth < LOW) armed = true
        // A second count needs a dip below LOW in between and 250 ms since the last step.
        if (armed && smooth > HIGH &&
            (lastStepNs == Long.MIN_VALUE || timestampNs - lastStepNs >= MIN_STEP_NS)) {
            armed = false
            lastStepNs = timestampNs
            return true
        }
        return false
    }

    companion object {
        private const val GRAVITY_TAU_S = 1.0
        private const val SMOOTH_TAU_S = 0.03
        const val HIGH = 1.2
        const val LOW = 0.2
        const val MIN_STEP_NS = 250_000_000L
    }
}
