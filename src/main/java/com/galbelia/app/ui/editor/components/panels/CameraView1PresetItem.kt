/*
 * Shows a preset chip labelled "Camera View 1" that is selected while the shared view-name state
 * equals that label, and a click sends a fixed orbit to updateOrbit.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CameraView1PresetItem(
    private val orbitRotXState: MutableState<Float>,
    private val orbitRotYState: MutableState<Float>,
    private val activeViewNameState: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val isSelected = activeViewNameState.value == "Camera View 1"
        // The click passes orbit values 20 and -35 with this chip's own label; unlike the Active
        // Camera chip, no native call follows.
        NormalTextPresetChip(
            name = "Camera View 1",
            isSelected = isSelected,
            onClick = {
                updateOrbit(orbitRotXState, orbitRotYState, activeViewNameState, 20f, -35f, "Camera View 1")
            }
        )
    }
}
