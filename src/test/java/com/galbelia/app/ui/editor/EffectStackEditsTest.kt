/*
 * Checks that effect-stack edits on a TimelineLayer (remove, move, clear, copy, paste settings,
 * paste, duplicate) keep each effect's stored values, disabled flag and keyframes with that effect
 * when its index changes. Each edit returns a new layer and also rewrites the shared mutable maps
 * it is given. In these tests the maps use keys "<layerId>_effect_<index>_<name>" for values and
 * "<layerId>_<index>" for disabled flags. The result is checked by running the layer through
 * EffectExportResolver.resolveAll, as the engine would get it.
 */
package com.galbelia.app.ui.editor

import androidx.compose.ui.graphics.Color
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import org.junit.Assert.assertEquals
import org.junit.Test

class EffectStackEditsTest {

    /**
     * Every test layer is red, 5000 ms long and named by its id, with its effects in the order
     * given.
     */
    private fun layer(id: String, start: Long, vararg effects: String, keyframes: Map<String, List<Keyframe>> = emptyMap()) =
        TimelineLayer(id, id, Color.Red, 5000L, startTimeMs = start, effects = effects.toList(), keyframes = keyframes)

    /** What the engine gets for the layer: each pass's type and first value. */
    private fun passes(l: TimelineLayer, params: Map<String, Float>, disabled: Map<String, Boolean>, timeMs: Long = 0L) =
        EffectExportResolver.resolveAll(l.id, l.effects, l.keyframes, timeMs, params, disabled).map { it.effectType to it.blurRadius }

    @Test
    fun removeMoveAndClearKeepEachEffectsSettingsWithIt() {
        // L has three effect values, one layer-wide value and one entry for another layer, M. Only
        // the L effect keys may move or disappear.
        val params = mutableMapOf("L_effect_0_pixel_size" to 4f, "L_effect_1_blur" to 7f, "L_effect_2_levels" to 3f, "L_brightness" to 0.1f, "M_effect_0_blur" to 9f)
        val disabled = mutableMapOf("L_1" to true)
        var l = layer("L", 0L, "Pixelate", "Gaussian Blur", "Posterize", keyframes = mapOf("effect_2_levels" to listOf(Keyframe(0L, 5f))))

        // Removing Pixelate shifts Blur to index 0, and its disabled flag moves from "L_1" to
        // "L_0". Only Posterize then resolves, and its value is 5, from the keyframe now under
        // effect_1_levels, not the stored 3.
        l = l.removeEffect(0, params, disabled)
        assertEquals(listOf(50 to 5f), passes(l, params, disabled))
        // Removing "L_0" turns Blur back on before Posterize moves from index 1 to 0. Blur then
        // resolves second, with the 7 that followed it through both edits.
        l = l.moveEffect(1, 0, params, disabled.apply { remove("L_0") })
        assertEquals(listOf("Posterize", "Gaussian Blur"), l.effects)
        assertEquals(listOf(50 to 5f, 1 to 7f), passes(l, params, disabled))

        // A flag set just before the clear, so the clear must drop it too.
        disabled["L_1"] = true
        l = l.clearEffects(params, disabled)
        assertEquals(emptyList<String>(), l.effects)
        assertEquals(emptyMap<String, List<Keyframe>>(), l.keyframes)
        assertEquals(mapOf("L_brightness" to 0.1f, "M_effect_0_blur" to 9f), params)
        assertEquals(emptyMap<String, Boolean>(), disabled)
    }

    @Test
    fun copiedSettingsPasteOntoAnotherLayerWithKeyframesAtTheSamePlaceInTheClip() {
        val params = mutableMapOf("A_effect_0_blur" to 12f, "B_effect_0_blur" to 30f)
        val disabled = mutableMapOf<String, Boolean>()
        val a = layer("A", 1000L, "Gaussian Blur", keyframes = mapOf("effect_0_direction" to listOf(Keyframe(1500L, 2f))))
        // The copy holds effect 0's value 12 and its keyframe. That keyframe sits at 1500 ms on a
        // layer starting at 1000 ms, so it is 500 ms into the clip.
        val clip = a.copyEffect(0, params)

        // Pasting onto B, which starts at 3000 ms, overwrites B's 30 with 12 and moves the
        // keyframe to 3000 + 500 = 3500 ms.
        val b = layer("B", 3000L, "Gaussian Blur").pasteEffectSettings(0, clip, params)
        assertEquals(12f, params["B_effect_0_blur"])
        assertEquals(listOf(Keyframe(3500L, 2f)), b.keyframes["effect_0_direction"])

        // C starts at 0 ms, so the pasted keyframe lands at 500 ms. duplicateEffect(1) adds a
        // second Gaussian Blur after the pasted one.
        val c = layer("C", 0L, "Invert").pasteEffect(0, clip, params, disabled).duplicateEffect(1, params, disabled)
        assertEquals(listOf("Invert", "Gaussian Blur", "Gaussian Blur"), c.effects)
        // The duplicate at index 2 resolves with the same value, 12, as the blur it was copied
        // from.
        assertEquals(listOf(46 to 100f, 1 to 12f, 1 to 12f), passes(c, params, disabled, timeMs = 500L))
        // The duplicate's keyframe key is renumbered to its new index, 2.
        assertEquals(listOf(Keyframe(500L, 2f)), c.keyframes["effect_2_direction"])
    }
}
