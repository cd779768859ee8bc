package com.melraria.doit.alarm

import kotlin.ranges.coerceAtLeast

/**
 * What shutting the phone down does to a ringing alarm and its step count.
 */
object ShutdownPolicy {

    /**
     * Null or any other action gives false.
     */
    fun isShutdown(action: String?): Boolean =
        action == ACTION_SHUTDOWN

    /** Whether powering off dismisses a ringing alarm. It does not. */
    fun powerOffDismisses(): Boolean = false

    /**
     * What survives an `ACTION_SHUTDOWN`, given a ring and its count. The count
     * never goes negative.
     */
    fun retain(ringing: Boolean, steps: Int): Kept =
        Kept(ringing = ringing && !powerOffDismisses(), steps = steps.coerceAtLeast(0))

    /**
     * Because powerOffDismisses is false, ringing passes through unchanged; -3 steps becomes 0.
     */
    data class Kept(val ringing: Boolean, val steps: Int)

    const val ACTION_SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN"
}
