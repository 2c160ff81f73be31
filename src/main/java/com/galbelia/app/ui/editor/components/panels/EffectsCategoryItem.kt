package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds the tab-selection state and the two tap callbacks. This class only reads activeTab and
 * never writes it.
 */
internal class EffectsCategoryItem(
    private val onPreviewEffect: (String) -> Unit,
    private val onEffectClicked: (String) -> Unit,
    private val activeTab: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading activeTab.value here makes a tab change recompose this item with the new list.
        val effects = effectsForCategory(activeTab.value)

        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            contentPadding = PaddingValues(horizontal = 2.dp)
        ) {
            // Items have no key, so each card's identity follows its position in the list. A tap on
            // an implemented effect calls onPreviewEffect before onEffectClicked, both with the
            // same label.
            items(effects) { effect ->
                EffectPreviewCard(
                    label = effect,
                    onClick = EffectClickAction(effect, onPreviewEffect, onEffectClicked)
                )
            }
        }
    }
}

/**
 * The effects of a library tab. Matching is exact and case-sensitive, so each accepted spelling of a
 * tab is listed separately. Any other name falls back to the first six "Distort & Warp" effects.
 */
internal fun effectsForCategory(tab: String): List<String> = when (tab) {
    "Glitch" -> listOf(
        "Chromatic Aberration", "VHS Static", "Digital Glitch",
        "RGB Split", "Scanline Glitch", "CC Bender",
        "Pixelate", "Find Edges", "Posterize Time"
    )
    "Light & Leaks", "Light & leaks", "Light Leaks" -> listOf(
        "Deep Glow", "Vignette", "Tint", "Color Balance",
        "Invert", "Strobe Light", "Orange Leak", "Retro Leak",
        "Dreamy Glow", "Sun Flare", "Neon Leak"
    )
    "Blur & Sharp", "Blur & Sharpen" -> listOf(
        "Gaussian Blur", "Lens Blur", "Fast Box Blur", "Directional Blur", "Radial Blur",
        "Motion Blur", "CC Force Motion Blur", "Pixel Motion Blur", "Sharpen"
    )
    "Distort & Warp" -> listOf(
        "Tiles", "Mirror", "Wave Warp", "Bulge", "Squeeze",
        "Kaleidoscope", "Transform", "Turbulent Displace",
        "Optics Compensation", "Polar Coordinates"
    )
    "Stylize & Texture", "Stylize" -> listOf(
        "Drop Shadow", "Inner Shadow", "Posterize", "Noise"
    )
    "Opacity/Visibility", "Opacity/visibilit" -> listOf(
        "Blink", "Block Dissolve", "Dissolve", "Flicker", "Feather", "Pulse Opacity"
    )
    "Shakes" -> listOf(
        "Hard Shake", "Soft Shake", "Wobble Shake", "Bounce Shake",
        "Directional Shake", "Zoom Shake", "Rotation Shake", "Flash Shake"
    )
    "Sapphire Shakes" -> listOf(
        "S_Shake", "S_Shake (Heavy Impact)", "S_Shake (Handheld Drift)",
        "S_Shake (Twitch Glitch)", "S_Shake (Bass Subwoofer)", "S_Shake (RGB Split)"
    )
    else -> listOf(
        "Tiles", "Mirror", "Wave Warp", "Bulge", "Squeeze",
        "Kaleidoscope"
    )
}

/** The library tab that lists [effectName], or "" for a name no tab lists. */
internal fun effectCategoryOf(effectName: String): String =
    effectCategories.firstOrNull { effectName in effectsForCategory(it) } ?: ""
