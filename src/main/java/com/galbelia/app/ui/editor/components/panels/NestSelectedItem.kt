package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.galbelia.app.ui.editor.components.common.EditorToolItem

/** Toolbar item that nests the current selection; does nothing when no callback is given. */
class NestSelectedItem(private val onNestSelected: (() -> Unit)?) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // The item is still shown when the callback is null; the safe call only turns a tap into a
        // no-op.
        EditorToolItem(Icons.Default.Inbox, "Nest", Color(0xFFB388FF), { onNestSelected?.invoke() })
    }
}
