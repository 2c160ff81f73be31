/*
 * Produces a per-frame shake transform from smooth pseudo-random noise. compute converts
 * milliseconds plus phase into seconds and samples brownianNoise four times, once for each of x,
 * y, scale and tilt. Each sample is scaled by its own range parameter and by the overall
 * amplitude. brownianNoise stacks three octaves of noise1D, and noise1D blends sine-hash values at
 * neighbouring integers along a smoothstep curve. No state is kept, so the same time and
 * parameters always give the same transform.
 */
package com.galbelia.app.effects.shake

import kotlin.math.floor
import kotlin.math.sin

/**
 * Calculates randomized, stochastic S Shake jitter offsets based on hash-based Brownian Noise.
 */
object SShakeGenerator {

    /**
     * offsetScale is a scale delta in percent. isMotionBlur and wrapMode are derived from the
     * float parameters.
     */
    data class ShakeTransform(
        val offsetX: Float,
        val offsetY: Float,
        val offsetScale: Float,
        val offsetRot: Float,
        val rgbSplit: Float,
        val isMotionBlur: Boolean,
        val wrapMode: Int
    )

    /**
     * Pseudo-random value in [0, 1) from a sine hash.
     */
    private fun hash(n: Float): Float {
        val s = (sin(n.toDouble()) * 43758.5453123).toFloat()
        /**
         * Subtracting the floor keeps the result in [0, 1) even for negative s: -2.3 becomes -2.3
         * - (-3) = 0.7.
         */
        return s - floor(s.toDouble()).toFloat()
    }

    /**
     * Smoothstep-interpolated 1D value noise in [-1, 1].
     */
    private fun noise1D(x: Float): Float {
        // fx is the integer lattice point below x, and fxF is the fraction in [0, 1) between it
        // and the next point.
        val fx = floor(x)
        val fxF = x - fx
        // Smoothstep 3t² - 2t³ gives 0 at fxF 0, 0.5 at 0.5 and 1 at 1. Its slope is zero at both
        // ends, so neighbouring segments join without kinks.
        val gradient = fxF * fxF * (3f - 2f * fxF)
        val hashLow = hash(fx)
        val hashHigh = hash(fx + 1f)
        // The blended hash in [0, 1) is mapped to [-1, 1) by doubling it and subtracting one.
        return (hashLow * (1f - gradient) + hashHigh * gradient) * 2f - 1f
    }

    /**
     * 1D Brownian noise: three octaves, normalized by their summed weights.
     */
    fun brownianNoise(timeSec: Float, freq: Float, seed: Float): Float {
        // Each unit of seed moves the sample position by 17.13, so different seeds read different
        // stretches of the noise.
        val s1 = timeSec * freq + seed * 17.13f
        val l1 = noise1D(s1)
        // The extra octaves run about 2x and 4x faster with half and quarter weight. Their fixed
        // offsets keep the lattice points from lining up with the first octave.
        val l2 = noise1D(s1 * 2.17f + 31.41f) * 0.50f
        val l3 = noise1D(s1 * 4.31f + 71.19f) * 0.25f
        // The layers can sum to at most 1.75 in magnitude, so dividing by 1.75 keeps the result
        // within [-1, 1].
        return (l1 + l2 + l3) / (1f + 0.50f + 0.25f)
    }

    fun compute(
        timeMs: Long,
        amplitude: Float,
        frequency: Float,
        phase: Float,
        seed: Float,
        xRandAmp: Float,
        yRandAmp: Float,
        zRandAmp: Float,
        tiltRandAmp: Float,
        rgbSplit: Float,
        motionBlur: Float,
        wrapMode: Float
    ): ShakeTransform {
        // Near-zero amplitude or frequency returns zero motion and zero rgbSplit, but the
        // motion-blur and wrap flags are still reported.
        if (amplitude <= 0.001f || frequency <= 0.001f) {
            return ShakeTransform(0f, 0f, 0f, 0f, 0f, motionBlur >= 0.5f, wrapMode.toInt())
        }

        val timeSec = timeMs / 1000f
        // phase is divided by 360 and added as seconds: phase 180 shifts the noise by 0.5 s, and
        // 360 shifts it by one second.
        val t = timeSec + (phase / 360f)

        // Separate seed offsets decorrelate the four channels
        val nx = brownianNoise(t, frequency, seed + 1f)
        val ny = brownianNoise(t, frequency, seed + 17f)
        val nz = brownianNoise(t, frequency * 0.70f, seed + 37f) // Scale noise slightly different for Z pulse
        val nr = brownianNoise(t, frequency * 0.85f, seed + 53f) // Tilt noise

        // Each offset is noise × range × amplitude. For example, nx 0.5 with xRandAmp 25 and
        // amplitude 1 gives 12.5.
        val finalOx = nx * xRandAmp * amplitude
        val finalOy = ny * yRandAmp * amplitude
        // The factors 0.01 and 100 cancel, so this equals nz × zRandAmp × amplitude. For example,
        // nz 0.5, zRandAmp 8 and amplitude 1 give 4.
        val finalOs = nz * (0.01f * zRandAmp) * amplitude * 100f // Relative percentage scale delta
        val finalOr = nr * tiltRandAmp * amplitude

        // wrapMode.toInt() truncates toward zero, so 1.7 becomes mode 1.
        return ShakeTransform(
            offsetX = finalOx,
            offsetY = finalOy,
            offsetScale = finalOs,
            offsetRot = finalOr,
            rgbSplit = rgbSplit * amplitude, // Scaled with the shake amplitude
            isMotionBlur = motionBlur >= 0.5f,
            wrapMode = wrapMode.toInt()
        )
    }

    /**
     * Pre-tuned style targets.
     */
    fun getDefaultParamsForPreset(effectName: String): Map<String, Float> {
        // Lowercasing makes the match case-insensitive, but spaces and parentheses must match
        // exactly. Any other name falls back to SShakeEffect.defaultParams.
        return when (effectName.lowercase()) {
            "s_shake (twitch glitch)" -> mapOf(
                "amplitude" to 2.5f,
                "frequency" to 24.0f,
                "phase" to 0.0f,
                "seed" to 5.0f,
                "x_rand_amp" to 40.0f,
                "y_rand_amp" to 10.0f,
                "z_rand_amp" to 5.0f,
                "tilt_rand_amp" to 15.0f,
                "rgb_split" to 18.0f,
                "motion_blur" to 0.0f,
                "wrap_mode" to 0.0f
            )
            "s_shake (handheld drift)" -> mapOf(
                "amplitude" to 0.8f,
                "frequency" to 2.0f,
                "phase" to 0.0f,
                "seed" to 1.0f,
                "x_rand_amp" to 15.0f,
                "y_rand_amp" to 12.0f,
                "z_rand_amp" to 3.0f,
                "tilt_rand_amp" to 2.0f,
                "rgb_split" to 0.0f,
                "motion_blur" to 0.0f,
                "wrap_mode" to 0.0f
            )
            "s_shake (heavy impact)" -> mapOf(
                "amplitude" to 3.0f,
                "frequency" to 20.0f,
                "phase" to 0.0f,
                "seed" to 1.0f,
                "x_rand_amp" to 50.0f,
                "y_rand_amp" to 45.0f,
                "z_rand_amp" to 20.0f,
                "tilt_rand_amp" to 10.0f,
                "rgb_split" to 8.0f,
                "motion_blur" to 1.0f,
                "wrap_mode" to 0.0f
            )
            "s_shake (rgb split)" -> mapOf(
                "amplitude" to 1.5f,
                "frequency" to 12.0f,
                "phase" to 0.0f,
                "seed" to 3.0f,
                "x_rand_amp" to 25.0f,
                "y_rand_amp" to 20.0f,
                "z_rand_amp" to 10.0f,
                "tilt_rand_amp" to 5.0f,
                "rgb_split" to 15.0f,
                "motion_blur" to 0.0f,
                "wrap_mode" to 0.0f
            )
            "s_shake (bass subwoofer)" -> mapOf(
                "amplitude" to 2.0f,
                "frequency" to 16.0f,
                "phase" to 0.0f,
                "seed" to 1.0f,
                "x_rand_amp" to 5.0f,
                "y_rand_amp" to 35.0f,
                "z_rand_amp" to 25.0f,
                "tilt_rand_amp" to 1.0f,
                "rgb_split" to 0.0f,
                "motion_blur" to 1.0f,
                "wrap_mode" to 0.0f
            )
            else -> SShakeEffect.defaultParams
        }
    }
}
