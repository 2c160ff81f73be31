package com.galbelia.app.ui.editor.components.panels

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EffectControlsPanelTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private fun show(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
    }

    @Test
    fun rowsAndMenusHandTheEffectSlotOn() {
        val calls = mutableListOf<String>()
        val layer = TimelineLayer("L", "Clip", Color.Red, 5000L, effects = listOf("Gaussian Blur", "Pixelate"))
        show {
            EffectControlsPanel(
                layerId = "L", layers = listOf(layer), expandedEffectIndex = 0, onExpandedEffectIndexChange = {},
                activeEffectProperty = "", onActiveEffectPropertyChange = {},
                layerEffectParams = mapOf("L_effect_0_blur" to 40f), layerDisabledEffects = mapOf("L_1" to true),
                onDismiss = {}, onOpenEffectsLibrary = {}, onRemoveEffect = { calls += "remove $it" },
                onToggleEffectDisable = { i, off -> calls += "disabled $i $off" },
                onEffectParamChange = { key, v -> calls += "$key=$v" }, onSaveToHistory = {},
                onPasteEffect = { calls += "paste after $it" }, onPasteEffectSettings = { calls += "settings $it" },
                onClearAllEffects = { calls += "clear" }, copiedEffectName = "Pixelate", hasCopiedEffect = true
            )
        }
        rule.onNodeWithText("40").assertExists()
        rule.onNodeWithText("Horiz").performClick()
        rule.onAllNodesWithContentDescription("Toggle Visibility")[1].performClick()
        rule.onAllNodesWithContentDescription("Options")[0].performClick()
        rule.onNodeWithText("Paste").assertDoesNotExist()
        rule.onNodeWithText("Reset").performClick()
        rule.onAllNodesWithContentDescription("Options")[1].performClick()
        rule.onNodeWithText("Paste").performClick()
        rule.onNodeWithContentDescription("Panel Menu").performClick()
        rule.onNodeWithText("Paste Effect").performClick()
        rule.onNodeWithContentDescription("Panel Menu").performClick()
        rule.onNodeWithText("Clear All Effects").performClick()
        rule.onNodeWithContentDescription("Remove").performClick()
        assertEquals(
            listOf(
                "effect_0_direction=1.0", "disabled 1 false",
                "effect_0_blur=15.0", "effect_0_direction=0.0", "effect_0_repeat_edge=1.0", "effect_0_channels=0.0",
                "settings 1", "paste after 1", "clear", "remove 0"
            ),
            calls
        )
    }

    @Test
    fun libraryHandsOnOnlyImplementedEffects() {
        val calls = mutableListOf<String>()
        show { EffectsPanel(onDismiss = {}, onReset = {}, onPreviewEffect = { calls += "preview $it" }, onEffectClicked = { calls += "add $it" }) }
        rule.onNodeWithText("Mirror").performClick()
        rule.onNodeWithText("Shakes").performClick()
        rule.onNodeWithText("Hard Shake").performClick()
        assertEquals(listOf("preview Mirror", "add Mirror"), calls)
    }
}
