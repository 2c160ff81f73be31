/*
 * Resolves a strobe light instance on one layer into export values for a given time. resolve reads
 * frequency and intensity through resolveParam and passes them, in that order, with the effect
 * type code and the caller's brightness.
 */
package com.galbelia.app.effects.light

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

/**
 * Strobe Light — frequency + intensity
 */
object StrobeLightEffect : ClipEffect {
    override val id = "strobe light"
    override val effectType = 47
    /**
     * Frequency 10 and intensity 100 are used whenever the layer has no saved value for that
     * parameter in this effect slot.
     */
    override val defaultParams = mapOf("frequency" to 10f, "intensity" to 100f)

    override fun resolve(
        layerId: String, effectIndex: Int, params: Map<String, Float>,
        keyframes: Map<String, List<Keyframe>>, timeMs: Long, baseBrightness: Float
    ): EffectExportResolver.ResolvedEffect {
        val freq = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "frequency")
        val intensity = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "intensity")
        return EffectExportResolver.ResolvedEffect(effectType, freq, intensity, brightness = baseBrightness)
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
        // The keyframe key carries no layer id; only the param key is prefixed, for example
        // L2_effect_1_frequency.
        val paramKey = "${layerId}_$storageName"
        val baseValue = params[paramKey] ?: defaultParams[name]!!
        return if (kfList != null && kfList.isNotEmpty())
            EffectExportResolver.interpolateValue(timeMs, kfList, baseValue)
        else baseValue
    }
}
