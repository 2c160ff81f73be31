/*
 * Lists caption font-size presets, each with a short label and an sp size.
 */
package com.galbelia.app.ui.editor.components.panels

/** Caption font-size presets. */
enum class CaptionTextSize(val label: String, val sp: Float) {
    SMALL("S", 24f),
    MEDIUM("M", 36f),
    LARGE("L", 48f),
}
