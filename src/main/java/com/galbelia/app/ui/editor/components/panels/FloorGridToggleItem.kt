package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Toggle row for the floor grid, shown as a lazy list item of the 3D panel. */
internal class FloorGridToggleItem(
    private val showGrid: MutableState<Boolean>,
    private val showAxes: MutableState<Boolean>,
    private val gridDensity: MutableState<Float>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        ToggleControlRow(
            "Floor Grid",
            showGrid.value
        ) {
            // The new checked state is passed positionally here, while the axes toggle passes its
            // value by name.
            updateEnvGrid(
                showGrid,
                showAxes,
                gridDensity,
                it
            )
        }
    }
}
