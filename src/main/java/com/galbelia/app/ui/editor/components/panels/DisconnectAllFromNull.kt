package com.galbelia.app.ui.editor.components.panels

import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * Disconnects all target clips from the null object.
 *
 * @param onDisconnectFromNull Lambda called to disconnect clips.
 * @param targetClips List of clips to disconnect.
 */
class DisconnectAllFromNull(
    private val onDisconnectFromNull: (Set<String>) -> Unit,
    private val targetClips: List<TimelineLayer>
) : Function0<Unit> {
    /**
     * Duplicate clips collapse into one id in the set. An empty list still calls
     * onDisconnectFromNull, with an empty set.
     */
    override fun invoke() {
        onDisconnectFromNull(targetClips.map { it.id }.toSet())
    }
}
