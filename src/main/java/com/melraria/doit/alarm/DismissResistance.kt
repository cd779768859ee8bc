package com.melraria.doit.alarm

/**
 * Pinned answers to how the ring reacts to attempts to dismiss it or reset
 * its count. Every one of them is false.
 */
object DismissResistance {

    /** The system back gesture must not stop the alarm. */
    fun backStopsAlarm(): Boolean = false

    /** Neither must going Home. */
    fun homeStopsAlarm(): Boolean = false

    /** Swiping the alarm's notification must not stop it. */
    fun notificationSwipeStopsAlarm(): Boolean = false

    /** Rotation must not reset the step count mid-ring. */
    fun configChangeResetsSteps(): Boolean = false

    /** Process death must not reset the step count either. */
    fun processDeathResetsSteps(): Boolean = false
}
