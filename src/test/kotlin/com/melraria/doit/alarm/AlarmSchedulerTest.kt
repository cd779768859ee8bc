/*
 * Checks, through Robolectric's shadow alarm manager, that scheduling keeps exactly one
 * alarm-clock entry aimed at the fire receiver. It also checks that nothing is armed without
 * exact-alarm access, and that cancel also removes the two restart watchdogs. The alarms property
 * rereads the shadow's scheduled list on each access, so every assertion sees the current set.
 */
package com.melraria.doit.alarm

import android.app.AlarmManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melraria.doit.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.time.Instant
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class AlarmSchedulerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val alarms get() = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Test fun rescheduleReplacesTheOneAlarmClock() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertEquals(ScheduleResult.Ok, AlarmScheduler.schedule(ctx, 6, 30))
        val now = System.currentTimeMillis()
        // Scheduling twice must leave a single alarm, with 07:15 replacing 06:30.
        assertEquals(ScheduleResult.Ok, AlarmScheduler.schedule(ctx, 7, 15))
        val a = alarms.single()
        val local = Instant.ofEpochMilli(a.triggerAtMs).atZone(ZoneId.systemDefault())
        assertEquals(7 to 15, local.hour to local.minute)
        // The next 07:15 must be in the future and within 25 hours, which leaves room for a day
        // that has an extra hour.
        assertTrue(a.triggerAtMs > now && a.triggerAtMs <= now + 25 * 3_600_000L)
        val fire = shadowOf(a.operation).savedIntent
        assertEquals(AlarmContract.ACTION_FIRE, fire.action)
        assertEquals(AlarmReceiver::class.java.name, fire.component?.className)
        // The fire intent's extra must carry the same epoch millis the alarm was set for.
        assertEquals(a.triggerAtMs, fire.getLongExtra(AlarmContract.EXTRA_TRIGGER_AT, 0))
        // Tapping the system's alarm-clock entry opens the main activity.
        assertEquals(MainActivity::class.java.name, shadowOf(a.alarmClockInfo!!.showIntent).savedIntent.component?.className)
    }

    @Test fun withoutExactAccessNothingIsArmed() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals(ScheduleResult.NeedsExactAlarm, AlarmScheduler.schedule(ctx, 7, 0))
        assertTrue(alarms.isEmpty())
    }

    @Test fun cancelClearsTheAlarmAndBothWatchdogs() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        AlarmScheduler.schedule(ctx, 7, 0)
        val now = System.currentTimeMillis()
        AlarmScheduler.scheduleRingReturn(ctx, now)
        val restarts = alarms.filter { shadowOf(it.operation).savedIntent.action == AlarmContract.ACTION_RESTART }
        // scheduleRingReturn arms two restart alarms, 2 s and 15 s after the given time; with the
        // daily alarm that makes three entries.
        assertEquals(listOf(now + 2_000, now + 15_000), restarts.map { it.triggerAtMs }.sorted())
        assertEquals(3, alarms.size)
        // cancel must clear the daily alarm and both restarts.
        AlarmScheduler.cancel(ctx)
        assertTrue(alarms.isEmpty())
    }
}
