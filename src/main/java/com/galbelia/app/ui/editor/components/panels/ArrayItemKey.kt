package com.galbelia.app.ui.editor.components.panels

// Maps an item index to the key of the array element at that index.
internal class ArrayItemKey(
    private val key: (Any?) -> Any,
    private val items: Array<Any>
) : (Int) -> Any {
    /**
     * An index outside the array throws ArrayIndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
