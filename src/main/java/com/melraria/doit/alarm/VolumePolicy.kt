package com.melraria.doit.alarm

/**
 * The pure decision behind raising the alarm stream volume.
 */
object VolumePolicy {
    /**
     * The index the alarm stream is pinned at; never below zero.
     */
    fun targetIndex(maxIndex: Int): Int = maxIndex.coerceAtLeast(0)

    /**
     * Whether the alarm stream needs bringing back up: only during an active session, only when the
     * stream is to be held at maximum, and only while it is below the target.
     */
    fun needsRaise(current: Int, max: Int, sessionActive: Boolean): Boolean = sessionActive && AlarmAudio.holdAlarmStreamAtMaximum() && current < targetIndex(max)
}
