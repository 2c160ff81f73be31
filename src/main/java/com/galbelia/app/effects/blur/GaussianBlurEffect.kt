/*
 * Resolves blur amount, direction, edge repeat and channel choice for one instance of effect type
 * 1 at a given time. Each value is read through resolveParam, which uses keyframes when present
 * and otherwise the layer's stored value or the default. The direction is turned into separate
 * horizontal and vertical factors before the values go into the ResolvedEffect.
 */
package com.galbelia.app.effects.blur

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

object GaussianBlurEffect : ClipEffect {
    override val id = "gaussian blur"
    override val effectType = 1

    override val defaultParams = mapOf(
        "blur" to 15f,
        "direction" to 0f,
        "repeat_edge" to 1f,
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
        // The !! throws for a pName absent from defaultParams.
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
        val blur = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "blur")
        // toInt truncates toward zero, so a keyframed 1.7 counts as 1 (horizontal). A value of 0,
        // 3 or any other whole number falls through to both directions.
        val directionInt = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "direction").toInt()
        
        val (blurH, blurV) = when (directionInt) {
            1 -> Pair(1f, 0f) // Horizontal Only
            2 -> Pair(0f, 1f) // Vertical Only
            else -> Pair(1f, 1f) // Both
        }

        // Edge repeat and channels are truncated to Int the same way, so 0.9 becomes 0.
        val repeatEdge = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "repeat_edge").toInt()
        val channels = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "channels").toInt()

        return EffectExportResolver.ResolvedEffect(
            type = effectType,
            param1 = blur,
            param2 = blurH,
            param3 = blurV,
            repeatEdge = repeatEdge,
            channels = channels,
            brightness = baseBrightness
        )
    }
}
