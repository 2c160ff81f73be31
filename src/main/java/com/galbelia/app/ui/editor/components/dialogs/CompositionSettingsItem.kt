/*
 * Holds one composition's settings as an immutable value: frame size, frame rate, background
 * color, length mode and custom duration.
 */
package com.galbelia.app.ui.editor.components.dialogs

import androidx.compose.ui.graphics.Color

data class CompositionSettingsItem(
    val id: String,
    val displayName: String,
    val name: String,
    val ratio: String,
    val width: Int,
    val height: Int,
    val fps: Int,
    val bgColor: Color,
    val lengthMode: String,
    val customDurationMs: Long,
    val isRoot: Boolean = false
)
