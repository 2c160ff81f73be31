/*
 * Runs effect lists through EffectExportResolver.resolveAll for one layer, "L", and compares each
 * resulting pass as a row of seven engine slots. Static parameters are keyed
 * "L_effect_<index>_<name>", keyframes "effect_<index>_<name>" with no layer prefix, and disabled
 * flags "L_<index>". The layer-wide "L_brightness" shows up in every pass of a layer. Each test
 * covers one effect family and sets only the parameters that make its own rows differ.
 */
package com.galbelia.app.export

import com.galbelia.app.ui.editor.components.timeline.Keyframe
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Each effect family resolved the way the preview (NativeCompositorView) and the export
 * (ExportFrameBaker) resolve a layer, checked on the slots the engine receives.
 */
class EffectExportResolverTest {

    /**
     * Keeps the effect order, so row i belongs to the i-th enabled effect. Each row reads
     * effectType, blurRadius, blurDirX, blurDirY, repeatEdge, blurChannels and brightness.
     */
    private fun resolve(
        effects: List<String>,
        params: Map<String, Float> = emptyMap(),
        keyframes: Map<String, List<Keyframe>> = emptyMap(),
        disabled: Map<String, Boolean> = emptyMap(),
        timeMs: Long = 0L
    ) = EffectExportResolver.resolveAll("L", effects, keyframes, timeMs, params, disabled)
        .map { listOf(it.effectType, it.blurRadius, it.blurDirX, it.blurDirY, it.repeatEdge, it.blurChannels, it.brightness) }

    @Test
    fun blurFamily() {
        // At 1000 ms the blur keyframes reach 10, and that value wins over the static 99 in the
        // first row's radius.
        val passes = resolve(
            listOf("Gaussian Blur", "Fast Box Blur", "Radial Blur", "Motion Blur"),
            params = mapOf(
                "L_brightness" to 0.2f, "L_effect_0_blur" to 99f, "L_effect_0_direction" to 1f, "L_effect_0_channels" to 2f,
                "L_effect_1_passes" to 3f, "L_effect_2_center_y" to 0.25f, "L_effect_3_distance" to 10f
            ),
            keyframes = mapOf("effect_0_blur" to listOf(Keyframe(0L, 0f), Keyframe(1000L, 10f))),
            timeMs = 1000L
        )
        // Every row ends in 0.2 because the layer's brightness goes into each pass.
        assertEquals(
            listOf(
                listOf(1, 10f, 1f, 0f, 1, 2, 0.2f),
                listOf(30, 3f, 3f, 0f, 1, 0, 0.2f),
                listOf(37, 15f, 0f, 500.25f, 1, 0, 0.2f),
                listOf(5, 90f, -90f, 16f, 1, 0, 0.2f)
            ),
            passes
        )
    }

    @Test
    fun distortFamilyCarriesTileOffsetsAndRotationInTheIntSlots() {
        // The tile offsets land in the integer repeatEdge and blurChannels slots of the first row,
        // and the rotation of 45 in the second row's repeatEdge.
        val passes = resolve(
            listOf("Motion Tile", "Transform", "Bulge"),
            mapOf(
                "L_effect_0_offset_x" to -30.7f, "L_effect_0_offset_y" to 150f,
                "L_effect_1_rotation" to 45f, "L_effect_2_expand_on_tiles" to 1f
            )
        )
        assertEquals(
            listOf(
                listOf(29, 100f, 100f, 1f, 69, 200, 0f),
                listOf(38, 0f, 0f, 100f, 45, 0, 0f),
                listOf(34, 0.35f, 0.5f, 1f, 1, 0, 0f)
            ),
            passes
        )
    }

    @Test
    fun glitchFamilySkipsADisabledSlot() {
        // The flag "L_1" turns off the effect at index 1, Pixelate. Only rows for effects 0 and 2
        // come back, and the angle of 90 set for index 2 shows up as the second row's blurDirX.
        val passes = resolve(
            listOf("Digital Glitch", "Pixelate", "Chromatic Aberration"),
            mapOf("L_brightness" to -0.1f, "L_effect_2_angle" to 90f),
            disabled = mapOf("L_1" to true)
        )
        assertEquals(
            listOf(listOf(9, 25f, 350f, 15f, 1, 0, -0.1f), listOf(6, 15f, 90f, 1f, 1, 0, -0.1f)),
            passes
        )
    }

    @Test
    fun lightFamily() {
        assertEquals(
            listOf(listOf(45, 30f, 0f, 0f, 1, 0, 0f), listOf(43, 50f, 70f, 50f, 1, 0, 0f)),
            resolve(listOf("Color Balance", "Vignette"), mapOf("L_effect_0_hue" to 30f))
        )
    }

    @Test
    fun shakeFamilyPassesTheRgbSplitOnlyAboveHalf() {
        // The rgb_split of 15 gives the first row its radius. The plain S_Shake gives a row of
        // zeros.
        assertEquals(
            listOf(listOf(6, 15f, 0f, 0f, 0, 0, 0f), listOf(0, 0f, 0f, 0f, 0, 0, 0f)),
            resolve(listOf("S_Shake (RGB Split)", "S_Shake"), mapOf("L_effect_0_rgb_split" to 15f))
        )
    }

    @Test
    fun sharpenFamily() {
        // The sharpen amount of 5 is carried in blurDirX, not in the radius.
        assertEquals(listOf(listOf(2, 1f, 5f, 1f, 1, 0, 0f)), resolve(listOf("Sharpen"), mapOf("L_effect_0_amount" to 5f)))
    }

    @Test
    fun stylizeFamily() {
        // Posterize's levels of 4 go into the radius slot.
        assertEquals(
            listOf(listOf(50, 4f, 1f, 1f, 1, 0, 0f), listOf(51, 10f, 135f, 1750150f, 75, 0, 0f)),
            resolve(listOf("Posterize", "Drop Shadow"), mapOf("L_effect_0_levels" to 4f))
        )
    }
}
