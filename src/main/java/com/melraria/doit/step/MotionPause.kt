package com.melraria.doit.step

/**
 * Motion-based pause detector. Magnitude above [GuardTuning.ONSET_THRESHOLD]
 * accumulated for [GuardTuning.ONSET_DWELL_NS] pauses; the pause ends once no
 * sample has exceeded [GuardTuning.HOLD_THRESHOLD] for
 * [GuardTuning.STILL_RESUME_NS]. For [GuardTuning.RESUME_GUARD_NS] after a
 * resume the higher [GuardTuning.RESUME_GUARD_THRESHOLD] applies.
 */
class MotionPause {
    var paused = false
        private set

    private var lastNs = Long.MIN_VALUE
    private var dwellNs = 0L
    private var lastAboveNs = Long.MIN_VALUE
    private var resumedNs = Long.MIN_VALUE

    /** @return current paused state after this sample */
    fun onMagnitude(tNs: Long, magnitude: Double): Boolean {
        val prev = lastNs
        // The first sample only starts the clock.
        if (prev == Long.MIN_VALUE) { lastNs = tNs; return paused }
        if (tNs <= prev) return paused
        // A 2 s gap still adds at most 100 ms of dwell.
        val dt = (tNs - prev).coerceAtMost(100_000_000L)  // cap gap so a stream wait can't fake dwell
        lastNs = tNs

        // Hysteresis: a lower threshold holds the pause than starts it; right after
        // a resume a higher threshold guards against pausing again at once.
        val threshold = when {
            // While paused, HOLD_THRESHOLD also decides which samples refresh lastAboveNs.
            paused -> GuardTuning.HOLD_THRESHOLD
            resumedNs != Long.MIN_VALUE &&
                tNs - resumedNs < GuardTuning.RESUME_GUARD_NS -> GuardTuning.RESUME_GUARD_THRESHOLD
            else -> GuardTuning.ONSET_THRESHOLD
        }
        val above = magnitude > threshold
        if (above) lastAboveNs = tNs

        if (!paused) {
            // Dwell grows with time above the threshold and decays slowly below it.
            dwellNs = if (above) dwellNs + dt
                      else maxOf(0L, dwellNs - dt / 8L)
            // At 10 ms samples, six consecutive samples above the threshold reach 60 ms.
            if (dwellNs >= GuardTuning.ONSET_DWELL_NS) { paused = true; dwellNs = 0L }
        } else {
            // Quiet this long → resume.
            if (tNs - lastAboveNs >= GuardTuning.STILL_RESUME_NS) {
                paused = false
                // This starts the RESUME_GUARD_NS window, during which pausing needs the higher
                // threshold.
                resumedNs = tNs
                dwellNs = 0L
            }
        }
        return paused
    }
}
