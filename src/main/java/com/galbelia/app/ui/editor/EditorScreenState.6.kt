package com.galbelia.app.ui.editor

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import com.galbelia.app.data.ClipboardStore
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.utils.CubicBezierInterpolator
import com.galbelia.app.ui.editor.utils.findNestedComposition
import com.galbelia.app.ui.editor.utils.updateLayerInTree
import kotlin.math.abs

class EditorScreenState {
    // -------------------------------------------------------------------------
    // Core Timeline & Layer Management State
    // -------------------------------------------------------------------------
    
    val layers = mutableStateListOf<TimelineLayer>()
    val undoStack = mutableStateListOf<List<TimelineLayer>>()
    val redoStack = mutableStateListOf<List<TimelineLayer>>()
    val selectedLayerIds = mutableStateListOf<String>()
    
    val layerEffectParams = mutableStateMapOf<String, Float>()
    val layerDisabledEffects = mutableStateMapOf<String, Boolean>()

    /**
     * Duplicating pushes a history snapshot first, so one undo removes every copy at once. An
     * empty selection returns before that, so no empty history entry is recorded.
     */
    fun duplicateSelectedLayers() {
        val selected = selectedLayersList
        if (selected.isEmpty()) return
        saveToHistory()

        val newLayers = mutableListOf<TimelineLayer>()
        val newIds = mutableListOf<String>()

        for (layer in selected) {
            // The millisecond clock alone can repeat within one loop, so the random suffix is what
            // tells apart copies made in the same millisecond.
            val newId = "${layer.id}_copy_${System.currentTimeMillis()}_${(100..999).random()}"
            
            val originalEnd = layer.startTimeMs + layer.durationMs
            val newStart = originalEnd
            // Each copy starts where its source ends, so the offset equals durationMs. Example:
            // start 1000 and duration 2000 give a copy at 3000, and a keyframe at 1500 moves to
            // 3500.
            val offset = newStart - layer.startTimeMs

            // Copy effect parameters and disabled flags under the new layer id
            val oldPrefix = "${layer.id}_"
            // Effect settings are keyed as "<layerId>_..." rather than stored on the layer, so
            // they must be re-keyed under the new id or the copy would appear without effects.
            val paramsToCopy = layerEffectParams.filterKeys { it.startsWith(oldPrefix) }
            paramsToCopy.forEach { (oldKey, value) ->
                val newKey = oldKey.replaceFirst(oldPrefix, "${newId}_")
                layerEffectParams[newKey] = value
            }
            val disabledToCopy = layerDisabledEffects.filterKeys { it.startsWith(oldPrefix) }
            disabledToCopy.forEach { (oldKey, value) ->
                val newKey = oldKey.replaceFirst(oldPrefix, "${newId}_")
                layerDisabledEffects[newKey] = value
            }

            newLayers.add(
                layer.copy(
                    id = newId,
                    name = "${layer.name} Copy",
                    startTimeMs = newStart,
                    keyframes = layer.keyframes.mapValues { entry ->
                        entry.value.map { kf ->
                            kf.copy(timeMs = kf.timeMs + offset)
                        }
                    }
                )
            )
            newIds.add(newId)
        }

        // Inside a nested composition the copies are appended to that composition's nestedLayers,
        // and the whole list is replaced with the rebuilt tree.
        val currentActiveTab = activeTabId
        if (currentActiveTab == "root") {
            layers.addAll(newLayers)
        } else {
            val updated = updateLayerInTree(layers, currentActiveTab) { comp ->
                comp.copy(nestedLayers = comp.nestedLayers + newLayers)
            }
            layers.clear()
            layers.addAll(updated)
        }
        
        // The selection moves to the new layers, so a repeated command acts on the copies.
        selectedLayerIds.clear()
        selectedLayerIds.addAll(newIds)
        selectedLayerId = newIds.lastOrNull()
    }

    fun copySelectedLayers() {
        val selected = selectedLayersList
        if (selected.isEmpty()) return
        ClipboardStore.copyLayers(selected, layerEffectParams, layerDisabledEffects)
    }

    fun pasteCopiedLayers() {
        val clipboard = ClipboardStore.getCopiedData()
        if (clipboard.isEmpty()) return
        saveToHistory()

        // Pasted layers keep their spacing relative to the earliest one, which lands on the
        // playhead. Example: clipboard starts of 2000 and 3500 with the playhead at 10000 give
        // 10000 and 11500.
        val minStartTime = clipboard.minOfOrNull { it.layer.startTimeMs } ?: 0L
        val newLayers = mutableListOf<TimelineLayer>()
        val newIds = mutableListOf<String>()
        
        for (data in clipboard) {
            val layer = data.layer
            val relativeStart = layer.startTimeMs - minStartTime
            val newStart = currentTimeMs + relativeStart
            val offset = newStart - layer.startTimeMs
            
            val newId = "${layer.id}_paste_${System.currentTimeMillis()}_${(100..999).random()}"
            
            val oldPrefix = "${layer.id}_"
            data.effectParams.forEach { (oldKey, value) ->
                val newKey = oldKey.replaceFirst(oldPrefix, "${newId}_")
                layerEffectParams[newKey] = value
            }
            data.disabledEffects.forEach { (oldKey, value) ->
                val newKey = oldKey.replaceFirst(oldPrefix, "${newId}_")
                layerDisabledEffects[newKey] = value
            }
            
            newLayers.add(
                layer.copy(
                    id = newId,
                    name = "${layer.name} Copy",
                    startTimeMs = newStart,
                    keyframes = layer.keyframes.mapValues { entry ->
                        entry.value.map { kf ->
                            kf.copy(timeMs = kf.timeMs + offset)
                        }
                    }
                )
            )
            newIds.add(newId)
        }
        
        val currentTab = activeTabId
        if (currentTab == "root") {
            layers.addAll(newLayers)
        } else {
            val updated = updateLayerInTree(layers, currentTab) { comp ->
                comp.copy(nestedLayers = comp.nestedLayers + newLayers)
            }
            layers.clear()
            layers.addAll(updated)
        }
        
        selectedLayerIds.clear()
        selectedLayerIds.addAll(newIds)
        selectedLayerId = newIds.lastOrNull()
    }

    // -------------------------------------------------------------------------
    // Nested Composition Lookup
    // -------------------------------------------------------------------------
    
    val activeComposition: TimelineLayer?
        get() = if (activeTabId == "root") null else findNestedComposition(layers, activeTabId)

    // -------------------------------------------------------------------------
    // Undo/Redo Lifecycle
    // -------------------------------------------------------------------------
    fun undo() {
        if (undoStack.isEmpty()) return
        val snapshot = undoStack.removeAt(undoStack.lastIndex)
        
        // Keyframe lists are copied so that the redo snapshot does not share lists with the live
        // layers.
        redoStack.add(layers.map { layer ->
            layer.copy(
                keyframes = layer.keyframes.mapValues { it.value.toList() }
            )
        })

        layers.clear()
        layers.addAll(snapshot)
        // The editing fields are reloaded from the restored selected layer so they do not keep
        // values from before the undo.
        selectedLayer?.let {
            anchorX = it.anchorX
            anchorY = it.anchorY
            posX = it.posX
            posY = it.posY
            scale = it.scale
            rotationAngle = it.rotationAngle
            opacityVal = it.opacityVal
            speedVal = it.speed
        }
    }

    fun redo() {
        if (redoStack.isEmpty()) return
        val snapshot = redoStack.removeAt(redoStack.lastIndex)
        
        undoStack.add(layers.map { layer ->
            layer.copy(
                keyframes = layer.keyframes.mapValues { it.value.toList() }
            )
        })

        layers.clear()
        layers.addAll(snapshot)
        selectedLayer?.let {
            anchorX = it.anchorX
            anchorY = it.anchorY
            posX = it.posX
            posY = it.posY
            scale = it.scale
            rotationAngle = it.rotationAngle
            opacityVal = it.opacityVal
            speedVal = it.speed
        }
    }

    // -------------------------------------------------------------------------
    // Keyframe Animation Timeline Utilities
    // -------------------------------------------------------------------------
    fun interpolateValue(timeMs: Long, keyframes: List<Keyframe>, defaultValue: Float): Float {
        if (keyframes.isEmpty()) return defaultValue
        // Callers may pass keyframes in any order. Outside the first and last keyframe the nearest
        // end value is held.
        val sorted = keyframes.sortedBy { it.timeMs }
        if (timeMs <= sorted.first().timeMs) return sorted.first().value
        if (timeMs >= sorted.last().timeMs) return sorted.last().value
        
        for (i in 0 until sorted.size - 1) {
            val kfA = sorted[i]
            val kfB = sorted[i + 1]
            // Two keyframes at the same time never cause a division by zero here. The earlier
            // segment ending at that time matches first, with a ratio of 1.
            if (timeMs in kfA.timeMs..kfB.timeMs) {
                val ratio = (timeMs - kfA.timeMs).toFloat() / (kfB.timeMs - kfA.timeMs).toFloat()
                
                // Utilize saved control points for Bezier interpolation
                val interpolator = CubicBezierInterpolator(kfA.cp1x, kfA.cp1y, kfA.cp2x, kfA.cp2y)
                val curveRatio = interpolator.getInterpolation(ratio)
                
                return kfA.value + (kfB.value - kfA.value) * curveRatio
            }
        }
        return defaultValue
    }

    fun toggleKeyframing(propertyName: String, isEnabled: Boolean, currentValue: Float) {
        val layerId = selectedLayerId ?: return
        val layer = selectedLayer ?: return
        val currentKFs = layer.keyframes.toMutableMap()
        if (isEnabled) {
            // Enabling replaces any existing keyframes for the property with a single keyframe at
            // the playhead. Disabling drops them all.
            currentKFs[propertyName] = listOf(Keyframe(currentTimeMs, currentValue))
        } else {
            currentKFs.remove(propertyName)
        }
        val updated = updateLayerInTree(layers, layerId) { it.copy(keyframes = currentKFs) }
        layers.clear()
        layers.addAll(updated)
    }

    // A keyframe counts as being at the playhead when it lies within 50 ms of it
    fun hasKeyframeAtPlayhead(propertyName: String): Boolean {
        return selectedLayer?.keyframes?.get(propertyName)?.any { abs(it.timeMs - currentTimeMs) <= 50L } == true
    }
}
