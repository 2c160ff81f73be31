package com.galbelia.app.ui.editor.components.panels

/** Vertical placement of the caption overlay on the canvas. */
enum class CaptionPosition(val label: String, val posY: Float) {
    /**
     * Offsets are signed around the centre: positive moves down, negative moves up.
     */
    BOTTOM("Bottom", 0.35f),
    CENTER("Center", 0.0f),
    TOP("Top", -0.35f),
}
