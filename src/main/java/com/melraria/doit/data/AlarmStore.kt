package com.melraria.doit.data

import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey as booleanKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey as intKey
import androidx.datastore.preferences.core.longPreferencesKey as longKey
import androidx.datastore.preferences.core.stringPreferencesKey as stringKey
import com.melraria.doit.alarm.AlarmTime
import com.melraria.doit.step.StepSession
import com.melraria.doit.streak.Streak
import com.melraria.doit.streak.StreakLog
import com.melraria.doit.streak.StreakPolicy
import java.time.ZonedDateTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * All alarm state in one Preferences DataStore: schedule, the active ring, the step session, step-sensor
 * baseline, hardware-volume bookkeeping, onboarding flag, and the streak.
 *
 * A read failure in the UI flow surfaces as a loaded default state instead of crashing; [readTrusted]
 * reports a failed read as null so its callers can tell it apart from "no alarm".
 */
class AlarmStore(private val dataStore: DataStore<Preferences>) {

    /**
     * The current state, consumed by the UI. Read failures are logged and replaced by a default state
     * with `loaded = true`, so the app still opens.
     */
    val state: Flow<AlarmState> = dataStore.data
        .map { toState(it) }
        .catch { e ->
            Log.e(TAG, "alarm store read failed", e)
            // Emitting a state with loaded = true is what lets current() return after a read
            // failure; a default AlarmState without it would leave current() waiting, since the
            // flow ends after the catch.
            emit(AlarmState(loaded = true))
        }

    /**
     * One-shot read of the current state. Suspends until the store reports a loaded value. Never null.
     */
    suspend fun current(): AlarmState = state.first { it.loaded }

    /**
     * One-shot read straight from the store, without the UI flow's fallback. A failed read is logged
     * and returns null instead of a default state, so callers can choose their own safe behaviour.
     */
    suspend fun readTrusted(): AlarmState? =
        try {
            toState(dataStore.data.first())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.e(TAG, "alarm store unreadable", e)
            null
        }

    /**
     * Saves the schedule as one preference edit, coupling alarm arm/disarm transitions to the
     * streak-validity rules:
     * - ARM: [StreakPolicy.onArmed], anchored at the day of the next trigger.
     * - DISARM: [StreakPolicy.onDisarmed].
     *
     * [now] is injectable so callers can supply the clock.
     */
    suspend fun setSchedule(enabled: Boolean, hour: Int, minute: Int, now: ZonedDateTime = ZonedDateTime.now()) {
        // ensureLog runs first in every streak edit so toState below folds the completed-days log
        // from migrated data.
        dataStore.edit { prefs ->
            ensureLog(prefs)
            // Read before any write in this edit, so StreakPolicy sees the previous enabled flag
            // and streak, not the values being saved.
            val before = toState(prefs)
            // Clamped before computing the next trigger, so the streak anchor and the stored time
            // always describe the same alarm.
            val h = hour.coerceIn(0, 23)
            val m = minute.coerceIn(0, 59)
            val today = StreakPolicy.localDay(now)
            val streak = if (enabled) {
                // Anchored at the day of the next trigger, not today: arming at 22:00 for 07:00
                // anchors the streak to tomorrow.
                val firstDay = StreakPolicy.localDay(AlarmTime.nextTrigger(h, m, now))
                StreakPolicy.onArmed(before.streak, before.enabled, today, firstDay)
            } else {
                StreakPolicy.onDisarmed(before.streak, before.enabled, today)
            }
            prefs[Keys.enabled] = enabled
            prefs[Keys.hour] = h
            prefs[Keys.minute] = m
            writeStreak(prefs, streak)
        }
    }

    /**
     * Toggles just the enabled flag (the one-tap arm/disarm), coupling streak validity exactly like
     * [setSchedule] but reading the *stored* time rather than taking new values.
     */
    suspend fun setEnabled(enabled: Boolean, now: ZonedDateTime = ZonedDateTime.now()) {
        dataStore.edit { prefs ->
            ensureLog(prefs)
            val before = toState(prefs)
            val today = StreakPolicy.localDay(now)
            val streak = if (enabled) {
                // Uses the stored hour and minute, which toState has already clamped to 0–23 and
                // 0–59.
                val firstDay = StreakPolicy.localDay(AlarmTime.nextTrigger(before.hour, before.minute, now))
                StreakPolicy.onArmed(before.streak, before.enabled, today, firstDay)
            } else {
                StreakPolicy.onDisarmed(before.streak, before.enabled, today)
            }
            prefs[Keys.enabled] = enabled
            writeStreak(prefs, streak)
        }
    }

    /** Credits one completion to the streak and adds today to the completed-days log. */
    suspend fun recordCompletion(now: ZonedDateTime = ZonedDateTime.now()) {
        dataStore.edit { prefs ->
            ensureLog(prefs)
            val before = toState(prefs)
            val today = StreakPolicy.localDay(now)
            writeStreak(prefs, StreakPolicy.onCompleted(before.streak, before.enabled, today))
            // Built from the log as read at the start of this edit, with today appended.
            prefs[Keys.streakDays] = StreakLog.encode(before.completedDays + today)
        }
    }

    /** Re-checks onboarding grace and contiguous validity on refresh. */
    suspend fun evaluateStreak(now: ZonedDateTime = ZonedDateTime.now()) {
        dataStore.edit { prefs ->
            ensureLog(prefs)
            val before = toState(prefs)
            var after = StreakPolicy.evaluate(before.streak, before.enabled, StreakPolicy.localDay(now))

            // An armed alarm without an arm anchor gets one at the day of its next trigger; an
            // already-anchored streak is unchanged.
            if (before.enabled && after.armedFromDay == StreakPolicy.NONE) {
                val firstDay = StreakPolicy.localDay(AlarmTime.nextTrigger(before.hour, before.minute, now))
                after = after.copy(armedFromDay = firstDay)
            }

            // The streak is rewritten only when evaluation or anchoring changed it; ensureLog
            // above may still have written migration fields.
            if (after != before.streak) writeStreak(prefs, after)
        }
    }

    /**
     * Marks a ring active and accepted, optionally resetting the step session fields. The saved
     * hardware volume is left alone.
     */
    suspend fun markRinging(resetSteps: Boolean) {
        dataStore.edit { prefs ->
            prefs[Keys.ringing] = true
            prefs[Keys.ringAccepted] = true
            if (resetSteps) {
                prefs[Keys.steps] = 0
                prefs[Keys.stepsAtLastCounter] = 0
                prefs[Keys.counterReady] = false
                // Together with counterReady = false, this makes toState report a null baseline
                // and lastCounter for the new ring.
                prefs.remove(Keys.baseline)
                prefs.remove(Keys.lastCounter)
            }
        }
    }

    /** Clears the saved hardware volume unless a ring is active. */
    suspend fun clearSavedVolumeIfIdle() {
        dataStore.edit { prefs ->
            if (prefs[Keys.ringing] == true) return@edit
            // -1 means "no saved volume"; rememberVolume treats any negative value as empty.
            prefs[Keys.savedVolume] = -1
        }
    }

    /** Saves the ring's step session; ignored when no ring is active. */
    suspend fun saveSession(session: StepSession) {
        dataStore.edit { prefs ->
            val latest = toState(prefs)
            // A session arriving after clearRinging is dropped, so it cannot recreate step data
            // for a finished ring.
            if (!latest.ringing) return@edit
            write(prefs, latest.copy(session = session))
        }
    }

    /**
     * Persists the original alarm volume so it can be restored later — but only once: a pending value
     * is never overwritten.
     */
    suspend fun rememberVolume(volume: Int) {
        dataStore.edit { prefs ->
            if ((prefs[Keys.savedVolume] ?: -1) < 0) {
                prefs[Keys.savedVolume] = volume
            }
        }
    }

    /**
     * Clears all ring-only records: the ringing flags, the step session and the saved volume.
     */
    suspend fun clearRinging() {
        dataStore.edit { prefs ->
            write(prefs, toState(prefs).copy(
                ringing = false, ringAccepted = false, session = StepSession(),
                savedAlarmVolume = -1,
            ))
        }
    }

    /** Records whether the one-time onboarding permission sequence has begun. */
    suspend fun setPermissionsAsked(asked: Boolean) {
        dataStore.edit { prefs -> prefs[Keys.permissionsAsked] = asked }
    }

    private fun toState(prefs: Preferences): AlarmState {
        // Baseline and lastCounter are trusted only when counter_ready is set; write() sets all
        // three together.
        val savedReady = prefs[Keys.counterReady] == true
        val streak = Streak(
            count = (prefs[Keys.streakCount] ?: 0).coerceAtLeast(0),
            lastCompletedDay = prefs[Keys.streakLastDay] ?: StreakPolicy.NONE,
            armedFromDay = prefs[Keys.streakArmedFrom] ?: StreakPolicy.NONE,
        )
        val completed = StreakLog.effective(
            StreakLog.decode(prefs[Keys.streakDays]),
            prefs[Keys.streakDaysMigrated] == true,
            streak,
        )
        return AlarmState(
            loaded = true,
            enabled = prefs[Keys.enabled] == true,
            hour = (prefs[Keys.hour] ?: 7).coerceIn(0, 23),
            minute = (prefs[Keys.minute] ?: 0).coerceIn(0, 59),
            ringing = prefs[Keys.ringing] == true,
            ringAccepted = prefs[Keys.ringAccepted] == true && prefs[Keys.ringing] == true,
            session = StepSession(
                steps = (prefs[Keys.steps] ?: 0).coerceAtLeast(0),
                baseline = if (savedReady) prefs[Keys.baseline] else null,
                lastCounter = if (savedReady) prefs[Keys.lastCounter] else null,
                stepsAtLastCounter = (prefs[Keys.stepsAtLastCounter] ?: 0).coerceAtLeast(0),
            ),
            savedAlarmVolume = prefs[Keys.savedVolume] ?: -1,
            permissionsAsked = prefs[Keys.permissionsAsked] == true,
            streak = streak,
            completedDays = completed,
            bestStreak = StreakLog.best(prefs[Keys.streakBest] ?: 0, streak.count),
        )
    }

    /**
     * Writes [state] to the preferences, including its streak via [writeStreak]. The step-counter
     * baseline is stored only when both counter values are present.
     */
    private fun write(prefs: MutablePreferences, state: AlarmState) {
        prefs[Keys.enabled] = state.enabled
        prefs[Keys.hour] = state.hour
        prefs[Keys.minute] = state.minute
        prefs[Keys.ringing] = state.ringing
        // Same rule on write: ring_accepted is never stored true without ringing.
        prefs[Keys.ringAccepted] = state.ringing && state.ringAccepted
        prefs[Keys.steps] = state.session.steps
        prefs[Keys.stepsAtLastCounter] = state.session.stepsAtLastCounter
        prefs[Keys.savedVolume] = state.savedAlarmVolume
        prefs[Keys.permissionsAsked] = state.permissionsAsked
        writeStreak(prefs, state.streak)
        val baseline = state.session.baseline
        val lastCounter = state.session.lastCounter
        if (baseline == null || lastCounter == null) {
            prefs[Keys.counterReady] = false
            prefs.remove(Keys.baseline)
            prefs.remove(Keys.lastCounter)
        } else {
            prefs[Keys.counterReady] = true
            prefs[Keys.baseline] = baseline
            prefs[Keys.lastCounter] = lastCounter
        }
    }

    /**
     * Persists the streak fields and advances `streak_best` through [StreakLog.best].
     */
    private fun writeStreak(prefs: MutablePreferences, streak: Streak) {
        prefs[Keys.streakCount] = streak.count.coerceAtLeast(0)
        prefs[Keys.streakLastDay] = streak.lastCompletedDay
        prefs[Keys.streakArmedFrom] = streak.armedFromDay
        // streak_best is recomputed from its stored value and the new count on every streak write.
        prefs[Keys.streakBest] = StreakLog.best(prefs[Keys.streakBest] ?: 0, streak.count)
    }

    /** One-time migration: writes the completed-days log and best streak, then marks it done. */
    private fun ensureLog(prefs: MutablePreferences) {
        if (prefs[Keys.streakDaysMigrated] == true) return
        // Read while streak_days_migrated is still unset, so StreakLog.effective folds using the
        // unmigrated path.
        val folded = toState(prefs)
        prefs[Keys.streakDays] = StreakLog.encode(folded.completedDays)
        prefs[Keys.streakBest] = folded.bestStreak
        // Set last, after the log and best are written, so the fold runs once per store.
        prefs[Keys.streakDaysMigrated] = true
    }

    /**
     * These strings are the persisted key names; renaming one orphans the value already stored
     * under it.
     */
    private object Keys {
        val enabled = booleanKey("enabled")
        val hour = intKey("hour")
        val minute = intKey("minute")
        val ringing = booleanKey("ringing")
        val ringAccepted = booleanKey("ring_accepted")
        val steps = intKey("steps")
        val baseline = longKey("baseline")
        val lastCounter = longKey("last_counter")
        val stepsAtLastCounter = intKey("steps_at_last_counter")
        val counterReady = booleanKey("counter_ready")
        val savedVolume = intKey("saved_volume")
        val permissionsAsked = booleanKey("permissions_asked")
        val streakCount = intKey("streak_count")
        val streakLastDay = longKey("streak_last_completed_day")
        val streakArmedFrom = longKey("streak_armed_from_day")
        val streakDays = stringKey("streak_completed_days")
        val streakDaysMigrated = booleanKey("streak_days_migrated")
        val streakBest = intKey("streak_best")
    }

    companion object {
        private const val TAG = "DoIt"
    }
}
