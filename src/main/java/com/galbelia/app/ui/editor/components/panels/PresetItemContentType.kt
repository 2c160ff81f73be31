/*
 * Turns an item content-type function into an index lookup; an index outside the list throws.
 */
package com.galbelia.app.ui.editor.components.panels

class PresetItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
