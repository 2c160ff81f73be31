/*
 * Resolves the bulge effect of one layer slot at a given time into a ResolvedEffect. Radius and
 * height pass through unchanged, and the expand-on-tiles setting is reduced to a flag in param3.
 * Each value comes from resolveParam, which uses the slot's keyframes when present, otherwise the
 * layer's stored value, otherwise defaultParams.
 */
package com.galbelia.app.effects.distort

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

// Params: 0=Bulge Radius(0.35), 1=Bulge Height(0.5), 2=Expand On Tiles(0)
object BulgeEffect : ClipEffect {
    override val id = "bulge"
    override val effectType = 34
    override val defaultParams = mapOf(
        "radius" to 0.35f,
        "height" to 0.5f,
        "expand_on_tiles" to 0f,
    )

    private fun resolveParam(
        effectIndex: Int, keyframes: Map<String, List<Keyframe>>,
        params: Map<String, Float>, layerId: String, timeMs: Long, paramName: String,
    ): Float {
        val key = "effect_${effectIndex}_$paramName"
        val kfs = keyframes[key]
        // Layer values are looked up under the layer id prefixed to the slot key, and keyframes
        // under the slot key alone.
        val base = params["${layerId}_$key"] ?: defaultParams[paramName]!!
        return if (!kfs.isNullOrEmpty()) EffectExportResolver.interpolateValue(timeMs, kfs, base) else base
    }

    override fun resolve(
        layerId: String, effectIndex: Int,
        params: Map<String, Float>, keyframes: Map<String, List<Keyframe>>,
        timeMs: Long, baseBrightness: Float,
    ): EffectExportResolver.ResolvedEffect {
        val radius = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "radius")
        val height = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "height")
        val expandOnTiles = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "expand_on_tiles")

        return EffectExportResolver.ResolvedEffect(
            effectType = effectType,
            param1 = radius,
            param2 = height,
            param3 = if (expandOnTiles > 0.5f) 1f else 0f,
            param5 = 0, param6 = baseBrightness,
        )
    }
}
