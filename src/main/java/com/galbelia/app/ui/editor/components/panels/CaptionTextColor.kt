/*
 * Pairs each caption text color choice with a display label and a Compose color.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.ui.graphics.Color

/** Caption text color options. */
enum class CaptionTextColor(val label: String, val color: Color) {
    WHITE("White", Color.White),
    YELLOW("Yellow", Color(0xFFFFD600)),
    CYAN("Cyan", Color(0xFF00E5FF)),
}
