package com.galbelia.app.ui.editor.components.panels.text

import androidx.compose.runtime.Composer

// Captures the dialog's arguments and forwards them, with the composer, to its content
class TextColorPickerDialogLambda0(
    val title: String,
    val onDismiss: () -> Unit,
    val color: Long,
    val onChange1: (Any) -> Unit,
    val onChange2: (Any) -> Unit,
    val onChange3: (Any) -> Unit,
    val onChange4: (Any) -> Unit,
    val onConfirm: () -> Unit,
    val selectedIndex: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Forwards the captured arguments in constructor order, then composer and changed;
     * textColorPickerLambda0 must take exactly that order.
     */
    override fun invoke(composer: Composer, changed: Int) = textColorPickerLambda0(
        title, onDismiss, color, onChange1, onChange2, onChange3, onChange4, onConfirm, selectedIndex, composer, changed
    )
}
