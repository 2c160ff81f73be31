/*
 * Orders timeline layers by startTimeMs, so a sort places the earliest-starting layer first.
 */
package com.galbelia.app.ui.editor.components

import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

import java.util.Comparator

import kotlin.comparisons.compareValues

class LayerStartTimeComparator3<T> : Comparator<TimelineLayer> {
    /**
     * Layers with equal start times compare as zero.
     */
    override fun compare(a: TimelineLayer, b: TimelineLayer): Int =
        compareValues(a.startTimeMs, b.startTimeMs)
}
