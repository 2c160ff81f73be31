package com.galbelia.app.ui.editor.components.panels

/**
 * Function that returns the key for an item at the given index.
 *
 * @param key Lambda to extract key from item.
 * @param items List of items.
 */
class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * key receives the element, not the index. An index outside items throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
