/*
 * Resolves the pixelate effect's single size parameter at a given time into an export record with
 * effect type 48. The size comes from keyframe interpolation when this effect slot has keyframes.
 * Otherwise it comes from the stored per-layer value, or else the default of 10.
 */
package com.galbelia.app.effects.glitch

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

object PixelateEffect : ClipEffect {
    override val id = "pixelate"
    override val effectType = 48
    override val defaultParams = mapOf(
        "pixel_size" to 10f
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
            val base = params["${layerId}_$prefix"] ?: defaultParams[paramName]!!
            // An empty keyframe list is treated like a missing one, so the base value is returned
            // as is rather than passed to interpolateValue.
            return if (paramKeyframes != null && paramKeyframes.isNotEmpty()) {
                EffectExportResolver.interpolateValue(timeMs, paramKeyframes, base)
            } else {
                base
            }
        }

        val pixelSize = resolveParam("pixel_size")
        
        return EffectExportResolver.ResolvedEffect(
            effectType = effectType,
            param1 = pixelSize,
            startBrightness = baseBrightness
        )
    }
}
