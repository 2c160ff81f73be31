package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * Extracted from EffectControlsPanel.kt.
 */
class EffectControlsPanelLambda8(
    private val layer: TimelineLayer,
    private val layerIndex: kotlin.Int,
    private val effectMap: kotlin.collections.Map<*, *>,
    private val onEffectSelect: (Any?) -> kotlin.Unit,
    private val onEffectReorder: (kotlin.Int, kotlin.Int) -> kotlin.Unit,
    private val onLayerUpdate: (TimelineLayer) -> kotlin.Unit,
    private val onKeyframeChange: (String, kotlin.Float) -> kotlin.Unit,
    private val onTrackClick: (Any?) -> kotlin.Unit,
    private val onTrackDrag: (Any?) -> kotlin.Unit,
    private val onTrackDrop: (Any?) -> kotlin.Unit,
    private val trackName: String,
    private val onTrackExpand: (Any?) -> kotlin.Unit,
    private val expandedState: MutableState<kotlin.Boolean>,
    private val trackColor: kotlin.Long,
    private val trackValues: kotlin.collections.Map<*, *>,
    private val startLabel: String,
    private val endLabel: String,
    private val onStart: (Any?, Any?) -> kotlin.Unit,
    private val onEnd: (Any?, Any?) -> kotlin.Unit,
    private val onTrackLabel: (String) -> Unit,
    private val onAddEffect: () -> kotlin.Unit,
    private val onRemoveTrack: () -> kotlin.Unit,
) : (LazyListScope) -> Unit {
    /**
     * Adapts the captured layer, index, maps and callbacks to a LazyListScope receiver, so this
     * instance can serve as the content block of a lazy list.
     */
    override fun invoke(p1: LazyListScope) {
        // Passes the values in constructor order, then the scope last. Several callbacks share the
        // (Any?) -> Unit type, so reordering them compiles silently and misroutes events.
        effectControlsPanelLambda8(
            layer,
            layerIndex,
            effectMap,
            onEffectSelect,
            onEffectReorder,
            onLayerUpdate,
            onKeyframeChange,
            onTrackClick,
            onTrackDrag,
            onTrackDrop,
            trackName,
            onTrackExpand,
            expandedState,
            trackColor,
            trackValues,
            startLabel,
            endLabel,
            onStart,
            onEnd,
            onTrackLabel,
            onAddEffect,
            onRemoveTrack,
            p1,
        )
    }
}
