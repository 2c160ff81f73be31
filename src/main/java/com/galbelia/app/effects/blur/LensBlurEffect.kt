/*
 * Resolves radius, shape, boost and gain for one instance of effect type 3 at a given time. Each
 * value comes from resolveParam, which takes the layer's stored value or the default from
 * defaultParams. When the per-instance key has keyframes, it passes that value with them to
 * EffectExportResolver.interpolateValue.
 */
package com.galbelia.app.effects.blur

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

object LensBlurEffect : ClipEffect {
    override val id = "lens blur"
    override val effectType = 3

    override val defaultParams = mapOf(
        "radius" to 15f,
        "shape" to 0f,
        "boost" to 0.8f,
        "gain" to 2f
    )

    private fun resolveParam(
        effectIndex: Int,
        kfMap: Map<String, List<Keyframe>>,
        paramsMap: Map<String, Float>,
        layerId: String,
        timeMs: Long,
        pName: String
    ): Float {
        val key = "effect_${effectIndex}_$pName"
        val keyframes = kfMap[key]
        val userVal = paramsMap["${layerId}_$key"]
        // The !! throws for any pName absent from defaultParams.
        val baseVal = userVal ?: defaultParams[pName]!!

        return if (!keyframes.isNullOrEmpty()) {
            EffectExportResolver.interpolateValue(timeMs, keyframes, baseVal)
        } else {
            baseVal
        }
    }

    override fun resolve(
        layerId: String,
        effectIndex: Int,
        params: Map<String, Float>,
        keyframes: Map<String, List<Keyframe>>,
        timeMs: Long,
        baseBrightness: Float
    ): EffectExportResolver.ResolvedEffect {
        val radius = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "radius")
        val shape = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "shape")
        val boost = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "boost")
        // With no stored value or keyframes, gain is 2, and that number ends up in the brightness
        // slot.
        val gain = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "gain")

        // Shape is passed on as a float without rounding, so a keyframed shape may reach param2 as
        // a fraction such as 0.5.
        return EffectExportResolver.ResolvedEffect(
            type = effectType,
            param1 = radius,
            param2 = shape,
            param3 = boost,
            brightness = gain // the brightness slot carries the gain
        )
    }
}
