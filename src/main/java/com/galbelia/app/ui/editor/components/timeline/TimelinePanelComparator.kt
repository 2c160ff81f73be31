/*
 * Sorts closed Long ranges by start value only, so ranges with equal starts tie.
 */
package com.galbelia.app.ui.editor.components.timeline

class TimelinePanelComparator : Comparator<ClosedRange<Long>> {
    override fun compare(a: ClosedRange<Long>, b: ClosedRange<Long>): Int = compareValues(a.start, b.start)
}
