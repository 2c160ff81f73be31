/*
 * Orders keyframes by timeMs, earliest first, when toggleKeyframeAtPlayhead sorts a track again
 * after adding one.
 */
package com.galbelia.app.ui.editor

import com.galbelia.app.ui.editor.components.timeline.Keyframe

class EditorScreenStateToggleKeyframeAtPlayheadSortBy1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Keyframe).timeMs, (b as Keyframe).timeMs)
}
