/*
 * Renders the Show Focus Info Labels switch, which reads showClipLabels. Its toggle passes all
 * five advanced camera states to updateAdvParams and overrides only showClipLabels.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * The toggle lambda is keyed on the five holder objects, so the same lambda is reused while only
 * their values change.
 */
@Composable
internal fun ToggleFocusInfoLabelsItem(autoDamping: MutableState<Boolean>, targetTracking: MutableState<Boolean>, showFrustumCone: MutableState<Boolean>, showClipLabels: MutableState<Boolean>, showCameraGizmo: MutableState<Boolean>) = ToggleControlRow(
    label = "Show Focus Info Labels",
    isEnabled = showClipLabels.value,
    onToggle = remember(autoDamping, targetTracking, showFrustumCone, showClipLabels, showCameraGizmo) { { c -> updateAdvParams(autoDamping, targetTracking, showFrustumCone, showClipLabels, showCameraGizmo, showClipLabels = c) } }
)
