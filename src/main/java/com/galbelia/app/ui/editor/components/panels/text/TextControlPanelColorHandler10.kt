/*
 * Color callback that takes a Color, ignores it and returns Unit.
 */
package com.galbelia.app.ui.editor.components.panels.text

import androidx.compose.ui.graphics.Color

// No-op color callback
object TextControlPanelColorHandler10 : Function1<Color, Unit> {
    override fun invoke(color: Color) = Unit
}
