/*
 * Resolves a vignette instance on one layer into export values for a given time. resolve reads
 * amount, feather and roundness through resolveParam and passes them, in that order, with the
 * effect type code and the caller's brightness.
 */
package com.galbelia.app.effects.light

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

/**
 * Vignette Effect — amount, feather, roundness
 */
object VignetteEffect : ClipEffect {
    override val id = "vignette"
    override val effectType = 43
    /**
     * Defaults fill any parameter the layer has not saved, for example feather 70 when
     * L1_effect_3_feather is missing.
     */
    override val defaultParams = mapOf("amount" to 50f, "feather" to 70f, "roundness" to 50f)

    override fun resolve(
        layerId: String, effectIndex: Int, params: Map<String, Float>,
        keyframes: Map<String, List<Keyframe>>, timeMs: Long, baseBrightness: Float
    ): EffectExportResolver.ResolvedEffect {
        val amount = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "amount")
        val feather = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "feather")
        val roundness = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "roundness")
        return EffectExportResolver.ResolvedEffect(effectType, amount, feather, roundness, brightness = baseBrightness)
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
        // A saved value of any kind, including 0, wins over the default, because only a missing
        // key falls back.
        val baseValue = params[paramKey] ?: defaultParams[name]!!
        return if (kfList != null && kfList.isNotEmpty())
            EffectExportResolver.interpolateValue(timeMs, kfList, baseValue)
        else baseValue
    }
}
