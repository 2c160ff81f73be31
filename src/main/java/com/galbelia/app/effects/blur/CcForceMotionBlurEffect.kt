/*
 * Resolves shutter angle, shutter phase and sample count for one instance of effect type 5 at a
 * given time. resolve asks resolveParam for each name. resolveParam prefers the layer's stored
 * value over the default, and when keyframes exist it lets EffectExportResolver.interpolateValue
 * decide.
 */
package com.galbelia.app.effects.blur

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

object CcForceMotionBlurEffect : ClipEffect {
    override val id = "cc force motion blur"
    override val effectType = 5

    override val defaultParams = mapOf(
        "shutter_angle" to 180f,
        "shutter_phase" to -90f,
        "samples" to 16f
    )

    private fun resolveParam(
        effectIndex: Int,
        kfMap: Map<String, List<Keyframe>>,
        paramsMap: Map<String, Float>,
        layerId: String,
        timeMs: Long,
        pName: String
    ): Float {
        // Keyframes are looked up without the layer id and stored values with it. For index 2 that
        // gives effect_2_shutter_angle and <layerId>_effect_2_shutter_angle.
        val key = "effect_${effectIndex}_$pName"
        val keyframes = kfMap[key]
        val userVal = paramsMap["${layerId}_$key"]
        // The !! throws for any name missing from defaultParams.
        val baseVal = userVal ?: defaultParams[pName]!!

        return if (!keyframes.isNullOrEmpty()) {
            EffectExportResolver.interpolateValue(timeMs, keyframes, baseVal)
        } else {
            baseVal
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
        val shutterAngle = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "shutter_angle")
        val shutterPhase = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "shutter_phase")
        val samples = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "samples")

        // The slots follow the order angle, phase, samples.
        return EffectExportResolver.ResolvedEffect(
            type = effectType,
            param1 = shutterAngle,
            param2 = shutterPhase,
            param3 = samples,
            brightness = baseBrightness
        )
    }
}
