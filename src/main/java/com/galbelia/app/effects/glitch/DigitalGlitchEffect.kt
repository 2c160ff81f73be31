/*
 * Turns a clip's digital glitch settings at a given time into an export record with effect type 9.
 * Displacement, contrast and block height are each resolved the same way. A stored per-layer
 * value, or else the default, is the base, and keyframes for this effect slot override it through
 * interpolation. The three results fill param1 to param3 in that order.
 */
package com.galbelia.app.effects.glitch

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

object DigitalGlitchEffect : ClipEffect {
    override val id = "digital glitch"
    override val effectType = 9
    override val defaultParams = mapOf(
        "displacement" to 25f,
        "contrast" to 350f,
        "block_height" to 15f
    )

    override fun resolve(
        layerId: String,
        effectIndex: Int,
        params: Map<String, Float>,
        keyframes: Map<String, List<Keyframe>>,
        timeMs: Long,
        baseBrightness: Float
    ): EffectExportResolver.ResolvedEffect {
        fun resolveParam(paramName: String): Float {
            val prefix = "effect_${effectIndex}_$paramName"
            val paramKeyframes = keyframes[prefix]
            // The !! throws if paramName has no default. That never happens here, because each
            // name resolved below is a key of defaultParams. A new parameter needs a default
            // entry.
            val base = params["${layerId}_$prefix"] ?: defaultParams[paramName]!!
            return if (paramKeyframes != null && paramKeyframes.isNotEmpty()) {
                EffectExportResolver.interpolateValue(timeMs, paramKeyframes, base)
            } else {
                base
            }
        }

        val displacement = resolveParam("displacement")
        val contrast = resolveParam("contrast")
        val blockHeight = resolveParam("block_height")
        
        // Example: if nothing is stored and there are no keyframes, the record carries 25, 350 and
        // 15.
        return EffectExportResolver.ResolvedEffect(
            effectType = effectType,
            param1 = displacement,
            param2 = contrast,
            param3 = blockHeight,
            startBrightness = baseBrightness
        )
    }
}
