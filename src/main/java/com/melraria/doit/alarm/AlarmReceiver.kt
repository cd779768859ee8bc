package com.melraria.doit.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.melraria.doit.data.AlarmStoreProvider
import com.melraria.doit.service.AlarmService
import com.melraria.doit.service.LiveSteps

import java.time.ZonedDateTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

//
//    BroadcastReceiver for the wake-alarm clock-time. This is where AlarmManager's
//    ACTION_FIRE lands, the session is marked ringing, and the ringer is started.
//
//      onFire     — early-fire guard → onFire decision → store.markRinging
//                   → LiveSteps from session → reschedule → start ringer
//      onRestart  — restart the ringer only when local state still says ringing
//
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns; finish() in the finally block
        // must run on every path or the delivery stays pending.
        val pending = goAsync()
        val app = context.applicationContext
        scope.launch {
            try {
                when (intent.action) {
                    AlarmContract.ACTION_FIRE -> {
                        // A fire intent without this extra arrives as 0, and shouldStartRing
                        // decides what that value means.
                        val armedAt = intent.getLongExtra(AlarmContract.EXTRA_TRIGGER_AT, 0L)
                        onFire(app, armedAt)
                    }
                    AlarmContract.ACTION_RESTART -> onRestart(app)
                    else -> Log.w(TAG, "ignored ${intent.action}")
                }
            } catch (error: Throwable) {
                // Throwable is caught so any failure is logged while finish() still runs.
                Log.e(TAG, "alarm delivery failed", error)
            } finally {
                pending.finish()
            }
        }
    }

    private suspend fun onFire(context: Context, triggerAtMillis: Long) {
        val store = AlarmStoreProvider.get(context)
        val saved = store.current()
        val nowMillis = System.currentTimeMillis()
        val now = ZonedDateTime.now()
        if (!AlarmTime.shouldStartRing(
                triggerAtMillis,
                saved.hour,
                saved.minute,
                now,
                nowMillis,
            )
        ) {
            Log.w(
                TAG,
                "ignoring early fire armed=$triggerAtMillis now=$nowMillis " +
                    "saved=${saved.hour}:${saved.minute}",
            )
            // An early fire still re-arms the saved time when enabled, so the ignored delivery
            // does not leave the alarm unscheduled.
            if (saved.enabled) {
                AlarmScheduler.schedule(context, saved.hour, saved.minute)
            }
            return
        }
        val decision = AlarmSession.onFire(
            enabled = saved.enabled,
            alreadyRinging = AlarmSession.shouldResumeRing(saved.ringing, saved.ringAccepted),
        )
        // A declined fire returns before rescheduling.
        if (!decision.shouldRing) return

        store.markRinging(resetSteps = decision.resetSteps)
        // Re-read after markRinging so LiveSteps gets the steps as reset or kept by the decision.
        val state = store.current()
        LiveSteps.steps.value = state.session.steps

        // Re-arm the next clock-time BEFORE starting the ringer so a failed
        // foreground-service start can never strand the next alarm.
        AlarmScheduler.schedule(context, state.hour, state.minute)
        startWithRetry(context)
    }

    private suspend fun onRestart(context: Context) {
        val store = AlarmStoreProvider.get(context)
        val state = store.current()
        // Restart only resumes; it never marks ringing or reschedules the clock-time.
        if (!AlarmSession.shouldResumeRing(state.ringing, state.ringAccepted)) return
        LiveSteps.steps.value = state.session.steps
        startWithRetry(context)
    }

    private fun startWithRetry(context: Context) {
        // Keep the next watchdog ahead of a blocked start attempt.
        AlarmScheduler.scheduleWatchdog(context, System.currentTimeMillis() + AlarmSession.START_RETRY_MS)
        // runCatching keeps a refused start from reaching the catch in onReceive; the watchdog
        // scheduled 30 s ahead is the retry.
        runCatching { AlarmService.start(context) }
            .onFailure { error ->
                // A denied start must not lose the alarm; the watchdog above is armed.
                Log.e(TAG, "ringer start failed; retry armed", error)
            }
    }

    companion object {
        private const val TAG = "DoIt"

        // One worker for the receiver family; SupervisorJob prevents one failed
        // broadcast from cancelling later Android delivery work in this process.
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
