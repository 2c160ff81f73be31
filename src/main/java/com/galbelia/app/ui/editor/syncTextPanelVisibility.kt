/*
 * Shows or hides the text panel whenever the active tool or the selected layer changes. The panel
 * stays open only while the Text tool is active and the selection in the active layer list has an
 * id starting with "text" or "caption". Opening it closes the five other panels, so only one panel
 * shows.
 */
package com.galbelia.app.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

@Composable
fun syncTextPanelVisibility(
    activeTool: MutableState<String>,
    layers: androidx.compose.runtime.snapshots.SnapshotStateList<TimelineLayer>,
    activeTabId: MutableState<String>,
    selectedLayerId: MutableState<String?>,
    showTextPanel: MutableState<Boolean>,
    showTransformPanel: MutableState<Boolean>,
    showSpeedPanel: MutableState<Boolean>,
    showTransitionPanel: MutableState<Boolean>,
    showEffectsLibrary: MutableState<Boolean>,
    showEffectControlsPanel: MutableState<Boolean>
) {
    // Only these two values are keys, so a change to the layers or the tab alone does not rerun
    // the check.
    LaunchedEffect(activeTool.value, selectedLayerId.value) {
        if (activeTool.value == "Text") {
            // The selected id is searched in the list that getActiveLayersList returns for the
            // current tab.
            val selectedLayer = getActiveLayersList(layers, activeTabId)
                .find { it.id == selectedLayerId.value }
            // Only text and caption layers open the text panel
            if (selectedLayer != null &&
                (selectedLayer.id.startsWith("text") || selectedLayer.id.startsWith("caption"))
            ) {
                showTextPanel.value = true
                showTransformPanel.value = false
                showSpeedPanel.value = false
                showTransitionPanel.value = false
                showEffectsLibrary.value = false
                showEffectControlsPanel.value = false
            } else {
                // A missing or non-text selection closes the text panel and leaves the other
                // panels unchanged.
                showTextPanel.value = false
            }
        } else {
            showTextPanel.value = false
        }
    }
}
