package com.galbelia.app.ui.editor.components.panels

/**
 * Simple lambda that returns null for any item.
 */
object NullItemKey : Function1<Any?, Nothing?> {
    /**
     * Returns null for every argument, so no item ever gets a key.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
