package com.galbelia.app.ui.editor.components.timeline

/**
 * One keyframe of a property track. The control points give the cubic-bezier ease towards the
 * next keyframe; the defaults are those the project loaders use.
 */
data class Keyframe(
    val timeMs: Long,
    val value: Float,
    val cp1x: Float = 0.33f,
    val cp1y: Float = 0.33f,
    val cp2x: Float = 0.66f,
    val cp2y: Float = 0.66f
)
