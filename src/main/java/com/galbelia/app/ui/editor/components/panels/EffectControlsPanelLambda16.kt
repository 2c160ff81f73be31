/*
 * Stores a fixed set of values in private vals and forwards them when called. A call with a
 * Composer and an Int passes all of them, plus those two arguments, to effectControlsPanelLambda16
 * in declaration order. Because the class implements (Composer, Int) -> Unit, an instance can be
 * handed to anything that expects a function of that shape. Nothing is read, checked or changed
 * before forwarding. The meaning of each value therefore rests with effectControlsPanelLambda16,
 * including the Map<*, *> pair and the Any? callback arguments.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Extracted from EffectControlsPanel.kt.
 */
class EffectControlsPanelLambda16(
    private val title: String,
    private val items: List<String>,
    private val selectedIndex: Int,
    private val onSelect: (Int) -> Unit,
    private val subtitle: String,
    private val onChange: (Float) -> Unit,
    private val values: Map<*, *>,
    private val labels: Map<*, *>,
    private val enabled: Boolean,
    private val expanded: Boolean,
    private val color1: Long,
    private val color2: Long,
    private val elevation: Float,
    private val scrollState: androidx.compose.foundation.ScrollState,
    private val onDismiss: () -> kotlin.Unit,
    private val onReset: () -> kotlin.Unit,
    private val onDuplicate: (Any?) -> kotlin.Unit,
    private val onCopy: (Any?, Any?) -> kotlin.Unit,
    private val onPaste: (Any?, Any?) -> kotlin.Unit,
    private val onRemove: () -> kotlin.Unit,
    private val onEnable: (kotlin.Boolean) -> kotlin.Unit,
    private val onMoveUp: (Any?) -> kotlin.Unit,
    private val onMoveDown: (Any?, Any?) -> kotlin.Unit,
    private val onReorder: (kotlin.Int, kotlin.Int) -> kotlin.Unit,
    private val onExpand: (Any?) -> kotlin.Unit,
    private val content: @Composable (Any?, Any?, Any?, Any?) -> kotlin.Unit,
    private val onAction: (Any?, Any?) -> kotlin.Unit,
    private val onToggle: (String) -> Unit,
    private val onValue: (String) -> Unit,
    private val onKey: (Int) -> Unit,
    private val onSave: (Any?) -> Unit,
    private val onLoad: (Any?) -> Unit,
    private val onClose: () -> Unit,
    private val label: String,
    private val visible: Boolean,
    private val modifier: Modifier,
    private val rowIndex: Int,
    private val columnIndex: Int,
    private val startIndex: Int,
    private val endIndex: Int,
    private val depth: Int,
    private val flags: Int,
) : (Composer, Int) -> Unit {
    // p1 and p2 go last, after the 42 stored values. Any change to the property list must keep
    // this order matched to effectControlsPanelLambda16's parameters.
    override fun invoke(p1: Composer, p2: Int) {
        // The arguments are positional, and many neighbours share a type: the two Longs, the Map
        // pair, and the six trailing Ints before p2. Swapping two of them would still compile but
        // would pass the wrong values.
        effectControlsPanelLambda16(
            title,
            items,
            selectedIndex,
            onSelect,
            subtitle,
            onChange,
            values,
            labels,
            enabled,
            expanded,
            color1,
            color2,
            elevation,
            scrollState,
            onDismiss,
            onReset,
            onDuplicate,
            onCopy,
            onPaste,
            onRemove,
            onEnable,
            onMoveUp,
            onMoveDown,
            onReorder,
            onExpand,
            content,
            onAction,
            onToggle,
            onValue,
            onKey,
            onSave,
            onLoad,
            onClose,
            label,
            visible,
            modifier,
            rowIndex,
            columnIndex,
            startIndex,
            endIndex,
            depth,
            flags,
            p1,
            p2,
        )
    }
}
