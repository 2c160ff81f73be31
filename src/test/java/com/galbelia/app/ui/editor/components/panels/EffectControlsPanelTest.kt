/*
 * Checks the effect controls panel and the effects library through the callbacks they fire. Most
 * tests log those callbacks as strings. The move test instead rebuilds the layer state the panel
 * reads from. The panel reads stored params keyed with the layer id and effect index, such as
 * L_effect_0_blur, and disabled flags keyed as L_1. The keys it reports back leave out the layer
 * id. In the drag test each move goes back through a snapshot state, so the next frame shows the
 * new order and the next move starts from it.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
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

    /**
     * Builds a fresh activity on each call and sets the composable as its content; the empty
     * compose rule then finds it there.
     */
    private fun show(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
    }

    @Test
    fun rowsAndMenusHandTheEffectSlotOn() {
        val calls = mutableListOf<String>()
        // Two effects: index 0 is Gaussian Blur, and index 1 is Pixelate, which also matches
        // copiedEffectName.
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
        // The stored blur of 40 under L_effect_0_blur shows for the expanded effect 0.
        rule.onNodeWithText("40").assertExists()
        // Horiz sets the expanded effect's direction to 1, the first logged call.
        rule.onNodeWithText("Horiz").performClick()
        // Effect 1 starts disabled through the L_1 flag, so toggling its visibility reports
        // disabled 1 false.
        rule.onAllNodesWithContentDescription("Toggle Visibility")[1].performClick()
        rule.onAllNodesWithContentDescription("Options")[0].performClick()
        // Row 0 is Gaussian Blur, not the copied Pixelate, so its menu offers no Paste. Row 1's
        // menu below does offer it, and it reports settings 1.
        rule.onNodeWithText("Paste").assertDoesNotExist()
        // Reset on effect 0 writes its four parameters back in the order asserted: blur 15,
        // direction 0, repeat_edge 1, channels 0.
        rule.onNodeWithText("Reset").performClick()
        rule.onAllNodesWithContentDescription("Options")[1].performClick()
        rule.onNodeWithText("Paste").performClick()
        rule.onNodeWithContentDescription("Panel Menu").performClick()
        // Pasting a whole effect from the panel menu inserts after index 1, the last effect here.
        rule.onNodeWithText("Paste Effect").performClick()
        rule.onNodeWithContentDescription("Panel Menu").performClick()
        rule.onNodeWithText("Clear All Effects").performClick()
        // Only one Remove node exists in this layout, and it reports effect 0, the expanded one.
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
    fun draggingAnEffectDownTwoRowsInOneGestureMovesItLast() {
        // The layer is snapshot state, so the copy made in onMoveEffect recomposes the panel with
        // the new order.
        var layer by mutableStateOf(TimelineLayer("L", "Clip", Color.Red, 5000L, effects = listOf("Gaussian Blur", "Pixelate", "Mirror")))
        show {
            // As the editor does, the move is applied to the layer this composition shows.
            val shown = layer
            EffectControlsPanel(
                layerId = "L", layers = listOf(shown), expandedEffectIndex = -1, onExpandedEffectIndexChange = {},
                activeEffectProperty = "", onActiveEffectPropertyChange = {}, layerEffectParams = emptyMap(), layerDisabledEffects = emptyMap(),
                onDismiss = {}, onOpenEffectsLibrary = {}, onRemoveEffect = {}, onToggleEffectDisable = { _, _ -> },
                onEffectParamChange = { _, _ -> }, onSaveToHistory = {},
                onMoveEffect = { from, to -> layer = shown.copy(effects = shown.effects.toMutableList().apply { add(to, removeAt(from)) }) }
            )
        }
        // The handle is 26 px high: past the touch slop each 26 px moves the effect one row, a move a frame.
        rule.onAllNodesWithContentDescription("Drag Handle", useUnmergedTree = true)[0].performTouchInput { down(center) }
        // Across the 90 px of movement, Gaussian Blur moves from index 0 to 1, giving Pixelate,
        // Gaussian Blur, Mirror. It then moves from 1 to 2, giving Pixelate, Mirror, Gaussian
        // Blur.
        for (dy in listOf(30f, 30f, 30f)) {
            rule.onRoot().performTouchInput { moveBy(Offset(0f, dy)) }
            // Waiting after each move lets the new layer compose, so the next move's callback
            // copies the updated list instead of the one from before the gesture.
            rule.waitForIdle()
        }
        rule.onRoot().performTouchInput { up() }
        rule.waitForIdle()
        assertEquals(listOf("Pixelate", "Mirror", "Gaussian Blur"), layer.effects)
    }

    @Test
    fun libraryHandsOnOnlyImplementedEffects() {
        val calls = mutableListOf<String>()
        // The library reports only previews and adds, logged in tap order.
        show { EffectsPanel(onDismiss = {}, onReset = {}, onPreviewEffect = { calls += "preview $it" }, onEffectClicked = { calls += "add $it" }) }
        // Tapping Mirror previews it and then adds it, the two entries asserted.
        rule.onNodeWithText("Mirror").performClick()
        rule.onNodeWithText("Shakes").performClick()
        // Hard Shake, inside the Shakes group, fires neither callback, so the log holds only
        // Mirror's two entries.
        rule.onNodeWithText("Hard Shake").performClick()
        assertEquals(listOf("preview Mirror", "add Mirror"), calls)
    }
}
