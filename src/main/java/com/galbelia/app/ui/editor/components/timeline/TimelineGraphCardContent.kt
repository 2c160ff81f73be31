package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Passes every argument unchanged and in the same order to timelineGraphCardBody, so any parameter
 * reordering must be mirrored there.
 */
@Composable
internal fun TimelineGraphCardContent(color1: Long, color2: Long, title: String, subtitle: String, items: List<Any?>, width: Float, scrollState: ScrollState, height: Float, padding: Float, onClick: () -> Any?, onChange: (Any?) -> Any?, content: (Any?, Any?, Any?, Any?, Any?) -> Any?, onDone: () -> Any?, spacing: Float, modifier: Modifier) = timelineGraphCardBody(color1, color2, title, subtitle, items, width, scrollState, height, padding, onClick, onChange, content, onDone, spacing, modifier)
