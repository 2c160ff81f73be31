/*
 * Resolves a color balance instance on one layer into export values for a given time. resolve asks
 * resolveParam for hue, saturation and lightness in turn. It packs them, in that order, with the
 * effect type code and the caller's brightness, which passes through unchanged.
 */
package com.galbelia.app.effects.light

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

/**
 * Color Balance: hue shift, saturation, lightness.
 */
object ColorBalanceEffect : ClipEffect {
    override val id = "color balance"
    override val effectType = 45
    override val defaultParams = mapOf("hue" to 0f, "saturation" to 0f, "lightness" to 0f)

    override fun resolve(
        layerId: String, effectIndex: Int, params: Map<String, Float>,
        keyframes: Map<String, List<Keyframe>>, timeMs: Long, baseBrightness: Float
    ): EffectExportResolver.ResolvedEffect {
        val hue = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "hue")
        val sat = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "saturation")
        val light = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "lightness")
        return EffectExportResolver.ResolvedEffect(effectType, hue, sat, light, brightness = baseBrightness)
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
        // Keyframes are keyed without the layer id but params with it: for effectIndex 2 on layer
        // L1, the name hue gives effect_2_hue and L1_effect_2_hue.
        val paramKey = "${layerId}_$storageName"
        val baseValue = params[paramKey] ?: defaultParams[name]!!
        // An empty keyframe list is treated like none, so the stored or default value is returned.
        return if (kfList != null && kfList.isNotEmpty())
            EffectExportResolver.interpolateValue(timeMs, kfList, baseValue)
        else baseValue
    }
}
