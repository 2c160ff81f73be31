/*
 * Resolves an invert instance on one layer into export values for a given time. Its single blend
 * parameter is read through resolveParam and sent as the only positional value, alongside the
 * effect type code and the caller's brightness.
 */
package com.galbelia.app.effects.light

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

/**
 * Invert Effect — color inverse. Param: blend.
 */
object InvertEffect : ClipEffect {
    override val id = "invert"
    override val effectType = 46
    /**
     * Blend defaults to 100 when the layer has no saved value for this effect slot.
     */
    override val defaultParams = mapOf("blend" to 100f)

    override fun resolve(
        layerId: String, effectIndex: Int, params: Map<String, Float>,
        keyframes: Map<String, List<Keyframe>>, timeMs: Long, baseBrightness: Float
    ): EffectExportResolver.ResolvedEffect {
        val blend = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "blend")
        return EffectExportResolver.ResolvedEffect(effectType, blend, brightness = baseBrightness)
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
        // The !! can only throw for a name absent from defaultParams, and blend is present there.
        val baseValue = params[paramKey] ?: defaultParams[name]!!
        return if (kfList != null && kfList.isNotEmpty())
            EffectExportResolver.interpolateValue(timeMs, kfList, baseValue)
        else baseValue
    }
}
