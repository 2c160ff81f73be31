/*
 * Renders EditorPreviewArea alone on a 1920x1080 canvas and checks what reaches the stub engine
 * ShadowNativeEngine. It covers layer order by track, baked text images, play and pause timing,
 * keyframe jumps, the white-balance picker, how filter values are resolved, and pinch scaling.
 * Each test sets up state with editor() and show(), or changes it afterwards, waits for idle, and
 * then reads ShadowNativeEngine.order or ShadowNativeEngine.layers. The text tests run in native
 * graphics mode so that text really draws into a bitmap.
 */
package com.galbelia.app.ui.editor.components

import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.unit.dp
import com.galbelia.app.ActivityComposeTest
import com.galbelia.app.ui.editor.EditorScreenState
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.utils.calculateWhiteBalance
import com.galbelia.stubs.ShadowNativeEngine
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class EditorPreviewAreaTest : ActivityComposeTest() {
    private fun editor(vararg layers: TimelineLayer) =
        EditorScreenState(null, "p", null, null, null, null).apply { this.layers.addAll(layers) }

    private fun show(state: EditorScreenState, background: Color = Color.Black) {
        activity.setup().get().setContent {
            EditorPreviewArea(state, false, "1920", "1080", background, 1f, 10.dp, 500.dp)
        }
        rule.waitForIdle()
    }

    /**
     * Default shapes are red, last 5000 ms, and sit on the given track.
     */
    private fun shape(id: String, track: Int = 0, color: Color = Color.Red) =
        TimelineLayer(id, id, color, 5000L, trackIndex = track)

    @Test
    fun addedAndRemovedLayersReachTheEngineInTrackOrder() {
        // Circle is on track 0, so it comes first. Rect and star share track 1 and keep their list
        // order.
        val state = editor(shape("shape_rect_a", track = 1), shape("shape_circle_b", track = 0), shape("shape_star_c", track = 1))
        show(state)
        assertEquals(listOf("shape_circle_b", "shape_rect_a", "shape_star_c"), ShadowNativeEngine.order)

        // Removing the layer from the state's list is enough: the preview drops it from both the
        // engine's order and its layers.
        state.layers.removeAll { it.id == "shape_circle_b" }
        rule.waitForIdle()
        assertEquals(listOf("shape_rect_a", "shape_star_c"), ShadowNativeEngine.order)
        assertFalse("shape_circle_b" in ShadowNativeEngine.layers)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun textLayerIsBakedToAPngAndHandedToTheEngine() {
        show(editor(TimelineLayer("text_1", "Title", Color.Transparent, 5000L, textVal = "Hello")))
        // Baking happens off the main thread, so the test waits up to 10 s for a static path.
        rule.waitUntil(10_000) { ShadowNativeEngine.layers["text_1"]?.staticPath != null }

        val png = File(ShadowNativeEngine.layers.getValue("text_1").staticPath!!.removePrefix("file://"))
        assertTrue(png.name.startsWith("baked_layer_text_1_") && png.name.endsWith(".png") && png.length() > 0)
    }

    /** Quick changes bake on the IO threads at once, each deleting the layer's earlier files: the engine keeps one that exists. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun quickTextChangesLeaveTheEngineABakedImageThatExists() {
        val state = editor(TimelineLayer("text_1", "Title", Color.Transparent, 5000L, textVal = "Hello", textStrokeColor = Color.Red))
        show(state)
        // Each of the 30 edits waits for idle, so each one starts its own bake.
        repeat(30) { i ->
            state.layers[0] = state.layers[0].copy(textStrokeWidth = i.toFloat())
            rule.waitForIdle()
        }
        // A real sleep lets the IO threads finish, which compose idling alone does not wait for.
        Thread.sleep(1000)
        rule.waitForIdle()
        assertTrue(File(ShadowNativeEngine.layers.getValue("text_1").staticPath!!.removePrefix("file://")).exists())
    }

    @Test
    fun playAdvancesThePlayheadAndPauseStopsIt() {
        val state = editor(shape("shape_rect_a"))
        // With the clock on manual, the playback loop only moves when the test advances frames.
        rule.mainClock.autoAdvance = false
        show(state)
        // The play disc has no label; it sits 16 dp right of the previous-keyframe button.
        val playDisc: () -> Unit = {
            rule.onNodeWithContentDescription("Previous Keyframe").performTouchInput {
                // The tap lands 27 dp right of the button's right edge, level with its centre.
                click(Offset(width + (16 + 11).dp.toPx(), centerY))
            }
            rule.mainClock.advanceTimeByFrame()
        }

        playDisc()
        // The playhead follows the system clock, so 1500 ms of clock time plus one frame should
        // put it between 1500 and 1700 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        rule.mainClock.advanceTimeByFrame()
        assertTrue("playhead at ${state.currentTimeMs}", state.currentTimeMs in 1500L..1700L)

        // A second tap pauses playback, so more clock time must leave the playhead where it was.
        playDisc()
        val paused = state.currentTimeMs
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        rule.mainClock.advanceTimeByFrame()
        assertFalse(state.isPlaying)
        assertEquals(paused, state.currentTimeMs)
        rule.mainClock.autoAdvance = true
    }

    @Test
    fun keyframeButtonsJumpToTheNeighbouringKeyframes() {
        // From 2000 ms, Next goes to 3000. Previous from 3000 goes to 1000, skipping the key the
        // playhead is on.
        val keys = listOf(Keyframe(1000L, 0f), Keyframe(3000L, 50f), Keyframe(4000L, 80f))
        val state = editor(shape("shape_rect_a").copy(keyframes = mapOf("posX" to keys)))
        state.selectedLayerId = "shape_rect_a"
        state.currentTimeMs = 2000L
        show(state)

        rule.onNodeWithContentDescription("Next Keyframe").performClick()
        assertEquals(3000L, state.currentTimeMs)
        rule.onNodeWithContentDescription("Previous Keyframe").performClick()
        assertEquals(1000L, state.currentTimeMs)
    }

    @Test
    fun whiteBalancePickSetsTemperatureAndTintFromTheColourUnderThePoint() {
        // 0xFFA040 is the RGB triple (255, 160, 64) passed below, and the background 0x4060FF is
        // (64, 96, 255).
        val state = editor(shape("shape_circle_1", color = Color(0xFFFFA040)))
        state.selectedLayerId = "shape_circle_1"
        show(state, background = Color(0xFF4060FF))

        // On activation the picker samples the centre, where the circle is.
        state.isPickerActiveState.value = true
        rule.waitForIdle()
        rule.mainClock.advanceTimeBy(100) // the picker polls the engine every 16 ms
        rule.waitForIdle()
        assertEquals(calculateWhiteBalance(255f, 160f, 64f), state.layerEffectParams["shape_circle_1_temperature"] to state.layerEffectParams["shape_circle_1_tint"])

        // A tap in the corner samples the background.
        rule.onRoot().performTouchInput { click(Offset(10f, 10f)) }
        rule.waitForIdle()
        rule.mainClock.advanceTimeBy(100)
        rule.waitForIdle()
        assertEquals(calculateWhiteBalance(64f, 96f, 255f), state.layerEffectParams["shape_circle_1_temperature"] to state.layerEffectParams["shape_circle_1_tint"])
    }

    /** getInterpParam: keyframes win over the stored value, which wins over the default. */
    @Test
    fun filterValuesComeFromKeyframesThenStoredValuesThenDefaults() {
        // Exposure has keys 0 at 0 ms and 1 at 2000 ms. At 1000 ms they give 0.5, which overrides
        // the stored 9. Tint has no keys, so its stored 0.3 is used. filterIntensity has neither,
        // so it takes its default of 1.
        val keys = mapOf("exposure" to listOf(Keyframe(0L, 0f), Keyframe(2000L, 1f)))
        val state = editor(shape("shape_rect_a").copy(keyframes = keys))
        state.layerEffectParams.putAll(mapOf("shape_rect_a_exposure" to 9f, "shape_rect_a_tint" to 0.3f))
        state.currentTimeMs = 1000L
        show(state)

        // The parameter array holds filterIntensity at index 1, exposure at 2 and tint at 7.
        val sent = ShadowNativeEngine.layers.getValue("shape_rect_a").effects.getValue("setFilterAndAdjustParams")
        assertEquals(1f, sent[1] as Float, 0f) // filterIntensity: the default
        assertEquals(0.5f, sent[2] as Float, 0.02f) // exposure: halfway between its keyframes
        assertEquals(0.3f, sent[7] as Float, 0f) // tint: the stored value
    }

    @Test
    fun pinchScalesTheSelectedLayer() {
        val state = editor(shape("shape_rect_a"))
        state.selectedLayerId = "shape_rect_a"
        show(state)

        rule.onRoot().performTouchInput {
            // The fingers start 100 px apart and end 200 px apart. Doubling the default scale of
            // 100 gives 200.
            pinch(center - Offset(50f, 0f), center - Offset(100f, 0f), center + Offset(50f, 0f), center + Offset(100f, 0f))
        }
        rule.waitForIdle()
        val scale = state.layers.single().scale
        assertEquals(200f, scale, 1f)
        // Index 2 of the engine transform is the scale.
        assertEquals(scale, ShadowNativeEngine.layers.getValue("shape_rect_a").transform[2], 0.01f)
    }
}
