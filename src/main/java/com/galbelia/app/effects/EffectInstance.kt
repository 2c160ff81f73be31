package com.galbelia.app.effects

import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe

/**
 * A single effect slot in a clip's effect stack.
 *
 * @param index      Position in the stack (0-based).
 * @param name       Human-readable name as stored in the layer's effects list (e.g. "Motion Tile")
 * @param isEnabled  When false, the effect is skipped during resolveAll
 * @param definition The resolved ClipEffect object, null if not implemented (skipped silently)
 */
data class EffectInstance(
    val index: Int,
    val name: String,
    val isEnabled: Boolean,
    val definition: ClipEffect?
) {
    fun resolve(
        layerId: String,
        params: Map<String, Float>,
        keyframes: Map<String, List<Keyframe>>,
        timeMs: Long,
        baseBrightness: Float
    ): EffectExportResolver.ResolvedEffect? {
        // A disabled slot yields null even when its definition exists, and an unknown name (null
        // definition) also yields null; resolveAll drops both.
        if (!isEnabled) return null
        return definition?.resolve(layerId, index, params, keyframes, timeMs, baseBrightness)
    }
}
