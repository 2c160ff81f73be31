/*
 * Resolves a clip's chromatic aberration settings at one time point into an export record tagged
 * with effect type 6. For each of its two parameters, a stored per-layer value or the default is
 * the base, and keyframes for that effect slot replace it with an interpolated value. Split amount
 * fills param1 and angle fills param2, while brightness passes through unchanged.
 */
package com.galbelia.app.effects.glitch

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

object ChromaticAberrationEffect : ClipEffect {
    override val id = "chromatic aberration"
    override val effectType = 6
    override val defaultParams = mapOf(
        "split_amount" to 15f,
        "angle" to 0f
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
            // Example: with layerId "L1" and effectIndex 2, the stored value is read from
            // "L1_effect_2_split_amount", but keyframes use "effect_2_split_amount" without the
            // layer id. If neither exists, the result is 15.
            val base = params["${layerId}_$prefix"] ?: defaultParams[paramName]!!
            return if (paramKeyframes != null && paramKeyframes.isNotEmpty()) {
                EffectExportResolver.interpolateValue(timeMs, paramKeyframes, base)
            } else {
                base
            }
        }

        val splitAmount = resolveParam("split_amount")
        val angle = resolveParam("angle")
        
        return EffectExportResolver.ResolvedEffect(
            effectType = effectType,
            param1 = splitAmount,
            param2 = angle,
            startBrightness = baseBrightness
        )
    }
}
