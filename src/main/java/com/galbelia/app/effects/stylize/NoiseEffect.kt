/*
 * Resolves the noise effect for one layer at a given time. It passes amount and use_color, which
 * defaults to 0, as the first two values of a ResolvedEffect with the base brightness.
 */
package com.galbelia.app.effects.stylize

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

object NoiseEffect : ClipEffect {
    override val id = "noise"
    override val effectType = 52
    override val defaultParams = mapOf("amount" to 20f, "use_color" to 0f)

    override fun resolve(
        layerId: String, effectIndex: Int,
        params: Map<String, Float>, keyframes: Map<String, List<Keyframe>>,
        timeMs: Long, baseBrightness: Float
    ): EffectExportResolver.ResolvedEffect {
        // A non-empty keyframe list under "effect_<index>_amount" wins over the static
        // "<layerId>_effect_<index>_amount". With neither present, the default 20 is used.
        fun p(name: String): Float {
            val key = "effect_${effectIndex}_$name"
            val kfs = keyframes[key]
            val static = params["${layerId}_$key"] ?: defaultParams[name]!!
            return if (kfs != null && kfs.isNotEmpty()) EffectExportResolver.interpolateValue(timeMs, kfs, static) else static
        }
        // use_color is passed as a float and can be interpolated, so keyframes can yield
        // in-between values such as 0.5.
        return EffectExportResolver.ResolvedEffect(effectType, p("amount"), p("use_color"), brightness = baseBrightness)
    }
}
