/*
 * Resolves a tint instance on one layer into export values for a given time. Of the seven
 * defaults, resolve reads amount, black_r and white_r through resolveParam. It passes them in that
 * order with the effect type code and the caller's brightness.
 */
package com.galbelia.app.effects.light

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

/**
 * Tint Effect. Params: amount, blackRgb (r,g,b), whiteRgb (r,g,b).
 */
object TintEffect : ClipEffect {
    override val id = "tint"
    override val effectType = 44
    /**
     * Amount defaults to 100, the black channels to 0 and the white channels to 1; each default
     * applies when the layer has no saved value for it.
     */
    override val defaultParams = mapOf(
        "amount" to 100f, "black_r" to 0f, "black_g" to 0f, "black_b" to 0f,
        "white_r" to 1f, "white_g" to 1f, "white_b" to 1f
    )

    override fun resolve(
        layerId: String, effectIndex: Int, params: Map<String, Float>,
        keyframes: Map<String, List<Keyframe>>, timeMs: Long, baseBrightness: Float
    ): EffectExportResolver.ResolvedEffect {
        val amount = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "amount")
        val blackR = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "black_r")
        val whiteR = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "white_r")
        return EffectExportResolver.ResolvedEffect(effectType, amount, blackR, whiteR, brightness = baseBrightness)
    }

    private fun resolveParam(
        effectIndex: Int,
        keyframes: Map<String, List<Keyframe>>,
        params: Map<String, Float>,
        layerId: String,
        timeMs: Long,
        name: String
    ): Float {
        val storageName = "effect_${effectIndex}_$name"
        val kfList = keyframes[storageName]
        val paramKey = "${layerId}_$storageName"
        val baseValue = params[paramKey] ?: defaultParams[name]!!
        // Each parameter is keyframed on its own, so amount can be animated while black_r keeps
        // its saved or default value.
        return if (kfList != null && kfList.isNotEmpty())
            EffectExportResolver.interpolateValue(timeMs, kfList, baseValue)
        else baseValue
    }
}
