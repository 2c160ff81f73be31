package com.galbelia.app.ui.editor.components.panels

import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import kotlin.math.abs

/**
 * True when the layer has a keyframe for this key close enough to the playhead to count as on it.
 */
fun hasKeyframeAtPlayhead(selectedLayer: TimelineLayer?, positionMs: Long, key: String): Boolean {
    // A blank key, no layer, or no list for the key all report false.
    if (key.isBlank() || selectedLayer == null) return false
    val list = selectedLayer.keyframes[key] ?: return false
    // The window is inclusive on both sides: at 1000 ms, keyframes from 950 through 1050 match.
    return list.any { abs(it.timeMs - positionMs) <= 50L }
}

/** The same test for the layer with [layerId] among [layers]. */
fun hasKeyframeAtPlayhead(layerId: String?, layers: List<TimelineLayer>, playheadMs: Long, property: String): Boolean =
    // With no selected layer, this returns false. An id that matches no layer gives null and also
    // returns false.
    hasKeyframeAtPlayhead(layerId?.let { id -> layers.find { it.id == id } }, playheadMs, property)

/** True when the layer with [layerId] among [layers] has at least one keyframe for [key]. */
fun hasAnyKeyframe(layerId: String?, layers: List<TimelineLayer>, key: String): Boolean =
    layerId?.let { id -> layers.find { it.id == id } }?.keyframes?.get(key)?.isNotEmpty() == true
