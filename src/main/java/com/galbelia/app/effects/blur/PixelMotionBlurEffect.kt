/*
 * Resolves shutter angle, sample count and vector detail for one instance of effect type 20 at a
 * given time. resolveParam builds effect_<index>_<name> and takes the layer's stored value or the
 * default. Any keyframes on that key then decide the value through
 * EffectExportResolver.interpolateValue.
 */
package com.galbelia.app.effects.blur

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

object PixelMotionBlurEffect : ClipEffect {
    override val id = "pixel motion blur"
    override val effectType = 20

    /**
     * Defaults apply per value: a layer that stores only samples still gets angle 20 and detail
     * 0.05.
     */
    override val defaultParams = mapOf(
        "shutter_angle" to 20f,
        "samples" to 12f,
        "vector_detail" to 0.05f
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
        // The !! throws if pName is not in defaultParams.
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
        val samples = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "samples")
        val vectorDetail = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "vector_detail")

        // Samples sit in param2 here, unlike type 5 where they go in param3, so the slot order is
        // set per type.
        return EffectExportResolver.ResolvedEffect(
            type = effectType,
            param1 = shutterAngle,
            param2 = samples,
            param3 = vectorDetail,
            brightness = baseBrightness
        )
    }
}
