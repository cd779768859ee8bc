package com.melraria.doit.alarm

//
//    Stable owner for the pieces that make media-stream alarms faithful:
//    constant full volume, no focus-loss pause, and distinct ringer cues.
//
//      AlarmAudio        — playback knobs
//      VIBRATION_TIMINGS — cue with low pauses so the tactile feedback feels constant
//      STROBE_PATTERN_MS — flash cadence with visible quiet gaps
//      VOLUME_REFORCE_MS — the user may drag the slider; the system volume is
//                          snapped back every 500ms
//
object AlarmAudio {
    /** Android plays the alarm uri as a continuous loop when true. */
    const val LOOP = true

    /** Interval between idempotent max-volume reassertions (~2/sec). */
    const val VOLUME_REFORCE_MS = 500L

    /** The ringer ignores audio-focus loss so another media app cannot pause it. */
    fun keepPlayingAfterFocusLoss(): Boolean = true

    /**
     * The ringer holds ALARM-stream volume at its maximum index while ringing.
     * This is the intended behaviour for a wake alarm.
     */
    fun holdAlarmStreamAtMaximum(): Boolean = true

    /**
     * Vibrator waveform (timings ms + amplitudes). Short pauses keep the
     * tactile feedback effectively continuous.
     */
    val VIBRATION_TIMINGS = longArrayOf(0, 420, 90, 160, 60, 700, 120, 240, 70, 380, 180)
    /**
     * Pairs index-for-index with VIBRATION_TIMINGS, so both arrays must keep the same length (11).
     * Even slots are off (0) and odd slots are full strength (255, the top Android amplitude), so
     * the timings alternate pause and buzz, starting with a 0 ms pause.
     */
    val VIBRATION_AMPLITUDES = intArrayOf(0, 255, 0, 255, 0, 255, 0, 255, 0, 255, 0)

    /** Strobe feedback: durations of each on/off segment, alternating. */
    val STROBE_PATTERN_MS = longArrayOf(
        70, 90,
        60, 140,
        50, 60,
        110, 220,
        80, 50,
    )
}
