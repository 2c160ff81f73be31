/*
 * Looks up, rewrites and summarizes a tree of timeline layers in which composition layers hold
 * child layers in nestedLayers. Searches are depth-first and return the first match in list order.
 * The update and replace functions build new lists and copy each composition along the way, so the
 * input lists are not changed.
 */
package com.galbelia.app.ui.editor.utils

import com.galbelia.app.ui.editor.components.dialogs.CompositionSettingsItem
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * Rekurzívan megkeresi az adott azonosítójú réteget a fa bármely mélységében.
 */
fun findLayerInTree(layersList: List<TimelineLayer>, targetId: String): TimelineLayer? {
    for (l in layersList) {
        if (l.id == targetId) return l
        // Only composition layers are descended into, so the children of a non-composition layer
        // are never searched.
        if (l.isComposition) {
            val found = findLayerInTree(l.nestedLayers, targetId)
            if (found != null) return found
        }
    }
    return null
}

/**
 * Rekurzívan megkeresi az adott azonosítójú réteget (kompozíciót) a beágyazott kompozíciókban is.
 */
fun findNestedComposition(layersList: List<TimelineLayer>, targetId: String): TimelineLayer? {
    for (l in layersList) {
        if (l.id == targetId) return l
        if (l.isComposition) {
            val found = findNestedComposition(l.nestedLayers, targetId)
            if (found != null) return found
        }
    }
    return null
}

/**
 * Rekurzív fa-módosító map pure funkció mélységi rétegei számára.
 */
fun updateLayerInTree(
    layersList: List<TimelineLayer>,
    targetId: String,
    update: (TimelineLayer) -> TimelineLayer
): List<TimelineLayer> {
    // Every layer whose id matches is passed to update, and its own children are not visited. All
    // other compositions are copied with rewritten children, even when nothing inside them
    // matched.
    return layersList.map { l ->
        if (l.id == targetId) update(l)
        else if (l.isComposition) {
            l.copy(nestedLayers = updateLayerInTree(l.nestedLayers, targetId, update))
        } else l
    }
}

/**
 * Rekurzívan lecseréli az adott azonosítójú réteget a megadott rétegekre.
 */
fun replaceLayerInTree(
    layersList: List<TimelineLayer>,
    targetId: String,
    replacement: List<TimelineLayer>
): List<TimelineLayer> {
    val result = mutableListOf<TimelineLayer>()
    for (l in layersList) {
        if (l.id == targetId) {
            // An empty replacement deletes the matched layer, and a list of several layers is
            // spliced in at its position.
            result.addAll(replacement)
        } else if (l.isComposition) {
            result.add(l.copy(nestedLayers = replaceLayerInTree(l.nestedLayers, targetId, replacement)))
        } else {
            result.add(l)
        }
    }
    return result
}

/**
 * Kiszámolja a kompozíciók dinamikus maximális idejét (Fit-to-content).
 */
fun calculateCompositionDuration(
    layer: TimelineLayer,
    lengthMode: String,
    customDurationMs: Long
): Long {
    // Outside Custom mode the length is the latest child end time, e.g. children ending at 3000
    // and 4500 ms give 4500. A composition with no children falls back to its own durationMs.
    return if (lengthMode == "Custom") customDurationMs else layer.nestedLayers.maxOfOrNull { it.startTimeMs + it.durationMs } ?: layer.durationMs
}

/**
 * Rekurzívan összegyűjti a fa összes kompozíciójának beállításait.
 */
fun collectCompositionSettings(layersList: List<TimelineLayer>): List<CompositionSettingsItem> {
    val list = mutableListOf<CompositionSettingsItem>()

    fun recurse(layers: List<TimelineLayer>) {
        for (l in layers) {
            if (l.isComposition) {
                list.add(
                    CompositionSettingsItem(
                        id = l.id,
                        displayName = l.name,
                        name = l.name,
                        ratio = l.compositionRatio,
                        width = l.compositionWidth,
                        height = l.compositionHeight,
                        fps = l.compositionFps,
                        bgColor = l.compositionBgColor,
                        lengthMode = l.compositionLengthMode,
                        customDurationMs = l.compositionCustomDurationMs,
                        false
                    )
                )
                // Recursing after adding the parent lists compositions in pre-order, so each
                // parent comes before the compositions nested in it.
                recurse(l.nestedLayers)
            }
        }
    }
    recurse(layersList)
    return list
}
