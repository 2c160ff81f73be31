/*
 * Orders keyframes by timeMs, so sorting with it puts earlier keyframes first.
 */
package com.galbelia.app.ui.editor.components

import com.galbelia.app.ui.editor.components.timeline.Keyframe

import java.util.Comparator

import kotlin.comparisons.compareValues

class KeyframeTimeComparator<T> : Comparator<Keyframe> {
    /**
     * Keyframes with equal times compare as zero.
     */
    override fun compare(a: Keyframe, b: Keyframe): Int =
        compareValues(a.timeMs, b.timeMs)
}
