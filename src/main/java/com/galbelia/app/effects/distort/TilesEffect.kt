/*
 * Turns a layer's tile settings at one point in time into a single ResolvedEffect for export.
 * resolve reads five parameters through getParam, which prefers keyframes, then a stored per-layer
 * value, then the default. The scale and mirror values pass through as floats, and the two offsets
 * are packed as clamped ints.
 */
package com.galbelia.app.effects.distort

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

object TilesEffect : ClipEffect {
    override val id = "tiles"
    override val effectType = 29

    override val defaultParams: Map<String, Float> = mapOf(
        "width_scale" to 100f,
        "height_scale" to 100f,
        "mirror_edges" to 1f,
        "offset_x" to 0f,
        "offset_y" to 0f
    )

    private fun getParam(
        fxIndex: Int,
        keyframes: Map<String, List<Keyframe>>,
        params: Map<String, Float>,
        layerId: String,
        timeMs: Long,
        paramName: String,
        defaultValue: Float
    ): Float {
        // Keyframes are keyed without the layer id, but static values include it: for layer "L1",
        // index 2 and "width_scale", keyframes are looked up under "effect_2_width_scale" and the
        // static value under "L1_effect_2_width_scale". When keyframes exist, the static value is
        // still handed to interpolateValue.
        val key = "effect_${fxIndex}_$paramName"
        val animatedKeys = keyframes[key].orEmpty()
        val staticValue = params["${layerId}_$key"] ?: defaultValue
        return if (animatedKeys.isNotEmpty()) {
            EffectExportResolver.interpolateValue(timeMs, animatedKeys, staticValue)
        } else {
            staticValue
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
        // The !! cannot fail here because each name passed is a key of defaultParams.
        val w = getParam(effectIndex, keyframes, params, layerId, timeMs, "width_scale", defaultParams["width_scale"]!!)
        val h = getParam(effectIndex, keyframes, params, layerId, timeMs, "height_scale", defaultParams["height_scale"]!!)
        val mirror = getParam(effectIndex, keyframes, params, layerId, timeMs, "mirror_edges", defaultParams["mirror_edges"]!!)
        val ox = getParam(effectIndex, keyframes, params, layerId, timeMs, "offset_x", defaultParams["offset_x"]!!)
        val oy = getParam(effectIndex, keyframes, params, layerId, timeMs, "offset_y", defaultParams["offset_y"]!!)

        // Offsets are shifted by 100 and clamped to 0..200.
        val px = (ox + 100f).toInt().coerceIn(0, 200)
        // py follows px: toInt truncates toward zero before the clamp, so -30.6 gives 69, 150
        // gives 250 and is clamped to 200, and -120 gives 0.
        val py = (oy + 100f).toInt().coerceIn(0, 200)

        return EffectExportResolver.ResolvedEffect(
            effectType = effectType,
            param1 = w,
            param2 = h,
            param3 = mirror,
            intParam1 = px,
            intParam2 = py,
            brightness = baseBrightness
        )
    }
}
