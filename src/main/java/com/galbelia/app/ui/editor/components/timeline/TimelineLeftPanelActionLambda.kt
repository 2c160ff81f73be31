package com.galbelia.app.ui.editor.components.timeline

/**
 * The add menu's first "Track" item, built with the left panel's values at each composition.
 */
internal class TimelineLeftPanelActionLambda(private val viewMode: TimelineViewMode, private val selectedName: String?, private val selectedIds: Set<String>, private val onAction: ((String?, Boolean) -> Unit)?, private val index: Int?, private val tracks: List<GroupedTrack>, private val onChange: ((Int, Boolean) -> Unit)?) : Function0<Unit> {
    override fun invoke() {
        // In layer view this acts on the active layer, or else the first
        // selected one. The id can be null when nothing is selected. If
        // onLayerAction is null, the click does nothing.
        if (viewMode == TimelineViewMode.LAYER_VIEW) {
            onAction?.invoke(selectedName ?: selectedIds.firstOrNull(), true)
        } else {
            // Without a target track, fall back to the highest track index
            val trackIndex = index ?: (tracks.maxOfOrNull { it.trackIndex } ?: 0)
            // If onTrackAction is null, nothing happens.
            onChange?.invoke(trackIndex, true)
        }
    }
}
