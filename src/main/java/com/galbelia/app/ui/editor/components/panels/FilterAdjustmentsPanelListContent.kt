package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import coil.ImageLoader

// Captures the panel's values and builds the adjustments list for the given LazyListScope.
internal class FilterAdjustmentsPanelListContent(
	private val title: String,
	private val onSelect: Function1<*, *>,
	private val expanded: MutableState<Boolean>,
	private val items: List<String>,
	private val selectedIndex: Int,
	private val onItemClick: Function2<*, *, *>,
	private val subtitle: String,
	private val description: String,
	private val imageLoader: ImageLoader,
	private val spacing: Float,
	private val onFirst: Function1<*, *>,
	private val onSecond: Function1<*, *>,
	private val onDismiss: Function0<*>,
	private val state: MutableState<Boolean>,
	private val enabled: Boolean,
	private val onValue: Function1<*, *>,
	private val amount1: Float,
	private val amount2: Float,
	private val amount3: Float,
	private val amount4: Float,
	private val amount5: Float,
	private val amount6: Float,
	private val amount7: Float,
	private val amount8: Float,
	private val amount9: Float,
	private val amount10: Float,
	private val amount11: Float
) : Function1<LazyListScope, Unit> {
	/**
	 * Forwards every captured value in constructor order, with the scope last. Eleven Float
	 * amounts and several same-typed callbacks sit side by side, so swapping two would still
	 * compile but feed the wrong values. The fields are vals, so a new instance is needed for new
	 * values. Only the two MutableState holders reflect later writes.
	 */
	override fun invoke(it: LazyListScope) = filterAdjustmentsList(title, onSelect, expanded, items, selectedIndex, onItemClick, subtitle, description, imageLoader, spacing, onFirst, onSecond, onDismiss, state, enabled, onValue, amount1, amount2, amount3, amount4, amount5, amount6, amount7, amount8, amount9, amount10, amount11, it)
}
