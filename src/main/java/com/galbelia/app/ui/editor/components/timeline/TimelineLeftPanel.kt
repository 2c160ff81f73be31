/*
 * Draws the left-hand column of the timeline editor, either as a narrow strip that expands on tap
 * or as a full panel with a header, a scrolling list of rows and a footer. In track view each
 * entry of groupedTracks gets visibility, audio and lock toggles that act on the whole track and
 * send one updated copy per layer through onUpdateLayer. In layer view each layer gets a
 * LayerHeader with its own toggles, listed last-first and shifted while dragged. The footer opens
 * TimelineAddLayerMenu, keeps its three submenus mutually exclusive through local state, and holds
 * the reorder and collapse buttons. The panel stores no layer data: every change goes out through
 * the callbacks and returns as new parameters.
 */
package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reads all data from its parameters and reports every edit, selection, add or collapse request
 * through the callbacks, so the caller must feed the changed lists back in for the display to
 * update.
 */
@Composable
fun TimelineLeftPanel(
    collapsed: Boolean,
    width: androidx.compose.ui.unit.Dp,
    viewMode: TimelineViewMode,
    rowHeight: Dp,
    groupedTracks: List<GroupedTrack>,
    layers: List<TimelineLayer>,
    draggingLayerId: String?,
    dragOffsetY: Float,
    activeLayerId: String?,
    selectedLayerIds: Set<String>,
    isReorderingEnabled: Boolean,
    verticalScrollState: ScrollState,
    onCollapsedChange: (Boolean) -> Unit,
    onReorderingEnabledToggle: () -> Unit,
    onAddLayer: (String) -> Unit,
    onUpdateLayer: (TimelineLayer) -> Unit,
    onLayerSelect: (String) -> Unit,
    onTrackAction: ((trackIndex: Int, Boolean) -> Unit)? = null,
    onLayerAction: ((layerId: String?, Boolean) -> Unit)? = null
) {
    // Used as a remember key, a separate copy means an in-place change to the caller's list still
    // differs from the stored key and triggers a recompute.
    val drawLayers = layers.toList() // Copy
    // Track of the active layer, falling back to the first selected layer
    val targetTrack = remember(activeLayerId, selectedLayerIds, drawLayers) {
        // The active layer wins; otherwise the first element of selectedLayerIds is used, so with
        // several selected ids the result follows that set's iteration order.
        val id = activeLayerId ?: selectedLayerIds.firstOrNull()
        // Gives null when nothing is active or selected, or when the id matches no layer.
        if (id != null) layers.find { it.id == id }?.trackIndex else null
    }
    // trackIndex is zero-based, so a target track of 2 is labelled T3.
    val targetTrackLabel = targetTrack?.let { "T${it + 1}" }

    if (!collapsed) {
        // The last layer in the list becomes the top row: layers [A, B, C] render as C, B, A, and
        // the loop index below counts positions in this reversed order.
        val reversedLayers = remember(layers.toList()) { layers.reversed() }
        Column(
            modifier = Modifier
                .width(width)
                .fillMaxHeight()
                .background(Color(0xFF1E1E1E))
                .border(1.dp, Color(0xFF2A2A2A))
        ) {
            // These flags are remembered inside the expanded branch, so collapsing the panel
            // removes them from composition and the menu starts closed when the panel opens again.
            var showAddMenu by remember { mutableStateOf(false) }
            var showFirstSubmenu by remember { mutableStateOf(false) }
            var showSecondSubmenu by remember { mutableStateOf(false) }
            var showThirdSubmenu by remember { mutableStateOf(false) }

            // Header Part
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(34.dp)
                    .background(Color(0xFF252525))
                    .padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                // The header row's 4 dp padding plus the outer Box's 4 dp gives 8 dp, matching the
                // content rows' padding so each 24 dp header column sits above the matching column
                // of toggles.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The header icons are fixed labels for the columns below and do not reflect
                    // any layer's state.
                    if (viewMode == TimelineViewMode.TRACK_VIEW) {
                        Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
                            // Stands above the column that shows each track's label.
                            Text(text = "T", color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        }
                        Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
                            Icon(imageVector = Icons.Default.Visibility, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.Gray)
                        }
                        Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
                            Icon(imageVector = Icons.AutoMirrored.Filled.VolumeUp, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.Gray)
                        }
                        Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
                            Icon(imageVector = Icons.Default.LockOpen, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.Gray)
                        }
                        Spacer(Modifier.weight(1f))
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
                                // An 8 dp box with 4 dp corners is drawn as a circle outline,
                                // marking the first column of the layer rows.
                                Box(
                                    Modifier
                                        .size(8.dp)
                                        .border(1.2.dp, Color.Gray, RoundedCornerShape(4.dp))
                                )
                            }
                            Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
                                Icon(imageVector = Icons.Default.Visibility, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.Gray)
                            }
                            Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
                                Icon(imageVector = Icons.AutoMirrored.Filled.VolumeUp, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.Gray)
                            }
                            Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
                                Icon(imageVector = Icons.Default.LockOpen, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.Gray)
                            }
                        }
                    }
                }
            }

            // Content
            Column(modifier = Modifier
                .weight(1f)
                .verticalScroll(verticalScrollState)) {
                if (viewMode == TimelineViewMode.TRACK_VIEW) {
                    groupedTracks.forEachIndexed { _, track ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(rowHeight)
                                .drawBehind {
                                    // The line is drawn half a stroke above the bottom edge so the
                                    // whole stroke stays inside the row; at density 2 the width is
                                    // 1 px and the line's centre sits at height minus 0.5 px.
                                    val lw = 0.5.dp.toPx()
                                    drawLine(
                                        color = Color(0xFF2A2A2A),
                                        start = Offset(0f, size.height - lw / 2),
                                        end = Offset(size.width, size.height - lw / 2),
                                        strokeWidth = lw
                                    )
                                }
                                .padding(horizontal = 8.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically
                                ) { 
                                    Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) { 
                                        Text(text = track.label, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Normal) 
                                    } 

                                    // Each toggle below reads this list as it was at composition
                                    // time and copies those layer values when clicked.
                                    val trackLayers = track.layers
                                    // An empty track counts as visible and audible, but not as locked
                                    val anyVisible = trackLayers.isEmpty() || trackLayers.any { it.isVisible }
                                    Box(
                                        Modifier
                                            .width(24.dp)
                                            .clickable { trackLayers.forEach { onUpdateLayer(it.copy(isVisible = !anyVisible)) } },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Icon(
                                            imageVector = if (anyVisible) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                                            contentDescription = "Toggle Track Visibility",
                                            modifier = Modifier.size(14.dp),
                                            tint = if (anyVisible) Color.Gray else Color(0xFFFF4081)
                                        )
                                    }

                                    // Same rule as visibility: one audible layer keeps the icon
                                    // on, and a click mutes every layer; only a fully muted track
                                    // is unmuted by a click.
                                    val anyAudible = trackLayers.isEmpty() || trackLayers.any { it.isAudioEnabled }
                                    Box(
                                        Modifier
                                            .width(24.dp)
                                            .clickable { trackLayers.forEach { onUpdateLayer(it.copy(isAudioEnabled = !anyAudible)) } },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Icon(
                                            imageVector = if (anyAudible) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                                            contentDescription = "Toggle Track Audio",
                                            modifier = Modifier.size(14.dp),
                                            tint = if (anyAudible) Color.Gray else Color(0xFFFF4081)
                                        )
                                    }

                                    // The lock uses the opposite rule: a single unlocked layer
                                    // makes the track read as unlocked, so [locked, unlocked]
                                    // shows LockOpen and a click locks both.
                                    val allLocked = trackLayers.isNotEmpty() && trackLayers.all { it.isLocked }
                                    Box(
                                        Modifier
                                            .width(24.dp)
                                            .clickable { trackLayers.forEach { onUpdateLayer(it.copy(isLocked = !allLocked)) } },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Icon(
                                            imageVector = if (allLocked) Icons.Default.Lock else Icons.Default.LockOpen,
                                            contentDescription = "Toggle Track Lock",
                                            modifier = Modifier.size(14.dp),
                                            tint = if (allLocked) Color(0xFFFFD600) else Color.Gray
                                        )
                                    }
                                    Spacer(Modifier.weight(1f))
                                }
                        }
                    }
                } else {
                     // Mode Layers
                     reversedLayers.forEachIndexed { index, layer ->
                        key(layer.id) {
                            // The dragged row follows dragOffsetY through a layer translation
                            // without relayout, while every other row gets animateItemMovement
                            // with its index, whether any drag is in progress, and a 36 dp step.
                            val itemModifier = if (layer.id == draggingLayerId) {
                                Modifier.graphicsLayer { translationY = dragOffsetY }
                            } else {
                                Modifier.animateItemMovement(index, draggingLayerId != null, 36.dp)
                            }
                            // The first flag is true for the active layer or any selected layer,
                            // the second only for selected ones; each toggle lambda sends a copy
                            // of this layer with that one field flipped.
                            LayerHeader(
                                layer,
                                activeLayerId == layer.id || selectedLayerIds.contains(layer.id),
                                selectedLayerIds.contains(layer.id),
                                { onLayerSelect(layer.id) },
                                { onUpdateLayer(layer.copy(isVisible = !layer.isVisible)) },
                                { onUpdateLayer(layer.copy(isAudioEnabled = !layer.isAudioEnabled)) },
                                { onUpdateLayer(layer.copy(isSolo = !layer.isSolo)) },
                                { onUpdateLayer(layer.copy(isLocked = !layer.isLocked)) },
                                itemModifier,
                                rowHeight
                            )
                        }
                    }
                }
            }

            // Footer Part
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp)
                    .background(Color(0xFF252525)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Takes all width left over after the two 36 dp buttons, and the whole area opens
                // the add menu.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable { showAddMenu = true },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(imageVector = Icons.Filled.Add, contentDescription = "Add Layer or Track", modifier = Modifier.size(16.dp), tint = Color.Gray)
                    // The menu is built inside the add button's Box and receives the open flags,
                    // their toggle handlers, onAddLayer and the two action handlers below.
                    TimelineAddLayerMenu(
                        showAddMenu,
                        {
                            // Dismissing closes the main menu and all submenus, so reopening never
                            // shows a stale submenu.
                            showAddMenu = false
                            showFirstSubmenu = false
                            showSecondSubmenu = false
                            showThirdSubmenu = false
                        },
                        showFirstSubmenu,
                        {
                            // Opening one submenu closes the other two; closing it leaves them as
                            // they are, already closed.
                            showFirstSubmenu = !showFirstSubmenu
                            if (showFirstSubmenu) {
                                showSecondSubmenu = false
                                showThirdSubmenu = false
                            }
                        },
                        showSecondSubmenu,
                        {
                            showSecondSubmenu = !showSecondSubmenu
                            if (showSecondSubmenu) {
                                showFirstSubmenu = false
                                showThirdSubmenu = false
                            }
                        },
                        showThirdSubmenu,
                        {
                            showThirdSubmenu = !showThirdSubmenu
                            if (showThirdSubmenu) {
                                showFirstSubmenu = false
                                showSecondSubmenu = false
                            }
                        },
                        onAddLayer,
                        TimelineLeftPanelActionLambda(viewMode, activeLayerId, selectedLayerIds, onLayerAction, targetTrack, groupedTracks, onTrackAction),
                        {
                            if (viewMode == TimelineViewMode.LAYER_VIEW) {
                                // In layer view the id may be null when nothing is active or
                                // selected, and it is passed on as null.
                                onLayerAction?.invoke(activeLayerId ?: selectedLayerIds.firstOrNull(), false)
                            } else {
                                // With no active or selected layer the target falls back to track
                                // index 0.
                                onTrackAction?.invoke(targetTrack ?: 0, false)
                            }
                        }
                    )
                }
                // The icon turns purple while reordering is enabled and grey otherwise.
                IconButton(onClick = onReorderingEnabledToggle, modifier = Modifier.size(36.dp)) {
                    Icon(
                        imageVector = Icons.Default.DragHandle,
                        contentDescription = "Toggle Drag Reorder",
                        modifier = Modifier.size(16.dp),
                        tint = if (isReorderingEnabled) Color(0xFF7C4DFF) else Color.Gray
                    )
                }
                // Only requests collapsing; the panel changes shape once the caller passes
                // collapsed = true back.
                IconButton(onClick = { onCollapsedChange(true) }, modifier = Modifier.size(36.dp)) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.Gray)
                }
            }
        }
    } else {
        // Mini collapsed view
        Box(
            modifier = Modifier
                .width(width)
                .fillMaxHeight()
                .background(Color(0xFF1E1E1E))
                .clickable { onCollapsedChange(false) },
             contentAlignment = Alignment.BottomCenter
        ) {
            // The whole strip is clickable, so this arrow only marks where to tap and has no
            // handler of its own.
            Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, null, modifier = Modifier.padding(bottom = 8.dp).size(20.dp), tint = Color.Gray)
        }
    }
}
