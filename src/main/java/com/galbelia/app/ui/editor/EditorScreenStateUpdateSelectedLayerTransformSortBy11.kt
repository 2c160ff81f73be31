/*
 * Orders keyframes by timeMs for the rotationZ track in updateSelectedLayerTransform; sortWith is
 * stable, so equal times keep their order.
 */
package com.galbelia.app.ui.editor

import com.galbelia.app.ui.editor.components.timeline.Keyframe

class EditorScreenStateUpdateSelectedLayerTransformSortBy11<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val aa = a as Keyframe
        val bb = b as Keyframe
                return compareValues(aa.timeMs, bb.timeMs)
            }
        }
