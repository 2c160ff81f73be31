package com.galbelia.app.ui.editor.components.panels

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Brush
import kotlin.ranges.ClosedFloatingPointRange

// Captures the gradient slider's values and composes it with the given Composer.
internal class FilterAdjustmentsPanelGradientSliderContent(
	private val label: String,
	private val value: Float,
	private val range: ClosedFloatingPointRange<Float>,
	private val other: Float,
	private val brush: Brush,
	private val enabledA: Boolean,
	private val enabledB: Boolean,
	private val enabledC: Boolean,
	private val onReset: Function0<*>,
	private val onChange: Function1<*, *>,
	private val onStart: Function0<*>,
	private val index1: Int,
	private val index2: Int,
	private val index3: Int
) : Function2<Composer, Int, Unit> {
	/**
	 * This has no onEnd, unlike the plain slider, and adds other and brush after range. enabledA
	 * to enabledC and onReset and onStart share types, so their order must match
	 * filterAdjustmentsGradientSlider. value is not clamped to range here.
	 */
	override fun invoke(it: Composer, index: Int) = filterAdjustmentsGradientSlider(label, value, range, other, brush, enabledA, enabledB, enabledC, onReset, onChange, onStart, index1, index2, index3, it, index)
}
