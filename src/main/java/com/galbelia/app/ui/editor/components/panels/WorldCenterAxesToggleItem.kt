package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Toggle row for the world center axes, shown as a lazy list item of the 3D panel. */
internal class WorldCenterAxesToggleItem(
    private val showGrid: MutableState<Boolean>,
    private val showAxes: MutableState<Boolean>,
    private val gridDensity: MutableState<Float>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        ToggleControlRow(
            "World Center Axes",
            showAxes.value
        ) {
            // The new state goes to showAxes by name, while the floor grid toggle passes it
            // positionally, so argument order matters there.
            updateEnvGrid(
                showGrid,
                showAxes,
                gridDensity,
                showAxes = it
            )
        }
    }
}
