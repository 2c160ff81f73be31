/*
 * Holds one named set of caption styling values: text color, background box, font, stroke, shadow
 * and word highlight.
 */
package com.galbelia.app.ui.editor.components.panels.text

import androidx.compose.ui.graphics.Color

/**
 * Being a data class, presets compare by content and can be varied with copy.
 */
data class CaptionPreset(
    val name: String,
    val textColor: Color,
    val textBgColor: Color,
    val textBgPaddingH: Float,
    val textBgPaddingV: Float,
    val textBgCornerRadius: Float,
    val textBgStyle: String,
    val textFontFamily: String,
    val textFontStyle: String,
    val textStrokeColor: Color,
    val textStrokeWidth: Float,
    val textHasShadow: Boolean,
    val captionHighlightType: String,
    val captionHighlightColor: Color,
    val captionHighlightTextColor: Color
)
