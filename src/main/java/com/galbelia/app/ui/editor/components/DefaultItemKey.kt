/*
 * A key function that returns null for every item.
 */
package com.galbelia.app.ui.editor.components

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
