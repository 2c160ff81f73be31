/*
 * Groups a text layer's style settings with defaults: background padding, corner radius and style,
 * text transform and decorations, and caption word-by-word highlighting.
 */
package com.galbelia.app.ui.editor.components.panels.text

import androidx.compose.ui.graphics.Color

/**
 * As a data class, copy() can change one setting and keep the rest.
 */
data class TextLayerStyle(
    val textBgPaddingH: Float = 12f,
    val textBgPaddingV: Float = 6f,
    val textBgCornerRadius: Float = 8f,
    val textTransform: String = "None",
    val textUnderline: Boolean = false,
    val textStrikethrough: Boolean = false,
    val isCaptionLayer: Boolean = false,
    val captionWordByWord: Boolean = false,
    val captionHighlightType: String = "None",
    val captionHighlightColor: Color = Color(0xFF8A2BE2),
    val captionHighlightTextColor: Color = Color.White,
    val textBgStyle: String = "Fill"
)
