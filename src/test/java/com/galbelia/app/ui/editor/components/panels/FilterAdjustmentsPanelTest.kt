/*
 * Tests the filter and adjustments panel with its state held in the test. params is the map the
 * panel reads and writes, and tab is the active tab. events logs history saves, property
 * selections, keyframe toggles and curve edits. show composes the panel for layer L1 on the test's
 * activity, and drag scrolls a row into view and drags its scrubber. Assertions read the
 * L1-prefixed keys in params and the order of events, where each history save comes before the
 * matching keyframe or curve entry.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The panel as the editor hosts it: every value goes out as "<layerId>_<key>", the keys that
 * NativeCompositorView hands to NativeEngine.setFilterAndAdjustParams.
 */
@RunWith(RobolectricTestRunner::class)
class FilterAdjustmentsPanelTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * A snapshot map, so writes through onParamChanged recompose the panel with the new value.
     */
    private val params = mutableStateMapOf<String, Float>()
    private val events = mutableListOf<String>()
    /**
     * Snapshot state, so onTabChanged switches the composed tab; a test may set it before show to
     * open on a given tab.
     */
    private var tab by mutableStateOf("Filters")
    /**
     * Set up once per test instance; show sets its content and close destroys it.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    // Lets the main looper run what the last gesture posted (Compose's snapshot notifications),
    // which a test's end would otherwise drop for the next test.
    @After fun close() {
        rule.waitForIdle()
        activity.destroy()
    }

    /**
     * Only the curve test passes keyframe layers, a playhead and an open curve; the others show no
     * keyframes at 0 ms.
     */
    private fun show(layers: List<TimelineLayer> = emptyList(), playheadMs: Long = 0L, bezierOpen: Boolean = false) {
        activity.get().setContent {
            FilterAdjustmentsPanel(
                layerId = "L1", mediaUrl = null, layerEffectParams = params,
                onParamChanged = { k, v -> params[k] = v },
                isPickerOpen = false, onPickerActiveChanged = {},
                onToggleKeyframe = { k, v -> events += "keyframe $k=$v" },
                showFlowCurve = bezierOpen,
                onSaveToHistory = { events += "history" },
                onDismiss = {}, activeTab = tab, onTabChanged = { tab = it },
                onSelectProperty = { events += "select $it" },
                keyframeLayers = layers, playheadMs = playheadMs,
                onKeyframeEdited = { k, i, _, _, _, _ -> events += "curve $k#$i" }
            )
        }
    }

    /** Drags the scrubber of a row (its middle) by dx pixels in one move. */
    private fun drag(label: String, dx: Float) {
        // The panel's list comes first; the Filters tab adds the chips and thumbnails.
        rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(label))
        // Down, one move of dx and up in a single gesture, so one long move decides the value.
        rule.onNodeWithText(label).performTouchInput { down(center); moveBy(Offset(dx, 0f)); up() }
    }

    @Test
    fun presetAndStrengthReachTheLayer() {
        show()
        rule.onNodeWithText("Select a filter preset to customize its strength").assertExists()
        // Retro opens the group holding Film 04, whose preset stores filter type 10.
        rule.onNodeWithText("Retro").performClick()
        rule.onNodeWithText("Film 04").performClick()
        assertEquals(10f, params["L1_filterType"])
        // Clears the log so the drag's own history save is the first entry.
        events.clear()

        // The wheel moves the other way from the finger; strength stays within 0..1.
        drag("Filter Strength", 4000f)
        assertEquals(0f, params["L1_filterIntensity"])
        // The drag saves history before anything else is logged.
        assertEquals("history", events.first())
        rule.onNodeWithContentDescription("Reset Filter Strength").performClick()
        // Resetting strength alone sets it back to 1.
        assertEquals(1f, params["L1_filterIntensity"])
    }

    @Test
    fun adjustmentsKeepTheirRangesAndResetAllRestoresDefaults() {
        show()
        rule.onNodeWithText("Adjustments").performClick()
        // Each 4000 px drag pins a value at one end of its range: temperature and exposure reach
        // 100, contrast reaches 2, and saturation and sharpen reach 0.
        drag("Temperature", 4000f)
        drag("Exposure", -4000f)
        drag("Contrast", -4000f)
        drag("Saturation", 4000f)
        drag("Sharpen", 4000f)
        assertEquals(100f, params["L1_temperature"])
        assertEquals(100f, params["L1_exposure"])
        assertEquals(2f, params["L1_contrast"])
        assertEquals(0f, params["L1_saturation"])
        assertEquals(0f, params["L1_sharpen"])
        rule.onNodeWithContentDescription("Reset Contrast").performClick()
        assertEquals(1f, params["L1_contrast"])

        events.clear()
        // Reset on the tab bar saves history first, then writes every default.
        rule.onNodeWithText("Reset").performClick()
        assertEquals("history", events.first())
        val defaults = mapOf(
            "filterType" to 0f, "filterIntensity" to 1f, "exposure" to 0f, "brightness" to 0f, "contrast" to 1f,
            "saturation" to 1f, "shadows" to 0f, "highlights" to 0f, "sharpen" to 0f, "temperature" to 0f,
            "tint" to 0f, "whites" to 0f, "blacks" to 0f
        )
        // Reset writes all 13 defaults, and params held only keys among these, so the map now
        // equals exactly this set, with the five dragged values back at rest.
        assertEquals(defaults.mapKeys { "L1_${it.key}" }, params.toMap())
    }

    @Test
    fun keyframesTakeTheSelectedPropertyAtThePlayhead() {
        // The stored contrast of 1.25 is the value the keyframe must take.
        params["L1_contrast"] = 1.25f
        // Opening on Adjustments selects temperature first, the first event asserted below.
        tab = "Adjustments"
        show()
        rule.onNodeWithText("Contrast").performClick()
        // The rail's clickables in tree order: the panel itself, Back, then the keyframe diamond.
        rule.onAllNodes(hasClickAction())[2].performClick()
        rule.waitForIdle()
        // Selecting Contrast follows temperature; the diamond then saves history and keys contrast
        // at its current 1.25.
        assertEquals(listOf("select temperature", "select contrast", "history", "keyframe contrast=1.25"), events)
    }

    @Test
    fun curveEditsGoToTheLastKeyframeBeforeThePlayhead() {
        // Keyframes at 0, 1000 and 2000 ms; with the playhead at 1500 ms, the last one before it
        // is index 1.
        val track = listOf(Keyframe(0L, 0f), Keyframe(1000L, 20f), Keyframe(2000L, 40f))
        val layer = TimelineLayer(id = "L1", name = "Clip", color = Color.Red, durationMs = 3000L, keyframes = mapOf("temperature" to track))
        show(listOf(layer), playheadMs = 1500L, bezierOpen = true)
        rule.waitForIdle()
        // Drops the events from composing so only the Apply Curve tap is checked.
        events.clear()
        rule.onNodeWithText("Apply Curve").performClick()
        // History is saved before the curve goes to temperature keyframe #1.
        assertEquals(listOf("history", "curve temperature#1"), events)
    }
}
