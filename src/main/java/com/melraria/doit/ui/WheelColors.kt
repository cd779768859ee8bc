/*
 * Picks one of four fixed wheel palettes by armed state and dark mode; both armed palettes reuse
 * the accent for the selected digit and colon.
 */
package com.melraria.doit.ui

import androidx.compose.ui.graphics.Color

/**
 * The wheel's colours, one palette for each of armed and disarmed, in light and
 * dark mode.
 */
object WheelColors {
    val Orange = Color(0xFFFF4D00)

    val LightOff = WheelPalette(
        selected = Color(0xFF636366),
        other = Color(0xFF767679),
        pill = Color(0xFFF2F2F7),
        colon = Color(0xFF636366),
    )
    /**
     * Positional arguments follow WheelPalette's order: selected, other, pill, colon.
     */
    val LightOn = WheelPalette(Orange, Color(0xFF6C6C70), Color(0xFFFFF6F1), Orange)
    val DarkOff = WheelPalette(
        selected = Color(0xFFB7B1A6),
        other = Color(0xFF8E8E93),
        pill = Color(0xFF242220),
        colon = Color(0xFFB7B1A6),
    )
    val DarkOn = WheelPalette(Orange, Color(0xFF8E8E93), Color(0xFF3A1A08), Orange)

    /**
     * Dark is tested first, so armed in dark mode gives DarkOn, and armed in light mode gives
     * LightOn.
     */
    fun of(armed: Boolean, dark: Boolean): WheelPalette = when {
        dark && armed -> DarkOn
        dark -> DarkOff
        armed -> LightOn
        else -> LightOff
    }
}
