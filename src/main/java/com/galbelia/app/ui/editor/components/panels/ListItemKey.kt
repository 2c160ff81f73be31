package com.galbelia.app.ui.editor.components.panels

// Maps an item index to the key of the list element at that index.
internal class ListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * An index outside the list throws IndexOutOfBoundsException. Null elements are passed to key
     * unchanged.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
