package com.melraria.doit.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.melraria.doit.data.AlarmStoreProvider
import com.melraria.doit.service.AlarmService
import com.melraria.doit.service.LiveSteps
import com.melraria.doit.step.StepSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Re-arms exact alarms after a reboot, time/timezone change, the app being
 * updated, or exact-alarm access being granted, and persists an active ring
 * when the phone shuts down.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (ShutdownPolicy.isShutdown(intent.action)) {
            // goAsync keeps the broadcast open past onReceive; finish in the finally always runs,
            // even when the flush throws.
            val pending = goAsync()
            val app = context.applicationContext
            try {
                // The flush is synchronous so the live session is stored before
                // the broadcast ends.
                runBlocking(Dispatchers.IO) {
                    AlarmService.persistActiveRing(app)
                }
            } catch (t: Throwable) {
                // A store failure must not crash the broadcast.
                Log.e(TAG, "shutdown flush failed", t)
            } finally {
                pending.finish()
            }
            // ACTION_SHUTDOWN is not in the boot set, so without this return it would fall through
            // only to be rejected there.
            return
        }

        if (!BootSignals.handles(intent.action)) return

        // finish is called only from the coroutine's finally, so the broadcast stays pending until
        // every path ends, early return and failures included.
        val pending = goAsync()
        val app = context.applicationContext
        scope.launch {
            try {
                // Null means the store could not be read; existing alarms are
                // then left as they are.
                val store = AlarmStoreProvider.get(app)
                var settings = store.readTrusted()

                if (settings == null) {
                    Log.w(TAG, "store unreadable after ${intent.action}; leaving alarms alone")
                    // return@launch still runs the finally below, so the pending broadcast is
                    // finished.
                    return@launch
                }

                // A ring that was never accepted as due is dropped together with
                // its watchdog and step session.
                if (AlarmSession.saveClearsStaleRing(settings.ringing, settings.ringAccepted)) {
                    Log.w(TAG, "dropping a ring that was never accepted as due")
                    // The stored ring is cleared first, then the local copy is rebuilt so the plan
                    // below sees no ring and no steps.
                    store.clearRinging()
                    AlarmScheduler.cancelWatchdog(app)
                    settings = settings.copy(ringing = false, ringAccepted = false, session = StepSession())
                }

                // A ring survives only if it should resume; its step count is clamped at zero.
                val kept = ShutdownPolicy.retain(
                    AlarmSession.shouldResumeRing(settings.ringing, settings.ringAccepted),
                    settings.session.steps,
                )
                // The daily alarm and the ring are independent: a ring can be restored while the
                // daily alarm is cancelled.
                val plan = BootSignals.plan(settings.enabled, kept.ringing)
                if (plan.rescheduleDaily) {
                    // Daily alarm: re-add the exact alarm for the next occurrence.
                    val result = AlarmScheduler.schedule(app, settings.hour, settings.minute)
                    Log.i(TAG, "reschedule after ${intent.action}: $result")
                }
                if (plan.cancelDaily) {
                    // Disabled: make sure no stale exact alarm lingers.
                    AlarmScheduler.cancel(app)
                }
                if (plan.restartRing) {
                    // Mid-ring rebuild: seed the live count with the kept steps
                    // and re-arm the ring's return.
                    LiveSteps.steps.value = kept.steps
                    AlarmScheduler.scheduleRingReturn(app)
                }
            } catch (t: Throwable) {
                // Any throwable is only logged, so a failed reschedule never crashes the receiver.
                Log.e(TAG, "reschedule failed", t)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        private const val TAG = "DoIt"

        // A scope that outlives a single broadcast, so the coroutine is not
        // cancelled before its first suspension point.
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
