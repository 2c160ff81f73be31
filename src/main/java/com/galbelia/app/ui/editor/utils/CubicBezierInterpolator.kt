/*
 * Evaluates a cubic Bézier easing curve from (0,0) to (1,1). It finds the curve parameter whose x
 * equals the input fraction, by Newton iteration or else by bisection, and returns the curve's y
 * at that parameter.
 */
package com.galbelia.app.ui.editor.utils

import kotlin.math.abs

/**
 * Cubic Bézier easing Newton-Raphson gyökkereséssel és felezéses tartalék megoldással.
 * A 0..1 tartományon kívüli bemeneteket a szélső értékekre vágja.
 */
class CubicBezierInterpolator(
    private val cp1x: Float,
    private val cp1y: Float,
    private val cp2x: Float,
    private val cp2y: Float
) {
    /**
     * These are the power-basis coefficients of the x polynomial, e.g. control x values 0.42 and
     * 0.58 give cx = 1.26, bx = -0.78 and ax = 0.52.
     */
    private val cx = 3f * cp1x
    private val bx = 3f * (cp2x - cp1x) - cx
    private val ax = 1f - cx - bx

    private val cy = 3f * cp1y
    private val by = 3f * (cp2y - cp1y) - cy
    private val ay = 1f - cy - by

    private fun sampleCurveX(t: Float) = ((ax * t + bx) * t + cx) * t
    private fun sampleCurveY(t: Float) = ((ay * t + by) * t + cy) * t
    private fun sampleCurveDerivativeX(t: Float) = (3f * ax * t + 2f * bx) * t + cx

    private fun solveCurveX(x: Float, epsilon: Float = 1e-5f): Float {
        var t2 = x
        for (i in 0..7) {
            val x2 = sampleCurveX(t2) - x
            if (abs(x2) < epsilon) return t2
            val d2 = sampleCurveDerivativeX(t2)
            // A near-flat slope would make the Newton step blow up, so the loop stops here and
            // bisection takes over.
            if (abs(d2) < 1e-6f) break
            t2 -= x2 / d2
        }
        // Fallback bisection ha a gradiens beragad
        var t0 = 0f
        var t1 = 1f
        t2 = x
        if (t2 < 0f) return 0f
        if (t2 > 1f) return 1f
        while (t0 < t1) {
            val x2 = sampleCurveX(t2)
            if (abs(x2 - x) < epsilon) return t2
            // Each pass halves the bracket on the assumption that x grows with t, and the loop
            // ends once epsilon is met or the bounds meet.
            if (x > x2) t0 = t2 else t1 = t2
            t2 = (t1 - t0) * 0.5f + t0
        }
        return t2
    }

    fun getInterpolation(fraction: Float): Float {
        if (fraction <= 0f) return 0f
        if (fraction >= 1f) return 1f
        // Ha linear, visszaadjuk azonnal az arány optimalizált útvonalán
        if (cp1x == cp1y && cp2x == cp2y) return fraction
        return sampleCurveY(solveCurveX(fraction))
    }
}
