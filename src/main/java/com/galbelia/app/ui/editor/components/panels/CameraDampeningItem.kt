/*
 * Renders the camera dampening switch as a toggle row that shows the autoDamping flag. Each toggle
 * passes all five camera flags to updateAdvParams, with only the damping argument set to the new
 * value. The row therefore relies on that helper to apply the change.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CameraDampeningItem(
    private val autoDamping: MutableState<Boolean>,
    private val targetTracking: MutableState<Boolean>,
    private val showFrustumCone: MutableState<Boolean>,
    private val showClipLabels: MutableState<Boolean>,
    private val showCameraGizmo: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val enabled = autoDamping.value
        
        // The callback is keyed on all five state holders, so the same lambda object is kept
        // across recompositions until one of those holders is replaced.
        val onToggle = remember(autoDamping, targetTracking, showFrustumCone, showClipLabels, showCameraGizmo) {
            { newVal: Boolean ->
                updateAdvParams(
                    autoDamping,
                    targetTracking,
                    showFrustumCone,
                    showClipLabels,
                    showCameraGizmo,
                    damping = newVal,
                )
            }
        }
        
        ToggleControlRow(
            label = "Camera Dampening",
            isEnabled = enabled,
            onToggle = onToggle,
        )
    }
}
