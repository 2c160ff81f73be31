/*
 * Converts the squeeze settings of one layer slot at a given time into a ResolvedEffect. Amount
 * and radius pass straight to param1 and param2, while the angle in param3 is offset to carry the
 * expand-on-tiles setting. Each value is read through resolveParam: keyframes first, then the
 * layer's stored value, then defaultParams.
 */
package com.galbelia.app.effects.distort

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

// Params: 0=Bulge Magnitude(0.5), 1=Bulge Center(0.4), 2=Direction(0), 3=Expand On Tiles(0)
object SqueezeEffect : ClipEffect {
    override val id = "squeeze"
    override val effectType = 35
    override val defaultParams = mapOf(
        "amount" to 0.5f,
        "radius" to 0.4f,
        "angle" to 0f,
        "expand_on_tiles" to 0f,
    )

    private fun resolveParam(
        effectIndex: Int, keyframes: Map<String, List<Keyframe>>,
        params: Map<String, Float>, layerId: String, timeMs: Long, paramName: String,
    ): Float {
        val key = "effect_${effectIndex}_$paramName"
        val kfs = keyframes[key]
        val base = params["${layerId}_$key"] ?: defaultParams[paramName]!!
        // Keyframes are looked up by the slot key alone, and stored values by the layer id plus
        // the slot key.
        return if (!kfs.isNullOrEmpty()) EffectExportResolver.interpolateValue(timeMs, kfs, base) else base
    }

    override fun resolve(
        layerId: String, effectIndex: Int,
        params: Map<String, Float>, keyframes: Map<String, List<Keyframe>>,
        timeMs: Long, baseBrightness: Float,
    ): EffectExportResolver.ResolvedEffect {
        val amount = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "amount")
        val radius = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "radius")
        val angle = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "angle")
        val expandOnTiles = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "expand_on_tiles")
        // Without expand-on-tiles the angle is shifted below -1000 to carry the flag
        val signedAngle = if (expandOnTiles > 0.5f) angle else -1000f - angle

        return EffectExportResolver.ResolvedEffect(
            effectType = effectType,
            param1 = amount,
            param2 = radius,
            param3 = signedAngle,
            param5 = 0, param6 = baseBrightness,
        )
    }
}
