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
    val isInt: Boolean
)
