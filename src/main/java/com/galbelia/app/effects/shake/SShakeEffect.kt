/*
 * Resolves the shake clip effect for export. defaultParams lists every shake parameter, but
 * resolve reads only rgb_split through resolveParam, and that single value picks one of two
 * ResolvedEffect shapes.
 */
package com.galbelia.app.effects.shake

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

/**
 * S Shake effect.
 *
 * Its parameters match those of [SShakeGenerator.compute]. On export only rgb_split
 * is resolved: above 0.5 it yields an effect of type 6, otherwise an empty one.
 */
object SShakeEffect : ClipEffect {

    override val id: String = "s_shake"
    override val effectType: Int = 0

    override val defaultParams: Map<String, Float> = mapOf(
        "amplitude" to 1.0f,
        "frequency" to 8.0f,
        "phase" to 0.0f,
        "seed" to 1.0f,
        "x_rand_amp" to 25.0f,
        "y_rand_amp" to 20.0f,
        "z_rand_amp" to 8.0f,
        "tilt_rand_amp" to 4.0f,
        "rgb_split" to 0.0f,
        "motion_blur" to 0.0f,
        "wrap_mode" to 0.0f
    )

    /**
     * Looks up the value in priority order: keyframes, then the persisted per-layer value, then
     * the default. For effectIndex 2 and "rgb_split", the keyframe key is "effect_2_rgb_split" and
     * the persisted key is "layerA_effect_2_rgb_split" for layer "layerA". When keyframes exist,
     * the persisted value is passed to interpolateValue as its fallback.
     */
    private fun resolveParam(
        effectIndex: Int,
        keyframes: Map<String, List<Keyframe>>,
        params: Map<String, Float>,
        layerId: String,
        timeMs: Long,
        paramName: String,
        defaultValue: Float
    ): Float {
        val animKey = "effect_${effectIndex}_$paramName"
        val kfs = keyframes[animKey]
        val persisted = params["${layerId}_$animKey"] ?: defaultValue

        return if (!kfs.isNullOrEmpty()) {
            EffectExportResolver.interpolateValue(timeMs, kfs, persisted)
        } else {
            persisted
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
        // defaultParams holds rgb_split, so the non-null assertion holds. Its default of 0 sends a
        // clip with no keyframes or stored value to the empty branch.
        val rgbSplit = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "rgb_split", defaultParams["rgb_split"]!!)
        
        return if (rgbSplit > 0.5f) {
            // Both branches carry baseBrightness unchanged. Only this branch forwards the resolved
            // rgbSplit.
            EffectExportResolver.ResolvedEffect(6, rgbSplit, 0f, 0f, 0, 0, baseBrightness, 0f, 0f, 0, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
        } else {
            EffectExportResolver.ResolvedEffect(0, 0f, 0f, 0f, 0, 0, baseBrightness, 0f, 0f, 0, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
        }
    }
}
