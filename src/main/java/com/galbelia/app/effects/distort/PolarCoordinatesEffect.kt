/*
 * Resolves the polar coordinates effect of one layer slot at a given time into a ResolvedEffect.
 * Interpolation is copied to param1, type to param2, and baseBrightness passes through as param6.
 * Neither value is clamped or rounded here.
 */
package com.galbelia.app.effects.distort

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

// Params: 0=Interpolation(100), 1=Type(0)
object PolarCoordinatesEffect : ClipEffect {
    override val id = "polar coordinates"
    override val effectType = 41
    override val defaultParams = mapOf(
        "interpolation" to 100f,
        "type" to 0f,
    )

    private fun resolveParam(
        effectIndex: Int, keyframes: Map<String, List<Keyframe>>,
        params: Map<String, Float>, layerId: String, timeMs: Long, paramName: String,
    ): Float {
        val key = "effect_${effectIndex}_$paramName"
        val kfs = keyframes[key]
        // Lookup order is the slot's keyframes if any, else the layer's value keyed as
        // layerId_effect_N_name, else defaultParams (for example 100 for interpolation).
        val base = params["${layerId}_$key"] ?: defaultParams[paramName]!!
        return if (!kfs.isNullOrEmpty()) EffectExportResolver.interpolateValue(timeMs, kfs, base) else base
    }

    override fun resolve(
        layerId: String, effectIndex: Int,
        params: Map<String, Float>, keyframes: Map<String, List<Keyframe>>,
        timeMs: Long, baseBrightness: Float,
    ): EffectExportResolver.ResolvedEffect {
        val interpolation = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "interpolation")
        val type = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "type")
        return EffectExportResolver.ResolvedEffect(
            effectType = effectType,
            param1 = interpolation,
            param2 = type,
            param6 = baseBrightness,
        )
    }
}
