/*
 * Wraps EffectControlsPanel in a composable that forwards its arguments unchanged, and adds small
 * helpers around it. addParameter works out one effect parameter's current value at a given time
 * and appends it to a caller-owned list as an FxParameterItem. Two extension setters write
 * MutableState values. Two inline guards run a pair of callbacks in a fixed order, but only when a
 * list is non-empty or a label is non-blank.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.model.FxParameterItem

private fun MutableState<Boolean>.isChecked(): Boolean = this.value
/**
 * Every argument is passed by position in the order declared here, so adding or reordering a
 * parameter means changing this call to match EffectControlsPanel's own parameter order.
 */
@Composable
fun effectControlsPanelBody(
    layerId: String?,
    layers: List<TimelineLayer>,
    expandedEffectIndex: Int,
    onExpandedEffectIndexChange: (Int) -> Unit,
    activeEffectProperty: String,
    onActiveEffectPropertyChange: (String) -> Unit,
    layerEffectParams: Map<String, Float>,
    layerDisabledEffects: Map<String, Boolean>,
    showGraph: Boolean,
    showFlowCurve: Boolean,
    playheadMs: Long,
    timelineDurationMs: Long,
    timelineZoom: Dp,
    scrollState: ScrollState?,
    onDismiss: () -> Unit,
    onOpenEffectsLibrary: () -> Unit,
    onRemoveEffect: (Int) -> Unit,
    onToggleEffectDisable: (Int, Boolean) -> Unit,
    onEffectParamChange: (String, Float) -> Unit,
    onSaveToHistory: () -> Unit,
    onShowGraphChange: (Boolean) -> Unit,
    onShowFlowCurveChange: (Boolean) -> Unit,
    onToggleKeyframe: (String, Float) -> Unit,
    onUpdateOrAddKeyframe: (String, Float) -> Unit,
    onTimelineSeek: (Long) -> Unit,
    onKeyframeChanged: (String, Int, Float, Float, Float, Float) -> Unit,
    onMoveEffect: (Int, Int) -> Unit,
    onCopyEffect: (Int) -> Unit,
    onCutEffect: (Int) -> Unit,
    onDuplicateEffect: (Int) -> Unit,
    onPasteEffect: (Int) -> Unit,
    onPasteEffectSettings: (Int) -> Unit,
    onClearAllEffects: () -> Unit,
    copiedEffectName: String?,
    hasCopiedEffect: Boolean,
    modifier: Modifier
) { EffectControlsPanel(layerId, layers, expandedEffectIndex, onExpandedEffectIndexChange, activeEffectProperty, onActiveEffectPropertyChange, layerEffectParams, layerDisabledEffects, showGraph, showFlowCurve, playheadMs, timelineDurationMs, timelineZoom, scrollState, onDismiss, onOpenEffectsLibrary, onRemoveEffect, onToggleEffectDisable, onEffectParamChange, onSaveToHistory, onShowGraphChange, onShowFlowCurveChange, onToggleKeyframe, onUpdateOrAddKeyframe, onTimelineSeek, onKeyframeChanged, onMoveEffect, onCopyEffect, onCutEffect, onDuplicateEffect, onPasteEffect, onPasteEffectSettings, onClearAllEffects, copiedEffectName, hasCopiedEffect, modifier) }
/**
 * Writes straight to the state's value, so any composable reading it recomposes with the new
 * value.
 */
internal fun MutableState<Boolean>.setChecked(value: Boolean) { this.value = value }
internal fun MutableState<Int?>.setOptionalInt(value: Int?) { this.value = value }
internal fun addParameter(
    effectIndex: Int,
    selectedLayer: TimelineLayer?,
    timeMs: Long,
    items: MutableList<FxParameterItem>,
    storedParams: Map<String, Float>,
    label: String,
    key: String,
    defaultValue: Float,
    min: Float,
    max: Float,
    step: Float,
    isDiscrete: Boolean
) {
    // Builds the per-effect key, e.g. index 2 and key "blur" give "effect_2_blur"; the same name
    // is used for the keyframe lookup, the stored-value lookup and the item itself.
    val paramName = "effect_${effectIndex}_$key"
    val kfList = selectedLayer?.keyframes?.get(paramName)

    // Keyframes win over the locally animated value, which wins over the default
    val calculatedValue = if (!kfList.isNullOrEmpty()) {
        // The resolver gets the keyframe list, timeMs and defaultValue; what it returns becomes
        // the item's value.
        EffectExportResolver.interpolateValue(timeMs, kfList, defaultValue)
    } else if (selectedLayer != null) {
        // Stored values are keyed by layer id plus paramName, e.g. layer "L1" gives
        // "L1_effect_2_blur"; a missing entry falls back to defaultValue, and with no selected
        // layer only the default is used.
        storedParams["${selectedLayer.id}_$paramName"] ?: defaultValue
    } else defaultValue

    // Appends to the caller's list in place, so the order of addParameter calls sets the order of
    // the items.
    items.add(
        FxParameterItem(
            label,
            calculatedValue,
            paramName,
            defaultValue,
            min,
            max,
            step,
            isDiscrete
        )
    )
}
/**
 * On an empty list neither callback runs; otherwise onAddFeatureKeyframe runs first, then
 * onMaskIntensityChange gets the key, index, range, step and value unchanged.
 */
private inline fun invokeIfNotEmpty(items: List<*>, onAddFeatureKeyframe: () -> Unit, onMaskIntensityChange: (String, Int, Float, Float, Float, Float) -> Unit, paramKey: String, effectIndex: Int, min: Float, max: Float, step: Float, currentValue: Float) {
    if (items.isNotEmpty()) {
        onAddFeatureKeyframe()
        onMaskIntensityChange(paramKey, effectIndex, min, max, step, currentValue)
    }
}
/**
 * A blank label (empty or whitespace only) skips both calls; otherwise onCommit runs before
 * onCancel receives the label and max.
 */
private inline fun commitIfNotBlank(label: String, onCommit: () -> Unit, onCancel: (String, Float) -> Unit, max: Float) {
    if (label.isNotBlank()) {
        onCommit()
        onCancel(label, max)
    }
}
