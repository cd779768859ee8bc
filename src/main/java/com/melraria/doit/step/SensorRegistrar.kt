package com.melraria.doit.step

import android.hardware.SensorManager

/**
 * Owns step-sensor registration through [SensorPort]. It remembers which
 * sensors were registered and counts failures, so callers can retry the ones
 * that are still missing.
 */
class SensorRegistrar(
    private val port: SensorPort,
    private val log: (String) -> Unit = {},
) {
    // A kind stays here until clear(), and attempt() never re-registers it.
    private val done = HashSet<SensorKind>()
    private val failures = HashMap<SensorKind, Int>()

    /** Human-readable reason for the most recent failed registration, or null. */
    var lastError: String? = null
        private set

    fun registered(kind: SensorKind): Boolean = done.contains(kind)
    fun failures(kind: SensorKind): Int = failures[kind] ?: 0

    /**
     * Tries (or retries) to register [step] and/or [accel]. A null [step]
     * requests no step sensor; types already registered are not retried.
     *
     * @return true once both [step] and [accel] (if provided) are registered;
     *   false if either is still unregistered and worth retrying later.
     */
    fun ensure(step: SensorKind?, accel: Boolean): Boolean {
        step?.let { attempt(it, periodFor(it)) }
        // When step is ACCEL, it was just attempted. Skipping here keeps a failing ACCEL from
        // being tried twice in one call.
        if (accel && step != SensorKind.ACCEL) attempt(SensorKind.ACCEL, GuardTuning.ACCEL_PERIOD_US)
        // With a null step and accel false, this is true without any attempt.
        return (step == null || registered(step)) && (!accel || registered(SensorKind.ACCEL))
    }

    /** Forgets which sensors are registered and all failures, so the next
     *  [ensure] registers from cold. */
    fun clear() {
        // The next ensure() retries every kind, including ones that were registered.
        done.clear()
        failures.clear()
        lastError = null
    }

    private fun periodFor(kind: SensorKind): Int = when (kind) {
        SensorKind.DETECTOR, SensorKind.COUNTER ->
            // Step sensors are requested at the fastest rate.
            SensorManager.SENSOR_DELAY_FASTEST
        SensorKind.ACCEL -> GuardTuning.ACCEL_PERIOD_US
    }

    private fun attempt(kind: SensorKind, periodUs: Int) {
        if (done.contains(kind)) return
        try {
            // A maximum report latency of 0 asks for events without batching.
            if (port.register(kind, periodUs, StepSourcePolicy.MAX_REPORT_LATENCY_US)) {
                done.add(kind)
                log("registered $kind at ${periodUs}us")
            } else {
                fail(kind, "register returned false")
            }
        } catch (e: RuntimeException) {
            // SecurityException (missing permission) or IllegalArgumentException
            // (sensor absent) — both mean "this sensor isn't usable now," so the
            // failure is recorded rather than thrown.
            fail(kind, "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun fail(kind: SensorKind, why: String) {
        val n = (failures[kind] ?: 0) + 1
        failures[kind] = n
        lastError = "$kind $why"
        // Only the first three failures per kind are logged. The count and lastError keep updating
        // after that.
        if (n <= 3) log("could not register $kind (try $n): $why")
    }
}
