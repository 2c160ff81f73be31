package com.galbelia.app.ui.editor

import androidx.compose.runtime.MutableState

// Holds the editor's panel-visibility state and the keyframe navigation that jumps the
// timeline to the nearest keyframe before or after the current time for the active property.
class EditorScreenState(
    private val editingLayerIdState: MutableState<String?>,
    private val showCompositionPanelState: MutableState<Boolean>,
    private val showMoreMenuState: MutableState<Boolean>,
    private val showEffectsLibraryState: MutableState<Boolean>,
    private val showTransformPanelState: MutableState<Boolean>,
    private val showNullPanelState: MutableState<Boolean>,
    private val showThreeDPanelState: MutableState<Boolean>,
    private val showEffectControlsPanelState: MutableState<Boolean>,
    private val showSpeedPanelState: MutableState<Boolean>,
    private val showProxyPanelState: MutableState<Boolean>,
    private val showSpeedGraphCurveState: MutableState<Boolean>,
    private val showFlowCurvePanelState: MutableState<Boolean>,
    private val showTransitionPanelState: MutableState<Boolean>,
    private val showAudioPanelState: MutableState<Boolean>,
    private val audioActivePropertyState: MutableState<String>,
    private val showFilterPanelState: MutableState<Boolean>,
    private val filterActivePropertyState: MutableState<String>,
    private val showCaptionPanelState: MutableState<Boolean>,
    private val showTextPanelState: MutableState<Boolean>,
    private val activeEffectPropertyState: MutableState<String>,
    private val threeDActivePropertyState: MutableState<String>
) {
        fun navigateToNextKeyframePos() {
            val layer = selectedLayer ?: return
            val posXKfs = layer.keyframes["posX"] ?: emptyList()
            val posYKfs = layer.keyframes["posY"] ?: emptyList()
            // X and Y keys are merged, so the jump lands on the nearest time keyed on either axis,
            // with one entry per time.
            val allPos = (posXKfs + posYKfs).distinctBy { it.timeMs }
            // Keyframes within 50 ms of the playhead are skipped
            val next = allPos.filter { it.timeMs > currentTimeMs + 50 }.minByOrNull { it.timeMs }
            // With nothing later than the margin, the time is left unchanged.
            if (next != null) currentTimeMs = next.timeMs
        }

        fun jumpToPreviousKeyframe() {
            // The first open panel in this order supplies the property, so with both effect
            // controls and the 3D panel open, the effect property wins. Keep this order identical
            // in jumpToNextKeyframe.
            val activeKeyframeProp = when {
                showEffectControlsPanelState.value -> activeEffectPropertyState.value
                showThreeDPanelState.value -> threeDActivePropertyState.value
                // This is lowercase "speed", which matches no label below. It falls through to the
                // else branch and is looked up directly as a keyframe map key.
                showSpeedPanelState.value -> "speed"
                showFilterPanelState.value -> filterActivePropertyState.value
                showAudioPanelState.value -> audioActivePropertyState.value
                else -> activeProperty
            }
            // Display labels and raw names both map to the same keyframe key. The X, Y and
            // combined labels for position and anchor share one navigation over both axes.
            when (activeKeyframeProp) {
                "Opacity" -> navigateToPreviousKeyframe("opacityVal")
                "Rotation" -> navigateToPreviousKeyframe("rotationAngle")
                "Scale" -> navigateToPreviousKeyframe("scale")
                "Speed" -> navigateToPreviousKeyframe("speed")
                "Position X" -> navigateToPreviousKeyframePos()
                "Position Y" -> navigateToPreviousKeyframePos()
                "Position" -> navigateToPreviousKeyframePos()
                "Aperture Blur", "apertureBlur" -> navigateToPreviousKeyframe("apertureBlur")
                "Focus Distance", "focusDistance" -> navigateToPreviousKeyframe("focusDistance")
                "Field of View", "fovVal" -> navigateToPreviousKeyframe("fovVal")
                "Anchor X" -> navigateToPreviousKeyframeAnchor()
                "Anchor Y" -> navigateToPreviousKeyframeAnchor()
                "Anchor" -> navigateToPreviousKeyframeAnchor()
                "rotationX", "Rot X", "Rotation X" -> navigateToPreviousKeyframe("rotationX")
                "rotationY", "Rot Y", "Rotation Y" -> navigateToPreviousKeyframe("rotationY")
                "rotationZ", "Rot Z", "Rotation Z" -> navigateToPreviousKeyframe("rotationZ")
                "depthVal", "Depth Z" -> navigateToPreviousKeyframe("depthVal")
                "cameraPosX", "Cam Pos X", "Camera Pos X" -> navigateToPreviousKeyframe("cameraPosX")
                "cameraPosY", "Cam Pos Y", "Camera Pos Y" -> navigateToPreviousKeyframe("cameraPosY")
                "cameraPosZ", "Cam Pos Z", "Camera Pos Z" -> navigateToPreviousKeyframe("cameraPosZ")
                "cameraRotX", "Cam Rot X", "Camera Rot X" -> navigateToPreviousKeyframe("cameraRotX")
                "cameraRotY", "Cam Rot Y", "Camera Rot Y" -> navigateToPreviousKeyframe("cameraRotY")
                "cameraRotZ", "Cam Rot Z", "Camera Rot Z" -> navigateToPreviousKeyframe("cameraRotZ")
                else -> {
                    // Without a selected layer the jump does nothing.
                    val layer = selectedLayer ?: return
                    // A property not listed above, such as an effect or filter property name, is
                    // used as the keyframe map key as it stands.
                    val trackKf = layer.keyframes[activeKeyframeProp]
                    if (!trackKf.isNullOrEmpty()) {
                        navigateToPreviousKeyframe(activeKeyframeProp)
                    } else {
                        // If that property has no keyframes, the jump uses keyframes from every
                        // property of the layer, one per distinct time.
                        val allKf = layer.keyframes.values.flatten().distinctBy { it.timeMs }
                        // The 50 ms margin stops a keyframe sitting on the playhead from being
                        // chosen again. At 1000 ms, a key at 960 is skipped and 940 is taken.
                        val prev = allKf.filter { it.timeMs < currentTimeMs - 50 }.maxByOrNull { it.timeMs }
                        // With no earlier keyframe, the playhead stays where it is.
                        if (prev != null) currentTimeMs = prev.timeMs
                    }
                }
            }
        }

        fun jumpToNextKeyframe() {
            val activeKeyframeProp = when {
                showEffectControlsPanelState.value -> activeEffectPropertyState.value
                showThreeDPanelState.value -> threeDActivePropertyState.value
                showSpeedPanelState.value -> "speed"
                showFilterPanelState.value -> filterActivePropertyState.value
                showAudioPanelState.value -> audioActivePropertyState.value
                else -> activeProperty
            }
            when (activeKeyframeProp) {
                "Opacity" -> navigateToNextKeyframe("opacityVal")
                "Rotation" -> navigateToNextKeyframe("rotationAngle")
                "Scale" -> navigateToNextKeyframe("scale")
                "Speed" -> navigateToNextKeyframe("speed")
                "Position X" -> navigateToNextKeyframePos()
                "Position Y" -> navigateToNextKeyframePos()
                "Position" -> navigateToNextKeyframePos()
                "Aperture Blur", "apertureBlur" -> navigateToNextKeyframe("apertureBlur")
                "Focus Distance", "focusDistance" -> navigateToNextKeyframe("focusDistance")
                "Field of View", "fovVal" -> navigateToNextKeyframe("fovVal")
                "Anchor X" -> navigateToNextKeyframeAnchor()
                "Anchor Y" -> navigateToNextKeyframeAnchor()
                "Anchor" -> navigateToNextKeyframeAnchor()
                "rotationX", "Rot X", "Rotation X" -> navigateToNextKeyframe("rotationX")
                "rotationY", "Rot Y", "Rotation Y" -> navigateToNextKeyframe("rotationY")
                "rotationZ", "Rot Z", "Rotation Z" -> navigateToNextKeyframe("rotationZ")
                "depthVal", "Depth Z" -> navigateToNextKeyframe("depthVal")
                "cameraPosX", "Cam Pos X", "Camera Pos X" -> navigateToNextKeyframe("cameraPosX")
                "cameraPosY", "Cam Pos Y", "Camera Pos Y" -> navigateToNextKeyframe("cameraPosY")
                "cameraPosZ", "Cam Pos Z", "Camera Pos Z" -> navigateToNextKeyframe("cameraPosZ")
                "cameraRotX", "Cam Rot X", "Camera Rot X" -> navigateToNextKeyframe("cameraRotX")
                "cameraRotY", "Cam Rot Y", "Camera Rot Y" -> navigateToNextKeyframe("cameraRotY")
                "cameraRotZ", "Cam Rot Z", "Camera Rot Z" -> navigateToNextKeyframe("cameraRotZ")
                else -> {
                    val layer = selectedLayer ?: return
                    val trackKf = layer.keyframes[activeKeyframeProp]
                    if (!trackKf.isNullOrEmpty()) {
                        navigateToNextKeyframe(activeKeyframeProp)
                    } else {
                        val allKf = layer.keyframes.values.flatten().distinctBy { it.timeMs }
                        // This mirrors the backward case. At 1000 ms, a key at 1040 is skipped and
                        // 1060 is taken.
                        val next = allKf.filter { it.timeMs > currentTimeMs + 50 }.minByOrNull { it.timeMs }
                        if (next != null) currentTimeMs = next.timeMs
                    }
                }
            }
        }

        fun closeAllPanels() {
            showTransformPanelState.value = false
            showNullPanelState.value = false
            showThreeDPanelState.value = false
            showEffectControlsPanelState.value = false
            showSpeedPanelState.value = false
            showProxyPanelState.value = false
            showEffectsLibraryState.value = false
            showTransitionPanelState.value = false
            showAudioPanelState.value = false
            showFilterPanelState.value = false
            showCaptionPanelState.value = false
            showTextPanelState.value = false
            showSpeedGraphCurveState.value = false
            showFlowCurvePanelState.value = false
            showCompositionPanelState.value = false
            showMoreMenuState.value = false
            // Clearing the edited layer is part of closing the panels. The active-property states
            // are not reset, so reopening a panel keeps its last property.
            editingLayerIdState.value = null
        }
}
