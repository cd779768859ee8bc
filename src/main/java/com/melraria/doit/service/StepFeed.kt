package com.melraria.doit.service

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.melraria.doit.step.SensorKind
import com.melraria.doit.step.SensorPort
import com.melraria.doit.step.SensorRegistrar
import com.melraria.doit.step.StepGuard
import com.melraria.doit.step.StepSource
import com.melraria.doit.step.StepSourcePolicy

/**
 * The step sensing of one walk: the sensor [StepSourcePolicy] prefers, registered through
 * [SensorRegistrar], every event filtered by a [StepGuard]. [onSteps] gets each credit, on the main
 * thread. The accelerometer, when present, is registered too: the guard judges shaking by it.
 */
internal class StepFeed(context: Context, private val onSteps: (Int) -> Unit) : SensorEventListener {

    private val sensors = context.getSystemService(SensorManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private val hasAccel = has(Sensor.TYPE_ACCELEROMETER)
    private val source = StepSourcePolicy.choose(
        hasDetector = has(Sensor.TYPE_STEP_DETECTOR),
        hasCounter = has(Sensor.TYPE_STEP_COUNTER),
        hasAccelerometer = hasAccel,
    )

    /** Counts accelerometer peaks as steps only when no step sensor exists. */
    val guard = StepGuard(countAccelSteps = source == StepSource.ACCELEROMETER)

    private val registrar = SensorRegistrar(
        SensorPort { kind, periodUs, latencyUs ->
            val sensor = sensors?.getDefaultSensor(typeOf(kind)) ?: return@SensorPort false
            sensors.registerListener(this, sensor, periodUs, latencyUs, handler)
        },
    ) { Log.i(TAG, it) }

    /** Releases a detector burst once delivery has gone quiet. */
    private val flush = Runnable { credit(guard.flush(SystemClock.elapsedRealtimeNanos())) }

    /**
     * Registers the sensors still missing, for instance once the step permission is granted.
     * @return true when everything asked for is registered.
     */
    fun ensure(): Boolean {
        val step = when (source) {
            StepSource.DETECTOR -> SensorKind.DETECTOR
            StepSource.COUNTER -> SensorKind.COUNTER
            StepSource.ACCELEROMETER -> SensorKind.ACCEL
            StepSource.NONE -> null
        }
        return registrar.ensure(step, accel = hasAccel)
    }

    fun stop() {
        sensors?.unregisterListener(this)
        handler.removeCallbacks(flush)
        registrar.clear()
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Sensor stamps and this clock share the elapsed-realtime base.
        val now = SystemClock.elapsedRealtimeNanos()
        val v = event.values
        credit(
            when (event.sensor.type) {
                Sensor.TYPE_STEP_DETECTOR -> guard.onDetector(event.timestamp, now).also {
                    handler.removeCallbacks(flush)
                    handler.postDelayed(flush, FLUSH_DELAY_MS)
                }
                Sensor.TYPE_STEP_COUNTER -> guard.onCounter(event.timestamp, v[0].toLong())
                Sensor.TYPE_ACCELEROMETER -> guard.onAccel(event.timestamp, v[0], v[1], v[2], now)
                else -> 0
            },
        )
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun credit(steps: Int) {
        if (steps > 0) onSteps(steps)
    }

    private fun has(type: Int) = sensors?.getDefaultSensor(type) != null

    private fun typeOf(kind: SensorKind) = when (kind) {
        SensorKind.DETECTOR -> Sensor.TYPE_STEP_DETECTOR
        SensorKind.COUNTER -> Sensor.TYPE_STEP_COUNTER
        SensorKind.ACCEL -> Sensor.TYPE_ACCELEROMETER
    }

    companion object {
        private const val TAG = "DoIt"

        /** Just past the guard's 120 ms burst gap. */
        private const val FLUSH_DELAY_MS = 150L
    }
}
