/*
 * A no-argument callback object that, when invoked, passes the curve callback, the four
 * control-point states, the auto-apply flag and the preset's own control-point values to
 * updateCurve.
 */
package com.galbelia.app.ui.editor.components

import androidx.compose.runtime.MutableState

internal class ApplyCurveAction(
    private val preset: FlowPreset,
    private val onApplyCurve: (Float, Float, Float, Float) -> Unit,
    private val cp1x: MutableState<Float>,
    private val cp1y: MutableState<Float>,
    private val cp2x: MutableState<Float>,
    private val cp2y: MutableState<Float>,
    private val autoApply: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The preset values come last, in the order cp1x, cp1y, cp2x, cp2y, after the states they
        // pair with.
        updateCurve(
            onApplyCurve,
            cp1x,
            cp1y,
            cp2x,
            cp2y,
            autoApply,
            preset.cp1x,
            preset.cp1y,
            preset.cp2x,
            preset.cp2y,
        )
    }
}
