/*
 * Converts scanline glitch settings at one time into an export record with effect type 10.
 * Waviness and speed each start from a stored per-layer value or their default. Keyframes for this
 * effect slot override that value through interpolation. Both are placed in the record beside the
 * unchanged brightness.
 */
package com.galbelia.app.effects.glitch

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

object ScanlineGlitchEffect : ClipEffect {
    override val id = "scanline glitch"
    override val effectType = 10
    override val defaultParams = mapOf(
        "waviness" to 10f,
        "speed" to 5f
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
            // A name missing from defaultParams would throw here when no stored value exists. This
            // only matters if a new parameter is added without a default.
            val base = params["${layerId}_$prefix"] ?: defaultParams[paramName]!!
            return if (paramKeyframes != null && paramKeyframes.isNotEmpty()) {
                EffectExportResolver.interpolateValue(timeMs, paramKeyframes, base)
            } else {
                base
            }
        }

        val waviness = resolveParam("waviness")
        val speed = resolveParam("speed")
        
        // With no stored values or keyframes, param1 is 10 and param2 is 5.
        return EffectExportResolver.ResolvedEffect(
            effectType = effectType,
            param1 = waviness,
            param2 = speed,
            startBrightness = baseBrightness
        )
    }
}
