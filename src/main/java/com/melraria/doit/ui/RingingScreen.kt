/*
 * Renders the ringing alarm view as a stateless composable. The caller passes in the step count,
 * the motion flag, sensor and permission state and two callbacks, and the screen only reads them;
 * its one piece of its own state is a saved toggle for the debug readout. The count is clamped to
 * the goal once, and that clamped value drives the large number, its accessibility label, the
 * prompt's pulse and the progress bar. Below the bar, AlarmSession.ringPrompt uses hardware
 * presence and step permission to choose between nothing, an allow-steps button wired to
 * onAllowSteps, and a no-sensor stop button wired to onStopNoSensor.
 */
package com.melraria.doit.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melraria.doit.R
import com.melraria.doit.alarm.AlarmContract
import com.melraria.doit.alarm.AlarmSession

/**
 * The ringing screen.
 *
 * There is no dismiss button and no swipe-dismiss on the alarm itself. The
 * only way out is to walk the count. The number and the progress bar show the
 * progress, with a fixed reference line for the goal below the number.
 */
@Composable
fun RingingScreen(
    steps: Int,
    moving: Boolean,
    hardwarePresent: Boolean,
    stepsAllowed: Boolean,
    onAllowSteps: () -> Unit,
    onStopNoSensor: () -> Unit,
    /** Live sensor readout lines, revealed by long-pressing the count. */
    debugLines: List<String> = emptyList(),
    /** A demo ring: shows a demo label above the count. */
    practice: Boolean = false,
) {
    // rememberSaveable keeps the debug panel open or closed across configuration changes such as
    // rotation, where plain remember would reset it to hidden.
    var showDebug by rememberSaveable { mutableStateOf(false) }
    // Clamping to 0..1000 keeps the number, the bar and the spoken label within the goal. For
    // example, 1200 steps shows 1000 and a full bar, and -5 shows 0.
    val shown = steps.coerceIn(0, AlarmContract.STEP_GOAL)
    // This is resolved here rather than inside the semantics block because stringResource is
    // composable and cannot be called from the semantics lambda, which only captures the finished
    // string.
    val progressLabel = stringResource(R.string.steps_progress, shown, AlarmContract.STEP_GOAL)

    // Before the first step the prompt pulses while the user is not moving.
    val transition = rememberInfiniteTransition(label = "walk")
    // The transition keeps running for as long as the screen is composed, even after the count
    // leaves zero, where its value is simply ignored. It moves alpha between 0.85 and 1.0 over 700
    // ms each way, so one full fade cycle takes 1.4 s.
    val pulse by transition.animateFloat(
        initialValue = 0.85f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "pulse",
    )
    // Only the not-moving branch of the prompt colour reads walkAlpha. A count of 0 with moving
    // true therefore still shows a steady onBackground prompt.
    val walkAlpha = if (shown == 0) pulse else 1.0f

    // Surface supplies the content colour, so texts without an explicit colour, such as the count,
    // draw in onBackground.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Modifier order matters here. widthIn placed before fillMaxWidth caps the fill at 560
            // dp, and padding placed after verticalScroll sits inside the scrolled content, so it
            // scrolls with it instead of framing the viewport.
            Column(
                // Content is width-capped and centred while it fits, but
                // scrolls instead of clipping so the controls at the bottom
                // stay reachable.
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 28.dp, vertical = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (practice) {
                    // RoundedCornerShape(50) is a percentage, so the badge has fully round ends
                    // whatever the label's length. The inverted colours, onBackground fill with
                    // background text, set it apart from the count.
                    Text(
                        stringResource(R.string.demo_label).uppercase(),
                        modifier = Modifier
                            .clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
                            .background(MaterialTheme.colorScheme.onBackground)
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp,
                        color = MaterialTheme.colorScheme.background,
                    )
                    Spacer(Modifier.height(20.dp))
                }
                // The text switches to walk_pause while moving is true, and its colour changes at
                // the same moment: onBackground when moving, otherwise primary with the pulsing
                // alpha.
                Text(
                    text = stringResource(if (moving) R.string.walk_pause else R.string.walk),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = if (moving) {
                        MaterialTheme.colorScheme.onBackground
                    } else {
                        MaterialTheme.colorScheme.primary.copy(alpha = walkAlpha)
                    },
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                // Long-press the count to reveal the live sensor readout. No
                // ripple, so the debug hook stays invisible.
                val noRipple = remember { MutableInteractionSource() }
                // combinedClickable requires onClick, so it gets an empty lambda; only the long
                // press acts, flipping showDebug. With softWrap off and maxLines 1, a number too
                // wide for the column is cut off rather than wrapped.
                Text(
                    // Screen readers get the progress label instead of the
                    // bare number.
                    text = "$shown",
                    modifier = Modifier
                        .semantics { contentDescription = progressLabel }
                        .combinedClickable(
                            interactionSource = noRipple,
                            indication = null,
                            onLongClick = { showDebug = !showDebug },
                            onClick = {},
                        ),
                    softWrap = false,
                    maxLines = 1,
                    // Fixed size; every count up to 1000 fits on one line.
                    style = MaterialTheme.typography.displayLarge.copy(
                        fontSize = 112.sp,
                        lineHeight = 112.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = (-4).sp,
                    ),
                )
                // This line uses the raw goal constant, not the clamped count, so it stays the
                // same while the number above it changes.
                Text(
                    text = stringResource(R.string.of_goal, AlarmContract.STEP_GOAL),
                    style = MaterialTheme.typography.headlineLarge.copy(
                        fontSize = 32.sp,
                        lineHeight = 36.sp,
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(28.dp))

                if (showDebug) {
                    // The panel sits between the count and the progress bar and pushes the bar and
                    // any prompt further down. When no lines have arrived, it shows a placeholder
                    // line instead of collapsing to an empty box.
                    Text(
                        text = debugLines.ifEmpty { listOf("no sensor data yet") }.joinToString("\n"),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(10.dp),
                        fontFamily = FontFamily.Monospace,
                        fontSize = 11.sp,
                        lineHeight = 14.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(16.dp))
                }

                // The fraction is the clamped count divided by the goal as a Float. With a goal of
                // 1000, 250 steps gives 0.25 and any count at or above the goal gives 1.0. Passing
                // a lambda lets the indicator read the value at draw time. The track colour is
                // fixed rather than taken from the theme.
                LinearProgressIndicator(
                    progress = { shown / AlarmContract.STEP_GOAL.toFloat() },
                    modifier = Modifier.fillMaxWidth().height(10.dp).clip(
                        androidx.compose.foundation.shape.RoundedCornerShape(4.dp),
                    ),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = Color(0xFF66625B),
                )

                // The branch depends only on hardwarePresent and stepsAllowed as judged by
                // AlarmSession.ringPrompt, never on the step count.
                when (
                    AlarmSession.ringPrompt(
                        hardwarePresent = hardwarePresent,
                        stepsAllowed = stepsAllowed,
                    )
                ) {
                    // The tap is handed to onAllowSteps; the screen does not request any
                    // permission itself.
                    AlarmSession.RingPrompt.ALLOW_STEPS -> {
                        Spacer(Modifier.height(28.dp))
                        Text(
                            stringResource(R.string.steps_off_line),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        // heightIn(min = 48.dp) keeps the button at least 48 dp tall, the usual
                        // minimum touch target, even though TextButton content can be shorter.
                        TextButton(onClick = onAllowSteps, modifier = Modifier.heightIn(min = 48.dp)) {
                            Text(stringResource(R.string.allow_steps))
                        }
                    }
                    // This is the only button on the screen wired to a stop callback, so it is the
                    // one path offered here that does not involve walking the count.
                    AlarmSession.RingPrompt.NO_SENSOR -> {
                        Spacer(Modifier.height(28.dp))
                        Text(
                            stringResource(R.string.no_sensor_line),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        TextButton(onClick = onStopNoSensor, modifier = Modifier.heightIn(min = 48.dp)) {
                            Text(stringResource(R.string.stop_no_sensor))
                        }
                    }
                    // COUNTING adds nothing, so the progress bar is the last element in the
                    // column.
                    AlarmSession.RingPrompt.COUNTING -> Unit
                }
            }
        }
    }
}
