package com.galbelia.app.ui.editor.components.panels

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import com.galbelia.app.filters.FilterCategory

// Approximates a filter preset with a colour filter for previews; null when the preset id has none.
fun getSimulatedColorFilter(presetId: Int): ColorFilter? {
    return when (presetId) {
        // Each matrix is a row-major 4x5 layout: four channel rows, with the fifth column an
        // offset in 0–255 units. Alpha passes through unchanged.
        1 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(1.1f, 0f, 0f, 0f, 5f, 0f, 0.98f, 0f, 0f, 5f, 0f, 0f, 0.9f, 0f, 10f, 0f, 0f, 0f, 1f, 0f)))
        2 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(0.82f, 0f, 0f, 0f, 22f, 0f, 0.82f, 0f, 0f, 22f, 0f, 0f, 0.82f, 0f, 22f, 0f, 0f, 0f, 1f, 0f)))
        3 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(1.2f, 0f, 0f, 0f, -10f, 0f, 1.05f, 0f, 0f, -5f, 0f, 0f, 1.3f, 0f, 15f, 0f, 0f, 0f, 1f, 0f)))
        4 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(1.05f, 0f, 0f, 0f, 5f, 0f, 1.12f, 0f, 0f, 12f, 0f, 0f, 0.72f, 0f, 2f, 0f, 0f, 0f, 1f, 0f)))
        5 -> {
            val matrix = ColorMatrix()
            // Keeps 35% of the colour saturation. Unlike the other presets, this one is built by a
            // call rather than written out as a literal.
            matrix.setToSaturation(0.35f)
            ColorFilter.colorMatrix(matrix)
        }
        6 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(0.82f, 0f, 0f, 0f, 0f, 0f, 0.98f, 0f, 0f, 0f, 0f, 0f, 1.25f, 0f, 10f, 0f, 0f, 0f, 1f, 0f)))
        7 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(1.0f, 0f, 0f, 0f, 0f, 0f, 1.20f, 0f, 0f, 10f, 0f, 0f, 1.10f, 0f, 5f, 0f, 0f, 0f, 1f, 0f)))
        8 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(1.05f, 0f, 0f, 0f, 0f, 0f, 0.92f, 0f, 0f, 0f, 0f, 0f, 0.85f, 0f, 0f, 0f, 0f, 0f, 1f, 0f)))
        9 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(1.15f, 0f, 0f, 0f, 10f, 0f, 1.05f, 0f, 0f, 5f, 0f, 0f, 0.88f, 0f, 0f, 0f, 0f, 0f, 1f, 0f)))
        10 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(1.02f, 0f, 0f, 0f, 2f, 0f, 0.98f, 0f, 0f, 5f, 0f, 0f, 0.95f, 0f, 8f, 0f, 0f, 0f, 1f, 0f)))
        11 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(1.1f, 0f, 0f, 0f, 8f, 0f, 1.02f, 0f, 0f, 8f, 0f, 0f, 0.8f, 0f, 2f, 0f, 0f, 0f, 1f, 0f)))
        // Tints at 15% alpha with ColorBurn blending instead of using a matrix.
        12 -> ColorFilter.tint(Color(0xFFE1BEE7).copy(alpha = 0.15f), BlendMode.ColorBurn)
        13 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(0.92f, 0f, 0f, 0f, 0f, 0f, 0.98f, 0f, 0f, 0f, 0f, 0f, 1.14f, 0f, 0f, 0f, 0f, 0f, 1f, 0f)))
        // The 0.5 entries in the third column add half the input blue to both red and green.
        14 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(0.9f, 0.0f, 0.5f, 0f, 10f, 0.0f, 0.95f, 0.5f, 0f, 5f, 0.0f, 0.0f, 1.3f, 0f, 20f, 0.0f, 0.0f, 0.0f, 1f, 0f)))
        // Each channel maps to 1.25x − 25. For example, 100 stays 100, 200 becomes 225, and 0 goes
        // to −25, which is clamped to 0.
        15 -> ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(1.25f, 0f, 0f, 0f, -25f, 0f, 1.25f, 0f, 0f, -25f, 0f, 0f, 1.25f, 0f, -25f, 0f, 0f, 0f, 1f, 0f)))
        else -> null
    }
}

private fun setFilterCategory(state: MutableState<FilterCategory>, category: FilterCategory) {
    state.value = category
}

private fun setFilterText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun gradientSliderValue(state: State<Float>) = state.value

private fun gradientSliderOnChange(state: State<(Float) -> Unit>) = state.value
