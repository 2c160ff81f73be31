package com.galbelia.app.effects

import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

/**
 * Each implementation is registered as one shared instance in EffectRegistry, so per-clip values
 * reach it only through resolve's arguments.
 */
interface ClipEffect {
    /** Unique key, matched case-insensitively by EffectRegistry (e.g. "rgb_split") */
    val id: String

    /** Effect type constant carried into the resolved effect */
    val effectType: Int

    /** Default param values */
    val defaultParams: Map<String, Float>

    /** Evaluate all params at timeMs and return the ResolvedEffect for export */
    fun resolve(
        layerId: String,
        effectIndex: Int,
        params: Map<String, Float>,
        keyframes: Map<String, List<Keyframe>>,
        timeMs: Long,
        baseBrightness: Float
    ): EffectExportResolver.ResolvedEffect
}
