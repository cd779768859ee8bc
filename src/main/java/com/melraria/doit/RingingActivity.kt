/*
 * Shows the alarm's ringing screen over the lock screen, wakes and brightens the display, and
 * closes itself once the stored alarm state reports that ringing has ended. Compose collects the
 * alarm store, live step and motion counters, debug lines and the practice flag as lifecycle-aware
 * state, then passes a derived step count to RingingScreen. Step-permission status lives in two
 * observable flags, refreshed in onCreate, onResume and the permission callback. allowSteps uses
 * the earlier denial to choose between the system prompt and the app settings screen.
 */
package com.melraria.doit

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melraria.doit.alarm.AlarmContract
import com.melraria.doit.alarm.AlarmSession
import com.melraria.doit.alarm.DismissResistance
import com.melraria.doit.data.AlarmState
import com.melraria.doit.data.AlarmStoreProvider
import com.melraria.doit.service.AlarmService
import com.melraria.doit.service.LiveMotion
import com.melraria.doit.service.LiveSteps
import com.melraria.doit.service.PracticeSession
import com.melraria.doit.service.StepDebug
import com.melraria.doit.ui.RingingScreen
import com.melraria.doit.ui.theme.DoItTheme
import kotlinx.coroutines.delay

/**
 * Full-screen ringing screen, shown above the lock screen.
 */
class RingingActivity : ComponentActivity() {

    /**
     * Resolved on first use, which is inside setContent, after the activity is attached to its
     * context.
     */
    private val store by lazy { AlarmStoreProvider.get(this) }
    /**
     * Only the permission callback sets this. Once true, allowSteps stops prompting and opens app
     * settings instead; a later grant resets it.
     */
    private var stepsDenied by mutableStateOf(false)
    /**
     * Held as Compose state so RingingScreen recomposes when permission changes, including after a
     * return from settings.
     */
    private var stepsAllowed by mutableStateOf(false)
    /**
     * Checked once and cached for the activity's lifetime.
     */
    private val hardwarePresent by lazy { Permissions.hasStepHardware(this) }

    /**
     * Declared as a field so registration happens during construction; the Activity Result API
     * requires registering before the activity reaches STARTED.
     */
    private val requestSteps =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            // After a denial the next request goes to the app settings instead;
            // the service only starts once the permission is held.
            stepsDenied = !granted
            stepsAllowed = granted
            if (granted) AlarmService.start(this)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Steps count as allowed when granted or when no permission is needed.
        stepsAllowed =
            Permissions.activityGranted(this) || !Permissions.stepSensorsNeedPermission(this)

        // Transparent dark-style system bars, drawn edge-to-edge.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )

        // Back is always consumed; it only closes the screen once
        // DismissResistance allows it.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (DismissResistance.backStopsAlarm()) finish()
                }
            },
        )

        setContent {
            val state by store.state.collectAsStateWithLifecycle(initialValue = AlarmState())
            val live by LiveSteps.steps.collectAsStateWithLifecycle()
            val moving by LiveMotion.moving.collectAsStateWithLifecycle()
            val debugLines by StepDebug.lines.collectAsStateWithLifecycle()
            val practiceActive by PracticeSession.active.collectAsStateWithLifecycle()
            // A real ringing alarm overrides practice, so practice mode applies only while nothing
            // is ringing.
            val practiceMode = practiceActive && !state.ringing

            // Close shortly after the alarm has stopped ringing, unless a
            // practice run is on screen.
            LaunchedEffect(state.loaded, state.ringing, practiceActive) {
                // The effect restarts whenever any key changes. If ringing resumes or practice
                // starts during the 700 ms wait, the coroutine is cancelled and finish is skipped.
                if (state.loaded && !state.ringing && !practiceActive) {
                    delay(700)
                    finish()
                }
            }

            DoItTheme {
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .windowInsetsPadding(WindowInsets.safeDrawing),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Practice shows the live counter directly; otherwise
                    // AlarmSession derives the shown count from the saved and
                    // live step counts.
                    val steps =
                        if (practiceMode) {
                            // Clamped so a negative live count shows 0 and a count past STEP_GOAL
                            // shows STEP_GOAL.
                            live.coerceIn(0, AlarmContract.STEP_GOAL)
                        } else {
                            AlarmSession.displayedSteps(state.session.steps, live)
                        }
                    // The no-sensor stop does not finish the activity itself; the screen closes
                    // only through the LaunchedEffect above, once the store stops reporting
                    // ringing.
                    RingingScreen(
                        steps = steps,
                        moving = moving,
                        hardwarePresent = hardwarePresent,
                        stepsAllowed = stepsAllowed,
                        onAllowSteps = ::allowSteps,
                        onStopNoSensor = { AlarmService.requestStop(this@RingingActivity) },
                        debugLines = debugLines,
                        practice = practiceMode,
                    )
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the lock-screen, screen-on and brightness settings are reapplied
        // whenever the activity becomes visible again.
        wakeScreen()
    }

    override fun onResume() {
        super.onResume()
        // Catches returning from the system settings screen.
        stepsAllowed =
            Permissions.activityGranted(this) || !Permissions.stepSensorsNeedPermission(this)
    }

    // Keep the latest launch intent as the activity's intent.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, getIntent would keep returning the first launch intent.
        setIntent(intent)
    }

    private fun allowSteps() {
        // ACTIVITY_RECOGNITION is a runtime permission only from Android 10 (Q). Below that, or
        // after a denial, the user is sent to the app settings screen.
        if (!stepsDenied && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestSteps.launch(Manifest.permission.ACTIVITY_RECOGNITION)
        } else {
            startActivity(Permissions.appSettingsIntent(this))
        }
    }

    private fun wakeScreen() {
        // From API 27 these activity methods replace the deprecated window flags used in the else
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // Applies on every version: the screen stays on and runs at full brightness while this
        // window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.attributes =
            window.attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL }
    }
}
