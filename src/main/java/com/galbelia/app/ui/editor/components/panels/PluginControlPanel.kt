/*
 * Draws a fixed-height editor panel for a plugin's parameters. A narrow icon rail sits on the
 * left. To its right is either a scrolling list of parameter rows or a graph card for the selected
 * parameter's keyframes. All state arrives as arguments and every user action leaves through a
 * callback, so the caller owns the values, the selection, the keyframe toggles and which view is
 * open. The selected parameter is looked up by name, and its id then drives keyframe lookups, row
 * highlighting and graph edits. The graph and keyframes buttons close each other before opening,
 * so the caller receives two callbacks in a fixed order.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galbelia.app.data.AppSettings
import com.galbelia.app.ui.editor.components.timeline.TimelineGraphCard
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RotateLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.galbelia.app.ui.editor.components.common.ParameterDragWheel
import kotlin.math.abs

/** The plugin's parameters at their defaults. */
val defaultPluginParams = listOf(
        PluginParam("intensity", "Intensity", 50f, 0f, 100f, 50f, "%"),
        PluginParam("speed", "Speed", 1.0f, 0.1f, 10f, 1f, "x"),
        PluginParam("frequency", "Frequency", 25f, 0f, 100f, 25f, "Hz"),
        PluginParam("hue_shift", "Hue Shift", 0f, -180f, 180f, 0f, "°"),
        PluginParam("wet_mix", "Wet Mix", 100f, 0f, 100f, 100f, "%"),
        PluginParam("blur_radius", "Blur Radius", 10f, 0f, 100f, 10f, "px")
    )

/**
 * The panel never changes its own inputs; it only reports taps and drags. The list shows only
 * while isGraphOpen and isKeyframeOpen are both false, and the graph shows whenever isGraphOpen is
 * true. params must not be empty, because the selection falls back to its first entry.
 */
@Composable
fun PluginControlPanel(
    selectedParam: String = "Intensity",
    onSelectParam: (String) -> Unit = {},
    params: List<PluginParam> = defaultPluginParams,
    onValueChange: (String, Float) -> Unit = { _, _ -> },
    onReset: () -> Unit = {},
    onToggleKeyframe: (String) -> Unit = {},
    toggles: Map<String, Boolean> = emptyMap(),
    onValueChangeOff: (String, Float) -> Unit = { _, _ -> },
    onValueChangeOn: (String, Float) -> Unit = { _, _ -> },
    isGraphOpen: Boolean = false,
    isKeyframeOpen: Boolean = false,
    layers: List<TimelineLayer> = emptyList(),
    selectedLayerId: String? = null,
    playheadMs: Long = 0L,
    durationMs: Long = 0L,
    zoomLevel: Dp = 50.dp,
    scrollState: ScrollState = remember { ScrollState(0) },
    onDismiss: () -> Unit = {},
    onGraphToggle: (Boolean) -> Unit = {},
    onKeyframesToggle: (Boolean) -> Unit = {},
    onGraphPoint: (
        paramId: String,
        keyframeIndex: Int,
        cp1x: Float,
        cp1y: Float,
        cp2x: Float,
        cp2y: Float
    ) -> Unit = { _, _, _, _, _, _ -> },
    onSaveToHistory: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // True when the selected layer has a keyframe for the parameter within 50 ms of the playhead
    fun hasKeyframeAtPlayhead(
        layerId: String?,
        layerList: List<TimelineLayer>,
        timeMs: Long,
        paramId: String
    ): Boolean {
        // A missing selected layer, an unknown layer id or no keyframes for the parameter each
        // give false rather than an error. For example, with the playhead at 1000 ms, a keyframe
        // at 1050 ms counts, while one at 1051 ms or 949 ms does not.
        if (layerId == null) return false
        val layer = layerList.find { it.id == layerId } ?: return false
        val keyframes = layer.keyframes[paramId] ?: return false
        return keyframes.any { abs(it.timeMs - timeMs) <= 50L }
    }

    // An unknown or stale name falls back to the first parameter, so the rail and the graph always
    // have a target. This needs params to be non-empty, since first() throws on an empty list.
    val selParam = params.find { it.name == selectedParam } ?: params.first()
    // The empty clickable with no indication takes taps that land on the panel's own background
    // and shows no ripple for them. The same top-rounded shape is used for background, border and
    // clip so all three line up.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(280.dp)
            .background(
                color = Color(0xFF131318),
                shape = RoundedCornerShape(
                    topStart = 4.dp,
                    topEnd = 4.dp,
                    bottomEnd = 0.dp,
                    bottomStart = 0.dp
                )
            )
            .border(
                width = 1.dp,
                color = Color(0xFF1E1E26),
                shape = RoundedCornerShape(
                    topStart = 4.dp,
                    topEnd = 4.dp,
                    bottomEnd = 0.dp,
                    bottomStart = 0.dp
                )
            )
            .clip(
                RoundedCornerShape(
                    topStart = 4.dp,
                    topEnd = 4.dp,
                    bottomEnd = 0.dp,
                    bottomStart = 0.dp
                )
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {}
            )
    ) {
        // weight(1f) gives this row all of the panel's 280 dp height, which the rail and the
        // right-hand content then share.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            // drawBehind comes before padding, so the separator spans the full height of the 46 dp
            // rail at its right edge, while the icons get 12 dp of inset.
            Column(
                modifier = Modifier
                    .width(46.dp)
                    .fillMaxHeight()
                    .background(Color(0xFF18181F))
                    .drawBehind {
                        // Subtle line separator on the right side
                        drawLine(
                            color = Color(0xFF1E1E26),
                            start = Offset(size.width, 0f),
                            end = Offset(size.width, size.height),
                            strokeWidth = 1.dp.toPx()
                        )
                    }
                    .padding(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Mode Icon 0: Back/Exit Plugin Control Panel
                IconButton(
                    onClick = {
                        if (isGraphOpen) {
                            // While the graph is open, this button only closes the graph. Leaving
                            // the panel through onDismiss takes a second press.
                            onGraphToggle(false)
                        } else {
                            // Reached only when the graph is closed; an open keyframes list does
                            // not stop this dismissal.
                            onDismiss()
                        }
                    },
                    modifier = Modifier.size(24.dp)
                ) {
                    ComposableSingletonsPluginControlPanelKt1()
                }

                // Divider 0
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Color(0xFF1E1E26))
                )

                // Computed for the selected parameter only; each row below repeats the same check
                // for its own parameter.
                val isKeyframeActive = hasKeyframeAtPlayhead(selectedLayerId, layers, playheadMs, selParam.id)

                // Keyframe Toggle: Toggle keyframe at playhead for selected parameter
                Column(
                    modifier = Modifier
                        .clickable {
                            // A parameter missing from toggles counts as off, since only an
                            // explicit true matches. Both branches pass the current value. Which
                            // callback fires depends only on the toggle, not on whether a keyframe
                            // sits at the playhead.
                            val isOn = toggles[selParam.id] == true
                            if (!isOn) {
                                onValueChangeOff(selParam.id, selParam.value)
                            } else {
                                onValueChangeOn(selParam.id, selParam.value)
                            }
                        }
                        .padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // graphicsLayer comes first, so the background and border after it are turned
                    // 45 degrees into a diamond. The diamond is filled cyan only while a keyframe
                    // sits at the playhead.
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .graphicsLayer { rotationZ = 45f }
                            .background(if (isKeyframeActive) Color(0xFF00E5FF) else Color.Transparent)
                            .border(1.5.dp, if (isKeyframeActive) Color(0xFF00E5FF) else Color.Gray)
                    )
                }

                // Divider 1.5
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Color(0xFF1E1E26))
                )

                // Mode Icon 1: Graph Slope
                Column(
                    modifier = Modifier
                        .clickable {
                            // Opening the graph first closes the keyframes list, so this button
                            // never leaves both views open. Closing the graph leaves the list flag
                            // untouched.
                            if (!isGraphOpen) {
                                onKeyframesToggle(false)
                            }
                            // isGraphOpen is the value from this composition, so the flip is based
                            // on what was on screen when tapped. It is sent after the keyframes
                            // callback.
                            onGraphToggle(!isGraphOpen)
                        }
                        .padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .border(
                                1.5.dp,
                                if (isGraphOpen) AppSettings.accentColor else Color.Gray,
                                RoundedCornerShape(4.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            val strokeColor = if (isGraphOpen) AppSettings.accentColor else Color.Gray
                            val padding = 2.dp.toPx()
                            // A straight rising diagonal inset by 2 dp; in the 16 dp box it runs
                            // from (2, 14) to (14, 2) in dp.
                            drawLine(
                                color = strokeColor,
                                start = Offset(padding, size.height - padding),
                                end = Offset(size.width - padding, padding),
                                strokeWidth = 1.5.dp.toPx()
                            )
                        }
                    }
                }

                // Divider 1
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Color(0xFF1E1E26))
                )

                // Keyframes Toggle: Open/hide expanded keyframes list
                Column(
                    modifier = Modifier
                        .clickable {
                            // Mirrors the graph button: opening the list first closes the graph,
                            // then the list flag is flipped from its current value.
                            if (!isKeyframeOpen) {
                                onGraphToggle(false)
                            }
                            onKeyframesToggle(!isKeyframeOpen)
                        }
                        .padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .border(
                                1.5.dp,
                                if (isKeyframeOpen) AppSettings.accentColor else Color.Gray,
                                RoundedCornerShape(4.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            val strokeColor = if (isKeyframeOpen) AppSettings.accentColor else Color.Gray
                            val padding = 2.dp.toPx()
                            val p1 = Offset(padding, size.height - padding)
                            val p4 = Offset(size.width - padding, padding)
                            // Cubic bezier ease curve (S-shaped curve)
                            val path = Path().apply {
                                // The curve starts at the bottom-left corner of the inset area.
                                // Its control points sit at 42% and 58% of the width, pinned to
                                // the bottom and top edges, so it leaves and arrives flat.
                                moveTo(p1.x, p1.y)
                                cubicTo(
                                    size.width * 0.42f, p1.y, // control point 1 at the bottom edge
                                    size.width * 0.58f, p4.y, // control point 2 at the top edge
                                    p4.x, p4.y  // end point at top-right
                                )
                            }
                            // A Stroke style draws only the line itself; a filled path would close
                            // the curve into a shape.
                            drawPath(
                                path = path,
                                color = strokeColor,
                                style = Stroke(width = 1.5.dp.toPx())
                            )
                        }
                    }
                }
            }

            // Parameter rows list on the right
            if (!isGraphOpen && !isKeyframeOpen) {
                // Shown only while neither the graph nor the keyframes view is open. weight(1f)
                // takes the width left beside the 46 dp rail.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The header is the first lazy item, so it scrolls away with the rows instead
                    // of staying pinned.
                    item {
                        PluginControlPanelHeader(onReset = onReset)
                    }

                    // Each row repeats the playhead check with its own id. Selection is matched by
                    // id here, even though it is reported back by name.
                    items(params) { param ->
                        val isKeyframeActive = hasKeyframeAtPlayhead(selectedLayerId, layers, playheadMs, param.id)

                        // onSaveToHistory runs after onSelectParam on every select tap, including
                        // a tap on the row that is already selected.
                        PluginParamRow(
                            param = param,
                            isSelected = param.id == selParam.id,
                            isKeyframeActive = isKeyframeActive,
                            onSelect = {
                                onSelectParam(param.name)
                                onSaveToHistory()
                            },
                            onValueChange = { v -> onValueChange(param.id, v) },
                            onToggle = { onToggleKeyframe(param.id) }
                        )
                    }
                }
            } else if (isGraphOpen) {
                // With no selected layer, an unknown layer id or no keyframes for the parameter,
                // the graph receives an empty list.
                val selLayer = layers.find { it.id == selectedLayerId }
                val paramKeyframes = selLayer?.keyframes?.get(selParam.id) ?: emptyList()

                // The graph works only on the selected parameter. Curve changes are forwarded with
                // its id in front, and onSaveToHistory is handed over as onDragStart. Times
                // reported through onTimeChange are dropped, so the playhead is not moved from
                // here.
                Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    // Render the TimelineGraphCard in fillMaxSize
                    TimelineGraphCard(
                        currentTimeMs = playheadMs,
                        totalDurationMs = durationMs,
                        activeProperty = selParam.name,
                        activePropKey = selParam.id,
                        keyframes = paramKeyframes,
                        zoomLevel = zoomLevel,
                        scrollState = scrollState,
                        startPaddingDp = 16.dp,
                        endPaddingDp = 16.dp,
                        onClose = { onGraphToggle(false) },
                        onTimeChange = {},
                        onKeyframeCurveChanged = { keyframeIndex, cp1x, cp1y, cp2x, cp2y ->
                            onGraphPoint(selParam.id, keyframeIndex, cp1x, cp1y, cp2x, cp2y)
                        },
                        onDragStart = onSaveToHistory,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }
}

/** The list's heading, with Reset putting every parameter back to its default. */
@Composable
private fun PluginControlPanelHeader(onReset: () -> Unit) {
    // The weight on the title pushes the Reset control to the right end of the header.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("PLUGIN PARAMETERS", color = Color.Gray, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // clip comes before clickable so the press feedback stays inside the rounded corners. The
        // padding comes after clickable, so the tap area includes the space around the icon and
        // label.
        Row(
            modifier = Modifier.clip(RoundedCornerShape(4.dp)).clickable(onClick = onReset).padding(horizontal = 6.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.RotateLeft, contentDescription = null, modifier = Modifier.size(12.dp), tint = AppSettings.accentColor)
            Spacer(Modifier.width(4.dp))
            Text("Reset", color = AppSettings.accentColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * One parameter: its name, a drag wheel over its range, its value, and a keyframe diamond (filled
 * while a keyframe sits at the playhead) whose tap is [onToggle]. A tap on the row selects it.
 */
@Composable
private fun PluginParamRow(
    param: PluginParam,
    isSelected: Boolean,
    isKeyframeActive: Boolean,
    onSelect: () -> Unit,
    onValueChange: (Float) -> Unit,
    onToggle: () -> Unit
) {
    // Only the selected row gets a background, the accent colour at 15% opacity; the other rows
    // stay transparent.
    val bg = if (isSelected) AppSettings.accentColor.copy(alpha = 0.15f) else Color.Transparent
    Row(
        modifier = Modifier.fillMaxWidth().height(32.dp).background(bg, RoundedCornerShape(4.dp)).clickable(onClick = onSelect).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Names are cut to 88 dp on one line with an ellipsis, so the wheel starts at the same
        // place in every row.
        Text(text = param.name, modifier = Modifier.width(88.dp).padding(end = 6.dp), color = if (isSelected) Color.White else Color.Gray, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The wheel hands a change by; the value stays within the parameter's range.
        ParameterDragWheel(
            value = param.value,
            propName = param.id,
            onValueChange = { delta -> onValueChange((param.value + delta).coerceIn(param.minVal, param.maxVal)) },
            showCurve = false,
            selected = isSelected,
            valueRange = param.minVal..param.maxVal,
            modifier = Modifier.weight(1f).padding(horizontal = 4.dp)
        )
        // Only the x unit keeps two decimals, so 1.0 shows as 1.00x. Every other value is
        // truncated toward zero by toInt, so 49.7 shows as 49% and -12.6 as -12°.
        val displayValue = if (param.unit == "x") String.format("%.2fx", param.value) else "${param.value.toInt()}${param.unit}"
        // The fixed 54 dp width keeps the diamond in the same column on every row, whatever the
        // length of the value text.
        Text(text = displayValue, modifier = Modifier.width(54.dp), color = if (isSelected) Color(0xFF00E5FF) else Color(0xFF1976D2), fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // The 20 dp box gives the 9 dp diamond a larger tap target. Its tap goes to onToggle,
        // apart from the row's own select click.
        Box(modifier = Modifier.size(20.dp).clickable(onClick = onToggle), contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier
                    .size(9.dp)
                    .graphicsLayer { rotationZ = 45f }
                    .background(if (isKeyframeActive) Color(0xFF00E5FF) else Color.Transparent)
                    .border(1.dp, if (isKeyframeActive) Color(0xFF00E5FF) else Color.Gray)
            )
        }
    }
}
