/*
 * Resolves VHS static settings at a given time into an export record with effect type 8. Noise and
 * scanline intensities are each resolved through the same lookup. Keyframes for this effect slot,
 * when non-empty, are interpolated against the base. The base is the per-layer stored value or the
 * default.
 */
package com.galbelia.app.effects.glitch

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

object VhsStaticEffect : ClipEffect {
    override val id = "vhs static"
    override val effectType = 8
    override val defaultParams = mapOf(
        "noise_intensity" to 15f,
        "scanline_intensity" to 12f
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
            // Stored values are namespaced by layer, while keyframes are keyed by slot only. Index
            // 0 on layer "K" therefore reads "K_effect_0_noise_intensity".
            val base = params["${layerId}_$prefix"] ?: defaultParams[paramName]!!
            return if (paramKeyframes != null && paramKeyframes.isNotEmpty()) {
                EffectExportResolver.interpolateValue(timeMs, paramKeyframes, base)
            } else {
                base
            }
        }

        val noise = resolveParam("noise_intensity")
        val scanline = resolveParam("scanline_intensity")
        
        // With defaults only, noise 15 fills param1 and scanline 12 fills param2.
        return EffectExportResolver.ResolvedEffect(
            effectType = effectType,
            param1 = noise,
            param2 = scanline,
            startBrightness = baseBrightness
        )
    }
}
