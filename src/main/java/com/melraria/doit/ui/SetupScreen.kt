/*
 * Renders a full-screen onboarding page for one permission gate at a time and reports the user's
 * choice back through callbacks. SetupScreen asks SetupPages for the gate to show and the page
 * order. It maps that gate to a title string, an explanation string and a SetupIcon, then lays out
 * a step counter, icon, texts and an Allow button. SetupPageIcon places the glyph in a tinted
 * circle, and most glyphs are drawn by DrawScope helpers on a 24-unit grid scaled to the canvas
 * width. No state is held here: everything is recomputed from the PermissionSnapshot and
 * openedManualGates on each recomposition.
 */
package com.melraria.doit.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melraria.doit.Gate
import com.melraria.doit.PermissionSnapshot
import com.melraria.doit.R
import com.melraria.doit.ui.theme.accentText

/**
 * Selects which glyph SetupPageIcon draws. The gate mapping in SetupScreen gives one value to each
 * gate except ADMIN, which never reaches the icon.
 */
private enum class SetupIcon {
    ALARM,
    BELL,
    STEPS,
    SCREEN,
    BATTERY,
    OVERLAY,
    AUTOSTART,
    LOCK,
    POPUP
}

/**
 * Shows the setup page for the first permission gate that is still open. Renders nothing when
 * every gate is granted or the current gate is [Gate.ADMIN].
 */
@Composable
fun SetupScreen(
    permissions: PermissionSnapshot,
    needActivity: Boolean = true,
    onAllow: (Gate) -> Unit,
    onDone: (Gate) -> Unit = {},
    openedManualGates: Set<Gate> = emptySet(),
) {
    // A null result from SetupPages.current ends composition here, so nothing is emitted once no
    // gate is pending.
    val gate = SetupPages.current(permissions, needActivity) ?: return
    // The order is used only to number the page. If the gate were absent from it, indexOf would
    // return -1 and the counter would show step 0.
    val order = SetupPages.order(needActivity, permissions.xiaomi)
    // The when is used as a value, so it must cover every Gate. A new gate will not compile until
    // it is given strings and an icon, or an early return.
    val (titleRes, bodyRes, icon) =
        when (gate) {
            Gate.EXACT -> Triple(R.string.setup_alarms, R.string.setup_alarms_why, SetupIcon.ALARM)
            Gate.NOTIFICATIONS ->
                Triple(R.string.setup_notifications, R.string.setup_notifications_why, SetupIcon.BELL)
            Gate.ACTIVITY -> Triple(R.string.setup_activity, R.string.setup_activity_why, SetupIcon.STEPS)
            Gate.FULL_SCREEN -> Triple(R.string.setup_fullscreen, R.string.setup_fullscreen_why, SetupIcon.SCREEN)
            Gate.BATTERY -> Triple(R.string.setup_battery, R.string.setup_battery_why, SetupIcon.BATTERY)
            Gate.OVERLAY -> Triple(R.string.setup_overlay, R.string.setup_overlay_why, SetupIcon.OVERLAY)
            Gate.MIUI_AUTOSTART ->
                Triple(R.string.setup_autostart, R.string.setup_autostart_why, SetupIcon.AUTOSTART)
            Gate.MIUI_LOCK_SCREEN -> Triple(R.string.setup_miui_lock_screen, R.string.setup_miui_lock_screen_why, SetupIcon.LOCK)
            Gate.MIUI_BACKGROUND_POPUP ->
                Triple(R.string.setup_background_popup, R.string.setup_background_popup_why, SetupIcon.POPUP)
            // ADMIN returns from the whole composable before any UI is built, so that gate gets no
            // setup page here.
            Gate.ADMIN -> return
        }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        // Safe-drawing insets keep the content clear of system bars and display cutouts before the
        // 28 dp side margin is applied.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(horizontal = 28.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The 520 dp cap keeps text lines short on wide screens. Full height is needed so that
            // the weighted Box below can take the leftover space.
            Column(
                modifier = Modifier.widthIn(max = 520.dp).fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(modifier = Modifier.height(24.dp))
                // The numerator is the 1-based position in order, and the denominator comes from
                // SetupPages.total with the same arguments. For example, a gate at index 2 of the
                // order with a total of 5 reads as step 3 of 5.
                Text(
                    stringResource(R.string.setup_step, order.indexOf(gate) + 1, SetupPages.total(needActivity, permissions.xiaomi)),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )

                // Icon, title and explanation fill the space between the step counter and the
                // button row, centred vertically.
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Icon, title and body sit in one inner Column, so the weighted Box
                        // centres them as a single block.
                        SetupPageIcon(icon)
                        Spacer(modifier = Modifier.height(28.dp))
                        Text(
                            stringResource(titleRes),
                            fontSize = 36.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            lineHeight = 40.sp,
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            stringResource(bodyRes),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 20.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 26.sp,
                        )
                    }
                }

                // The click lambda is remembered per onAllow and gate pair. SetupButton therefore
                // receives the same instance across recompositions until either value changes.
                SetupButton(
                    label = stringResource(R.string.setup_allow),
                    onClick = remember(onAllow, gate) { { onAllow(gate) } },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The hint and the Done button appear only when the gate is manual and the
                // caller-supplied openedManualGates already contains it. Until then only Allow is
                // offered.
                if (gate.isManual && gate in openedManualGates) {
                    Spacer(modifier = Modifier.height(8.dp))
                    // maxLines = 1 cuts off longer translations of the hint instead of letting it
                    // push the button row down.
                    Text(
                        stringResource(R.string.setup_manual_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                    // The 48 dp minimum height gives the text-only Done button a full-size touch
                    // target.
                    TextButton(
                        onClick = remember(onDone, gate) { { onDone(gate) } },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    ) {
                        Text(stringResource(R.string.setup_done), fontWeight = FontWeight.Bold)
                    }
                }
                // The bottom spacer mirrors the 24 dp top spacer, so the buttons do not touch the
                // inset edge.
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Draws the glyph at 48 dp inside a 96 dp surfaceVariant circle, tinted with the theme's
 * accentText colour. STEPS uses a drawable resource, and the other icons are drawn on a Canvas.
 */
@Composable
private fun SetupPageIcon(icon: SetupIcon) {
    val orange = MaterialTheme.colorScheme.accentText
    Box(
        modifier =
            Modifier
                .size(96.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        when (icon) {
            SetupIcon.ALARM ->
                Canvas(Modifier.size(48.dp)) {
                    // Passes filled = false and a transparent cutout colour to drawAlarmIcon.
                    drawAlarmIcon(orange, filled = false, cutout = Color.Transparent)
                }
            SetupIcon.BELL -> Canvas(Modifier.size(48.dp)) { drawBellIcon(orange) }
            SetupIcon.STEPS ->
                Icon(
                    painterResource(R.drawable.ic_stat_steps),
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = orange,
                )
            SetupIcon.SCREEN -> Canvas(Modifier.size(48.dp)) { drawScreenIcon(orange) }
            SetupIcon.BATTERY -> Canvas(Modifier.size(48.dp)) { drawBatteryIcon(orange) }
            SetupIcon.OVERLAY -> Canvas(Modifier.size(48.dp)) { drawOverlayIcon(orange) }
            SetupIcon.AUTOSTART -> Canvas(Modifier.size(48.dp)) { drawAutostartIcon(orange) }
            SetupIcon.LOCK -> Canvas(Modifier.size(48.dp)) { drawLockIcon(orange) }
            SetupIcon.POPUP -> Canvas(Modifier.size(48.dp)) { drawPopupIcon(orange) }
        }
    }
}

/** Rounded primary-coloured button with a minimum height of 64 dp. */
@Composable
fun SetupButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters here. Clipping comes before background and clickable, so the fill and
    // the press ripple both follow the 32 dp rounded shape. At the 64 dp minimum height, that
    // radius makes fully round ends. Padding is applied after clickable, so the padded area still
    // responds to taps.
    Row(
        modifier =
            modifier
                .heightIn(min = 64.dp)
                .clip(RoundedCornerShape(32.dp))
                .background(MaterialTheme.colorScheme.primary)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 24.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Parsed once when the file loads and reused on every draw. The coordinates are in a 24 by 24 unit
 * space that the draw helpers scale up.
 */
private val BELL_BODY =
    PathParser()
        .parsePathString(
            "M12 3.5a5.5 5.5 0 0 0-5.5 5.5v3.6L4.6 16.2h14.8l-1.9-3.6V9A5.5 5.5 0 0 0 12 3.5z",
        ).toPath()

private val BELL_CLAPPER = PathParser().parsePathString("M10 19.2a2 2 0 0 0 4 0").toPath()

/**
 * Scaling about the origin by width / 24 maps the 24-unit grid onto the canvas. Stroke widths
 * scale too: a 48 dp canvas at density 2 is 96 px, a factor of 4, so the 1.8 stroke becomes 7.2
 * px. Only the width is used, so every caller passes a square canvas.
 */
private fun DrawScope.drawBellIcon(tint: Color) {
    val line = Stroke(1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    withTransform({ scale(size.width / 24f, size.width / 24f, Offset.Zero) }) {
        drawPath(BELL_BODY, tint, style = line)
        drawPath(BELL_CLAPPER, tint, style = line)
    }
}

/**
 * The screen outline runs from y 3.2 to 18.4. The base line at y 20.2 leaves a gap below it, as
 * wide as one stroke.
 */
private fun DrawScope.drawScreenIcon(tint: Color) {
    val line = Stroke(1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    withTransform({ scale(size.width / 24f, size.width / 24f, Offset.Zero) }) {
        drawRoundRect(tint, Offset(6f, 3.2f), Size(12f, 15.2f), CornerRadius(2.2f), style = line)
        drawLine(tint, Offset(9f, 20.2f), Offset(15f, 20.2f), 1.8f, StrokeCap.Round)
    }
}

/**
 * Only the body uses the stroke style. The terminal, spanning y 4.4 to 6.8 just above the body's
 * top at 7.2, and the inner charge block are drawn with the default fill.
 */
private fun DrawScope.drawBatteryIcon(tint: Color) {
    val line = Stroke(1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    withTransform({ scale(size.width / 24f, size.width / 24f, Offset.Zero) }) {
        drawRoundRect(tint, Offset(6f, 7.2f), Size(12f, 11.6f), CornerRadius(2f), style = line)
        drawRoundRect(tint, Offset(10f, 4.4f), Size(4f, 2.4f), CornerRadius(0.8f))
        drawRoundRect(tint, Offset(8.2f, 9.6f), Size(7.6f, 7f), CornerRadius(1.2f))
    }
}

/**
 * Two 12-unit outlined squares are offset by 5 units on each axis. Because neither is filled, both
 * outlines stay visible where they overlap.
 */
private fun DrawScope.drawOverlayIcon(tint: Color) {
    val line = Stroke(1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    withTransform({ scale(size.width / 24f, size.width / 24f, Offset.Zero) }) {
        drawRoundRect(tint, Offset(3.5f, 3.5f), Size(12f, 12f), CornerRadius(2f), style = line)
        drawRoundRect(tint, Offset(8.5f, 8.5f), Size(12f, 12f), CornerRadius(2f), style = line)
    }
}

/**
 * The arc is a circle of radius 8 centred at (12, 12). Angles run clockwise from three o'clock, so
 * sweeping 285 degrees from 35 leaves a 75-degree gap between 320 and 35 on the right. The last
 * two lines meet at (20, 5) to form a corner.
 */
private fun DrawScope.drawAutostartIcon(tint: Color) {
    val line = Stroke(1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    withTransform({ scale(size.width / 24f, size.width / 24f, Offset.Zero) }) {
        drawArc(tint, 35f, 285f, false, Offset(4f, 4f), Size(16f, 16f), style = line)
        drawLine(tint, Offset(12f, 2.5f), Offset(12f, 9f), 1.8f, StrokeCap.Round)
        drawLine(tint, Offset(17f, 5f), Offset(20f, 5f), 1.8f, StrokeCap.Round)
        drawLine(tint, Offset(20f, 5f), Offset(18f, 8f), 1.8f, StrokeCap.Round)
    }
}

/**
 * The shackle is the top half of an oval spanning x 7 to 17, ending at y 9. The two short legs
 * carry it down to y 11, past the body's top edge at y 10, so they join the body. The leg lines
 * keep the default butt cap. A filled dot and a stem below it form the keyhole.
 */
private fun DrawScope.drawLockIcon(tint: Color) {
    val line = Stroke(1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    withTransform({ scale(size.width / 24f, size.width / 24f, Offset.Zero) }) {
        drawArc(tint, 180f, 180f, false, Offset(7f, 3f), Size(10f, 12f), style = line)
        drawLine(tint, Offset(7f, 9f), Offset(7f, 11f), 1.8f)
        drawLine(tint, Offset(17f, 9f), Offset(17f, 11f), 1.8f)
        drawRoundRect(tint, Offset(4.5f, 10f), Size(15f, 11f), CornerRadius(2f), style = line)
        drawCircle(tint, 1.2f, Offset(12f, 15f))
        drawLine(tint, Offset(12f, 16f), Offset(12f, 18f), 1.8f, StrokeCap.Round)
    }
}

/**
 * The divider stops half a unit inside each side of the window, within the 1.8-unit border stroke,
 * so its ends do not poke past the outline. Two filled dots of radius 0.8 sit in the title bar
 * above the divider.
 */
private fun DrawScope.drawPopupIcon(tint: Color) {
    val line = Stroke(1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    withTransform({ scale(size.width / 24f, size.width / 24f, Offset.Zero) }) {
        drawRoundRect(tint, Offset(3f, 4f), Size(18f, 16f), CornerRadius(2f), style = line)
        drawLine(tint, Offset(3.5f, 9f), Offset(20.5f, 9f), 1.8f)
        drawCircle(tint, 0.8f, Offset(6f, 6.5f))
        drawCircle(tint, 0.8f, Offset(9f, 6.5f))
    }
}
