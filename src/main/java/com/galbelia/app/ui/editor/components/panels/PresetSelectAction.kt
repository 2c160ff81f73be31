/*
 * Builds a callback that reports a chosen preset as a parameter change on the selected layer.
 */
package com.galbelia.app.ui.editor.components.panels

import com.galbelia.app.filters.FilterPreset

internal class PresetSelectAction(
    private val onParamChanged: (String, Float) -> Unit,
    private val selectedLayerId: String,
    private val preset: FilterPreset
) : () -> Unit {
    override fun invoke() {
        // For example, layer "L1" with preset id 3 sends ("L1_filterType", 3.0f).
        onParamChanged("${selectedLayerId}_filterType", preset.id.toFloat())
    }
}
