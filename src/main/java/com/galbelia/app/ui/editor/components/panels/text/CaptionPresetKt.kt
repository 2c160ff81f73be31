/*
 * Exposes a fixed, read-only list of five ready-made caption presets. All five share the same
 * background padding, corner radius and highlight color. They differ in text color, background,
 * font, stroke, shadow and highlight kind, and the style kinds are given as plain strings. The
 * file-level JvmName annotation fixes the JVM class name, so Java code reaches the top-level list
 * through CaptionPresetKt.
 */
@file:JvmName("CaptionPresetKt")

package com.galbelia.app.ui.editor.components.panels.text

import androidx.compose.ui.graphics.Color

/**
 * The list keeps declaration order, so Tiktok Active sits at index 0 and Clean Outline at index 4.
 * Hex colors are ARGB, so a leading FF makes each one fully opaque. Only Minimal Capsule has a
 * visible background, black at half alpha, while the others use Transparent. It is also the only
 * preset that pairs a zero stroke width with a transparent stroke color.
 */
val captionPresetsList = listOf(
    CaptionPreset(
        name = "Tiktok Active",
        textColor = Color(0xFFFFD600),
        textBgColor = Color.Transparent,
        textBgPaddingH = 12f, textBgPaddingV = 6f, textBgCornerRadius = 8f, textBgStyle = "Warp",
        textFontFamily = "SansSerif", textFontStyle = "Bold",
        textStrokeColor = Color.Black, textStrokeWidth = 3f, textHasShadow = false,
        captionHighlightType = "Bounce", captionHighlightColor = Color(0xFF8A2BE2), captionHighlightTextColor = Color(0xFFFFD600)
    ),
    CaptionPreset(
        name = "Minimal Capsule",
        textColor = Color.White,
        textBgColor = Color.Black.copy(alpha = 0.5f),
        textBgPaddingH = 12f, textBgPaddingV = 6f, textBgCornerRadius = 8f, textBgStyle = "Warp",
        textFontFamily = "Roboto Condensed", textFontStyle = "Normal",
        textStrokeColor = Color.Transparent, textStrokeWidth = 0f, textHasShadow = false,
        captionHighlightType = "None", captionHighlightColor = Color(0xFF8A2BE2), captionHighlightTextColor = Color.White
    ),
    CaptionPreset(
        name = "Karaoke Glow",
        textColor = Color(0xFF00E5FF),
        textBgColor = Color.Transparent,
        textBgPaddingH = 12f, textBgPaddingV = 6f, textBgCornerRadius = 8f, textBgStyle = "Warp",
        textFontFamily = "Cursive", textFontStyle = "Normal",
        textStrokeColor = Color.Black, textStrokeWidth = 1.5f, textHasShadow = false,
        captionHighlightType = "Color", captionHighlightColor = Color(0xFF8A2BE2), captionHighlightTextColor = Color.White
    ),
    CaptionPreset(
        name = "YouTube Bold",
        textColor = Color.White,
        textBgColor = Color.Transparent,
        textBgPaddingH = 12f, textBgPaddingV = 6f, textBgCornerRadius = 8f, textBgStyle = "Fill",
        textFontFamily = "Roboto Black", textFontStyle = "Bold",
        textStrokeColor = Color(0xFFFF5252), textStrokeWidth = 2.5f, textHasShadow = true,
        captionHighlightType = "Reveal", captionHighlightColor = Color(0xFF8A2BE2), captionHighlightTextColor = Color.White
    ),
    CaptionPreset(
        name = "Clean Outline",
        textColor = Color.White,
        textBgColor = Color.Transparent,
        textBgPaddingH = 12f, textBgPaddingV = 6f, textBgCornerRadius = 8f, textBgStyle = "Fill",
        textFontFamily = "Serif", textFontStyle = "Normal",
        textStrokeColor = Color.Black, textStrokeWidth = 3f, textHasShadow = false,
        captionHighlightType = "None", captionHighlightColor = Color(0xFF8A2BE2), captionHighlightTextColor = Color.White
    )
)
