/*
 * Holds five composable lambdas stored as top-level vals. Four draw small Material icons with a
 * fixed size and tint, and closeLabel draws a bold accent-colored label. Because they are vals,
 * each lambda object is created once and shared by every use.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galbelia.app.data.AppSettings

/**
 * Uses the auto-mirrored arrow, so it flips direction in right-to-left layouts.
 */
internal val effectControlsLambda1 = @Composable {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(20.dp), tint = Color.White)
}

internal val effectControlsLambda2 = @Composable {
    Icon(Icons.Filled.MoreHoriz, contentDescription = "More Options", modifier = Modifier.size(20.dp), tint = Color.Gray)
}

/**
 * The size is set by the modifier, overriding Icon's default of 24.dp. This icon is 16.dp, smaller
 * than the 20.dp icons above.
 */
internal val optionsIcon = @Composable {
    Icon(Icons.Filled.MoreVert, contentDescription = "Options", modifier = Modifier.size(16.dp), tint = Color.LightGray)
}

internal val effectControlsLambda4 = @Composable {
    Icon(Icons.Filled.Delete, contentDescription = "Delete", modifier = Modifier.size(16.dp), tint = Color(0xFFFF5252))
}

/**
 * The explicit function type is needed because a bare lambda literal cannot declare a RowScope
 * receiver. The text color is read from AppSettings.accentColor on each composition.
 */
internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text("Close", color = AppSettings.accentColor, fontWeight = FontWeight.Bold)
}
