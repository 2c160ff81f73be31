/*
 * Holds two fixed composable label lambdas, each created once when the object is initialized and
 * then shared by every caller instead of being rebuilt.
 */
package com.galbelia.app.ui.editor.components.panels.text

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings

/**
 * Shared composable button labels used by TextColorPickerDialog.
 */
object ComposableSingletonsTextColorPickerDialog {
    /**
     * Bold label tinted with AppSettings.accentColor, read each time the lambda composes.
     */
    @JvmStatic
    internal val lambda1: (@Composable RowScope.() -> Unit) = { Text("Apply", color = AppSettings.accentColor, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

    /**
     * A gray, non-bold label; the RowScope receiver fits Material3 button content slots.
     */
    @JvmStatic
    internal val lambda2: (@Composable RowScope.() -> Unit) = { Text("Cancel", color = Color.Gray, fontSize = 11.sp) }
}
