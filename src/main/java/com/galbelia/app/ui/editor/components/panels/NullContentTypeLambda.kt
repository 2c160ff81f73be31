package com.galbelia.app.ui.editor.components.panels

// Content type provider that gives every item the same (null) content type.
internal object NullContentTypeLambda : (Any?) -> Nothing? {
    /**
     * Every item reports the same null content type, so no item is kept apart from another by
     * type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
