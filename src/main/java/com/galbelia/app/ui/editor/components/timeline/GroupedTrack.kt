package com.galbelia.app.ui.editor.components.timeline

/**
 * One row of the timeline in track view: the layers whose trackIndex is [trackIndex]. The id is
 * "track_<index>", so it names a position, not the layers in it; [label] is one-based ("T1").
 */
data class GroupedTrack(
    val id: String,
    val label: String,
    val trackIndex: Int,
    val layers: List<TimelineLayer>
)
