package com.galbelia.app.ui.editor.components.panels.text

// Captures the panel's callbacks and forwards them to the reset handler
class TextControlPanelLambda12(
    val onReset: () -> Unit,
    val onAction1: (Any) -> Unit,
    val onAction2: (Any) -> Unit,
    val onAction3: (Any) -> Unit,
    val onAction4: (Any) -> Unit,
    val onAction5: (Any) -> Unit,
    val onAction6: (Any) -> Unit,
    val onAction7: (Any) -> Unit,
    val onAction8: (Any) -> Unit,
    val onAction9: (Any) -> Unit,
    val onAction10: (Any) -> Unit,
    val onAction11: (Any) -> Unit,
    val onAction12: (Any) -> Unit,
    val onAction13: (Any) -> Unit,
    val onAction14: (Any) -> Unit,
    val onAction15: (Any) -> Unit,
    val onAction16: (Any) -> Unit,
    val onAction17: (Any) -> Unit,
    val onAction18: (Any) -> Unit,
    val onAction19: (Any) -> Unit,
    val onAction20: (Any) -> Unit
) : Function0<Unit> {
    /**
     * Takes no call-time input, since every callback is fixed at construction. Replacing one
     * callback needs a new instance, and the argument order must match textControlPanelLambda12's
     * parameters.
     */
    override fun invoke() = textControlPanelLambda12(
        onReset, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6,
        onAction7, onAction8, onAction9, onAction10, onAction11, onAction12,
        onAction13, onAction14, onAction15, onAction16, onAction17, onAction18,
        onAction19, onAction20
    )
}
