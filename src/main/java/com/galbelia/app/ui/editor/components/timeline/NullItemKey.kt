package com.galbelia.app.ui.editor.components.timeline

// Yields null for every item.
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
