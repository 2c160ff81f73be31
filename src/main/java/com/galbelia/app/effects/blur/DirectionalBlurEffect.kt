/*
 * Resolves blur length and angle for one instance of effect type 31 at a given time. Each value is
 * read through resolveParam, which uses keyframes when the per-instance key has any and otherwise
 * the layer's stored value or the default.
 */
package com.galbelia.app.effects.blur

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

object DirectionalBlurEffect : ClipEffect {
    override val id = "directional blur"
    override val effectType = 31

    override val defaultParams = mapOf(
        "length" to 20f,
        "angle" to 0f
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
        // A stored value for this layer wins over the default. The !! throws if pName is not a key
        // of defaultParams.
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
        val length = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "length")
        val angle = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "angle")
        // Only two values exist, so param3 and channels are filled with zero explicitly.
        return EffectExportResolver.ResolvedEffect(
            type = effectType,
            param1 = length,
            param2 = angle,
            param3 = 0f,
            channels = 0,
            brightness = baseBrightness
        )
    }
}
