package com.melraria.doit

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeWithVelocity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melraria.doit.alarm.BootReceiver
import com.melraria.doit.data.AlarmState
import com.melraria.doit.data.AlarmStoreProvider
import com.melraria.doit.service.LiveSteps
import com.melraria.doit.ui.SwitchPolicy
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** The home screen's jobs, through MainActivity as a user meets them, and the re-arm after boot. */
@RunWith(AndroidJUnit4::class)
class HomeJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null
    private val store get() = AlarmStoreProvider.get(app)
    /**
     * The AlarmManager the code under test used: Robolectric gives each context its own, where a
     * device has one system service.
     */
    private val manager: AlarmManager
        get() = (scenario?.let { activity() } ?: app).getSystemService(AlarmManager::class.java)!!
    private val alarms get() = shadowOf(manager)
    private val state: AlarmState get() = runBlocking { store.current() }

    /** An alarm time three hours away, so opening the app never finds it due. */
    private val later = LocalTime.now().plusHours(3).truncatedTo(ChronoUnit.HOURS)

    @Before fun setUp() {
        resetProcessState()
        grantAllGates()
        ShadowSettings.set24HourTimeFormat(true)
    }

    @After fun tearDown() { scenario?.close() }

    @Test fun switchOffArmsTheTimeOnTheWheel() {
        open()
        assertEquals(Color(0xFFF3F0E8), textStyles().first { it.first == "Alarm" }.second.color)
        compose.onNodeWithContentDescription("Alarm, off, 07:00").performClick()
        idleUntil { manager.nextAlarmClock != null }
        assertTrue(state.enabled)

        assertEquals(LocalTime.of(7, 0), alarmClock())
        compose.onNodeWithContentDescription("Alarm, on, 07:00").assertExists()
        // TabTint colours the alarm tab's icon and label alike; the label's colour is readable.
        assertEquals(Color(0xFFFF4D00), textStyles().first { it.first == "Alarm" }.second.color)
    }

    @Test fun movingTheWheelWhileArmedArmsTheNewTime() {
        seed(enabled = true)
        open()
        idleUntil { manager.nextAlarmClock != null }
        val minute = moveMinuteWheel()
        compose.mainClock.advanceTimeBy(SwitchPolicy.AUTO_SAVE_DEBOUNCE_MS)

        idleUntil { alarmClock() == later.withMinute(minute) }
        assertEquals(true to minute, state.enabled to state.minute)
        assertEquals(1, alarms.scheduledAlarms.count { it.alarmClockInfo != null })
    }

    @Test fun refusedExactAlarmsKeepThePickDisarmedUntilAccessIsGiven() {
        open()
        // Let the permission rechecks after opening run out, then exact access goes away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val minute = moveMinuteWheel()
        compose.onNodeWithContentDescription("Alarm, off, 07:%02d".format(minute)).performClick()

        idleUntil { shadowOf(activity()).peekNextStartedActivityForResult() != null }
        compose.onNodeWithText(app.getString(R.string.error_exact)).assertExists()
        val page = shadowOf(activity()).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, page.action)
        assertEquals("package:${app.packageName}", page.dataString)
        assertFalse(state.enabled)
        assertEquals(7 to minute, state.hour to state.minute)
        assertNull(manager.nextAlarmClock)

        // The user allows exact alarms on that page and comes back.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        scenario!!.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        idleUntil { alarmClock() == LocalTime.of(7, minute) }
        assertTrue(state.enabled)
    }

    @Test fun anAlarmTurnedOffAfterARefusedSaveStaysOffOnceAccessIsGiven() {
        seed(enabled = true)
        open()
        idleUntil { manager.nextAlarmClock != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        moveMinuteWheel()
        compose.mainClock.advanceTimeBy(SwitchPolicy.AUTO_SAVE_DEBOUNCE_MS)
        idleUntil { shadowOf(activity()).peekNextStartedActivityForResult() != null }
        compose.onNode(hasContentDescription("Alarm, on, ", substring = true)).performClick()
        idleUntil { !state.enabled }

        // The user allows exact alarms on that page and comes back.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        scenario!!.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitForIdle()
        assertFalse(state.enabled)
        assertNull(manager.nextAlarmClock)
    }

    @Test fun switchOnDisarms() {
        seed(enabled = true)
        open()
        idleUntil { manager.nextAlarmClock != null }
        compose.onNodeWithContentDescription("Alarm, on, %02d:00".format(later.hour)).performClick()

        idleUntil { manager.nextAlarmClock == null }
        assertFalse(state.enabled)
        compose.onNodeWithContentDescription("Alarm, off, %02d:00".format(later.hour)).assertExists()
    }

    @Test fun ringingShowsTheBannerAndBothOpenTheCounter() {
        seed(enabled = true)
        runBlocking { store.markRinging(resetSteps = true) }
        LiveSteps.steps.value = 250
        open()

        compose.onNodeWithText("250 / 1000").assertExists()
        compose.onNodeWithText(app.getString(R.string.ringing_banner_title)).performScrollTo().performClick()
        assertEquals(RingingActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        compose.onNode(hasContentDescription("Alarm, on, ", substring = true)).performClick()
        assertEquals(RingingActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(state.enabled)
    }

    @Test fun streakTabShowsTheCountTheBestAndTheMarkedMonths() {
        // A run of three days ending a week ago, missed days since, and today done again.
        val now = ZonedDateTime.now()
        val done = listOf(9L, 8L, 7L, 0L).map { now.minusDays(it) }
        runBlocking {
            store.setSchedule(true, 12, 0, now.minusDays(10).with(LocalTime.of(8, 0)))
            done.forEach { store.recordCompletion(it) }
        }
        open()
        compose.onNodeWithText(app.getString(R.string.tab_streak)).performClick()

        assertTrue(textStyles().any { it.first == "1" && it.second.fontSize == 88.sp })
        compose.onNodeWithText("day in a row").assertExists()
        compose.onNodeWithText("Best: 3").assertExists()
        val thisMonth = YearMonth.from(now)
        showsMonth(thisMonth, done)
        compose.onNodeWithContentDescription(app.getString(R.string.prev_month)).performClick()
        showsMonth(thisMonth.minusMonths(1), done)
        val forward = compose.onNodeWithContentDescription(app.getString(R.string.next_month))
        forward.performClick()
        showsMonth(thisMonth, done)
        forward.assertIsNotEnabled().performClick()
        showsMonth(thisMonth, done)
    }

    @Test fun bootRearmsAnEnabledAlarmAndCancelsADisabledOne() {
        seed(enabled = true)
        app.sendBroadcast(Intent(app, BootReceiver::class.java).setAction(Intent.ACTION_BOOT_COMPLETED))
        idleUntil { manager.nextAlarmClock != null }
        assertEquals(later, alarmClock())

        runBlocking { store.setEnabled(false) }
        app.sendBroadcast(Intent(app, BootReceiver::class.java).setAction(Intent.ACTION_TIME_CHANGED))
        idleUntil { manager.nextAlarmClock == null }
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    private fun seed(enabled: Boolean) = runBlocking { store.setSchedule(enabled, later.hour, later.minute) }

    /** Opens the app and waits for the home screen's switch. */
    private fun open() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasContentDescription("Alarm, ", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun activity(): MainActivity {
        var found: MainActivity? = null
        scenario!!.onActivity { found = it }
        return found!!
    }

    /** The armed alarm clock's local time, checked to be the next occurrence of it. */
    private fun alarmClock(): LocalTime? {
        val info = manager.nextAlarmClock ?: return null
        val wait = info.triggerTime - Instant.now().toEpochMilli()
        assertTrue("rings in $wait ms", wait in 1..86_400_000)
        return Instant.ofEpochMilli(info.triggerTime).atZone(ZoneId.systemDefault()).toLocalTime()
    }

    /** Drags the minute wheel up a few rows, lets it settle and returns the minute it rests on. */
    private fun moveMinuteWheel(): Int {
        val wheel = compose.onNodeWithContentDescription("Minute ", substring = true)
        wheel.performTouchInput { swipeWithVelocity(center, center - Offset(0f, 150f), 0f, 600) }
        compose.waitForIdle()
        val shown = wheel.fetchSemanticsNode().config[SemanticsProperties.ContentDescription].single()
        val minute = shown.removePrefix("Minute ").toInt()
        assertNotEquals(0, minute)
        return minute
    }

    /** Every text on screen with the style it is laid out in. */
    private fun textStyles(): List<Pair<String, TextStyle>> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.GetTextLayoutResult), useUnmergedTree = true)
            .fetchSemanticsNodes().map { node ->
                val out = mutableListOf<TextLayoutResult>()
                node.config[SemanticsActions.GetTextLayoutResult].action!!(out)
                out.single().layoutInput.let { it.text.text to it.style }
            }

    /** The month header reads [month] and exactly its days among [done] are filled in. */
    private fun showsMonth(month: YearMonth, done: List<ZonedDateTime>) {
        compose.onNodeWithText(month.format(DateTimeFormatter.ofPattern("LLLL yyyy"))).assertExists()
        // A completed day's number is drawn in onPrimary on the accent circle.
        val marked = textStyles().filter { it.second.color == Color(0xFF190800) }.map { it.first.toInt() }.toSet()
        assertEquals(done.filter { YearMonth.from(it) == month }.map { it.dayOfMonth }.toSet(), marked)
    }
}
