/*
 * Two modal color pickers built on Material3 AlertDialog, each showing a fixed palette as a grid
 * of tappable swatches. Tapping a swatch passes its color to onColorSelected. Tapping outside the
 * dialog or pressing its single button calls onDismiss. Neither dialog closes itself after a
 * selection, so the caller must hide it. Neither keeps any state: the background picker reads the
 * current choice from its parameter and its highlight color from AppSettings.accentColor.
 */
package com.galbelia.app.ui.editor.components.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.galbelia.app.data.AppSettings

/**
 * Shows eight background colors and marks the one equal to currentBgColor with a 2dp accent
 * border. Equality is by color value, so passing Color(0xFF121212) highlights the third swatch,
 * and a color outside the palette highlights none.
 */
@Composable
fun BgPickerOverlayDialog(
    currentBgColor: Color,
    onDismiss: () -> Unit,
    onColorSelected: (Color) -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF1E1E26),
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close", color = Color.White) }
        },
        title = { Text("Background Color", color = Color.White) },
        text = {
            val bgColors = listOf(
                Color.Transparent, Color.Black, Color(0xFF121212), Color.White,
                Color.Red, Color.Green, Color.Blue, Color(0xFF7C4DFF)
            )
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier.height(120.dp)
            ) {
                // Items are addressed by index into bgColors. Eight colors in four columns make
                // two rows of 36dp, 72dp in total, which fits within the grid's 120dp height.
                items(bgColors.size) { i ->
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .padding(4.dp)
                            .background(
                                if (bgColors[i] == Color.Transparent) Color.LightGray else bgColors[i],
                                RoundedCornerShape(4.dp)
                            )
                            .border(
                                if (currentBgColor == bgColors[i]) 2.dp else 0.dp,
                                AppSettings.accentColor,
                                RoundedCornerShape(4.dp)
                            )
                            .clickable { onColorSelected(bgColors[i]) },
                        contentAlignment = Alignment.Center
                    ) {
                        // Transparent would not show against the dark container, so it is drawn as
                        // light gray with a black grid icon. The callback still receives
                        // Color.Transparent.
                        if (bgColors[i] == Color.Transparent) Icon(
                            Icons.Default.GridOn,
                            null,
                            modifier = Modifier.size(14.dp),
                            tint = Color.Black
                        )
                    }
                }
            }
        }
    )
}

/**
 * Shows ten fixed colors for a new layer and highlights no current choice, because no current
 * color is passed in.
 */
@Composable
fun ColorPickerOverlayDialog(
    pendingLayerType: String,
    onDismiss: () -> Unit,
    onColorSelected: (Color) -> Unit
) {
    // Only the exact string "Solid" gives the solid title. Any other value, including "solid" or
    // an empty string, gets the shape title.
    val pickerTitle = if (pendingLayerType == "Solid") "Choose Solid Color" else "Choose Shape Color"
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF1E1E26),
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Cancel", color = Color.White) }
        },
        title = { Text(pickerTitle, color = Color.White) },
        text = {
            val colors = listOf(
                Color.Red, Color.Green, Color.Blue, Color.Yellow, Color.Cyan,
                Color.Magenta, Color(0xFF7C4DFF), Color.White, Color.Gray, Color.Black
            )
            LazyVerticalGrid(
                columns = GridCells.Fixed(5),
                modifier = Modifier.height(100.dp)
            ) {
                // Ten colors in five columns make two rows of 32dp, 64dp in total, within the
                // 100dp height. The Cancel button only calls onDismiss and reports no color.
                items(colors.size) { i ->
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .padding(4.dp)
                            .background(colors[i], RoundedCornerShape(4.dp))
                            .clickable { onColorSelected(colors[i]) }
                    )
                }
            }
        }
    )
}
