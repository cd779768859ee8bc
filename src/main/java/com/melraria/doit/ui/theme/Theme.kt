package com.melraria.doit.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

// The same values as res/values/colors.xml (ink, paper, alarm).
private val Ink = Color(0xFF090909)
private val Paper = Color(0xFFF3F0E8)
private val Alarm = Color(0xFFFF4D00)

/** The alarm orange darkened so that text on paper stays readable. */
private val AlarmOnPaper = Color(0xFFB83600)

private val DarkColors = darkColorScheme(
    primary = Alarm,
    onPrimary = Color(0xFF190800),
    background = Ink,
    onBackground = Paper,
    surface = Ink,
    onSurface = Paper,
    surfaceVariant = Color(0xFF242220),
    onSurfaceVariant = Color(0xFFB7B1A6),
)

private val LightColors = lightColorScheme(
    primary = Alarm,
    onPrimary = Color(0xFF190800),
    background = Paper,
    onBackground = Ink,
    surface = Paper,
    onSurface = Ink,
    surfaceVariant = Color(0xFFE6E1D6),
    onSurfaceVariant = Color(0xFF5F5F63),
)

/** The app's Material theme: ink on paper, or paper on ink when [dark], with the alarm orange as primary. */
@Composable
fun DoItTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}

/** The accent for text: the alarm orange on a dark background, a darker orange on a light one. */
val ColorScheme.accentText: Color
    get() = if (background.luminance() < 0.5f) Alarm else AlarmOnPaper

/** Shown while the store and the demo answer load. */
@Composable
fun DoItLoading() {
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
    }
}
