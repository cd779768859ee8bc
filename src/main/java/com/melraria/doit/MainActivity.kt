package com.melraria.doit

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateFormat
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.melraria.doit.alarm.AlarmScheduler
import com.melraria.doit.alarm.AlarmSession
import com.melraria.doit.alarm.AlarmTime
import com.melraria.doit.alarm.ScheduleResult
import com.melraria.doit.alarm.ToggleLock
import com.melraria.doit.data.AlarmState
import com.melraria.doit.data.AlarmStore
import com.melraria.doit.data.AlarmStoreProvider
import com.melraria.doit.service.AlarmRinger
import com.melraria.doit.service.AlarmService
import com.melraria.doit.service.LiveSteps
import com.melraria.doit.service.PracticeSession
import com.melraria.doit.setup.DemoGate
import com.melraria.doit.setup.ManualGates
import com.melraria.doit.setup.SetupTap
import com.melraria.doit.ui.ForceUpdateScreen
import com.melraria.doit.ui.HomeScreen
import com.melraria.doit.ui.theme.DoItLoading
import com.melraria.doit.ui.theme.DoItTheme
import com.melraria.doit.update.UpdateGate
import com.melraria.doit.update.UpdateService
import com.melraria.doit.update.UpdateStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.ZonedDateTime

/**
 * The home screen: setting and disabling the alarm, the permission prompts and the
 * forced-update gate.
 */
class MainActivity : ComponentActivity() {

    private val store: AlarmStore by lazy { AlarmStoreProvider.get(this) }

    /**
     * Serialises enable and disable together, so a double tap cannot run two
     * toggles at once.
     */
    private val toggles = ToggleLock()

    /**
     * Gates already launched during the current chain, so each one is asked at most
     * once per run.
     */
    private val attempted = mutableSetOf<Gate>()

    /**
     * The runtime gates we have already asked Android to grant. Once asked, a
     * missing rationale means the system prompt will not show again, so the app
     * settings page is opened instead.
     */
    private val askedRuntime = mutableSetOf<Gate>()

    /**
     * What the user was being asked for, so a return from a prompt or a Settings
     * page can be routed.
     */
    private var mode = PromptMode.IDLE

    /**
     * Compose state, so the home screen redraws when a manual gate is opened.
     */
    private var openedManualGates by mutableStateOf<Set<Gate>>(emptySet())

    /**
     * Placeholder values only: onCreate replaces them with a real snapshot before setContent, so
     * they are never drawn.
     */
    private var permissions by mutableStateOf(
        PermissionSnapshot(true, true, true, true, true, true, true, false, true, true, true)
    )
    private var is24Hour by mutableStateOf(true)
    private var busy by mutableStateOf(false)
    private var scheduleError by mutableStateOf<String?>(null)

    /**
     * Both launchers are registered as fields, since registration has to happen before the
     * activity starts; both route to onPromptReturned.
     */
    private val requestPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { onPromptReturned() }

    private val requestSettings = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onPromptReturned() }

    /** Battery prompts opened so far; picks which battery page is tried. */
    private var batteryAttempts = 0

    /**
     * A schedule request the exact-alarm gate rejected, held so that the return from
     * the system page can try it again.
     */
    private var pendingArm: Pair<Int, Int>? = null

    /** The post-return recheck. One job, so a fast second return cannot stack two. */
    private var recheckJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
            SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        is24Hour = DateFormat.is24HourFormat(this)
        permissions = Permissions.snapshot(this)
        DemoGate.load(this)
        openedManualGates = Gate.entries.filterTo(mutableSetOf()) {
            it.isManual && ManualGates.opened(this, it)
        }

        setContent {
            val alarm by store.state.collectAsStateWithLifecycle(AlarmState())
            val live by LiveSteps.steps.collectAsStateWithLifecycle()
            val blocked by UpdateGate.required.collectAsStateWithLifecycle()
            val updateMessage by UpdateStatus.message.collectAsStateWithLifecycle()
            val updateBusy by UpdateStatus.busy.collectAsStateWithLifecycle()
            val demoAnswer by DemoGate.done.collectAsStateWithLifecycle()

            // While an update is required, Back is consumed and the activity stays open.
            BackHandler(blocked != null) { /* the update screen is not leavable */ }

            DoItTheme(true) {
                val answer = demoAnswer
                // Shows the loading screen until the store has loaded and DemoGate has an answer;
                // null means no answer yet.
                if (!alarm.loaded || answer == null) {
                    DoItLoading()
                } else {
                    // Remembered so that each recomposition passes HomeScreen the same function
                    // objects.
                    val onSetAction = remember { ::onSet }
                    val startDemoAction = remember { ::startDemo }
                    val finishSetupAction = remember { ::startChain }
                    val fixAction = remember { ::fix }
                    val confirmAction = remember { ::confirmManualGate }
                    val updateAction = remember { ::startForcedUpdate }

                    Box(Modifier.fillMaxSize()) {
                        HomeScreen(
                            state = alarm,
                            liveSteps = live,
                            permissions = permissions,
                            is24Hour = is24Hour,
                            busy = busy,
                            scheduleError = scheduleError,
                            onSet = onSetAction,
                            onDisable = ::onDisable,
                            onOpenCounter = { startActivity(Intent(this@MainActivity, RingingActivity::class.java)) },
                            onStartDemo = startDemoAction,
                            onFinishSetup = finishSetupAction,
                            blockIntro = blocked != null,
                            onAllowGate = fixAction,
                            onDoneGate = confirmAction,
                            openedManualGates = openedManualGates,
                            needActivity = Permissions.stepSensorsNeedPermission(this@MainActivity),
                            demoDone = answer,
                            onSkipDemo = { DemoGate.markDone(this@MainActivity) },
                        )
                        // Drawn after HomeScreen in the same Box, so it covers it.
                        if (blocked != null) {
                            ForceUpdateScreen(
                                busy = updateBusy,
                                detail = updateMessage,
                                onUpdate = updateAction,
                                version = blocked?.versionName ?: "",
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        permissions = Permissions.snapshot(this)
        DemoGate.load(this)
        UpdateGate.refresh(this)
        // Each of these launches its own coroutine and reads the store itself.
        dropStaleRing()
        rearmIfEnabled()
        lifecycleScope.launch {
            store.evaluateStreak()
        }
    }

    override fun onResume() {
        super.onResume()
        // The system's 12/24-hour format may have changed while the app was away.
        is24Hour = DateFormat.is24HourFormat(this)
        permissions = Permissions.snapshot(this)

        scheduleRechecks()
        restoreVolumeIfIdle()
        UpdateGate.refresh(this)

        // Retry a schedule the exact-alarm gate refused, once the gate is open.
        val pending = pendingArm
        // onSet keeps pendingArm only on NeedsExactAlarm; if the toggle lock is busy the tap is
        // dropped and pendingArm waits for the next resume.
        if (pending != null && AlarmScheduler.canUseExact(this)) {
            onSet(pending.first, pending.second)
        }
    }

    /**
     * Focus can come back without onResume, for example when the notification shade closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            permissions = Permissions.snapshot(this)
            scheduleRechecks()
        }
    }

    /**
     * Re-reads the permissions a few times after a return, since a grant can land
     * shortly after the screen is back. Stops once nothing blocking is missing.
     */
    private fun scheduleRechecks() {
        // Only one recheck loop runs at a time; a newer return restarts the sequence from its
        // first delay.
        recheckJob?.cancel()
        recheckJob = lifecycleScope.launch {
            // Each delay counts from the previous check, so the checks fall at about 0.3 s, 1.3 s,
            // 3.8 s and 8.8 s after the call.
            for (wait in RECHECK_DELAYS_MS) {
                delay(wait)
                val fresh = Permissions.snapshot(this@MainActivity)
                permissions = fresh

                // Stops early once nothing blocking is missing.
                val done = fresh
                    .blockingMissing(Permissions.stepSensorsNeedPermission(this@MainActivity))
                    .isEmpty()
                if (done) return@launch
            }
        }
    }

    /**
     * Starts the practice ring. State is read now, not taken from the rendered
     * screen.
     */
    private fun startDemo() {
        lifecycleScope.launch {
            val current = store.current()
            when {
                // Ringing already -- show the live alarm instead
                current.ringing ->
                    startActivity(Intent(this@MainActivity, RingingActivity::class.java))
                // Without notifications there is nothing to ring through, so ask first
                !Permissions.notificationsGranted(this@MainActivity) -> startChain()
                // A practice session is already running; just show it
                PracticeSession.active.value ->
                    startActivity(Intent(this@MainActivity, RingingActivity::class.java))
                else -> {
                    AlarmService.startPractice(this@MainActivity)
                    startActivity(Intent(this@MainActivity, RingingActivity::class.java))
                }
            }
        }
    }

    /**
     * The forced update screen's button. Asks for the install permission first when
     * the app may not install packages yet.
     */
    private fun startForcedUpdate() {
        val required = UpdateGate.required.value ?: return
        // A press while an update is already running is ignored.
        if (UpdateStatus.busy.value) return

        // Every attempt starts from a clean message
        UpdateStatus.clear()

        // Nothing resumes the update after this page; once installs are allowed the user presses
        // the button again.
        if (!packageManager.canRequestPackageInstalls()) {
            UpdateStatus.post(getString(R.string.update_allow_installs))
            startActivity(Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName"),
            ))
            return
        }
        UpdateService.start(this, required)
    }

    /**
     * Walks through every missing non-manual gate, one prompt at a time. A no-op
     * while a chain is already running.
     */
    private fun startChain() {
        if (mode == PromptMode.CHAIN) return
        mode = PromptMode.CHAIN
        attempted.clear()
        advanceChain()
    }

    private fun advanceChain() {
        // fix() switches the mode to SINGLE, which ends a running chain here.
        if (mode != PromptMode.CHAIN) return

        // Manual gates are never part of the chain
        val next = Gate.entries.firstOrNull { gate ->
            !gate.isManual && gate !in attempted && !Permissions.isGranted(this, gate)
        }

        if (next == null) {
            mode = PromptMode.IDLE
            permissions = Permissions.snapshot(this)
            // Bring a pending ring back once the grants are in
            pokeIfRinging()
            return
        }

        // Marked before launching, because openSettings calls back synchronously when no page
        // exists; without the mark that callback would pick this same gate again and recurse
        // without end.
        attempted += next
        launch(next)
    }

    /**
     * Opens the fix for one gate. This is what every red dot on the home screen is
     * a button for.
     */
    internal fun fix(gate: Gate) {
        // Re-read before deciding: the grant may have landed since the screen was drawn.
        permissions = Permissions.snapshot(this)
        // When decide reports DONE nothing is opened, and a running chain is ended as well.
        if (SetupTap.decide(permissions.granted(gate)) == SetupTap.Action.DONE) {
            if (mode == PromptMode.CHAIN) mode = PromptMode.IDLE
            return
        }

        mode = PromptMode.SINGLE

        // Once a runtime prompt has been refused for good, Android stops showing it,
        // so the app settings page is the remaining way.
        val runtime = when (gate) {
            // Counts as a runtime prompt only on Android 13 and later while not yet granted;
            // otherwise the settings pages are used.
            Gate.NOTIFICATIONS -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !grantedRuntime(Manifest.permission.POST_NOTIFICATIONS)
            ) Manifest.permission.POST_NOTIFICATIONS else null
            Gate.ACTIVITY -> Manifest.permission.ACTIVITY_RECOGNITION
            else -> null
        }
        // The rationale is also false before the very first request, so askedRuntime is what tells
        // "never asked" from "refused for good". It lives only as long as this activity instance.
        if (runtime != null && gate in askedRuntime &&
            !shouldShowRequestPermissionRationale(runtime)
        ) {
            openSettings(Permissions.appSettingsIntent(this))
            return
        }
        launch(gate)
    }

    private fun grantedRuntime(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun launch(gate: Gate) {
        when (gate) {
            Gate.NOTIFICATIONS -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    !grantedRuntime(Manifest.permission.POST_NOTIFICATIONS)
                ) {
                    askedRuntime += gate
                    requestPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    // No runtime prompt to show, so go to the notification settings,
                    // falling back to the app page.
                    openSettings(
                        Permissions.notificationSettingsIntent(this),
                        Permissions.appSettingsIntent(this),
                    )
                }
            }
            Gate.ACTIVITY -> {
                askedRuntime += gate
                requestPermission.launch(Manifest.permission.ACTIVITY_RECOGNITION)
            }
            Gate.EXACT -> openSettings(Permissions.exactIntent(this))
            Gate.FULL_SCREEN -> openSettings(Permissions.fullScreenIntent(this))
            Gate.BATTERY -> {
                // batteryRoute picks the page from how many battery prompts were opened before
                // this one.
                when (SetupTap.batteryRoute(batteryAttempts)) {
                    SetupTap.BatteryRoute.REQUEST ->
                        openSettings(
                            Permissions.batteryIntent(this),
                            Permissions.batterySettingsIntent(),
                        )
                    SetupTap.BatteryRoute.SETTINGS ->
                        openSettings(
                            Permissions.batterySettingsIntent(),
                            Permissions.appSettingsIntent(this),
                        )
                }
                // Counted after every battery page, whichever route was taken. The count is not
                // saved, so a new activity instance starts again at zero.
                batteryAttempts++
            }
            Gate.OVERLAY ->
                openSettings(Permissions.overlayIntent(this), Permissions.appSettingsIntent(this))

            Gate.MIUI_AUTOSTART -> openManualGate(
                gate,
                Permissions.miuiAutostartIntent(),
                Permissions.appSettingsIntent(this),
            )

            // The explicit editor first, then the same intent without its component so
            // any handler can answer, then the app page.
            Gate.MIUI_LOCK_SCREEN -> openManualGate(
                gate,
                Permissions.miuiPermissionEditorIntent(this),
                Permissions.miuiPermissionEditorIntent(this).apply { component = null },
                Permissions.appSettingsIntent(this),
            )
            Gate.MIUI_BACKGROUND_POPUP -> openManualGate(
                gate,
                Permissions.miuiPermissionEditorIntent(this),
                Permissions.miuiPermissionEditorIntent(this).apply { component = null },
                Permissions.appSettingsIntent(this),
            )

            Gate.ADMIN -> {
                // No fallback here: when the page is missing, openSettings logs and settles the
                // prompt state itself.
                openSettings(Permissions.adminIntent(this))
            }
        }
    }

    /**
     * The gate is recorded as opened before the page is launched, both in ManualGates and in the
     * state the home screen reads.
     */
    private fun openManualGate(gate: Gate, intent: Intent, vararg fallbacks: Intent) {
        ManualGates.markOpened(this, gate)
        openedManualGates = openedManualGates + gate
        openSettings(intent, *fallbacks)
    }

    private fun confirmManualGate(gate: Gate) {
        // Only manual gates can be confirmed by the user; any other gate is ignored.
        if (!gate.isManual) return
        ManualGates.confirm(this, gate)
        permissions = Permissions.snapshot(this)
    }

    /**
     * Opens the first of the given settings pages that exists on this device.
     */
    private fun openSettings(intent: Intent, vararg fallbacks: Intent) {
        // A page counts as missing when launching it throws ActivityNotFoundException or
        // SecurityException.
        if (tryOpenSettings(intent)) return
        for (fallback in fallbacks) {
            if (tryOpenSettings(fallback)) return
        }
        Log.w(TAG, "settings activity missing")

        // No page opened, so no result will come back; settle the prompt state here.
        onPromptReturned()
    }

    private fun tryOpenSettings(intent: Intent): Boolean = try {
        requestSettings.launch(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }

    /**
     * Called when a prompt or Settings page returns: continues the chain or ends a
     * single fix.
     */
    private fun onPromptReturned() {
        permissions = Permissions.snapshot(this)
        when (mode) {
            PromptMode.CHAIN -> advanceChain()
            PromptMode.SINGLE -> {
                mode = PromptMode.IDLE
                pokeIfRinging()
            }
            PromptMode.IDLE -> Unit
        }
        // Rechecks run after every return, whatever the mode.
        scheduleRechecks()
    }

    private fun onSet(hour: Int, minute: Int) {
        // A tap while another enable or disable is running is dropped, not queued.
        if (!toggles.tryEnter()) return
        busy = true
        lifecycleScope.launch {
            try {
                // Read before any write, so rollback and the checks below see the state from
                // before this save.
                val previous = store.current()
                // Without exact alarms nothing is scheduled. A disabled alarm still stores the new
                // time, still disabled, so the picked time is kept; an enabled one keeps its
                // stored schedule.
                if (!AlarmScheduler.canUseExact(this@MainActivity)) {
                    // Held so that the return from the exact-alarm page arms it.
                    pendingArm = hour to minute
                    if (!previous.enabled) store.setSchedule(false, hour, minute)
                    scheduleError = getString(R.string.error_exact)
                    openSettings(Permissions.exactIntent(this@MainActivity))
                    return@launch
                }

                // Stored before scheduling; the failure branches undo this through rollback.
                store.setSchedule(true, hour, minute)
                when (val result = AlarmScheduler.schedule(this@MainActivity, hour, minute)) {
                    ScheduleResult.Ok -> {
                        pendingArm = null
                        scheduleError = null
                        // The watchdog is cancelled only when saveCancelsWatchdog allows it, and
                        // the ring flag is cleared only when saveClearsStaleRing allows it as
                        // well.
                        if (AlarmSession.saveCancelsWatchdog(previous.ringing, previous.ringAccepted)) {
                            if (AlarmSession.saveClearsStaleRing(previous.ringing, previous.ringAccepted)) {
                                store.clearRinging()
                            }
                            AlarmScheduler.cancelWatchdog(this@MainActivity)
                        }
                    }
                    // Rollback restores the old schedule, then a previously disabled alarm keeps
                    // the newly picked time, still disabled, as in the branch above.
                    ScheduleResult.NeedsExactAlarm -> {
                        pendingArm = hour to minute
                        rollback(previous)
                        if (!previous.enabled) store.setSchedule(false, hour, minute)
                        scheduleError = getString(R.string.error_exact)
                        openSettings(Permissions.exactIntent(this@MainActivity))
                    }
                    is ScheduleResult.Failed -> {
                        Log.e(TAG, result.reason)
                        // Cleared so onResume does not retry a schedule that failed for another
                        // reason.
                        pendingArm = null
                        rollback(previous)
                        scheduleError = getString(R.string.error_generic)
                    }
                }
            } finally {
                // Runs on every path, including the early return and exceptions, so the lock is
                // never left held.
                toggles.exit()
                busy = false
            }
        }
    }

    private fun onDisable() {
        if (!toggles.tryEnter()) return
        busy = true
        lifecycleScope.launch {
            try {
                val current = store.current()
                // When the alarm may not be turned off from here nothing changes, and the lock is
                // still released.
                if (AlarmSession.canTurnOffFromHome(current.ringing)) {
                    // A time held for the exact-alarm page must not arm what the user turned off.
                    pendingArm = null
                    store.setEnabled(false)
                    AlarmScheduler.cancel(this@MainActivity)
                    scheduleError = null
                }
            } finally {
                toggles.exit()
                busy = false
            }
        }
    }

    /** Restores the stored schedule and the system alarm to [previous]. */
    private suspend fun rollback(previous: AlarmState) {
        // The result of rescheduling is not checked here.
        store.setSchedule(previous.enabled, previous.hour, previous.minute)
        if (previous.enabled) {
            AlarmScheduler.schedule(this, previous.hour, previous.minute)
        } else {
            AlarmScheduler.cancel(this)
        }
    }

    private fun dropStaleRing() {
        lifecycleScope.launch {
            val current = store.current()
            // Only a ring that saveClearsStaleRing calls stale is dropped.
            if (!AlarmSession.saveClearsStaleRing(current.ringing, current.ringAccepted)) {
                return@launch
            }

            store.clearRinging()
            AlarmScheduler.cancelWatchdog(this@MainActivity)
            // Arm the next occurrence again once the stale ring is gone
            if (current.enabled) AlarmScheduler.schedule(this@MainActivity, current.hour, current.minute)
        }
    }

    private fun rearmIfEnabled() {
        lifecycleScope.launch {
            val current = store.current()
            // AlarmTime.isDue is given the current time, so the decision follows the wall clock at
            // the moment the app opens.
            if (!AlarmSession.rearmOnOpen(
                    current.enabled,
                    current.ringing,
                    AlarmTime.isDue(current.hour, current.minute, ZonedDateTime.now()),
                )
            ) return@launch
            // Runs even when the schedule is unchanged, to refresh the system alarm.
            val result = AlarmScheduler.schedule(this@MainActivity, current.hour, current.minute)
            Log.i(TAG, "re-armed on open: $result")
        }
    }

    /**
     * Restarts the alarm service when a ring is still pending after a prompt.
     */
    private fun pokeIfRinging() {
        lifecycleScope.launch {
            val current = store.current()
            // The service is started only when shouldResumeRing says the ring is still pending.
            if (!AlarmSession.shouldResumeRing(current.ringing, current.ringAccepted)) return@launch
            AlarmService.start(this@MainActivity)
        }
    }

    /**
     * Hands the user their alarm volume back once no alarm is ringing.
     */
    private fun restoreVolumeIfIdle() {
        lifecycleScope.launch {
            val current = store.current()
            // A negative savedAlarmVolume is treated as nothing saved.
            if (!current.ringing && current.savedAlarmVolume >= 0) {
                AlarmRinger(this@MainActivity).restoreAlarmVolume(current.savedAlarmVolume)
                // Only once the volume is actually back.
                store.clearSavedVolumeIfIdle()
            }
        }
    }

    private enum class PromptMode { IDLE, CHAIN, SINGLE }

    companion object {
        private const val TAG = "DoIt"

        /** Delays between permission rechecks after returning to the screen. */
        private val RECHECK_DELAYS_MS = longArrayOf(300, 1_000, 2_500, 5_000)
    }
}
