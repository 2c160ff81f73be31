package com.galbelia.app.ui.editor.components.timeline

/** Selects whether the timeline shows one row per track or one row per layer. */
enum class TimelineViewMode
{
  TRACK_VIEW,
  LAYER_VIEW,
}
