/*
 * Keeps the active tool in step with the selected layer. Selecting a layer whose id starts with
 * "text" or "caption" switches to the Text tool and leaves only the text panel open. Any other
 * selection while Text is active falls back to "Selection" and closes the text panel.
 */
package com.galbelia.app.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

@Composable
fun syncTextToolForSelection(
    layers: androidx.compose.runtime.snapshots.SnapshotStateList<TimelineLayer>,
    activeTabId: MutableState<String>,
    selectedLayerId: MutableState<String?>,
    activeTool: MutableState<String>,
    showTextPanel: MutableState<Boolean>,
    showTransformPanel: MutableState<Boolean>,
    showSpeedPanel: MutableState<Boolean>,
    showTransitionPanel: MutableState<Boolean>,
    showEffectsLibrary: MutableState<Boolean>,
    showEffectControlsPanel: MutableState<Boolean>
) {
    // This effect is keyed only on the selection, so switching tools by hand does not rerun it.
    LaunchedEffect(selectedLayerId.value) {
        val selectedLayer = getActiveLayersList(layers, activeTabId)
            .find { it.id == selectedLayerId.value }
        // Selecting a text or caption layer switches to the text tool
        if (selectedLayer != null &&
            (selectedLayer.id.startsWith("text") || selectedLayer.id.startsWith("caption"))
        ) {
            // Setting the tool to "Text" also reruns syncTextPanelVisibility, which reaches the
            // same panel state.
            activeTool.value = "Text"
            showTextPanel.value = true
            showTransformPanel.value = false
            showSpeedPanel.value = false
            showTransitionPanel.value = false
            showEffectsLibrary.value = false
            showEffectControlsPanel.value = false
        } else if (activeTool.value == "Text") {
            activeTool.value = "Selection"
            showTextPanel.value = false
        }
    }
}
