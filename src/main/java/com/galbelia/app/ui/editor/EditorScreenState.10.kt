package com.galbelia.app.ui.editor

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.utils.findNestedComposition
import com.galbelia.app.ui.editor.utils.updateLayerInTree

class EditorScreenState(
    private val cameraRotXState: MutableFloatState,
    private val cameraRotYState: MutableFloatState,
    private val cameraRotZState: MutableFloatState,
    private val cameraFovState: MutableFloatState,
    private val cameraFocusDistanceState: MutableFloatState,
    private val cameraApertureBlurState: MutableFloatState,
    private val layers: SnapshotStateList<TimelineLayer>,
    private val selectedLayerIds: SnapshotStateList<String>,
    private val isMultiSelectModeState: MutableState<Boolean>,
) {
    /**
     * Updates the currently selected layer with new transform, camera and speed values.
     *
     * 1. For each property whose stopwatch is ON (and, for the 3D and camera properties, also whenever
     *    the property already has keyframes) a [Keyframe] with the new value is set at [currentTimeMs],
     *    replacing an existing keyframe within 50 ms.
     * 2. The static values and the keyframes are applied to the selected layer, or to every selected
     *    layer in multi-select mode, inside its parent composition.
     * 3. The duration is recalculated from the speed: from the initial duration and speed while the speed
     *    or transform panel is shown, otherwise from the layer's own duration and speed.
     *
     * @param aX Anchor X value.
     * @param aY Anchor Y value.
     * @param pX Position X value.
     * @param pY Position Y value.
     * @param s Scale value.
     * @param rot Rotation value.
     * @param rotX Rotation X value.
     * @param rotY Rotation Y value.
     * @param rotZ Rotation Z value.
     * @param depth Depth value.
     * @param camX Camera X value.
     * @param camY Camera Y value.
     * @param camZ Camera Z value.
     * @param is3D 3D mode toggle.
     * @param op Opacity value.
     * @param sp Speed value.
     * @param showSpeedPanel Whether speed-duration sync is active.
     * @param showTransformPanel Whether transform-duration sync is active.
     */
    fun updateSelectedLayerTransform(
        aX: Float, aY: Float, pX: Float, pY: Float, s: Float, rot: Float,
        rotX: Float, rotY: Float, rotZ: Float, depth: Float, camX: Float, camY: Float, camZ: Float, is3D: Boolean, op: Float,
        sp: Float, showSpeedPanel: Boolean, showTransformPanel: Boolean
    ) {
        val layerId = selectedLayerId ?: return
        val layerToUpdate = selectedLayer ?: return
        
        val nextKeyframes = layerToUpdate.keyframes.toMutableMap()

        // 1. RECORDING HANDLERS
        // Sequential handlers update the local keyframe map based on Stopwatch states.

        if (stopwatchAnchorX) {
            nextKeyframes["anchorX"] = (nextKeyframes["anchorX"] ?: emptyList()).toMutableList().apply {
                // A keyframe within 50 ms of the playhead either side is overwritten, not
                // duplicated, and keeps its own time. For example, a key at 1000 ms edited with
                // the playhead at 1030 ms stays at 1000 ms with the new value. If several keys are
                // within the window, only the earliest in list order changes.
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, aX) else add(Keyframe(currentTimeMs, aX))
                // The list is sorted after every edit because add appends at the end. Consumers
                // that read keyframes in time order rely on this.
                if (size > 1) sortBy { it.timeMs }
            }
        }
        if (stopwatchAnchorY) {
            nextKeyframes["anchorY"] = (nextKeyframes["anchorY"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, aY) else add(Keyframe(currentTimeMs, aY))
                if (size > 1) sortBy { it.timeMs }
            }
        }
        if (stopwatchPosX) {
            nextKeyframes["posX"] = (nextKeyframes["posX"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, pX) else add(Keyframe(currentTimeMs, pX))
                if (size > 1) sortBy { it.timeMs }
            }
        }
        if (stopwatchPosY) {
            nextKeyframes["posY"] = (nextKeyframes["posY"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, pY) else add(Keyframe(currentTimeMs, pY))
                if (size > 1) sortBy { it.timeMs }
            }
        }
        if (stopwatchScale) {
            nextKeyframes["scale"] = (nextKeyframes["scale"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, s) else add(Keyframe(currentTimeMs, s))
                if (size > 1) sortBy { it.timeMs }
            }
        }
        if (stopwatchRot) {
            nextKeyframes["rotationAngle"] = (nextKeyframes["rotationAngle"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, rot) else add(Keyframe(currentTimeMs, rot))
                if (size > 1) sortBy { it.timeMs }
            }
        }
        if (stopwatchOpacity) {
            nextKeyframes["opacityVal"] = (nextKeyframes["opacityVal"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, op) else add(Keyframe(currentTimeMs, op))
                if (size > 1) sortBy { it.timeMs }
            }
        }
        if (stopwatchSpeed) {
            nextKeyframes["speed"] = (nextKeyframes["speed"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, sp) else add(Keyframe(currentTimeMs, sp))
                if (size > 1) sortBy { it.timeMs }
            }
        }
        // From here on, a property also records while its stopwatch is off, as long as it already
        // has at least one keyframe. An empty list does not count, so an existing key is never
        // left to override the new static value.
        if (stopwatchRotX || (nextKeyframes["rotationX"]?.isNotEmpty() == true)) {
            nextKeyframes["rotationX"] = (nextKeyframes["rotationX"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, rotX) else add(Keyframe(currentTimeMs, rotX))
                if (size > 1) sortBy { it.timeMs }
            }
        }
        if (stopwatchRotY || (nextKeyframes["rotationY"]?.isNotEmpty() == true)) {
            nextKeyframes["rotationY"] = (nextKeyframes["rotationY"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, rotY) else add(Keyframe(currentTimeMs, rotY))
                if (size > 1) sortBy { it.timeMs }
            }
        }
        if (stopwatchRotZ || (nextKeyframes["rotationZ"]?.isNotEmpty() == true)) {
            nextKeyframes["rotationZ"] = (nextKeyframes["rotationZ"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, rotZ) else add(Keyframe(currentTimeMs, rotZ))
                if (size > 1) sortBy { it.timeMs }
            }
        }
        if (stopwatchDepth || (nextKeyframes["depthVal"]?.isNotEmpty() == true)) {
            nextKeyframes["depthVal"] = (nextKeyframes["depthVal"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, depth) else add(Keyframe(currentTimeMs, depth))
                if (size > 1) sortBy { it.timeMs }
            }
        }
        if (stopwatchCamPosX || (nextKeyframes["cameraPosX"]?.isNotEmpty() == true)) {
            nextKeyframes["cameraPosX"] = (nextKeyframes["cameraPosX"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, camX) else add(Keyframe(currentTimeMs, camX))
                if (size > 1) sortBy { it.timeMs }
            }
        }
        if (stopwatchCamPosY || (nextKeyframes["cameraPosY"]?.isNotEmpty() == true)) {
            nextKeyframes["cameraPosY"] = (nextKeyframes["cameraPosY"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, camY) else add(Keyframe(currentTimeMs, camY))
                if (size > 1) sortBy { it.timeMs }
            }
        }
        if (stopwatchCamPosZ || (nextKeyframes["cameraPosZ"]?.isNotEmpty() == true)) {
            nextKeyframes["cameraPosZ"] = (nextKeyframes["cameraPosZ"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, camZ) else add(Keyframe(currentTimeMs, camZ))
                if (size > 1) sortBy { it.timeMs }
            }
        }
        if (stopwatchCamRotX || (nextKeyframes["cameraRotX"]?.isNotEmpty() == true)) {
            nextKeyframes["cameraRotX"] = (nextKeyframes["cameraRotX"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                // Camera rotation, FOV, focus and blur are read from the state holders, not from
                // the parameters. Callers must write those states before calling this method.
                if (i != -1) this[i] = Keyframe(this[i].timeMs, cameraRotXState.floatValue) else add(Keyframe(currentTimeMs, cameraRotXState.floatValue))
                if (size > 1) sortBy { it.timeMs }
            }
        }
        if (stopwatchCamRotY || (nextKeyframes["cameraRotY"]?.isNotEmpty() == true)) {
            nextKeyframes["cameraRotY"] = (nextKeyframes["cameraRotY"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, cameraRotYState.floatValue) else add(Keyframe(currentTimeMs, cameraRotYState.floatValue))
                if (size > 1) sortBy { it.timeMs }
            }
        }
        if (stopwatchCamRotZ || (nextKeyframes["cameraRotZ"]?.isNotEmpty() == true)) {
            nextKeyframes["cameraRotZ"] = (nextKeyframes["cameraRotZ"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, cameraRotZState.floatValue) else add(Keyframe(currentTimeMs, cameraRotZState.floatValue))
                if (size > 1) sortBy { it.timeMs }
            }
        }
        if (stopwatchFov || (nextKeyframes["fovVal"]?.isNotEmpty() == true)) {
            nextKeyframes["fovVal"] = (nextKeyframes["fovVal"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, cameraFovState.floatValue) else add(Keyframe(currentTimeMs, cameraFovState.floatValue))
                if (size > 1) sortBy { it.timeMs }
            }
        }
        if (stopwatchFocusDistance || (nextKeyframes["focusDistance"]?.isNotEmpty() == true)) {
            nextKeyframes["focusDistance"] = (nextKeyframes["focusDistance"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, cameraFocusDistanceState.floatValue) else add(Keyframe(currentTimeMs, cameraFocusDistanceState.floatValue))
                if (size > 1) sortBy { it.timeMs }
            }
        }
        if (stopwatchApertureBlur || (nextKeyframes["apertureBlur"]?.isNotEmpty() == true)) {
            nextKeyframes["apertureBlur"] = (nextKeyframes["apertureBlur"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, cameraApertureBlurState.floatValue) else add(Keyframe(currentTimeMs, cameraApertureBlurState.floatValue))
                if (size > 1) sortBy { it.timeMs }
            }
        }

        // 2. APPLY TO SELECTED LAYER(S)
        // Propagate the new static values and animation data back into the tree.
        val idsToUpdate = if (isMultiSelectModeState.value && selectedLayerIds.size > 1) {
            selectedLayerIds.toList()
        } else {
            listOf(layerId)
        }

        // Each update works on the tree returned by the previous one, so edits to several layers
        // in the same tree all survive.
        var nextLayers = layers.toList()
        idsToUpdate.forEach { id ->
            val layerToUpdate = findNestedComposition(nextLayers, id) ?: return@forEach

            var newDurationMs = layerToUpdate.durationMs
            val originalSpeed = layerToUpdate.speed
            
            // With either panel open, the duration is always rebuilt from the initial snapshot,
            // not from the current duration. This keeps repeated slider moves from compounding.
            // Example: 4000 ms at speed 1.0 set to speed 2.0 gives 2000 ms. Every selected layer
            // then gets that same duration.
            if ((showSpeedPanel || showTransformPanel) && initialDurationVal > 0L && initialSpeedVal > 0f && sp > 0f) {
                // The 100 ms floor stops high speeds from collapsing the layer. Example: 4000 ms
                // at speed 1.0 set to speed 80 gives 50 ms, which is raised to 100 ms.
                newDurationMs = (initialDurationVal * initialSpeedVal / sp).toLong().coerceAtLeast(100L)
            } else if (sp > 0f && originalSpeed > 0f) {
                newDurationMs = (layerToUpdate.durationMs * originalSpeed / sp).toLong().coerceAtLeast(100L)
            }

            // Every updated layer receives the same static values and the keyframe map built from
            // the primary selected layer. In multi-select this replaces each layer's own
            // keyframes.
            val updated = layerToUpdate.copy(
                anchorX = aX,
                anchorY = aY,
                positionX = pX,
                positionY = pY,
                scale = s,
                rotationAngle = rot,
                rotationX = rotX,
                rotationY = rotY,
                rotationZ = rotZ,
                depthVal = depth,
                is3D = is3D || depth != 0f || rotX != 0f || rotY != 0f || rotZ != 0f ||
                          nextKeyframes.containsKey("rotationX") || 
                          nextKeyframes.containsKey("rotationY") ||
                          nextKeyframes.containsKey("rotationZ") ||
                          nextKeyframes.containsKey("depthVal"),
                opacityVal = op,
                speed = sp,
                keyframes = nextKeyframes,
                durationMs = newDurationMs
            )
            nextLayers = updateLayerInTree(nextLayers, id) { updated }
        }
        
        // The snapshot list is replaced in one pass, so observers recompose from the final tree
        // rather than from per-layer updates.
        layers.clear()
        layers.addAll(nextLayers)
    }

}
