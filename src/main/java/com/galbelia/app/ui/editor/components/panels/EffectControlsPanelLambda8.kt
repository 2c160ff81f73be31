package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * Content of EffectControlsPanel's effect list: one EffectControlsItem row per entry of
 * layer.effects, with the row index as the effect index, then the "Add Effect" button as the last
 * item.
 */
fun LazyListScope.effectItems(
    layer: TimelineLayer,
    expandedEffectIndex: Int,
    layerDisabledEffects: Map<String, Boolean>,
    onExpandedEffectIndexChange: (Int) -> Unit,
    onToggleEffectDisable: (Int, Boolean) -> Unit,
    onRemoveEffect: (Int) -> Unit,
    onCopyEffect: (Int) -> Unit,
    onCutEffect: (Int) -> Unit,
    onDuplicateEffect: (Int) -> Unit,
    onMoveEffect: (Int, Int) -> Unit,
    copiedEffectName: String?,
    onPasteEffectSettings: (Int) -> Unit,
    detailsDialogEffectIndex: Int?,
    setDetailsDialogEffectIndex: (Int?) -> Unit,
    playheadMs: Long,
    layerEffectParams: Map<String, Float>,
    activeParamPropName: String,
    activeEffectProperty: String,
    onEffectParamChange: (String, Float) -> Unit,
    onUpdateOrAddKeyframe: (String, Float) -> Unit,
    onActiveEffectPropertyChange: (String) -> Unit,
    onSaveToHistory: () -> Unit,
    onOpenEffectsLibrary: () -> Unit,
) {
    // The panel owns the details dialog's index; the rows reach it through this state view.
    // (onCutEffect has no row to go to: the effect's menu offers no Cut.)
    val dialogIndex = object : MutableState<Int?> {
        override var value: Int?
            get() = detailsDialogEffectIndex
            set(v) = setDetailsDialogEffectIndex(v)
        override fun component1() = value
        override fun component2() = setDetailsDialogEffectIndex
    }
    // Reset puts every parameter of the effect back to its default, as one undo step.
    val onResetEffectDefaults: (Int) -> Unit = { index ->
        onSaveToHistory()
        getParametersForEffect(layer, playheadMs, layerEffectParams, layer.effects[index], index)
            .forEach { onEffectParamChange(it.propName, it.defaultValue) }
    }
    items(layer.effects.size) { index ->
        EffectControlsItem(
            layer,
            expandedEffectIndex,
            layerDisabledEffects,
            onExpandedEffectIndexChange,
            onToggleEffectDisable,
            onRemoveEffect,
            onMoveEffect,
            onResetEffectDefaults,
            onDuplicateEffect,
            onCopyEffect,
            copiedEffectName.orEmpty(),
            onPasteEffectSettings,
            dialogIndex,
            playheadMs,
            layerEffectParams,
            activeParamPropName,
            activeEffectProperty,
            onEffectParamChange,
            onUpdateOrAddKeyframe,
            onActiveEffectPropertyChange,
            onSaveToHistory,
        )(this, index)
    }
    // The footer is always the last item.
    item { with(AddEffectItemContent(onOpenEffectsLibrary)) { invoke() } }
}
