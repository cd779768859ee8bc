package com.melraria.doit.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.math.abs

@Composable
fun WheelTimePicker(
    hour24: Int,
    minute: Int,
    is24Hour: Boolean,
    onTimeChange: (Int, Int) -> Unit,
    modifier: Modifier = Modifier,
    armed: Boolean = false,
) {
    val palette = rememberWheelPalette(armed)

    val hours = if (is24Hour) (0..23).map { "%02d".format(it) } else (1..12).map { "%02d".format(it) }
    val minutes = (0..59).map { "%02d".format(it) }

    // In 12-hour mode the labels are 01..12, so the hour 12 maps to index 11 and 1 maps to 0.
    val hourIdx = if (is24Hour) hour24.coerceIn(0, 23) else (WheelTime.hour12(hour24) - 1)
    val pm = WheelTime.isPm(hour24)

    val onChange = rememberUpdatedState(onTimeChange)
    // Current values read by the remembered emitters below, so the emitters
    // themselves don't have to be re-created when the time changes.
    val hourInput = rememberUpdatedState(hour24)
    val minuteInput = rememberUpdatedState(minute)
    val pmInput = rememberUpdatedState(pm)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Emitters keyed on the configuration and the state holders, not on the
        // changing values, so their identities survive time changes.
        val onHour = remember(is24Hour, onChange, pmInput, minuteInput) {
            { i: Int ->
                val h = if (is24Hour) i else i + 1
                onChange.value(WheelTime.hour24(h, pmInput.value, is24Hour), minuteInput.value)
            }
        }
        WheelColumn(hours, hourIdx, onHour, Modifier.weight(1f), "Hour", palette)

        Text(
            text = ":",
            modifier = Modifier.padding(horizontal = 4.dp),
            color = palette.colon,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
        )

        val minuteIdx = minute.coerceIn(0, 59)
        // hourInput already holds the 24-hour value, so AM/PM does not need to be read here.
        val onMin = remember(onChange, hourInput) {
            { i: Int -> onChange.value(hourInput.value, i) }
        }
        WheelColumn(minutes, minuteIdx, onMin, Modifier.weight(1f), "Minute", palette)

        if (!is24Hour) {
            val ampm = listOf("AM", "PM")
            val onAmPm = remember(onChange, hourInput, minuteInput) {
                { i: Int ->
                    onChange.value(WheelTime.hour24(WheelTime.hour12(hourInput.value), i == 1, false), minuteInput.value)
                }
            }
            WheelColumn(ampm, if (pm) 1 else 0, onAmPm, Modifier.weight(1f), "AM or PM", palette)
        }
    }
}

/**
 * One scroll-snapping column: a `verticalScroll` of padded labels with a centered
 * highlight pill. The row whose center is nearest the viewport center is the selection.
 */
@Composable
private fun WheelColumn(
    labels: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier,
    description: String,
    palette: WheelPalette,
) {
    val itemHeight = 48.dp
    val visibleHeight = 240.dp // shows 5 rows
    // At least 1 px, since the index math divides by itemPx.
    val itemPx = with(LocalDensity.current) { itemHeight.roundToPx().coerceAtLeast(1) }

    // Labels must be non-empty, because coerceIn(0, -1) throws on an empty list.
    val safeSelected = selectedIndex.coerceIn(0, labels.lastIndex)
    // rememberScrollState saves/restores its position, so the wheel stays put
    // instead of snapping back to the top.
    val scroll = rememberScrollState(initial = safeSelected * itemPx)
    // The collector below runs for the wheel's lifetime, so it reads the newest callback and
    // selection through these holders.
    val onSelected = rememberUpdatedState(onSelected)
    val selectedIdx = rememberUpdatedState(safeSelected)
    // Settled scrolls are only reported once the wheel has been positioned on the selection.
    var reportSelection by remember { mutableStateOf(false) }

    // Index of the row nearest the viewport center, given the current scroll offset.
    val centeredIndex by remember(itemPx, labels.size) {
        // Adding half a row rounds to the nearest row: with itemPx 48, an offset of 71 gives 95 /
        // 48 = 1 and 72 gives 96 / 48 = 2.
        derivedStateOf { ((scroll.value + itemPx / 2) / itemPx).coerceIn(0, labels.lastIndex) }
    }

    // Scroll to the selection once the content is tall enough to reach it.
    LaunchedEffect(safeSelected, labels.size, itemPx, scroll.maxValue) {
        val target = safeSelected * itemPx
        // When the target is past maxValue the rows are not laid out yet; returning here waits for
        // the rerun keyed on scroll.maxValue. Index 0 needs no content, so it always proceeds.
        if (target > 0 && scroll.maxValue < target) return@LaunchedEffect
        if (!scroll.isScrollInProgress && scroll.value != target) {
            scroll.scrollTo(target)
        }
        // Until the wheel sits on the selection, settled scrolls are ignored, so an early offset
        // of 0 is never reported as the first row.
        reportSelection = true
    }

    // When a scroll settles, snap to the nearest item and report it.
    LaunchedEffect(scroll, itemPx, labels.size) {
        snapshotFlow { scroll.isScrollInProgress }
            .distinctUntilChanged()
            .collect { scrolling ->
                if (!scrolling && reportSelection) {
                    val idx = ((scroll.value + itemPx / 2) / itemPx).coerceIn(0, labels.lastIndex)
                    val target = idx * itemPx
                    if (abs(scroll.value - target) > 1) scroll.animateScrollTo(target)
                    // Recomputed after the animation because a new drag can cut animateScrollTo
                    // short and leave the offset on a different row.
                    val settled = ((scroll.value + itemPx / 2) / itemPx).coerceIn(0, labels.lastIndex)
                    // Skips reporting the row already selected, so positioning on the current
                    // value does not echo it back through onSelected.
                    if (settled != selectedIdx.value) onSelected.value(settled)
                }
            }
    }

    Box(
        modifier = modifier
            .height(visibleHeight)
            .semantics { contentDescription = description + " " + (labels.getOrNull(centeredIndex) ?: "") },
        contentAlignment = Alignment.TopStart,
    ) {
        // Centered highlight pill behind the selected row (decorative).
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                // Inset from the column's outer edges.
                .padding(horizontal = 8.dp)
                .height(itemHeight)
                .clip(RoundedCornerShape(12.dp))
                .background(palette.pill),
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Pad so the first and last items can still center.
            Spacer(Modifier.height((visibleHeight - itemHeight) / 2))
            labels.forEachIndexed { i, label ->
                val isSelected = i == centeredIndex
                Box(
                    modifier = Modifier
                        .height(itemHeight)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        color = if (isSelected) palette.selected else palette.other,
                        fontSize = if (isSelected) 28.sp else 20.sp,
                        fontWeight = if (isSelected) FontWeight.ExtraBold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // Matching bottom padding lets the last row reach the center and sets maxValue to
            // lastIndex * itemPx.
            Spacer(Modifier.height((visibleHeight - itemHeight) / 2))
        }
    }
}

/**
 * Resolve the wheel colors for the current theme + armed state, animated between
 * states instead of flipping abruptly.
 */
@Composable
private fun rememberWheelPalette(armed: Boolean): WheelPalette { // returns selected/other/pill/colon
    // Dark mode is derived from the theme's background color.
    val isDarkTheme = MaterialTheme.colorScheme.background.red < 0.5f
    val target = WheelColors.of(armed, isDarkTheme)
    val spec = tween<Color>(durationMillis = 200)
    val selected by animateColorAsState(target.selected, spec, label = "sel")
    val other by animateColorAsState(target.other, spec, label = "oth")
    val pill by animateColorAsState(target.pill, spec, label = "pill")
    val colon by animateColorAsState(target.colon, spec, label = "colon")
    return WheelPalette(selected, other, pill, colon)
}
