/*
 * Resolves the optics compensation effect of one layer slot at a given time into a ResolvedEffect.
 * It holds the field of view in param1, the reverse setting in param2 and baseBrightness in
 * param6. Both values come from resolveParam and are not clamped.
 */
package com.galbelia.app.effects.distort

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

// Params: 0=Field Of View(30), 1=Reverse Lens Distortion(0)
object OpticsCompensationEffect : ClipEffect {
    override val id = "optics compensation"
    override val effectType = 40
    override val defaultParams = mapOf(
        "fov" to 30f,
        "reverse" to 0f,
    )

    private fun resolveParam(
        effectIndex: Int, keyframes: Map<String, List<Keyframe>>,
        params: Map<String, Float>, layerId: String, timeMs: Long, paramName: String,
    ): Float {
        val key = "effect_${effectIndex}_$paramName"
        val kfs = keyframes[key]
        val base = params["${layerId}_$key"] ?: defaultParams[paramName]!!
        // When keyframes exist for the slot, the stored or default value is passed on as the base
        // for EffectExportResolver.interpolateValue.
        return if (!kfs.isNullOrEmpty()) EffectExportResolver.interpolateValue(timeMs, kfs, base) else base
    }

    override fun resolve(
        layerId: String, effectIndex: Int,
        params: Map<String, Float>, keyframes: Map<String, List<Keyframe>>,
        timeMs: Long, baseBrightness: Float,
    ): EffectExportResolver.ResolvedEffect {
        val fov = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "fov")
        val reverse = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "reverse")
        return EffectExportResolver.ResolvedEffect(
            effectType = effectType,
            param1 = fov,
            param2 = reverse,
            param6 = baseBrightness,
        )
    }
}
