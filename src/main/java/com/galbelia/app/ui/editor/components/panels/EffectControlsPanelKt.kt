package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.model.FxParameterItem
import kotlin.math.abs

private fun MutableState<Boolean>.isChecked(): Boolean = this.value
/**
 * Forwards every argument by position, in declaration order, to EffectControlsPanel. Many
 * parameters share a type, such as (Float) -> Unit, so reordering either list still compiles but
 * wires the wrong callback.
 */
@Composable
fun effectControlsPanelBody(
    selectedLayerName: String?,
    effectNames: List<String>,
    selectedEffectIndex: Int,
    onSelectAvailableEffect: (String) -> Unit,
    keyframeEffectId: String,
    onSelectKeyframeEffect: (Float) -> Unit,
    localAnimatedValues: Map<String, Float>,
    keyframes: Map<String, List<Keyframe>>,
    hasFxKeyframeAtPlayhead: Boolean,
    hasMaskKeyframeAtPlayhead: Boolean,
    colorGradingLutDurationUs: Long,
    colorGradingLutStartUs: Long,
    colorGradingIntensity: Float,
    fxScrollState: ScrollState,
    onRemoveEffect: () -> Unit,
    onAddEffect: () -> Unit,
    onEffectIntensityChange: (Float) -> Unit,
    onUpdateSelectedEffectParam: (String, Float) -> Unit,
    onAddEffectKeyframe: (String, Float) -> Unit,
    onAddFeatureKeyframe: () -> Unit,
    onFxIntensityChange: (Float) -> Unit,
    onMaskIntensityChange: (Float) -> Unit,
    onSetMaskKeyframe: (String, Float) -> Unit,
    onAddMaskKeyframe: (String, Float) -> Unit,
    onColorGradingLutChange: (Float) -> Unit,
    onSetColorGradingLut: (String, Int, Float, Float, Float, Float) -> Unit,
    onBrightnessChange: (String, Float) -> Unit,
    onContrastChange: (Float) -> Unit,
    onSaturationChange: (Float) -> Unit,
    onTemperatureChange: (Float) -> Unit,
    onColorGradingIntensityChange: (Float) -> Unit,
    onAddColorGradingKeyframe: (Float) -> Unit,
    onDeselectLayer: () -> Unit,
    panelHint: String?,
    hasEffectKeyframeAtPlayhead: Boolean,
    modifier: Modifier
) { EffectControlsPanel(selectedLayerName, effectNames, selectedEffectIndex, onSelectAvailableEffect, keyframeEffectId, onSelectKeyframeEffect, localAnimatedValues, keyframes, hasFxKeyframeAtPlayhead, hasMaskKeyframeAtPlayhead, colorGradingLutDurationUs, colorGradingLutStartUs, colorGradingIntensity, fxScrollState, onRemoveEffect, onAddEffect, onEffectIntensityChange, onUpdateSelectedEffectParam, onAddEffectKeyframe, onAddFeatureKeyframe, onFxIntensityChange, onMaskIntensityChange, onSetMaskKeyframe, onAddMaskKeyframe, onColorGradingLutChange, onSetColorGradingLut, onBrightnessChange, onContrastChange, onSaturationChange, onTemperatureChange, onColorGradingIntensityChange, onAddColorGradingKeyframe, onDeselectLayer, panelHint, hasEffectKeyframeAtPlayhead, modifier) }
internal fun MutableState<Boolean>.setChecked(value: Boolean) { this.value = value }
internal fun MutableState<Int?>.setOptionalInt(value: Int?) { this.value = value }
/**
 * Appends one FxParameterItem for a single effect parameter. The order of calls sets the order of
 * rows.
 */
private fun addParameter(
    effectIndex: Int,
    selectedLayer: TimelineLayer?,
    positionMs: Long,
    items: MutableList<FxParameterItem>,
    localAnimatedValues: Map<String, Float>,
    label: String,
    key: String,
    defaultValue: Float,
    min: Float,
    max: Float,
    step: Float,
    mask: Boolean
) {
    // Index 2 with key "intensity" gives "effect_2_intensity", which is the key used for the
    // keyframe lookup.
    val paramName = "effect_${effectIndex}_$key"
    val kfList = selectedLayer?.keyframes?.get(paramName)

    // Keyframes win over the locally animated value, which wins over the default
    val calculatedValue = if (!kfList.isNullOrEmpty()) {
        EffectExportResolver.interpolateValue(positionMs, kfList, defaultValue)
    } else if (selectedLayer != null) {
        // Local values are keyed per layer, for example "L1_effect_2_intensity" for layer id "L1".
        localAnimatedValues["${selectedLayer.id}_$paramName"] ?: defaultValue
    } else defaultValue

    // The value is stored as computed. It is not clamped to min and max here.
    items.add(
        FxParameterItem(
            label,
            calculatedValue,
            paramName,
            defaultValue,
            min,
            max,
            step,
            mask
        )
    )
}
/**
 * True when the layer has a keyframe for this key close enough to the playhead to count as on it.
 */
private fun hasKeyframeAtPlayhead(selectedLayer: TimelineLayer?, positionMs: Long, key: String): Boolean {
    // A blank key, no layer, or no list for the key all report false.
    if (key.isBlank() || selectedLayer == null) return false
    val list = selectedLayer.keyframes[key] ?: return false
    // The window is inclusive on both sides: at 1000 ms, keyframes from 950 through 1050 match.
    return list.any { abs(it.timeMs - positionMs) <= 50L }
}
private inline fun invokeIfNotEmpty(items: List<*>, onAddFeatureKeyframe: () -> Unit, onMaskIntensityChange: (String, Int, Float, Float, Float, Float) -> Unit, paramKey: String, effectIndex: Int, min: Float, max: Float, step: Float, currentValue: Float) {
    // Nothing runs for an empty list. Otherwise the feature keyframe is added before the parameter
    // callback.
    if (items.isNotEmpty()) {
        onAddFeatureKeyframe()
        onMaskIntensityChange(paramKey, effectIndex, min, max, step, currentValue)
    }
}
private inline fun commitIfNotBlank(label: String, onCommit: () -> Unit, onCancel: (String, Float) -> Unit, max: Float) {
    // A blank label does nothing. Otherwise onCommit runs before onCancel.
    if (label.isNotBlank()) {
        onCommit()
        onCancel(label, max)
    }
}
private fun LazyListScope.populateLazyColumn(
    selectedLayer: TimelineLayer,
    selectedEffectIndex: Int,
    localAnimatedValues: Map<String, Float>,
    onCommit: (String) -> Unit,
    onCancel: (String, Float) -> Unit,
    onApplyAllClick: (Float) -> Unit,
    onCommitParameterEdit: (String, Float) -> Unit,
    onCancelParameterEdit: (String) -> Unit,
    onDismiss: (Float) -> Unit,
    onRemove: (Float) -> Unit,
    effectKeyframeEffectId: String,
    onSelectKeyframeEffect: (String) -> Unit,
    selectedEffectState: MutableState<Int?>,
    positionMs: Long,
    keyframes: Map<String, List<Keyframe>>,
    colorGradingCurve: String,
    onColorGradingCurveJsonChange: String,
    onSelectKeyframeInterpolation: (String, Float) -> Unit,
    onSelectColorGradingCurve: (String, Float) -> Unit,
    onHdrMapperChange: (String) -> Unit,
    onReset: () -> Unit,
    onApply: () -> Unit
) {
    // One row per entry in selectedLayer.effects, with the row index as the effect index.
    items(selectedLayer.effects.size) { index ->
        effectControlsItem(
            index,
            selectedLayer,
            selectedEffectIndex,
            localAnimatedValues,
            onCommit,
            onCancel,
            onApplyAllClick,
            onCommitParameterEdit,
            onCancelParameterEdit,
            onDismiss,
            onRemove,
            effectKeyframeEffectId,
            onSelectKeyframeEffect,
            selectedEffectState,
            positionMs,
            keyframes,
            colorGradingCurve,
            onColorGradingCurveJsonChange,
            onSelectKeyframeInterpolation,
            onSelectColorGradingCurve,
            onHdrMapperChange,
            onReset)
    }
    // The footer is always the last item, even when the layer has no effects.
    item { effectControlsFooter(onApply) }
}
/**
 * Forwards every argument by position to populateLazyColumn. The same-typed callbacks must stay in
 * the same order in both lists.
 */
fun LazyListScope.effectControlsPanelEntry2(
    selectedLayer: TimelineLayer,
    selectedEffectIndex: Int,
    localAnimatedValues: Map<String, Float>,
    onCommit: (String) -> Unit,
    onCancel: (String, Float) -> Unit,
    onApplyAllClick: (Float) -> Unit,
    onCommitParameterEdit: (String, Float) -> Unit,
    onCancelParameterEdit: (String) -> Unit,
    onDismiss: (Float) -> Unit,
    onRemove: (Float) -> Unit,
    effectKeyframeEffectId: String,
    onSelectKeyframeEffect: (String) -> Unit,
    selectedEffectState: MutableState<Int?>,
    positionMs: Long,
    keyframes: Map<String, List<Keyframe>>,
    colorGradingCurve: String,
    onColorGradingCurveJsonChange: String,
    onSelectKeyframeInterpolation: (String, Float) -> Unit,
    onSelectColorGradingCurve: (String, Float) -> Unit,
    onHdrMapperChange: (String) -> Unit,
    onReset: () -> Unit,
    onApply: () -> Unit
) { populateLazyColumn(selectedLayer, selectedEffectIndex, localAnimatedValues, onCommit, onCancel, onApplyAllClick, onCommitParameterEdit, onCancelParameterEdit, onDismiss, onRemove, effectKeyframeEffectId, onSelectKeyframeEffect, selectedEffectState, positionMs, keyframes, colorGradingCurve, onColorGradingCurveJsonChange, onSelectKeyframeInterpolation, onSelectColorGradingCurve, onHdrMapperChange, onReset, onApply) }
