/*
 * Renders a switch bound to showCameraGizmo. Its toggle passes all five advanced camera state
 * holders to updateAdvParams and overrides only showCameraGizmo with the new value.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * The toggle lambda is keyed on the five state holders, so it is rebuilt only when a holder object
 * is replaced, not when a held value changes.
 */
@Composable
internal fun ToggleCameraGizmoItem(autoDamping: MutableState<Boolean>, targetTracking: MutableState<Boolean>, showFrustumCone: MutableState<Boolean>, showClipLabels: MutableState<Boolean>, showCameraGizmo: MutableState<Boolean>) = ToggleControlRow(
    label = "Show Camera Gizmo",
    isEnabled = showCameraGizmo.value,
    onToggle = remember(autoDamping, targetTracking, showFrustumCone, showClipLabels, showCameraGizmo) { { c -> updateAdvParams(autoDamping, targetTracking, showFrustumCone, showClipLabels, showCameraGizmo, showCameraGizmo = c) } }
)
