/*
 * Holds one copied effect: its name, parameter values, keyframe tracks and the start time of its
 * source layer.
 */
package com.galbelia.app.ui.editor

import com.galbelia.app.ui.editor.components.timeline.Keyframe

data class EffectClipboardData(
    val effectName: String,
    val params: Map<String, Float>,
    val keyframes: Map<String, List<Keyframe>>,
    val sourceLayerStartTimeMs: Long,
)
