/*
 * Holds a delete callback and, when invoked as a composable, draws one red delete entry through
 * EditorToolItem.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.galbelia.app.ui.editor.components.common.EditorToolItem

/** Toolbar item that deletes the selected layer. */
class DeleteSelectedItem(private val onDeleteSelectedLayer: () -> Unit) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // The callback is handed over unchanged; the lazy item scope is not used.
        EditorToolItem(Icons.Default.Delete, "Delete", Color(0xFFFF5252), onDeleteSelectedLayer)
    }
}
