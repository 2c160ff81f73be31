/*
 * Builds the export parameters for the mirror effect of one layer slot at a given time. resolve
 * reads the angle, center and tile setting through resolveParam, which falls back from keyframes
 * to the layer's stored value to defaultParams. It returns the angle in param1, center X in param2
 * and a 0 or 1 tile flag in param3.
 */
package com.galbelia.app.effects.distort

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

// Params: 0=Reflection Angle(0), 1=Reflection Center X(0.5), 2=Reflection Center Y(0.5), 3=Expand On Tiles(0)
object MirrorEffect : ClipEffect {
    override val id = "mirror"
    override val effectType = 32
    override val defaultParams = mapOf(
        "angle" to 0f,
        "center_x" to 0.5f,
        "center_y" to 0.5f,
        "expand_on_tiles" to 0f,
    )

    private fun resolveParam(
        effectIndex: Int, keyframes: Map<String, List<Keyframe>>,
        params: Map<String, Float>, layerId: String, timeMs: Long, paramName: String,
    ): Float {
        val key = "effect_${effectIndex}_$paramName"
        val kfs = keyframes[key]
        // For layer "L1" and slot 0, the stored angle is read from "L1_effect_0_angle". A name
        // absent from both maps fails at the non-null assertion.
        val base = params["${layerId}_$key"] ?: defaultParams[paramName]!!
        return if (!kfs.isNullOrEmpty()) EffectExportResolver.interpolateValue(timeMs, kfs, base) else base
    }

    override fun resolve(
        layerId: String, effectIndex: Int,
        params: Map<String, Float>, keyframes: Map<String, List<Keyframe>>,
        timeMs: Long, baseBrightness: Float,
    ): EffectExportResolver.ResolvedEffect {
        val angle = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "angle")
        val cx = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "center_x")
        resolveParam(effectIndex, keyframes, params, layerId, timeMs, "center_y")
        val expandOnTiles = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "expand_on_tiles")

        return EffectExportResolver.ResolvedEffect(
            effectType = effectType,
            param1 = angle,
            param2 = cx,
            param3 = if (expandOnTiles > 0.5f) 1f else 0f,
            param5 = 0, param6 = baseBrightness,
        )
    }
}
