/*
 * Shows a timeline layer's effect controls in two composable forms. The first is a fixed-height
 * bottom panel that works through callbacks and state held by the caller. The second is a
 * full-height FX pane that rebuilds the layer's effect list and sends each whole new list back
 * through onUpdateEffects. Both build their parameter rows with getParametersForEffect, which
 * switches on the lowercased effect name to choose labels, keys, defaults and ranges, then adds
 * keyframe, expression and control-value link state read from the layer. The bottom panel keeps
 * only the details-dialog index and the menu flag locally; its graph and flow-curve toggles close
 * one editor before opening the other. The extension members near the end derive a layer's kind
 * and its effect items from its id, effect names, disabled flags and slot-prefixed parameter map.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import com.galbelia.app.data.AppSettings
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.FlowCurvePanel
import com.galbelia.app.ui.editor.components.timeline.CvAnimationPoint
import com.galbelia.app.ui.editor.components.timeline.CvLayout
import com.galbelia.app.ui.editor.components.timeline.CvWaveform
import com.galbelia.app.ui.editor.components.timeline.EffectItem
import com.galbelia.app.ui.editor.components.timeline.ParameterMovement
import com.galbelia.app.ui.editor.components.timeline.TimelineGraphCard
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.components.timeline.TimelineLayerType
import com.galbelia.app.ui.editor.components.timeline.formatTime
import com.galbelia.app.ui.editor.model.FxParameterItem

// Bottom panel for a layer's effects: a sidebar of tools, the effect list or the
// keyframe graph / flow-curve editor of the active parameter, and an effect details dialog.
@Composable
fun EffectControlsPanel(
    layerId: String?,
    layers: List<TimelineLayer>,
    expandedEffectIndex: Int,
    onExpandedEffectIndexChange: (Int) -> Unit,
    activeEffectProperty: String,
    onActiveEffectPropertyChange: (String) -> Unit,
    layerEffectParams: Map<String, Float>,
    layerDisabledEffects: Map<String, Boolean>,
    showGraph: Boolean = false,
    showFlowCurve: Boolean = false,
    playheadMs: Long = 0L,
    timelineDurationMs: Long = 10_000L,
    timelineZoom: Dp = 1.dp,
    scrollState: ScrollState? = null,
    onDismiss: () -> Unit,
    onOpenEffectsLibrary: () -> Unit,
    onRemoveEffect: (Int) -> Unit,
    onToggleEffectDisable: (Int, Boolean) -> Unit,
    onEffectParamChange: (String, Float) -> Unit,
    onSaveToHistory: () -> Unit,
    onShowGraphChange: (Boolean) -> Unit = {},
    onShowFlowCurveChange: (Boolean) -> Unit = {},
    onToggleKeyframe: (propName: String, value: Float) -> Unit = { _, _ -> },
    onUpdateOrAddKeyframe: (propName: String, value: Float) -> Unit = { _, _ -> },
    onTimelineSeek: (Long) -> Unit = {},
    onKeyframeChanged: (String, Int, Float, Float, Float, Float) -> Unit = { _, _, _, _, _, _ -> },
    onMoveEffect: (fromIndex: Int, toIndex: Int) -> Unit = { _, _ -> },
    onCopyEffect: (index: Int) -> Unit = {},
    onCutEffect: (index: Int) -> Unit = {},
    onDuplicateEffect: (index: Int) -> Unit = {},
    onPasteEffect: (index: Int) -> Unit = {},
    onPasteEffectSettings: (index: Int) -> Unit = {},
    onClearAllEffects: () -> Unit = {},
    copiedEffectName: String? = null,
    hasCopiedEffect: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Read from the app settings during composition. It colours the open graph and flow-curve
    // toggles, the empty-state button border, and the dialog icon and heading.
    val accentPrimary = AppSettings.accentColor
    // Resolves the caller's layer id against the list. A null id, or an id with no match, gives
    // null. Every later use handles that case: no parameters, no keyframe mark, empty keyframe
    // lists for the editors, and the placeholder in place of the effect list.
    val layer = layerId?.let { id -> layers.find { it.id == id } }
    // Index of the effect whose details dialog is open, or null when it is closed. Only this panel
    // holds it: list rows set it through setDetailsDialogEffectIndex, and the dialog's dismiss and
    // close button clear it. Being remembered state, it survives recomposition but not leaving the
    // composition.
    var detailsDialogEffectIndex by remember { mutableStateOf<Int?>(null) }

    // The range check covers a negative index, used when no effect is expanded, and an index left
    // over after effects were removed. Example: with three effects and expandedEffectIndex 3, the
    // list is empty instead of layer.effects[3] throwing.
    val params = if (layer == null || expandedEffectIndex < 0 || expandedEffectIndex >= layer.effects.size) {
        emptyList()
    } else {
        val eff = layer.effects[expandedEffectIndex]
        // The effect name picks the parameter set. The index picks the layer slot whose keyframes
        // and stored values fill each row.
        getParametersForEffect(layer, playheadMs, layerEffectParams, eff, expandedEffectIndex)
    }

    // The caller may hold either a parameter key or its display label, so both are matched. When
    // nothing matches, the first parameter of the expanded effect becomes active. The keyframe
    // diamond and the editors therefore have a target whenever the effect has any parameters.
    val activeParam = params.find { it.propName == activeEffectProperty || it.label == activeEffectProperty } ?: params.firstOrNull()
    // These fallbacks apply when no effect is expanded or the effect has no parameters: an empty
    // key, the label "Effect Parameter", and 0f for value and default. The sidebar tools and
    // editors then run with exactly these values.
    val activeParamPropName = activeParam?.propName ?: ""
    val activeParamLabel = activeParam?.label ?: "Effect Parameter"
    val activeParamValue = activeParam?.value ?: 0f
    val activeParamDefault = activeParam?.defaultValue ?: 0f

    // Remembered so the panel-wide clickable keeps one interaction source across recompositions.
    // It is paired with no indication, so taps on the panel show no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    // The fixed 280dp height is filled by the weighted row below. The trailing clickable does
    // nothing itself, but it makes the panel a hit target, so taps on empty areas stop here
    // instead of reaching whatever lies beneath. Clip follows background and border, so children
    // are clipped to the rounded top corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(280.dp)
            .background(Color(0xFF131318), RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
            .border(1.dp, Color(0xFF1E1E26), RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
            .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) {},
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // One colour shared by the sidebar's trailing edge line and the horizontal dividers
        // between its tools.
        val borderColor = Color(0xFF1E1E26)
        // Weight 1 lets this row take the whole 280dp. It lays out the 46dp sidebar first, then
        // the editor, effect list or placeholder beside it.
        Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // Left Sidebar: Vertical Icon Buttons
            Column(
                modifier = Modifier
                    .width(46.dp)
                    .fillMaxHeight()
                    .background(Color(0xFF18181F))
                    .drawBehind {
                        // drawBehind comes before padding in the chain, so size here is the
                        // sidebar's full width and height. The line therefore runs down the right
                        // edge from top to bottom.
                        drawLine(
                            color = borderColor,
                            start = Offset(size.width, 0f),
                            end = Offset(size.width, size.height),
                            strokeWidth = 1.dp.toPx()
                        )
                    }
                    .padding(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 1. Close button: collapses an open editor first, otherwise dismisses the panel
                IconButton(
                    onClick = {
                        if (showGraph) onShowGraphChange(false)
                        else if (showFlowCurve) onShowFlowCurveChange(false)
                        else onDismiss()
                    },
                    modifier = Modifier.size(24.dp),
                    content = {
                        Icon(
                            imageVector = Icons.Default.KeyboardArrowDown,
                            contentDescription = "Close Panel",
                            modifier = Modifier.fillMaxSize(), // Fill the 24dp button
                            tint = Color.Gray
                        )
                    }
                )
                // Divider between the close button and the keyframe diamond. The column's 12dp
                // spacing applies on both sides of it.
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(borderColor))
                // 2. Add/Remove Keyframe Diamond
                val hasKf = hasKeyframeAtPlayhead(layer, playheadMs, activeParamPropName)
                // The diamond acts on the active parameter resolved above, using its current
                // value. Its fill reflects hasKf, which is looked up for that same key at the
                // playhead.
                Column(
                    modifier = Modifier.clickable {
                        // History is recorded before the toggle, so the saved entry holds the
                        // state from before the keyframe was added or removed.
                        onSaveToHistory()
                        onToggleKeyframe(activeParamPropName, activeParamValue)
                    }.padding(4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A 16dp square turned 45 degrees by graphicsLayer. The rotation affects only
                    // drawing, not layout, so the corners reach past the 16dp box into the 4dp
                    // padding. With a keyframe at the playhead it is filled and outlined in one
                    // colour; otherwise it is hollow with a gray outline.
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .graphicsLayer { rotationZ = 45f }
                            .background(if (hasKf) Color(0xFF00E5FF) else Color.Transparent)
                            .border(1.5.dp, if (hasKf) Color(0xFF00E5FF) else Color.Gray)
                    )
                }
                // Divider before the graph toggle, matching the one above the diamond.
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(borderColor))
                // 3. Timeline Graph Toggle
                Column(
                    modifier = Modifier.clickable { 
                        // Opening the graph first closes the flow-curve editor; closing the graph
                        // leaves the flow-curve flag alone. Example: with the flow curve open and
                        // the graph closed, one tap sends false to the flow-curve callback and
                        // then true to the graph callback, in that order.
                        if (!showGraph) {
                            onShowFlowCurveChange(false)
                        }
                        onShowGraphChange(!showGraph) 
                    }.padding(4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The outline and the line inside both use the accent colour while the graph
                    // is open, and gray otherwise.
                    Box(
                        modifier = Modifier.size(16.dp).border(1.5.dp, if (showGraph) accentPrimary else Color.Gray, RoundedCornerShape(4.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            // A straight diagonal from bottom-left to top-right, each end inset
                            // 2dp from the box edges.
                            drawLine(
                                color = if (showGraph) accentPrimary else Color.Gray,
                                start = Offset(2.dp.toPx(), size.height - 2.dp.toPx()),
                                end = Offset(size.width - 2.dp.toPx(), 2.dp.toPx()),
                                strokeWidth = 1.5.dp.toPx()
                            )
                        }
                    }
                }
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(borderColor))
                // 4. Flow/Curves Toggle
                Column(
                    modifier = Modifier.clickable { 
                        // Mirrors the graph toggle: opening the flow curve first closes the graph,
                        // and closing it changes nothing else.
                        if (!showFlowCurve) {
                            onShowGraphChange(false)
                        }
                        onShowFlowCurveChange(!showFlowCurve) 
                    }.padding(4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier.size(16.dp).border(1.5.dp, if (showFlowCurve) accentPrimary else Color.Gray, RoundedCornerShape(4.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            val stroke = Stroke(width = 1.5.dp.toPx())
                            // A cubic from bottom-left to top-right with control points at 42% and
                            // 58% of the width, on the bottom and top edges. Measuring y upward,
                            // these are (0.42, 0) and (0.58, 1), the same points the flow-curve
                            // editor falls back to below when there is no keyframe.
                            val path = Path().apply {
                                moveTo(2.dp.toPx(), size.height - 2.dp.toPx())
                                cubicTo(
                                    size.width * 0.42f, size.height - 2.dp.toPx(),
                                    size.width * 0.58f, 2.dp.toPx(),
                                    size.width - 2.dp.toPx(), 2.dp.toPx()
                                )
                            }
                            drawPath(path = path, color = if (showFlowCurve) accentPrimary else Color.Gray, style = stroke)
                            // The two dots mark the icon curve's two control points, at the same
                            // positions used in cubicTo.
                            drawCircle(color = if (showFlowCurve) accentPrimary else Color.Gray, radius = 1.5.dp.toPx(), center = Offset(size.width * 0.42f, size.height - 2.dp.toPx()))
                            drawCircle(color = if (showFlowCurve) accentPrimary else Color.Gray, radius = 1.5.dp.toPx(), center = Offset(size.width * 0.58f, 2.dp.toPx()))
                        }
                    }
                }
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(borderColor))
                // Takes the leftover height so the menu button sits at the bottom of the sidebar.
                Spacer(modifier = Modifier.weight(1f))
                // Menu visibility is local to the panel. The button sets it; the popup's dismiss
                // request and the menu content's setter clear it.
                var showPanelMenu by remember { mutableStateOf(false) }
                // Bottom Actions
                Box(modifier = Modifier.padding(bottom = 6.dp), contentAlignment = Alignment.TopStart) {
                    IconButton(
                        onClick = { showPanelMenu = true },
                        modifier = Modifier.size(24.dp),
                        content = {
                            Icon(
                                imageVector = Icons.Default.MoreVert,
                                contentDescription = "Panel Menu",
                                modifier = Modifier.fillMaxSize(), // Fill the 24dp button
                                tint = Color.Gray
                            )
                        }
                    )
                    val density = LocalDensity.current
                    // Popup offsets are in whole pixels, so the 34dp shift is converted with the
                    // current density. Example: at density 2.0 it becomes 68px.
                    val offsetXPx = with(density) { 34.dp.roundToPx() }
                    
                    if (showPanelMenu) {
                        // Aligned to the bottom-start of the box holding the button, then moved
                        // right by that offset. A dismiss request, such as a tap outside, only
                        // hides the menu.
                        Popup(
                            alignment = Alignment.BottomStart,
                            offset = IntOffset(offsetXPx, 0),
                            onDismissRequest = { showPanelMenu = false }
                        ) {
                            Surface(
                                modifier = Modifier.width(180.dp).border(1.dp, Color(0xFF2E2E38), RoundedCornerShape(8.dp)),
                                shape = RoundedCornerShape(8.dp),
                                color = Color(0xFF1E1E26),
                                shadowElevation = 8.dp
                            ) {
                                // The menu receives the layer, the expanded index and the
                                // clipboard state along with the callbacks. It also gets the
                                // visibility setter so it can close itself after an action.
                                EffectControlsPanelMenuContent(
                                    hasCopiedEffect = hasCopiedEffect,
                                    activeLayer = layer,
                                    onPasteEffect = onPasteEffect,
                                    expandedEffectIndex = expandedEffectIndex,
                                    copiedEffectName = copiedEffectName,
                                    onPasteEffectSettings = onPasteEffectSettings,
                                    onOpenEffectsLibrary = onOpenEffectsLibrary,
                                    onClearAllEffects = onClearAllEffects,
                                    setShowPanelMenu = { showPanelMenu = it }
                                )
                            }
                        }
                    }
                }
            }
            // Main content area
            if (showGraph || showFlowCurve) {
                // If both flags are set, the graph is shown, because this branch is checked first.
                if (showGraph) {
                    // Keyframes are stored per parameter key. A missing layer, or a key without
                    // keyframes, gives an empty list.
                    val kfs = layer?.keyframes?.get(activeParamPropName) ?: emptyList()
                    // When the caller supplies a scroll state, the graph shares the caller's
                    // timeline scroll position; otherwise a local state starting at 0 is
                    // remembered.
                    val sScrollState = scrollState ?: rememberScrollState(0)
                    // The curve callback adds the active parameter's key in front of what the
                    // graph reports: the keyframe index and the two control points. The graph's
                    // drag-start event is wired straight to the history save.
                    TimelineGraphCard(
                        currentTimeMs = playheadMs,
                        totalDurationMs = timelineDurationMs,
                        activeProperty = activeParamLabel,
                        activePropKey = activeParamPropName,
                        keyframes = kfs,
                        zoomLevel = timelineZoom,
                        scrollState = sScrollState,
                        startPaddingDp = 16.dp,
                        16.dp,
                        onClose = { onShowGraphChange(false) },
                        onTimeChange = onTimelineSeek,
                        onKeyframeCurveChanged = { index, cp1x, cp1y, cp2x, cp2y -> onKeyframeChanged(activeParamPropName, index, cp1x, cp1y, cp2x, cp2y) },
                        onDragStart = onSaveToHistory,
                        activeParamDefault,
                        modifier = Modifier.weight(1f).fillMaxHeight()
                    )
                } else if (showFlowCurve) {
                    // The same per-key lookup as the graph branch, so both editors work on the
                    // active parameter's keyframes.
                    val kfs = layer?.keyframes?.get(activeParamPropName) ?: emptyList()
                    // Picks the last keyframe at or before the playhead, or 0 when none qualifies.
                    // Example: keyframes at 0, 1000 and 2500 with the playhead at 1800 give index
                    // 1. Keyframes at 500 and 900 with the playhead at 200 give 0. An empty list
                    // also gives 0, leaving activeKf null.
                    val activeKfIndex = kfs.indices.lastOrNull { kfs[it].timeMs <= playheadMs } ?: 0
                    val activeKf = kfs.getOrNull(activeKfIndex)
                    // The editor starts from the chosen keyframe's stored control points. Without
                    // a keyframe, they fall back to (0.42, 0) and (0.58, 1), matching the sidebar
                    // icon.
                    val initialX1 = activeKf?.cp1x ?: 0.42f
                    val initialY1 = activeKf?.cp1y ?: 0.0f
                    val initialX2 = activeKf?.cp2x ?: 0.58f
                    val initialY2 = activeKf?.cp2y ?: 1.0f
                    
                    // kfs and activeKfIndex are captured from this composition. onApplyCurve
                    // therefore compares against the keyframe as it stood when the panel last
                    // recomposed.
                    FlowCurvePanel(
                        propertyName = activeParamLabel,
                        cp1x = initialX1,
                        cp1y = initialY1,
                        cp2x = initialX2,
                        cp2y = initialY2,
                        onApplyCurve = { x1, y1, x2, y2 -> 
                            val oldX1 = kfs.getOrNull(activeKfIndex)?.cp1x ?: 0.42f
                            val oldY1 = kfs.getOrNull(activeKfIndex)?.cp1y ?: 0.0f
                            val oldX2 = kfs.getOrNull(activeKfIndex)?.cp2x ?: 0.58f
                            val oldY2 = kfs.getOrNull(activeKfIndex)?.cp2y ?: 1.0f
                            if (x1 != oldX1 || y1 != oldY1 || x2 != oldX2 || y2 != oldY2) {
                                // Only a real change saves history and updates the keyframe, so
                                // applying an unchanged curve adds no undo step. The comparison is
                                // exact float equality against the stored points, or against the
                                // defaults when there is no keyframe. With no keyframes, a curve
                                // that differs from the defaults is still sent with index 0.
                                onSaveToHistory()
                                onKeyframeChanged(activeParamPropName, activeKfIndex, x1, y1, x2, y2)
                            }
                        },
                        onClose = { onShowFlowCurveChange(false) },
                        modifier = Modifier.weight(1f).fillMaxHeight()
                    )
                }
            } else {
                // Effect list, or a placeholder when the layer has no effects
                if (layer != null && layer.effects.isNotEmpty()) {
                    // Shown only when the layer has effects. Each row, its menu and its parameter
                    // rows come from effectItems, which receives all the callbacks plus the dialog
                    // index and its setter.
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        effectItems(
                            layer = layer,
                            expandedEffectIndex = expandedEffectIndex,
                            layerDisabledEffects = layerDisabledEffects,
                            onExpandedEffectIndexChange = onExpandedEffectIndexChange,
                            onToggleEffectDisable = onToggleEffectDisable,
                            onRemoveEffect = onRemoveEffect,
                            onCopyEffect = onCopyEffect,
                            onCutEffect = onCutEffect,
                            onDuplicateEffect = onDuplicateEffect,
                            onMoveEffect = onMoveEffect,
                            copiedEffectName = copiedEffectName,
                            onPasteEffectSettings = onPasteEffectSettings,
                            detailsDialogEffectIndex = detailsDialogEffectIndex,
                            setDetailsDialogEffectIndex = { detailsDialogEffectIndex = it },
                            playheadMs = playheadMs,
                            layerEffectParams = layerEffectParams,
                            activeParamPropName = activeParamPropName,
                            activeEffectProperty = activeEffectProperty,
                            onEffectParamChange = onEffectParamChange,
                            onUpdateOrAddKeyframe = onUpdateOrAddKeyframe,
                            onActiveEffectPropertyChange = onActiveEffectPropertyChange,
                            onSaveToHistory = onSaveToHistory,
                            onOpenEffectsLibrary = onOpenEffectsLibrary
                        )
                    }
                } else {
                    // Also shown when no layer matches the id, because this branch covers a null
                    // layer as well.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "No applied effects.\nDrag & drop an effect!",
                            color = Color.DarkGray,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        // Add Effect Button
                        Box(
                            modifier = Modifier
                                .width(140.dp)
                                .height(36.dp)
                                .background(Color(0xFF1E1E24), RoundedCornerShape(4.dp))
                                .border(1.dp, accentPrimary.copy(alpha = 0.4f), RoundedCornerShape(4.dp))
                                .clickable(onClick = onOpenEffectsLibrary),
                            contentAlignment = Alignment.Center
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    imageVector = Icons.Default.Add,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = Color.White
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Text("Add Effect", color = Color.White, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
            // End of outer row
        }
        // End of outer column
    }
    // Dialog for effect parameters details
    detailsDialogEffectIndex?.let { index ->
        if (layer != null && index >= 0 && index < layer.effects.size) {
            // Reached only while the index is within the layer's current effects. The layers list
            // can change while the dialog is open; an out-of-range index then draws nothing,
            // though it stays set until cleared.
            val eff = layer.effects[index]
            // Parameters are rebuilt here for the dialog's own effect, which need not be the
            // expanded one.
            val effDetails = getParametersForEffect(layer, playheadMs, layerEffectParams, eff, index)
            val surfaceBg = Color(0xFF1E1E26)
            
            // Both the dismiss request and the confirm button clear the index, which closes the
            // dialog.
            AlertDialog(
                onDismissRequest = { detailsDialogEffectIndex = null },
                confirmButton = {
                    TextButton(onClick = { detailsDialogEffectIndex = null }, content = closeLabel)
                },
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.AutoAwesome,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = accentPrimary
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(eff, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                },
                text = {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The pass number is one-based, so index 0 shows as "#1".
                        Text(
                            "Effect Pass #${index + 1} on layer '${layer.name}'",
                            fontSize = 12.sp,
                            color = Color.LightGray
                        )
                        HorizontalDivider(color = Color(0xFF2E2E38))
                        Text(
                            "Active Parameters:",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            color = accentPrimary
                        )
                        // Lists every parameter of the effect in the order getParametersForEffect
                        // returns them: label on the left, value on the right.
                        effDetails.forEach { p ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(p.label, fontSize = 12.sp, color = Color.Gray)
                                // Integer rows are truncated toward zero, so 3.7 shows "3" and
                                // -1.7 shows "-1". Other rows get two decimals, so 2.5 shows
                                // "2.50". format uses the default locale, so the decimal separator
                                // may be a comma.
                                val displayVal = if (p.isInt) "${p.value.toInt()}" else "%.2f".format(p.value)
                                Text(displayVal, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color.White)
                            }
                        }
                    }
                },
                containerColor = surfaceBg
            )
        }
    }
}

/**
 * A full-height form of the FX controls. Its own state is limited to scrolling, picker visibility
 * and the picker category. Each edit is built from layer.activeEffects and sent back whole through
 * onUpdateEffects. CV creation goes out through onUpdateCvs and onUpdateAdditionalParams, in that
 * order. Seeks from the scrubber and from tapped values both go through onSeek.
 */
@Composable
fun EffectControlsPanel(
    layer: TimelineLayer?,
    timeMs: Long,
    cvToTimelineMap: Map<String, Float> = emptyMap(),
    onUpdateEffects: (List<EffectItem>) -> Unit,
    totalDurationMs: Long,
    onSeek: (Long) -> Unit,
    cvLayouts: List<CvLayout>,
    onUpdateCvs: (List<CvLayout>) -> Unit,
    onUpdateAdditionalParams: (Map<String, Any>) -> Unit,
    modifier: Modifier = Modifier
) {
    // Scroll position of the parameter list below. The effect that follows resets it for text
    // layers.
    val scrollState = rememberScrollState()
    var showEffectPicker by remember { mutableStateOf(false) }
    var selectedCategory by remember { mutableStateOf("All") }

    // Keyed on the layer and the time, so it restarts whenever either changes. For a text layer,
    // judged by the id prefix in type, each restart scrolls the list back to the top. During
    // playback this happens on every new timeMs, and each restart cancels any scroll still
    // animating.
    LaunchedEffect(layer, timeMs) {
        if (layer?.type == TimelineLayerType.TEXT) {
            scrollState.animateScrollTo(0)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF1D1D1D))
    ) {
        // Top Bar with "Add Effect"
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF252525))
                .padding(start = 8.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                "FX CONTROLS",
                color = Color(0xFFAAAAAA),
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Mocked Parent Selector
            val parentCvs = if (layer?.type == TimelineLayerType.TEXT) {
                // Only the layer kind chooses the list: text layers get three entries, and every
                // other layer, including a null one, gets one.
                listOf("TextLayer 1", "TextLayer 2", "TextLayer 3")
            } else {
                listOf("Productive Jan Grid")
            }
            // The current entry passed here is the same constant for every layer. The selector
            // reports no choice back, so it changes nothing outside itself.
            ParentCvSelector(parentCvs, "Productive Jan Grid", Modifier.weight(1f).padding(horizontal = 4.dp))
            Spacer(modifier = Modifier.width(4.dp))
            // Opens the picker dialog below; this button and the dialog share showEffectPicker.
            Row(
                modifier = Modifier
                    .background(Color(0xFF2B2B2B), RoundedCornerShape(3.dp))
                    .border(1.dp, Color(0xFF3E3E3E), RoundedCornerShape(3.dp))
                    .clickable { showEffectPicker = true }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text("+", color = Color(0xFF00BFFF), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                Text("Add", color = Color(0xFFE0E0E0), fontSize = 9.sp, fontWeight = FontWeight.Medium)
            }
        }

        // The picker is always composed and is shown through its visible flag. Adding appends one
        // enabled, expanded effect with empty parameters to the end of the current list, then
        // sends the whole list. Example: with two effects, the new one is third; with no layer,
        // the list sent holds only the new effect. selectedCategory lives here, so it persists
        // between openings.
        GlobalEffectPickerDialog(
            visible = showEffectPicker,
            onDismiss = { showEffectPicker = false },
            onAddEffect = { category, effectName ->
                val newEffect = EffectItem(
                    name = effectName,
                    category = category,
                    isEnabled = true,
                    isExpanded = true,
                    params = emptyMap()
                )
                val newList = (layer?.activeEffects ?: emptyList()) + newEffect
                onUpdateEffects(newList)
            },
            selectedCategory = selectedCategory,
            onCategoryChange = { selectedCategory = it }
        )
        // Without a layer, only this prompt replaces the body; the header and the picker above
        // still work.
        if (layer == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF111111)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Select a clip to edit FX",
                    color = Color(0xFF606060),
                    fontSize = 11.sp
                )
            }
        } else {
            // Weight 1 gives this area all the height left under the header.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(Color.Black)
                    .padding(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Timeline & Scrubber
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Timecode top right
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End
                    ) {
                        // Shows the timeMs passed in, as formatted by formatTime.
                        Text(
                            text = formatTime(timeMs),
                            color = Color(0xFF00BFFF),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // Scrubber area
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(28.dp)
                            .background(Color(0xFF0A0A0A), RoundedCornerShape(2.dp))
                            .border(1.dp, Color(0xFF252525), RoundedCornerShape(2.dp))
                            .clip(RoundedCornerShape(2.dp))
                            .pointerInput(totalDurationMs) {
                                // A tap maps its x position linearly onto the whole duration.
                                // Example: on a 400px-wide track, a tap at x 100 with a 10000ms
                                // duration seeks to 2500ms. The block is keyed on totalDurationMs,
                                // so a new duration restarts it with the new value.
                                detectTapGestures { offset ->
                                    onSeek(((offset.x / size.width) * totalDurationMs).toLong())
                                }
                            }
                    ) {
                        // Label inside scrubber
                        Text(
                            text = "Timeline",
                            color = Color(0xFF606060),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier
                                .fillMaxSize()
                                .wrapContentSize(Alignment.CenterStart)
                                .padding(start = 4.dp)
                        )

                        // The canvas fills the scrubber and is drawn over the label.
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            val width = size.width
                            val height = size.height
                            // Draw top range indicator
                            drawRect(
                                color = Color(0xFF0055AA).copy(alpha = 0.15f),
                                size = Size(width, 6f)
                            )
                            // Draw playhead position indicator
                            val playheadX = (timeMs.toFloat() / totalDurationMs.toFloat()) * width
                            // The playhead is drawn at the time's fraction of the width: 2500ms of
                            // 10000ms on a 400px track lands at x 100. The strip above it is a
                            // fixed 6px band across the full width.
                            drawLine(
                                color = Color(0xFF00BFFF),
                                start = Offset(playheadX, 0f),
                                end = Offset(playheadX, height),
                                strokeWidth = 2f
                            )
                        }
                    }
                }

                // Params List
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(Color(0xFF1E1E1E), RoundedCornerShape(3.dp))
                        .border(1.dp, Color(0xFF2B2B2B), RoundedCornerShape(3.dp))
                        .verticalScroll(scrollState)
                        .padding(3.dp)
                ) {
                    // Scrolled by the Box around it. That Box applies verticalScroll before
                    // padding, so the padding scrolls with the content.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // Shown when the layer has no effects, in place of the sections.
                        if (layer.activeEffects.isEmpty()) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 50.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    "No active effects on this clip",
                                    color = Color(0xFF606060),
                                    fontSize = 10.sp
                                )
                            }
                        } else {
                            // Each effect's rows use the layer's own stored parameter map and that
                            // effect's index. Values therefore come from the right slot even when
                            // the same effect appears twice.
                            layer.activeEffects.forEachIndexed { index, effectItem ->
                                val fxParams = getParametersForEffect(layer, timeMs, layer.effectParams, effectItem.name, index)
                                // Every callback rebuilds from layer.activeEffects as captured in
                                // this composition. Jumping treats the tapped value as a one-based
                                // frame at 30 per second: 31 gives (31-1)*1000/30 = 1000ms, 1
                                // gives 0, and 0 gives -33ms. A fractional value is cut first, so
                                // 2.9 seeks 33ms. CV init passes every layout, old and new,
                                // through reconcileLayoutsWithMovements, which re-links each
                                // layout's movements.
                                FxParameterSection(
                                    effectIndex = index,
                                    effectItem = effectItem,
                                    fxParams = fxParams,
                                    onRemove = {
                                        val newList = layer.activeEffects.toMutableList().apply {
                                            // Later effects shift down one position in the list
                                            // that is sent.
                                            removeAt(index)
                                        }
                                        onUpdateEffects(newList)
                                    },
                                    onToggle = {
                                        val newList = layer.activeEffects.toMutableList().apply {
                                            // Only the enabled flag flips. The copy keeps name,
                                            // category and parameters and replaces the item at the
                                            // same index.
                                            val updatedEffect = effectItem.copy(isEnabled = !effectItem.isEnabled)
                                            this[index] = updatedEffect
                                        }
                                        onUpdateEffects(newList)
                                    },
                                    onJumpToFrame = { value ->
                                        val jumpFr = value.toLong()
                                        val seekMs = ((jumpFr - 1) * 1000f / 30f).toLong()
                                        onSeek(seekMs)
                                    },
                                    onInitCv = { effectId, paramKey, cvParamName, initM, init3Pos ->
                                        val newCvId = "cv_inline_${effectId}_${paramKey}_${System.currentTimeMillis()}"
                                        val initialParams = layer.props.additionalParams.toMutableMap()
                                        initialParams["linked_cv_id"] = newCvId
                                        initialParams["linked_param_key"] = cvParamName
                                        
                                        val defaultMovement = ParameterMovement(
                                            id = "move_${System.currentTimeMillis()}",
                                            waveform = CvWaveform.SINE,
                                            amplitude = 25f,
                                            depth = 15f,
                                            phase = 0f,
                                            bias = initM,
                                            expression = "",
                                            points = listOf(
                                                com.galbelia.app.ui.editor.components.timeline.CvAnimationPoint(t1 = 0f, t2 = 1f, m = 1f),
                                                com.galbelia.app.ui.editor.components.timeline.CvAnimationPoint(t1 = 0.25f, t2 = 0.75f, m = 1.5f)
                                            )
                                        )
                                        
                                        CvLayout(
                                            id = newCvId,
                                            targetParameterId = paramKey,
                                            x3DPos = init3Pos,
                                            y3DPos = 0f,
                                            z3DPos = 0f,
                                            scale3DPos = 100f,
                                            opacity = 80f,
                                            mask = "",
                                            effects = effectId,
                                            motions = listOf(defaultMovement)
                                        ).also { newCvLayout ->
                                            onUpdateCvs(reconcileLayoutsWithMovements(cvLayouts + newCvLayout))
                                            // The new layout goes to onUpdateCvs before the
                                            // parameter map that names it under linked_cv_id, so
                                            // the id stored in the params is sent only after its
                                            // layout has been passed on. The map sent is a copy of
                                            // the layer's additionalParams with linked_cv_id and
                                            // linked_param_key added, so existing keys are kept.
                                            // The default movement's bias starts from the
                                            // parameter's current value. Ids embed
                                            // currentTimeMillis, so two inits
                                            // for the same effect and key within one millisecond
                                            // get equal ids.
                                            onUpdateAdditionalParams(initialParams)
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds the parameter rows of one effect slot in a fixed order. The lowercased effectName picks
 * the set of labels, keys, defaults, ranges and steps; an unrecognised name gives an empty list.
 * Each row's effect name, links and animation state come from layer.activeEffects[index], not from
 * effectName. index must therefore be a valid position in layer.effects, or that lookup throws.
 * The callers here pass each slot's own name, so the two agree.
 */
internal fun getParametersForEffect(
    layer: TimelineLayer,
    timeMs: Long,
    vals: Map<String, Float>,
    effectName: String,
    index: Int
): List<FxParameterItem> {
    // Filled by addParameter through addParam, one row per call, in the order of the calls below.
    val params = mutableListOf<FxParameterItem>()

    // Adds one row, then enriches it. Keys are what stored values, keyframes, expressions and
    // links are looked up by; labels are only displayed. Several labels differ from their keys,
    // for example Strobe Speed, which is stored under frequency.
    fun addParam(
        label: String, key: String, defaultVal: Float,
        minVal: Float, maxVal: Float, step: Float, isDiscrete: Boolean = false
    ) {
        // The effect this parameter belongs to, looked up by its position on the layer
        val fxName = layer.activeEffects[index].name
        // Animation is checked across every slot with the same effect name. Example: with effects
        // [Tint, Tint] and keyframes under effect_1_amount, slot 0's Tint Amount row is marked
        // animated as well.
        val isAnimated = layer.hasAnimatedEffectParam(fxName, key)
        // Expressions are stored per effect name rather than per slot. Example: for effect Tint
        // and key amount, this reads the layer's extra parameter Tint_amount_string. A missing or
        // non-string entry gives an empty string.
        val storedExpr = layer.getActiveEffectParamsExpressions(timeMs, fxName)["${key}_string"] ?: ""
        // A parameter counts as linked when any of the layer's movements names both this key and
        // this effect name.
        val isCvLinked = layer.movements.any { it.linkedParamKey == key && it.linkedEffectName == fxName }
        // Only the one effect name checked here reports a linked parameter name, and only when a
        // movement is linked to this key.
        val isActuallyMapped = fxName == "CC Key Shift" && isCvLinked
        
        // The row's value and keyframe key come from the layer's effect slot as the engine reads
        // them (keyframes "effect_<index>_<key>", else vals["<layerId>_effect_<index>_<key>"], else
        // the default); what follows adds what the FX controls show beside it.
        addParameter(index, layer, timeMs, params, vals, label, key, defaultVal, minVal, maxVal, step, isDiscrete)
        // Replaces the row just appended, which assumes addParameter added exactly one row. The
        // row's enabled flag is set to true whatever the effect's own on/off state.
        params[params.lastIndex] = params.last().copy(
                effectId = fxName, // Stores the universal effect name or globally unique ID
                paramKey = key,
                isEnabled = true,
                isAnimated = isAnimated,
                linkedCvId = when {
                    // Prefers the id of the movement linked to this key. With none, it falls back
                    // to the layer's active layout id, and to null when that is absent too. Other
                    // effects carry the linked movement's id, or null when none is linked.
                    fxName == "CC Key Shift" -> {
                        layer.movements.find { it.linkedParamKey == key && it.linkedEffectName == fxName }?.id ?: layer.activeLayout?.id
                    }
                    else -> layer.movements.find { it.linkedParamKey == key && it.linkedEffectName == fxName }?.id
                },
                linkedParamName = if (isActuallyMapped) layer.activeLayout?.targetParameterId else null,
                textExpression = storedExpr
        )
    }

    // Matching ignores case, so "Gaussian Blur" and "GAUSSIAN BLUR" both take the gaussian blur
    // set.
    when (effectName.lowercase()) {
        "motion tile" -> {
            // Same keys, defaults and ranges as the tiles set further down.
            addParam("Output Width", "width_scale", 100f, 10f, 500f, 1f)
            addParam("Output Height", "height_scale", 100f, 10f, 500f, 1f)
            // A two-state setting kept as 0 or 1, with step 1 and the discrete flag.
            addParam("Mirror Edges", "mirror_edges", 1f, 0f, 1f, 1f, true)
            addParam("Phase Offset X", "offset_x", 0f, -100f, 100f, 1f)
            addParam("Phase Offset Y", "offset_y", 0f, -100f, 100f, 1f)
        }

        "tint" -> {
            // Only the red channels of the black and white tints are exposed, each as a 0 to 1
            // value.
            addParam("Tint Amount", "amount", 100f, 0f, 100f, 1f)
            addParam("Black Tint R", "black_r", 0f, 0f, 1f, 0.01f)
            addParam("White Tint R", "white_r", 1f, 0f, 1f, 0.01f)
        }

        "color balance" -> {
            addParam("Hue Shift", "hue", 0f, -180f, 180f, 1f)
            addParam("Saturation", "saturation", 0f, -100f, 100f, 1f)
            addParam("Lightness", "lightness", 0f, -100f, 100f, 1f)
        }

        "gaussian blur" -> {
            // Dimension and Blur Channels take the discrete values 0, 1 or 2. They are stored
            // under the keys direction and channels.
            addParam("Blur", "blur", 15f, 0f, 100f, 0.1f, true)
            addParam("Dimension", "direction", 0f, 0f, 2f, 1f, true)
            addParam("Repeat Edge Pixels", "repeat_edge", 1f, 0f, 1f, 1f, true)
            addParam("Blur Channels", "channels", 0f, 0f, 2f, 1f, true)
        }

        "fast box blur" -> {
            addParam("Radius", "radius", 3f, 0f, 10f, 0.1f, true)
            addParam("Passes", "passes", 1f, 1f, 5f, 1f, true)
            addParam("Blur Channels", "channels", 0f, 0f, 2f, 1f, true)
        }

        "cc force motion blur" -> {
            // Shutter angle here runs 0 to 360 with default 180. The pixel motion blur set below
            // reuses the same key with a 0 to 100 range and default 20.
            addParam("Shutter Angle", "shutter_angle", 180f, 0f, 360f, 1f)
            addParam("Shutter Phase", "shutter_phase", -90f, -180f, 180f, 1f)
            addParam("Samples", "samples", 16f, 2f, 32f, 1f, true)
        }

        "pixel motion blur" -> {
            addParam("Shutter Angle", "shutter_angle", 20f, 0f, 100f, 0.5f)
            addParam("Samples", "samples", 12f, 2f, 32f, 1f, true)
            addParam("Vector Detail", "vector_detail", 0.05f, 0.01f, 0.2f, 0.005f)
        }

        "transform" -> {
            addParam("Position X", "position_x", 0f, -500f, 500f, 1f)
            addParam("Position Y", "position_y", 0f, -500f, 500f, 1f)
            addParam("Scale", "scale", 100f, 0f, 500f, 1f)
            addParam("Rotation", "rotation", 0f, -360f, 360f, 1f)
            addParam("Opacity", "opacity", 100f, 0f, 100f, 1f)
        }

        "zoom shake" -> {
            addParam("Zoom Scale", "zoom_scale", 1.25f, 1f, 2f, 0.02f)
            addParam("Zoom Speed", "zoom_speed", 10f, 1f, 30f, 0.5f)
        }

        "s_shake (master)", "s_shake (handheld drift)", "s_shake (twitch glitch)", "s_shake (bass subwoofer)", "s_shake (heavy impact)", "s_shake (rgb split)", "s_shake" -> {
            // One branch serves all seven names; each parameter then picks its default by preset.
            // Example: "S_Shake (Heavy Impact)" lowercases to its preset and gets amplitude 3.0,
            // frequency 20, seed 1, X 50, Y 45, Z 20, tilt 10, RGB split 8 and motion blur 1. The
            // master preset and the bare name fall through every else branch: 1.0, 8, 1, 25, 20,
            // 8, 4, 0 and 0. Ranges and steps never vary by preset.
            addParam("Amplitude", "amplitude", when(effectName.lowercase()) {
                "s_shake (handheld drift)" -> 0.8f
                "s_shake (twitch glitch)" -> 2.5f
                "s_shake (bass subwoofer)" -> 2.0f
                "s_shake (heavy impact)" -> 3.0f
                "s_shake (rgb split)" -> 1.5f
                else -> 1.0f
            }, 0f, 5f, 0.05f)
            // Frequency defaults follow the same preset names, from 2.0 for handheld drift to 24.0
            // for twitch glitch, with 8.0 for the master and bare names.
            addParam("Frequency", "frequency", when(effectName.lowercase()) {
                "s_shake (handheld drift)" -> 2.0f
                "s_shake (twitch glitch)" -> 24.0f
                "s_shake (bass subwoofer)" -> 16.0f
                "s_shake (heavy impact)" -> 20.0f
                "s_shake (rgb split)" -> 12.0f
                else -> 8.0f
            }, 0.5f, 30f, 0.2f)
            addParam("Phase", "phase", 0f, 0f, 360f, 1f)
            // Only the rgb split and twitch glitch presets change the seed default, to 3 and 5;
            // every other name starts at 1.
            addParam("Random Seed", "seed", when(effectName.lowercase()) {
                "s_shake (rgb split)" -> 3f
                "s_shake (twitch glitch)" -> 5f
                else -> 1f
            }, 1f, 100f, 1f)
            
            // The rgb split preset's default, 25, equals the fallback, so that preset and the
            // master share it.
            addParam("X Random Amp", "x_rand_amp", when(effectName.lowercase()) {
                "s_shake (handheld drift)" -> 15f
                "s_shake (twitch glitch)" -> 40f
                "s_shake (bass subwoofer)" -> 5f
                "s_shake (heavy impact)" -> 50f
                "s_shake (rgb split)" -> 25f
                else -> 25f
            }, 0f, 100f, 1f)
            
            addParam("Y Random Amp", "y_rand_amp", when(effectName.lowercase()) {
                "s_shake (handheld drift)" -> 12f
                "s_shake (twitch glitch)" -> 10f
                "s_shake (bass subwoofer)" -> 35f
                "s_shake (heavy impact)" -> 45f
                "s_shake (rgb split)" -> 20f
                else -> 20f
            }, 0f, 100f, 1f)
            
            addParam("Z / Zoom Amp", "z_rand_amp", when(effectName.lowercase()) {
                "s_shake (handheld drift)" -> 3f
                "s_shake (twitch glitch)" -> 5f
                "s_shake (bass subwoofer)" -> 25f
                "s_shake (heavy impact)" -> 20f
                "s_shake (rgb split)" -> 10f
                else -> 8f
            }, 0f, 50f, 0.5f)
            
            addParam("Tilt Angle Amp", "tilt_rand_amp", when(effectName.lowercase()) {
                "s_shake (handheld drift)" -> 2f
                "s_shake (twitch glitch)" -> 15f
                "s_shake (bass subwoofer)" -> 1f
                "s_shake (heavy impact)" -> 10f
                "s_shake (rgb split)" -> 5f
                else -> 4f
            }, 0f, 45f, 0.5f)
            
            // RGB split starts at 0 for every name except twitch glitch, heavy impact and rgb
            // split.
            addParam("RGB Split", "rgb_split", when(effectName.lowercase()) {
                "s_shake (twitch glitch)" -> 18f
                "s_shake (heavy impact)" -> 8f
                "s_shake (rgb split)" -> 15f
                else -> 0f
            }, 0f, 30f, 0.5f)
            // A discrete 0/1 row that starts at 1 only for the heavy impact and bass subwoofer
            // presets.
            addParam("Motion Blur", "motion_blur", when(effectName.lowercase()) {
                "s_shake (heavy impact)" -> 1f
                "s_shake (bass subwoofer)" -> 1f
                else -> 0f
            }, 0f, 1f, 1f, true)
            // Edge wrap takes the discrete values 0 to 2 and starts at 0 for every preset.
            addParam("Edge Wrap (Mirror)", "wrap_mode", 0f, 0f, 2f, 1f, true)
        }

        "wave warp" -> {
            // Wave height and width are small fractions with fine steps of 0.002 and 0.01.
            addParam("Wave Height", "height", 0.04f, 0.001f, 0.2f, 0.002f)
            addParam("Wave Width", "width", 0.25f, 0.05f, 1.0f, 0.01f)
            addParam("Direction", "direction", 0f, 0f, 360f, 0.5f)
            addParam("Expand on Tiles", "expand_on_tiles", 0f, 0f, 1f, 1f, true)
        }

        "bounce shake" -> {
            addParam("Bounce Force", "bounce_force", 30f, 0f, 100f, 1f)
            addParam("Damping", "damping", 0.6f, 0.1f, 1f, 0.05f)
        }

        "flash shake" -> {
            addParam("Flash Brightness", "flash_brightness", 1.5f, 1f, 3f, 0.05f)
            addParam("Shake Intensity", "shake_intensity", 30f, 0f, 100f, 1f)
        }

        "soft shake" -> {
            addParam("Amplitude", "amplitude", 15f, 0f, 50f, 0.5f)
            addParam("Frequency", "frequency", 5f, 1f, 15f, 0.2f)
            addParam("Smoothness", "smoothness", 0.7f, 0.1f, 1f, 0.05f)
        }

        "hard shake" -> {
            addParam("Amplitude", "amplitude", 40f, 0f, 100f, 1f)
            addParam("Frequency", "frequency", 12f, 1f, 30f, 0.5f)
            addParam("Randomness", "randomness", 0.8f, 0f, 1f, 0.05f)
        }

        "wobble shake" -> {
            addParam("Distortion", "distortion", 25f, 0f, 100f, 1f)
            addParam("Wobble Speed", "wobble_speed", 8f, 1f, 25f, 0.5f)
        }

        "rotation shake" -> {
            addParam("Rotation Angle", "rotation_angle", 15f, 0f, 45f, 0.5f)
            addParam("Frequency", "frequency", 8f, 1f, 25f, 0.5f)
        }

        "strobe light" -> {
            // Shown as Strobe Speed, but stored and keyframed under frequency.
            addParam("Strobe Speed", "frequency", 10f, 1f, 30f, 0.5f)
            addParam("Intensity", "intensity", 100f, 0f, 100f, 1f)
        }

        "flicker" -> {
            addParam("Frequency", "frequency", 8f, 0f, 20f, 0.1f)
            addParam("Strength", "strength", 50f, 0f, 100f, 1f)
            addParam("Seed", "seed", 0f, 0f, 100f, 1f)
        }

        "digital glitch" -> {
            addParam("Displacement", "displacement", 25f, 0f, 100f, 1f)
            addParam("Noise Contrast", "contrast", 350f, 100f, 1000f, 5f)
            addParam("Block Height", "block_height", 15f, 1f, 100f, 0.5f)
        }

        "cc bender" -> {
            addParam("Jitter Amount", "jitter_amount", 18f, 0f, 50f, 0.5f)
            addParam("Wiggle Frequency", "wiggle_freq", 4f, 0f, 10f, 0.1f)
            addParam("Jitter Height", "jitter_height", 15f, 0f, 100f, 1f)
        }

        "pulse opacity" -> {
            addParam("Frequency", "frequency", 2f, 0f, 10f, 0.1f)
            addParam("Strength", "strength", 50f, 0f, 100f, 1f)
            addParam("Starting Phase", "phase", 0f, 0f, 360f, 1f)
        }

        "venetian blinds" -> {
            addParam("Completeness", "completeness", 12f, 0f, 100f, 1f)
            addParam("Width", "width", 3f, 1f, 30f, 0.5f)
            addParam("Feather", "feather", 0.5f, 0f, 10f, 0.1f)
        }

        "squeeze" -> {
            addParam("Squeeze Amount", "amount", 0.5f, -1.0f, 1.0f, 0.02f)
            addParam("Radius", "radius", 0.4f, 0.05f, 1.0f, 0.01f)
            addParam("Squeeze Angle", "angle", 0f, 0f, 360f, 0.5f)
            // Wave warp, squeeze, mirror, kaleidoscope, radial blur and bulge all end with this
            // same discrete expand_on_tiles row, defaulting to 0.
            addParam("Expand on Tiles", "expand_on_tiles", 0f, 0f, 1f, 1f, true)
        }

        "scanline glitch" -> {
            addParam("Waviness", "waviness", 10f, 0f, 50f, 0.5f)
            addParam("Wave Speed", "speed", 5f, 0f, 10f, 0.1f)
        }

        "find edges" -> {
            addParam("Invert Colors", "invert", 0f, 0f, 1f, 1f, true)
            addParam("Edge Blend", "blend", 100f, 0f, 100f, 1f)
        }

        "pixelate" -> {
            addParam("Pixel Size", "pixel_size", 10f, 1f, 100f, 1f)
        }

        "optics compensation" -> {
            addParam("Field of View", "fov", 30f, 0f, 100f, 0.5f)
            addParam("Reverse Lens", "reverse", 0f, 0f, 1f, 1f, true)
        }

        "lens blur" -> {
            addParam("Radius", "radius", 15f, 0f, 100f, 0.1f, true)
            addParam("Bokeh Shape", "shape", 0f, 0f, 2f, 1f, true)
            addParam("Highlight Boost", "boost", 0.8f, 0f, 1f, 0.01f)
            addParam("Highlight Gain", "gain", 2f, 1f, 10f, 0.1f)
        }

        "mirror" -> {
            addParam("Reflection Angle", "angle", 0f, 0f, 360f, 0.5f)
            addParam("Center X", "center_x", 0.5f, 0f, 1f, 0.01f)
            addParam("Center Y", "center_y", 0.5f, 0f, 1f, 0.01f)
            addParam("Expand on Tiles", "expand_on_tiles", 0f, 0f, 1f, 1f, true)
        }

        "feather" -> {
            addParam("Strength", "strength", 20f, 0f, 100f, 1f)
            addParam("Iterations", "iterations", 3f, 1f, 10f, 1f)
        }

        "turbulent displace" -> {
            addParam("Displace Amount", "amount", 25f, 0f, 100f, 1f)
            addParam("Size", "size", 50f, 1f, 200f, 1f)
            addParam("Evolution", "evolution", 0f, 0f, 360f, 1f)
        }

        "polar coordinates" -> {
            addParam("Interpolation", "interpolation", 100f, 0f, 100f, 1f)
            addParam("Type (Rect/Polar)", "type", 0f, 0f, 1f, 1f, true)
        }

        "kaleidoscope" -> {
            addParam("Slices", "slices", 6f, 2f, 24f, 1f, true)
            addParam("Rotation", "rotation", 0f, 0f, 360f, 0.5f)
            addParam("Scale", "scale", 1f, 0.2f, 3f, 0.05f)
            addParam("Expand on Tiles", "expand_on_tiles", 0f, 0f, 1f, 1f, true)
        }

        "chromatic aberration" -> {
            addParam("Red/Blue Split", "split_amount", 15f, 0f, 50f, 0.5f)
            addParam("Direction Angle", "angle", 0f, 0f, 360f, 1f)
        }

        "sun flare" -> {
            // Sun flare, retro leak, orange leak, neon leak and dreamy glow each have only this
            // intensity row, default 5 over 0 to 10.
            addParam("Intensity", "intensity", 5f, 0f, 10f, 0.05f)
        }

        "retro leak" -> {
            addParam("Intensity", "intensity", 5f, 0f, 10f, 0.05f)
        }

        "orange leak" -> {
            addParam("Intensity", "intensity", 5f, 0f, 10f, 0.05f)
        }

        "neon leak" -> {
            addParam("Intensity", "intensity", 5f, 0f, 10f, 0.05f)
        }

        "dreamy glow" -> {
            addParam("Intensity", "intensity", 5f, 0f, 10f, 0.05f)
        }

        "deep glow" -> {
            addParam("Glow Radius", "radius", 25f, 0f, 100f, 0.5f)
            addParam("Exposure", "exposure", 1.5f, 0f, 5f, 0.05f)
            addParam("Threshold", "threshold", 10f, 0f, 100f, 1f)
        }

        "blink" -> {
            addParam("Frequency", "frequency", 4f, 0f, 10f, 0.1f)
        }

        "posterize" -> {
            addParam("Levels", "levels", 8f, 2f, 32f, 1f, true)
        }

        "radial blur" -> {
            addParam("Blur Amount", "amount", 15f, 0f, 100f, 0.1f, true)
            addParam("Type (Spin/Zoom)", "type", 0f, 0f, 1f, 1f, true)
            addParam("Center X", "center_x", 0.5f, 0f, 1f, 0.01f)
            addParam("Center Y", "center_y", 0.5f, 0f, 1f, 0.01f)
            addParam("Expand on Tiles", "expand_on_tiles", 0f, 0f, 1f, 1f, true)
        }

        "tiles" -> {
            // Same keys and values as motion tile.
            addParam("Output Width", "width_scale", 100f, 10f, 500f, 1f)
            addParam("Output Height", "height_scale", 100f, 10f, 500f, 1f)
            addParam("Mirror Edges", "mirror_edges", 1f, 0f, 1f, 1f, true)
            addParam("Phase Offset X", "offset_x", 0f, -100f, 100f, 1f)
            addParam("Phase Offset Y", "offset_y", 0f, -100f, 100f, 1f)
        }

        "vhs static" -> {
            addParam("Noise Intensity", "noise_intensity", 15f, 0f, 100f, 1f)
            addParam("Scanline Intensity", "scanline_intensity", 12f, 0f, 100f, 1f)
        }

        "directional shake" -> {
            addParam("Distance", "distance", 35f, 0f, 100f, 1f)
            addParam("Shake Angle", "shake_angle", 45f, 0f, 360f, 1f)
        }

        "vignette" -> {
            addParam("Vignette Amount", "amount", 50f, 0f, 100f, 1f)
            addParam("Feather", "feather", 70f, 0f, 100f, 1f)
            addParam("Roundness", "roundness", 50f, 0f, 100f, 1f)
        }

        "drop shadow" -> {
            // Drop shadow and inner shadow expose identical rows.
            addParam("Distance", "distance", 10f, 0f, 100f, 1f)
            addParam("Angle", "angle", 135f, 0f, 360f, 1f)
            addParam("Softness", "softness", 15f, 0f, 100f, 0.5f)
            addParam("Opacity", "opacity", 75f, 0f, 100f, 1f)
        }

        "inner shadow" -> {
            addParam("Distance", "distance", 10f, 0f, 100f, 1f)
            addParam("Angle", "angle", 135f, 0f, 360f, 1f)
            addParam("Softness", "softness", 15f, 0f, 100f, 0.5f)
            addParam("Opacity", "opacity", 75f, 0f, 100f, 1f)
        }

        "noise" -> {
            addParam("Noise Amount", "amount", 20f, 0f, 100f, 1f)
            addParam("Use Color Noise", "use_color", 0f, 0f, 1f, 1f, true)
        }

        "channel blur" -> {
            addParam("Blue Blur", "blue_blur", 25f, 0f, 100f, 1f)
            addParam("Green Blur", "green_blur", 5f, 0f, 100f, 1f)
            addParam("Red Blur", "red_blur", 0f, 0f, 100f, 1f)
        }

        "posterize time" -> {
            addParam("Frame Rate", "frame_rate", 12f, 1f, 60f, 1f, true)
        }

        "motion blur" -> {
            addParam("Distance", "distance", 20f, 0f, 100f, 0.1f, true)
            addParam("Angle", "angle", 0f, 0f, 360f, 0.5f)
        }

        "directional blur" -> {
            addParam("Blur Length", "length", 20f, 0f, 100f, 0.1f, true)
            addParam("Direction", "angle", 0f, 0f, 360f, 0.5f)
        }

        "rgb split" -> {
            // Same two rows as chromatic aberration.
            addParam("Red/Blue Split", "split_amount", 15f, 0f, 50f, 0.5f)
            addParam("Direction Angle", "angle", 0f, 0f, 360f, 1f)
        }

        "bulge" -> {
            addParam("Radius", "radius", 0.35f, 0.05f, 1.0f, 0.01f)
            addParam("Bulge Height", "height", 0.5f, -1.0f, 1.0f, 0.02f)
            addParam("Expand on Tiles", "expand_on_tiles", 0f, 0f, 1f, 1f, true)
        }

        "dissolve" -> {
            addParam("Strength", "strength", 50f, 0f, 100f, 1f)
            addParam("Seed", "seed", 0f, 0f, 100f, 1f)
        }

        "invert" -> {
            addParam("Invert Blend", "blend", 100f, 0f, 100f, 1f)
        }

        "block dissolve" -> {
            // Eight rows, shown in the order listed here.
            addParam("Strength", "strength", 50f, 0f, 100f, 1f)
            addParam("Block Size", "size", 10f, 1f, 100f, 1f)
            addParam("Stretch X", "stretch_x", 1f, 1f, 20f, 0.5f)
            addParam("Stretch Y", "stretch_y", 1f, 1f, 20f, 0.5f)
            addParam("Seed", "seed", 0f, 0f, 100f, 1f)
            addParam("Fade", "fade", 0f, 0f, 10f, 0.1f)
            addParam("Offset X", "offset_x", 0f, 0f, 100f, 1f)
            addParam("Offset Y", "offset_y", 0f, 0f, 100f, 1f)
        }

        "sharpen" -> {
            addParam("Amount", "amount", 3f, 0f, 10f, 0.05f)
            addParam("Radius", "radius", 1.0f, 0.5f, 5f, 0.02f)
        }
    }

    // Rows come back in call order. The panel, the details dialog and the FX pane all show them in
    // that order.
    return params
}

/**
 * A compact dropdown that shows currentParent and lists the given names. It takes no selection
 * callback, so opening and picking change only its own open flag.
 */
@Composable
fun ParentCvSelector(
    parents: List<String>,
    currentParent: String,
    modifier: Modifier = Modifier
) {
    // Local open/closed flag. The header toggles it, and a tap on any entry closes it.
    var expanded by remember { mutableStateOf(false) }

    Box(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth(1.0f)
                .height(18.dp)
                .background(Color(0xFF1E1E1E), RoundedCornerShape(2.dp))
                .border(1.dp, Color(0xFF353535), RoundedCornerShape(2.dp))
                .clip(RoundedCornerShape(2.dp))
                .clickable { expanded = !expanded }
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The label takes all the width left of the v marker.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(">", color = Color(0xFF00BFFF), fontSize = 8.sp, fontWeight = FontWeight.Bold)
                Text("Parent Key: $currentParent", color = Color(0xFFCCCCCC), fontSize = 9.sp)
            }
            Text("v", color = Color(0xFFAAAAAA), fontSize = 8.sp)
        }

        // The open list is a second child of the same Box, not a popup. It is laid out with the
        // Box, so while open it counts toward the Box's measured size. offset moves its placement
        // 20dp down without changing the size it reports.
        if (expanded) {
            // Capped at 100dp and scrolls when the entries need more room.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = 20.dp)
                    .background(Color(0xFF252525))
                    .border(1.dp, Color(0xFF353535))
                    .heightIn(max = 100.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // A tap on any entry only closes the list. No choice is reported, so the header
                // keeps showing currentParent.
                parents.forEach { name ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { expanded = false }
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The current entry gets the marker and the highlight colour. Other
                        // entries get a spacer of the marker's width so the names line up.
                        if (name == currentParent) {
                            Text(">", color = Color(0xFF00BFFF), fontSize = 8.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(10.dp))
                        } else {
                            Spacer(modifier = Modifier.width(10.dp))
                        }
                        Text(name, color = if (name == currentParent) Color(0xFF00BFFF) else Color(0xFFCCCCCC), fontSize = 9.sp)
                    }
                }
            }
        }
    }
}

/**
 * The layer's kind. Text and caption layers are told apart by their id, as the editor does when it
 * picks the text tool.
 */
internal val TimelineLayer.type: TimelineLayerType
    get() = if (id.startsWith("text") || id.startsWith("caption")) TimelineLayerType.TEXT else TimelineLayerType.MEDIA

/**
 * The layer's effect stack as FX items: each is on unless its slot's disabled flag is set, and
 * carries its slot's stored parameters by bare key.
 */
internal val TimelineLayer.activeEffects: List<EffectItem>
    get() = effects.mapIndexed { i, name ->
        val slot = "${id}_effect_${i}_"
        // Example: for layer id clip1 with effects [Tint, Noise], at i = 1 the slot prefix is
        // clip1_effect_1_ and the disabled flag key is clip1_1. A stored clip1_effect_1_amount =
        // 20 becomes amount = 20. The trailing underscore keeps clip1_effect_10_x out of slot 1.
        // isExpanded starts false for every item.
        EffectItem(
            name = name,
            category = effectCategoryOf(name),
            isEnabled = disabledEffects["${id}_$i"] != true,
            isExpanded = false,
            params = effectParams.filterKeys { it.startsWith(slot) }.mapKeys { it.key.removePrefix(slot) }
        )
    }

/** True when a slot holding [fxName] has keyframes for [key]. */
internal fun TimelineLayer.hasAnimatedEffectParam(fxName: String, key: String): Boolean =
    effects.indices.any { effects[it] == fxName && !keyframes["effect_${it}_$key"].isNullOrEmpty() }

/**
 * The text expressions of [fxName]'s parameters, kept among the layer's extra parameters as
 * "<fxName>_<key>_string" and returned by "<key>_string". They hold no keyframes, so every time
 * gives the same map.
 */
@Suppress("UNUSED_PARAMETER")
internal fun TimelineLayer.getActiveEffectParamsExpressions(timeMs: Long, fxName: String): Map<String, String> =
    props.additionalParams.filterKeys { it.startsWith("${fxName}_") }
        .mapNotNull { (k, v) -> (v as? String)?.let { k.removePrefix("${fxName}_") to it } }
        .toMap()

/** Links each layout's movements to the parameter and the effect that the layout drives. */
private fun reconcileLayoutsWithMovements(layouts: List<CvLayout>): List<CvLayout> = layouts.map { layout ->
    layout.copy(motions = layout.motions.map { it.copy(linkedParamKey = layout.targetParameterId, linkedEffectName = layout.effects) })
}

/**
 * One effect of the FX controls: its name with on/off and remove, then a row per parameter. A tap
 * on a value jumps to the frame it names; "CV" links the parameter to a new control-value layout,
 * and a linked parameter names its layout instead.
 */
@Composable
private fun FxParameterSection(
    effectIndex: Int,
    effectItem: EffectItem,
    fxParams: List<FxParameterItem>,
    onRemove: () -> Unit,
    onToggle: () -> Unit,
    onJumpToFrame: (Float) -> Unit,
    onInitCv: (effectId: String, paramKey: String, cvParamName: String, initM: Float, init3Pos: Float) -> Unit
) {
    // The header row comes first, then one row per entry of fxParams, in the order given.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF252525), RoundedCornerShape(2.dp))
            .padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Numbering is one-based, so effectIndex 0 shows as "1.". A disabled effect's name is
            // dimmed.
            Text(
                "${effectIndex + 1}. ${effectItem.name}",
                color = if (effectItem.isEnabled) Color(0xFFE0E0E0) else Color(0xFF606060),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // The ON/OFF text is itself the toggle. It calls onToggle, which in the FX pane flips
            // the enabled flag and sends the new list.
            Text(
                if (effectItem.isEnabled) "ON" else "OFF",
                color = if (effectItem.isEnabled) Color(0xFF00BFFF) else Color(0xFF606060),
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable(onClick = onToggle).padding(horizontal = 6.dp)
            )
            // Remove calls onRemove at once, with no confirmation.
            Text("Remove", color = Color(0xFFAAAAAA), fontSize = 9.sp, modifier = Modifier.clickable(onClick = onRemove).padding(horizontal = 6.dp))
        }
        fxParams.forEach { p ->
            Row(modifier = Modifier.fillMaxWidth().padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Animated parameters, meaning those with keyframes in any slot of the same effect
                // name, get the highlight colour.
                Text(p.label, color = if (p.isAnimated) Color(0xFF00BFFF) else Color(0xFFAAAAAA), fontSize = 9.sp, modifier = Modifier.weight(1f))
                // The stored text expression appears beside the label only when it is not empty.
                if (p.textExpression.isNotEmpty()) {
                    Text(p.textExpression, color = Color(0xFF808080), fontSize = 8.sp, modifier = Modifier.padding(horizontal = 4.dp))
                }
                // Uses the same integer-or-two-decimals format as the details dialog. A tap passes
                // the value itself to onJumpToFrame.
                Text(
                    if (p.isInt) "${p.value.toInt()}" else "%.2f".format(p.value),
                    color = Color(0xFFE0E0E0),
                    fontSize = 9.sp,
                    modifier = Modifier.clickable { onJumpToFrame(p.value) }.padding(horizontal = 4.dp)
                )
                // A mapped parameter name is preferred over the link id. Example: a row with a
                // target parameter name shows that name, a row with only a movement or layout id
                // shows the id, and a row with neither shows just CV.
                val link = p.linkedParamName ?: p.linkedCvId
                // The tap is enabled only for an unlinked row. It passes the row's effect name and
                // key, the label as the CV parameter name, and the current value twice: once as
                // the movement bias and once as the layout's X position.
                Text(
                    if (link != null) "CV: $link" else "CV",
                    color = if (link != null) Color(0xFF00BFFF) else Color(0xFF808080),
                    fontSize = 8.sp,
                    modifier = Modifier
                        .clickable(enabled = link == null) { onInitCv(p.effectId, p.paramKey, p.label, p.value, p.value) }
                        .padding(horizontal = 4.dp)
                )
            }
        }
    }
}
