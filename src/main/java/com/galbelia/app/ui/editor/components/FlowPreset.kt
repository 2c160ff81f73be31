/*
 * Holds one preset's name and four floats: cp1x, cp1y, cp2x, cp2y.
 */
package com.galbelia.app.ui.editor.components

data class FlowPreset(
    val name: String,
    val cp1x: Float,
    val cp1y: Float,
    val cp2x: Float,
    val cp2y: Float
)
