/*
 * Draws one full-screen step of a setup flow that presents a demo, with a progress label, a
 * centered title and body, and a start and a skip action. It keeps no state: the caller supplies
 * the step numbers and both callbacks, and the screen only hands onStart to SetupButton and wires
 * onSkip to a tappable text row. A safe-area padded box holds a width-capped column, and a
 * weighted middle box pushes the actions to the bottom.
 */
package com.melraria.doit.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import com.melraria.doit.R
import com.melraria.doit.alarm.AlarmContract

/**
 * Step and total are passed straight into the setup_step string without checks, so any values the
 * caller gives, even a step above total, are shown as they are.
 */
@Composable
fun DemoScreen(step: Int, total: Int, onStart: () -> Unit, onSkip: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 28.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            Column(
                Modifier
                    .widthIn(max = 520.dp)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(24.dp))
                Text(
                    stringResource(R.string.setup_step, step, total),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Weight 1f gives this box all the height left after the label, spacers and both
                // actions, so the title block is centered in that space and the actions stay at
                // the bottom.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            stringResource(R.string.demo_title),
                            fontSize = 36.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            lineHeight = 40.sp,
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            stringResource(R.string.demo_body, AlarmContract.STEP_GOAL),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 20.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 26.sp,
                        )
                    }
                }

                SetupButton(stringResource(R.string.demo_start), onStart, Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                // Clip comes before clickable so the ripple takes the pill shape, and 28dp corners
                // are half the 56dp minimum height; Role.Button makes accessibility services
                // report this text row as a button.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .clip(RoundedCornerShape(28.dp))
                        .clickable(role = Role.Button, onClick = onSkip),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(stringResource(R.string.demo_skip), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}
