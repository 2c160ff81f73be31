package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import com.galbelia.app.data.AppSettings
import com.galbelia.app.ui.editor.components.FlowCurvePanel
import com.galbelia.app.ui.editor.components.timeline.TimelineGraphCard
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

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
    isPrimaryExpanded: Boolean = false,
    isSecondaryExpanded: Boolean = false,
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
    onPrimaryExpandedChange: (Boolean) -> Unit = {},
    onSecondaryExpandedChange: (Boolean) -> Unit = {},
    onParamPreview: (propName: String, value: Float) -> Unit = { _, _ -> },
    onParamCommit: (propName: String, value: Float) -> Unit = { _, _ -> },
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
    val accentPrimary = AppSettings.accentColor
    // Null when no layer id is given or no layer has that id. Every use below handles the null
    // case.
    val layer = layerId?.let { id -> layers.find { it.id == id } }
    // Index of the effect whose details dialog is open. Null means the dialog is closed.
    var detailsDialogEffectIndex by remember { mutableStateOf<Int?>(null) }

    // A negative or out-of-range expanded index, or a missing layer, yields no parameters.
    // Everything derived from the active parameter then falls back to the defaults below.
    val params = if (layer == null || expandedEffectIndex < 0 || expandedEffectIndex >= layer.effects.size) {
        emptyList()
    } else {
        val eff = layer.effects[expandedEffectIndex]
        getParametersForEffect(layer, playheadMs, layerEffectParams, eff, expandedEffectIndex)
    }

    // The active property is matched by prop name or by label. When nothing matches, the first
    // parameter becomes active, so some parameter is selected whenever the effect has any.
    val activeParam = params.find { it.propName == activeEffectProperty || it.label == activeEffectProperty } ?: params.firstOrNull()
    // With no parameters the prop name is empty. Keyframe lookups and callbacks below then receive
    // an empty name.
    val activeParamPropName = activeParam?.propName ?: ""
    val activeParamLabel = activeParam?.label ?: "Effect Parameter"
    val activeParamValue = activeParam?.value ?: 0f
    val activeParamDefault = activeParam?.defaultValue ?: 0f

    val interactionSource = remember { MutableInteractionSource() }

    // The click handler is empty and shows no indication. Its purpose is to consume taps anywhere
    // on the panel, so they do not reach content drawn underneath.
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
        val borderColor = Color(0xFF1E1E26)
        Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // Left Sidebar: Vertical Icon Buttons
            Column(
                modifier = Modifier
                    .width(46.dp)
                    .fillMaxHeight()
                    .background(Color(0xFF18181F))
                    .drawBehind {
                        // Drawn at x = size.width, this is the sidebar's right-hand divider. It
                        // comes before the padding modifier, so it spans the full height.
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
                        if (isPrimaryExpanded) onPrimaryExpandedChange(false)
                        else if (isSecondaryExpanded) onSecondaryExpandedChange(false)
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
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(borderColor))
                // 2. Add/Remove Keyframe Diamond
                val hasKf = hasKeyframeAtPlayhead(layer, playheadMs, activeParamPropName)
                Column(
                    modifier = Modifier.clickable {
                        // History is saved before the preview call so that the state before this
                        // change is what gets restored.
                        onSaveToHistory()
                        onParamPreview(activeParamPropName, activeParamValue)
                    }.padding(4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A 16dp square rotated 45° is drawn as a diamond. It is filled only when the
                    // active parameter has a keyframe at the playhead.
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .graphicsLayer { rotationZ = 45f }
                            .background(if (hasKf) Color(0xFF00E5FF) else Color.Transparent)
                            .border(1.5.dp, if (hasKf) Color(0xFF00E5FF) else Color.Gray)
                    )
                }
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(borderColor))
                // 3. Timeline Graph Toggle
                Column(
                    modifier = Modifier.clickable { 
                        // Opening the graph first closes the flow-curve editor, so the two editors
                        // are never open together. Closing the graph leaves the other flag
                        // untouched.
                        if (!isPrimaryExpanded) {
                            onSecondaryExpandedChange(false)
                        }
                        onPrimaryExpandedChange(!isPrimaryExpanded) 
                    }.padding(4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier.size(16.dp).border(1.5.dp, if (isPrimaryExpanded) accentPrimary else Color.Gray, RoundedCornerShape(4.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            drawLine(
                                color = if (isPrimaryExpanded) accentPrimary else Color.Gray,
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
                        // Mirror of the graph toggle: opening the flow-curve editor first closes
                        // the graph.
                        if (!isSecondaryExpanded) {
                            onPrimaryExpandedChange(false)
                        }
                        onSecondaryExpandedChange(!isSecondaryExpanded) 
                    }.padding(4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier.size(16.dp).border(1.5.dp, if (isSecondaryExpanded) accentPrimary else Color.Gray, RoundedCornerShape(4.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            val stroke = Stroke(width = 1.5.dp.toPx())
                            val path = Path().apply {
                                moveTo(2.dp.toPx(), size.height - 2.dp.toPx())
                                // The toggle icon traces an ease-in-out curve whose control
                                // handles sit at 42% and 58% of the width. The two dots drawn
                                // below mark those handles.
                                cubicTo(
                                    size.width * 0.42f, size.height - 2.dp.toPx(),
                                    size.width * 0.58f, 2.dp.toPx(),
                                    size.width - 2.dp.toPx(), 2.dp.toPx()
                                )
                            }
                            drawPath(path = path, color = if (isSecondaryExpanded) accentPrimary else Color.Gray, style = stroke)
                            drawCircle(color = if (isSecondaryExpanded) accentPrimary else Color.Gray, radius = 1.5.dp.toPx(), center = Offset(size.width * 0.42f, size.height - 2.dp.toPx()))
                            drawCircle(color = if (isSecondaryExpanded) accentPrimary else Color.Gray, radius = 1.5.dp.toPx(), center = Offset(size.width * 0.58f, 2.dp.toPx()))
                        }
                    }
                }
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(borderColor))
                // Pushes the menu button to the bottom of the sidebar.
                Spacer(modifier = Modifier.weight(1f))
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
                    // Shifts the popup 34dp to the right of the menu button's box, so the menu
                    // opens beside the narrow sidebar rather than on top of it.
                    val offsetXPx = with(density) { 34.dp.roundToPx() }
                    
                    if (showPanelMenu) {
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
                                // The menu receives its own visibility setter, so each item can
                                // close the popup after it acts.
                                effectControlsPasteMenu(
                                    hasCopiedEffect = hasCopiedEffect,
                                    layer = layer,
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
            if (isPrimaryExpanded || isSecondaryExpanded) {
                // If both flags were ever set together, the graph takes precedence over the
                // flow-curve editor.
                if (isPrimaryExpanded) {
                    // Keyframes of the active parameter. This is empty when there is no layer or
                    // when the property has none.
                    val kfs = layer?.keyframes?.get(activeParamPropName) ?: emptyList()
                    // A local scroll state is used when the caller shares none. The graph then
                    // scrolls independently of the timeline.
                    val sScrollState = scrollState ?: rememberScrollState(0)
                    TimelineGraphCard(
                        playheadMs = playheadMs,
                        timelineDurationMs = timelineDurationMs,
                        paramLabel = activeParamLabel,
                        propName = activeParamPropName,
                        keyframes = kfs,
                        pixelsPerSecond = timelineZoom,
                        scrollState = sScrollState,
                        timelineStartOffset = 16.dp,
                        16.dp,
                        onClose = { onPrimaryExpandedChange(false) },
                        onTimelineSeek = onTimelineSeek,
                        onMoveKeyframe = { kfX, newT, newV, cpX, cpY -> onKeyframeChanged(activeParamPropName, kfX, newT, newV, cpX, cpY) },
                        onSaveToHistory = onSaveToHistory,
                        activeParamDefault,
                        modifier = Modifier.weight(1f).fillMaxHeight()
                    )
                } else if (isSecondaryExpanded) {
                    val kfs = layer?.keyframes?.get(activeParamPropName) ?: emptyList()
                    // The active keyframe is the last one whose time is at or before the playhead.
                    // With keyframes at 0, 500 and 1200 ms and the playhead at 800 ms, index 1 is
                    // picked. With the playhead before every keyframe, or with no keyframes at
                    // all, the index falls back to 0.
                    val activeKfIndex = kfs.indices.lastOrNull { kfs[it].timeMs <= playheadMs } ?: 0
                    // getOrNull turns an empty keyframe list into null, so the curve defaults
                    // below apply instead of throwing.
                    val activeKf = kfs.getOrNull(activeKfIndex)
                    // These defaults are the standard ease-in-out cubic-bezier (0.42, 0, 0.58, 1).
                    // The handler below compares against the same values, so they must be kept in
                    // step.
                    val initialX1 = activeKf?.cp1x ?: 0.42f
                    val initialY1 = activeKf?.cp1y ?: 0.0f
                    val initialX2 = activeKf?.cp2x ?: 0.58f
                    val initialY2 = activeKf?.cp2y ?: 1.0f
                    
                    FlowCurvePanel(
                        paramLabel = activeParamLabel,
                        initialX1 = initialX1,
                        initialY1 = initialY1,
                        initialX2 = initialX2,
                        initialY2 = initialY2,
                        onCurveChanged = { x1, y1, x2, y2 -> 
                            val oldX1 = kfs.getOrNull(activeKfIndex)?.cp1x ?: 0.42f
                            val oldY1 = kfs.getOrNull(activeKfIndex)?.cp1y ?: 0.0f
                            val oldX2 = kfs.getOrNull(activeKfIndex)?.cp2x ?: 0.58f
                            val oldY2 = kfs.getOrNull(activeKfIndex)?.cp2y ?: 1.0f
                            if (x1 != oldX1 || y1 != oldY1 || x2 != oldX2 || y2 != oldY2) {
                                // History is saved, and the change sent, only when a control point
                                // actually differs from the stored or default curve. A callback
                                // that repeats the current curve adds no undo entry.
                                onSaveToHistory()
                                onKeyframeChanged(activeParamPropName, activeKfIndex, x1, y1, x2, y2)
                            }
                        },
                        onClose = { onSecondaryExpandedChange(false) },
                        modifier = Modifier.weight(1f).fillMaxHeight()
                    )
                }
            } else {
                // Effect list, or a placeholder when the layer has no effects
                if (layer != null && layer.effects.isNotEmpty()) {
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Receives the dialog-index setter so that a row can open the details
                        // dialog below.
                        effectControlsPanelLambda8(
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
                            onParamCommit = onParamCommit,
                            onActiveEffectPropertyChange = onActiveEffectPropertyChange,
                            onSaveToHistory = onSaveToHistory,
                            onOpenEffectsLibrary = onOpenEffectsLibrary
                        )
                    }
                } else {
                    // Shown when there is no layer, or the layer has no effects.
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
            // The bounds check above keeps a stale index, for example after effects were removed,
            // from throwing. Such an index shows no dialog but stays set until replaced.
            val eff = layer.effects[index]
            // Parameters are re-evaluated at the current playhead, so the dialog shows the values
            // at this moment rather than when it was opened.
            val effDetails = getParametersForEffect(layer, playheadMs, layerEffectParams, eff, index)
            val surfaceBg = Color(0xFF1E1E26)
            
            AlertDialog(
                onDismissRequest = { detailsDialogEffectIndex = null },
                confirmButton = {
                    TextButton(onClick = { detailsDialogEffectIndex = null }) {
                        Text(AppSettings.t("close"))
                    }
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
                        effDetails.forEach { p ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(p.label, fontSize = 12.sp, color = Color.Gray)
                                // Integer parameters are truncated, so 2.9 shows as "2". Others
                                // are shown to two decimals, so 3.14159 shows as "3.14". The
                                // format uses the default locale, so the decimal separator can be
                                // a comma.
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
