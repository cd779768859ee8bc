/*
 * Renders a full-screen update prompt that covers whatever is drawn beneath it, with a hand-drawn
 * icon, a title, an optional version line, an optional status line and a single action button. The
 * caller owns all state: it passes `busy` and `detail` in and receives taps through `onUpdate`,
 * then recomposes with new values. While `busy` is true the button shows a spinner and a
 * downloading label and drops taps. The two weighted spacers at the top and bottom of the column
 * split the leftover height equally, which centres the content vertically.
 */
package com.melraria.doit.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melraria.doit.R

// Экран обязательного обновления: значок, заголовок, версия, текст состояния и одна кнопка
// «Обновить». Кнопок «Позже»/«Пропустить» здесь нет.
private val Ink = Color(0xFF090909)
/**
 * Paper is the title colour, and Alarm is shared by the icon, the status text and the button fill.
 */
private val Paper = Color(0xFFF3F0E8)
private val Alarm = Color(0xFFFF4D00)

/**
 * `version` defaults to an empty string. That fails the `isNotBlank` check below, so callers that
 * omit it get no version row.
 */
@Composable
fun ForceUpdateScreen(
    busy: Boolean,
    detail: String?,
    onUpdate: () -> Unit,
    version: String = "",
) {
    // `Arrangement.Top` has no visible effect here, because the weighted spacers absorb all free
    // space.
    Column(
        modifier = Modifier
            .fillMaxSize()
            // Takes every touch that lands on it, so none reaches the screen underneath.
            .pointerInput(Unit) {}
            .background(Ink)
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Значок обновления: кольцо со стрелкой вверх.
        Spacer(Modifier.weight(1f))
        Canvas(modifier = Modifier.size(56.dp)) {
            // The canvas is square, so `w` also serves as the height for every y coordinate below.
            val w = size.width
            val stroke = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
            // A 4dp stroke is centred on the circle's path. Shrinking the radius by half the
            // stroke keeps the ring inside the canvas: on a 56dp canvas the radius is 26dp, so the
            // outer edge reaches exactly 28dp.
            drawCircle(color = Alarm, radius = w / 2f - 2.dp.toPx(), style = stroke)
            // стрелка вверх внутри кольца
            drawLine(Alarm, Offset(w / 2f, w * 0.70f), Offset(w / 2f, w * 0.30f), stroke.width, cap = StrokeCap.Round)
            // The two arrowhead strokes start at 32% and 68% of the width and 48% of the height.
            // Both meet the shaft's tip at (50%, 30%).
            drawLine(Alarm, Offset(w * 0.32f, w * 0.48f), Offset(w / 2f, w * 0.30f), stroke.width, cap = StrokeCap.Round)
            drawLine(Alarm, Offset(w * 0.68f, w * 0.48f), Offset(w / 2f, w * 0.30f), stroke.width, cap = StrokeCap.Round)
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.update_title),
            style = MaterialTheme.typography.headlineLarge,
            color = Paper,
            textAlign = TextAlign.Center,
        )
        // Версия обновления, если она известна.
        if (version.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.update_version, version),
                style = MaterialTheme.typography.titleLarge,
                color = Color(0xFFB7B1A6),
                textAlign = TextAlign.Center,
            )
        }
        // Текст состояния показывается, только если он передан и не пуст.
        if (!detail.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = detail,
                style = MaterialTheme.typography.bodyLarge,
                color = Alarm,
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(28.dp))
        // The button is never disabled, so it keeps its Alarm colours while busy. Repeat taps are
        // filtered out in `onClick` instead.
        Button(
            onClick = { if (!busy) onUpdate() },
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp),
            shape = RoundedCornerShape(36.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Alarm,
                contentColor = Color(0xFF190800),
            ),
        ) {
            // The 12dp spacer after the spinner separates it from the label in the button's row.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color(0xFF190800),
                    strokeWidth = 3.dp,
                )
                Spacer(Modifier.width(12.dp))
            }
            Text(
                text = stringResource(if (busy) R.string.update_downloading else R.string.update),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }
        // This spacer mirrors the weighted spacer above the icon, so the space below the button
        // matches the space above the icon.
        Spacer(Modifier.weight(1f))
    }
}
