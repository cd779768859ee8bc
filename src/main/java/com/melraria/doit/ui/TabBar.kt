/*
 * Draws a two-tab bottom bar whose icons are painted from vector path data instead of image
 * resources. TabBar lays out a border line and a row, then passes the same selected tab, alarm
 * flag and onSelect callback to one TabItem per tab. Each TabItem works out its colors, picks its
 * label string and calls one of the two DrawScope icon functions, which scale shared 24-unit paths
 * that are parsed once at load time. A click only reports the tab through onSelect; the caller
 * must pass back a new selected value for the bar to change.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melraria.doit.R
import com.melraria.doit.ui.theme.accentText

/**
 * Custom bottom navigation: a hairline border and a row of two tabs (alarm and streak).
 * Each tab draws its icon on a [Canvas] from vector path data.
 */
@Composable
fun TabBar(
    selected: Tab,
    alarmOn: Boolean,
    onSelect: (Tab) -> Unit,
) {
    val c = MaterialTheme.colorScheme

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.background),
    ) {
        // A 0.5.dp line in the outline color across the full width, sitting above the inset
        // padding.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.outline))

        // windowInsetsPadding comes before height, so 64.dp is left for the tabs and the
        // navigation bar inset is added on top of it, where the Column background still shows.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                // Navigation bar insets pad the tab row only.
                .windowInsetsPadding(WindowInsets.navigationBars)
                .height(64.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the width in half, which leaves SpaceEvenly no free space to
            // spread.
            TabItem(Tab.ALARM, selected, alarmOn, onSelect, Modifier.weight(1f))
            TabItem(Tab.STREAK, selected, alarmOn, onSelect, Modifier.weight(1f))
        }
    }
}

@Composable
private fun TabItem(
    tab: Tab,
    selected: Tab,
    alarmOn: Boolean,
    onSelect: (Tab) -> Unit,
    modifier: Modifier,
) {
    val isSelected = tab == selected
    val c = MaterialTheme.colorScheme
    // Dark mode is guessed from the background's red channel alone: a black background (red 0)
    // picks TabGrayDark, and a white one (red 1) picks TabGrayLight.
    val isNight = c.background.red < 0.5f
    val grayText = if (isNight) TabGrayDark else TabGrayLight

    // Icon and label make the same TabTint.of call and differ only in the color passed third:
    // primary for the icon, accentText for the label.
    val iconColor = TabTint.of(tab, isSelected, alarmOn, c.primary, c.onBackground, grayText)
    val labelColor = TabTint.of(tab, isSelected, alarmOn, c.accentText, c.onBackground, grayText)

    // Passed to the icons as the cutout color, so the inner strokes of a filled icon read as gaps.
    val background = c.background
    val label = stringResource(
        when (tab) {
            Tab.ALARM -> R.string.tab_alarm
            Tab.STREAK -> R.string.tab_streak
        },
    )

    // This matches the 64.dp inner height of the row, exposes the selected state to accessibility
    // and marks the click target with Role.Tab.
    Column(
        modifier = modifier
            .height(64.dp)
            .semantics(mergeDescendants = false) { this.selected = isSelected }
            .clickable(role = Role.Tab) { onSelect(tab) },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both icon functions scale by width only, so this canvas must stay square; at density 2
        // it is 52 px wide, giving a scale of 52/24 ≈ 2.17 and a stroke of about 3.9 px.
        Canvas(Modifier.size(26.dp)) {
            when (tab) {
                Tab.ALARM -> drawAlarmIcon(iconColor, isSelected, background)
                Tab.STREAK -> drawCalendarIcon(iconColor, isSelected, background)
            }
        }
        Spacer(Modifier.height(2.dp))
        Text(
            text = label,
            color = labelColor,
            fontSize = 14.sp,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}

private const val ICON_STROKE = 1.8f // stroke width in the 24-unit viewport

private val TabGrayDark = Color(0xFF8E8E93)
private val TabGrayLight = Color(0xFF5F5F63)

/**
 * Parsed once and reused on every draw; the hands run from (12, 9) down to (12, 13.2), then toward
 * the lower right.
 */
private val ALARM_HANDS = PathParser().parsePathString("M12 9v4.2l2.7 1.6").toPath()

private val ALARM_BELLS_AND_LEGS =
    listOf(
        "M3.6 7.6A4.6 4.6 0 0 1 7.4 3.6",
        "M20.4 7.6A4.6 4.6 0 0 0 16.6 3.6",
        "M6.4 19.6L4.9 21.4",
        "M17.6 19.6l1.5 1.8",
    ).map { PathParser().parsePathString(it).toPath() }

/**
 * Alarm clock icon in a 24x24 viewport, scaled to the canvas width.
 * Outlined: stroked face, hands, bells and legs.
 * Filled: solid face with the hands drawn in [cutout].
 */
fun DrawScope.drawAlarmIcon(
    color: Color,
    filled: Boolean,
    cutout: Color,
) {
    val s = Stroke(width = ICON_STROKE, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // With the pivot at the origin, viewport point (x, y) lands at (x, y) times the scale,
    // measured from the canvas's top left.
    withTransform({ scale(size.width / 24f, size.width / 24f, pivot = Offset.Zero) }) {
        if (filled) {
            drawCircle(color, radius = 7.6f, center = Offset(12f, 13f))
            // The hands are stroked in the cutout color over the solid face, so they appear as
            // background-colored lines.
            drawPath(ALARM_HANDS, cutout, style = s)
        } else {
            drawCircle(color, radius = 7.6f, center = Offset(12f, 13f), style = s)
            drawPath(ALARM_HANDS, color, style = s)
        }
        // Bells and legs lie outside the 7.6-radius face and keep the icon color in both states.
        ALARM_BELLS_AND_LEGS.forEach { drawPath(it, color, style = s) }
    }
}

private val CAL_HEADER = PathParser().parsePathString("M4 10.2h16").toPath()
private val CAL_CHECK =
    PathParser().parsePathString("M8.9 15.2l2.1 2.1 4.2-4.5").toPath()
private val CAL_BARS =
    listOf("M8.2 2.8v3.6", "M15.8 2.8v3.6")
        .map { PathParser().parsePathString(it).toPath() }

/**
 * Calendar icon in a 24x24 viewport, scaled to the canvas width.
 * Outlined: stroked body, header line, check mark and binder bars.
 * Filled: solid body with the header line and check mark drawn in [cutout].
 */
private fun DrawScope.drawCalendarIcon(
    color: Color,
    filled: Boolean,
    cutout: Color,
) {
    val s = Stroke(width = ICON_STROKE, cap = StrokeCap.Round, join = StrokeJoin.Round)
    withTransform({ scale(size.width / 24f, size.width / 24f, pivot = Offset.Zero) }) {
        if (filled) {
            // The body spans x 4 to 20 and y 5 to 20.5 in the viewport.
            drawRoundRect(
                color = color,
                topLeft = Offset(4f, 5f),
                size = Size(16f, 15.5f),
                cornerRadius = CornerRadius(3.6f, 3.6f),
            )
            // This plain Stroke has butt caps, so the line ends exactly at x 4 and x 20, flush
            // with the body's sides, instead of reaching past them as round caps would.
            drawPath(CAL_HEADER, cutout, style = Stroke(width = ICON_STROKE))
            drawPath(CAL_CHECK, cutout, style = s)
        } else {
            drawRoundRect(
                color = color,
                topLeft = Offset(4f, 5f),
                size = Size(16f, 15.5f),
                cornerRadius = CornerRadius(3.6f, 3.6f),
                style = Stroke(width = ICON_STROKE),
            )
            drawPath(CAL_HEADER, color, style = Stroke(width = ICON_STROKE))
            drawPath(CAL_CHECK, color, style = s)
        }
        // The binder bars run from y 2.8 to 6.4, so they cross the body's top edge at y 5; they
        // are drawn last and keep the icon color in both states.
        CAL_BARS.forEach { drawPath(it, color, style = s) }
    }
}
