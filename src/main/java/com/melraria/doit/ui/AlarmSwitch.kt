/*
 * Draws an animated alarm toggle with Compose: an outer pill-shaped track and an inner white knob.
 * The `checked` value drives three 200 ms animations: the knob's x offset, the track color and the
 * strength of the glow. A tap runs `toggleable`, which only calls `onToggle`, so nothing moves
 * until the caller passes a new `checked` value. Both the track glow and the knob shadow are drawn
 * by `drawSoftShadow`, which stacks widening, fading rounded rects.
 */
package com.melraria.doit.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

private val Orange = Color(0xFFFF4D00)

// Large track with a big circular knob that fills most of its height.
private val TRACK_W = 108.dp
private val TRACK_H = 63.dp
private val KNOB = 52.dp
private val INSET = 5.5.dp
private val KNOB_OFF = INSET
/**
 * 108 - 52 - 5.5 gives 50.5dp, so the right gap matches the left INSET. Vertically, (63 - 52) / 2
 * = 5.5dp, which centers the knob.
 */
private val KNOB_ON = TRACK_W - KNOB - INSET

/**
 * The alarm switch: a pill-shaped track with a white circular knob, with a smooth slide
 * and an orange glow between off and on. The knob stays white in both states and the
 * track turns orange while on.
 */
@Composable
fun AlarmSwitch(
    checked: Boolean,
    timeLabel: String,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The theme counts as dark when the red channel of the background is below 0.5, which picks
    // the gray used for the off track.
    val dark = MaterialTheme.colorScheme.background.red < 0.5f
    val offTrack = if (dark) Color(0xFF39393D) else Color(0xFFE5E5EA)

    val trackColor = animateColorAsState(if (checked) Orange else offTrack, tween(200), label = "track")
    val knobX = animateDpAsState(if (checked) KNOB_ON else KNOB_OFF, tween(200, easing = FastOutSlowInEasing), label = "knob")
    // This value multiplies the glow's peak alpha. When off it settles at 0, so drawSoftShadow
    // returns early and draws nothing.
    val glow = animateFloatAsState(if (checked) 1f else 0f, tween(200), label = "glow")

    // The interaction source is remembered so the same instance survives recomposition.
    val interaction = remember { MutableInteractionSource() }

    Box(
        modifier = modifier
            .size(TRACK_W, TRACK_H)
            // Orange glow around the track, fading in while on.
            .drawBehind {
                // Using `size.height / 2` as the radius matches the pill ends of
                // RoundedCornerShape(50). With dy at 0 the glow spreads evenly on all sides.
                drawSoftShadow(
                    color = Orange,
                    peakAlpha = 0.22f * glow.value,
                    spread = 14.dp.toPx(),
                    dy = 0f,
                    round = size.height / 2f,
                )
            }
            .background(trackColor.value, RoundedCornerShape(50))
            .toggleable(
                value = checked,
                interactionSource = interaction,
                indication = null, // no ripple
                role = Role.Switch,
                onValueChange = { onToggle() },
            )
            .semantics(mergeDescendants = false) {
                contentDescription = SwitchPolicy.description(checked, timeLabel)
                stateDescription = SwitchPolicy.stateLabel(checked)
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .offset(x = knobX.value, y = INSET)
                .size(KNOB)
                // Knob shadow (constant, subtle).
                .drawBehind {
                    // The 2dp dy shifts the shadow down, so it shows mostly below the knob.
                    drawSoftShadow(
                        color = Color.Black,
                        peakAlpha = 0.18f,
                        spread = 3.dp.toPx(),
                        dy = 2.dp.toPx(),
                        round = size.height / 2f,
                    )
                }
                .background(Color.White, CircleShape),
        )
    }
}

/** Layered, fading rounded rects approximating a soft shadow. */
private fun DrawScope.drawSoftShadow(
    color: Color,
    peakAlpha: Float,
    spread: Float,
    dy: Float,
    round: Float,
) {
    // At an alpha this small the shadow would not show, so all ten draws are skipped. This covers
    // the off state and the start of the fade.
    if (peakAlpha <= 0.001f) return
    val steps = 10
    // Layers are drawn from the widest (i = 10) to the narrowest. Alpha rises inward: for
    // peakAlpha 0.22, i = 10 gives 0.22 × 0.1 × 0.12 ≈ 0.0026 and i = 1 gives 0.0264. Overlapping
    // layers make the shadow darkest near the shape.
    for (i in steps downTo 1) {
        val grow = spread * i / steps
        val a = peakAlpha * (1f - (i - 1f) / steps) * 0.12f
        // Each rect grows by `grow` on every side and is shifted down by dy. Adding `grow` to the
        // corner radius keeps the rounded ends parallel to the shape's edge.
        drawRoundRect(
            color = color.copy(alpha = a),
            topLeft = Offset(-grow, -grow + dy),
            size = Size(size.width + grow * 2f, size.height + grow * 2f),
            cornerRadius = CornerRadius(round + grow),
        )
    }
}
