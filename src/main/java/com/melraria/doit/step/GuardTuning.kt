package com.melraria.doit.step

/**
 * Named thresholds used by the step guard.
 */
object GuardTuning {
    // --- Motion pause ---
    const val ONSET_THRESHOLD = 1.5       // magnitude that counts toward a pause
    /**
     * Time above ONSET_THRESHOLD, with each sample's contribution capped at 100 ms, needed to
     * pause.
     */
    const val ONSET_DWELL_NS  = 60_000_000L
    const val HOLD_THRESHOLD  = 1.2       // magnitude that keeps a pause alive
    /**
     * For 1 s after a resume, pausing needs magnitude above RESUME_GUARD_THRESHOLD (3.0).
     */
    const val RESUME_GUARD_NS = 1_000_000_000L
    const val RESUME_GUARD_THRESHOLD = 3.0
    /**
     * A pause ends after 3 s with no sample above HOLD_THRESHOLD.
     */
    const val STILL_RESUME_NS = 3_000_000_000L

    const val HISTORY_NS      = 16_000_000_000L
    const val BURST_GAP_NS    = 120_000_000L
    const val BURST_COMPRESSED_NS = 60_000_000L
    const val CREDIT_MEMORY_NS = 16_000_000_000L
    const val DEFAULT_GAP_NS = 550_000_000L
    const val SAME_STEP_NS = 400_000_000L

    // Accelerometer sampling period requested at registration.
    const val ACCEL_PERIOD_US = 10_000

    // --- Shake detection ---
    const val AXIS_MIN_RMS = 1.0
    const val MIN_VERTICAL_SHARE = 0.25
    const val MIN_RHYTHM = 0.25
    const val SHAKE_MIN_RMS = 0.7
    const val SHAKE_PEAK = 50.0
    const val SHAKE_PERIOD_S = 0.29
    const val SHAKE_RMS = 12.0
    const val SHAKE_WINDOW_NS = 2_000_000_000L

    // --- Cadence validation ---
    const val MIN_STEP_GAP_NS = 280_000_000L        // closer events are rejected as too fast
    /**
     * Only a confirmed run past probation tolerates a single strike.
     */
    const val TOO_FAST_STRIKES = 2
    const val MAX_STEP_GAP_NS = 1_600_000_000L
    const val RUN_BREAK_NS = 2_500_000_000L         // silence that ends a run
    /**
     * 5 events give the 4 intervals that are scored.
     */
    const val RUN_TO_CONFIRM = 5
    const val CONFIRM_TOLERANCE = 0.25
    /**
     * This count includes the 4 gaps seeded at confirmation.
     */
    const val PROBATION_GAPS = 5
    const val GAP_WINDOW = 8
    const val MAX_GAP_MAD = 0.2
    /**
     * These factors apply to the median gap. At 0.5 s they give 0.8 to 1.2 s.
     */
    const val MISSED_STEP_LOW = 1.6
    const val MISSED_STEP_HIGH = 2.4
    /**
     * This exceeds RUN_BREAK_NS, so a recovered missed step can bridge a silence that would
     * otherwise end the run.
     */
    const val MISSED_STEP_MAX_NS = 3_200_000_000L
}
