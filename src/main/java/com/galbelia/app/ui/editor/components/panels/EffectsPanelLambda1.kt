/*
 * Wraps a white 18.dp back-arrow icon in a singleton object whose invoke operator lets callers
 * write EffectsPanelLambda1().
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object EffectsPanelLambda1 {
    @Composable
    operator fun invoke() {
        // Arguments are positional, in Icon's order: description, modifier, tint.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", Modifier.size(18.dp), Color.White)
    }
}
