package com.galbelia.app.effects

import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

/**
 * Ordered stack of EffectInstances for one clip.
 */
data class EffectStack(val instances: List<EffectInstance>) {

    /**
     * Resolve all enabled effects at the given timestamp into ResolvedEffect list.
     * If no effects produce a ResolvedEffect, returns a single passthrough entry
     * carrying the base brightness.
     */
    fun resolveAll(
        layerId: String,
        params: Map<String, Float>,
        keyframes: Map<String, List<Keyframe>>,
        timeMs: Long,
        baseBrightness: Float
    ): List<EffectExportResolver.ResolvedEffect> {
        // This keeps stack order but drops disabled and unknown slots. Each result carries its
        // original slot index, so indices can have gaps.
        val resolved = instances.mapNotNull { it.resolve(layerId, params, keyframes, timeMs, baseBrightness) }
        // Export always gets at least one entry. An empty or all-disabled stack becomes a
        // passthrough with effect type 0 and baseBrightness.
        if (resolved.isEmpty()) {
            return listOf(
                EffectExportResolver.ResolvedEffect(
                    0,
                    brightness = baseBrightness
                )
            )
        }
        return resolved
    }

    /**
     * A missing disabledEffects key counts as enabled. The key uses list position, so the stack's
     * edits (ui/editor/EffectStackEdits.kt) move it with its effect.
     */
    companion object {
        /**
         * Build an EffectStack from the layer's effect names and disabledEffects map.
         * disabledEffects key format: "${layerId}_$index" (e.g. "layer123_2")
         */
        fun fromLayer(
            effects: List<String>,
            layerId: String,
            disabledEffects: Map<String, Boolean>
        ): EffectStack = EffectStack(
            effects.mapIndexed { idx, name ->
                EffectInstance(
                    index = idx,
                    name = name,
                    isEnabled = !(disabledEffects["${layerId}_$idx"] ?: false),
                    definition = EffectRegistry.get(name)
                )
            }
        )
    }
}
