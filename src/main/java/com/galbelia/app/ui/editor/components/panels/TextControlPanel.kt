package com.galbelia.app.ui.editor.components.panels

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.galbelia.app.ui.editor.components.panels.text.TextLayerStyle

/**
 * Thin wrapper that forwards every argument to the actual implementation in
 *   [com.galbelia.app.ui.editor.components.panels.text.TextControlPanel]
 */
@Composable
fun TextControlPanel(
    textVal: String,
    onTextChange: (String) -> Unit,
    onEditTrigger: () -> Unit,
    textColor: Color,
    onColorChange: (Color) -> Unit,
    textSize: Float,
    onSizeChange: (Float) -> Unit,
    textAlignment: String,
    onAlignmentChange: (String) -> Unit,
    textFontFamily: String,
    onFontFamilyChange: (String) -> Unit,
    textFontStyle: String,
    onFontStyleChange: (String) -> Unit,
    letterSpacing: Float,
    onLetterSpacingChange: (Float) -> Unit,
    lineHeight: Float,
    onLineHeightChange: (Float) -> Unit,
    hasShadow: Boolean,
    onHasShadowChange: (Boolean) -> Unit,
    strokeColor: Color,
    onStrokeColorChange: (Color) -> Unit,
    strokeWidth: Float,
    onStrokeWidthChange: (Float) -> Unit,
    bgColor: Color,
    onBgColorChange: (Color) -> Unit,
    shadowColor: Color,
    onShadowColorChange: (Color) -> Unit,
    shadowRadius: Float,
    onShadowRadiusChange: (Float) -> Unit,
    shadowDx: Float,
    onShadowDxChange: (Float) -> Unit,
    shadowDy: Float,
    onShadowDyChange: (Float) -> Unit,
    posX: Float,
    onPosXChange: (Float) -> Unit,
    posY: Float,
    onPosYChange: (Float) -> Unit,
    rotation: Float,
    onRotationChange: (Float) -> Unit,
    opacity: Float,
    onOpacityChange: (Float) -> Unit,
    onDismiss: () -> Unit,
    onSaveToHistory: () -> Unit,
    style: TextLayerStyle = TextLayerStyle(),
    onScaleXChange: (Float) -> Unit = {},
    onScaleYChange: (Float) -> Unit = {},
    onSkewChange: (Float) -> Unit = {},
    onFontWeightChange: (String) -> Unit = {},
    onItalicChange: (Boolean) -> Unit = {},
    onUnderlineChange: (Boolean) -> Unit = {},
    onStrikethroughChange: (Boolean) -> Unit = {},
    onCaseChange: (String) -> Unit = {},
    onHighlightColorChange: (Color) -> Unit = {},
    onGlowColorChange: (Color) -> Unit = {},
    onStartAnimationChange: (String) -> Unit = {},
    onEndAnimationChange: (String) -> Unit = {},
    onMaxLinesChange: (Int) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The fully qualified name is required because this function has the same simple name and the
    // target's package is not imported, so an unqualified call here would resolve to this wrapper
    // itself and recurse without end. Every argument is passed by name because many neighbouring
    // parameters share a type, such as the run of Float values and (Float) -> Unit callbacks.
    // Passing them by position would let a swapped pair, for example shadowDx and shadowDy,
    // compile and misroute edits without any error. The callbacks from onScaleXChange to
    // onMaxLinesChange default to no-op lambdas here, so a caller that omits one has that edit
    // dropped without notice. The target has no control for scale, skew, weight, italic, glow,
    // start/end animation or max lines, so those are not passed on; the case is its text transform. When a caller leaves out style, a fresh TextLayerStyle() is
    // forwarded instead. A parameter added to the target must also be added to this signature and
    // this call before callers of this wrapper can supply it.
    com.galbelia.app.ui.editor.components.panels.text.TextControlPanel(
        textVal = textVal,
        onTextChange = onTextChange,
        onEditTrigger = onEditTrigger,
        textColor = textColor,
        onColorChange = onColorChange,
        fontSize = textSize,
        onSizeChange = onSizeChange,
        textAlignment = textAlignment,
        onAlignmentChange = onAlignmentChange,
        textFontFamily = textFontFamily,
        onFontFamilyChange = onFontFamilyChange,
        textFontStyle = textFontStyle,
        onFontStyleChange = onFontStyleChange,
        letterSpacing = letterSpacing,
        onLetterSpacingChange = onLetterSpacingChange,
        lineHeight = lineHeight,
        onLineHeightChange = onLineHeightChange,
        hasShadow = hasShadow,
        onHasShadowChange = onHasShadowChange,
        strokeColor = strokeColor,
        onStrokeColorChange = onStrokeColorChange,
        strokeWidth = strokeWidth,
        onStrokeWidthChange = onStrokeWidthChange,
        bgColor = bgColor,
        onBgColorChange = onBgColorChange,
        shadowColor = shadowColor,
        onShadowColorChange = onShadowColorChange,
        shadowRadius = shadowRadius,
        onShadowRadiusChange = onShadowRadiusChange,
        shadowDx = shadowDx,
        onShadowDxChange = onShadowDxChange,
        shadowDy = shadowDy,
        onShadowDyChange = onShadowDyChange,
        posX = posX,
        onPosXChange = onPosXChange,
        posY = posY,
        onPosYChange = onPosYChange,
        rotation = rotation,
        onRotationChange = onRotationChange,
        opacity = opacity,
        onOpacityChange = onOpacityChange,
        onDismiss = onDismiss,
        onSaveToHistory = onSaveToHistory,
        style = style,
        onUnderlineChange = onUnderlineChange,
        onStrikethroughChange = onStrikethroughChange,
        onTextTransformChange = onCaseChange,
        onHighlightColorChange = onHighlightColorChange,
        modifier = modifier
    )
}
