/*
 * Exposes a single distance value and maps it onto effect type 5, the same type
 * CcForceMotionBlurEffect fills. It derives the shutter angle from the distance and fixes the
 * phase and sample count. Distance comes through resolveParam, which uses keyframes when present
 * and otherwise the layer's stored value or the default.
 */
package com.galbelia.app.effects.blur

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

object MotionBlurEffect : ClipEffect {
    override val id = "motion blur"
    override val effectType = 5 // Maps to CC Force Motion Blur native export processor

    override val defaultParams = mapOf(
        "distance" to 20f
    )

    private fun resolveParam(
        effectIndex: Int,
        kfMap: Map<String, List<Keyframe>>,
        paramsMap: Map<String, Float>,
        layerId: String,
        timeMs: Long,
        pName: String
    ): Float {
        val key = "effect_${effectIndex}_$pName"
        val keyframes = kfMap[key]
        val userVal = paramsMap["${layerId}_$key"]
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
        val distance = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "distance")
        // CC Force Motion Blur param1 = shutter_angle
        val shutterAngle = (distance * 9f)
        // Phase and samples cannot be keyframed here and always match CcForceMotionBlurEffect's
        // defaults.
        return EffectExportResolver.ResolvedEffect(
            type = effectType,
            param1 = shutterAngle,
            param2 = -90f, // shutter_phase
            param3 = 16f,  // samples
            brightness = baseBrightness
        )
    }
}
