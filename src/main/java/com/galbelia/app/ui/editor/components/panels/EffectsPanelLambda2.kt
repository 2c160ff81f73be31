/*
 * Provides a singleton whose composable invoke operator draws a gray 18.dp reset icon, callable as
 * EffectsPanelLambda2().
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RotateLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object EffectsPanelLambda2 {
    @Composable
    operator fun invoke() {
        // RotateLeft comes from the non-mirrored set, so it keeps its direction in right-to-left
        // layouts.
        Icon(
            Icons.Default.RotateLeft, "Reset", Modifier.size(18.dp), Color.Gray
        )
    }
}
