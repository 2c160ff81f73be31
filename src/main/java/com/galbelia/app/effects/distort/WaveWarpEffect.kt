/*
 * Resolves the wave warp effect of one layer at a given time into a ResolvedEffect. It reads four
 * values through resolveParam and folds the expand_on_tiles switch into the direction value by
 * offset and sign, rather than sending the switch as its own field.
 */
package com.galbelia.app.effects.distort

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

/**
 * Wave Warp effect.
 *
 * param1 = wave height
 * param2 = wave width
 * param3 = direction, encoded as -1000 - direction when expand_on_tiles is off
 */
object WaveWarpEffect : ClipEffect {

    override val id = "wave warp"
    override val effectType = 33

    override val defaultParams: Map<String, Float> = mapOf(
        "height" to 0.04f,
        "width" to 0.25f,
        "direction" to 0f,
        "expand_on_tiles" to 0f
    )

    private fun resolveParam(
        fxIndex: Int, keyframes: Map<String, List<Keyframe>>,
        params: Map<String, Float>, layerId: String, timeMs: Long, paramName: String
    ): Float {
        val key = "effect_${fxIndex}_$paramName"
        val animated = keyframes[key].orEmpty()
        val staticValue = params["${layerId}_$key"] ?: defaultParams[paramName]!!
        return if (animated.isNotEmpty()) EffectExportResolver.interpolateValue(timeMs, animated, staticValue)
        else staticValue
    }

    override fun resolve(
        layerId: String, effectIndex: Int,
        params: Map<String, Float>, keyframes: Map<String, List<Keyframe>>,
        timeMs: Long, baseBrightness: Float
    ): EffectExportResolver.ResolvedEffect {
        val height = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "height")
        val width = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "width")
        val angle = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "direction")
        // The switch is a float compared strictly against 0.5, so 0.5 counts as off and 0.6 as on;
        // an interpolated keyframe value flips it partway through an animation when it crosses
        // 0.5.
        val expandOnTiles = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "expand_on_tiles") > 0.5f
        // With the switch off, direction 30 becomes -1030 and the default 0 becomes -1000; with it
        // on, 30 is passed unchanged.
        val resolvedWaveType = if (expandOnTiles) angle else -1000f - angle

        // intParam2 is set to 0 explicitly, while intParam1 is left to its default.
        return EffectExportResolver.ResolvedEffect(
            effectType = effectType,
            param1 = height,
            param2 = width,
            param3 = resolvedWaveType,
            intParam2 = 0,
            brightness = baseBrightness
        )
    }
}
