/*
 * Resolves a deep glow instance on one layer into export values for a given time. resolve fetches
 * radius, exposure and threshold through resolveParam. It hands them, in that order, to
 * ResolvedEffect with the effect type code and the caller's brightness.
 */
package com.galbelia.app.effects.light

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

/**
 * Deep Glow: radius, exposure, threshold.
 */
object DeepGlowEffect : ClipEffect {
    override val id = "deep glow"
    override val effectType = 42
    /**
     * These defaults apply to any parameter with no saved value for this layer and effect slot,
     * for example radius 25 when L1_effect_0_radius is absent.
     */
    override val defaultParams = mapOf("radius" to 25f, "exposure" to 1.5f, "threshold" to 10f)

    override fun resolve(
        layerId: String, effectIndex: Int, params: Map<String, Float>,
        keyframes: Map<String, List<Keyframe>>, timeMs: Long, baseBrightness: Float
    ): EffectExportResolver.ResolvedEffect {
        val radius = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "radius")
        val exposure = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "exposure")
        val threshold = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "threshold")
        return EffectExportResolver.ResolvedEffect(effectType, radius, exposure, threshold, brightness = baseBrightness)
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
        return if (kfList != null && kfList.isNotEmpty())
            // When keyframes are present, the saved or default value is passed to interpolateValue
            // as its base value.
            EffectExportResolver.interpolateValue(timeMs, kfList, baseValue)
        else baseValue
    }
}
