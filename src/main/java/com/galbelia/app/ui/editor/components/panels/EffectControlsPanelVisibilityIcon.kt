/*
 * Shows whether an effect is switched off: a crossed-out eye in gray when disabled, otherwise an
 * open eye in the accent colour from AppSettings.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.galbelia.app.data.AppSettings

/**
 * This only draws the icon and has no click handling, so any toggling must come from the caller.
 */
@Composable
internal fun EffectControlsPanelVisibilityIcon(isDisabled: Boolean) {
    Icon(
        imageVector = if (isDisabled) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        contentDescription = "Toggle Visibility",
        modifier = Modifier.size(17.dp),
        tint = if (isDisabled) Color.Gray else AppSettings.accentColor
    )
}
