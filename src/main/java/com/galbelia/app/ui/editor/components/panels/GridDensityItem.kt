/*
 * Shows grid density as a scrubber row in pixels, from 10 to 500, and highlights it when the
 * active property is "Grid Density". Drag deltas and double taps both call updateEnvGrid with the
 * grid and axes flags and the density state, passing only the new density.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class GridDensityItem(
    private val activeProperty: String,
    private val onActivePropertyChange: (String) -> Unit,
    private val gridDensity: MutableState<Float>,
    private val showGrid: MutableState<Boolean>,
    private val showAxes: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val gridDensityValue = gridDensity.value
        val densityRange = 10f..500f
        // This comparison and the onActivate callback use the same literal string, so both must
        // change together.
        val isActive = activeProperty == "Grid Density"
        
        val onActivate = remember(onActivePropertyChange) {
            { onActivePropertyChange("Grid Density") }
        }
        // Scrubbing adds the drag delta to the current density, kept within the slider range
        val onDensityChange = remember(gridDensity, showGrid, showAxes) {
            { delta: Float ->
                val newDensity = (gridDensity.value + delta).coerceIn(10.0f, 500.0f)
                updateEnvGrid(showGrid, showAxes, gridDensity, density = newDensity)
            }
        }
        // Double tap resets the density to 100
        val onReset = remember(showGrid, showAxes, gridDensity) {
            {
                updateEnvGrid(showGrid, showAxes, gridDensity, density = 100.0f)
            }
        }
        
        TransformStyleScrubberRow(
            label = "Grid Density",
            value = gridDensityValue,
            range = densityRange,
            valueSuffix = "px",
            isActive = isActive,
            onActivate = onActivate,
            onValueChange = onDensityChange,
            onDoubleTap = onReset,
        )
    }
}
