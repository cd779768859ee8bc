package com.melraria.doit.step

object StepSourcePolicy {
    /** 0 = deliver the instant a step occurs, so the UI increments live on every step. */
    const val MAX_REPORT_LATENCY_US = 0

    /**
     * Prefers the detector, then the counter, then the accelerometer, so the first available wins.
     */
    fun choose(hasDetector: Boolean, hasCounter: Boolean, hasAccelerometer: Boolean): StepSource =
        when {
            hasDetector -> StepSource.DETECTOR
            hasCounter -> StepSource.COUNTER
            hasAccelerometer -> StepSource.ACCELEROMETER
            else -> StepSource.NONE
        }

    /** No ACTIVITY_RECOGNITION for the accelerometer fallback. */
    fun needsActivityPermission(source: StepSource): Boolean =
        source == StepSource.DETECTOR || source == StepSource.COUNTER
}
