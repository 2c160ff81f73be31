/*
 * Resolves the turbulent displace effect of one layer at a given time into a ResolvedEffect,
 * carrying amount, size and evolution in its three float slots. resolveParam looks for keyframes
 * under "effect_<index>_<name>". Without any, it falls back to the value stored under the
 * layer-prefixed key and then to defaultParams.
 */
package com.galbelia.app.effects.distort

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

/**
 * Turbulent Displace effect.
 *
 * param1 = amount    — displacement magnitude
 * param2 = size      — turbulence size
 * param3 = evolution — evolution phase
 */
object TurbulentDisplaceEffect : ClipEffect {

    override val id = "turbulent displace"
    override val effectType = 39

    override val defaultParams: Map<String, Float> = mapOf(
        "amount" to 25f,
        "size" to 50f,
        "evolution" to 0f
    )

    private fun resolveParam(
        fxIndex: Int, keyframes: Map<String, List<Keyframe>>,
        params: Map<String, Float>, layerId: String, timeMs: Long, paramName: String
    ): Float {
        val key = "effect_${fxIndex}_$paramName"
        val animated = keyframes[key].orEmpty()
        val staticValue = params["${layerId}_$key"] ?: defaultParams[paramName]!!
        // With keyframes present, the static value still reaches interpolateValue as its third
        // argument; with none, evolution stays at its stored value, 0 by default, for every
        // timeMs.
        return if (animated.isNotEmpty()) EffectExportResolver.interpolateValue(timeMs, animated, staticValue)
        else staticValue
    }

    override fun resolve(
        layerId: String, effectIndex: Int,
        params: Map<String, Float>, keyframes: Map<String, List<Keyframe>>,
        timeMs: Long, baseBrightness: Float
    ): EffectExportResolver.ResolvedEffect {
        val amount = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "amount")
        val size = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "size")
        val evolution = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "evolution")

        // No int slots are set, so intParam1 and intParam2 take the defaults declared by
        // ResolvedEffect.
        return EffectExportResolver.ResolvedEffect(
            effectType = effectType,
            param1 = amount,
            param2 = size,
            param3 = evolution,
            brightness = baseBrightness
        )
    }
}
