/*
 * Renders the streak home: a large current-streak count, an optional best-streak line, and a month
 * calendar that marks completed days and today. StreakScreen keeps the viewed month as one
 * saveable integer index. Chevron taps and horizontal drags step that index. Each recomposition
 * turns the index back into a YearMonth, which feeds both the header and the grid. The grid's
 * layout comes from CalendarMonth, and each day cell is coloured by whether its epoch day is in
 * the completed set.
 */
package com.melraria.doit.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melraria.doit.R
import com.melraria.doit.data.AlarmState
import com.melraria.doit.streak.CalendarMonth
import com.melraria.doit.streak.StreakPolicy
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * The streak home. Opens on a large current-streak number with a month calendar
 * below it: completed days are filled with the accent color, today is outlined,
 * and the current month is shown by default. The month is navigable with chevrons
 * and a horizontal swipe.
 *
 * Week rows use SpaceBetween with equal-weight cells so each week fills the full width.
 */
@Composable
fun StreakScreen(state: AlarmState, now: ZonedDateTime, modifier: Modifier = Modifier) {
    val today = now.toLocalDate()
    val locale = Locale.getDefault()
    // The displayed count comes from StreakPolicy rather than raw state.streak. That single value
    // drives the big number, the plural label and the floor for "best".
    val streak = StreakPolicy.displayed(state.streak, state.enabled, StreakPolicy.localDay(now))
    // "Best" is never below the live streak, so the secondary line can't read
    // smaller than the primary number.
    val best = maxOf(state.bestStreak, streak)

    // Current viewed month as an absolute index (year*12 + month-1) so swipes step it.
    var shownIndex by rememberSaveable {
        // For March 2025 this gives 2025*12 + 3 - 1 = 24302. One integer saves cleanly across
        // configuration changes and steps across year boundaries with plain addition.
        mutableStateOf(today.year * 12 + today.monthValue - 1)
    }
    // This inverts the index: 24302 / 12 = 2025 and 24302 % 12 + 1 = 3. Stepping back from January
    // 2025 (24300) gives 24299, which decodes to 2024 and 11 + 1 = 12, so December 2024.
    val shown = YearMonth.of(shownIndex / 12, shownIndex % 12 + 1)
    // The same flag gates both the forward chevron and the forward swipe, so both use one rule.
    val canForward = CalendarMonth.canGoForward(shown, today)

    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(40.dp))
        // Big streak number.
        Text(
            text = streak.toString(),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 88.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 92.sp,
        )
        // The plural form is chosen by the same streak count shown above it.
        Text(
            pluralStringResource(R.plurals.day_streak, streak),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleLarge,
        )
        // The summary is hidden only when both the stored best and the live streak are zero.
        if (best > 0) {
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.streak_summary, best),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        Spacer(Modifier.height(36.dp))

        // Middle: month calendar (rows fill edge to edge).
        Column(
            Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                // Horizontal drag → previous/next month; forward only when allowed.
                .pointerInput(shownIndex, canForward) {
                    // total holds the signed pixel distance of one drag. It resets on each start,
                    // so earlier drags never carry over.
                    var total = 0f
                    // With the 80px threshold, a 100px drag to the right goes back one month, a
                    // 100px drag to the left goes forward only if allowed, and a 50px drag does
                    // nothing. Going back has no lower limit.
                    detectHorizontalDragGestures(
                        onDragStart = { total = 0f },
                        onHorizontalDrag = { _, dx -> total += dx },
                        onDragEnd = {
                            if (total > 80f) shownIndex -= 1
                            else if (total < -80f && canForward) shownIndex += 1
                        },
                    )
                },
        ) {
            // The forward callback checks canForward again, so a tap that slips past the disabled
            // chevron still cannot move past the allowed month.
            MonthHeader(shown, locale, canForward, onBack = { shownIndex -= 1 }, onForward = { if (canForward) shownIndex += 1 })
            Spacer(Modifier.height(8.dp))
            MonthGridView(shown, state.completedDays, today, locale)
        }
    }
}

@Composable
private fun MonthHeader(
    month: YearMonth,
    locale: Locale,
    canForward: Boolean,
    onBack: () -> Unit,
    onForward: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            month.format(DateTimeFormatter.ofPattern("LLLL yyyy", locale)),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        // Going back is always enabled, matching the swipe, which has no lower bound either.
        Chevron(forward = false, enabled = true, desc = stringResource(R.string.prev_month), onClick = onBack)
        Chevron(forward = true, enabled = canForward, desc = stringResource(R.string.next_month), onClick = onForward)
    }
}

@Composable
private fun Chevron(forward: Boolean, enabled: Boolean, desc: String, onClick: () -> Unit) {
    // A 48dp touch target (a11y) that still draws a small quiet chevron,
    // not a big button glyph.
    val tint = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    Box(
        Modifier
            .size(48.dp)
            .semantics { contentDescription = desc }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(20.dp)) {
            val w = size.width
            // The canvas is square, so w is used for y as well. Going forward, the strokes run
            // from (0.35w, 0.2w) to (0.65w, 0.5w) and back to (0.35w, 0.8w), a point facing right.
            // Swapping x0 and x1 mirrors it to face left.
            val x0 = if (forward) w * 0.35f else w * 0.65f
            val x1 = if (forward) w * 0.65f else w * 0.35f
            // On the 20dp canvas the stroke is 2.4dp wide, and round caps soften the tip and ends.
            val stroke = w * 0.12f
            drawLine(tint, Offset(x0, w * 0.20f), Offset(x1, w * 0.50f), strokeWidth = stroke, cap = StrokeCap.Round)
            drawLine(tint, Offset(x1, w * 0.50f), Offset(x0, w * 0.80f), strokeWidth = stroke, cap = StrokeCap.Round)
        }
    }
}

@Composable
private fun MonthGridView(month: YearMonth, done: Set<Long>, today: LocalDate, locale: Locale) {
    // The grid is rebuilt only when the month or locale changes. The locale decides which weekday
    // starts each row, and the header row below uses the same grid.weekdays order.
    val grid = remember(month, locale) { CalendarMonth.build(month, CalendarMonth.firstDayOfWeek(locale)) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        for (dow in grid.weekdays) {
            Text(
                dow.getDisplayName(TextStyle.NARROW, locale),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    Spacer(Modifier.height(4.dp))
    for (week in grid.weeks) {
        // Every cell has weight 1f, so the seven cells split the width evenly whatever the
        // arrangement.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            for (date in week) {
                // aspectRatio(1f) makes each cell square from its weighted width, and the 3dp
                // padding leaves a gap between circles.
                Box(Modifier.weight(1f).aspectRatio(1f).padding(3.dp), contentAlignment = Alignment.Center) {
                    // A null entry is padding outside the month. Its empty Box still holds the
                    // column slot, so dates stay under the right weekday. Completion is matched by
                    // epoch day, the key format of done.
                    date?.let { DayCell(it, done.contains(it.toEpochDay()), it == today) }
                }
            }
        }
    }
}

@Composable
private fun DayCell(date: LocalDate, completed: Boolean, isToday: Boolean) {
    val accent = MaterialTheme.colorScheme.primary
    val base = Modifier.fillMaxSize().clip(CircleShape)
    // Completion is checked first, so a completed today is filled rather than outlined.
    val bg = when {
        completed -> base.background(accent)
        isToday -> base.then(Modifier.drawOutline(accent))
        else -> base
    }
    Box(bg, contentAlignment = Alignment.Center) {
        Text(
            date.dayOfMonth.toString(),
            color = if (completed) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onBackground,
            fontSize = 16.sp,
            fontWeight = if (completed || isToday) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * The 2dp stroke is centred on the radius, so pulling the radius in by 1dp keeps the whole ring
 * inside the cell. Otherwise the earlier CircleShape clip would shave its outer half.
 */
private fun Modifier.drawOutline(color: Color): Modifier =
    this.then(
        Modifier.drawBehind {
            drawCircle(
                color = color,
                radius = size.minDimension / 2f - 1.dp.toPx(),
                style = Stroke(width = 2.dp.toPx()),
            )
        }
    )
