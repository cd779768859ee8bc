package com.melraria.doit.service

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.melraria.doit.alarm.AlarmContract
import com.melraria.doit.alarm.AlarmReceiver
import com.melraria.doit.alarm.AlarmScheduler
import com.melraria.doit.data.AlarmState
import com.melraria.doit.data.AlarmStoreProvider
import com.melraria.doit.resetProcessState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration
import java.time.ZonedDateTime

/**
 * Plays Android's part around the service under Robolectric: broadcasts reach the real receivers,
 * started services are run, step events go through the shadow sensor manager.
 */
class RingHarness(stepSensor: Boolean = true) {
    val app: Application = ApplicationProvider.getApplicationContext()
    val audio = app.getSystemService(AudioManager::class.java)!!
    val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    val players = mutableListOf<ShadowMediaPlayer>()
    var service: ServiceController<AlarmService>? = null
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    private val detector = SensorBuilder.newBuilder().setType(Sensor.TYPE_STEP_DETECTOR).build()
    private var startId = 0

    init {
        // The store and the live flows are process-wide; each test starts from a fresh process.
        resetProcessState()
        PracticeSession.state.value = false
        // An hour-long clip: the shadow player doubles its queued events on every loop.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACTIVITY_RECOGNITION)
        if (stepSensor) sensors.addSensor(detector)
    }

    val state: AlarmState get() = runBlocking { AlarmStoreProvider.get(app).current() }

    val playing get() = players.any { it.state == ShadowMediaPlayer.State.STARTED }

    /** Arms the alarm at the current minute and delivers its FIRE broadcast. */
    fun fire() {
        val now = ZonedDateTime.now()
        runBlocking { AlarmStoreProvider.get(app).setSchedule(true, now.hour, now.minute) }
        AlarmScheduler.schedule(app, now.hour, now.minute)
        app.sendBroadcast(
            Intent(app, AlarmReceiver::class.java)
                .setAction(AlarmContract.ACTION_FIRE)
                .putExtra(AlarmContract.EXTRA_TRIGGER_AT, System.currentTimeMillis()),
        )
        runServices { playing }
    }

    /** Runs the services the app started, until [settled]. */
    fun runServices(settled: () -> Boolean) {
        until {
            shadowOf(app).nextStartedService?.let { intent ->
                val controller = service ?: Robolectric.buildService(AlarmService::class.java, intent).create()
                service = controller
                controller.get().onStartCommand(intent, 0, ++startId)
            }
            settled()
        }
    }

    /** Idles the main looper, letting the store's and receivers' threads work, until [done]. */
    fun until(done: () -> Boolean) {
        val deadline = System.nanoTime() + 10_000_000_000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.nanoTime() > deadline) fail("timed out")
            Thread.sleep(5)
        }
    }

    /** Walks [steps] steps at two a second, then lets the last one be credited. */
    fun walk(steps: Int) {
        repeat(steps) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(detector, floatArrayOf(1f))
                    .setTimestamp(SystemClock.elapsedRealtimeNanos())
                    .build(),
            )
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    fun stopped() = service?.let { shadowOf(it.get()).isStoppedBySelf } == true

    fun finish() {
        service?.destroy()
    }
}
