package com.galbelia.app.ui.editor.components.panels

// Default per-item content type: no item declares one.
object NullItemLambda : Function1<Any?, Nothing?> {
    /**
     * Always null, so every item shares the same content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
