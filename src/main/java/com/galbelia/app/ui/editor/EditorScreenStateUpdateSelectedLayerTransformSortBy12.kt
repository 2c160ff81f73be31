/*
 * Orders keyframes by timeMs, earliest first, for the depthVal track in
 * updateSelectedLayerTransform.
 */
package com.galbelia.app.ui.editor

import com.galbelia.app.ui.editor.components.timeline.Keyframe

class EditorScreenStateUpdateSelectedLayerTransformSortBy12<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Keyframe).timeMs, (b as Keyframe).timeMs)
}
