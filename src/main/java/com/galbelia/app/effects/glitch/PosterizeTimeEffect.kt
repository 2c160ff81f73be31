/*
 * Produces the posterize time export record, effect type 54, for one time point. Its frame rate is
 * taken from keyframe interpolation when this effect slot has keyframes. Otherwise it is the
 * per-layer stored value, falling back to 12. Only param1 is set here.
 */
package com.galbelia.app.effects.glitch

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

object PosterizeTimeEffect : ClipEffect {
    override val id = "posterize time"
    override val effectType = 54
    override val defaultParams = mapOf(
        "frame_rate" to 12f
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
            // Keyframes are looked up without the layer id, but stored values include it. For
            // layer "V" at index 1 these keys are "effect_1_frame_rate" and
            // "V_effect_1_frame_rate".
            val base = params["${layerId}_$prefix"] ?: defaultParams[paramName]!!
            return if (paramKeyframes != null && paramKeyframes.isNotEmpty()) {
                EffectExportResolver.interpolateValue(timeMs, paramKeyframes, base)
            } else {
                base
            }
        }

        val frameRate = resolveParam("frame_rate")
        
        return EffectExportResolver.ResolvedEffect(
            effectType = effectType,
            param1 = frameRate,
            startBrightness = baseBrightness
        )
    }
}
