/*
 * Wraps a fixed set of slider-row arguments in an object callable with two untyped values, which
 * it casts to a Composer and an Int before forwarding everything to recomposeSliderRow.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.runtime.Composer

class ThreeDPanelLambda22(
    val title: String,
    val value: Float,
    val range: ClosedFloatingPointRange<Float>,
    val label: String,
    val showLabel: Boolean,
    val showValue: Boolean,
    val enabled: Boolean,
    val onReset: () -> Unit,
    val onValueChange: (Float) -> Unit,
    val onValueChangeFinished: () -> Unit,
    val onDismiss: () -> Unit,
    val selectedIndex: Int,
    val steps: Int,
    val digits: Int
) : Function2<Any?, Any?, Any> {
    override fun invoke(p1: Any?, p2: Any?): Any {
        // The casts fail with an exception if p1 is not a Composer or p2 is not a non-null Int;
        // every captured field is passed through unchanged, in declaration order.
        return recomposeSliderRow(
            title, value, range, label, showLabel, showValue, enabled,
            onReset, onValueChange, onValueChangeFinished, onDismiss,
            selectedIndex, steps, digits, p1 as Composer, p2 as Int
        )
    }
}
