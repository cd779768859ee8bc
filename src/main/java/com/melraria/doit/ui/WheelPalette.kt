package com.melraria.doit.ui

import androidx.compose.ui.graphics.Color

/** The colours one wheel state is drawn with. */
data class WheelPalette(
    val selected: Color,
    val other: Color,
    val pill: Color,
    val colon: Color,
)
