package com.melraria.doit

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Vibrator
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melraria.doit.alarm.AlarmContract
import com.melraria.doit.alarm.BootReceiver
import com.melraria.doit.alarm.ShutdownPolicy
import com.melraria.doit.service.AlarmService
import com.melraria.doit.service.LiveSteps
import com.melraria.doit.service.PracticeSession
import com.melraria.doit.service.RingHarness
import com.melraria.doit.service.StepDebug
import com.melraria.doit.setup.DemoGate
import com.melraria.doit.streak.StreakPolicy
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.ZonedDateTime

/** The ring as a user meets it: the alarm broadcast, the screens, the walk, shutdown and boot. */
@RunWith(AndroidJUnit4::class)
class RingJobTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var h: RingHarness

    @After fun tearDown() = h.finish()

    @Test fun fireRingsAndTheWalkToTheGoalEndsIt() {
        h = RingHarness()
        grantAllGates()
        h.audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0)
        h.fire()

        val notification = shadowOf(h.service!!.get()).lastForegroundNotification
        assertEquals(AlarmContract.CHANNEL_ID, notification.channelId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val opens = shadowOf(notification.fullScreenIntent).savedIntent.component?.className
        assertEquals(RingingActivity::class.java.name, opens)
        val channel = h.app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(AlarmContract.CHANNEL_ID)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals(AudioAttributes.USAGE_ALARM, h.players.single().audioAttributes.usage)
        h.until { h.audio.getStreamVolume(AudioManager.STREAM_ALARM) == 7 }
        val vibrator = shadowOf(h.app.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        val next = h.alarms.scheduledAlarms.single { it.alarmClockInfo != null }.triggerAtMs
        assertTrue(next > System.currentTimeMillis() + 23 * 3_600_000L)

        ActivityScenario.launch(RingingActivity::class.java).use {
            compose.onNodeWithText("0").assertExists()
            compose.onNodeWithText("of 1000").assertExists()
            h.walk(10)
            compose.onNodeWithText("10").assertExists()
            compose.onNodeWithText(h.app.getString(R.string.walk_pause)).assertExists()
            assertEquals("credited 10", StepDebug.lines.value[1])
        }
        h.walk(490)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("500 / 1000").assertExists()
        }
        h.walk(500)
        h.until { !h.state.ringing && h.stopped() }

        assertFalse(h.playing)
        assertTrue(vibrator.isCancelled)
        assertTrue(StreakPolicy.localDay(ZonedDateTime.now()) in h.state.completedDays)
        assertEquals(3, h.audio.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    @Test fun withoutStepSensorsTheStopButtonEndsTheRing() {
        h = RingHarness(stepSensor = false)
        h.fire()
        ActivityScenario.launch(RingingActivity::class.java).use {
            compose.onNodeWithText(h.app.getString(R.string.stop_no_sensor)).performClick()
            h.runServices { !h.state.ringing }
        }
        assertFalse(h.playing)
        assertTrue(h.stopped())
    }

    @Test fun withStepSensorsAStopRequestIsIgnored() {
        h = RingHarness()
        h.fire()
        AlarmService.requestStop(h.app)
        h.runServices { shadowOf(h.app).peekNextStartedService() == null }
        h.walk(1)
        assertTrue(h.state.ringing)
        assertTrue(h.playing)
    }

    @Test fun practiceWalksSilentlyAndMarksTheDemoDone() {
        h = RingHarness()
        DemoGate.load(h.app)
        AlarmService.startPractice(h.app)
        h.runServices { PracticeSession.active.value }
        h.walk(400)
        assertEquals(400, LiveSteps.steps.value)
        assertEquals(false, DemoGate.done.value)
        h.walk(600)
        h.until { !PracticeSession.active.value }
        assertTrue(h.players.isEmpty())
        assertEquals(true, DemoGate.done.value)
        assertTrue(h.stopped())
        assertFalse(h.state.ringing)
    }

    @Test fun shutdownSavesTheStepsAndBootRestoresTheRing() {
        h = RingHarness()
        h.fire()
        h.walk(6)
        h.app.sendBroadcast(Intent(h.app, BootReceiver::class.java).setAction(ShutdownPolicy.ACTION_SHUTDOWN))
        h.until { h.state.session.steps == 6 }

        // Power off: the process and its service are gone.
        h.finish()
        h.service = null
        LiveSteps.steps.value = 0
        h.app.sendBroadcast(Intent(h.app, BootReceiver::class.java).setAction(Intent.ACTION_BOOT_COMPLETED))
        h.until { LiveSteps.steps.value == 6 }

        // The ring's return watchdog delivers RESTART, which resumes the ring.
        h.players.clear()
        h.alarms.fireAlarm(h.alarms.scheduledAlarms.first { it.alarmClockInfo == null })
        h.runServices { h.playing }
        h.walk(5)
        assertEquals(11, LiveSteps.steps.value)
        assertTrue(h.state.ringing)
    }
}
