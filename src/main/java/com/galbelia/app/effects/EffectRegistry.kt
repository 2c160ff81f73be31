/*
 * Turns a layer's stored effect names into ClipEffect definitions, which EffectStack.fromLayer
 * attaches to each EffectInstance. The map is built once from a fixed list of effect objects,
 * keyed by each effect's id in lowercase. get lowercases the name, tries an exact key first and
 * then falls back to a few hard-coded display-name aliases. A null from get leaves the instance
 * without a definition, so that slot resolves to nothing. isImplemented only reports whether get
 * found a match.
 */
package com.galbelia.app.effects

import com.galbelia.app.effects.blur.CcForceMotionBlurEffect
import com.galbelia.app.effects.blur.DirectionalBlurEffect
import com.galbelia.app.effects.blur.FastBoxBlurEffect
import com.galbelia.app.effects.blur.GaussianBlurEffect
import com.galbelia.app.effects.blur.LensBlurEffect
import com.galbelia.app.effects.blur.MotionBlurEffect
import com.galbelia.app.effects.blur.PixelMotionBlurEffect
import com.galbelia.app.effects.blur.RadialBlurEffect
import com.galbelia.app.effects.distort.BulgeEffect
import com.galbelia.app.effects.distort.KaleidoscopeEffect
import com.galbelia.app.effects.distort.MirrorEffect
import com.galbelia.app.effects.distort.OpticsCompensationEffect
import com.galbelia.app.effects.distort.PolarCoordinatesEffect
import com.galbelia.app.effects.distort.SqueezeEffect
import com.galbelia.app.effects.distort.TilesEffect
import com.galbelia.app.effects.distort.TransformEffect
import com.galbelia.app.effects.distort.TurbulentDisplaceEffect
import com.galbelia.app.effects.distort.WaveWarpEffect
import com.galbelia.app.effects.glitch.ChromaticAberrationEffect
import com.galbelia.app.effects.glitch.DigitalGlitchEffect
import com.galbelia.app.effects.glitch.FindEdgesEffect
import com.galbelia.app.effects.glitch.PixelateEffect
import com.galbelia.app.effects.glitch.PosterizeTimeEffect
import com.galbelia.app.effects.glitch.RgbSplitEffect
import com.galbelia.app.effects.glitch.ScanlineGlitchEffect
import com.galbelia.app.effects.glitch.VhsStaticEffect
import com.galbelia.app.effects.light.ColorBalanceEffect
import com.galbelia.app.effects.light.DeepGlowEffect
import com.galbelia.app.effects.light.InvertEffect
import com.galbelia.app.effects.light.StrobeLightEffect
import com.galbelia.app.effects.light.TintEffect
import com.galbelia.app.effects.light.VignetteEffect
import com.galbelia.app.effects.shake.SShakeEffect
import com.galbelia.app.effects.sharpen.SharpenEffect
import com.galbelia.app.effects.stylize.DropShadowEffect
import com.galbelia.app.effects.stylize.InnerShadowEffect
import com.galbelia.app.effects.stylize.NoiseEffect
import com.galbelia.app.effects.stylize.PosterizeEffect

/**
 * Central registry of all implemented effects.
 * Keys are the lowercase effect ids.
 * Unknown effects return null (skipped silently in resolveAll).
 */
object EffectRegistry {

    /**
     * associateBy keeps the last element for a repeated key, so if two effects had the same id
     * ignoring case, the later one in this list would win. The category groupings only arrange the
     * list and do not change lookup.
     */
    private val registry: Map<String, ClipEffect> = listOf(
        // Distortion
        TilesEffect,
        MirrorEffect,
        WaveWarpEffect,
        BulgeEffect,
        SqueezeEffect,
        KaleidoscopeEffect,
        TransformEffect,
        TurbulentDisplaceEffect,
        OpticsCompensationEffect,
        PolarCoordinatesEffect,

        // Shake
        SShakeEffect,

        // Blur
        GaussianBlurEffect,
        LensBlurEffect,
        FastBoxBlurEffect,
        DirectionalBlurEffect,
        RadialBlurEffect,
        MotionBlurEffect,
        CcForceMotionBlurEffect,
        PixelMotionBlurEffect,
        SharpenEffect,

        // Glitch
        DigitalGlitchEffect,
        ScanlineGlitchEffect,
        ChromaticAberrationEffect,
        VhsStaticEffect,
        RgbSplitEffect,
        PixelateEffect,
        FindEdgesEffect,
        PosterizeTimeEffect,

        // Stylize
        PosterizeEffect,

        // Light
        DeepGlowEffect,
        VignetteEffect,
        TintEffect,
        ColorBalanceEffect,
        InvertEffect,
        StrobeLightEffect,

        // Stylize
        DropShadowEffect,
        InnerShadowEffect,
        NoiseEffect
    ).associateBy { it.id.lowercase() }

    /** Case-insensitive lookup by id. Also handles common display-name aliases. */
    fun get(name: String): ClipEffect? {
        // The same lowercasing is applied to the ids, so "RGB_Split" and "rgb_split" reach the
        // same entry. Kotlin's lowercase() does not depend on the device locale.
        val key = name.lowercase()
        // An exact id match always wins, so an alias below is used only when no registered id
        // equals the key.
        return registry[key]
            ?: when {
                // Aliases are compared with the lowercased key, so the stored name "Motion Tile"
                // matches here.
                key == "motion tile"        -> TilesEffect
                // Both spellings resolve to the same directional blur effect.
                key == "direction blur"     -> DirectionalBlurEffect
                key == "directional blur"   -> DirectionalBlurEffect
                // This check is looser than the exact aliases above it. Any name starting with
                // "s_shake" or containing "sapphire" anywhere, such as "Sapphire S_Shake", returns
                // SShakeEffect. The when branches are tested from the top, so the earlier aliases
                // take precedence.
                key.startsWith("s_shake") ||
                key.contains("sapphire")    -> SShakeEffect
                else                        -> null
            }
    }

    /** Returns true if an effect is implemented and can be resolved. */
    fun isImplemented(name: String): Boolean = get(name) != null
}
