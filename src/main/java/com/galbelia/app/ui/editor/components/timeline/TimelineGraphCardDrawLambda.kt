/*
 * Wraps a fixed set of graph drawing values as a function of DrawScope, so the graph's draw
 * routine can be handed over wherever a draw lambda is expected.
 */
package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class TimelineGraphCardDrawLambda(
    private val scale: Float,
    private val color: Long,
    private val strokeWidth: Float,
    private val keyframes: List<Any?>,
    private val canvasWidth: Float,
    private val canvasHeight: Float,
    private val offsetX: Float,
    private val startKeyframe: Keyframe?,
    private val endKeyframe: Keyframe?,
    private val lineColor: Long,
    private val horizontalZoomScale: MutableState<Float>,
    private val verticalZoomScale: MutableState<Float>
) : Function1<DrawScope, Unit> {
    /**
     * Each draw passes the stored values plus the given scope on to timelineGraphCardDraw; the
     * zoom scales go as MutableState holders, not as read values.
     */
    override fun invoke(drawScope: DrawScope) = timelineGraphCardDraw(scale, color, strokeWidth, keyframes, canvasWidth, canvasHeight, offsetX, startKeyframe, endKeyframe, lineColor, horizontalZoomScale, verticalZoomScale, drawScope)
}
