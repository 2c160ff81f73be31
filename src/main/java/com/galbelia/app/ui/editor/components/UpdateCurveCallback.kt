/*
 * A no-argument callback that passes the curve callback, the four control-point states and the
 * auto-apply flag to runUpdateCurve. Unlike ApplyCurveAction, it passes no preset values.
 */
package com.galbelia.app.ui.editor.components

import androidx.compose.runtime.MutableState

internal class UpdateCurveCallback(
    private val onApplyCurve: (Float, Float, Float, Float) -> Unit,
    private val cp1x: MutableState<Float>,
    private val cp1y: MutableState<Float>,
    private val cp2x: MutableState<Float>,
    private val cp2y: MutableState<Float>,
    private val autoApply: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        runUpdateCurve(onApplyCurve, cp1x, cp1y, cp2x, cp2y, autoApply)
    }
}
