/*
 * Renders the 3D Motion Blur switch bound directly to the motionBlur state.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Unlike the camera toggles, the new value is written straight into motionBlur, with no helper
 * call.
 */
@Composable
internal fun ToggleMotionBlurItem(motionBlur: MutableState<Boolean>) = ToggleControlRow(
    label = "3D Motion Blur",
    isEnabled = motionBlur.value,
    onToggle = remember(motionBlur) { { c -> motionBlur.value = c } }
)
