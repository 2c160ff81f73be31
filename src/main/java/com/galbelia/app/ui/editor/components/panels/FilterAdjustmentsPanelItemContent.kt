package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Captures the item's values and composes it with the given Composer.
internal class FilterAdjustmentsPanelItemContent(
	private val title: String,
	private val subtitle: String,
	private val options: Map<String, String>,
	private val onOption: Function2<*, *, *>,
	private val showDivider: Boolean,
	private val onA: Function1<*, *>,
	private val onB: Function1<*, *>,
	private val onC: Function1<*, *>,
	private val content: Function2<*, *, *>,
	private val isEnabled: Boolean,
	private val isSelected: Boolean,
	private val onChange: Function1<*, *>,
	private val onCommit: Function1<*, *>,
	private val onStart: Function0<*>,
	private val onEnd: Function0<*>,
	private val unit: String,
	private val onLeft: Function1<*, *>,
	private val onRight: Function1<*, *>,
	private val values: List<Float>,
	private val color1: Long,
	private val color2: Long,
	private val radius: Float,
	private val scroll: ScrollState,
	private val onScroll: Function1<*, *>,
	private val layout: Function6<*, *, *, *, *, *, *>,
	private val modifier: Modifier,
	private val index1: Int,
	private val index2: Int,
	private val index3: Int,
	private val index4: Int
) : Function2<Composer, Int, Unit> {
	/**
	 * Takes the same fields in the same order as the row content, but forwards to
	 * filterAdjustmentsItem instead. The Composer and Int come last, after the captured index1 to
	 * index4. Same-typed neighbours such as the callbacks, colours and indices would compile
	 * silently if transposed.
	 */
	override fun invoke(it: Composer, index: Int) = filterAdjustmentsItem(title, subtitle, options, onOption, showDivider, onA, onB, onC, content, isEnabled, isSelected, onChange, onCommit, onStart, onEnd, unit, onLeft, onRight, values, color1, color2, radius, scroll, onScroll, layout, modifier, index1, index2, index3, index4, it, index)
}
