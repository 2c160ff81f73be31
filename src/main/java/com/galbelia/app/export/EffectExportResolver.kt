package com.galbelia.app.export

import com.galbelia.app.effects.EffectStack
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.utils.CubicBezierInterpolator

/**
 * Pure-JVM effect parameter resolver for the export pipeline.
 *
 * Interpolates effect keyframe streams at each export frame's timestamp.
 */
object EffectExportResolver {

    data class ResolvedEffect(
        val effectType: Int = 0,
        val blurRadius: Float = 0f,
        val blurDirX: Float = 1f,
        val blurDirY: Float = 1f,
        val repeatEdge: Int = 1,
        val blurChannels: Int = 0,
        // Color adjustments
        val brightness: Float = 0f,
        val contrast: Float = 1f,
        val saturation: Float = 1f,
        // Filter selection and strength
        val filterType: Int = 0,
        val filterIntensity: Float = 1f,
        // Core adjustments
        val exposure: Float = 0f,
        val shadows: Float = 0f,
        val highlights: Float = 0f,
        val sharpen: Float = 0f,
        val temperature: Float = 0f,
        val tint: Float = 0f,
        val whites: Float = 0f,
        val blacks: Float = 0f
    ) {
        /**
         * The effect objects' slot names: param1..param3 fill blurRadius, blurDirX and blurDirY,
         * intParam1 / intParam2 (or param5, channels) fill repeatEdge and blurChannels, and
         * startBrightness / param6 fill brightness, which is what the preview and the export read.
         */
        constructor(
            param1: Float, param2: Float = 1f, param3: Float = 1f,
            effectType: Int = 0, type: Int = effectType,
            repeatEdge: Int = 1, intParam1: Int = repeatEdge,
            channels: Int = 0, param5: Int = channels, intParam2: Int = param5,
            brightness: Float = 0f, startBrightness: Float = brightness, param6: Float = startBrightness
        ) : this(type, param1, param2, param3, intParam1, intParam2, param6)
    }

    /**
     * Interpolate a single effect parameter value at the given [timeMs].
     */
    fun interpolateValue(timeMs: Long, keyframes: List<Keyframe>, defaultValue: Float): Float {
        /**
         * With no keyframes the caller's default is used, so an empty stream never changes the
         * parameter.
         */
        if (keyframes.isEmpty()) return defaultValue
        /**
         * The keyframes may arrive in any order. The stable sort keeps keyframes with equal times
         * in their input order.
         */
        val sorted = keyframes.sortedBy { it.timeMs }

        return when {
            // Times before the first keyframe hold its value, and times after the last hold the
            // last value. A single keyframe therefore yields a constant value.
            timeMs <= sorted.first().timeMs -> sorted.first().value
            timeMs >= sorted.last().timeMs  -> sorted.last().value
            else -> {
                // At this point first < timeMs < last, so some segment always matches. The first
                // matching segment starts strictly before timeMs, so its span is never zero even
                // when keyframes share a time.
                for (i in 0 until sorted.size - 1) {
                    val curr = sorted[i]
                    val next = sorted[i + 1]
                    if (timeMs in curr.timeMs..next.timeMs) {
                        // For example, curr at 1000 ms, next at 2000 ms and timeMs 1500 give a
                        // fraction of 0.5.
                        val fraction = (timeMs - curr.timeMs).toFloat() / (next.timeMs - curr.timeMs).toFloat()
                        // Easing comes from the outgoing keyframe's control points.
                        val easedFraction = CubicBezierInterpolator(
                            curr.cp1x, curr.cp1y, curr.cp2x, curr.cp2y
                        ).getInterpolation(fraction)
                        // For example, values 0 to 10 with an eased fraction of 0.5 give 5.
                        return curr.value + easedFraction * (next.value - curr.value)
                    }
                }
                defaultValue
            }
        }
    }

    /** Fetch an animated effect param: keyframes win over static effectParams, default otherwise. */
    private fun getExportParam(
        keyframes: Map<String, List<Keyframe>>,
        timeMs: Long,
        params: Map<String, Float>,
        layerId: String,
        name: String,
        defaultValue: Float
    ): Float {
        // Keyframes are keyed by the bare name, while static params use "layerId_name". An empty
        // keyframe list falls back to the static value.
        val kk = keyframes[name]
        return if (!kk.isNullOrEmpty()) interpolateValue(timeMs, kk, defaultValue)
        else params["${layerId}_$name"] ?: defaultValue
    }

    /**
     * Resolve ALL active effects for a layer at the given [timeMs].
     * Returns a list of ResolvedEffect to be applied in chain order.
     */
    fun resolveAll(
        layerId: String,
        effects: List<String>,
        keyframes: Map<String, List<Keyframe>>,
        timeMs: Long,
        effectParams: Map<String, Float>,
        disabledEffects: Map<String, Boolean>
    ): List<ResolvedEffect> {
        // Resolve layer-wide scalar parameters
        val bBrightness = getExportParam(keyframes, timeMs, effectParams, layerId, "brightness", 0f)
        val baseContrast = getExportParam(keyframes, timeMs, effectParams, layerId, "contrast", 1f)
        val baseSaturation = getExportParam(keyframes, timeMs, effectParams, layerId, "saturation", 1f)
        
        // Filter type is never keyframed. It is truncated toward zero, so 2.7 becomes 2.
        val bFilterType = (effectParams["${layerId}_filterType"] ?: 0f).toInt()
        val bFilterIntensity = getExportParam(keyframes, timeMs, effectParams, layerId, "filterIntensity", 1f)

        // Core adjustment parameters, resolved once per layer (not per effect)
        val bExposure    = getExportParam(keyframes, timeMs, effectParams, layerId, "exposure",    0f)
        val bShadows     = getExportParam(keyframes, timeMs, effectParams, layerId, "shadows",     0f)
        val bHighlights  = getExportParam(keyframes, timeMs, effectParams, layerId, "highlights",  0f)
        val bSharpen     = getExportParam(keyframes, timeMs, effectParams, layerId, "sharpen",     0f)
        val bTemperature = getExportParam(keyframes, timeMs, effectParams, layerId, "temperature", 0f)
        val bTint        = getExportParam(keyframes, timeMs, effectParams, layerId, "tint",        0f)
        val bWhites      = getExportParam(keyframes, timeMs, effectParams, layerId, "whites",      0f)
        val bBlacks      = getExportParam(keyframes, timeMs, effectParams, layerId, "blacks",      0f)


        // Brightness is handed to the stack, and the other layer-wide values overwrite each
        // effect's own. Every effect in the chain therefore carries the same values, in stack
        // order.
        val stack = EffectStack.fromLayer(effects, layerId, disabledEffects)
        return stack.resolveAll(layerId, effectParams, keyframes, timeMs, bBrightness).map { effect ->
            effect.copy(
                // Apply the layer-wide scalar values to each ResolvedEffect
                contrast = baseContrast,
                saturation = baseSaturation,
                filterType = bFilterType,
                filterIntensity = bFilterIntensity,
                // Apply the core adjustment values to each ResolvedEffect
                exposure = bExposure,
                shadows = bShadows,
                highlights = bHighlights,
                sharpen = bSharpen,
                temperature = bTemperature,
                tint = bTint,
                whites = bWhites,
                blacks = bBlacks
                // brightness is kept as resolved by the effect stack
            )
        }
    }

    /** Single-effect resolver: returns the LAST resolved effect, or defaults if there is none. */
    fun resolve(
        layerId: String,
        effects: List<String>,
        keyframes: Map<String, List<Keyframe>>,
        timeMs: Long,
        effectParams: Map<String, Float>,
        disabledEffects: Map<String, Boolean>
    ): ResolvedEffect {
        val all = resolveAll(layerId, effects, keyframes, timeMs, effectParams, disabledEffects)
        // A layer with no effects resolves to all defaults.
        return all.lastOrNull() ?: ResolvedEffect()
    }
}
