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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings
import com.galbelia.app.ui.editor.components.FlowCurvePanel
import com.galbelia.app.ui.editor.components.timeline.TimelineGraphCard
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * Shows the transform editor: a fixed-height panel with a left icon rail and, to its right,
 * exactly one of three views. The views are the property list, the speed graph or the flow-curve
 * editor, chosen by speedGraphEnabled and flowCurveEnabled. The panel holds no state of its own.
 * Every value, keyframed flag and mode flag comes from the caller, and every edit goes back out
 * through the callbacks. activeProperty is a display label such as "Scale", and each view maps it
 * to a property key such as "scale" before using it.
 */
@Composable
fun TransformControlPanel(
    anchorX: Float,
    anchorY: Float,
    posX: Float,
    posY: Float,
    scale: Float,
    rotationAngle: Float,
    opacityVal: Float,
    speed: Float,
    anchorXKeyframed: Boolean,
    anchorYKeyframed: Boolean,
    posXKeyframed: Boolean,
    posYKeyframed: Boolean,
    scaleKeyframed: Boolean,
    rotationKeyframed: Boolean,
    opacityKeyframed: Boolean,
    speedKeyframed: Boolean,
    activeProperty: String,
    speedGraphEnabled: Boolean,
    flowCurveEnabled: Boolean = false,
    layers: List<TimelineLayer>,
    selectedLayerId: String?,
    playheadMs: Long,
    totalDurationMs: Long,
    zoomLevelDp: Float,
    timelineScrollState: ScrollState,
    onDismiss: () -> Unit,
    onPropertySelected: ((String) -> Unit)? = null,
    onToggleSpeedGraphCurve: (Boolean) -> Unit,
    onToggleFlowCurve: (Boolean) -> Unit = {},
    onActivePropertyChange: (String) -> Unit,
    onToggleKeyframing: (String, Float) -> Unit,
    onToggleKeyframeAtPlayhead: (String, Float) -> Unit,
    onPropertyChange: (String, Float) -> Unit,
    onResetAll: () -> Unit,
    onResetProperty: (String) -> Unit,
    onTimeChange: (Long) -> Unit,
    onKeyframeCurveChanged: (String, Int, Float, Float, Float, Float) -> Unit,
    onSaveToHistory: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Check if current property has keyframe at playhead
    val hasKeyframeAtCurrent = hasKeyframeAtPlayhead(selectedLayerId, layers, playheadMs, getActivePropertyName(activeProperty))

    // The clickable with no indication and an empty onClick takes taps inside the panel, so they
    // don't fall through to whatever lies beneath it. Because clip comes after background and
    // border, it only clips the children. That is why the same top-rounded shape is given to all
    // three modifiers.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(280.dp)
            .background(Color(0xFF131318), RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp, bottomStart = 0.dp, bottomEnd = 0.dp))
            .border(1.dp, Color(0xFF1E1E26), RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp, bottomStart = 0.dp, bottomEnd = 0.dp))
            .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp, bottomStart = 0.dp, bottomEnd = 0.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {}
            ),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // weight(1f) gives this row all of the column's 280dp height, since it is the column's
        // only child.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Left Sidebar icons
            Column(
                modifier = Modifier
                    .width(46.dp)
                    .fillMaxHeight()
                    .background(Color(0xFF18181F))
                    .drawBehind { drawLine(color = Color(0xFF1E1E26), start = Offset(size.width, 0f), end = Offset(size.width, size.height), strokeWidth = 1.dp.toPx()) }
                    .padding(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Back / return to main Editor view
                IconButton(
                    onClick = { 
                        if (speedGraphEnabled) {
                            // While the speed graph is open, Back only closes the graph and
                            // returns to the property list. In every other state, including when
                            // only the flow curve is open, Back dismisses the whole panel.
                            onToggleSpeedGraphCurve(false)
                        } else {
                            onDismiss()
                        }
                    },
                    modifier = Modifier.size(24.dp)
                ) {
                    // The 20dp icon sits inside a 24dp button so the rail stays narrow within its
                    // 46dp width.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White, modifier = Modifier.size(20.dp))
                }

                // A 1dp divider between rail icons, the same as the ones that follow.
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF1E1E26)))

                // 2. Keyframe Diamond Icon
                Column(
                    modifier = Modifier
                        .semantics { contentDescription = "Keyframe" }
                        .clickable {
                            // The label is turned into a key here. An unknown label falls back to
                            // "posX", so the button still acts on a real property. Worked example:
                            // with "Scale" active and scaleKeyframed false,
                            // onToggleKeyframing("scale", scale) is called and nothing else runs.
                            // With scaleKeyframed true, onToggleKeyframeAtPlayhead("scale", scale)
                            // is called instead.
                            val propertyName = getActivePropertyName(activeProperty)
                            // A property whose keyframed flag is set is not passed to
                            // onToggleKeyframing. It yields false and falls through to the
                            // playhead toggle below.
                            val added = when (propertyName) {
                                "anchorX" -> if (!anchorXKeyframed) { onToggleKeyframing("anchorX", anchorX); true } else false
                                "anchorY" -> if (!anchorYKeyframed) { onToggleKeyframing("anchorY", anchorY); true } else false
                                "posX" -> if (!posXKeyframed) { onToggleKeyframing("posX", posX); true } else false
                                "posY" -> if (!posYKeyframed) { onToggleKeyframing("posY", posY); true } else false
                                "scale" -> if (!scaleKeyframed) { onToggleKeyframing("scale", scale); true } else false
                                "rotationAngle" -> if (!rotationKeyframed) { onToggleKeyframing("rotationAngle", rotationAngle); true } else false
                                "opacityVal" -> if (!opacityKeyframed) { onToggleKeyframing("opacityVal", opacityVal); true } else false
                                "speed" -> if (!speedKeyframed) { onToggleKeyframing("speed", speed); true } else false
                                else -> false
                            }
                            // This path is reached when the active property is keyframed. It toggles
                            // a single keyframe at the playhead instead of switching keyframing
                            // for the whole property.
                            if (!added) {
                                // getActivePropertyName only returns the eight keys listed here,
                                // so the else branch just makes the String when exhaustive.
                                val value = when (propertyName) {
                                    "anchorX" -> anchorX
                                    "anchorY" -> anchorY
                                    "posX" -> posX
                                    "posY" -> posY
                                    "scale" -> scale
                                    "rotationAngle" -> rotationAngle
                                    "opacityVal" -> opacityVal
                                    "speed" -> speed
                                    else -> 0f
                                }
                                // The current on-screen value is passed along so a keyframe
                                // created at the playhead can take the property's present value.
                                onToggleKeyframeAtPlayhead(propertyName, value)
                            }
                        }
                        .padding(4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A 16dp square turned 45° into a diamond. graphicsLayer comes first, so the
                    // background and border drawn after it are rotated too. The diamond is filled
                    // cyan when the active property has a keyframe at the playhead, and is
                    // otherwise a gray outline.
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .graphicsLayer { rotationZ = 45f }
                            .background(if (hasKeyframeAtCurrent) Color(0xFF00E5FF) else Color.Transparent)
                            .border(1.5.dp, if (hasKeyframeAtCurrent) Color(0xFF00E5FF) else Color.Gray)
                    )
                }

                // Divider between the keyframe button and the speed-graph button.
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF1E1E26)))

                // 3. Curve / Graph Button
                Column(
                    modifier = Modifier
                        .semantics { contentDescription = "Speed graph" }
                        .clickable {
                            // The flow curve is turned off only when the speed graph is about to
                            // open, and before that happens. This keeps this button from leaving
                            // both graph views on at once. Closing the graph leaves the flow flag
                            // untouched.
                            if (!speedGraphEnabled) {
                                onToggleFlowCurve(false)
                            }
                            // This toggles based on the flag from this composition, so it flips
                            // the graph's current state.
                            onToggleSpeedGraphCurve(!speedGraphEnabled)
                        }
                        .padding(4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The border colour follows speedGraphEnabled, so the icon shows whether the
                    // graph is open.
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .border(1.5.dp, if (speedGraphEnabled) AppSettings.accentColor else Color.Gray, RoundedCornerShape(4.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // Draws a straight diagonal from bottom-left to top-right, inset 2dp from
                        // each edge. It pictures a linear ramp, in contrast to the S-curve on the
                        // next button.
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            // The line takes the same colour as the border, so the whole icon
                            // shows the on/off state.
                            val curveColor = if (speedGraphEnabled) AppSettings.accentColor else Color.Gray
                            // Diagonal line inside Speed icon
                            drawLine(
                                color = curveColor,
                                start = Offset(2.dp.toPx(), size.height - 2.dp.toPx()),
                                end = Offset(size.width - 2.dp.toPx(), 2.dp.toPx()),
                                strokeWidth = 1.5.dp.toPx()
                            )
                        }
                    }
                }

                // Divider between the speed-graph and flow-curve buttons.
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF1E1E26)))

                // 4. Bezier S Curve / Flow Curve Button
                Column(
                    modifier = Modifier
                        .semantics { contentDescription = "Flow curve" }
                        .clickable {
                            // This mirrors the speed-graph button: opening the flow curve first
                            // closes the speed graph, so at most one graph view is on after either
                            // button is pressed.
                            if (!flowCurveEnabled) {
                                onToggleSpeedGraphCurve(false)
                            }
                            // This negates the flag read in this composition, so a second tap
                            // closes the editor again.
                            onToggleFlowCurve(!flowCurveEnabled)
                        }
                        .padding(4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The border colour follows flowCurveEnabled, the same way as the speed-graph
                    // icon.
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .border(1.5.dp, if (flowCurveEnabled) AppSettings.accentColor else Color.Gray, RoundedCornerShape(4.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // Draws a cubic S-curve with its two control points shown as dots.
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            // One colour is used for the curve and both dots so the icon reads as
                            // one state.
                            val curveColor = if (flowCurveEnabled) AppSettings.accentColor else Color.Gray
                            // Canvas y grows downward, so the curve starts at the bottom-left
                            // inset and ends at the top-right inset, the same ends as the speed
                            // icon's diagonal.
                            val cPath = Path().apply {
                                moveTo(2.dp.toPx(), size.height - 2.dp.toPx())
                                // The control points sit at 42% width on the bottom inset and 58%
                                // width on the top inset. These fractions match the 0.42/0.58
                                // default control points used further down when a keyframe has no
                                // curve.
                                cubicTo(
                                    size.width * 0.42f, size.height - 2.dp.toPx(),
                                    size.width * 0.58f, 2.dp.toPx(),
                                    size.width - 2.dp.toPx(), 2.dp.toPx()
                                )
                            }
                            // Stroke is needed here because drawPath fills the path by default.
                            drawPath(
                                path = cPath,
                                color = curveColor,
                                style = Stroke(width = 1.5.dp.toPx())
                            )
                            // Dot on the first control point, at the same position as the first
                            // cubicTo control point.
                            drawCircle(curveColor, radius = 1.5.dp.toPx(), center = Offset(size.width * 0.42f, size.height - 2.dp.toPx()))
                            // Dot on the second control point, at the same position as the second
                            // cubicTo control point.
                            drawCircle(curveColor, radius = 1.5.dp.toPx(), center = Offset(size.width * 0.58f, 2.dp.toPx()))
                        }
                    }
                }
            }

            // LEFT PART: List of 8 properties
            if (!speedGraphEnabled && !flowCurveEnabled) {
                // The property list is shown only when neither graph view is on. In that case it
                // takes all the width left of the rail. Otherwise the chosen graph takes that same
                // weight.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The header is the list's first item, so it scrolls away with the properties.
                    item {
                        TransformPanelHeader(onResetAll = onResetAll)
                    }

                    // Each triple holds the display label, the current value and the property key.
                    // The labels are the same strings that activeProperty carries and that the
                    // label-to-key whens match on. The list is rebuilt whenever this content
                    // recomposes, so the values are always the current ones.
                    val propertyActions: List<Triple<String, Float, String>> = listOf(
                        Triple("Anchor X", anchorX, "anchorX"),
                        Triple("Anchor Y", anchorY, "anchorY"),
                        Triple("Position X", posX, "posX"),
                        Triple("Position Y", posY, "posY"),
                        Triple("Scale", scale, "scale"),
                        Triple("Rotation", rotationAngle, "rotationAngle"),
                        Triple("Opacity", opacityVal, "opacityVal"),
                        Triple("Speed", speed, "speed")
                    )

                    // This emits one item per property, eight in total. Each item gets the whole
                    // list along with its index, and the result of TransformControlItem is invoked
                    // with the lazy item scope and that index.
                    items(propertyActions.size) { index ->
                        TransformControlItem(
                            itemsList = propertyActions,
                            activeProperty = activeProperty,
                            onActivePropertyChange = onActivePropertyChange,
                            anchorX = anchorX,
                            anchorY = anchorY,
                            posX = posX,
                            posY = posY,
                            scale = scale,
                            rotationAngle = rotationAngle,
                            opacityVal = opacityVal,
                            speedVal = speed,
                            onPropertyChange = onPropertyChange,
                            onSaveToHistory = onSaveToHistory,
                            onResetProperty = onResetProperty,
                            selectedLayerId = selectedLayerId,
                            layers = layers
                        )(this, index)
                    }
                }
            }

            // RIGHT PART (TimelineGraphCard)
            if (speedGraphEnabled) {
                // The layer is null when nothing is selected or when the selected id is not found
                // in layers.
                val selectedLayer = if (selectedLayerId != null) {
                    layers.find { it.id == selectedLayerId }
                } else null
                // Unlike getActivePropertyName, an unknown label maps to "" here. The lookup below
                // then finds no keyframes and the graph gets an empty list.
                val propertyKey = when (activeProperty) {
                    "Anchor X" -> "anchorX"
                    "Anchor Y" -> "anchorY"
                    "Position X" -> "posX"
                    "Position Y" -> "posY"
                    "Scale" -> "scale"
                    "Rotation" -> "rotationAngle"
                    "Opacity" -> "opacityVal"
                    "Speed" -> "speed"
                    else -> ""
                }
                // This is the value the graph shows for a property with no keyframes: 100 for
                // scale and opacity, 1 for speed and 0 for the rest.
                val defaultValue = when (propertyKey) {
                    "scale", "opacityVal" -> 100f
                    "speed" -> 1f
                    else -> 0f
                }
                // A missing layer, missing keyframe map or missing entry for the key all collapse
                // to an empty list.
                val activeKeyframes = selectedLayer?.keyframes?.get(propertyKey) ?: emptyList()

                // The graph reports curve edits without a property. The adapter below adds
                // propertyKey to each one. onDragStart saves history when a drag begins, so an
                // undo returns to the curve as it was before the whole drag.
                TimelineGraphCard(
                    currentTimeMs = playheadMs,
                    totalDurationMs = totalDurationMs,
                    activeProperty = activeProperty,
                    activePropKey = propertyKey,
                    keyframes = activeKeyframes,
                    zoomLevel = zoomLevelDp.dp,
                    scrollState = timelineScrollState,
                    startPaddingDp = 16.dp,
                    endPaddingDp = 16.dp,
                    onClose = { 
                        onToggleSpeedGraphCurve(false) 
                    },
                    onTimeChange = onTimeChange,
                    onKeyframeCurveChanged = { index, cp1x, cp1y, cp2x, cp2y ->
                        onKeyframeCurveChanged(propertyKey, index, cp1x, cp1y, cp2x, cp2y)
                    },
                    onDragStart = onSaveToHistory,
                    defaultValue = defaultValue,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            } else if (flowCurveEnabled) {
                // This is the same layer lookup as in the speed-graph branch, repeated because
                // each branch has its own scope.
                val selectedLayer = if (selectedLayerId != null) {
                    layers.find { it.id == selectedLayerId }
                } else null
                // The same label-to-key mapping as the speed-graph branch, where an unknown label
                // gives "".
                val propertyKey = when (activeProperty) {
                    "Anchor X" -> "anchorX"
                    "Anchor Y" -> "anchorY"
                    "Position X" -> "posX"
                    "Position Y" -> "posY"
                    "Scale" -> "scale"
                    "Rotation" -> "rotationAngle"
                    "Opacity" -> "opacityVal"
                    "Speed" -> "speed"
                    else -> ""
                }
                
                // This is empty under the same conditions as in the speed-graph branch.
                val activeKeyframes = selectedLayer?.keyframes?.get(propertyKey) ?: emptyList()
                // Picks the last keyframe at or before the playhead. When none is that early,
                // indexOfLast gives -1, which is coerced to 0, the first keyframe. Example: with
                // times 0, 1000 and 2000 and the playhead at 1500, the index is 1. With times 500
                // and 1000 and the playhead at 200, the index is 0. An empty list also gives 0.
                val kfIndex = activeKeyframes.indexOfLast { it.timeMs <= playheadMs }.coerceAtLeast(0)
                // getOrNull returns null for an empty list, which sends all four control points to
                // their defaults.
                val selectedKf = activeKeyframes.getOrNull(kfIndex)

                // The defaults (0.42, 0) and (0.58, 1) apply when there is no keyframe or when its
                // control value is null.
                val c1x = selectedKf?.cp1x ?: 0.42f
                val c1y = selectedKf?.cp1y ?: 0f
                val c2x = selectedKf?.cp2x ?: 0.58f
                val c2y = selectedKf?.cp2y ?: 1f

                // The editor starts from the chosen keyframe's curve, or from the defaults when
                // there is none.
                FlowCurvePanel(
                    propertyName = activeProperty,
                    cp1x = c1x,
                    cp1y = c1y,
                    cp2x = c2x,
                    cp2y = c2y,
                    onApplyCurve = { nc1x, nc1y, nc2x, nc2y ->
                        if (activeKeyframes.isNotEmpty()) {
                            // History is saved before the curve changes, so undo restores the
                            // previous curve. When there are no keyframes, Apply does nothing.
                            onSaveToHistory()
                            // kfIndex is the index captured in this composition, so the curve goes
                            // onto the keyframe the editor was opened on.
                            onKeyframeCurveChanged(propertyKey, kfIndex, nc1x, nc1y, nc2x, nc2y)
                        }
                    },
                    onClose = {
                        onToggleFlowCurve(false)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            }
        }
    }
}

/**
 * Maps a display label to its property key for the keyframe button. Any label outside the eight
 * known ones returns "posX", never an empty key.
 */
private fun getActivePropertyName(activeProperty: String): String {
    return when (activeProperty) {
        "Anchor X" -> "anchorX"
        "Anchor Y" -> "anchorY"
        "Position X" -> "posX"
        "Position Y" -> "posY"
        "Scale" -> "scale"
        "Rotation" -> "rotationAngle"
        "Opacity" -> "opacityVal"
        "Speed" -> "speed"
        else -> "posX"
    }
}

/** The list's title row: the panel's name and Reset All, which returns every property to its default. */
@Composable
private fun TransformPanelHeader(onResetAll: () -> Unit) {
    // The title sits at the start and Reset All at the end of a 24dp row.
    Row(
        modifier = Modifier.fillMaxWidth().height(24.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Transform", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // clickable comes before padding, so the padding is part of the touch target and makes the
        // small 10sp label easier to hit.
        Text(
            text = "Reset All",
            color = AppSettings.accentColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable { onResetAll() }.padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
}
