package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/** Re-runs SpeedControlPanel with the captured arguments when its scope recomposes. */
class SpeedPanelLambda1(
    private val speed: Float,
    private val onSpeedChange: (Float) -> Unit,
    private val onSaveToHistory: () -> Unit,
    private val onEditEnd: () -> Unit,
    private val layer: TimelineLayer?,
    private val onTabSelect: (String) -> Unit,
    private val onPropertySelect: (String) -> Unit,
    private val content: @Composable () -> Unit,
    private val hasKeyframe: Boolean,
    private val hasKeyframeAtPlayhead: Boolean,
    private val onKeyframeMove: (Float) -> Unit,
    private val onKeyframeRemove: (Float) -> Unit,
    private val startMs: Long,
    private val endMs: Long,
    private val zoom: Float,
    private val scrollState: ScrollState,
    private val onSeek: (Float) -> Unit,
    private val headerContent: (Long, Long, Float, String, Boolean, () -> Unit) -> Unit,
    private val modifier: Modifier,
    private val changedFlags: Int,
    private val changedFlags1: Int,
    private val defaultFlags: Int,
) : Function2<Composer?, Int, Unit> {
  /**
   * Each restart replays the values captured when this object was created.
   */
  override fun invoke(composer: Composer?, changed: Int) {
    // Setting bit 0 of the stored flags makes SpeedControlPanel run its body on this restart
    // instead of skipping. Every argument is passed, so changedFlags1 and defaultFlags are not
    // needed.
    val restart: @Composable () -> Unit = {
    SpeedControlPanel(
        speed = speed,
        onSpeedChange = onSpeedChange,
        onSaveToHistory = onSaveToHistory,
        onEditEnd = onEditEnd,
        layer = layer,
        onTabSelect = onTabSelect,
        onPropertySelect = onPropertySelect,
        content = content,
        hasKeyframe = hasKeyframe,
        hasKeyframeAtPlayhead = hasKeyframeAtPlayhead,
        onKeyframeMove = onKeyframeMove,
        onKeyframeRemove = onKeyframeRemove,
        startMs = startMs,
        endMs = endMs,
        zoom = zoom,
        scrollState = scrollState,
        onSeek = onSeek,
        headerContent = headerContent,
        modifier = modifier,
    )
    }
    // The restart runs the composable lambda with the composer it is handed.
    @Suppress("UNCHECKED_CAST")
    (restart as (Composer?, Int) -> Unit)(composer, changedFlags or 1)
  }
}
