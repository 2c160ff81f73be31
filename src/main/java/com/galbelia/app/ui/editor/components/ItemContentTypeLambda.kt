/*
 * Turns a per-item content-type function into one that takes a list index.
 */
package com.galbelia.app.ui.editor.components

internal class ItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(position: Int): Any? = contentType(items[position])
}
