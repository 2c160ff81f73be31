package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lazy list item: filter strength scrubber, or a hint when no filter preset is selected.
@Composable
internal fun LazyItemScope.FilterStrengthItem(
    filterType: Int,
    filterIntensity: Float,
    hasKeyframe: (String) -> Boolean,
    hasKeyframeAtPlayhead: (String) -> Boolean,
    onParamChanged: (String, Float) -> Unit,
    selectedLayerId: String,
    onSaveToHistory: () -> Unit,
    activeProperty: MutableState<String>
) {
    Spacer(modifier = Modifier.height(4.dp))
    // A filterType of 0 or below means no preset is chosen, so the hint shows instead of the
    // scrubber.
    if (filterType > 0) {
        // Intensity is stored as 0..1 but shown as 0..100 percent; drag deltas come back in
        // percent, so 0.5 plus a drag of 10 becomes 0.6, clamped to 0..1. Reset writes 1.0, which
        // shows as 100%.
        FilterScrubberRow(
            "Filter Strength",
            filterIntensity * 100f,
            0f..100f,
            "%",
            activeProperty.value == "Filter Strength",
            hasKeyframe("filterIntensity"),
            hasKeyframeAtPlayhead("filterIntensity"),
            { activeProperty.value = "Filter Strength" },
            { df -> onParamChanged("${selectedLayerId}_filterIntensity", (filterIntensity + df * 0.01f).coerceIn(0f, 1f)) },
            { onParamChanged("${selectedLayerId}_filterIntensity", 1.0f) },
            onSaveToHistory
        )
    } else {
        Box(modifier = Modifier.fillMaxWidth().height(32.dp), contentAlignment = Alignment.Center) {
            Text("Select a filter preset to customize its strength", color = Color.DarkGray, fontSize = 10.sp)
        }
    }
}
