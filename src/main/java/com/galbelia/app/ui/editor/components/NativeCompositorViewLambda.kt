package com.galbelia.app.ui.editor.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * Defaults describe a 1080x1920 composition at full preview quality, with no zoom, pan or
 * rotation, full opacity and volume, and a black background.
 */
@Composable
fun NativeCompositorView(
    layers: List<TimelineLayer>,
    currentTimeMs: Long,
    isPlaying: Boolean,
    bakedUris: Map<String, String> = emptyMap(),
    layerUris: Map<String, String> = emptyMap(),
    overlay: (@Composable BoxScope.() -> Unit)? = null,
    modifier: Modifier = Modifier,
    compositionWidth: Int = 1080,
    compositionHeight: Int = 1920,
    previewQuality: Float = 1.0f,
    zoom: Float = 1.0f,
    panX: Float = 0f,
    panY: Float = 0f,
    rotation: Float = 0f,
    opacity: Float = 1.0f,
    volume: Float = 1.0f,
    background: String = "#000000",
    strokeWidth: Float = 0f,
    borderWidth: Float = 0f,
    paddingStart: Float = 0f,
    paddingTop: Float = 0f,
    paddingEnd: Float = 0f,
    paddingBottom: Float = 0f,
    handleSize: Float = 14f,
    trackHeight: Float = 48f,
    timelineScale: Float = 0.3f,
    playheadX: Float = 0f,
) {
}
