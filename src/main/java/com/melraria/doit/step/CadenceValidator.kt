package com.melraria.doit.step

import kotlin.collections.ArrayDeque

/**
 * Pure rhythm validator for step events. No Android dependencies, so it is
 * fully unit-testable.
 */
class CadenceValidator(
    private val stats: GuardStats = GuardStats(),
    // (tNs, median step interval ns) → does this rhythm count as walking?
    // Consulted only when a regular run is about to be confirmed.
    private val rhythmGate: (Long, Long) -> Boolean = { _, _ -> true },
) {
    var isConfirmed = false
        private set

    /** Set on confirmation: each new gap must stay within [GuardTuning.CONFIRM_TOLERANCE]
     *  of the median until [GuardTuning.PROBATION_GAPS] gaps have been collected. */
    private var probation = false
    private val pending = ArrayList<Long>()
    private val gaps = ArrayDeque<Double>()
    private val granted = ArrayList<Long>()
    private var last = Long.MIN_VALUE

    // Too-fast events seen since the last accepted gap.
    private var strikes = 0

    fun grantedTimes(): List<Long> = granted

    /** Drops pending events and gap history and leaves the unconfirmed state. */
    fun reset() {
        // A lone pending event is not counted as dropped.
        if (!isConfirmed && pending.size > 1) stats.droppedPending += pending.size
        pending.clear(); gaps.clear(); isConfirmed = false; probation = false; strikes = 0
    }

    /**
     * @return number of step events granted at this event: 0, 1, 2 for a
     *   recovered missed step, or the size of the run that was just confirmed.
     *   Shaking, too-fast and long gaps are rejected here.
     *   The granted event times are available via [grantedTimes].
     */
    fun onStep(tNs: Long, shaking: Boolean): Int {
        granted.clear()
        // A shaking event still sets the clock, so the next gap is measured from it.
        if (shaking) { reset(); last = tNs; return 0 }
        // Out-of-order / duplicate timestamp: never advances the cadence clock.
        if (last != Long.MIN_VALUE && tNs <= last) return 0

        // Events closer than the minimum step gap are rejected without moving the
        // clock; repeated strikes drop a confirmed run.
        val prev = last
        // A too-fast event leaves last unchanged, so the following gap is measured from the last
        // accepted event.
        if (prev != Long.MIN_VALUE && tNs - prev < GuardTuning.MIN_STEP_GAP_NS) {
            stats.tooFast += 1; strikes += 1
            // One strike ends an unconfirmed or probation run. A confirmed run survives until
            // TOO_FAST_STRIKES (2) strikes arrive without an accepted gap.
            if (!isConfirmed || probation || strikes >= GuardTuning.TOO_FAST_STRIKES) reset()
            return 0
        }
        last = tNs
        // The first event gets an infinite gap, so it falls into the run-break branch and starts a
        // run without counting a long gap.
        val gap = if (prev == Long.MIN_VALUE) Double.MAX_VALUE else (tNs - prev) / 1e9
        // The gap is recorded in ms, capped at 99999.
        if (prev != Long.MIN_VALUE) stats.gap((gap * 1000).toInt().coerceAtMost(99999))

        // A gap of about twice the median means one step was missed: grant it at
        // the midpoint together with this one.
        if (isConfirmed && !probation && gap * 1e9 <= GuardTuning.MISSED_STEP_MAX_NS) {
            val med = median()
            if (med > 0.0 && gap >= med * GuardTuning.MISSED_STEP_LOW &&
                gap <= med * GuardTuning.MISSED_STEP_HIGH) {
                strikes = 0
                // Halving the difference avoids the overflow that tNs + prev could hit.
                granted.add((tNs - prev) / 2 + prev)
                granted.add(tNs)
                return 2
            }
        }

        // Too long a silence ends the run; this event may still start the next one.
        if (gap * 1e9 > GuardTuning.RUN_BREAK_NS) {
            if (prev != Long.MIN_VALUE) stats.longGap += 1
            restart(tNs); return 0
        }

        if (isConfirmed) {
            strikes = 0
            // A long gap is granted once confirmed, but ends a run still on probation.
            if (gap * 1e9 > GuardTuning.MAX_STEP_GAP_NS) {
                if (probation) {
                    stats.irregular += 1; reset(); return 0
                }
                granted.add(tNs); return 1
            }
            // During probation every gap must stay close to the median.
            if (probation) {
                val expected = median().takeIf { it > 0.0 } ?: gap
                if (kotlin.math.abs(gap - expected) > expected * GuardTuning.CONFIRM_TOLERANCE) {
                    stats.irregular += 1; reset(); return 0
                }
                gaps.addLast(gap); while (gaps.size > GuardTuning.GAP_WINDOW) gaps.removeFirst()
                // Confirmation seeds 4 gaps, so the first in-tolerance gap reaches PROBATION_GAPS
                // (5) and ends probation.
                if (gaps.size >= GuardTuning.PROBATION_GAPS) probation = false
                granted.add(tNs); return 1
            }
            gaps.addLast(gap)
            while (gaps.size > GuardTuning.GAP_WINDOW) gaps.removeFirst()
            // A rhythm that has become erratic starts over from this event.
            if (gaps.size >= GuardTuning.RUN_TO_CONFIRM && mad() > GuardTuning.MAX_GAP_MAD) {
                stats.irregular += 1; restart(tNs); return 0
            }
            granted.add(tNs); return 1
        }

        // Before confirmation a gap above the maximum step gap starts a new run.
        if (gap * 1e9 > GuardTuning.MAX_STEP_GAP_NS) {
            stats.longGap += 1; restart(tNs); return 0
        }

        // Gather pending events, then score the trailing intervals.
        pending.add(tNs)
        if (pending.size >= GuardTuning.RUN_TO_CONFIRM) {
            // The last RUN_TO_CONFIRM (5) events give 4 intervals.
            val g = (pending.size - GuardTuning.RUN_TO_CONFIRM + 1 until pending.size).map {
                (pending[it] - pending[it - 1]) / 1e9
            }
            // With an even count this takes the upper median: index 2 of 4.
            val med = g.sorted()[g.size / 2]
            // With a median of 0.5 s, every interval must lie in 0.375 to 0.625 s.
            val regular = g.all { kotlin.math.abs(it - med) <= med * GuardTuning.CONFIRM_TOLERANCE }
            // Regular but rejected by the rhythm gate: drop the oldest and keep watching.
            if (regular && !rhythmGate(tNs, (med * 1e9).toLong())) {
                stats.noRhythm += 1
                // Dropping the oldest event keeps 4 pending, so the next event re-scores a full
                // window.
                pending.removeAt(0)
                return 0
            }
            if (regular) {
                // Confirm the run and enter probation seeded with its gaps.
                isConfirmed = true; probation = true; strikes = 0
                gaps.clear(); g.forEach(gaps::addLast)
                // consume & grant every pending event.
                granted.addAll(pending)
                val n = pending.size
                pending.clear()
                // pending never grows past RUN_TO_CONFIRM, so n is always 5 here.
                return n
            } else {
                // Irregular: drop the oldest and score the next window.
                stats.irregular += 1
                pending.removeAt(0)
            }
        }
        return 0
    }

    // Starts a new unconfirmed run with this event as its first.
    private fun restart(tNs: Long) {
        reset()
        pending.add(tNs)
    }

    private fun median(): Double {
        if (gaps.isEmpty()) return 0.0
        // This is the upper median for even sizes.
        val s = gaps.sorted(); return s[s.size / 2]
    }

    // Median absolute deviation, expressed as a fraction of the median.
    private fun mad(): Double {
        // A zero median reports a deviation of 1.0, which is treated as erratic.
        val m = median(); if (m <= 0.0) return 1.0
        val d = gaps.map { kotlin.math.abs(it - m) }.sorted()
        return d[d.size / 2] / m
    }
}
