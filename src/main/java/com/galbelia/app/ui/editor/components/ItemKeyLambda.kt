/*
 * Turns a per-item key function into one that takes a list index.
 */
package com.galbelia.app.ui.editor.components

internal class ItemKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(position: Int): Any = key(items[position])
}
