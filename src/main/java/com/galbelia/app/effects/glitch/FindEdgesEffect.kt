/*
 * Builds the find edges export record, effect type 49, for one time point. Invert and blend each
 * start from a stored per-layer value or their default. Keyframes for this effect slot override
 * that value through interpolation. Brightness passes through unchanged.
 */
package com.galbelia.app.effects.glitch

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

object FindEdgesEffect : ClipEffect {
    override val id = "find edges"
    override val effectType = 49
    override val defaultParams = mapOf(
        "invert" to 0f,
        "blend" to 100f
    )

    override fun resolve(
        layerId: String,
        effectIndex: Int,
        params: Map<String, Float>,
        keyframes: Map<String, List<Keyframe>>,
        timeMs: Long,
        baseBrightness: Float
    ): EffectExportResolver.ResolvedEffect {
        fun resolveParam(paramName: String): Float {
            val prefix = "effect_${effectIndex}_$paramName"
            val paramKeyframes = keyframes[prefix]
            // Stored values are keyed by layer id plus slot, so effect index 0 on layer "A" reads
            // "A_effect_0_blend".
            val base = params["${layerId}_$prefix"] ?: defaultParams[paramName]!!
            return if (paramKeyframes != null && paramKeyframes.isNotEmpty()) {
                EffectExportResolver.interpolateValue(timeMs, paramKeyframes, base)
            } else {
                base
            }
        }

        val invert = resolveParam("invert")
        val blend = resolveParam("blend")
        
        // Blend goes to param1 and invert to param2, the reverse of the order in which they are
        // resolved and declared. With defaults, param1 is 100 and param2 is 0.
        return EffectExportResolver.ResolvedEffect(
            effectType = effectType,
            param1 = blend,
            param2 = invert,    // Invert
            startBrightness = baseBrightness
        )
    }
}
