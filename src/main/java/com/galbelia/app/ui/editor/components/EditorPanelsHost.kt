/*
 * Picks the single bottom panel the editor shows and wires it up. Each branch turns that panel's
 * callbacks into changes of EditorScreenState and of the selected layer. Most layer edits reach
 * onUpdateLayer after a saveToHistory, so each is one undo step; several panels save that step
 * themselves at their own moments instead. Effect-stack and transition edits go through extension
 * functions that keep slot-keyed settings and both clips of a cut in step. Text settings are
 * copied between layers through textTabSettings. The transform and speed panels show values at the
 * playhead and write through setSelectedTransform, which reloads the state's transform fields from
 * the layer before changing one key.
 */
package com.galbelia.app.ui.editor.components

import android.net.Uri
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galbelia.app.captions.CaptionSegment
import com.galbelia.app.captions.parseCaptionWords
import com.galbelia.app.ui.editor.EditorScreenState
import com.galbelia.app.ui.editor.clearEffects
import com.galbelia.app.ui.editor.components.panels.EffectControlsPanel
import com.galbelia.app.ui.editor.components.panels.EffectsPanel
import com.galbelia.app.ui.editor.components.panels.SpeedControlPanel
import com.galbelia.app.ui.editor.components.panels.ThreeDPanel
import com.galbelia.app.ui.editor.components.panels.TransformControlPanel
import com.galbelia.app.ui.editor.components.timeline.TimelineGraphCard
import com.galbelia.app.ui.editor.components.panels.NullParentingPanel
import com.galbelia.app.ui.editor.components.panels.PluginControlPanel
import com.galbelia.app.ui.editor.components.panels.ProxyControlPanel
import com.galbelia.app.ui.editor.components.panels.defaultPluginParams
import com.galbelia.app.ui.editor.components.panels.CaptionGeneratorPanel
import com.galbelia.app.ui.editor.components.panels.FilterAdjustmentsPanel
import com.galbelia.app.ui.editor.components.panels.buildCaptionLayers
import com.galbelia.app.ui.editor.components.panels.CaptionPosition
import com.galbelia.app.ui.editor.components.panels.CaptionTextColor
import com.galbelia.app.ui.editor.components.panels.CaptionTextSize
import com.galbelia.app.ui.editor.components.panels.text.TextControlPanel
import com.galbelia.app.ui.editor.components.panels.text.TextLayerStyle
import com.galbelia.app.ui.editor.components.panels.type
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.components.timeline.TimelineLayerType
import com.galbelia.app.ui.editor.components.timeline.TransitionControlPanel
import com.galbelia.app.ui.editor.copyEffect
import com.galbelia.app.ui.editor.duplicateEffect
import com.galbelia.app.ui.editor.moveEffect
import com.galbelia.app.ui.editor.pasteEffect
import com.galbelia.app.ui.editor.pasteEffectSettings
import com.galbelia.app.ui.editor.removeEffect
import com.galbelia.app.ui.editor.removeTransition
import com.galbelia.app.ui.editor.setTransition
import com.galbelia.app.ui.editor.utils.replaceLayerInTree
import java.net.URLDecoder

/**
 * The bottom panels of the editor, drawn over the timeline just above the bottom action bar. The
 * first panel whose show... holder is set is shown, in the order of the chain below; a panel joins
 * the editor by adding its branch here. Edits of the selected layer go through onUpdateLayer.
 */
@Composable
fun EditorPanelsHost(
    screenState: EditorScreenState,
    safeZoomLevelDp: Dp,
    timelineScrollState: ScrollState,
    onUpdateLayer: (TimelineLayer) -> Unit
) {
    // s is only a short alias. All the branches read and write the same state object.
    val s = screenState
    // This is the selection as of this composition, and the callbacks capture it. A callback run
    // later edits this snapshot, unless it reads s.selectedLayer again, as the text branch does.
    val layer = s.selectedLayer
    // Saves an undo step, then applies the edit to the selected layer; nothing without a selection.
    val edit: ((TimelineLayer) -> TimelineLayer) -> Unit = { change ->
        if (layer != null) {
            // The undo step is saved before the change is computed, so undo restores the layer as
            // it was before the edit.
            s.saveToHistory()
            // change receives the captured layer and returns its edited copy. The copy replaces
            // the layer through onUpdateLayer.
            onUpdateLayer(change(layer))
        }
    }
    // These are the state's own mutable maps, not copies. The effect-stack edits below rewrite
    // them in place alongside the layer copy they return.
    val params = s.layerEffectParams
    val disabled = s.layerDisabledEffects
    // Read once per composition. The paste callbacks use this value, and a null clipboard makes
    // them do nothing.
    val clip = s.effectClipboardState.value

    // The 64 dp bottom padding keeps every panel clear of the bar. BottomCenter pins whichever
    // panel is shown to the bottom edge.
    Box(modifier = Modifier.fillMaxSize().padding(bottom = 64.dp), contentAlignment = Alignment.BottomCenter) {
        // Taps inside a panel stay there and do not reach the editor's tap-outside-to-close.
        val panelModifier = Modifier.pointerInput(Unit) { detectTapGestures { } }
        when {
            // In onEffectClicked, layer is the snapshot from before the add, so layer.effects.size
            // is the index the new effect gets. With 3 effects, the added one sits at index 3, and
            // that entry is expanded. The library shows before effect controls in the chain, so
            // opening it over the controls hides them until it is dismissed.
            s.showEffectsLibraryState.value -> EffectsPanel(
                onDismiss = { s.showEffectsLibraryState.value = false },
                onReset = { s.previewingEffectNameState.value = null },
                onPreviewEffect = { s.previewingEffectNameState.value = it },
                onEffectClicked = { name ->
                    edit { it.copy(effects = it.effects + name) }
                    if (layer != null) s.expandedEffectIndexState.intValue = layer.effects.size
                },
                modifier = panelModifier
            )

            // onEffectParamChange stores a value under "<layerId>_<prop>" in the shared map
            // without an undo step of its own. onCutEffect copies the effect before removing it,
            // so the clipboard gets the slot's settings before removeEffect moves the later slots
            // down. Paste and paste-settings use the clipboard value read at composition.
            s.showEffectControlsPanelState.value -> EffectControlsPanel(
                layerId = s.selectedLayerId,
                layers = s.activeLayersList,
                expandedEffectIndex = s.expandedEffectIndexState.intValue,
                onExpandedEffectIndexChange = { s.expandedEffectIndexState.intValue = it },
                activeEffectProperty = s.activeEffectPropertyState.value,
                onActiveEffectPropertyChange = { s.activeEffectPropertyState.value = it },
                layerEffectParams = params,
                layerDisabledEffects = disabled,
                showGraph = s.showSpeedGraphCurveState.value,
                onShowGraphChange = { s.showSpeedGraphCurveState.value = it },
                showFlowCurve = s.showFlowCurvePanelState.value,
                onShowFlowCurveChange = { s.showFlowCurvePanelState.value = it },
                playheadMs = s.currentTimeMs,
                timelineDurationMs = s.projectDurationMs,
                timelineZoom = safeZoomLevelDp,
                scrollState = timelineScrollState,
                onDismiss = {
                    s.showEffectControlsPanelState.value = false
                    s.showFlowCurvePanelState.value = false
                },
                onOpenEffectsLibrary = { s.showEffectsLibraryState.value = true },
                onSaveToHistory = { s.saveToHistory() },
                onEffectParamChange = { prop, v -> if (layer != null) params["${layer.id}_$prop"] = v },
                onUpdateOrAddKeyframe = { prop, v -> s.updateOrAddKeyframeAtPlayhead(prop, v) },
                onToggleKeyframe = { prop, v -> s.toggleKeyframeAtPlayhead(prop, v) },
                onTimelineSeek = { s.currentTimeMs = it },
                // The panel saves the undo step itself before it moves a curve handle.
                onKeyframeChanged = { prop, i, x1, y1, x2, y2 ->
                    val kfs = layer?.keyframes?.get(prop)?.sortedBy { it.timeMs }
                    if (layer != null && kfs != null && i in kfs.indices) {
                        // The keyframes were sorted by time, so i is the i-th keyframe in time
                        // order. Only its two control points change; the time and value stay.
                        val moved = kfs.mapIndexed { j, kf -> if (j == i) kf.copy(cp1x = x1, cp1y = y1, cp2x = x2, cp2y = y2) else kf }
                        // Adding the pair to the map replaces only this property's list, and it
                        // goes back in time order. No undo step is saved here.
                        onUpdateLayer(layer.copy(keyframes = layer.keyframes + (prop to moved)))
                    }
                },
                onToggleEffectDisable = { i, off ->
                    if (layer != null) {
                        // One undo step per toggle. The flag lives in the disabled map under
                        // "<layerId>_<i>", not on the layer, so nothing goes through
                        // onUpdateLayer.
                        s.saveToHistory()
                        disabled["${layer.id}_$i"] = off
                    }
                },
                onRemoveEffect = { i -> edit { it.removeEffect(i, params, disabled) } },
                onMoveEffect = { from, to -> edit { it.moveEffect(from, to, params, disabled) } },
                onDuplicateEffect = { i -> edit { it.duplicateEffect(i, params, disabled) } },
                onCopyEffect = { i -> layer?.let { s.effectClipboardState.value = it.copyEffect(i, params) } },
                onCutEffect = { i ->
                    layer?.let { s.effectClipboardState.value = it.copyEffect(i, params) }
                    edit { it.removeEffect(i, params, disabled) }
                },
                onPasteEffect = { i -> clip?.let { c -> edit { it.pasteEffect(i, c, params, disabled) } } },
                onPasteEffectSettings = { i -> clip?.let { c -> edit { it.pasteEffectSettings(i, c, params) } } },
                onClearAllEffects = { edit { it.clearEffects(params, disabled) } },
                copiedEffectName = clip?.effectName,
                hasCopiedEffect = clip != null,
                modifier = panelModifier
            )

            // These three panels come after the effect panels in the chain. When one of them and
            // an effect panel are both flagged, the effect panel is the one drawn.
            s.showTransformPanelState.value -> TransformPanelBranch(s, safeZoomLevelDp, timelineScrollState, onUpdateLayer, panelModifier)

            s.showSpeedPanelState.value -> SpeedPanelBranch(s, safeZoomLevelDp, timelineScrollState, onUpdateLayer, panelModifier)

            // The transform and speed panels set this flag too, but they sit earlier in the chain.
            // This branch is drawn only when the flag is set with neither of them open.
            s.showFlowCurvePanelState.value -> FlowCurvePanelBranch(s, onUpdateLayer, panelModifier)
            s.showTransitionPanelState.value -> {
                // The panel edits the selected cuts (by their outgoing clip), showing the last one.
                val points = s.selectedTransitionOutgoingLayerIds.toList()
                // The values come from the one clip in selectedTransitionOutgoingLayerIdState.
                // Edits go to every id in points, which may include that one.
                val outgoing = s.activeLayersList.find { it.id == s.selectedTransitionOutgoingLayerIdState.value }
                // Both must hold: a transitionId, and the transition being held as the clip's
                // outgoing one.
                val hasTransition = outgoing?.transitionId != null && outgoing.isOutgoing
                // For each selected cut, setTransition returns the outgoing clip and, when a clip
                // starts at its end, the incoming one. Each is passed on through onUpdateLayer. A
                // missing id yields an empty list and changes nothing.
                val apply: (Int, Int, Long, List<String>) -> Unit = { type, alignment, durationMs, ids ->
                    ids.forEach { id -> s.activeLayersList.setTransition(id, type, alignment, durationMs).forEach(onUpdateLayer) }
                }
                // A change to a set transition applies at once; a new one waits for Apply.
                val change: (Int?, Int?, Long?) -> Unit = { type, alignment, durationMs ->
                    if (hasTransition) apply(
                        type ?: outgoing!!.transitionType, alignment ?: outgoing!!.transitionAlignment,
                        durationMs ?: outgoing!!.transitionDurationMs, points
                    )
                }
                // With no transition set, the panel starts from type 0, alignment 0 and 1000 ms.
                // The parameters left null in change are filled from the shown clip, so a
                // duration-only change to 500 ms keeps its type and alignment.
                TransitionControlPanel(
                    hasTransition = hasTransition,
                    type = outgoing?.transitionType ?: 0,
                    alignment = outgoing?.transitionAlignment ?: 0,
                    durationMs = outgoing?.transitionDurationMs ?: 1000L,
                    transitionPoints = points,
                    onTypeChange = { change(it, null, null) },
                    onAlignmentChange = { change(null, it, null) },
                    onDurationChange = { change(null, null, it) },
                    onApply = apply,
                    onDelete = { points.forEach { id -> s.activeLayersList.removeTransition(id).forEach(onUpdateLayer) } },
                    onClose = {
                        s.showTransitionPanelState.value = false
                        s.selectedTransitionOutgoingLayerIdState.value = null
                        s.selectedTransitionOutgoingLayerIds.clear()
                    },
                    // Each edit the panel hands on is one undo step, saved before it.
                    onSaveToHistory = { s.saveToHistory() },
                    modifier = panelModifier
                )
            }

            // The 3D rows set their holders first; the layer then takes them, keeping its own 2D values.
            s.showThreeDPanelState.value -> ThreeDPanel(
                rotationX = s.rotationXState.floatValue, onRotationXChange = { s.rotationXState.floatValue = it },
                rotationY = s.rotationYState.floatValue, onRotationYChange = { s.rotationYState.floatValue = it },
                rotationZ = s.rotationZState.floatValue, onRotationZChange = { s.rotationZState.floatValue = it },
                depthVal = s.depthValState.floatValue, onDepthValChange = { s.depthValState.floatValue = it },
                cameraPosX = s.cameraPosX, onCameraPosXChange = { s.cameraPosX = it },
                cameraPosY = s.cameraPosY, onCameraPosYChange = { s.cameraPosY = it },
                cameraPosZ = s.cameraPosZ, onCameraPosZChange = { s.cameraPosZ = it },
                cameraRotX = s.cameraRotXState, cameraRotY = s.cameraRotYState, cameraRotZ = s.cameraRotZState,
                fov = s.cameraFovState, focusDistance = s.cameraFocusDistanceState, apertureBlur = s.cameraApertureBlurState,
                orbitRotX = s.cameraOrbitXState, orbitRotY = s.cameraOrbitYState, activeViewName = s.activeViewNameState,
                showGrid = s.showThreeDGridState,
                isCameraSelected = layer?.id?.startsWith("camera") == true,
                stopwatchRotX = s.stopwatchRotX, stopwatchRotY = s.stopwatchRotY, stopwatchRotZ = s.stopwatchRotZ,
                stopwatchDepth = s.stopwatchDepth, stopwatchCamPosX = s.stopwatchCamPosX, stopwatchCamPosY = s.stopwatchCamPosY,
                stopwatchCamPosZ = s.stopwatchCamPosZ, stopwatchCamRotX = s.stopwatchCamRotX, stopwatchCamRotY = s.stopwatchCamRotY,
                stopwatchCamRotZ = s.stopwatchCamRotZ, stopwatchFov = s.stopwatchFov,
                stopwatchFocusDistance = s.stopwatchFocusDistance, stopwatchApertureBlur = s.stopwatchApertureBlur,
                layers = s.activeLayersList,
                selectedLayerId = s.selectedLayerId ?: "",
                currentTimeMs = s.currentTimeMs,
                activeProperty = s.threeDActivePropertyState.value,
                onActivePropertyChange = { s.threeDActivePropertyState.value = it },
                onPropertyChange = { _, _ ->
                    if (layer != null) s.updateSelectedLayerTransform(
                        aX = layer.anchorX, aY = layer.anchorY, pX = layer.posX, pY = layer.posY, s = layer.scale,
                        rot = layer.rotationAngle, op = layer.opacityVal, sp = layer.speed
                    )
                },
                onUpdateOrAddKeyframe = { key, v -> s.updateOrAddKeyframeAtPlayhead(key, v) },
                onToggleKeyframeAtPlayhead = { key, v -> s.toggleKeyframeAtPlayhead(key, v) },
                onSaveToHistory = { s.saveToHistory() },
                onDismiss = { s.showThreeDPanelState.value = false },
                modifier = panelModifier
            )
            // The null's name counts the layers already named Null..., so with two it is "Null 3".
            // Its length is the project's duration but at least 5000 ms: a 3000 ms project gets a
            // 5000 ms null, a 12000 ms project a 12000 ms one.
            s.showNullPanelState.value -> NullParentingPanel(
                layers = s.activeLayersList,
                selectedLayers = s.selectedLayersList,
                // A null as the editor's add menu makes it, on a new track and left unselected so the
                // selection stays the one to link.
                onCreateNull = {
                    s.saveToHistory()
                    s.addActiveLayer(
                        TimelineLayer(
                            id = "null_${System.currentTimeMillis()}",
                            name = "Null ${s.layers.count { it.name.startsWith("Null") } + 1}",
                            color = Color(0xFFFF5722),
                            durationMs = s.projectDurationMs.coerceAtLeast(5000L),
                            sourceDurationMs = s.projectDurationMs.coerceAtLeast(5000L),
                            trackIndex = -1
                        )
                    )
                },
                onConnectToNull = s::connectLayersToNull,
                onDisconnectFromNull = s::disconnectLayersFromNull,
                onDismiss = { s.showNullPanelState.value = false },
                modifier = panelModifier
            )

            // ProxyControlPanel is given no modifier, so the Box carries panelModifier to keep
            // taps on the panel from reaching the editor.
            s.showProxyPanelState.value -> Box(panelModifier) {
                ProxyControlPanel(state = s, onDismiss = { s.showProxyPanelState.value = false })
            }

            // These remember calls belong to this branch. When it leaves composition, on closing
            // or when a panel earlier in the chain takes over, the values are dropped, and
            // reopening starts again from defaultPluginParams.
            s.showPluginPanelState.value -> {
                // The plugin's values, selection and views live while its panel is open.
                var pluginParams by remember { mutableStateOf(defaultPluginParams) }
                // first() requires defaultPluginParams to hold at least one parameter.
                var selectedParam by remember { mutableStateOf(pluginParams.first().name) }
                var graphOpen by remember { mutableStateOf(false) }
                var keyframesOpen by remember { mutableStateOf(false) }
                // This one lambda serves three callbacks. Each toggles the state's keyframe at the
                // playhead for the parameter id with the value given.
                val toggleKeyframe: (String, Float) -> Unit = { id, v -> s.toggleKeyframeAtPlayhead(id, v) }
                // Value edits and Reset change only the local list, not the layer. Keyframe
                // toggles send the parameter's current value to the state.
                PluginControlPanel(
                    selectedParam = selectedParam,
                    onSelectParam = { selectedParam = it },
                    params = pluginParams,
                    onValueChange = { id, v -> pluginParams = pluginParams.map { if (it.id == id) it.copy(value = v) else it } },
                    onReset = { pluginParams = pluginParams.map { it.copy(value = it.defaultValue) } },
                    onToggleKeyframe = { id -> pluginParams.find { it.id == id }?.let { toggleKeyframe(id, it.value) } },
                    onValueChangeOff = toggleKeyframe,
                    onValueChangeOn = toggleKeyframe,
                    isGraphOpen = graphOpen,
                    isKeyframeOpen = keyframesOpen,
                    layers = s.activeLayersList,
                    selectedLayerId = s.selectedLayerId,
                    playheadMs = s.currentTimeMs,
                    durationMs = s.projectDurationMs,
                    zoomLevel = safeZoomLevelDp,
                    scrollState = timelineScrollState,
                    onDismiss = { s.showPluginPanelState.value = false },
                    onGraphToggle = { graphOpen = it },
                    onKeyframesToggle = { keyframesOpen = it },
                    onGraphPoint = { prop, i, x1, y1, x2, y2 ->
                        val kfs = layer?.keyframes?.get(prop)?.sortedBy { it.timeMs }
                        if (layer != null && kfs != null && i in kfs.indices) {
                            // Same curve edit as in the effect controls, here for the graph of the
                            // plugin's keyframes.
                            val moved = kfs.mapIndexed { j, kf -> if (j == i) kf.copy(cp1x = x1, cp1y = y1, cp2x = x2, cp2y = y2) else kf }
                            // Like the other graphs, no undo step is taken here. The drag start
                            // saves it.
                            onUpdateLayer(layer.copy(keyframes = layer.keyframes + (prop to moved)))
                        }
                    },
                    // While the graph is open its drag start is the panel's only call of this (the
                    // rows that also call it are hidden), so the undo step is saved there, once a drag.
                    onSaveToHistory = { s.saveToHistory() },
                    modifier = panelModifier
                )
            }
            // Each change goes to the shown value and from there to the selected layer (and its
            // keyframe at the playhead when the property is keyframed).
            s.showAudioPanelState.value -> com.galbelia.app.ui.editor.components.panels.AudioControlPanel(
                volume = s.volumeVal,
                onVolumeChange = { s.volumeVal = it; s.updateSelectedLayerAudio() },
                pan = s.panVal,
                onPanChange = { s.panVal = it; s.updateSelectedLayerAudio() },
                fadeInMs = s.fadeInMsVal,
                onFadeInMsChange = { s.fadeInMsVal = it; s.updateSelectedLayerAudio() },
                fadeOutMs = s.fadeOutMsVal,
                onFadeOutMsChange = { s.fadeOutMsVal = it; s.updateSelectedLayerAudio() },
                isAudible = layer?.uri != null && layer.isAudioEnabled,
                onExtractAudio = com.galbelia.app.ui.editor.PerformAudioExtractionCallback(
                    androidx.compose.runtime.rememberCoroutineScope(), androidx.compose.ui.platform.LocalContext.current, s, s.layers, s.saveProjectStateRef, s.activeTabIdState, s.selectedLayerIdState
                ).let { extract -> { layer?.let(extract) } },
                isPropKeyframed = { !layer?.keyframes?.get(it).isNullOrEmpty() },
                hasKeyframeAtPlayhead = { s.hasKeyframeAtPlayhead(it) },
                onToggleKeyframe = { prop, v -> s.toggleKeyframeAtPlayhead(prop, v) },
                showGraph = s.showSpeedGraphCurveState.value,
                showCurve = s.showFlowCurvePanelState.value,
                onShowGraphChange = { s.showSpeedGraphCurveState.value = it },
                onShowCurveChange = { s.showFlowCurvePanelState.value = it },
                onDismiss = { s.showAudioPanelState.value = false },
                onSaveToHistory = { s.saveToHistory() },
                onSelectProperty = { s.audioActivePropertyState.value = it },
                layer = layer,
                playheadMs = s.currentTimeMs,
                durationMs = s.projectDurationMs,
                zoomLevel = safeZoomLevelDp,
                scrollState = timelineScrollState,
                onPlayheadChange = { s.currentTimeMs = it },
                onKeyframeEdit = { prop, i, x1, y1, x2, y2 ->
                    val kfs = layer?.keyframes?.get(prop)?.sortedBy { it.timeMs }
                    if (layer != null && kfs != null && i in kfs.indices) {
                        // The same in-place edit of the sorted keyframes' control points, for the
                        // audio property's curve.
                        val moved = kfs.mapIndexed { j, kf -> if (j == i) kf.copy(cp1x = x1, cp1y = y1, cp2x = x2, cp2y = y2) else kf }
                        onUpdateLayer(layer.copy(keyframes = layer.keyframes + (prop to moved)))
                    }
                },
                modifier = panelModifier
            )
            // Keys reach params exactly as the panel builds them. Unlike onEffectParamChange,
            // nothing is prefixed here, and no undo step is saved per change.
            s.showFilterPanelState.value -> FilterAdjustmentsPanel(
                layerId = s.selectedLayerId,
                mediaUrl = layer?.uri,
                layerEffectParams = params,
                onParamChanged = { k, v -> params[k] = v },
                isPickerOpen = s.isPickerActiveState.value,
                onPickerActiveChanged = { s.isPickerActiveState.value = it },
                hasKeyframeAtPlayhead = { s.hasKeyframeAtPlayhead(it) },
                onToggleKeyframe = { prop, v -> s.toggleKeyframeAtPlayhead(prop, v) },
                onSaveToHistory = { s.saveToHistory() },
                onDismiss = { s.showFilterPanelState.value = false },
                activeTab = s.filterPanelTabState.value,
                onTabChanged = { s.filterPanelTabState.value = it },
                onSelectProperty = { s.filterActivePropertyState.value = it },
                keyframeLayers = s.activeLayersList,
                playheadMs = s.currentTimeMs,
                modifier = panelModifier
            )

            // The clip's media goes to the generator as a file path; the captions become caption layers,
            // on a new track below the rest.
            s.showCaptionPanelState.value -> CaptionGeneratorPanel(
                sourcePath = layer?.uri?.let { Uri.parse(URLDecoder.decode(it, "UTF-8")).path },
                layerName = layer?.name,
                onApplyCaptions = { segments, position, size, color, words ->
                    s.saveToHistory()
                    val track = (s.activeLayersList.maxOfOrNull { it.trackIndex } ?: -1) + 1
                    s.addActiveLayersBatch(buildCaptionLayers(segments, position, size, color, words, s.customHeightState.value.toIntOrNull() ?: 1080).map { it.copy(trackIndex = track) })
                    s.showCaptionPanelState.value = false
                },
                onDismiss = { s.showCaptionPanelState.value = false },
                modifier = panelModifier
            )

            // The panel saves the undo step itself before each change. Each change applies to the layer
            // as it is then, so that all of a preset's changes in one tap stay.
            s.showTextPanelState.value && layer != null -> {
                // Reads the selection when called, not when composed, and falls back to the
                // captured layer if nothing is selected by then.
                val set: ((TimelineLayer) -> TimelineLayer) -> Unit = { change -> onUpdateLayer(change(s.selectedLayer ?: layer)) }
                // A non-null local, so that the long argument list below reads the layer's values
                // without null checks.
                val l = layer
                // The shown values are the layer's own fields as of this composition, not values
                // interpolated at the playhead.
                TextControlPanel(
                    textVal = l.textVal, onTextChange = { v -> set { it.copy(textVal = v) } }, onEditTrigger = {},
                    textColor = l.textColor, onColorChange = { v -> set { it.copy(textColor = v) } },
                    fontSize = l.textSize, onSizeChange = { v -> set { it.copy(textSize = v) } },
                    textAlignment = l.textAlignment, onAlignmentChange = { v -> set { it.copy(textAlignment = v) } },
                    textFontFamily = l.textFontFamily, onFontFamilyChange = { v -> set { it.copy(textFontFamily = v) } },
                    textFontStyle = l.textFontStyle, onFontStyleChange = { v -> set { it.copy(textFontStyle = v) } },
                    letterSpacing = l.textLetterSpacing, onLetterSpacingChange = { v -> set { it.copy(textLetterSpacing = v) } },
                    lineHeight = l.textLineHeight, onLineHeightChange = { v -> set { it.copy(textLineHeight = v) } },
                    hasShadow = l.textHasShadow, onHasShadowChange = { v -> set { it.copy(textHasShadow = v) } },
                    strokeColor = l.textStrokeColor, onStrokeColorChange = { v -> set { it.copy(textStrokeColor = v) } },
                    strokeWidth = l.textStrokeWidth, onStrokeWidthChange = { v -> set { it.copy(textStrokeWidth = v) } },
                    bgColor = l.textBgColor, onBgColorChange = { v -> set { it.copy(textBgColor = v) } },
                    shadowColor = l.textShadowColor, onShadowColorChange = { v -> set { it.copy(textShadowColor = v) } },
                    shadowRadius = l.textShadowRadius, onShadowRadiusChange = { v -> set { it.copy(textShadowRadius = v) } },
                    shadowDx = l.textShadowDx, onShadowDxChange = { v -> set { it.copy(textShadowDx = v) } },
                    shadowDy = l.textShadowDy, onShadowDyChange = { v -> set { it.copy(textShadowDy = v) } },
                    posX = l.posX, onPosXChange = { v -> set { it.copy(posX = v) } },
                    posY = l.posY, onPosYChange = { v -> set { it.copy(posY = v) } },
                    rotation = l.rotationAngle, onRotationChange = { v -> set { it.copy(rotationAngle = v) } },
                    opacity = l.opacityVal, onOpacityChange = { v -> set { it.copy(opacityVal = v) } },
                    onDismiss = { s.showTextPanelState.value = false }, onSaveToHistory = { s.saveToHistory() },
                    style = TextLayerStyle(l.textBgPaddingH, l.textBgPaddingV, l.textBgCornerRadius, l.textTransform, l.textUnderline,
                        l.textStrikethrough, l.isCaptionLayer, l.captionWordByWord, l.captionHighlightType, l.captionHighlightColor,
                        l.captionHighlightTextColor, l.textBgStyle),
                    onTextBgPaddingHChange = { v -> set { it.copy(textBgPaddingH = v) } },
                    onTextBgPaddingVChange = { v -> set { it.copy(textBgPaddingV = v) } },
                    onTextBgCornerRadiusChange = { v -> set { it.copy(textBgCornerRadius = v) } },
                    onTextTransformChange = { v -> set { it.copy(textTransform = v) } },
                    onUnderlineChange = { v -> set { it.copy(textUnderline = v) } },
                    onStrikethroughChange = { v -> set { it.copy(textStrikethrough = v) } },
                    onCaptionWordByWordChange = { v -> set { it.copy(captionWordByWord = v) } },
                    onHighlightTypeChange = { v -> set { it.copy(captionHighlightType = v) } },
                    onHighlightColorChange = { v -> set { it.copy(captionHighlightColor = v) } },
                    onHighlightTextColorChange = { v -> set { it.copy(captionHighlightTextColor = v) } },
                    onTextBgStyleChange = { v -> set { it.copy(textBgStyle = v) } },
                    // The tab's settings go to every other layer of its kind in the open composition, one undo step.
                    onApplyToAll = { tab ->
                        val from = s.selectedLayer ?: l
                        textTabSettings[tab]?.let { copy ->
                            s.saveToHistory()
                            // Targets every other TEXT layer in the open composition whose caption
                            // flag matches the source's, so applying from a caption reaches only
                            // captions. A tab missing from textTabSettings saves no undo step and
                            // changes nothing.
                            s.activeLayersList.filter { it.id != from.id && it.type == TimelineLayerType.TEXT && it.isCaptionLayer == from.isCaptionLayer }
                                .forEach { onUpdateLayer(copy(from, it)) }
                        }
                    },
                    onSplitCaptionToWordByWord = { words -> s.splitCaption(l, words) },
                    modifier = panelModifier
                )
            }
        }
    }
}

/**
 * For each Text Workshop tab, a layer (the second) given the settings that tab's controls write taken
 * from another (the first): what its "Apply … to all" copies. The plain text's Preset tab has none.
 */
private val textTabSettings: Map<String, (TimelineLayer, TimelineLayer) -> TimelineLayer> = mapOf(
    "Font" to { f, t -> t.copy(textFontFamily = f.textFontFamily, textFontStyle = f.textFontStyle, textSize = f.textSize) },
    "Style" to { f, t ->
        t.copy(textColor = f.textColor, opacityVal = f.opacityVal, textTransform = f.textTransform, textUnderline = f.textUnderline,
            textStrikethrough = f.textStrikethrough, textStrokeColor = f.textStrokeColor, textStrokeWidth = f.textStrokeWidth,
            textBgColor = f.textBgColor, textBgPaddingH = f.textBgPaddingH, textBgPaddingV = f.textBgPaddingV,
            textBgCornerRadius = f.textBgCornerRadius, textHasShadow = f.textHasShadow, textShadowColor = f.textShadowColor,
            textShadowDx = f.textShadowDx, textShadowDy = f.textShadowDy, textShadowRadius = f.textShadowRadius)
    },
    "Spacing" to { f, t -> t.copy(textAlignment = f.textAlignment, textLetterSpacing = f.textLetterSpacing, textLineHeight = f.textLineHeight) },
    "Transform" to { f, t -> t.copy(posX = f.posX, posY = f.posY, rotationAngle = f.rotationAngle, opacityVal = f.opacityVal) },
    "Animation" to { f, t ->
        t.copy(captionHighlightType = f.captionHighlightType, captionHighlightColor = f.captionHighlightColor,
            captionHighlightTextColor = f.captionHighlightTextColor)
    },
    "Caption Style" to { f, t -> t.copy(textBgStyle = f.textBgStyle) },
    "Cap Preset" to { f, t ->
        t.copy(textColor = f.textColor, textBgColor = f.textBgColor, textBgPaddingH = f.textBgPaddingH, textBgPaddingV = f.textBgPaddingV,
            textBgCornerRadius = f.textBgCornerRadius, textBgStyle = f.textBgStyle, textFontFamily = f.textFontFamily,
            textFontStyle = f.textFontStyle, textStrokeColor = f.textStrokeColor, textStrokeWidth = f.textStrokeWidth,
            textHasShadow = f.textHasShadow, captionHighlightType = f.captionHighlightType,
            captionHighlightColor = f.captionHighlightColor, captionHighlightTextColor = f.captionHighlightTextColor)
    }
)

/**
 * "Generate Timed Layers": the caption layer [l] is replaced, as one undo step, by caption layers of
 * [wordsPerCaption] words each (6: one of its whole text), grouped as the caption generator groups
 * them, on its track and with its style; the first of them is selected.
 */
private fun EditorScreenState.splitCaption(l: TimelineLayer, wordsPerCaption: Int) {
    // One undo step for the whole replacement, taken before the list changes.
    saveToHistory()
    // The stored word times are offset by the layer's start, as the segment below is. For example,
    // a word at 300 ms in a caption starting at 5000 ms becomes 5300 ms.
    val words = parseCaptionWords(l.captionWordsJson).map { it.copy(startMs = it.startMs + l.startTimeMs) }
    // Only the groups' ids, texts, times and words are taken: the rest stays the caption's.
    val timed = buildCaptionLayers(listOf(CaptionSegment(l.textVal, l.startTimeMs, l.durationMs, words)),
        CaptionPosition.BOTTOM, CaptionTextSize.SMALL, CaptionTextColor.WHITE, wordsPerCaption, 0).map {
        // Copying from l keeps its track, style and caption settings. Each new layer takes only
        // the group's identity, timing, text and words.
        l.copy(id = it.id, name = it.name, startTimeMs = it.startTimeMs, durationMs = it.durationMs,
            sourceDurationMs = it.sourceDurationMs, textVal = it.textVal, captionWordsJson = it.captionWordsJson)
    }
    // The timed layers take l's place wherever its id sits in the tree. The result is a new list.
    val updated = replaceLayerInTree(layers, l.id, timed)
    // The state's list is cleared and refilled in place, so whatever holds that same list sees the
    // change.
    layers.clear()
    layers.addAll(updated)
    // The old multi-selection is dropped. first() needs buildCaptionLayers to have returned at
    // least one group.
    selectedLayerIds.clear()
    selectedLayerId = timed.first().id
}

/** Each transform key of the transform and speed panels with its resting value (Reset). */
private val transformDefaults = linkedMapOf(
    "anchorX" to 0f, "anchorY" to 0f, "posX" to 0f, "posY" to 0f,
    "scale" to 100f, "rotationAngle" to 0f, "opacityVal" to 100f, "speed" to 1f
)

/** The layer's value of a key at the playhead: interpolated from its keyframes, else its own value. */
private fun EditorScreenState.valueAt(l: TimelineLayer, key: String, own: Float): Float =
    interpolateValue(currentTimeMs, l.keyframes[key] ?: emptyList(), own)

/**
 * Any key other than the seven named falls to the layer's speed. Callers pass only the eight keys
 * of transformDefaults.
 */
private fun EditorScreenState.transformValueAt(l: TimelineLayer, key: String): Float = valueAt(l, key, when (key) {
    "anchorX" -> l.anchorX
    "anchorY" -> l.anchorY
    "posX" -> l.posX
    "posY" -> l.posY
    "scale" -> l.scale
    "rotationAngle" -> l.rotationAngle
    "opacityVal" -> l.opacityVal
    else -> l.speed
})

/**
 * Sets one transform key of the selected layer through updateSelectedLayerTransform. The panels'
 * values and stopwatches are first loaded from the layer (a stopwatch is on while its key has
 * keyframes), so the other keys keep the layer's values at the playhead and a key with keyframes
 * gets a keyframe at the playhead.
 */
private fun EditorScreenState.setSelectedTransform(key: String, value: Float) {
    // Without a selection, nothing is set and nothing is recorded.
    val l = selectedLayer ?: return
    // Every transform field of the state is loaded with the layer's value at the playhead. With
    // posX keyframes of 0 at 0 ms and 100 at 1000 ms, and linear easing, the playhead at 500 ms
    // loads 50.
    anchorX = transformValueAt(l, "anchorX")
    anchorY = transformValueAt(l, "anchorY")
    posX = transformValueAt(l, "posX")
    posY = transformValueAt(l, "posY")
    scale = transformValueAt(l, "scale")
    rotationAngle = transformValueAt(l, "rotationAngle")
    opacityVal = transformValueAt(l, "opacityVal")
    speedVal = transformValueAt(l, "speed")
    // Each stopwatch is on exactly when its key has at least one keyframe. An empty list counts as
    // none.
    stopwatchAnchorX = !l.keyframes["anchorX"].isNullOrEmpty()
    stopwatchAnchorY = !l.keyframes["anchorY"].isNullOrEmpty()
    stopwatchPosX = !l.keyframes["posX"].isNullOrEmpty()
    stopwatchPosY = !l.keyframes["posY"].isNullOrEmpty()
    stopwatchScale = !l.keyframes["scale"].isNullOrEmpty()
    stopwatchRot = !l.keyframes["rotationAngle"].isNullOrEmpty()
    stopwatchOpacity = !l.keyframes["opacityVal"].isNullOrEmpty()
    stopwatchSpeed = !l.keyframes["speed"].isNullOrEmpty()
    // Only the chosen field is then overwritten. A key not listed changes no field, but the layer
    // is still updated from the loaded values.
    when (key) {
        "anchorX" -> anchorX = value
        "anchorY" -> anchorY = value
        "posX" -> posX = value
        "posY" -> posY = value
        "scale" -> scale = value
        "rotationAngle" -> rotationAngle = value
        "opacityVal" -> opacityVal = value
        "speed" -> speedVal = value
    }
    // The 3D rotations and depth are passed as their values at the playhead, and the 3D flag as
    // the layer's own.
    updateSelectedLayerTransform(
        rotX = valueAt(l, "rotationX", l.rotationX), rotY = valueAt(l, "rotationY", l.rotationY),
        rotZ = valueAt(l, "rotationZ", l.rotationZ), depth = valueAt(l, "depthVal", l.depthVal), is3D = l.is3DLayer
    )
}

/** The selected layer with the ease of its index-th keyframe (in time order) of the key replaced, or null. */
private fun TimelineLayer.withKeyframeCurve(key: String, index: Int, x1: Float, y1: Float, x2: Float, y2: Float): TimelineLayer? {
    // Sorting makes index count in time order, as the graphs count it. A key without keyframes
    // gives null.
    val kfs = keyframes[key]?.sortedBy { it.timeMs } ?: return null
    // An index outside the list gives null, so callers leave the layer untouched.
    if (index !in kfs.indices) return null
    // Only that keyframe's four control points change. The other keys' keyframes stay as they
    // were.
    return copy(keyframes = keyframes + (key to kfs.mapIndexed { j, kf -> if (j == index) kf.copy(cp1x = x1, cp1y = y1, cp2x = x2, cp2y = y2) else kf }))
}

/**
 * The transform panel for the selected layer. Each key shows its value at the playhead, or its
 * transformDefaults value when nothing is selected. onResetAll saves one undo step and then sets
 * all eight keys in order. onPropertyChange and onResetProperty call setSelectedTransform without
 * saving a step here.
 */
@Composable
private fun TransformPanelBranch(s: EditorScreenState, zoom: Dp, scroll: ScrollState, onUpdateLayer: (TimelineLayer) -> Unit, modifier: Modifier) {
    // The selection as of this composition. The effect below and the curve callback use it.
    val l = s.selectedLayer
    // The speed and duration the panel starts from: updateSelectedLayerTransform works each new
    // duration out from them, so repeated speed changes do not compound.
    LaunchedEffect(l?.id) { l?.let { s.initialSpeedVal = it.speed; s.initialDurationVal = it.durationMs } }
    // Evaluated for each key at composition. A playhead move recomposes the panel with the new
    // interpolated values.
    val v = { key: String -> if (l != null) s.transformValueAt(l, key) else transformDefaults.getValue(key) }
    // True when the layer has a non-empty keyframe list for the key, false with no selection.
    val keyed = { key: String -> !l?.keyframes?.get(key).isNullOrEmpty() }
    // The keyframing toggles each save their own undo step before changing the state.
    TransformControlPanel(
        anchorX = v("anchorX"), anchorY = v("anchorY"), posX = v("posX"), posY = v("posY"), scale = v("scale"),
        rotationAngle = v("rotationAngle"), opacityVal = v("opacityVal"), speed = v("speed"),
        anchorXKeyframed = keyed("anchorX"), anchorYKeyframed = keyed("anchorY"), posXKeyframed = keyed("posX"), posYKeyframed = keyed("posY"),
        scaleKeyframed = keyed("scale"), rotationKeyframed = keyed("rotationAngle"), opacityKeyframed = keyed("opacityVal"), speedKeyframed = keyed("speed"),
        activeProperty = s.activeProperty,
        speedGraphEnabled = s.showSpeedGraphCurveState.value,
        flowCurveEnabled = s.showFlowCurvePanelState.value,
        layers = s.activeLayersList,
        selectedLayerId = s.selectedLayerId,
        playheadMs = s.currentTimeMs,
        totalDurationMs = s.projectDurationMs,
        zoomLevelDp = zoom.value,
        timelineScrollState = scroll,
        onDismiss = {
            s.showTransformPanelState.value = false
            s.showFlowCurvePanelState.value = false
        },
        onToggleSpeedGraphCurve = { s.showSpeedGraphCurveState.value = it },
        onToggleFlowCurve = { s.showFlowCurvePanelState.value = it },
        onActivePropertyChange = { s.activeProperty = it },
        onToggleKeyframing = { key, value ->
            s.saveToHistory()
            s.toggleKeyframing(key, true, value)
        },
        onToggleKeyframeAtPlayhead = { key, value ->
            s.saveToHistory()
            s.toggleKeyframeAtPlayhead(key, value)
        },
        onPropertyChange = { key, value -> s.setSelectedTransform(key, value) },
        onResetAll = {
            s.saveToHistory()
            transformDefaults.forEach { (key, value) -> s.setSelectedTransform(key, value) }
        },
        onResetProperty = { key -> transformDefaults[key]?.let { s.setSelectedTransform(key, it) } },
        onTimeChange = { s.currentTimeMs = it },
        onKeyframeCurveChanged = { key, i, x1, y1, x2, y2 -> l?.withKeyframeCurve(key, i, x1, y1, x2, y2)?.let(onUpdateLayer) },
        onSaveToHistory = { s.saveToHistory() },
        modifier = modifier
    )
}

/**
 * The speed panel for the selected layer. The speed shown is the value at the playhead, 1 with no
 * selection. Changes go through setSelectedTransform under the key "speed". Its Curve tab embeds
 * the graph of the speed keyframes.
 */
@Composable
private fun SpeedPanelBranch(s: EditorScreenState, zoom: Dp, scroll: ScrollState, onUpdateLayer: (TimelineLayer) -> Unit, modifier: Modifier) {
    // The selection as of this composition. The effect, the graph and the bounds below use it.
    val l = s.selectedLayer
    // The speed and duration the panel starts from: updateSelectedLayerTransform works each new
    // duration out from them, so repeated speed changes do not compound.
    LaunchedEffect(l?.id) { l?.let { s.initialSpeedVal = it.speed; s.initialDurationVal = it.durationMs } }
    // An empty list when there is no selection or no speed keyframes.
    val speedKeyframes = l?.keyframes?.get("speed") ?: emptyList()
    // The panel spans the clip on the timeline. A clip at 2000 ms lasting 3000 ms gives 2000 to
    // 5000, and no selection gives 0 to 0. Seeks are truncated to whole milliseconds.
    SpeedControlPanel(
        speed = if (l != null) s.transformValueAt(l, "speed") else 1f,
        onSpeedChange = { s.setSelectedTransform("speed", it) },
        onSaveToHistory = { s.saveToHistory() },
        onEditEnd = {
            s.showSpeedPanelState.value = false
            s.showSpeedGraphCurveState.value = false
        },
        layer = l,
        onTabSelect = { s.showSpeedGraphCurveState.value = it == "Curve" },
        onPropertySelect = { s.activeProperty = it },
        // The Curve tab: the speed keyframes' graph, whose handles set the keyframes' ease.
        content = {
            TimelineGraphCard(
                currentTimeMs = s.currentTimeMs,
                totalDurationMs = s.projectDurationMs,
                activeProperty = "Speed",
                activePropKey = "speed",
                keyframes = speedKeyframes,
                zoomLevel = zoom,
                scrollState = scroll,
                startPaddingDp = 16.dp,
                endPaddingDp = 16.dp,
                onClose = { s.showSpeedGraphCurveState.value = false },
                onTimeChange = { s.currentTimeMs = it },
                onKeyframeCurveChanged = { i, x1, y1, x2, y2 -> l?.withKeyframeCurve("speed", i, x1, y1, x2, y2)?.let(onUpdateLayer) },
                onDragStart = { s.saveToHistory() },
                defaultValue = 1f,
                modifier = Modifier.fillMaxWidth().height(200.dp)
            )
        },
        hasKeyframe = speedKeyframes.isNotEmpty(),
        hasKeyframeAtPlayhead = s.hasKeyframeAtPlayhead("speed"),
        onKeyframeMove = {
            s.saveToHistory()
            s.updateOrAddKeyframeAtPlayhead("speed", it)
        },
        onKeyframeRemove = {
            s.saveToHistory()
            s.toggleKeyframeAtPlayhead("speed", it)
        },
        startMs = l?.startTimeMs ?: 0L,
        endMs = (l?.startTimeMs ?: 0L) + (l?.durationMs ?: 0L),
        zoom = zoom.value,
        scrollState = scroll,
        onSeek = { s.currentTimeMs = it.toLong() },
        headerContent = { _, _, _, _, _, _ -> },
        modifier = modifier
    )
}

/** The flow-curve panel on its own: the ease of the active property's keyframe at or before the playhead. */
@Composable
private fun FlowCurvePanelBranch(s: EditorScreenState, onUpdateLayer: (TimelineLayer) -> Unit, modifier: Modifier) {
    // Read at composition, so the curve shown belongs to the selection of that moment.
    val l = s.selectedLayer
    // The keyframes are looked up under this key, while the panel's title shows s.activeProperty.
    val key = s.getActivePropertyName()
    // Sorted by time, so index counts the same way withKeyframeCurve counts it.
    val kfs = l?.keyframes?.get(key)?.sortedBy { it.timeMs } ?: emptyList()
    // The last keyframe at or before the playhead. With keyframes at 0, 1000 and 2000 ms and the
    // playhead at 1500, it is index 1. When every keyframe lies after the playhead, indexOfLast
    // gives -1, which becomes 0, the first keyframe.
    val index = kfs.indexOfLast { it.timeMs <= s.currentTimeMs }.coerceAtLeast(0)
    // Null when the key has no keyframes. The panel then shows the fixed control points below.
    val kf = kfs.getOrNull(index)
    // Applying always targets the keyframe shown, by its index, not the playhead at the moment of
    // the tap.
    FlowCurvePanel(
        propertyName = s.activeProperty,
        cp1x = kf?.cp1x ?: 0.42f,
        cp1y = kf?.cp1y ?: 0f,
        cp2x = kf?.cp2x ?: 0.58f,
        cp2y = kf?.cp2y ?: 1f,
        onApplyCurve = { x1, y1, x2, y2 ->
            l?.withKeyframeCurve(key, index, x1, y1, x2, y2)?.let {
                // The undo step is saved only when the curve was actually applied. With no
                // keyframe, nothing is recorded.
                s.saveToHistory()
                onUpdateLayer(it)
            }
        },
        onClose = { s.showFlowCurvePanelState.value = false },
        modifier = modifier
    )
}
