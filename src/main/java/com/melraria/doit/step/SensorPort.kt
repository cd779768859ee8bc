package com.melraria.doit.step

/** Abstraction over the platform's sensor-manager registration call so
 *  [SensorRegistrar] can be tested without a real [android.hardware.SensorManager]. */
fun interface SensorPort {
    /** @return true if registration was accepted, false if the manager refused
     *  it (e.g. sensor absent or transiently unavailable). */
    fun register(kind: SensorKind, periodUs: Int, maxReportLatencyUs: Int): Boolean
}
