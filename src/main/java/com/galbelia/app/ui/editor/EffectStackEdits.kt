package com.galbelia.app.ui.editor

import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/*
 * Edits of a layer's effect stack for the effect controls panel. An effect's settings belong to its
 * slot (its index in layer.effects): keyframes "effect_<i>_<param>" on the layer, parameters
 * "<layerId>_effect_<i>_<param>" and the disabled flag "<layerId>_<i>" in the editor's maps. So every
 * edit that changes positions moves those entries with their effects. Each returns the updated
 * layer and updates the maps in place.
 */

private val slotKey = Regex("""effect_(\d+)_(.+)""")

/** Moves the slot entries under [prefix] to the slot [to] gives; slots it maps to null are dropped. */
private fun <V> Map<String, V>.reslot(prefix: String, to: (Int) -> Int?): Map<String, V> =
    entries.mapNotNull { (k, v) ->
        val m = if (k.startsWith(prefix)) slotKey.matchEntire(k.removePrefix(prefix)) else null
        if (m == null) k to v else to(m.groupValues[1].toInt())?.let { "${prefix}effect_${it}_${m.groupValues[2]}" to v }
    }.toMap()

private fun TimelineLayer.reslot(
    effects: List<String>,
    params: MutableMap<String, Float>,
    disabled: MutableMap<String, Boolean>,
    to: (Int) -> Int?
): TimelineLayer {
    val newParams = params.reslot("${id}_", to)
    params.clear()
    params.putAll(newParams)
    val newDisabled = disabled.entries.mapNotNull { (k, v) ->
        val i = if (k.startsWith("${id}_")) k.removePrefix("${id}_").toIntOrNull() else null
        if (i == null) k to v else to(i)?.let { "${id}_$it" to v }
    }.toMap()
    disabled.clear()
    disabled.putAll(newDisabled)
    return copy(effects = effects, keyframes = keyframes.reslot("", to))
}

fun TimelineLayer.removeEffect(index: Int, params: MutableMap<String, Float>, disabled: MutableMap<String, Boolean>) =
    reslot(effects.filterIndexed { i, _ -> i != index }, params, disabled) { i -> if (i == index) null else if (i > index) i - 1 else i }

fun TimelineLayer.moveEffect(from: Int, to: Int, params: MutableMap<String, Float>, disabled: MutableMap<String, Boolean>) =
    reslot(effects.toMutableList().apply { add(to, removeAt(from)) }, params, disabled) { i ->
        when {
            i == from -> to
            from < to && i in from + 1..to -> i - 1
            to < from && i in to until from -> i + 1
            else -> i
        }
    }

/** Removes every effect together with its settings. */
fun TimelineLayer.clearEffects(params: MutableMap<String, Float>, disabled: MutableMap<String, Boolean>) =
    reslot(emptyList(), params, disabled) { null }

/** The effect of [index] with its settings, its keyframes keyed by bare parameter name. */
fun TimelineLayer.copyEffect(index: Int, params: Map<String, Float>) = EffectClipboardData(
    effectName = effects[index],
    params = params.filterKeys { it.startsWith("${id}_effect_${index}_") }.mapKeys { it.key.removePrefix("${id}_effect_${index}_") },
    keyframes = keyframes.filterKeys { it.startsWith("effect_${index}_") }.mapKeys { it.key.removePrefix("effect_${index}_") },
    sourceLayerStartTimeMs = startTimeMs
)

/**
 * Writes [clip]'s settings into slot [index]. Keyframes keep their place relative to the layer's
 * start, so a paste onto a layer starting 2 s later moves them 2 s later.
 */
private fun TimelineLayer.withSettings(index: Int, clip: EffectClipboardData, params: MutableMap<String, Float>): TimelineLayer {
    params.keys.removeAll { it.startsWith("${id}_effect_${index}_") }
    clip.params.forEach { (name, v) -> params["${id}_effect_${index}_$name"] = v }
    val shift = startTimeMs - clip.sourceLayerStartTimeMs
    return copy(
        keyframes = keyframes.filterKeys { !it.startsWith("effect_${index}_") } +
            clip.keyframes.map { (name, kfs) -> "effect_${index}_$name" to kfs.map { it.copy(timeMs = it.timeMs + shift) } }
    )
}

/** Inserts [clip]'s effect with its settings right after [afterIndex] (at 0 on an empty stack). */
fun TimelineLayer.pasteEffect(afterIndex: Int, clip: EffectClipboardData, params: MutableMap<String, Float>, disabled: MutableMap<String, Boolean>): TimelineLayer {
    val at = (afterIndex + 1).coerceIn(0, effects.size)
    return reslot(effects.toMutableList().apply { add(at, clip.effectName) }, params, disabled) { i -> if (i >= at) i + 1 else i }
        .withSettings(at, clip, params)
}

fun TimelineLayer.duplicateEffect(index: Int, params: MutableMap<String, Float>, disabled: MutableMap<String, Boolean>) =
    pasteEffect(index, copyEffect(index, params), params, disabled)

/** Replaces the settings of the effect at [index] by [clip]'s; the menu offers it for the same effect only. */
fun TimelineLayer.pasteEffectSettings(index: Int, clip: EffectClipboardData, params: MutableMap<String, Float>) =
    withSettings(index, clip, params)
