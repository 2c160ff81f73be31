/*
 * Keeps a back-arrow icon and a reset label as composable lambdas created once with the object and
 * shared by every use. The icon takes no receiver, while the label needs a RowScope, so they fill
 * different content slots.
 */
package com.galbelia.app.ui.editor.components.panels.text

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable content (back icon, reset label) used by TextControlPanel.
 */
object ComposableSingletonsTextControlPanel {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and the explicit white tint
     * overrides the surrounding content color.
     */
    @JvmStatic
    internal val lambda1: (@Composable () -> Unit) = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(20.dp), tint = Color.White) }

    /**
     * Gray like the Cancel label, but bold.
     */
    @JvmStatic
    internal val lambda2: (@Composable RowScope.() -> Unit) = { Text("Reset All", color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
}
