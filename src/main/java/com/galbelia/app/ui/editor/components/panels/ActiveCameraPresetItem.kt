/*
 * Shows a preset chip labelled "Active Camera" for a lazy list; it reads as selected while the
 * shared view-name state holds that label, and a click zeroes both orbit rotations and then calls
 * the native camera reset.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galbelia.app.native_.NativeEngine

internal class ActiveCameraPresetItem(
    private val orbitRotXState: MutableState<Float>,
    private val orbitRotYState: MutableState<Float>,
    private val activeViewNameState: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Selection is a plain string match, so the label passed to updateOrbit below must stay
        // identical or the chip will not highlight after a click.
        val isSelected = activeViewNameState.value == "Active Camera"
        NormalTextPresetChip(
            name = "Active Camera",
            isSelected = isSelected,
            onClick = {
                updateOrbit(orbitRotXState, orbitRotYState, activeViewNameState, 0f, 0f, "Active Camera")
                NativeEngine.nativeResetCamera3D()
            }
        )
    }
}
