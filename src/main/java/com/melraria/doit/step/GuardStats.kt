/*
 * Collects diagnostic counters that other step-guard classes increment directly, such as
 * CadenceValidator's rejection tallies, keeps a short history of recent step gaps, and formats all
 * of it as six display lines.
 */
package com.melraria.doit.step

import kotlin.collections.ArrayDeque

/**
 * Diagnostic counters for the step guard, rendered as text by [lines].
 */
class GuardStats {
    var detectorEvents = 0
    var counterSteps = 0
    var accelPeaks = 0
    var bursts = 0
    var compressedBursts = 0
    var credited = 0
    var tooFast = 0
    var longGap = 0
    var irregular = 0
    var droppedPending = 0
    var shakeFreq = 0
    var shakeRms = 0
    var shakePeak = 0
    var shakeAxis = 0
    var noRhythm = 0
    val lastGapsMs = ArrayDeque<Int>()

    /**
     * Keeps only the newest GuardTuning.GAP_WINDOW gaps (8), so a ninth entry evicts the oldest;
     * CadenceValidator passes gaps in milliseconds, capped at 99999.
     */
    fun gap(ms: Int) {
        lastGapsMs.addLast(ms)
        while (lastGapsMs.size > GuardTuning.GAP_WINDOW) lastGapsMs.removeFirst()
    }

    fun lines(): List<String> = listOf(
        "raw det $detectorEvents  ctr $counterSteps  acc $accelPeaks",
        "credited $credited",
        "bursts $bursts (compressed $compressedBursts)",
        "rej fast $tooFast  long $longGap  irreg $irregular  dropped $droppedPending",
        "shake freq $shakeFreq  rms $shakeRms  peak $shakePeak  axis $shakeAxis  norhythm $noRhythm",
        "gaps ms ${lastGapsMs.joinToString(" ")}",
    )
}
