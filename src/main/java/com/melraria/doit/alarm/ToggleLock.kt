package com.melraria.doit.alarm

/**
 * A non-blocking lock for the alarm toggle: exactly one action (schedule OR cancel, never both)
 * proceeds; everything else is dropped. State-based, no `synchronized`.
 */
class ToggleLock {
    private var busy = false

    /** Takes the lock; returns `false` (the caller must drop the action) if already held. */
    fun tryEnter(): Boolean =
        if (busy) false else {
            // Held until exit(); if exit is skipped, every later toggle is dropped.
            busy = true
            true
        }

    /** Releases the lock. */
    fun exit() {
        busy = false
    }
}
