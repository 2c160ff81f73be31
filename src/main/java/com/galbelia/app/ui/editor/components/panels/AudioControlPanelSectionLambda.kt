/*
 * Holds every argument of one audio panel section and replays them into AudioControlPanelSection
 * when invoked with a Composer and an Int.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.runtime.Composer
import kotlin.ranges.ClosedFloatingPointRange

// Restarts the scrubber row with its captured arguments and change/default flags on recomposition.
class AudioControlPanelSectionLambda(
    val label: String,
    val volume: Float,
    val range: ClosedFloatingPointRange<Float>,
    val suffix: String,
    val isActive: Boolean,
    val hasKeyframe: Boolean,
    val hasKeyframeAtPlayhead: Boolean,
    val onActivate: () -> Unit,
    val onChange: (Float) -> Unit,
    val onReset: () -> Unit,
    val onCommit: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(p1: Composer, p2: Int) {
        // The Composer and the Int passed to invoke follow the captured values and the three flag
        // integers, and all are forwarded unchanged.
        AudioControlPanelSection(label, volume, range, suffix, isActive, hasKeyframe, hasKeyframeAtPlayhead, onActivate, onChange, onReset, onCommit, changed, changed1, defaults, p1, p2)
    }
}
