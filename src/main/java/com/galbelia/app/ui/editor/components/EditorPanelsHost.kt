package com.galbelia.app.ui.editor.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galbelia.app.ui.editor.EditorScreenState
import com.galbelia.app.ui.editor.clearEffects
import com.galbelia.app.ui.editor.components.panels.EffectControlsPanel
import com.galbelia.app.ui.editor.components.panels.EffectsPanel
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.copyEffect
import com.galbelia.app.ui.editor.duplicateEffect
import com.galbelia.app.ui.editor.moveEffect
import com.galbelia.app.ui.editor.pasteEffect
import com.galbelia.app.ui.editor.pasteEffectSettings
import com.galbelia.app.ui.editor.removeEffect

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
    val s = screenState
    val layer = s.selectedLayer
    // Saves an undo step, then applies the edit to the selected layer; nothing without a selection.
    val edit: ((TimelineLayer) -> TimelineLayer) -> Unit = { change ->
        if (layer != null) {
            s.saveToHistory()
            onUpdateLayer(change(layer))
        }
    }
    val params = s.layerEffectParams
    val disabled = s.layerDisabledEffects
    val clip = s.effectClipboardState.value

    Box(modifier = Modifier.fillMaxSize().padding(bottom = 64.dp), contentAlignment = Alignment.BottomCenter) {
        // Taps inside a panel stay there and do not reach the editor's tap-outside-to-close.
        val panelModifier = Modifier.pointerInput(Unit) { detectTapGestures { } }
        when {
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

            s.showEffectControlsPanelState.value -> EffectControlsPanel(
                layerId = s.selectedLayerId,
                layers = s.activeLayersList,
                expandedEffectIndex = s.expandedEffectIndexState.intValue,
                onExpandedEffectIndexChange = { s.expandedEffectIndexState.intValue = it },
                activeEffectProperty = s.activeEffectPropertyState.value,
                onActiveEffectPropertyChange = { s.activeEffectPropertyState.value = it },
                layerEffectParams = params,
                layerDisabledEffects = disabled,
                isPrimaryExpanded = s.showSpeedGraphCurveState.value,
                onPrimaryExpandedChange = { s.showSpeedGraphCurveState.value = it },
                isSecondaryExpanded = s.showFlowCurvePanelState.value,
                onSecondaryExpandedChange = { s.showFlowCurvePanelState.value = it },
                playheadMs = s.currentTimeMs,
                timelineDurationMs = s.projectDurationMs,
                timelineZoom = safeZoomLevelDp,
                scrollState = timelineScrollState,
                onDismiss = { s.showEffectControlsPanelState.value = false },
                onOpenEffectsLibrary = { s.showEffectsLibraryState.value = true },
                onSaveToHistory = { s.saveToHistory() },
                onEffectParamChange = { prop, v -> if (layer != null) params["${layer.id}_$prop"] = v },
                onParamCommit = { prop, v -> s.updateOrAddKeyframeAtPlayhead(prop, v) },
                onParamPreview = { prop, v -> s.toggleKeyframeAtPlayhead(prop, v) },
                onTimelineSeek = { s.currentTimeMs = it },
                // The panel saves the undo step itself before it moves a curve handle.
                onKeyframeChanged = { prop, i, x1, y1, x2, y2 ->
                    val kfs = layer?.keyframes?.get(prop)?.sortedBy { it.timeMs }
                    if (layer != null && kfs != null && i in kfs.indices) {
                        val moved = kfs.mapIndexed { j, kf -> if (j == i) kf.copy(cp1x = x1, cp1y = y1, cp2x = x2, cp2y = y2) else kf }
                        onUpdateLayer(layer.copy(keyframes = layer.keyframes + (prop to moved)))
                    }
                },
                onToggleEffectDisable = { i, off ->
                    if (layer != null) {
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
                isPropActive = { s.hasKeyframeAtPlayhead(it) },
                onPropertyValueChange = { prop, v -> s.toggleKeyframeAtPlayhead(prop, v) },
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
                cardHeight = safeZoomLevelDp,
                scrollState = timelineScrollState,
                onPlayheadChange = { s.currentTimeMs = it },
                onKeyframeEdit = { prop, i, x1, y1, x2, y2 ->
                    val kfs = layer?.keyframes?.get(prop)?.sortedBy { it.timeMs }
                    if (layer != null && kfs != null && i in kfs.indices) {
                        val moved = kfs.mapIndexed { j, kf -> if (j == i) kf.copy(cp1x = x1, cp1y = y1, cp2x = x2, cp2y = y2) else kf }
                        onUpdateLayer(layer.copy(keyframes = layer.keyframes + (prop to moved)))
                    }
                },
                modifier = panelModifier
            )
        }
    }
}
