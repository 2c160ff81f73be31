/*
 * A content-type function that returns null for every item, whatever it is.
 */
package com.galbelia.app.ui.editor.components.panels

object EffectsItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
