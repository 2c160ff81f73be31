/*
 * Resolves posterize for one layer at a given time, with a single "levels" parameter that defaults
 * to 8, and wraps it in a ResolvedEffect with the base brightness.
 */
package com.galbelia.app.effects.stylize

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

object PosterizeEffect : ClipEffect {
    override val id = "posterize"
    override val effectType = 50
    override val defaultParams = mapOf("levels" to 8f)

    override fun resolve(
        layerId: String, effectIndex: Int,
        params: Map<String, Float>, keyframes: Map<String, List<Keyframe>>,
        timeMs: Long, baseBrightness: Float
    ): EffectExportResolver.ResolvedEffect {
        // The layer-prefixed static value, or the default, is used unless a non-empty keyframe
        // list exists under "effect_<index>_levels". In that case the value is interpolated at
        // timeMs.
        fun p(name: String): Float {
            val key = "effect_${effectIndex}_$name"
            val kfs = keyframes[key]
            val static = params["${layerId}_$key"] ?: defaultParams[name]!!
            return if (kfs != null && kfs.isNotEmpty()) EffectExportResolver.interpolateValue(timeMs, kfs, static) else static
        }
        // levels is sent in the radius slot (blurRadius), and the other value slots keep their
        // defaults.
        return EffectExportResolver.ResolvedEffect(effectType, blurRadius = p("levels"), brightness = baseBrightness)
    }
}
