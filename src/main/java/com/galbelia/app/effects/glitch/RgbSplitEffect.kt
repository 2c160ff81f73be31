/*
 * Resolves RGB split settings at a given time into an export record with effect type 13. The
 * defaults and parameter mapping match the chromatic aberration effect, and only the type differs.
 * Split amount and angle each come from interpolated keyframes when present, else from the stored
 * per-layer value or the default.
 */
package com.galbelia.app.effects.glitch

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

object RgbSplitEffect : ClipEffect {
    override val id = "rgb split"
    override val effectType = 13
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
            // Example: with layerId "L" and effectIndex 3, angle is read from "L_effect_3_angle".
            // If it is absent, the default 0 is used. The !! holds because both names resolved
            // below are default keys.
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
