/*
 * Resolves radius, pass count and channel choice for one instance of effect type 30 at a given
 * time. Each value goes through resolveParam, which builds effect_<index>_<name> and takes the
 * layer's stored value or the default. It then hands that value, with any keyframes, to
 * EffectExportResolver.interpolateValue.
 */
package com.galbelia.app.effects.blur

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

object FastBoxBlurEffect : ClipEffect {
    override val id = "fast box blur"
    override val effectType = 30

    override val defaultParams = mapOf(
        "radius" to 3f,
        "passes" to 1f,
        "channels" to 0f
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
        // The !! throws when pName is missing from defaultParams, so every name that resolve
        // requests must be listed there.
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
        val radius = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "radius")
        val passes = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "passes")
        // Channels may be keyframed, so it can arrive as a fraction. toInt then truncates toward
        // zero: 1.8 becomes channel mode 1, while param3 keeps 1.8.
        val channels = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "channels")
        
        // The channel choice is passed both as a float and as the integer channel mode
        return EffectExportResolver.ResolvedEffect(
            type = effectType,
            param1 = radius,
            param2 = passes,
            param3 = channels,
            channels = channels.toInt(),
            brightness = baseBrightness
        )
    }
}
