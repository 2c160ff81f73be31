/*
 * Holds one plugin parameter's value, bounds, default and unit; the defaults describe a 0–100%
 * range.
 */
package com.galbelia.app.ui.editor.components.panels

data class PluginParam(
    val id: String,
    val name: String,
    val value: Float,
    val minVal: Float = 0f,
    val maxVal: Float = 100f,
    val defaultValue: Float = 50f,
    val unit: String = "%"
)
