/*
 * Orders keyframes by timeMs so updateOrAddKeyframeAtPlayhead keeps each track sorted after an
 * insert.
 */
package com.galbelia.app.ui.editor

import com.galbelia.app.ui.editor.components.timeline.Keyframe

class EditorScreenStateUpdateOrAddKeyframeAtPlayheadSortBy1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Keyframe).timeMs, (b as Keyframe).timeMs)
}
