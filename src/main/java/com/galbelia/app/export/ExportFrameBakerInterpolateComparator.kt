/*
 * Ranks keyframes by timeMs alone, earliest first; values and control points never affect the
 * ordering.
 */
package com.galbelia.app.export

import com.galbelia.app.ui.editor.components.timeline.Keyframe

// Orders keyframes by their time
class ExportFrameBakerInterpolateComparator : Comparator<Keyframe> {
    /**
     * Equal timestamps return zero, so those keyframes tie.
     */
    override fun compare(a: Keyframe, b: Keyframe) = a.timeMs.compareTo(b.timeMs)
}
