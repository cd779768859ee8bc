package com.melraria.doit.step

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.sin

class StepRulesTest {

    private fun CadenceValidator.feed(vararg ms: Int) = ms.map { onStep(it * 1_000_000L, false) }
    private fun ms(v: CadenceValidator) = v.grantedTimes().map { (it / 1_000_000L).toInt() }
    private fun confirmed() = CadenceValidator().also { it.feed(0, 500, 1000, 1500, 2000) }

    /** Linear acceleration of a phone: a sine of [hz] with amplitude [a] along z (gravity) or x. */
    private fun wave(hz: Double, a: Double, t: Double, vertical: Boolean = true): Triple<Double, Double, Double> {
        val v = a * sin(2 * PI * hz * t)
        return if (vertical) Triple(0.0, 0.0, v) else Triple(v, 0.0, 0.0)
    }

    @Test fun cadenceConfirmsAFiveStepRegularWindow() {
        val v = CadenceValidator()
        // The first gap is irregular, so the oldest event drops and the next one confirms.
        assertEquals(listOf(0, 0, 0, 0, 0, 5), v.feed(0, 300, 800, 1300, 1800, 2300))
        assertEquals(listOf(300, 800, 1300, 1800, 2300), ms(v))
        assertEquals(listOf(1), v.feed(2800))
        // A regular run the rhythm gate refuses once is re-scored on the next event.
        var median = 0L
        var calls = 0
        val gated = CadenceValidator { _, med -> median = med; calls++ > 0 }
        assertEquals(listOf(0, 0, 0, 0, 0, 5), gated.feed(0, 500, 1000, 1500, 2000, 2500))
        assertEquals(500_000_000L, median)
        assertEquals(listOf(500, 1000, 1500, 2000, 2500), ms(gated))
    }

    @Test fun tooFastStrikes() {
        // Unconfirmed: one strike drops the pending run.
        val v = CadenceValidator()
        assertEquals(listOf(0, 0, 0, 0, 0, 0, 0, 0, 5), v.feed(0, 500, 1000, 1100, 1500, 2000, 2500, 3000, 3500))
        // Probation: one strike ends the run.
        val p = confirmed()
        p.feed(2100)
        assertFalse(p.isConfirmed)
        // Past probation: a single strike is survived, an accepted gap clears it, two in a row end it.
        val c = confirmed()
        assertEquals(listOf(1, 0, 1, 0), c.feed(2500, 2700, 3000, 3100))
        assertTrue(c.isConfirmed)
        c.feed(3200)
        assertFalse(c.isConfirmed)
    }

    @Test fun missedStepIsRecoveredOnlyPastProbation() {
        val c = confirmed()
        assertEquals(listOf(1, 2), c.feed(2500, 3500))
        assertEquals(listOf(3000, 3500), ms(c))
        val p = confirmed()
        assertEquals(listOf(0), p.feed(3000))
        assertFalse(p.isConfirmed)
        // At a 1.2 s cadence a 2.6 s gap is a missed step, though longer than a run break.
        val slow = CadenceValidator()
        assertEquals(listOf(0, 0, 0, 0, 5, 1, 2), slow.feed(0, 1200, 2400, 3600, 4800, 6000, 8600))
    }

    @Test fun runBreakEndsTheRunAndStartsTheNext() {
        val c = confirmed()
        // A 2 s gap is still granted once confirmed; 2.6 s breaks the run.
        assertEquals(listOf(1, 1, 0), c.feed(2500, 4500, 7100))
        assertFalse(c.isConfirmed)
        assertEquals(listOf(0, 0, 0, 5), c.feed(7600, 8100, 8600, 9100))
        assertEquals(7100, ms(c).first())
    }

    /**
     * Walks [g] for [seconds] at 100 Hz; a detector stamp (unless [every] is 0) at each sample
     * index i with i % every == at, delivered 5 ms later.
     */
    private fun run(g: StepGuard, seconds: Int, every: Int, at: Int, signal: (Double) -> Triple<Double, Double, Double>): Int {
        var credited = 0
        val start = 5_000_000_000L
        for (i in 0 until seconds * 100) {
            val t = start + i * 10_000_000L
            if (every > 0 && i % every == at) credited += g.onDetector(t, t + 5_000_000L)
            val (x, y, z) = signal(i / 100.0)
            credited += g.onAccel(t, x.toFloat(), y.toFloat(), (9.81 + z).toFloat())
        }
        return credited + g.flush(start + seconds * 1_000_000_000L + 1_000_000_000L)
    }

    @Test fun guardPairsDetectorWithAccelAndRejectsShake() {
        val walk = { t: Double -> wave(2.0, 3.0, t) }
        // 20 strides in 10 s, each counted once whichever sources see it. Stamps just after the
        // accel peak reach the guard after it; at a 1 Hz walk, stamps 200 ms early reach it first
        // (19 pairs, plus the first peak and the last stamp alone).
        assertEquals(20, run(StepGuard(true), 10, 0, 0, walk))
        assertEquals(20, run(StepGuard(true), 10, 50, 7, walk))
        assertEquals(20, run(StepGuard(false), 10, 50, 7, walk))
        assertEquals(21, run(StepGuard(true), 20, 100, 90) { wave(1.0, 3.0, it) })
        // A 5 Hz shake under a regular detector rhythm credits nothing.
        val g = StepGuard(false)
        assertEquals(0, run(g, 10, 50, 7) { wave(5.0, 3.0, it) })
        assertTrue(g.stats.shakeFreq > 0)
    }

    @Test fun shakeVerdicts() {
        fun verdict(signal: (Double) -> Triple<Double, Double, Double>): ShakeVerdict {
            val s = ShakeAnalyzer()
            for (i in 0 until 300) {
                val (x, y, z) = signal(i / 100.0)
                s.onLinear(i * 10_000_000L, x, y, z, 0.0, 0.0, 9.81)
            }
            return s.verdict(2_990_000_000L)
        }
        assertEquals(ShakeVerdict.NONE, verdict { wave(2.0, 0.3, it) })
        assertEquals(ShakeVerdict.NONE, verdict { wave(2.0, 3.0, it) })
        assertEquals(ShakeVerdict.FREQUENCY, verdict { wave(5.0, 3.0, it) })
        assertEquals(ShakeVerdict.AXIS, verdict { wave(2.0, 3.0, it, vertical = false) })
        assertEquals(ShakeVerdict.RMS, verdict { wave(2.0, 20.0, it) })
        assertEquals(ShakeVerdict.PEAK, verdict { if (it == 2.5) Triple(0.0, 0.0, 60.0) else wave(2.0, 3.0, it) })
    }

    @Test fun accelDetectorCountsOnePeakPerDip() {
        fun count(mag: (Double) -> Double, seconds: Double): Int {
            val d = AccelStepDetector()
            return (0 until (seconds * 100).toInt()).count { d.onSample(it * 10_000_000L, 0f, 0f, mag(it / 100.0).toFloat()) }
        }
        assertEquals(10, count({ 9.81 + 3 * sin(4 * PI * it) }, 5.0))
        // Three raised blocks; only one dip below LOW re-arms, so two steps.
        val levels = listOf(0.0, 2.5, 1.0, 2.5, -1.5, 2.5)
        assertEquals(2, count({ if (it < 1.0) 9.81 else 9.81 + levels[((it - 1.0) / 0.2).toInt().coerceAtMost(5)] }, 2.2))
    }

    @Test fun sessionCountsCounterStepsTheDetectorMissed() {
        var s = StepSession().onCounter(100)
        assertEquals(StepSession(0, 100, 100, 0), s)
        s = s.onDetector(25).onCounter(130)
        assertEquals(StepSession(30, 100, 130, 30), s)
        // A counter below the last sample is a hardware restart: a new reference, no steps.
        s = s.onCounter(10)
        assertEquals(StepSession(30, 10, 10, 30), s)
        assertEquals(35, s.onCounter(15).steps)
        // More detector steps than counter steps add nothing.
        assertEquals(40, s.onDetector(10).onCounter(13).steps)
    }

    @Test fun registrarRetriesOnlyTheFailedKind() {
        val calls = mutableListOf<Triple<SensorKind, Int, Int>>()
        var tries = 0
        val r = SensorRegistrar({ kind, period, latency ->
            calls += Triple(kind, period, latency)
            kind != SensorKind.DETECTOR || when (tries++) {
                0 -> false
                1 -> throw SecurityException("denied")
                else -> true
            }
        })
        assertFalse(r.ensure(SensorKind.DETECTOR, accel = true))
        assertEquals(listOf(Triple(SensorKind.DETECTOR, 0, 0), Triple(SensorKind.ACCEL, 10_000, 0)), calls)
        calls.clear()
        assertFalse(r.ensure(SensorKind.DETECTOR, accel = true))
        assertEquals(2, r.failures(SensorKind.DETECTOR))
        assertTrue(r.lastError!!.contains("SecurityException"))
        assertTrue(r.ensure(SensorKind.DETECTOR, accel = true))
        assertEquals(List(2) { Triple(SensorKind.DETECTOR, 0, 0) }, calls)
        // ACCEL as the step source is tried once per call, not twice.
        calls.clear()
        val a = SensorRegistrar({ kind, _, _ -> calls += Triple(kind, 0, 0); false })
        assertFalse(a.ensure(SensorKind.ACCEL, accel = true))
        assertEquals(1, calls.size)
    }
}
