package com.melraria.doit.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The step count of the walk in progress, as the screens show it. The receivers seed it from the
 * saved session when a ring starts or comes back; [AlarmService] raises it with every credited
 * step.
 */
object LiveSteps {
    val steps = MutableStateFlow(0)
}

/** Whether the wearer is walking right now, by [com.melraria.doit.alarm.MotionGate]. */
object LiveMotion {
    internal val state = MutableStateFlow(false)
    val moving: StateFlow<Boolean> = state
}

/** Whether a practice walk runs; set only by [AlarmService]. */
object PracticeSession {
    internal val state = MutableStateFlow(false)
    val active: StateFlow<Boolean> = state
}

/** The step guard's counters as text, for the ring screen's hidden readout. */
object StepDebug {
    internal val state = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = state
}
