package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable

/**
 * Forwards all arguments positionally to timelineLeftPanelContent. Several share the type (Any?)
 * -> Any?, so swapping two of them still compiles.
 */
@Composable
internal fun TimelineLeftPanelContent(isCollapsed: Boolean, panelWidth: Float, viewMode: TimelineViewMode, rowHeight: Float, tracks: List<Any?>, keyframeTracks: List<Any?>, selectedName: String, headerHeight: Float, subtitle: String, selectedIds: Set<Any?>, isLocked: Boolean, scrollState: ScrollState, onToggle: (Any?) -> Any?, onAdd: () -> Any?, onSelect: (Any?) -> Any?, onRemove: (Any?) -> Any?, onRename: (Any?) -> Any?, rowContent: (Any?, Any?) -> Any?, headerContent: (Any?, Any?) -> Any?) = timelineLeftPanelContent(isCollapsed, panelWidth, viewMode, rowHeight, tracks, keyframeTracks, selectedName, headerHeight, subtitle, selectedIds, isLocked, scrollState, onToggle, onAdd, onSelect, onRemove, onRename, rowContent, headerContent)
