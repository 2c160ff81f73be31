package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Outbox
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.galbelia.app.ui.editor.components.common.EditorToolItem

/** Toolbar item that unnests the current selection; does nothing when no callback is given. */
class UnnestSelectedItem(private val onUnnestSelected: (() -> Unit)?) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // As in NestSelectedItem, the item always appears, and a null callback makes the safe call
        // skip the tap.
        EditorToolItem(Icons.Default.Outbox, "Unnest", Color(0xFFFFAB40), { onUnnestSelected?.invoke() })
    }
}
