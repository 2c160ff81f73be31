/*
 * Resolves the sharpen effect for one layer at a given time, passing its radius and amount, plus
 * the base brightness, to EffectExportResolver.ResolvedEffect.
 */
package com.galbelia.app.effects.sharpen

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

object SharpenEffect : ClipEffect {
    override val id = "sharpen"
    override val effectType = 2
    override val defaultParams = mapOf("radius" to 1f, "amount" to 3f)

    override fun resolve(
        layerId: String, effectIndex: Int,
        params: Map<String, Float>, keyframes: Map<String, List<Keyframe>>,
        timeMs: Long, baseBrightness: Float
    ): EffectExportResolver.ResolvedEffect {
        // Keyframes are keyed by effect index and name only, but static values carry the layer id
        // prefix. For example, layer "L1" at index 0 reads "L1_effect_0_radius". A non-empty
        // keyframe list is interpolated, with the static value passed along. Otherwise the static
        // value or its default is returned.
        fun p(name: String): Float {
            val key = "effect_${effectIndex}_$name"
            val kfs = keyframes[key]
            val static = params["${layerId}_$key"] ?: defaultParams[name]!!
            return if (kfs != null && kfs.isNotEmpty()) EffectExportResolver.interpolateValue(timeMs, kfs, static) else static
        }
        return EffectExportResolver.ResolvedEffect(effectType, p("radius"), p("amount"), brightness = baseBrightness)
    }
}
