package com.galbelia.app.ui.editor.components.panels

import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * Connects all target clips to the null object.
 *
 * @param onConnectToNull Lambda called to connect clips.
 * @param targetClips List of clips to connect.
 * @param nullLayer The null clip to connect to.
 */
class ConnectAllToNull(
    private val onConnectToNull: (Set<String>, String) -> Unit,
    private val targetClips: List<TimelineLayer>,
    private val nullLayer: TimelineLayer
) : Function0<Unit> {
    /**
     * All target ids go out in one call along with nullLayer's id. Duplicates collapse in the set,
     * and an empty list still makes the call.
     */
    override fun invoke() {
        onConnectToNull(targetClips.map { it.id }.toSet(), nullLayer.id)
    }
}
