package com.galbelia.app.ui.editor.components.panels

import androidx.compose.runtime.Composer
import kotlin.ranges.ClosedFloatingPointRange

// Captures the slider's values and composes it with the given Composer.
internal class FilterAdjustmentsPanelSliderContent(
	private val label: String,
	private val value: Float,
	private val range: ClosedFloatingPointRange<Float>,
	private val unit: String,
	private val enabledA: Boolean,
	private val enabledB: Boolean,
	private val enabledC: Boolean,
	private val onReset: Function0<*>,
	private val onChange: Function1<*, *>,
	private val onStart: Function0<*>,
	private val onEnd: Function0<*>,
	private val index1: Int,
	private val index2: Int,
	private val index3: Int
) : Function2<Composer, Int, Unit> {
	/**
	 * enabledA, enabledB and enabledC are all Booleans, and onReset, onStart and onEnd are all
	 * no-argument callbacks. Their relative order must match filterAdjustmentsSlider. value is
	 * passed without clamping to range.
	 */
	override fun invoke(it: Composer, index: Int) = filterAdjustmentsSlider(label, value, range, unit, enabledA, enabledB, enabledC, onReset, onChange, onStart, onEnd, index1, index2, index3, it, index)
}
