/*
 * JUnit checks of pure UI rules: the alarm switch's tap outcome, description and auto-save
 * decision, wheel hour conversion, clock and day labels, tab tint, and the setup gate order drawn
 * from a PermissionSnapshot. Only the clock test touches shared state: it changes the JVM default
 * locale and restores it in finally, so later tests see the original locale.
 */
package com.melraria.doit.ui

import com.melraria.doit.Gate
import com.melraria.doit.PermissionSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Locale

class UiRulesTest {

    @Test fun switchTapAndAutoSave() {
        // Busy wins over everything. Otherwise an off switch arms even while ringing, an on switch
        // that is ringing opens the counter, and an on switch that is silent disarms.
        assertEquals(SwitchPolicy.Tap.IGNORE, SwitchPolicy.tap(enabled = true, ringing = true, busy = true))
        assertEquals(SwitchPolicy.Tap.ARM, SwitchPolicy.tap(enabled = false, ringing = true, busy = false))
        assertEquals(SwitchPolicy.Tap.OPEN_COUNTER, SwitchPolicy.tap(enabled = true, ringing = true, busy = false))
        assertEquals(SwitchPolicy.Tap.DISARM, SwitchPolicy.tap(enabled = true, ringing = false, busy = false))
        assertEquals("Alarm, on, 7:00 AM", SwitchPolicy.description(true, "7:00 AM"))
        // Auto-save is expected only when the first flag is set, the second is clear, the first
        // pair differs from the second, and the nullable third pair differs from the first. Each
        // false case breaks exactly one of these; the last breaks it with a third pair equal to
        // the first.
        assertTrue(SwitchPolicy.shouldAutoSave(true, false, 7 to 5, 7 to 0, 6 to 0))
        assertFalse(SwitchPolicy.shouldAutoSave(false, false, 7 to 5, 7 to 0, null))
        assertFalse(SwitchPolicy.shouldAutoSave(true, true, 7 to 5, 7 to 0, null))
        assertFalse(SwitchPolicy.shouldAutoSave(true, false, 7 to 0, 7 to 0, null))
        assertFalse(SwitchPolicy.shouldAutoSave(true, false, 7 to 5, 7 to 0, 7 to 5))
    }

    @Test fun wheelHoursRoundTripThroughTwelveHourMode() {
        // Every hour from 0 to 23 survives the trip through 12-hour display and back.
        for (h in 0..23) assertEquals(h, WheelTime.hour24(WheelTime.hour12(h), WheelTime.isPm(h), is24Hour = false))
        // Midnight and noon both show as 12.
        assertEquals(listOf(12, 12, 1), listOf(0, 12, 13).map(WheelTime::hour12))
        // In 24-hour mode an out-of-range 30 comes back as 23, and in 12-hour mode a 0 with PM
        // comes back as 13.
        assertEquals(23, WheelTime.hour24(30, isPm = false, is24Hour = true))
        assertEquals(13, WheelTime.hour24(0, isPm = true, is24Hour = false))
    }

    @Test fun clockFormatAndDayLabel() {
        // Month and weekday names depend on the default locale, so it is pinned to US here.
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.US)
        try {
            assertEquals("6:45 AM", ClockFormat.time(6, 45, false))
            assertEquals("12:05 AM", ClockFormat.time(0, 5, false))
            assertEquals("18:05", ClockFormat.time(18, 5, true))
            // "Now" is 21:00 on 3 June 2024 UTC. The same date reads "Today", the next reads
            // "Tomorrow", and two days on switches to weekday and date.
            val now = ZonedDateTime.of(2024, 6, 3, 21, 0, 0, 0, ZoneOffset.UTC)
            assertEquals("Today, 22:15", ClockFormat.dayAndTime(now.withHour(22).withMinute(15), now, true))
            assertEquals("Tomorrow, 6:45 AM", ClockFormat.dayAndTime(now.plusDays(1).withHour(6).withMinute(45), now, false))
            assertEquals("Wed, Jun 5, 10:15", ClockFormat.dayAndTime(now.plusDays(2).withHour(10).withMinute(15), now, true))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test fun tabTint() {
        fun tint(tab: Tab, selected: Boolean, on: Boolean) = TabTint.of(tab, selected, on, "orange", "ink", "gray")
        // The alarm tab shows orange whenever the alarm is on, even unselected; selected and off
        // it shows ink.
        assertEquals("orange", tint(Tab.ALARM, false, true))
        assertEquals("ink", tint(Tab.ALARM, true, false))
        assertEquals("gray", tint(Tab.ALARM, false, false))
        // The streak tab ignores the on state and is orange only when selected.
        assertEquals("orange", tint(Tab.STREAK, true, false))
        assertEquals("gray", tint(Tab.STREAK, false, true))
    }

    /**
     * Every listed permission is granted; the fields not named keep their defaults, which the
     * tests below treat as granted.
     */
    private fun snapshot(xiaomi: Boolean = false) = PermissionSnapshot(
        notifications = true, activity = true, exactAlarm = true, fullScreen = true, battery = true, overlay = true,
        xiaomi = xiaomi,
    )

    @Test fun setupBlocksInOrderAndXiaomiOnlyOnXiaomi() {
        // Activity is dropped when not needed, and the three MIUI gates are appended only on
        // Xiaomi.
        val base = listOf(Gate.EXACT, Gate.NOTIFICATIONS, Gate.ACTIVITY, Gate.FULL_SCREEN, Gate.BATTERY, Gate.OVERLAY)
        val miui = listOf(Gate.MIUI_AUTOSTART, Gate.MIUI_LOCK_SCREEN, Gate.MIUI_BACKGROUND_POPUP)
        assertEquals(base, SetupPages.order(needActivity = true))
        assertEquals(base - Gate.ACTIVITY + miui, SetupPages.order(needActivity = false, xiaomi = true))
        assertEquals(10, SetupPages.total(needActivity = true, xiaomi = true))
        val missing = snapshot().copy(overlay = false, battery = false, activity = false, miuiLockScreen = false)
        // The current page is the first missing gate in order: activity when it is needed,
        // otherwise battery.
        assertEquals(Gate.ACTIVITY, SetupPages.current(missing, needActivity = true))
        assertEquals(Gate.BATTERY, SetupPages.current(missing, needActivity = false))
        // The missing MIUI lock screen gate blocks only once the snapshot is marked Xiaomi.
        assertEquals(listOf(Gate.BATTERY, Gate.OVERLAY), missing.blockingMissing(needActivity = false))
        assertEquals(listOf(Gate.BATTERY, Gate.OVERLAY, Gate.MIUI_LOCK_SCREEN),
            missing.copy(xiaomi = true).blockingMissing(needActivity = false))
        // Unconfirmed Xiaomi gates block only on Xiaomi.
        val unconfirmed = snapshot().copy(miuiAutostart = false)
        assertNull(SetupPages.current(unconfirmed, needActivity = true))
        // On Xiaomi the same unconfirmed autostart gate becomes the current page.
        assertEquals(Gate.MIUI_AUTOSTART, SetupPages.current(unconfirmed.copy(xiaomi = true), needActivity = true))
    }

    @Test fun adminIsOptional() {
        val s = snapshot().copy(admin = false)
        // A missing admin gate leaves the app usable and is reported only as optional, while a
        // missing exact-alarm gate makes it unusable.
        assertTrue(s.appUsable())
        assertEquals(listOf(Gate.ADMIN), s.optionalMissing())
        assertEquals(listOf(Gate.ADMIN), s.missingGates())
        assertEquals(emptyList<Gate>(), snapshot().optionalMissing())
        assertFalse(snapshot().copy(exactAlarm = false).appUsable())
    }
}
