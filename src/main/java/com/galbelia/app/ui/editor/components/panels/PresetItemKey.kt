/*
 * Adapts a per-item key function to index lookup by fetching the list item first.
 */
package com.galbelia.app.ui.editor.components.panels

class PresetItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
