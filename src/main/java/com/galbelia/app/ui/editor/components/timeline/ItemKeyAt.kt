/*
 * Maps a list index to the key computed for the item at that index.
 */
package com.galbelia.app.ui.editor.components.timeline

class ItemKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
