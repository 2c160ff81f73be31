/*
 * Defines fixed composable lambdas for the audio control panel: a white back arrow, a gray "Reset
 * All" label, and a row that pairs a music-note icon with an extract-audio label. Each is a
 * top-level value built once, so every use receives the same lambda instance. None of them takes
 * parameters or reads state.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable content used by the audio control panel.
 */

internal val backIcon: @Composable () -> Unit = {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(18.dp), tint = Color.White)
                    }

/**
 * The RowScope receiver means this can only run inside a Row-based slot, such as a button's
 * content.
 */
internal val resetAllLabel: @Composable RowScope.() -> Unit = {
                        Text("Reset All", color = Color.Gray, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                    }

/**
 * The RowScope receiver lays out the icon, the 6 dp spacer and the text side by side. The text
 * sets no color, so it takes the surrounding content color.
 */
internal val audioControlPanelLambda3: @Composable RowScope.() -> Unit = {
                Icon(Icons.Default.MusicNote, contentDescription = "Extract Audio", modifier = Modifier.size(14.dp), tint = Color.White)
                Spacer(Modifier.width(6.dp))
                Text("Extract Standalone Audio Track", fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
