/*
 * Turns an item-based content-type function into an index-based one by fetching the item at each
 * index.
 */
package com.galbelia.app.ui.editor.components.panels

class EffectsItemContentType(private val contentType: (item: Any?) -> Any?, private val items: List<Any?>?) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        val item = items!![p1]
        return contentType(item)
    }
}
