package com.galbelia.app.ui.editor.utils

import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * Copies only the properties relevant to the given tab from [src] into [target].
 *
 * Mapping is explicit; unknown tab names return [target] unchanged.
 *
 * @param tabName one of "Preset" | "Transform" | "Animation" | "Font" | "Style" | "Spacing" | "Caption Style" | "Cap Preset"
 */
fun copyTabProperties(tabName: String, src: TimelineLayer, target: TimelineLayer): TimelineLayer =
    when (tabName) {
        "Preset", "Cap Preset" -> target.copy(
            textColor               = src.textColor,
            textBgColor             = src.textBgColor,
            textStrokeColor         = src.textStrokeColor,
            textStrokeWidth         = src.textStrokeWidth,
            textHasShadow           = src.textHasShadow,
            textSize                = src.textSize,
            textFontFamily          = src.textFontFamily,
            textFontStyle           = src.textFontStyle,
            textBgStyle             = src.textBgStyle,
            // Stylizer fields
            textBgPaddingH          = src.textBgPaddingH,
            textBgPaddingV          = src.textBgPaddingV,
            textBgCornerRadius      = src.textBgCornerRadius,
            textTransform           = src.textTransform,
            textUnderline           = src.textUnderline,
            textStrikethrough       = src.textStrikethrough,
            // Caption highlight
            captionHighlightType        = src.captionHighlightType,
            captionHighlightColor       = src.captionHighlightColor,
            captionHighlightTextColor   = src.captionHighlightTextColor
        )

        "Transform" -> target.copy(
            posX          = src.posX,
            posY          = src.posY,
            rotationAngle = src.rotationAngle,
            opacityVal    = src.opacityVal
        )

        "Animation" -> target.copy(
            // Caption highlight
            captionHighlightType      = src.captionHighlightType,
            captionHighlightColor     = src.captionHighlightColor,
            captionHighlightTextColor = src.captionHighlightTextColor
        )

        "Font" -> target.copy(
            textFontFamily = src.textFontFamily,
            textFontStyle  = src.textFontStyle,
            textSize       = src.textSize,
            textAlignment  = src.textAlignment
        )

        "Style" -> target.copy(
            textColor       = src.textColor,
            textBgColor     = src.textBgColor,
            textStrokeColor = src.textStrokeColor,
            textStrokeWidth = src.textStrokeWidth,
            textHasShadow   = src.textHasShadow,
            // Stylizer Style fields
            textBgPaddingH      = src.textBgPaddingH,
            textBgPaddingV      = src.textBgPaddingV,
            textBgCornerRadius  = src.textBgCornerRadius,
            textUnderline       = src.textUnderline,
            textStrikethrough   = src.textStrikethrough
        )

        "Spacing" -> target.copy(
            textLetterSpacing = src.textLetterSpacing,
            textLineHeight    = src.textLineHeight
        )

        "Caption Style" -> target.copy(
            textBgStyle        = src.textBgStyle,
            textBgColor        = src.textBgColor,
            textBgPaddingH     = src.textBgPaddingH,
            textBgPaddingV     = src.textBgPaddingV,
            textBgCornerRadius = src.textBgCornerRadius
        )

        else -> target
    }
