package com.galbelia.app.ui.editor

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.utils.findNestedComposition
import com.galbelia.app.ui.editor.utils.updateLayerInTree

/**
 * Keeps the layer tree in a snapshot list and keyframes per property name in time order.
 */
class EditorScreenState {

    private val layers: SnapshotStateList<TimelineLayer> = mutableStateListOf()

    // Core logic to inject/update a keyframe at the current playhead time
    fun updateOrAddKeyframeAtPlayhead(propertyName: String, currentValue: Float) {
        // Both the id and the resolved layer must be present, otherwise the call is a no-op.
        val layerId = selectedLayerId ?: return
        val layer = selectedLayer ?: return

        // Derive a new Map of keyframes for the selected layer
        val newKeyframes = layer.keyframes.toMutableMap()
        val propList = newKeyframes[propertyName]?.toMutableList() ?: mutableListOf()

        // Find if a keyframe already exists within a 50ms threshold
        val existingIndex = propList.indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }

        // A keyframe within 50 ms either side of the playhead counts as the one at the playhead.
        // Because the list is kept sorted, the earliest match wins. With the playhead at 1000 and
        // frames at 960 and 1040, the frame at 960 is overwritten and keeps its time of 960.
        if (existingIndex != -1) {
            // 1. MODIFY / UPDATE existing keyframe, keeping its time
            propList[existingIndex] = Keyframe(timeMs = propList[existingIndex].timeMs, value = currentValue)
        } else {
            // 2. ADD new keyframe and lock the UI Stopwatch
            propList.add(Keyframe(timeMs = currentTimeMs, value = currentValue))

            // Lock stopwatches dynamically
            when(propertyName) {
                "posX" -> stopwatchPosX = true
                "posY" -> stopwatchPosY = true
                "rotationAngle" -> stopwatchRot = true
                "anchorX" -> stopwatchAnchorX = true
                "anchorY" -> stopwatchAnchorY = true
                "scale" -> stopwatchScale = true
                "opacityVal" -> stopwatchOpacity = true
                "speed" -> stopwatchSpeed = true
                "rotationX" -> stopwatchRotX = true
                "rotationY" -> stopwatchRotY = true
                "rotationZ" -> stopwatchRotZ = true
                "depthVal" -> stopwatchDepth = true
                "cameraPosX" -> stopwatchCamPosX = true
                "cameraPosY" -> stopwatchCamPosY = true
                "cameraPosZ" -> stopwatchCamPosZ = true
                "cameraRotX" -> stopwatchCamRotX = true
                "cameraRotY" -> stopwatchCamRotY = true
                "cameraRotZ" -> stopwatchCamRotZ = true
                "fovVal" -> stopwatchFov = true
                "focusDistance" -> stopwatchFocusDistance = true
                "apertureBlur" -> stopwatchApertureBlur = true
            }
        }

        // Sort list to maintain logical temporal order
        if (propList.size > 1) {
            // A new frame is appended at the end, so sorting puts it back in time order.
            propList.sortBy { it.timeMs }
        }

        // Store the list and replace the layer in the tree
        newKeyframes[propertyName] = propList
        // updatedLayers is built from layers before the clear, because the clear would empty the
        // tree it reads. Replacing the whole contents makes snapshot readers see the new layer.
        val updatedLayers = updateLayerInTree(layers, layerId) { l -> l.copy(keyframes = newKeyframes) }
        layers.clear()
        layers.addAll(updatedLayers)
    }

    // Toggles a keyframe at the playhead: removes an existing one or adds a new one
    fun toggleKeyframeAtPlayhead(propertyName: String, currentValue: Float) {
        val layerId = selectedLayerId ?: return
        val layer = selectedLayer ?: return

        val newKeyframes = layer.keyframes.toMutableMap()
        val propList = newKeyframes[propertyName]?.toMutableList() ?: mutableListOf()

        // Search for an existing keyframe within a 50ms threshold
        val existingIndex = propList.indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }

        if (existingIndex != -1) {
            // 1. REMOVE existing keyframe
            propList.removeAt(existingIndex)
        } else {
            // 2. ADD new keyframe and lock the UI Stopwatch
            propList.add(Keyframe(timeMs = currentTimeMs, value = currentValue))
            // Flags are set only when a frame is added, and a property name not listed here locks
            // nothing.
            when(propertyName) {
                "posX" -> stopwatchPosX = true
                "posY" -> stopwatchPosY = true
                "rotationAngle" -> stopwatchRot = true
                "anchorX" -> stopwatchAnchorX = true
                "anchorY" -> stopwatchAnchorY = true
                "scale" -> stopwatchScale = true
                "opacityVal" -> stopwatchOpacity = true
                "speed" -> stopwatchSpeed = true
                "rotationX" -> stopwatchRotX = true
                "rotationY" -> stopwatchRotY = true
                "rotationZ" -> stopwatchRotZ = true
                "depthVal" -> stopwatchDepth = true
                "cameraPosX" -> stopwatchCamPosX = true
                "cameraPosY" -> stopwatchCamPosY = true
                "cameraPosZ" -> stopwatchCamPosZ = true
                "cameraRotX" -> stopwatchCamRotX = true
                "cameraRotY" -> stopwatchCamRotY = true
                "cameraRotZ" -> stopwatchCamRotZ = true
                "fovVal" -> stopwatchFov = true
                "focusDistance" -> stopwatchFocusDistance = true
                "apertureBlur" -> stopwatchApertureBlur = true
            }
        }

        // Sort list to maintain logical temporal order
        if (propList.size > 1) {
            propList.sortBy { it.timeMs }
        }

        // Sync States: an empty list drops the property and unlocks its stopwatch
        if (propList.isEmpty()) {
            newKeyframes.remove(propertyName)
            when(propertyName) {
                "posX" -> stopwatchPosX = false
                "posY" -> stopwatchPosY = false
                "rotationAngle" -> stopwatchRot = false
                "anchorX" -> stopwatchAnchorX = false
                "anchorY" -> stopwatchAnchorY = false
                "scale" -> stopwatchScale = false
                "opacityVal" -> stopwatchOpacity = false
                "speed" -> stopwatchSpeed = false
                "rotationX" -> stopwatchRotX = false
                "rotationY" -> stopwatchRotY = false
                "rotationZ" -> stopwatchRotZ = false
                "depthVal" -> stopwatchDepth = false
                "cameraPosX" -> stopwatchCamPosX = false
                "cameraPosY" -> stopwatchCamPosY = false
                "cameraPosZ" -> stopwatchCamPosZ = false
                "cameraRotX" -> stopwatchCamRotX = false
                "cameraRotY" -> stopwatchCamRotY = false
                "cameraRotZ" -> stopwatchCamRotZ = false
                "fovVal" -> stopwatchFov = false
                "focusDistance" -> stopwatchFocusDistance = false
                "apertureBlur" -> stopwatchApertureBlur = false
            }
        } else {
            newKeyframes[propertyName] = propList
        }

        val updatedLayers = updateLayerInTree(layers, layerId) { l -> l.copy(keyframes = newKeyframes) }
        layers.clear()
        layers.addAll(updatedLayers)
    }

    fun moveKeyframe(layerId: String, oldTimeMs: Long, newTimeMs: Long) {
        val layer = findNestedComposition(layers, layerId) ?: return
        // This clamps the target time to 0..durationMs. A negative durationMs makes coerceIn
        // throw.
        val safeNewTime = newTimeMs.coerceIn(0, layer.durationMs)

        // The comparison uses the clamped time, so a drag that clamps back onto the old time
        // changes nothing.
        if (oldTimeMs == safeNewTime) return

        // Every property's frames within 50 ms of oldTimeMs move, not just one frame. For example,
        // frames at 1000 and 1040 dragged from 1020 both land on safeNewTime, so they end up
        // sharing one time.
        val updatedKeyframes = layer.keyframes.mapValues { (_, frames) ->
            frames.map { frame ->
                // Find the dragged keyframe with a 50ms margin of error instead of exact match
                if (kotlin.math.abs(frame.timeMs - oldTimeMs) <= 50L) {
                    frame.copy(timeMs = safeNewTime)
                } else frame
            }.sortedBy { it.timeMs }
        }

        val updatedLayers = updateLayerInTree(layers, layerId) { l -> l.copy(keyframes = updatedKeyframes) }
        layers.clear()
        layers.addAll(updatedLayers)
    }

    fun navigateToPreviousKeyframe(propertyName: String) {
        val layer = selectedLayer ?: return
        val frames = layer.keyframes[propertyName] ?: return
        // Find frames strictly behind the current playhead (with a 50ms buffer)
        val target = frames.filter { it.timeMs < currentTimeMs - 50L }.maxByOrNull { it.timeMs }
        target?.let { currentTimeMs = it.timeMs }
    }

    fun navigateToNextKeyframe(propertyName: String) {
        val layer = selectedLayer ?: return
        val frames = layer.keyframes[propertyName] ?: return
        // Find frames strictly ahead of the current playhead (with a 50ms buffer)
        val target = frames.filter { it.timeMs > currentTimeMs + 50L }.minByOrNull { it.timeMs }
        target?.let { currentTimeMs = it.timeMs }
    }

    fun navigateToPreviousKeyframeAnchor() {
        val layer = selectedLayer ?: return
        val fX = layer.keyframes["anchorX"] ?: emptyList()
        val fY = layer.keyframes["anchorY"] ?: emptyList()
        // X and Y keyframes are merged into one sequence, and shared times collapse because only
        // timeMs is used.
        val allFrames = (fX + fY).distinctBy { it.timeMs }
        val target = allFrames.filter { it.timeMs < currentTimeMs - 50L }.maxByOrNull { it.timeMs }
        target?.let { currentTimeMs = it.timeMs }
    }

    fun navigateToNextKeyframeAnchor() {
        val layer = selectedLayer ?: return
        val fX = layer.keyframes["anchorX"] ?: emptyList()
        val fY = layer.keyframes["anchorY"] ?: emptyList()
        val allFrames = (fX + fY).distinctBy { it.timeMs }
        val target = allFrames.filter { it.timeMs > currentTimeMs + 50L }.minByOrNull { it.timeMs }
        target?.let { currentTimeMs = it.timeMs }
    }

    fun navigateToPreviousKeyframePos() {
        val layer = selectedLayer ?: return
        val fX = layer.keyframes["posX"] ?: emptyList()
        val fY = layer.keyframes["posY"] ?: emptyList()
        val allFrames = (fX + fY).distinctBy { it.timeMs }
        val target = allFrames.filter { it.timeMs < currentTimeMs - 50L }.maxByOrNull { it.timeMs }
        target?.let { currentTimeMs = it.timeMs }
    }
}
