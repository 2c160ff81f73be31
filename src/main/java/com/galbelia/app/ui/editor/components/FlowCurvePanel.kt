/*
 * Provides a Compose editor panel for shaping a cubic Bézier timing curve whose ends are fixed at
 * (0,0) and (1,1) and whose two control points the user sets by dragging handles on a graph,
 * tapping a preset tile or tapping reset. Every such edit goes through one clamping step. That
 * step writes the four control values into local state and, while auto-apply is on, hands them to
 * onApplyCurve; the Apply Curve button hands them over whatever auto-apply is set to. The graph's
 * draw pass records the canvas size that the drag handlers later use to turn pixel offsets into
 * normalized units, so a drag relies on the canvas having been drawn once. The top-level helpers
 * repeat the clamp-and-report step over MutableState holders and draw a preset's curve into any
 * DrawScope.
 */
package com.galbelia.app.ui.editor.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings

/**
 * Tiles appear in this list order, and the Favs tab filters it by name without reordering. Each
 * entry holds a name, then the first control point's x and y, then the second's. Every value here
 * lies within the panel's clamp range of -0.5 to 1.5, so tapping a preset stores it unchanged.
 */
val defaultFlowPresets: List<FlowPreset> = listOf(
    FlowPreset("ease", 0.42f, 0.0f, 0.58f, 1.0f),
    FlowPreset("ease-in", 0.42f, 0.0f, 1.0f, 1.0f),
    FlowPreset("ease-out", 0.0f, 0.0f, 0.58f, 1.0f),
    FlowPreset("quad", 0.45f, 0.0f, 0.55f, 1.0f),
    FlowPreset("quad-in", 0.11f, 0.0f, 0.5f, 0.0f),
    FlowPreset("quad-out", 0.5f, 1.0f, 0.89f, 1.0f),
    FlowPreset("cubic", 0.65f, 0.0f, 0.35f, 1.0f),
    FlowPreset("cubic-in", 0.32f, 0.0f, 0.67f, 0.0f),
    FlowPreset("cubic-out", 0.33f, 1.0f, 0.68f, 1.0f),
    FlowPreset("quart", 0.5f, 0.0f, 0.75f, 0.0f),
    FlowPreset("quart-in", 0.5f, 0.0f, 0.75f, 0.0f),
    FlowPreset("quart-out", 0.25f, 1.0f, 0.5f, 1.0f),
    FlowPreset("quint", 0.64f, 0.0f, 0.78f, 0.0f),
    FlowPreset("quint-out", 0.22f, 1.0f, 0.36f, 1.0f),
    FlowPreset("expo", 0.7f, 0.0f, 0.84f, 0.0f),
    FlowPreset("expo-out", 0.16f, 1.0f, 0.3f, 1.0f),
    FlowPreset("circ", 0.55f, 0.0f, 1.0f, 0.45f),
    FlowPreset("circ-out", 0.0f, 0.55f, 0.45f, 1.0f),
    FlowPreset("back-in", 0.6f, -0.28f, 0.73f, 0.04f),
    FlowPreset("back-out", 0.17f, 0.88f, 0.32f, 1.27f),
    FlowPreset("linear", 0.0f, 0.0f, 1.0f, 1.0f)
)

/**
 * Lays out the graph with its readout and apply button on the left, and the preset tabs and grid
 * on the right. The four cp parameters seed the local handle states and reset them when they
 * change. onApplyCurve receives clamped edits as they happen while auto-apply is on, and the
 * current values when Apply Curve is tapped. onClose is wired straight to the close button.
 */
@Composable
fun FlowCurvePanel(
    propertyName: String,
    cp1x: Float = 0.42f,
    cp1y: Float = 0f,
    cp2x: Float = 0.58f,
    cp2y: Float = 1f,
    onApplyCurve: (cp1x: Float, cp1y: Float, cp2x: Float, cp2y: Float) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Local state for dragging handles smoothly
    var p1x by remember(cp1x) { mutableStateOf(cp1x) }
    // Each value is keyed on its own parameter, so a caller passing a different value discards
    // that one local edit and restarts from the new value, while unchanged parameters keep their
    // dragged values.
    var p1y by remember(cp1y) { mutableStateOf(cp1y) }
    var p2x by remember(cp2x) { mutableStateOf(cp2x) }
    var p2y by remember(cp2y) { mutableStateOf(cp2y) }

    // Set once per gesture in onDragStart and cleared on end or cancel, so onDrag moves only the
    // handle picked at the start even if it passes the other. With default handles (0.42, 0) and
    // (0.58, 1), a press normalizing to (0.3, 0.2) gives squared distances 0.0544 and 0.7184, so
    // handle 1 is picked.
    var draggingHandle by remember { mutableStateOf(0) } // 1 = c1, 2 = c2
    // Written from the draw pass below; both the drawing and the pointerInput come after
    // padding(12.dp), so the size and the touch offsets share one coordinate space. For example, a
    // press at (30, 80) on a 100×100 canvas normalizes to (0.3, 0.2).
    var canvasSize by remember { mutableStateOf(Size.Zero) }

    // UI state
    var selectedTab by remember { mutableStateOf(0) } // 0 = Library, 1 = Favorites
    // Only read by the Favs tab filter below; with these three names, that tab shows the ease,
    // quad and cubic tiles.
    var favoriteNames by remember { mutableStateOf(setOf("ease", "quad", "cubic")) }
    // When true, each clamped edit is reported at once, which during a drag means one onApplyCurve
    // call per drag event.
    var autoApply by remember { mutableStateOf(true) }

    // Clamps the control points and, when auto-apply is on, reports them
    fun updateCurve(newP1x: Float, newP1y: Float, newP2x: Float, newP2y: Float) {
        // Clamping comes before the report, so this path reports only values within [-0.5, 1.5].
        // For example, a request of (0.2, 1.8, 0.7, -0.9) is stored and reported as (0.2, 1.5,
        // 0.7, -0.5).
        p1x = newP1x.coerceIn(-0.5f, 1.5f)
        p1y = newP1y.coerceIn(-0.5f, 1.5f)
        p2x = newP2x.coerceIn(-0.5f, 1.5f)
        p2y = newP2y.coerceIn(-0.5f, 1.5f)

        if (autoApply) {
            // Reading each state right after writing it returns the clamped value, so the callback
            // gets what the graph now shows.
            onApplyCurve(p1x, p1y, p2x, p2y)
        }
    }
    // A caller's new value makes new handle states; the drag below reaches this composition's.
    val handles by rememberUpdatedState(floatArrayOf(p1x, p1y, p2x, p2y))
    // Refers to the local updateCurve, which is closer in scope than the top-level function of the
    // same name. Refreshing it each composition lets the long-lived drag handler write into the
    // current states.
    val latestUpdateCurve by rememberUpdatedState(::updateCurve)

    // Fixed 210 dp height; the graph column is 160 dp wide and the preset column takes the rest
    // through weight(1f).
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(210.dp)
            .background(Color(0xFF0F0F14))
            .border(1.dp, Color(0xFF1E1E26))
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // ── Left Column: Interactive Graph ──
        Column(
            modifier = Modifier
                .width(160.dp)
                .fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // Canvas Graph container
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(Color(0xFF101016), shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp))
                    .border(1.dp, Color(0xFF1E1E26), shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                // Grid and curve drawing
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(12.dp)
                        .pointerInput(Unit) {
                            // The Unit key means this gesture block is never restarted. The
                            // handlers still see current handle positions and canvasSize because
                            // they read them through state (handles, the latest composition's). The
                            // nearest handle is chosen by squared distance in normalized units, and
                            // a tie goes to the second handle.
                            detectDragGestures(
                                onDragStart = { offset ->
                                    val w = canvasSize.width
                                    val h = canvasSize.height
                                    val normX = offset.x / w
                                    val normY = 1f - (offset.y / h)
                                    
                                    // Compute distances to handles c1 and c2
                                    val d1 = (normX - handles[0]) * (normX - handles[0]) + (normY - handles[1]) * (normY - handles[1])
                                    val d2 = (normX - handles[2]) * (normX - handles[2]) + (normY - handles[3]) * (normY - handles[3])
                                    
                                    draggingHandle = if (d1 < d2) 1 else 2
                                },
                                onDragEnd = {
                                    draggingHandle = 0
                                },
                                onDragCancel = {
                                    draggingHandle = 0
                                },
                                onDrag = { change, _ ->
                                    change.consume()
                                    val w = canvasSize.width
                                    val h = canvasSize.height
                                    
                                    val normX = (change.position.x / w).coerceIn(0f, 1f)
                                    val normY = (1f - (change.position.y / h)).coerceIn(-0.5f, 1.5f)
                                    
                                    if (draggingHandle == 1) {
                                        // Moves the first handle and keeps the second at its
                                        // latest composed position. On a 100×100 canvas, a drag to
                                        // (130, -30) gives normX 1.0 after clamping and normY 1.3.
                                        latestUpdateCurve(normX, normY, handles[2], handles[3])
                                    } else if (draggingHandle == 2) {
                                        // Mirror case for the second handle; any other
                                        // draggingHandle value moves nothing.
                                        latestUpdateCurve(handles[0], handles[1], normX, normY)
                                    }
                                }
                            )
                        }
                ) {
                    // Done in the draw pass because the laid-out size is known here; the drag
                    // handlers read this state to normalize their offsets.
                    canvasSize = size
                    val w = size.width
                    val h = size.height
                    
                    // Draw background grid lines
                    for (i in 0..4) {
                        // Five lines each way, at fractions 0, 0.25, 0.5, 0.75 and 1, split the
                        // graph into quarters, and the outer ones fall on its edges.
                        val fraction = i / 4f
                        // Horizontal grid lines
                        drawLine(
                            color = Color(0xFF1F1F2A),
                            start = Offset(0f, h * fraction),
                            end = Offset(w, h * fraction),
                            strokeWidth = 1f
                        )
                        // Vertical grid lines
                        drawLine(
                            color = Color(0xFF1F1F2A),
                            start = Offset(w * fraction, 0f),
                            end = Offset(w * fraction, h),
                            strokeWidth = 1f
                        )
                    }

                    // Anchor points (0,0) and (1,1)
                    val p0 = Offset(0f, h)
                    // Value space has y growing upward while canvas y grows downward, so (0,0)
                    // sits at the bottom-left pixel and (1,1) at the top-right.
                    val p3 = Offset(w, 0f)
                    
                    // Control points on canvas coordinates
                    val c1 = Offset(w * p1x, h - (h * p1y))
                    // Same flip for the handles: on a 100-pixel-high canvas, a y of 0.25 lands at
                    // pixel row 75, and y values above 1 or below 0 land above or below the grid.
                    val c2 = Offset(w * p2x, h - (h * p2y))

                    // Draw connector lines from anchors to handles
                    drawLine(
                        color = Color(0xFFFFEA00).copy(alpha = 0.8f),
                        start = p0,
                        end = c1,
                        strokeWidth = 2.dp.toPx()
                    )
                    // Each handle is joined to its own anchor, the first to (0,0) and the second
                    // to (1,1), matching how cubicTo pairs control points with the segment's ends.
                    drawLine(
                        color = Color(0xFFFFEA00).copy(alpha = 0.8f),
                        start = p3,
                        end = c2,
                        strokeWidth = 2.dp.toPx()
                    )

                    // Draw cubic bezier path
                    val path = Path().apply {
                        moveTo(p0.x, p0.y)
                        // Start, first control, second control and end, in that order, so the
                        // drawn curve is the same Bézier whose values are reported.
                        cubicTo(c1.x, c1.y, c2.x, c2.y, p3.x, p3.y)
                    }
                    drawPath(
                        path = path,
                        color = Color.White,
                        style = Stroke(width = 2.5f.dp.toPx())
                    )

                    // Draw handles
                    drawCircle(color = Color(0xFFFFEA00), radius = 5.dp.toPx(), center = c1)
                    // Handles and anchors are drawn after the path, so they cover it where they
                    // overlap.
                    drawCircle(color = Color(0xFFFFEA00), radius = 5.dp.toPx(), center = c2)
                    
                    // Draw anchors
                    drawCircle(color = Color.White, radius = 3.dp.toPx(), center = p0)
                    drawCircle(color = Color.White, radius = 3.dp.toPx(), center = p3)
                }
            }

            Spacer(Modifier.height(4.dp))

            // Numeric values display & actions
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF16161F), shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows the four values with two decimals in p1x, p1y, p2x, p2y order.
                // String.format uses the default locale, so the decimal mark follows it.
                Text(
                    text = String.format("%.2f, %.2f, %.2f, %.2f", p1x, p1y, p2x, p2y),
                    color = Color.LightGray,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium
                )
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = "Reset",
                        tint = Color.Gray,
                        modifier = Modifier
                            .size(14.dp)
                            .clickable {
                                // Resets to the same values as the composable's parameter
                                // defaults, passing through updateCurve so auto-apply reports them
                                // too.
                                updateCurve(0.42f, 0.0f, 0.58f, 1.0f)
                            }
                    )
                }
            }

            Spacer(Modifier.height(4.dp))

            // Reports the current states whether or not auto-apply is on.
            Button(
                onClick = {
                    onApplyCurve(p1x, p1y, p2x, p2y)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(28.dp),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF007BFF)
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text("Apply Curve", fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }

        // ── Right Column: Preset Grid & Tabs ──
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Tabs Row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(26.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tab highlight and text colour both follow selectedTab, and tapping a tab only
                // changes selectedTab; the preset list below recomputes from it.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // Library Tab
                    Box(
                        modifier = Modifier
                            .height(22.dp)
                            .background(if (selectedTab == 0) Color(0xFFFFB700) else Color(0xFF1B1B24), shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp))
                            .clickable { selectedTab = 0 }
                            .padding(horizontal = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "Library",
                            color = if (selectedTab == 0) Color.Black else Color.Gray,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // Favs Tab
                    Box(
                        modifier = Modifier
                            .height(22.dp)
                            .background(if (selectedTab == 1) Color(0xFFFFB700) else Color(0xFF1B1B24), shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp))
                            .clickable { selectedTab = 1 }
                            .padding(horizontal = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = Icons.Default.Star,
                                contentDescription = "Favorites",
                                tint = if (selectedTab == 1) Color.Black else Color.Gray,
                                modifier = Modifier.size(10.dp)
                            )
                            Text(
                                "Favs",
                                color = if (selectedTab == 1) Color.Black else Color.Gray,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // Close panel button
                IconButton(onClick = onClose, modifier = Modifier.size(22.dp)) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close panel",
                        tint = Color.LightGray,
                        modifier = Modifier.size(14.dp)
                    )
                }
            }

            Spacer(Modifier.height(4.dp))

            // Presets Grid (4 columns)
            val displayPresets = remember(selectedTab, favoriteNames) {
                // Recomputed only when the tab or the favourite set changes. Filtering keeps the
                // library's order, and a favourite name that matches no preset adds nothing.
                if (selectedTab == 1) {
                    defaultFlowPresets.filter { it.name in favoriteNames }
                } else {
                    defaultFlowPresets
                }
            }

            // Four fixed columns; the grid fills the height left under the tabs row and spacer.
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF12121A), shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp))
                    .padding(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Items are addressed by index into the current list, so after a tab switch the
                // same index can show a different preset.
                items(displayPresets.size) { index ->
                    val preset = displayPresets[index]
                    
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(34.dp)
                            .border(1.dp, Color(0xFF505050), shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp))
                            .clickable {
                                // Same path as a drag or a reset: the preset's values are clamped,
                                // stored and, with auto-apply on, reported.
                                updateCurve(preset.cp1x, preset.cp1y, preset.cp2x, preset.cp2y)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            // Graph Curve Icon inside cell
                            Canvas(
                                modifier = Modifier
                                    .width(42.dp)
                                    .height(16.dp)
                            ) {
                                // The preview reuses the graph's mapping, scaled to a 42×16 dp
                                // box. For example, back-out's second y of 1.27 maps to -0.27 of
                                // the height, which is above the box.
                                val cw = size.width
                                val ch = size.height
                                
                                val p0 = Offset(0f, ch)
                                val p3 = Offset(cw, 0f)
                                val c1 = Offset(cw * preset.cp1x, ch - (ch * preset.cp1y))
                                val c2 = Offset(cw * preset.cp2x, ch - (ch * preset.cp2y))
                                
                                val pathPreview = Path().apply {
                                    moveTo(p0.x, p0.y)
                                    cubicTo(c1.x, c1.y, c2.x, c2.y, p3.x, p3.y)
                                }
                                
                                drawPath(
                                    path = pathPreview,
                                    color = Color.LightGray,
                                    style = Stroke(width = 1.5f.dp.toPx())
                                )
                            }
                            
                            Spacer(Modifier.height(2.dp))
                            
                            // Limited to one line, so a long name is cut to the tile width.
                            Text(
                                text = preset.name,
                                color = Color.Gray,
                                fontSize = 8.sp,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The state-holder form of the panel's updateCurve: clamps the four values to [-0.5, 1.5] into the
 * control-point states and, while auto-apply is on, reports the clamped values through
 * onApplyCurve.
 */
internal fun updateCurve(
    onApplyCurve: (Float, Float, Float, Float) -> Unit,
    cp1x: MutableState<Float>,
    cp1y: MutableState<Float>,
    cp2x: MutableState<Float>,
    cp2y: MutableState<Float>,
    autoApply: MutableState<Boolean>,
    newP1x: Float,
    newP1y: Float,
    newP2x: Float,
    newP2y: Float
) {
    // All four are clamped before any callback, so once this returns the states hold only in-range
    // values.
    cp1x.value = newP1x.coerceIn(-0.5f, 1.5f)
    cp1y.value = newP1y.coerceIn(-0.5f, 1.5f)
    cp2x.value = newP2x.coerceIn(-0.5f, 1.5f)
    cp2y.value = newP2y.coerceIn(-0.5f, 1.5f)
    if (autoApply.value) {
        // Reads back the stored values, so a newP2x of 2.0 is reported as 1.5.
        onApplyCurve(cp1x.value, cp1y.value, cp2x.value, cp2y.value)
    }
}

/** A preset tile's tap: the preset's four values go through updateCurve like a drag. */
internal fun applyPreset(
    preset: FlowPreset,
    onApplyCurve: (Float, Float, Float, Float) -> Unit,
    cp1x: MutableState<Float>,
    cp1y: MutableState<Float>,
    cp2x: MutableState<Float>,
    cp2y: MutableState<Float>,
    autoApply: MutableState<Boolean>
) = updateCurve(onApplyCurve, cp1x, cp1y, cp2x, cp2y, autoApply, preset.cp1x, preset.cp1y, preset.cp2x, preset.cp2y)

/** Runs updateCurve again with the states' own values, so they are clamped and, with auto-apply on, reported. */
internal fun runUpdateCurve(
    onApplyCurve: (Float, Float, Float, Float) -> Unit,
    cp1x: MutableState<Float>,
    cp1y: MutableState<Float>,
    cp2x: MutableState<Float>,
    cp2y: MutableState<Float>,
    autoApply: MutableState<Boolean>
) = updateCurve(onApplyCurve, cp1x, cp1y, cp2x, cp2y, autoApply, cp1x.value, cp1y.value, cp2x.value, cp2y.value)

/** A preset's curve from (0,0) to (1,1) over the whole draw area, y flipped, in the accent colour when selected. */
internal fun DrawScope.drawPresetCurve(preset: FlowPreset, isSelected: Boolean) {
    val w = size.width
    val h = size.height
    val path = Path().apply {
        moveTo(0f, h)
        // Example: on a 40×20 area, ease's controls (0.42, 0) and (0.58, 1) become pixel points
        // (16.8, 20) and (23.2, 0).
        cubicTo(w * preset.cp1x, h - h * preset.cp1y, w * preset.cp2x, h - h * preset.cp2y, w, 0f)
    }
    // The stroke width is given in dp and converted with this scope's density, so its on-screen
    // thickness does not depend on pixel density.
    drawPath(
        path = path,
        color = if (isSelected) AppSettings.accentColor else Color.LightGray,
        style = Stroke(width = 1.5f.dp.toPx())
    )
}
