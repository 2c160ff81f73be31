package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Forwards all arguments positionally to TimelineLeftPanel, whose parameters these are in order.
 * Several share the type (Any?) -> Any?, so swapping two of them still compiles.
 */
@Composable
internal fun TimelineLeftPanelContent(isCollapsed: Boolean, panelWidth: Float, viewMode: TimelineViewMode, rowHeight: Float, tracks: List<Any?>, keyframeTracks: List<Any?>, selectedName: String, headerHeight: Float, subtitle: String, selectedIds: Set<Any?>, isLocked: Boolean, scrollState: ScrollState, onToggle: (Any?) -> Any?, onAdd: () -> Any?, onSelect: (Any?) -> Any?, onRemove: (Any?) -> Any?, onRename: (Any?) -> Any?, rowContent: (Any?, Any?) -> Any?, headerContent: (Any?, Any?) -> Any?) = TimelineLeftPanel(isCollapsed, panelWidth.dp, viewMode, rowHeight.dp, tracks.filterIsInstance<GroupedTrack>(), keyframeTracks.filterIsInstance<TimelineLayer>(), selectedName, headerHeight, subtitle, selectedIds.filterIsInstance<String>().toSet(), isLocked, scrollState, { onToggle(it) }, { onAdd() }, { onSelect(it) }, { onRemove(it) }, { onRename(it) }, { index, below -> rowContent(index, below) }, { id, after -> headerContent(id, after) })
