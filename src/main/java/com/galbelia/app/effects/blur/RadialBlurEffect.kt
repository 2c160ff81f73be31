/*
 * Turns the radial blur settings of one layer's effect slot into an
 * EffectExportResolver.ResolvedEffect for a given time. resolve reads each named parameter through
 * resolveParam. resolveParam prefers keyframes, then the layer's stored value, then defaultParams.
 * resolve then packs both center coordinates and the tile flag into the single param3.
 */
package com.galbelia.app.effects.blur

import com.galbelia.app.effects.ClipEffect
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

// Params: 0=Amount(15), 1=Type(0), 2=Center X(0.5), 3=Center Y(0.5), 4=Expand On Tiles(0)
object RadialBlurEffect : ClipEffect {
    override val id = "radial blur"
    override val effectType = 37
    override val defaultParams = mapOf(
        "amount" to 15f,
        "type" to 0f,
        "center_x" to 0.5f,
        "center_y" to 0.5f,
        "expand_on_tiles" to 0f,
    )

    private fun resolveParam(
        effectIndex: Int, keyframes: Map<String, List<Keyframe>>,
        params: Map<String, Float>, layerId: String, timeMs: Long, paramName: String,
    ): Float {
        val key = "effect_${effectIndex}_$paramName"
        val kfs = keyframes[key]
        // Stored values are keyed by the layer id plus the slot key. For example, layer "L1" with
        // slot 2 gives "L1_effect_2_amount", while keyframes use only "effect_2_amount". A name
        // missing from both params and defaultParams throws at the !! assertion.
        val base = params["${layerId}_$key"] ?: defaultParams[paramName]!!
        return if (!kfs.isNullOrEmpty()) EffectExportResolver.interpolateValue(timeMs, kfs, base) else base
    }

    override fun resolve(
        layerId: String, effectIndex: Int,
        params: Map<String, Float>, keyframes: Map<String, List<Keyframe>>,
        timeMs: Long, baseBrightness: Float,
    ): EffectExportResolver.ResolvedEffect {
        val amount = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "amount")
        val type = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "type")
        // Clamping both centers to 0..1 keeps the packed value between 0 and just under 1001.
        val cx = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "center_x").coerceIn(0f, 1f)
        val cy = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "center_y").coerceIn(0f, 1f)
        val expandOnTiles = resolveParam(effectIndex, keyframes, params, layerId, timeMs, "expand_on_tiles")
        // Center packed into one value: integer part is cx * 1000, fraction is cy; negated when expanding on tiles
        val cxInt = (cx * 1000f).toInt()
        // Example: cx 0.5 and cy 0.25 give 500.25. With cy at 1 the sum would reach 501 and read
        // back as a different cx, so it is capped just below cxInt + 1.
        val posEncoded = minOf(cxInt + cy, Math.nextDown(cxInt + 1f))
        val signedPosEncoded = if (expandOnTiles > 0.5f) -posEncoded else posEncoded

        return EffectExportResolver.ResolvedEffect(
            effectType = effectType,
            param1 = amount,
            param2 = type,
            param3 = signedPosEncoded,
            param6 = baseBrightness,
        )
    }
}
