package com.galbelia.app.ui.editor

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.utils.updateLayerInTree

class EditorScreenState {
    private val showTransformPanelState: MutableState<Boolean> = mutableStateOf(false)
    private val rotationXState: MutableFloatState = mutableFloatStateOf(0f)
    private val rotationYState: MutableFloatState = mutableFloatStateOf(0f)
    private val rotationZState: MutableFloatState = mutableFloatStateOf(0f)
    private val depthValState: MutableFloatState = mutableFloatStateOf(0f)
    private val is3DLayerState: MutableState<Boolean> = mutableStateOf(false)
    private val showSpeedPanelState: MutableState<Boolean> = mutableStateOf(false)
    val layers: SnapshotStateList<TimelineLayer> = mutableStateListOf()

    fun connectLayersToNull(targetLayerIds: Set<String>, nullLayerId: String) {
        if (targetLayerIds.isEmpty() || nullLayerId.isEmpty()) return
        saveToHistory()
        // The null layer must exist in the active composition
        activeLayersList.find { it.id == nullLayerId } ?: return
        // The null layer is dropped from the targets so it never becomes its own parent. For
        // example, targets {a, n} with null layer n re-parent only a.
        val targetList = targetLayerIds.filter { it != nullLayerId }
        if (targetList.isEmpty()) return

        // On the "root" tab the top-level layers are edited. Otherwise only the direct
        // nestedLayers of the composition whose id is activeTabId change.
        if (activeTabId == "root") {
            val updated = layers.map { lyr ->
                if (targetList.contains(lyr.id)) {
                    lyr.copy(parentId = nullLayerId)
                } else lyr
            }
            // Contents are replaced in place because layers is a val that observers hold.
            layers.clear()
            layers.addAll(updated)
        } else {
            val updatedTree = updateLayerInTree(layers, activeTabId) { comp ->
                val nested = comp.nestedLayers.map { lyr ->
                    if (targetList.contains(lyr.id)) {
                        lyr.copy(parentId = nullLayerId)
                    } else lyr
                }
                comp.copy(nestedLayers = nested)
            }
            layers.clear()
            layers.addAll(updatedTree)
        }
    }

    /**
     * Any listed layer loses its parent, whatever layer it was linked to. No null-layer existence
     * check is made here.
     */
    fun disconnectLayersFromNull(targetLayerIds: Set<String>) {
        if (targetLayerIds.isEmpty()) return
        saveToHistory()
        if (activeTabId == "root") {
            val updated = layers.map { lyr ->
                if (targetLayerIds.contains(lyr.id)) {
                    lyr.copy(parentId = null)
                } else lyr
            }
            layers.clear()
            layers.addAll(updated)
        } else {
            val updatedTree = updateLayerInTree(layers, activeTabId) { comp ->
                val nested = comp.nestedLayers.map { lyr ->
                    if (targetLayerIds.contains(lyr.id)) {
                        lyr.copy(parentId = null)
                    } else lyr
                }
                comp.copy(nestedLayers = nested)
            }
            layers.clear()
            layers.addAll(updatedTree)
        }
    }

    // Maps the displayed property label to its layer field key
    fun getActivePropertyName(): String = when (activeProperty) {
        "Position X" -> "posX"
        "Position Y" -> "posY"
        "Scale" -> "scale"
        "Rotation" -> "rotationAngle"
        "Opacity" -> "opacityVal"
        "Speed" -> "speed"
        "Anchor X" -> "anchorX"
        "Anchor Y" -> "anchorY"
        else -> "posX"
    }
}
