/*
 * The alarm app's home screen. HomeScreen shows the setup screen while a blocking permission is
 * missing, then the intro demo until it is done, and only then a scaffold whose bottom tab bar
 * switches between the streak view and the time picker. The picker holds its own hour and minute,
 * seeded from the saved state. AutoSave calls onSet for a new wheel time once it settles, while
 * taps on the switch go through SwitchPolicy. Below the wheel, a ringing banner, the schedule
 * error and a finish-setup link appear according to state.
 */
package com.melraria.doit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource

import com.melraria.doit.Gate
import com.melraria.doit.PermissionSnapshot
import com.melraria.doit.R
import com.melraria.doit.alarm.AlarmContract
import com.melraria.doit.alarm.AlarmSession
import com.melraria.doit.data.AlarmState
import com.melraria.doit.ui.theme.accentText

import java.time.ZonedDateTime

import kotlinx.coroutines.delay

/**
 * blockIntro bypasses both the setup gate and the demo gate. Because the gates return early, the
 * remembered clock, the picker values and AutoSave are only created once the home content is
 * actually shown.
 */
@Composable
fun HomeScreen(
    state: AlarmState,
    liveSteps: Int,
    permissions: PermissionSnapshot,
    is24Hour: Boolean,
    busy: Boolean,
    scheduleError: String?,
    onSet: (Int, Int) -> Unit,
    onDisable: () -> Unit,
    onOpenCounter: () -> Unit,
    onFinishSetup: () -> Unit,
    blockIntro: Boolean,
    onAllowGate: (Gate) -> Unit = {},
    onDoneGate: (Gate) -> Unit = {},
    openedManualGates: Set<Gate> = emptySet(),
    needActivity: Boolean = true,
    initialTab: Int = 0,
    demoDone: Boolean = true,
    onStartDemo: () -> Unit = {},
    onSkipDemo: () -> Unit = {},
) {
    // While a blocking permission is missing, the setup screen is all that shows.
    if (!blockIntro && permissions.blockingMissing(needActivity).isNotEmpty()) {
        SetupScreen(permissions, needActivity, onAllowGate, onDoneGate, openedManualGates)
        // Returning here skips every remember call below, so the picker is first seeded from state
        // when the gates pass.
        return
    }

    // The intro demo runs right after the gates, in place of the home content.
    if (!blockIntro && !demoDone) {
        // step equals total, so the progress shows every setup page as done.
        DemoScreen(
            total = SetupPages.total(needActivity, permissions.xiaomi),
            step = SetupPages.total(needActivity, permissions.xiaomi),
            onStart = onStartDemo,
            onSkip = onSkipDemo,
        )
        return
    }

    // The streak screen is time-based, so the clock is re-read every 15 s.
    var now by remember { mutableStateOf(ZonedDateTime.now()) }
    // Keyed on Unit, the loop starts once each time the home content enters composition and is
    // cancelled when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            delay(15_000)
            // Assigning a new instance updates the state, which recomposes readers of now such as
            // StreakScreen.
            now = ZonedDateTime.now()
        }
    }

    // The saved hour and minute seed these values only on first composition, and the values
    // survive configuration changes. Later changes to state.hour do not reset the wheel. For
    // example, if the saved time is 7:30 and the user scrolls to 8:00, the wheel keeps showing
    // 8:00 while the state still says 7:30 until onSet takes effect.
    var hour by rememberSaveable { mutableIntStateOf(state.hour) }
    var minute by rememberSaveable { mutableIntStateOf(state.minute) }
    // The label shows the wheel's time, not the saved one, so the switch names the time it would
    // arm.
    val pickedLabel = ClockFormat.time(hour, minute, is24Hour)
    val shownSteps = AlarmSession.displayedSteps(state.session.steps, liveSteps)

    // initialTab must be a valid index into Tab.entries, and it is only read on first composition.
    var tab by rememberSaveable { mutableStateOf(Tab.entries[initialTab]) }

    // A new time arms itself (see AutoSave below), so the pending attempt has
    // to live across recompositions.
    var lastAutoAttempt by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // The lambda records the attempt before calling onSet, so the next evaluation of
    // shouldAutoSave can see it. For example, after the wheel settles on 8:00, lastAutoAttempt
    // becomes (8, 0) and onSet(8, 0) runs.
    AutoSave(state.enabled, busy, hour to minute, state.hour to state.minute, lastAutoAttempt) {
        lastAutoAttempt = it
        onSet(it.first, it.second)
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = {
            TabBar(tab, state.enabled) { tab = it }
        },
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.TopCenter) {
            if (tab == Tab.STREAK) {
                StreakScreen(state = state, now = now)
            } else {
                Column(
                    Modifier
                        // Cap the picker column's width on wide screens.
                        .widthIn(max = 520.dp)
                        .fillMaxSize(),
                ) {
                    // Together with the 1.2f spacer below, this splits the leftover height in the
                    // ratio 1 : 1.2. For example, 220 dp of free space gives 100 dp above the
                    // wheel and 120 dp below it, which places the wheel slightly above centre.
                    Spacer(Modifier.weight(1f))

                    // Each wheel change updates the local hour and minute and clears
                    // lastAutoAttempt. The new picked pair is an AutoSave key, so it restarts the
                    // debounce as a fresh attempt. armed receives state.enabled.
                    WheelTimePicker(
                        hour24 = hour,
                        minute = minute,
                        is24Hour = is24Hour,
                        onTimeChange = { h, m -> hour = h; minute = m; lastAutoAttempt = null },
                        modifier = Modifier.fillMaxWidth(),
                        armed = state.enabled,
                    )

                    // Everything below the wheel scrolls; the wheel itself stays
                    // out of the scroller.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 24.dp, vertical = 0.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Spacer(Modifier.height(44.dp))

                        // SwitchPolicy resolves a tap from enabled, ringing and busy, so the same
                        // tap can arm, disarm or open the counter.
                        AlarmSwitch(
                            checked = state.enabled,
                            timeLabel = pickedLabel,
                            onToggle = {
                                when (SwitchPolicy.tap(state.enabled, state.ringing, busy)) {
                                    // The tap sends the wheel's current values straight to onSet,
                                    // without AutoSave's debounce.
                                    SwitchPolicy.Tap.ARM -> onSet(hour, minute)
                                    SwitchPolicy.Tap.DISARM -> onDisable()
                                    SwitchPolicy.Tap.OPEN_COUNTER -> onOpenCounter()
                                    // An IGNORE result does nothing.
                                    SwitchPolicy.Tap.IGNORE -> Unit
                                }
                            },
                        )

                        Spacer(Modifier.height(16.dp))

                        // Armed = accent, disarmed = muted grey.
                        Text(
                            stringResource(if (state.enabled) R.string.alarm_on else R.string.alarm_off),
                            color = if (state.enabled) MaterialTheme.colorScheme.accentText
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        )

                        // The banner appears only while ringing, and it shows the step count from
                        // AlarmSession.displayedSteps.
                        if (state.ringing) {
                            Spacer(Modifier.height(24.dp))
                            RingingBanner(shownSteps, onOpenCounter)
                        }

                        // The error text is shown exactly as passed in, and only when it is
                        // non-null.
                        if (scheduleError != null) {
                            Spacer(Modifier.height(16.dp))
                            Text(
                                scheduleError,
                                color = MaterialTheme.colorScheme.error,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }

                        // Optional permissions still missing: offer a way back to setup.
                        if (permissions.optionalMissing().isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            FinishSetupRow(onFinishSetup)
                        }

                        Spacer(Modifier.height(12.dp))
                    }

                    Spacer(Modifier.weight(1.2f))
                }
            }
        }
    }
}

/** Arms [picked] after a short pause whenever [SwitchPolicy.shouldAutoSave] allows it. */
@Composable
fun AutoSave(
    enabled: Boolean,
    busy: Boolean,
    picked: Pair<Int, Int>,
    saved: Pair<Int, Int>,
    lastAttempt: Pair<Int, Int>?,
    onAttempt: (Pair<Int, Int>) -> Unit,
) {
    // rememberUpdatedState lets the running effect call the latest callback without the callback's
    // identity changing the effect's keys.
    val onAttemptState = rememberUpdatedState(onAttempt)
    // A change to any key cancels the pending delay and starts it again, which is what debounces
    // the wheel. lastAttempt is not a key, so recording an attempt does not relaunch the effect;
    // the value is read as it was when the effect launched.
    LaunchedEffect(enabled, busy, picked, saved) {
        if (!SwitchPolicy.shouldAutoSave(enabled, busy, picked, saved, lastAttempt)) return@LaunchedEffect
        // Debounce: wait for the wheel to settle before arming.
        delay(SwitchPolicy.AUTO_SAVE_DEBOUNCE_MS)
        // If the keys change or the composable leaves composition during the delay, the coroutine
        // is cancelled and no attempt is made.
        onAttemptState.value(picked)
    }
}

/**
 * The whole row is one clickable button with a minimum height of 56 dp, and it calls onOpen.
 */
@Composable
private fun RingingBanner(steps: Int, onOpen: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(role = Role.Button, onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The title takes weight 1f, which pushes the step count to the row's end.
        Text(
            stringResource(R.string.ringing_banner_title),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.accentText,
            fontWeight = FontWeight.Bold,
        )
        // The step count and the goal are passed as arguments to the format string.
        Text(
            stringResource(R.string.ringing_banner_body, steps, AlarmContract.STEP_GOAL),
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * A full-width text button with a minimum height of 48 dp that calls onClick.
 */
@Composable
private fun FinishSetupRow(onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
    ) {
        Text(stringResource(R.string.finish_setup))
    }
}
