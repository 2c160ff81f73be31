package com.galbelia.app.ui.editor.components.panels

/**
 * Function that returns the content type for an item at the given index.
 *
 * @param contentType Lambda to extract content type from item.
 * @param items List of items.
 */
class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * contentType receives the element at index, not the index itself. An index outside items
     * throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
