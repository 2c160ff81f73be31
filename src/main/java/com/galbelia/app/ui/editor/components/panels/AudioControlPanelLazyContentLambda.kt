package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/**
 * Holds the panel's arguments so the lazy list body can be rebuilt from them. invoke passes each
 * one through, with the LazyListScope receiver last.
 */
class AudioControlPanelLazyContentLambda(
    val isEnabled: Boolean,
    val itemHeight: Float,
    val onSelect: (String) -> Unit,
    val onDelete: (Int) -> Unit,
    val activeProperty: MutableState<String?>,
    val onEdit: (String) -> Unit,
    val onAdd: () -> Unit,
    val itemWidth: Float,
    val onZoom: (Float) -> Unit,
    val start: Long,
    val onSeek: (Long) -> Unit,
    val end: Long,
    val onMove: (Int) -> Unit,
    val onDone: () -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        AudioControlPanelLazyContent(isEnabled, itemHeight, onSelect, onDelete, activeProperty, onEdit, onAdd, itemWidth, onZoom, start, onSeek, end, onMove, onDone, p1)
    }
}
