/*
 * Captures the full set of audio timeline panel arguments, such as view window, zoom and scroll
 * state, layer callbacks, edit actions and display toggles, and renders AudioControlPanelTimeline
 * with them whenever it is invoked with a Composer and an Int. Nothing is computed here, so any
 * change to that function's parameters must be mirrored in both the constructor and the call
 * below.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

// Restarts the whole panel with its captured arguments and change/default flags on recomposition.
class AudioControlPanelTimelineLambda(
    val zoom: Float,
    val onZoomChange: (Float) -> Unit,
    val scrollOffset: Float,
    val onScrollChange: (Float) -> Unit,
    val viewStart: Long,
    val onViewStartChange: (Long) -> Unit,
    val viewEnd: Long,
    val onViewEndChange: (Long) -> Unit,
    val snapEnabled: Boolean,
    val onSnapToggle: () -> Unit,
    val onLayerSelect: (String) -> Unit,
    val onLayerMove: (Int) -> Unit,
    val onLayerDrag: (Int, Float) -> Unit,
    val showGrid: Boolean,
    val showWaveform: Boolean,
    val onTrim: (Long) -> Unit,
    val onSplit: (Long) -> Unit,
    val onCopy: () -> Unit,
    val onPaste: () -> Unit,
    val onMarker: (Long) -> Unit,
    val layer: TimelineLayer,
    val rangeStart: Long,
    val rangeEnd: Long,
    val trackHeight: Float,
    val scrollState: ScrollState,
    val onScrub: (Float) -> Unit,
    val content: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(p1: Composer, p2: Int) {
        // Argument order matches the constructor exactly, then the Composer and the Int from
        // invoke; a swapped pair of same-typed Longs or callbacks would still compile.
        AudioControlPanelTimeline(zoom, onZoomChange, scrollOffset, onScrollChange, viewStart, onViewStartChange, viewEnd, onViewEndChange, snapEnabled, onSnapToggle, onLayerSelect, onLayerMove, onLayerDrag, showGrid, showWaveform, onTrim, onSplit, onCopy, onPaste, onMarker, layer, rangeStart, rangeEnd, trackHeight, scrollState, onScrub, content, modifier, changed, changed1, changed2, defaults, p1, p2)
    }
}
