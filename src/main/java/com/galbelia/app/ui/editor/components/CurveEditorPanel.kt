/*
 * Draws an editable cubic Bézier speed curve and reports handle drags through a callback. The
 * curve always runs from a fixed bottom-left anchor to a fixed top-right anchor. The two control
 * points are in unit coordinates, with y growing upward. The caller owns those values: a drag only
 * computes new ones and passes them to onCurveChanged, so the drawing changes only once the caller
 * supplies them again. onDragStart is called before the changes from each drag or Reset.
 */
package com.galbelia.app.ui.editor.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings
import kotlin.math.max
import kotlin.math.min

/**
 * Control points are expected in 0..1. Values set by dragging are clamped to that range, but
 * values passed in are drawn as given.
 */
@Composable
fun CurveEditorPanel(
    propertyName: String,
    cp1x: Float,
    cp1y: Float,
    cp2x: Float,
    cp2y: Float,
    onCurveChanged: (cp1x: Float, cp1y: Float, cp2x: Float, cp2y: Float) -> Unit,
    onDragStart: () -> Unit,
    onClose: () -> Unit
) {
    // pointerInput(Unit) keeps one gesture coroutine across recompositions. Without these holders,
    // its lambdas would keep reading the control points and callbacks from the first composition.
    val currentCp1x = rememberUpdatedState(cp1x)
    val currentCp1y = rememberUpdatedState(cp1y)
    val currentCp2x = rememberUpdatedState(cp2x)
    val currentCp2y = rememberUpdatedState(cp2y)
    val currentOnCurveChanged = rememberUpdatedState(onCurveChanged)
    val currentOnDragStart = rememberUpdatedState(onDragStart)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF18181F))
            .border(1.dp, Color(0xFF1E1E26))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Speed Graph: $propertyName", color = Color.White, fontSize = 14.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Reset puts both control points on the diagonal, so the curve draws as a straight
                // line from anchor to anchor.
                TextButton(
                    onClick = {
                        onDragStart()
                        onCurveChanged(0.33f, 0.33f, 0.66f, 0.66f)
                    },
                    modifier = Modifier.height(24.dp),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Text("Reset", color = Color.LightGray, fontSize = 12.sp)
                }
                Spacer(Modifier.width(12.dp))
                IconButton(onClick = onClose, modifier = Modifier.size(24.dp)) {
                    Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.LightGray)
                }
            }
        }
        
        Spacer(Modifier.height(16.dp))
        
        // Graph Area
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(200.dp)
            .background(Color(0xFF101016), RoundedCornerShape(8.dp))
            .border(1.dp, Color(0xFF1E1E26), RoundedCornerShape(8.dp))
        ) {
            // canvasSize is written on every draw pass and read by the gesture handlers to turn
            // pixels into unit coordinates. activeHandle is 0 while no drag is active.
            var canvasSize by remember { mutableStateOf(Size.Zero) }
            var activeHandle by remember { mutableStateOf(0) } // 1 for cp1, 2 for cp2

            // The padding comes before pointerInput and the drawing, so touch positions and the
            // drawn size share the same padded origin. Handles at the edges can still draw into
            // the padding.
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp)
                    .pointerInput(Unit) {
                        // On drag start, the handle nearest the touch by squared distance in unit
                        // space is picked, and ties go to cp2. Example on a 400x200 canvas: a
                        // touch at (100, 50) gives tx 0.25 and ty 0.75. With cp1 at (0.33, 0.33),
                        // d1 is 0.1828. With cp2 at (0.66, 0.66), d2 is 0.1762, so cp2 is chosen.
                        // Because distance is measured in unit space, on a non-square canvas this
                        // can differ from the handle nearest in pixels.
                        detectDragGestures(
                            onDragStart = { offset ->
                                currentOnDragStart.value()
                                val w = canvasSize.width
                                val h = canvasSize.height
                                val tx = offset.x / w
                                val ty = 1f - (offset.y / h)
                                
                                val d1 = (tx - currentCp1x.value) * (tx - currentCp1x.value) + (ty - currentCp1y.value) * (ty - currentCp1y.value)
                                val d2 = (tx - currentCp2x.value) * (tx - currentCp2x.value) + (ty - currentCp2y.value) * (ty - currentCp2y.value)
                                activeHandle = if (d1 < d2) 1 else 2
                            },
                            onDragEnd = { activeHandle = 0 },
                            onDragCancel = { activeHandle = 0 },
                            onDrag = { change, _ ->
                                change.consume()
                                val w = canvasSize.width
                                val h = canvasSize.height
                                val tx = change.position.x / w
                                val ty = 1f - (change.position.y / h)
                                
                                val clampedX = max(0f, min(1f, tx))
                                val clampedY = max(0f, min(1f, ty))
                                
                                if (activeHandle == 1) {
                                    // The other handle's values come from the latest state, so
                                    // only the dragged handle moves.
                                    currentOnCurveChanged.value(clampedX, clampedY, currentCp2x.value, currentCp2y.value)
                                } else if (activeHandle == 2) {
                                    currentOnCurveChanged.value(currentCp1x.value, currentCp1y.value, clampedX, clampedY)
                                }
                            }
                        )
                    }
            ) {
                // The size is stored here because the gesture handlers have no direct access to
                // the draw size.
                canvasSize = size
                val w = size.width
                val h = size.height
                
                // Grid lines
                for (i in 0..4) {
                    // i running from 0 to 4 draws five lines each way, at the quarters, including
                    // both borders.
                    val y = h * (i/4f)
                    drawLine(Color(0xFF2A2A2A), Offset(0f, y), Offset(w, y), strokeWidth = 1f)
                    val x = w * (i/4f)
                    drawLine(Color(0xFF2A2A2A), Offset(x, 0f), Offset(x, h), strokeWidth = 1f)
                }
                
                // Bezier curve points
                val p0 = Offset(0f, h)
                val p3 = Offset(w, 0f)
                // Unit coordinates map to pixels with y flipped. For example, cp1y 0.25 on a
                // height of 200 gives y = 200 - 50 = 150.
                val p1 = Offset(w * cp1x, h - h * cp1y)
                val p2 = Offset(w * cp2x, h - h * cp2y)
                
                // Draw handle lines
                drawLine(Color.Gray.copy(alpha=0.5f), p0, p1, strokeWidth=2f)
                // The handle lines join each anchor to its own control point: p0 to p1 and p3 to
                // p2.
                drawLine(Color.Gray.copy(alpha=0.5f), p3, p2, strokeWidth=2f)
                
                // Draw curve
                val path = Path().apply {
                    moveTo(p0.x, p0.y)
                    cubicTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y)
                }
                // The curve colour comes from the app-wide accent setting, while the stroke width
                // is in dp so it scales with density.
                drawPath(path, AppSettings.accentColor, style = Stroke(width = 3.dp.toPx()))
                
                // Draw handles
                drawCircle(Color(0xFF00E5FF), radius = 6.dp.toPx(), center = p1)
                // The two control points get distinct colours so the drag target can be told
                // apart. The smaller white circles drawn next mark the fixed anchors.
                drawCircle(Color(0xFFFF0055), radius = 6.dp.toPx(), center = p2)
                
                // Draw anchors
                drawCircle(Color.White, radius = 4.dp.toPx(), center = p0)
                drawCircle(Color.White, radius = 4.dp.toPx(), center = p3)
            }
        }
    }
}
