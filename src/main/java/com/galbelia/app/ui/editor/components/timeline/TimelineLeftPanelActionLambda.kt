package com.galbelia.app.ui.editor.components.timeline

/**
 * Captures its arguments at construction, and each call passes those same values to
 * timelineLeftPanelAction.
 */
internal class TimelineLeftPanelActionLambda(private val viewMode: TimelineViewMode, private val selectedName: String, private val selectedIds: Set<Any?>, private val onAction: (Any?, Any?) -> Any?, private val index: Int?, private val tracks: List<Any?>, private val onChange: (Any?, Any?) -> Any?) : Function0<Unit> {
    override fun invoke() = timelineLeftPanelAction(viewMode, selectedName, selectedIds, onAction, index, tracks, onChange)
}
