package com.galbelia.app.ui.editor.components

import android.net.Uri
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
import com.galbelia.app.ui.editor.components.panels.CaptionGeneratorPanel
import com.galbelia.app.ui.editor.components.panels.FilterAdjustmentsPanel
import com.galbelia.app.ui.editor.components.panels.buildCaptionLayers
import com.galbelia.app.ui.editor.components.panels.text.TextControlPanel
import com.galbelia.app.ui.editor.components.panels.text.TextLayerStyle
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.copyEffect
import com.galbelia.app.ui.editor.duplicateEffect
import com.galbelia.app.ui.editor.moveEffect
import com.galbelia.app.ui.editor.pasteEffect
import com.galbelia.app.ui.editor.pasteEffectSettings
import com.galbelia.app.ui.editor.removeEffect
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

            s.showFilterPanelState.value -> FilterAdjustmentsPanel(
                layerId = s.selectedLayerId,
                mediaUrl = layer?.uri,
                layerEffectParams = params,
                onParamChanged = { k, v -> params[k] = v },
                isPickerOpen = s.isPickerActiveState.value,
                onPickerActiveChanged = { s.isPickerActiveState.value = it },
                isPropertySelected = { s.hasKeyframeAtPlayhead(it) },
                onPreviewValue = { prop, v -> s.toggleKeyframeAtPlayhead(prop, v) },
                onReset = { s.saveToHistory() },
                onDismiss = { s.showFilterPanelState.value = false },
                activeTab = s.filterPanelTabState.value,
                onTabChanged = { s.filterPanelTabState.value = it },
                onSelectProperty = { s.filterActivePropertyState.value = it },
                keyframeLayers = s.activeLayersList,
                playheadMs = s.currentTimeMs,
                modifier = panelModifier
            )

            // The clip's media goes to the generator as a file path; the captions become caption layers.
            s.showCaptionPanelState.value -> CaptionGeneratorPanel(
                sourceText = layer?.uri?.let { Uri.parse(URLDecoder.decode(it, "UTF-8")).path },
                layerName = layer?.name,
                onApplyCaptions = { segments, position, size, color, words ->
                    s.saveToHistory()
                    s.addActiveLayersBatch(buildCaptionLayers(segments, position, size, color, words, s.customHeightState.value.toIntOrNull() ?: 1080))
                    s.showCaptionPanelState.value = false
                },
                onDismiss = { s.showCaptionPanelState.value = false },
                modifier = panelModifier
            )

            // The panel saves the undo step itself before each change.
            s.showTextPanelState.value && layer != null -> {
                val set: ((TimelineLayer) -> TimelineLayer) -> Unit = { change -> onUpdateLayer(change(layer)) }
                val l = layer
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
                    modifier = panelModifier
                )
            }
        }
    }
}
