/*
 * Keeps one app-wide clipboard of copied timeline layers in Compose state, so composables that
 * read it recompose when copyLayers or clear replaces the list; each copy replaces the earlier
 * contents.
 */
package com.galbelia.app.data

import androidx.compose.runtime.mutableStateOf

import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

object ClipboardStore {
    /**
     * The list is always swapped whole and never changed in place, so each assignment is one
     * observable change.
     */
    private val copiedLayersState = mutableStateOf<List<CopiedLayerData>>(emptyList())
    
    val copiedData: List<CopiedLayerData> get() = copiedLayersState.value
    val copiedLayers: List<TimelineLayer> get() = copiedLayersState.value.map { it.layer }
    
    fun copyLayers(layersList: List<TimelineLayer>, effectParams: Map<String, Float> = emptyMap(), disabledEffects: Map<String, Boolean> = emptyMap()) {
        // The underscore keeps ids that share a start apart: for id 3, key 3_blur is kept but
        // 31_blur is not.
        val dataList = layersList.map { layer ->
            val layerPrefix = "${layer.id}_"
            
            // Filter effect params
            val params = effectParams.filterKeys { it.startsWith(layerPrefix) }
            
            // Filter disabled effects
            val disabled = disabledEffects.filterKeys { it.startsWith(layerPrefix) }
            
            // Copy keyframe lists
            val copiedKeyframes = layer.keyframes.mapValues { (_, kfList) ->
                kfList.toList()
            }
            
            CopiedLayerData(
                layer = layer.copy(keyframes = copiedKeyframes),
                effectParams = params,
                disabledEffects = disabled
            )
        }
        // Assigned only after every layer is built, so an empty input list empties the clipboard.
        copiedLayersState.value = dataList
    }
    
    fun hasCopiedLayers(): Boolean = copiedLayersState.value.isNotEmpty()
    
    fun clear() { copiedLayersState.value = emptyList() }
}
