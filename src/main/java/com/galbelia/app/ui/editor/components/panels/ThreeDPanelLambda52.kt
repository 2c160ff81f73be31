/*
 * Captures the arguments of the 3D panel so that a later call with a Composer and an Int can
 * replay them through recomposeThreeDPanel. These are the rotation and position values with their
 * change callbacks, the display flags, the colours, the scroll state, the other callbacks and the
 * integer bookkeeping fields. Nothing is altered between construction and the call, and each field
 * goes back out in the order it was captured.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * All fields are vals, so every invocation replays the same captured values; passing a changed
 * value such as a new rotationX needs a new instance.
 */
class ThreeDPanelLambda52(
    val initial: Float,
    val onUpdate: (Float) -> Unit,
    val rotationX: Float, val onRotationXChange: (Float) -> Unit,
    val rotationY: Float, val onRotationYChange: (Float) -> Unit,
    val rotationZ: Float, val onRotationZChange: (Float) -> Unit,
    val positionX: Float, val onPositionXChange: (Float) -> Unit,
    val positionY: Float, val onPositionYChange: (Float) -> Unit,
    val positionZ: Float, val onPositionZChange: (Float) -> Unit,
    val enabled: Boolean, val isCameraSelected: Boolean, val showGrid: Boolean, val showAxes: Boolean, val showShadows: Boolean, val castShadows: Boolean, val receiveShadows: Boolean, val isPerspective: Boolean, val orbitEnabled: Boolean, val snapEnabled: Boolean, val expanded: Boolean, val linked: Boolean, val keyframed: Boolean, val locked: Boolean, val visible: Boolean,
    val list: List<Any>,
    val label: String,
    val accentColor: Color,
    val backgroundColor: Color,
    val panelHeight: Float,
    val scrollState: ScrollState,
    val onPerspectiveChange: (Float) -> Unit,
    val onDepthChange: (Float) -> Unit,
    val onKeyframeToggle: (Any?, Any?) -> Unit,
    val onKeyframeSet: (Any?, Any?) -> Unit,
    val onValueCommit: (Any?, Any?) -> Unit,
    val onPresetApply: (Any?, Any?) -> Unit,
    val onValueChangeFinished: (Float) -> Unit,
    val onDismiss: Function6<Any?, Any?, Any?, Any?, Any?, Any?, Any>,
    val onReset: () -> Unit,
    val onClose: () -> Unit,
    val title: String,
    val onSelect: (Float) -> Unit,
    val modifier: Modifier,
    val changed: Int, val changed1: Int, val changed2: Int, val changed3: Int, val changed4: Int, val default: Int, val default1: Int
) : Function2<Any?, Any?, Any> {
    override fun invoke(p1: Any?, p2: Any?): Any {
        // Arguments must line up position by position with the parameters of recomposeThreeDPanel.
        // Many neighbours share a type, so swapping rotationX and rotationY, or two of the fifteen
        // Boolean flags, would still compile but feed the wrong value. p1 and p2 are cast last and
        // throw if they are not a Composer and a non-null Int.
        return recomposeThreeDPanel(
            initial, onUpdate, rotationX, onRotationXChange, rotationY, onRotationYChange,
            rotationZ, onRotationZChange, positionX, onPositionXChange, positionY, onPositionYChange,
            positionZ, onPositionZChange,
            enabled, isCameraSelected, showGrid, showAxes, showShadows, castShadows, receiveShadows,
            isPerspective, orbitEnabled, snapEnabled, expanded, linked, keyframed, locked, visible,
            list, label, accentColor, backgroundColor, panelHeight, scrollState,
            onPerspectiveChange, onDepthChange, onKeyframeToggle, onKeyframeSet, onValueCommit, onPresetApply,
            onValueChangeFinished, onDismiss, onReset, onClose, title, onSelect, modifier,
            changed, changed1, changed2, changed3, changed4, default, default1,
            p1 as Composer, p2 as Int
        )
    }
}
