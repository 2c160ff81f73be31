package com.galbelia.app.ui.editor.model

/**
 * Plain value holder; nothing here clamps value to rangeMin..rangeMax.
 */
data class FxParameterItem(
    val label: String,
    val value: Float,
    val propName: String,
    val defaultValue: Float,
    val rangeMin: Float,
    val rangeMax: Float,
    val scaleFactor: Float,
    val isInt: Boolean,
    // What the FX controls panel shows beside the value: the effect, the bare parameter key and
    // the parameter's animation, control-value link and expression
    val effectId: String = "",
    val paramKey: String = "",
    val isEnabled: Boolean = true,
    val isAnimated: Boolean = false,
    val linkedCvId: String? = null,
    val linkedParamName: String? = null,
    val textExpression: String = ""
)
