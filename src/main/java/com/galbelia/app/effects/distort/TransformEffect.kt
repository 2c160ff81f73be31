/*
 * Resolves the transform effect of one layer at a given time into a ResolvedEffect. resolve pulls
 * four values through resolveParam, which uses keyframes when any exist for the effect slot and
 * otherwise the stored per-layer value or the default. It then maps them onto the float and int
 * slots as the KDoc lists.
 */
package com.galbelia.app.effects.distort

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

/**
 * Transform effect.
 *
 * param1 = position x
 * param2 = position y
 * param3 = scale
 * intParam1 = rotation (truncated to Int)
 *
 * Skew and opacity are not passed on.
 */
object TransformEffect : ClipEffect {

    override val id = "transform"
    override val effectType = 38

    override val defaultParams: Map<String, Float> = mapOf(
        "position_x" to 0f,
        "position_y" to 0f,
        "scale" to 100f,
        "rotation" to 0f,
        "skew_x" to 0f,
        "opacity" to 100f
    )

    private fun resolveParam(
        fxIndex: Int,
        keyframes: Map<String, List<Keyframe>>,
        params: Map<String, Float>,
        layerId: String,
        timeMs: Long,
        paramName: String
    ): Float {
        val key = "effect_${fxIndex}_$paramName"
        val animated = keyframes[key].orEmpty()
        // Unlike the Tiles helper, the default is looked up in defaultParams by name, so a name
        // missing from that map throws; every name resolve passes here is present.
        val staticValue = params["${layerId}_$key"] ?: defaultParams[paramName]!!
        return if (animated.isNotEmpty()) {
            EffectExportResolver.interpolateValue(timeMs, animated, staticValue)
        } else {
            staticValue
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
        val posX = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "position_x")
        val posY = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "position_y")
        val scale = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "scale")
        val rot = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "rotation")

        // toInt truncates toward zero and drops the fraction, so a rotation of 45.9 becomes 45 and
        // -45.9 becomes -45.
        return EffectExportResolver.ResolvedEffect(
            effectType = effectType,
            param1 = posX,
            param2 = posY,
            param3 = scale,
            intParam1 = rot.toInt(),
            brightness = baseBrightness
        )
    }
}
