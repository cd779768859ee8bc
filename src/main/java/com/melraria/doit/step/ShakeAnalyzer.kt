/*
 * Keeps a ring buffer of recent linear-acceleration samples with their unit gravity directions,
 * and judges from it whether the device is still, shaking, or moving with a step-like rhythm.
 * onLinear is the only writer, and every query reads the samples inside a time window ending at
 * endNs. resample turns those samples into a mean-free 10 ms grid with its energy and raw peak,
 * which isStill, rhythm and verdict build on. verticalShare reads the raw samples directly.
 */
package com.melraria.doit.step

import kotlin.math.max
import kotlin.math.sqrt

class ShakeAnalyzer {
    /**
     * head is the next slot to write and size counts filled slots up to cap, so the oldest sample
     * sits at head - size, taken mod cap.
     */
    private var head = 0
    private var size = 0
    private val cap = 2048
    /**
     * Parallel arrays hold one sample per slot: its timestamp, its acceleration and its unit
     * gravity. At 8 ms minimum spacing, the 2048 slots cover at least about 16 s.
     */
    private val ts = LongArray(cap)
    private val xs = FloatArray(cap)
    private val ys = FloatArray(cap)
    private val zs = FloatArray(cap)
    private val gxs = FloatArray(cap)
    private val gys = FloatArray(cap)
    private val gzs = FloatArray(cap)
    /**
     * MIN_VALUE means nothing has been kept yet, so the first sample always passes the spacing
     * check.
     */
    private var lastKept = Long.MIN_VALUE

    private companion object {
        /**
         * The 10 ms grid gives 100 points per second, and MAX_LAG caps the autocorrelation search
         * at 1.6 s.
         */
        const val STEP_NS = 10_000_000L
        const val MAX_LAG = 160
    }

    fun onLinear(
        tNs: Long,
        x: Double,
        y: Double,
        z: Double,
        gx: Double = 0.0,
        gy: Double = 0.0,
        gz: Double = 0.0,
    ) {
        // Keep at most one sample per 8 ms.
        if (lastKept != Long.MIN_VALUE && tNs - lastKept < 8_000_000L) return
        // The gap is measured from the last kept sample: with samples at 0, 5 and 10 ms, the 5 ms
        // one is dropped and the 10 ms one kept.
        lastKept = tNs
        ts[head] = tNs
        xs[head] = x.toFloat()
        ys[head] = y.toFloat()
        zs[head] = z.toFloat()
        // Gravity is stored as a unit vector; a near-zero gravity is stored as (0, 0, 0).
        val gm = sqrt(gx * gx + gy * gy + gz * gz)
        if (gm < 1e-6) {
            gxs[head] = 0f; gys[head] = 0f; gzs[head] = 0f
        } else {
            gxs[head] = (gx / gm).toFloat(); gys[head] = (gy / gm).toFloat(); gzs[head] = (gz / gm).toFloat()
        }
        // Once the buffer is full, each write overwrites the oldest slot and size stays at cap.
        head = (head + 1) % cap
        if (size < cap) size++
    }

    fun hasSamples(): Boolean = size > 0

    // Still when the rms of the last 2 s is below 0.7.
    fun isStill(endNs: Long): Boolean {
        // When resample rejects the window, the device does not count as still.
        return (resample(endNs, 2_000_000_000L)?.rms ?: return false) < 0.70
    }

    // Best autocorrelation near one and two step gaps, over a window of three gaps (2–4 s).
    fun rhythm(endNs: Long, gapNs: Long): Double? {
        // For example, a 500 ms gap gives 1.5 s, which is raised to 2 s; base is then 50, so lags
        // 40..60 and then 80..120 are tried.
        val span = (gapNs * 3).coerceIn(2_000_000_000L, 4_000_000_000L)
        val w = resample(endNs, span) ?: return null
        val n = w.n
        // Too little motion gives no rhythm rather than a weak score.
        if (w.rms < 0.70) return null
        val base = (gapNs / STEP_NS).toInt()
        var best = Double.NEGATIVE_INFINITY
        for (expect in listOf(base, base * 2)) {
            for (lag in (expect * 0.80).toInt().coerceAtLeast(3)..(expect * 1.20).toInt()) {
                // This keeps at least 10 overlapping points per lag.
                if (lag >= n - 10) break
                best = max(best, w.r(lag))
            }
        }
        // Null means every lag range was empty or cut off.
        return if (best == Double.NEGATIVE_INFINITY) null else best
    }

    private class Window(val n: Int, val x: DoubleArray, val y: DoubleArray, val z: DoubleArray, val e0: Double, val peak: Double) {
        val rms get() = sqrt(e0 / n)
        fun r(lag: Int): Double {
            var s = 0.0
            for (k in 0 until n - lag) s += x[k] * x[k + lag] + y[k] * y[k + lag] + z[k] * z[k + lag]
            // Dividing by e0 makes lag 0 equal 1, and n/(n-lag) compensates for fewer products;
            // with n=200 and lag=50 the factor is 4/3.
            return s / e0 * n / (n - lag)
        }
    }

    // Resamples the window's samples onto a 10 ms grid and removes the mean; null when too few samples or too short a span.
    private fun resample(endNs: Long, windowNs: Long): Window? {
        val start = endNs - windowNs
        var first = -1
        var count = 0
        for (k in 0 until size) {
            // k counts from the oldest sample, so first is a logical index for idx, not a slot.
            val i = (head - size + k + cap) % cap
            // The window is half-open: it excludes start and includes endNs.
            if (ts[i] <= start || ts[i] > endNs) continue
            if (first < 0) first = k
            count++
        }
        if (count < 12) return null
        val t0 = ts[idx(first)]
        val t1 = ts[idx(first + count - 1)]
        if (t1 - t0 < 1_000_000_000L) return null
        // For example, t1-t0 of 1.995 s gives n = 199 + 1 = 200 grid points.
        val n = ((t1 - t0) / STEP_NS).toInt() + 1
        val gxr = DoubleArray(n); val gyr = DoubleArray(n); val gzr = DoubleArray(n)
        var peak = 0.0
        var k = first
        for (j in 0 until n) {
            val t = t0 + j * STEP_NS
            // Moves k to the last sample at or before t; k only moves forward because t grows.
            while (k + 1 < first + count && ts[idx(k + 1)] <= t) k++
            val a = idx(k); val b = idx(minOf(k + 1, first + count - 1))
            val ta = ts[a]; val tb = ts[b]
            // Interpolates linearly between neighbours; f is 0 when a and b are the same last
            // sample.
            val f = if (tb > ta) ((t - ta).toDouble() / (tb - ta)).coerceIn(0.0, 1.0) else 0.0
            gxr[j] = xs[a] + (xs[b] - xs[a]) * f
            gyr[j] = ys[a] + (ys[b] - ys[a]) * f
            gzr[j] = zs[a] + (zs[b] - zs[a]) * f
        }
        // The peak spans every reported sample in the window, interpolation or not.
        for (q in first until first + count) peak = max(peak, sqrt((xs[idx(q)] * xs[idx(q)] + ys[idx(q)] * ys[idx(q)] + zs[idx(q)] * zs[idx(q)]).toDouble()))
        val mx = gxr.average(); val my = gyr.average(); val mz = gzr.average()
        var energy = 0.0
        // After the mean is removed, energy is the summed squared deviation, so rms is the spread
        // around the mean.
        for (j in 0 until n) { gxr[j] -= mx; gyr[j] -= my; gzr[j] -= mz; energy += gxr[j] * gxr[j] + gyr[j] * gyr[j] + gzr[j] * gzr[j] }
        return Window(n, gxr, gyr, gzr, energy, peak)
    }

    // Share of the sample-to-sample change energy that lies along gravity; null without enough samples or any gravity.
    fun verticalShare(endNs: Long, windowNs: Long = GuardTuning.SHAKE_WINDOW_NS): Double? {
        val start = endNs - windowNs
        var n = 0
        var first = 0L
        var last = 0L
        var energy = 0.0
        var vert = 0.0
        var prev = -1
        var hasGravity = false // any sample with a gravity direction
        for (k in 0 until size) {
            val i = (head - size + k + cap) % cap
            val t = ts[i]
            if (t <= start || t > endNs) continue
            if (n == 0) first = t
            last = t
            n++
            val ux = gxs[i].toDouble(); val uy = gys[i].toDouble(); val uz = gzs[i].toDouble()
            if (ux != 0.0 || uy != 0.0 || uz != 0.0) hasGravity = true
            // Differences start at the second in-window sample and are projected on the newer
            // sample's gravity.
            if (prev >= 0) {
                val dx = (xs[i] - xs[prev]).toDouble(); val dy = (ys[i] - ys[prev]).toDouble(); val dz = (zs[i] - zs[prev]).toDouble()
                val a = dx * ux + dy * uy + dz * uz
                vert += a * a
                energy += dx * dx + dy * dy + dz * dz
            }
            prev = i
        }
        if (n < 12 || last - first < 1_000_000_000L || energy <= 0.0 || !hasGravity) return null
        // 1 means all change lies along gravity, and 0 means all of it lies across gravity.
        return vert / energy
    }

    /**
     * Any verdict other than NONE counts as shaking.
     */
    fun isShaking(endNs: Long): Boolean = verdict(endNs) != ShakeVerdict.NONE

    /**
     * The checks run in a fixed order and the first match wins: peak, rms bounds, axis, then
     * periodicity.
     */
    fun verdict(endNs: Long): ShakeVerdict {
        val w = resample(endNs, GuardTuning.SHAKE_WINDOW_NS) ?: return ShakeVerdict.NONE
        val n = w.n
        val energy = w.e0
        // A single very large sample
        if (w.peak > GuardTuning.SHAKE_PEAK) return ShakeVerdict.PEAK
        val rms = w.rms
        if (rms < GuardTuning.SHAKE_MIN_RMS) return ShakeVerdict.NONE
        if (rms > GuardTuning.SHAKE_RMS) return ShakeVerdict.RMS
        // Clear motion with little of its change along gravity
        if (rms >= GuardTuning.AXIS_MIN_RMS) {
            val vsShare = verticalShare(endNs)
            if (vsShare != null && vsShare < GuardTuning.MIN_VERTICAL_SHARE) return ShakeVerdict.AXIS
        }
        // This keeps at least 20 grid points overlapping at the largest lag.
        val maxLag = minOf(MAX_LAG, n - 20)
        if (maxLag < 6) return ShakeVerdict.NONE
        if (energy <= 0.0) return ShakeVerdict.NONE
        val r = DoubleArray(maxLag + 2)
        for (lag in 3..maxLag) r[lag] = w.r(lag)
        var rmax = 0.0
        for (lag in 3..maxLag) rmax = max(rmax, r[lag])
        if (rmax < 0.30) return ShakeVerdict.NONE // nothing correlates
        // First strong local maximum of the autocorrelation
        for (lag in 4 until maxLag) {
            // Because lag stays below maxLag, r[lag + 1] stays inside the array.
            if (r[lag] >= rmax * 0.70 && r[lag] >= r[lag - 1] && r[lag] >= r[lag + 1]) {
                // For example, lag 25 gives 0.25 s, about four cycles per second.
                val period = lag * 0.01 // seconds on the 100 Hz grid
                return if (period < GuardTuning.SHAKE_PERIOD_S) ShakeVerdict.FREQUENCY else ShakeVerdict.NONE
            }
        }
        return ShakeVerdict.NONE
    }

    private fun idx(k: Int) = (head - size + k + cap) % cap
}
