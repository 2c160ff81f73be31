package com.galbelia.app.ui.editor

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.galbelia.app.native_.NativeEngine
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.utils.findNestedComposition
import com.galbelia.app.ui.editor.utils.updateLayerInTree

class EditorScreenState {
    private val rotationXState: MutableFloatState
    private val rotationYState: MutableFloatState
    private val rotationZState: MutableFloatState
    private val depthValState: MutableFloatState
    private val cameraPosXState: MutableFloatState
    private val cameraPosYState: MutableFloatState
    private val cameraPosZState: MutableFloatState
    private val cameraRotXState: MutableFloatState
    private val cameraRotYState: MutableFloatState
    private val cameraRotZState: MutableFloatState
    private val cameraFovState: MutableFloatState
    private val cameraFocusDistanceState: MutableFloatState
    private val cameraApertureBlurState: MutableFloatState
    private val layers: SnapshotStateList<TimelineLayer>
    private val layerEffectParams: SnapshotStateMap<String, Float>

    fun updateStateForCurrentTime() {
        val layer = selectedLayer ?: return
        val kfMap = layer.keyframes
        // A layer with an empty keyframe map returns here, before the audio values below are
        // reset. volumeVal, panVal and the fade values then keep whatever they held before.
        if (kfMap.isEmpty()) return

        // Rotation X
        kfMap["rotationX"]?.let { list ->
            if (list.isNotEmpty()) {
                // Layer properties pass the layer's stored value to interpolateValue. The camera
                // entries below pass the state's current value instead.
                rotationXState.floatValue = interpolateValue(currentTimeMs, list, layer.rotationX)
            }
        }
        // Rotation Y
        kfMap["rotationY"]?.let { list ->
            if (list.isNotEmpty()) {
                rotationYState.floatValue = interpolateValue(currentTimeMs, list, layer.rotationY)
            }
        }
        // Rotation Z
        kfMap["rotationZ"]?.let { list ->
            if (list.isNotEmpty()) {
                rotationZState.floatValue = interpolateValue(currentTimeMs, list, layer.rotationZ)
            }
        }
        // Depth Val
        kfMap["depthVal"]?.let { list ->
            if (list.isNotEmpty()) {
                depthValState.floatValue = interpolateValue(currentTimeMs, list, layer.depthVal)
            }
        }
        // Camera Pos X
        kfMap["cameraPosX"]?.let { list ->
            if (list.isNotEmpty()) {
                cameraPosXState.floatValue =
                        interpolateValue(currentTimeMs, list, cameraPosXState.floatValue)
                // All three axes are sent on every call, so the engine always gets the latest
                // value of the other two. With X, Y and Z all keyframed, the position is sent
                // three times per update.
                NativeEngine.nativeSetSceneCameraPosition(
                        cameraPosXState.floatValue,
                        cameraPosYState.floatValue,
                        cameraPosZState.floatValue
                )
            }
        }
        // Camera Pos Y
        kfMap["cameraPosY"]?.let { list ->
            if (list.isNotEmpty()) {
                cameraPosYState.floatValue =
                        interpolateValue(currentTimeMs, list, cameraPosYState.floatValue)
                NativeEngine.nativeSetSceneCameraPosition(
                        cameraPosXState.floatValue,
                        cameraPosYState.floatValue,
                        cameraPosZState.floatValue
                )
            }
        }
        // Camera Pos Z
        kfMap["cameraPosZ"]?.let { list ->
            if (list.isNotEmpty()) {
                cameraPosZState.floatValue =
                        interpolateValue(currentTimeMs, list, cameraPosZState.floatValue)
                NativeEngine.nativeSetSceneCameraPosition(
                        cameraPosXState.floatValue,
                        cameraPosYState.floatValue,
                        cameraPosZState.floatValue
                )
            }
        }
        // Camera Rot X
        kfMap["cameraRotX"]?.let { list ->
            if (list.isNotEmpty()) {
                cameraRotXState.floatValue =
                        interpolateValue(currentTimeMs, list, cameraRotXState.floatValue)
                NativeEngine.nativeSetSceneCameraRotation(
                        cameraRotXState.floatValue,
                        cameraRotYState.floatValue,
                        cameraRotZState.floatValue
                )
            }
        }
        // Camera Rot Y
        kfMap["cameraRotY"]?.let { list ->
            if (list.isNotEmpty()) {
                cameraRotYState.floatValue =
                        interpolateValue(currentTimeMs, list, cameraRotYState.floatValue)
                NativeEngine.nativeSetSceneCameraRotation(
                        cameraRotXState.floatValue,
                        cameraRotYState.floatValue,
                        cameraRotZState.floatValue
                )
            }
        }
        // Camera Rot Z
        kfMap["cameraRotZ"]?.let { list ->
            if (list.isNotEmpty()) {
                cameraRotZState.floatValue =
                        interpolateValue(currentTimeMs, list, cameraRotZState.floatValue)
                NativeEngine.nativeSetSceneCameraRotation(
                        cameraRotXState.floatValue,
                        cameraRotYState.floatValue,
                        cameraRotZState.floatValue
                )
            }
        }
        // Fov
        kfMap["fovVal"]?.let { list ->
            if (list.isNotEmpty()) {
                cameraFovState.floatValue =
                        interpolateValue(currentTimeMs, list, cameraFovState.floatValue)
                NativeEngine.nativeSetCamera3DFov(cameraFovState.floatValue)
            }
        }
        // Focus Distance
        kfMap["focusDistance"]?.let { list ->
            if (list.isNotEmpty()) {
                cameraFocusDistanceState.floatValue =
                        interpolateValue(currentTimeMs, list, cameraFocusDistanceState.floatValue)
                // Focus distance and aperture blur are set together, so each keyframed one also
                // re-sends the other's current value.
                NativeEngine.nativeSetCamera3DDoF(
                        cameraFocusDistanceState.floatValue,
                        cameraApertureBlurState.floatValue
                )
            }
        }
        // Aperture Blur
        kfMap["apertureBlur"]?.let { list ->
            if (list.isNotEmpty()) {
                cameraApertureBlurState.floatValue =
                        interpolateValue(currentTimeMs, list, cameraApertureBlurState.floatValue)
                NativeEngine.nativeSetCamera3DDoF(
                        cameraFocusDistanceState.floatValue,
                        cameraApertureBlurState.floatValue
                )
            }
        }

        // Audio properties
        kfMap["volume"]?.let { list ->
            if (list.isNotEmpty()) volumeVal = interpolateValue(currentTimeMs, list, layer.volume)
            else volumeVal = layer.volume
        }
                ?: run { volumeVal = layer.volume }
        // Like volume, pan falls back to the layer's own value when it has no keyframes, so it is
        // never left over from another layer.
        kfMap["pan"]?.let { list ->
            if (list.isNotEmpty()) panVal = interpolateValue(currentTimeMs, list, layer.pan)
            else panVal = layer.pan
        }
                ?: run { panVal = layer.pan }
        // Fade times are interpolated as Float and truncated, so 1234.9 becomes 1234 ms.
        kfMap["fadeInMs"]?.let { list ->
            if (list.isNotEmpty())
                    fadeInMsVal =
                            interpolateValue(currentTimeMs, list, layer.fadeInMs.toFloat()).toLong()
            else fadeInMsVal = layer.fadeInMs
        }
                ?: run { fadeInMsVal = layer.fadeInMs }
        kfMap["fadeOutMs"]?.let { list ->
            if (list.isNotEmpty())
                    fadeOutMsVal =
                            interpolateValue(currentTimeMs, list, layer.fadeOutMs.toFloat())
                                    .toLong()
            else fadeOutMsVal = layer.fadeOutMs
        }
                ?: run { fadeOutMsVal = layer.fadeOutMs }

        // Video Effect properties animation
        val effectsKeys =
                listOf(
                        "filterIntensity",
                        "temperature",
                        "brightness",
                        "contrast",
                        "saturation",
                        "exposure",
                        "highlights",
                        "shadows",
                        "whites",
                        "blacks",
                        "sharpen",
                        "tint"
                )
        for (key in effectsKeys) {
            kfMap[key]?.let { list ->
                if (list.isNotEmpty()) {
                    // Only keyframed effects are written. Entries for the others in
                    // layerEffectParams are left as they were.
                    val defaultVal =
                            when (key) {
                                "contrast", "saturation", "filterIntensity" -> 1f
                                else -> 0f
                            }
                    val v = interpolateValue(currentTimeMs, list, defaultVal)
                    // The key joins the layer id and the effect name, as in "abc_brightness".
                    layerEffectParams["${layer.id}_$key"] = v
                }
            }
        }
    }

    /**
     * The defaults are the currently shown values, so a caller can pass only the one value it
     * changes.
     */
    fun updateSelectedLayerAudio(
            vol: Float = volumeVal,
            p: Float = panVal,
            fadeI: Long = fadeInMsVal,
            fadeO: Long = fadeOutMsVal
    ) {
        val id = selectedLayerId ?: return
        val layer = selectedLayer ?: return

        // This edits a copy of the map and of each list, so the layer's keyframes stay unchanged
        // until the copy is written back in updateLayerInTree.
        val copyKF = layer.keyframes.toMutableMap()
        // Only properties that already have keyframes get a keyframe at the current time
        fun updatePropKf(key: String, value: Float) {
            val kfs = copyKF[key]?.toMutableList() ?: mutableListOf()
            // Properties without keyframes, including ones with an empty list, are left out of
            // copyKF. Only the layer's base value changes for them.
            if (kfs.isNotEmpty()) {
                // A keyframe within 50 ms either side of the current time is overwritten and keeps
                // its own time. For example, editing at 1020 ms replaces the value of a keyframe
                // at 1000 ms instead of adding one at 1020. If several fall in range, the first in
                // list order is used.
                val existingIdx = kfs.indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50 }
                if (existingIdx != -1) {
                    kfs[existingIdx] = Keyframe(kfs[existingIdx].timeMs, value)
                } else {
                    kfs.add(Keyframe(currentTimeMs, value))
                }
                // A newly added keyframe goes at the end, so sorting restores time order for
                // interpolation.
                if (kfs.size > 1) kfs.sortBy { it.timeMs }
                copyKF[key] = kfs
            }
        }
        updatePropKf("volume", vol)
        updatePropKf("pan", p)
        updatePropKf("fadeInMs", fadeI.toFloat())
        updatePropKf("fadeOutMs", fadeO.toFloat())

        val updatedList =
                updateLayerInTree(layers, id) {
                    it.copy(
                            keyframes = copyKF,
                            volume = vol,
                            pan = p,
                            fadeInMs = fadeI,
                            fadeOutMs = fadeO
                    )
                }
        // The contents are replaced in place, so readers keep the same SnapshotStateList instance.
        layers.clear()
        layers.addAll(updatedList)
    }

    val activeLayersList: List<TimelineLayer>
        get() {
            // "root" selects the top-level list. Any other tab id names a nested composition, and
            // if none is found the result is empty.
            if (activeTabId == "root") return layers
            val comp = findNestedComposition(layers, activeTabId)
            return comp?.nestedLayers ?: emptyList()
        }

    fun updateActiveLayer(updated: TimelineLayer) {
        if (activeTabId == "root") {
            // At root, only a top-level layer with a matching id is replaced. An unknown id
            // changes nothing.
            val idx = layers.indexOfFirst { it.id == updated.id }
            if (idx != -1) layers[idx] = updated
        } else {
            val updatedList = updateLayerInTree(layers, updated.id) { updated }
            layers.clear()
            layers.addAll(updatedList)
        }
    }

    fun addActiveLayersBatch(newLayers: List<TimelineLayer>) {
        if (newLayers.isEmpty()) return
        if (activeTabId == "root") {
            layers.addAll(newLayers)
        } else {
            val updatedList =
                    updateLayerInTree(layers, activeTabId) { comp ->
                        comp.copy(nestedLayers = comp.nestedLayers + newLayers)
                    }
            layers.clear()
            layers.addAll(updatedList)
        }
    }

    fun addActiveLayer(newLayer: TimelineLayer) {
        // A negative trackIndex means "place on a new track below the rest". With tracks 0, 1 and
        // 3 the new layer gets 4, and with no layers it gets 0.
        val maxTrackIndex = activeLayersList.maxOfOrNull { it.trackIndex } ?: -1
        val finalLayer =
                if (newLayer.trackIndex < 0) newLayer.copy(trackIndex = maxTrackIndex + 1)
                else newLayer
        addActiveLayersBatch(listOf(finalLayer))
    }

    val projectDurationMs: Long
        get() {
            val currentComp = activeComposition
            val currentLayers = activeLayersList

            // When activeComposition is null, the editor-wide length mode and custom duration are
            // used.
            var effectiveMode = currentComp?.compositionLengthMode ?: compositionLengthMode
            var effectiveCustom = currentComp?.compositionCustomDurationMs ?: customCompositionLengthMs

            // For example, a layer starting at 500 ms with 2000 ms duration ends at 2500 ms.
            val lastLayerEnd = currentLayers.maxOfOrNull { it.startTimeMs + it.durationMs } ?: 0L

            // In "Footage" mode the length follows the last layer end, with 1000 ms as the floor
            // when nothing ends after 0. Otherwise a custom 3000 ms against an end of 2500 ms
            // gives 3000 ms.
            return if (effectiveMode == "Footage") {
                lastLayerEnd.takeIf { it > 0 } ?: 1000L
            } else {
                maxOf(effectiveCustom, lastLayerEnd, 1000L)
            }
        }
}
