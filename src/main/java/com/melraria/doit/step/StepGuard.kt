package com.melraria.doit.step

import kotlin.math.abs
import kotlin.math.sqrt

class StepGuard(private val countAccelSteps: Boolean) {
    val stats = GuardStats()
    private val gravity = GravityFilter()
    private val peaks = AccelStepDetector()
    private val shake = ShakeAnalyzer()
    private val pause = MotionPause()
    private val cadence = CadenceValidator(stats) { end, gap -> rhythmOk(end, gap) }

    // Low-pass smoothed linear acceleration that feeds the motion-pause detector.
    private var sx = 0.0
    private var sy = 0.0
    private var sz = 0.0
    private var smoothNs = Long.MIN_VALUE
    private var lastCounter: Long? = null
    private var lastCounterNs = 0L

    // DETECTOR events are buffered and released once delivery has been quiet
    // for BURST_GAP_NS.
    private val burst = ArrayList<Long>()
    private var lastDeliveredNs = Long.MIN_VALUE

    // Newest step stamp handed to the cadence validator.
    private var lastStepStampNs = Long.MIN_VALUE
    private var verdictAtNs = Long.MIN_VALUE
    private var verdictCache = ShakeVerdict.NONE

    // Reconciliation state: recent step gaps and the stamps seen from each
    // source, kept for a 16s horizon.
    private val recentGaps = ArrayDeque<Long>()
    private val accelSeenAt = ArrayDeque<Long>()
    private val hardwareSeenAt = ArrayDeque<Long>()
    private val creditedAt = ArrayDeque<Long>()
    private val liveCreditedAt = ArrayDeque<Long>()

    val paused get() = pause.paused
    val walking get() = cadence.isConfirmed

    /**
     * A step is rhythm-approved when the shake analyser's rhythm score reaches
     * the rhythm floor, or when the analyser has no samples yet.
     */
    private fun rhythmOk(endNs: Long, gapNs: Long): Boolean {
        val score = shake.rhythm(endNs, gapNs)
        // A step is approved while the analyser has no samples yet.
        return if (score != null) score >= RHYTHM_FLOOR else !shake.hasSamples()
    }

    // ---- inputs ------------------------------------------------------------

    fun onAccel(tNs: Long, x: Float, y: Float, z: Float, nowNs: Long = tNs): Int {
        // A quiet DETECTOR burst is credited before this sample's accel peak is matched against
        // it.
        var credited = flush(nowNs)
        if (countAccelSteps && peaks.onSample(tNs, x, y, z)) {
            stats.accelPeaks++
            credited += offerAccel(tNs)
        }
        // When the gravity filter rejects a sample, the shake, smoothing and pause stages skip it.
        if (!gravity.onSample(tNs, x, y, z)) return credited
        shake.onLinear(tNs, gravity.lx, gravity.ly, gravity.lz,
            gravity.gravityX, gravity.gravityY, gravity.gravityZ)
        if (smoothNs == Long.MIN_VALUE) {
            sx = gravity.lx; sy = gravity.ly; sz = gravity.lz
        } else {
            val dt = (tNs - smoothNs) / 1e9
            // Example: with a 10ms tau, dt 10ms gives a = 0.5 and dt 20ms gives a of about 0.67.
            val a = dt / (SMOOTH_TAU_S + dt)
            sx += (gravity.lx - sx) * a
            sy += (gravity.ly - sy) * a
            sz += (gravity.lz - sz) * a
        }
        smoothNs = tNs
        pause.onMagnitude(tNs, sqrt(sx * sx + sy * sy + sz * sz))
        return credited
    }

    fun onDetector(stampNs: Long, deliveredNs: Long = stampNs): Int {
        stats.detectorEvents++
        var credited = 0
        // A gap longer than BURST_GAP_NS closes the pending burst before this stamp starts a new
        // one.
        if (burst.isNotEmpty() && deliveredNs - lastDeliveredNs > BURST_GAP_NS) {
            credited += releaseBurst()
        }
        burst.add(stampNs)
        lastDeliveredNs = deliveredNs
        return credited
    }

    /** Releases a DETECTOR burst that has been quiet for BURST_GAP_NS at [nowNs]. */
    fun flush(nowNs: Long): Int {
        if (burst.isNotEmpty() && nowNs - lastDeliveredNs > BURST_GAP_NS) return releaseBurst()
        return 0
    }

    private fun releaseBurst(): Int {
        var times = burst.sorted()
        burst.clear()
        val n = times.size
        stats.bursts++
        // A burst packed tighter than 60ms per step is re-spread evenly, over
        // the time since the last step if that gives a walking gap, otherwise
        // over the typical recent gap.
        val compressed = n > 1 && times.last() - times.first() < (n - 1) * GuardTuning.BURST_COMPRESSED_NS
        if (compressed) {
            stats.compressedBursts++
            val span = if (lastStepStampNs != Long.MIN_VALUE && times.last() > lastStepStampNs)
                times.last() - lastStepStampNs else Long.MAX_VALUE
            val even = span / n
            val period = if (even in GuardTuning.MIN_STEP_GAP_NS..GuardTuning.MAX_STEP_GAP_NS) even else typicalGap()
            // Example: three stamps ending at 10.0s with the last step at 8.5s give span 1.5s and
            // even 500ms, so the stamps become 9.0s, 9.5s and 10.0s. With no earlier step the span
            // is Long.MAX_VALUE, which falls outside the walking range, so the typical gap is
            // used.
            times = List(n) { i -> times.last() - (n - 1 - i) * period }
        }
        return acceptHardware(times)
    }

    private fun typicalGap(): Long {
        if (recentGaps.isEmpty()) return GuardTuning.DEFAULT_GAP_NS
        val s = recentGaps.sorted()
        // With an even count this is the upper middle element, for example index 4 of 8.
        return s[s.size / 2]
    }

    fun onCounter(tNs: Long, sample: Long): Int {
        val prev = lastCounter
        val prevNs = lastCounterNs
        lastCounter = sample
        lastCounterNs = tNs
        // A backwards sample still becomes the new baseline, so counting resumes from it.
        if (prev == null || sample < prev) return 0 // first sample, or counter went backwards
        // The cap bounds how many stamps one large jump can produce.
        val n = (sample - prev).coerceAtMost(1000L).toInt()
        stats.counterSteps += n
        // Spread the counted steps evenly between the previous and the current sample.
        val times = List(n) { i -> prevNs + (tNs - prevNs) * (i + 1) / n }
        return acceptHardware(times, prevNs)
    }

    // ---- graph reconciliation ------------------------------------------------

    private fun acceptHardware(times: List<Long>, spreadSinceNs: Long? = null): Int {
        if (times.isEmpty()) return 0
        // Without accel peaks there is no second source to reconcile, so each stamp goes straight
        // to the validator.
        if (!countAccelSteps) {
            var credited = 0
            for (t in times) credited += validate(t)
            return credited
        }
        val pad = MATCH_TOLERANCE
        val lo = times.min() - pad
        val hi = times.max() + pad
        // A batch starting well before the newest validated step arrived late.
        val late = lastStepStampNs != Long.MIN_VALUE && times.min() < lastStepStampNs - MATCH_TOLERANCE
        val shadowed = creditedAt.any { it in lo..hi }
        if (late || shadowed) {
            // Late or overlapping batches are credited only for what is missing.
            return if (spreadSinceNs != null) fillFromCounter(times, spreadSinceNs)
                   else replayLate(times)
        }
        var credited = 0
        for (t in times) credited += offerHardware(t)
        return credited
    }

    private fun offerHardware(tNs: Long): Int {
        // A hardware stamp within tolerance of an unpaired accel peak is the same step, so it is
        // consumed and not credited twice.
        if (alreadyCredited(tNs) || accelSeenAt.consumeClosest(tNs)) return 0
        hardwareSeenAt.note(tNs)
        return validate(tNs)
    }

    private fun offerAccel(tNs: Long): Int {
        if (alreadyCredited(tNs) || hardwareSeenAt.consumeClosest(tNs)) return 0
        accelSeenAt.note(tNs)
        return validate(tNs)
    }

    private fun fillFromCounter(times: List<Long>, sinceNs: Long): Int {
        val endNs = times.max()
        // Steps already credited in (sinceNs, endNs] are subtracted, so only the shortfall is
        // filled.
        val live = times.size - creditedAt.count { it > sinceNs && it <= endNs }
        if (live <= 0) return 0
        var budget = live
        var credited = 0
        for (t in times) {
            if (budget == 0) break
            if (alreadyCredited(t)) continue
            // Only fill in near a recent live credit, and only for calm, moving samples.
            if (liveCreditedAt.none { abs(it - t) <= 1_600_000_000L }) continue
            if (verdict(t) != ShakeVerdict.NONE || shake.isStill(t)) continue
            rememberCredit(t)
            stats.credited++
            budget--
            credited++
        }
        return credited
    }

    /**
     * Replays a late batch through a fresh cadence validator and credits the
     * grants not already covered.
     */
    private fun replayLate(times: List<Long>): Int {
        // The replay uses its own validator and throwaway stats, so it never changes the live
        // cadence state.
        val replay = CadenceValidator(GuardStats()) { end, gap -> rhythmOk(end, gap) }
        val granted = ArrayList<Long>()
        for (t in times.sorted()) {
            val v = verdict(t)
            when (v) {
                ShakeVerdict.FREQUENCY -> stats.shakeFreq++
                ShakeVerdict.RMS -> stats.shakeRms++
                ShakeVerdict.PEAK -> stats.shakePeak++
                ShakeVerdict.AXIS -> stats.shakeAxis++
                ShakeVerdict.NONE -> {}
            }
            // Unlike the live path, the replay also treats a still device as a rejected step.
            replay.onStep(t, v != ShakeVerdict.NONE || shake.isStill(t))
            granted.addAll(replay.grantedTimes())
        }
        return reconcile(granted)
    }

    private fun reconcile(granted: List<Long>): Int {
        if (granted.isEmpty()) return 0
        val pad = MATCH_TOLERANCE
        val lo = granted.min() - pad
        val hi = granted.max() + pad
        // The budget is the number of grants minus credits already inside the padded window.
        val live = granted.size - creditedAt.count { it in lo..hi }
        if (live <= 0) return 0
        // Credit the not-yet-credited grants first, then the rest, up to the missing count.
        val (free, used) = granted.partition { !alreadyCredited(it) }
        var budget = live
        var credited = 0
        for (t in free + used) {
            if (budget == 0) break
            rememberCredit(t)
            stats.credited++
            budget--
            credited++
        }
        return credited
    }

    private fun alreadyCredited(tNs: Long) = creditedAt.closeTo(tNs)

    // ---- validator -----------------------------------------------------------

    private fun ArrayDeque<Long>.closeTo(tNs: Long) = any { abs(it - tNs) <= MATCH_TOLERANCE }

    private fun ArrayDeque<Long>.consumeClosest(tNs: Long): Boolean {
        var best: Long? = null
        var bestD = Long.MAX_VALUE
        for (t in this) {
            val d = abs(t - tNs)
            if (d <= MATCH_TOLERANCE && d < bestD) { best = t; bestD = d }
        }
        // Removing the match lets one stamp pair with at most one stamp from the other source.
        return best?.let { remove(it); true } ?: false
    }

    private fun ArrayDeque<Long>.note(tNs: Long) {
        addLast(tNs)
        prune(tNs)
    }

    private fun rememberCredit(tNs: Long) {
        creditedAt.note(tNs)
        // Adding credits to both source queues lets a later arrival from either source pair with
        // them and be dropped.
        accelSeenAt.note(tNs)
        hardwareSeenAt.note(tNs)
    }

    private fun ArrayDeque<Long>.prune(nowNs: Long) {
        val cutoff = nowNs - HORIZON_NS
        // Only leading expired entries are dropped, so the scan stops at the first stamp still
        // inside the horizon.
        while (isNotEmpty() && first() < cutoff) removeFirst()
    }

    private fun validate(tNs: Long): Int {
        val v = verdict(tNs)
        when (v) {
            ShakeVerdict.FREQUENCY -> stats.shakeFreq++
            ShakeVerdict.RMS -> stats.shakeRms++
            ShakeVerdict.PEAK -> stats.shakePeak++
            ShakeVerdict.AXIS -> stats.shakeAxis++
            ShakeVerdict.NONE -> {}
        }
        val prev = lastStepStampNs
        val credited = cadence.onStep(tNs, v != ShakeVerdict.NONE)
        // Stamps older than the newest step move neither the gap history nor lastStepStampNs.
        if (tNs > prev) {
            if (prev != Long.MIN_VALUE) {
                val gap = tNs - prev
                // Only walking-range gaps are kept, up to the newest 8.
                if (gap in GuardTuning.MIN_STEP_GAP_NS..GuardTuning.MAX_STEP_GAP_NS) {
                    recentGaps.addLast(gap)
                    while (recentGaps.size > 8) recentGaps.removeFirst()
                }
            }
            lastStepStampNs = tNs
        }
        if (credited > 0) {
            // Remember the stamps the validator released, or this step if it reports none.
            val granted = cadence.grantedTimes()
            if (granted.isEmpty()) {
                rememberCredit(tNs)
                liveCreditedAt.note(tNs)
            } else {
                for (t in granted) {
                    rememberCredit(t)
                    liveCreditedAt.note(t)
                }
            }
        }
        stats.credited += credited
        return credited
    }

    /** Reuses the last shake verdict for stamps close to the one it was computed at. */
    private fun verdict(tNs: Long): ShakeVerdict {
        if (verdictAtNs != Long.MIN_VALUE && abs(tNs - verdictAtNs) < VERDICT_REFRESH_NS) {
            return verdictCache
        }
        verdictCache = shake.verdict(tNs)
        verdictAtNs = tNs
        return verdictCache
    }

    companion object {
        /** Hardware events this close show one step, not two. */
        private const val MATCH_TOLERANCE = 400_000_000L

        // Quiet time after which a DETECTOR burst is released.
        private const val BURST_GAP_NS = 120_000_000L

        // How long reconciliation stamps are kept.
        private const val HORIZON_NS = 16_000_000_000L

        /** Minimum rhythm score for a step to be rhythm-approved. */
        private const val RHYTHM_FLOOR = 0.25

        /** Stamps closer than this to the last verdict reuse it. */
        private const val VERDICT_REFRESH_NS = 100_000_000L

        /** Time constant of the hold-still smoothing. */
        private const val SMOOTH_TAU_S = 0.01
    }
}
