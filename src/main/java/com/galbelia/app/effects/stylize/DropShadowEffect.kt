/*
 * Resolves a drop shadow for one layer at a given time. Opacity and softness are clamped and
 * scaled to tenths, then packed into one float. Distance, angle, the packed value and the opacity
 * as an Int go into a ResolvedEffect with the base brightness.
 */
package com.galbelia.app.effects.stylize

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

object DropShadowEffect : ClipEffect {
    override val id = "drop shadow"
    override val effectType = 51
    override val defaultParams = mapOf("distance" to 10f, "angle" to 135f, "softness" to 15f, "opacity" to 75f)

    override fun resolve(
        layerId: String, effectIndex: Int,
        params: Map<String, Float>, keyframes: Map<String, List<Keyframe>>,
        timeMs: Long, baseBrightness: Float
    ): EffectExportResolver.ResolvedEffect {
        // A non-empty keyframe list under "effect_<index>_<name>" overrides the layer-prefixed
        // static value, which in turn falls back to defaultParams.
        fun p(name: String): Float {
            val key = "effect_${effectIndex}_$name"
            val kfs = keyframes[key]
            val static = params["${layerId}_$key"] ?: defaultParams[name]!!
            return if (kfs != null && kfs.isNotEmpty()) EffectExportResolver.interpolateValue(timeMs, kfs, static) else static
        }
        val distance = p("distance")
        val angle = p("angle")
        val softness = p("softness")
        val opacity = p("opacity")
        // Values are clamped to 0..100 and truncated after scaling, so 75 gives 750 and 75.37
        // gives 753. The defaults pack to 1000000 + 750000 + 150 = 1750150. The largest result,
        // 2001000, stays below 2^24, so the float holds it exactly.
        val opacityScaled = (opacity.coerceIn(0f, 100f) * 10f).toInt().toFloat()
        val softnessScaled = (softness.coerceIn(0f, 100f) * 10f).toInt().toFloat()
        // Packs opacity and softness (in tenths) into one value
        val amount = 1000000f + opacityScaled * 1000f + softnessScaled
        // Opacity is also sent truncated to an Int, without the 0..100 clamp used for the packed
        // value.
        return EffectExportResolver.ResolvedEffect(
            effectType, distance, angle, amount,
            opacity.toInt(), brightness = baseBrightness
        )
    }
}
