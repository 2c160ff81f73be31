/*
 * Orders keyframes by timeMs so moveKeyframe can sort each track again after moving matching
 * keyframes.
 */
package com.galbelia.app.ui.editor

import com.galbelia.app.ui.editor.components.timeline.Keyframe

class EditorScreenStateMoveKeyframeLambda45SortedBy1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Keyframe).timeMs, (b as Keyframe).timeMs)
}
