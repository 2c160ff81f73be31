/*
 * Maps the kaleidoscope settings of one layer slot at a given time onto a ResolvedEffect. Slices
 * and rotation go to param1 and param2, and scale goes to param3 with its sign used as the
 * expand-on-tiles flag. Every value is read through resolveParam in the same order as the other
 * effects here: keyframes, then the layer value, then the default.
 */
package com.galbelia.app.effects.distort

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

// Params: 0=Slices(6), 1=Rotation Offset(0), 2=Scale(1), 3=Expand On Tiles(0)
object KaleidoscopeEffect : ClipEffect {
    override val id = "kaleidoscope"
    override val effectType = 36
    override val defaultParams = mapOf(
        "slices" to 6f,
        "rotation" to 0f,
        "scale" to 1f,
        "expand_on_tiles" to 0f,
    )

    private fun resolveParam(
        effectIndex: Int, keyframes: Map<String, List<Keyframe>>,
        params: Map<String, Float>, layerId: String, timeMs: Long, paramName: String,
    ): Float {
        val key = "effect_${effectIndex}_$paramName"
        val kfs = keyframes[key]
        val base = params["${layerId}_$key"] ?: defaultParams[paramName]!!
        // An empty keyframe list is treated like a missing one, so the static value is returned as
        // is.
        return if (!kfs.isNullOrEmpty()) EffectExportResolver.interpolateValue(timeMs, kfs, base) else base
    }

    override fun resolve(
        layerId: String, effectIndex: Int,
        params: Map<String, Float>, keyframes: Map<String, List<Keyframe>>,
        timeMs: Long, baseBrightness: Float,
    ): EffectExportResolver.ResolvedEffect {
        val slices = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "slices")
        val rotation = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "rotation")
        val scale = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "scale")
        val expandOnTiles = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "expand_on_tiles")
        // Sign of the scale carries the expand-on-tiles flag
        val signedScale = if (expandOnTiles > 0.5f) scale else -scale

        return EffectExportResolver.ResolvedEffect(
            effectType = effectType,
            param1 = slices,
            param2 = rotation,
            param3 = signedScale,
            param5 = 0, param6 = baseBrightness,
        )
    }
}
