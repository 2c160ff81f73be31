package com.galbelia.app.ui.editor

import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.components.timeline.TRANSITION_GAP_MS
import kotlin.math.abs

/*
 * Transitions at the cuts of the timeline for the transition panel. A cut is where a clip (the
 * outgoing one) meets the next clip of its track (the incoming one), edges within 40 ms as the
 * timeline draws its point. The outgoing clip holds the transition in its transition fields with
 * isOutgoing set, the incoming clip in its incoming fields, both under the id
 * "transition_<outgoing id>". Each edit returns the changed layers.
 */

/** The clip that [outgoing] cuts to on its track, or null where no clip starts at its end. */
fun List<TimelineLayer>.incomingOf(outgoing: TimelineLayer): TimelineLayer? = firstOrNull {
    it.id != outgoing.id && it.trackIndex == outgoing.trackIndex &&
        abs(it.startTimeMs - (outgoing.startTimeMs + outgoing.durationMs)) <= TRANSITION_GAP_MS
}

/**
 * Sets the transition of [type] (0..6; -1, "None", removes it) at the cut after [outgoingId]. Like
 * a drag of the cut's point, it can't be longer than either of the two clips.
 */
fun List<TimelineLayer>.setTransition(outgoingId: String, type: Int, alignment: Int, durationMs: Long): List<TimelineLayer> {
    if (type == -1) return removeTransition(outgoingId)
    val outgoing = find { it.id == outgoingId } ?: return emptyList()
    val incoming = incomingOf(outgoing)
    val id = "transition_${outgoing.id}"
    val clamped = durationMs.coerceAtMost(minOf(outgoing.durationMs, incoming?.durationMs ?: outgoing.durationMs))
    return listOfNotNull(
        outgoing.copy(transitionId = id, transitionType = type, transitionAlignment = alignment, transitionDurationMs = clamped, isOutgoing = true),
        incoming?.copy(
            incomingTransitionId = id, incomingTransitionType = type,
            incomingTransitionAlignment = alignment, incomingTransitionDurationMs = clamped
        )
    )
}

/** Clears the transition at the cut after [outgoingId] from both clips. */
fun List<TimelineLayer>.removeTransition(outgoingId: String): List<TimelineLayer> {
    val outgoing = find { it.id == outgoingId }?.takeIf { it.transitionId != null } ?: return emptyList()
    val incoming = find { it.incomingTransitionId == outgoing.transitionId }
    return listOfNotNull(outgoing.withoutOutgoingTransition(), incoming?.withoutIncomingTransition())
}

/** This clip without the transition at its end. */
fun TimelineLayer.withoutOutgoingTransition(): TimelineLayer =
    copy(transitionId = null, transitionType = 0, transitionAlignment = 0, transitionDurationMs = 0L, isOutgoing = false)

/** This clip without the transition at its start. */
fun TimelineLayer.withoutIncomingTransition(): TimelineLayer = copy(
    incomingTransitionId = null, incomingTransitionType = 0,
    incomingTransitionAlignment = 0, incomingTransitionDurationMs = 0L
)
