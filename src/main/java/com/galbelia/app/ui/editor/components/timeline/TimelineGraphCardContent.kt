package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Passes every argument unchanged and in the same order to TimelineGraphCard, whose parameters
 * these are, so any parameter reordering must be mirrored there.
 */
@Composable
internal fun TimelineGraphCardContent(color1: Long, color2: Long, title: String, subtitle: String, items: List<Any?>, width: Float, scrollState: ScrollState, height: Float, padding: Float, onClick: () -> Any?, onChange: (Any?) -> Any?, content: (Any?, Any?, Any?, Any?, Any?) -> Any?, onDone: () -> Any?, spacing: Float, modifier: Modifier) = TimelineGraphCard(color1, color2, title, subtitle, items.filterIsInstance<Keyframe>(), width.dp, scrollState, height.dp, padding.dp, { onClick() }, { onChange(it) }, { i, x1, y1, x2, y2 -> content(i, x1, y1, x2, y2) }, { onDone() }, spacing, modifier)
