/*
 * Draws a small preview of a preset's cubic Bézier curve into a draw scope. It first draws faint
 * gray guide lines to both control points, then the curve itself, then white dots on each handle.
 * The curve uses the accent color when selected and white otherwise.
 */
package com.galbelia.app.ui.editor.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import com.galbelia.app.data.AppSettings

internal class DrawCurveCanvas(
    private val preset: FlowPreset,
    private val isSelected: Boolean,
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val width = canvas.size.width
        val height = canvas.size.height
        // The y axis is flipped, so the curve runs from the bottom-left corner to the top-right
        // corner.
        val start = Offset(0f, height)
        val end = Offset(width, 0f)
        // Control points are fractions of the canvas size. For example, cp1 at (0.25, 0.1) on a
        // 100×100 canvas lands at (25, 90).
        val control1 = Offset(preset.cp1x * width, height - preset.cp1y * height)
        val control2 = Offset(preset.cp2x * width, height - preset.cp2y * height)
        canvas.drawLine(Color.Gray.copy(alpha = 0.5f), start, control1, 1f)
        canvas.drawLine(Color.Gray.copy(alpha = 0.5f), end, control2, 1f)
        val path = Path().apply {
            moveTo(start.x, start.y)
            cubicTo(control1.x, control1.y, control2.x, control2.y, end.x, end.y)
        }
        // This 1.5 dp value sets both the stroke width and the handle dot radius.
        val handleRadius = 1.5.dp
        canvas.drawPath(
            path = path,
            color = if (isSelected) AppSettings.accentColor else Color.White,
            style = Stroke(width = with(canvas) { handleRadius.toPx() })
        )
        canvas.drawCircle(Color.White, with(canvas) { handleRadius.toPx() }, control1)
        canvas.drawCircle(Color.White, with(canvas) { handleRadius.toPx() }, control2)
    }
}
