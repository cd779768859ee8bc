/*
 * Exercises the alarm store against a real preferences DataStore file in a temporary folder. It
 * covers streak arming and completion, the one-time fold of legacy streak keys into the
 * completed-day log, the step session kept only while ringing, and the saved alarm volume. Times
 * are UTC on days offset from a fixed day, so day(n) is an exact epoch-day number.
 */
package com.melraria.doit.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.melraria.doit.step.StepSession
import com.melraria.doit.streak.StreakPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class AlarmStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    private val d = LocalDate.of(2024, 5, 10)
    private fun at(plusDays: Long, h: Int, m: Int = 0) = ZonedDateTime.of(d.plusDays(plusDays), LocalTime.of(h, m), ZoneOffset.UTC)
    private fun day(plusDays: Long) = d.plusDays(plusDays).toEpochDay()

    /**
     * Each test gets its own scope and DataStore on a file in the rule's fresh folder. The block
     * runs with the store as receiver and the raw DataStore as argument, so legacy keys can be
     * written directly. The scope is cancelled even if an assertion throws.
     */
    private fun store(block: suspend AlarmStore.(DataStore<Preferences>) -> Unit) {
        val scope = CoroutineScope(Dispatchers.IO + Job())
        val ds = PreferenceDataStoreFactory.create(scope = scope, produceFile = { File(tmp.root, "t.preferences_pb") })
        try {
            runBlocking { AlarmStore(ds).block(ds) }
        } finally {
            scope.cancel()
        }
    }

    @Test fun armCompleteAndDisarmMoveTheStreak() = store {
        // Armed at 22:00 on day 0 for 07:00, the first day to count is day 1.
        setSchedule(true, 7, 0, at(0, 22))
        assertEquals(day(1), current().streak.armedFromDay)
        recordCompletion(at(1, 7, 5))
        // A second completion on day 1 adds nothing, and day 2 brings the count to two.
        recordCompletion(at(1, 9))
        recordCompletion(at(2, 7, 5))
        current().let {
            assertEquals(2, it.streak.count)
            assertEquals(setOf(day(1), day(2)), it.completedDays)
        }
        // While disarmed, evaluating four days later clears the anchor but leaves the count at 2.
        setEnabled(false, at(2, 8))
        evaluateStreak(at(6, 8))
        assertEquals(StreakPolicy.NONE, current().streak.armedFromDay)
        assertEquals(2, current().streak.count)
        // Re-armed after 07:00: the first day to walk is tomorrow, and it only counts once over.
        setEnabled(true, at(6, 8))
        // At 23:00 on day 7 that day is still open, so the count stays 2. By 06:00 on day 8, day 7
        // has passed with no completion: the count drops to 0 and the best stays 2.
        evaluateStreak(at(7, 23))
        assertEquals(2, current().streak.count)
        evaluateStreak(at(8, 6))
        current().let {
            assertEquals(day(7), it.streak.armedFromDay)
            assertEquals(0, it.streak.count)
            assertEquals(2, it.bestStreak)
        }
    }

    @Test fun legacyStreakIsFoldedIntoTheLogOnce() = store { ds ->
        val log = stringPreferencesKey("streak_completed_days")
        ds.edit {
            // Legacy keys describe a three-day streak ending yesterday, and the log holds only day
            // -10.
            it[booleanPreferencesKey("enabled")] = true
            it[intPreferencesKey("streak_count")] = 3
            it[longPreferencesKey("streak_last_completed_day")] = day(-1)
            it[log] = "${day(-10)}"
        }
        val expected = setOf(day(-10), day(-3), day(-2), day(-1))
        // Reading fills in streak_count days ending at the legacy last day and adds them to the
        // log's days.
        assertEquals(expected, current().completedDays)
        // An armed alarm without an anchor gets its next trigger's day.
        evaluateStreak(at(0, 8))
        val prefs = ds.data.first()
        // Evaluating writes the merged days back as sorted, comma-separated epoch days and seeds
        // the best streak from the legacy count of 3.
        assertEquals(expected.sorted().joinToString(","), prefs[log])
        assertEquals(3, prefs[intPreferencesKey("streak_best")])
        assertEquals(day(1), current().streak.armedFromDay)
        // Once migrated the stored log is the truth: no second backfill.
        ds.edit { it[log] = "" }
        evaluateStreak(at(0, 9))
        assertEquals(emptySet<Long>(), current().completedDays)
    }

    @Test fun sessionIsKeptOnlyDuringARing() = store {
        val s = StepSession(10, 100L, 110L, 10)
        saveSession(s)
        // Outside a ring the save is ignored and the default session is reported.
        assertEquals(StepSession(), current().session)
        markRinging(resetSteps = true)
        saveSession(s)
        markRinging(resetSteps = false)
        // A session saved during a ring survives markRinging with resetSteps false, and the ring
        // stays accepted.
        assertEquals(s, current().session)
        assertTrue(current().ringAccepted)
        // A baseline without its last counter is not trusted.
        saveSession(StepSession(12, 100L, null, 10))
        // The first and last fields are kept; the untrusted baseline becomes null with its
        // counter.
        assertEquals(StepSession(12, null, null, 10), current().session)
        saveSession(s)
        markRinging(resetSteps = true)
        // markRinging with resetSteps true wipes the session; after clearRinging, saves are
        // ignored again.
        assertEquals(StepSession(), current().session)
        saveSession(s)
        clearRinging()
        saveSession(s)
        current().let {
            assertEquals(StepSession(), it.session)
            assertFalse(it.ringing)
        }
    }

    @Test fun savedVolumeIsKeptOnce() = store {
        markRinging(resetSteps = true)
        rememberVolume(5)
        rememberVolume(9)
        clearSavedVolumeIfIdle()
        // During a ring only the first remembered volume, 5, is kept, and the idle clear leaves
        // it.
        assertEquals(5, current().savedAlarmVolume)
        clearRinging()
        assertEquals(-1, current().savedAlarmVolume)
        rememberVolume(9)
        // While idle, rememberVolume still stores 9, and clearSavedVolumeIfIdle then removes it.
        assertEquals(9, current().savedAlarmVolume)
        clearSavedVolumeIfIdle()
        assertEquals(-1, current().savedAlarmVolume)
    }
}
