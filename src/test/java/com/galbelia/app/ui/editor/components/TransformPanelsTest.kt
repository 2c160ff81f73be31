/*
 * Tests the transform, speed and flow-curve panels in EditorPanelsHost on their own, plus the
 * cubic-bezier easing. host() builds a project with one 4 s layer "a", selects it, sets the
 * playhead to 1 s, runs the given block to open a panel, and only then sets the content. A row
 * drag sets a plain value when the property has no keyframes, and adds a keyframe at the playhead
 * when it does. Speed changes also rescale the layer's length. Curve presets and handle drags
 * write control points to the property's first keyframe.
 */
package com.galbelia.app.ui.editor.components

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import com.galbelia.app.data.ProjectItem
import com.galbelia.app.ui.editor.EditorScreenState
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.utils.CubicBezierInterpolator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TransformPanelsTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The main looper is drained after each test so that no posted work is left behind.
     */
    @After fun idle() = ShadowLooper.idleMainLooper()

    /**
     * Keys 10 at 0 ms and 30 at 2000 ms give 20 at the 1 s playhead and 15 at 500 ms on a straight
     * line.
     */
    private val keyed = listOf(Keyframe(0, 10f), Keyframe(2000, 30f))

    /** The host with layer "a" (4 s) selected, the playhead at 1 s; [open] picks the panel. */
    private fun host(vararg kfs: Pair<String, List<Keyframe>>, open: EditorScreenState.() -> Unit): EditorScreenState {
        val layer = TimelineLayer("a", "Clip", Color.Red, 4000L, keyframes = kfs.toMap())
        // The layer comes in through the project item, not by being added to the state directly.
        val s = EditorScreenState(ProjectItem("Trip", "16:9", "0:10", "now", layers = listOf(layer)), "Trip", null, null, null, null)
        s.selectedLayerId = "a"
        s.currentTimeMs = 1000
        // The panel is opened before setContent, so it is open in the first composition.
        s.open()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { EditorPanelsHost(s, 40.dp, rememberScrollState()) { s.updateActiveLayer(it) } }
        return s
    }

    /**
     * Set by host(). The curve test draws this activity's window to give the graph its size.
     */
    private lateinit var activity: ComponentActivity

    private fun EditorScreenState.a() = layers.single()

    /** Drags the wheel of the row labelled [label] leftwards, which raises its value. */
    private fun dragRow(label: String, scroll: Boolean = true) {
        if (scroll) rule.onNode(hasScrollAction()).performScrollToNode(hasText(label))
        // A drag from 45% to 30% of the row's width.
        rule.onNodeWithText(label).performTouchInput { swipe(Offset(width * 0.45f, centerY), Offset(width * 0.3f, centerY)) }
    }

    @Test
    fun transformRowsSetStaticValuesOrKeyframesAtThePlayhead() {
        // Four properties have keyframes and four do not, so one pass checks both the keyframe
        // path and the plain-value path.
        val s = host("posY" to keyed, "rotationAngle" to keyed, "opacityVal" to keyed, "anchorY" to keyed) { showTransformPanelState.value = true }
        for (label in listOf("Anchor X", "Anchor Y", "Position X", "Position Y", "Scale", "Rotation", "Opacity", "Speed")) dragRow(label)
        val a = s.a()
        assertTrue(a.anchorX > 0f && a.posX > 0f && a.scale > 100f && a.speed > 1f)
        // A speed change divides the original 4000 ms by the speed and cuts off the fraction.
        assertEquals((4000 / a.speed).toLong(), a.durationMs)
        for (key in listOf("posY", "rotationAngle", "opacityVal", "anchorY")) {
            // The new key at 1000 ms sorts between 0 and 2000, so it is at index 1. Its value
            // above 20 shows the drag raised it.
            val mid = a.keyframes.getValue(key)[1]
            assertEquals(1000L, mid.timeMs)
            assertTrue("$key ${mid.value}", mid.value > 20f)
        }
        for (key in listOf("anchorX", "posX", "scale", "speed")) assertNull(a.keyframes[key])
        // Undo reverts the last edit, the Speed drag, back to 1.
        s.undo()
        assertEquals(1f, s.a().speed)
    }

    @Test
    fun speedPresetAndCustomSpeedStretchTheClip() {
        val s = host { showSpeedPanelState.value = true }
        rule.onNodeWithText("1.5x").performClick()
        assertEquals(1.5f, s.a().speed)
        // 4000 / 1.5 = 2666.67, cut to 2666.
        assertEquals(2666L, s.a().durationMs)
        dragRow("Speed", scroll = false)
        val custom = s.a().speed
        assertTrue("$custom", custom > 1.5f)
        assertEquals((4000 / custom).toLong(), s.a().durationMs)
        // Resetting the speed brings the length back to the full 4000 ms.
        rule.onNodeWithContentDescription("Reset Speed").performClick()
        assertEquals(4000L, s.a().durationMs)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun curvePresetAndDraggedPointSetTheKeyframeEase() {
        val s = host("posX" to keyed) {
            // activeProperty picks which property's curve is edited. "Position X" edits the
            // keyframes under "posX".
            activeProperty = "Position X"
            showFlowCurvePanelState.value = true
        }
        rule.onNodeWithText("ease-in").performClick()
        val kf = s.a().keyframes.getValue("posX")[0]
        assertEquals(listOf(0.42f, 0f, 1f, 1f), listOf(kf.cp1x, kf.cp1y, kf.cp2x, kf.cp2y))
        // A frame is drawn once, as the screen would, which gives the graph its size. The graph
        // lies above its numbers: a drag from its lower left moves the first handle up.
        rule.waitForIdle()
        activity.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
        // The label shows the four control points to two decimal places. Its bounds locate the
        // graph drawn above it.
        val numbers = rule.onNodeWithText("0.42, 0.00, 1.00, 1.00").fetchSemanticsNode().boundsInRoot
        // The drag starts 60 px above the label, on the left side of the graph, and moves 140 px
        // up.
        val dragUp = { rule.onRoot().performTouchInput { swipe(Offset(numbers.left + 40f, numbers.top - 60f), Offset(numbers.left + 60f, numbers.top - 200f)) } }
        dragUp()
        val dragged = s.a().keyframes.getValue("posX")[0]
        assertTrue("${dragged.cp1y}", dragged.cp1y > 0.2f)
        // The second handle stays at ease-in's 1, which shows the drag moved only the first
        // handle.
        assertEquals(1f, dragged.cp2x)
        // 500 ms is a quarter of the way through the segment, so a straight line would give 15.
        // The dragged curve must give something else.
        assertNotEquals(10f + 20f * 0.25f, s.interpolateValue(500, s.a().keyframes.getValue("posX"), 0f))
        // Two presets after a drag, then a drag again: it moves the first point of the later one.
        rule.onNodeWithText("ease").performClick()
        rule.onNodeWithText("ease-in").performClick()
        dragUp()
        val again = s.a().keyframes.getValue("posX")[0]
        // The last preset chosen is ease-in, whose second point is (1, 1). The drag must move only
        // the first point.
        assertEquals(listOf(1f, 1f), listOf(again.cp2x, again.cp2y))
    }

    @Test
    fun bezierEaseKeepsItsEndsAndShape() {
        // This curve is symmetric, so its midpoint maps to 0.5, it starts slower than linear and
        // it ends faster.
        val ease = CubicBezierInterpolator(0.42f, 0f, 0.58f, 1f)
        // Inputs outside 0 to 1 are clamped to the curve's ends.
        assertEquals(0f, ease.getInterpolation(-1f))
        assertEquals(1f, ease.getInterpolation(2f))
        assertEquals(0.5f, ease.getInterpolation(0.5f), 1e-3f)
        assertTrue(ease.getInterpolation(0.2f) < 0.2f && ease.getInterpolation(0.8f) > 0.8f)
        // Control points on the diagonal make the curve linear, so the input comes back exactly.
        assertEquals(0.3f, CubicBezierInterpolator(0.2f, 0.2f, 0.7f, 0.7f).getInterpolation(0.3f))
        // A control y of 1.27 lets the curve overshoot past 1 before settling.
        assertTrue(CubicBezierInterpolator(0.17f, 0.88f, 0.32f, 1.27f).getInterpolation(0.6f) > 1f)
    }
}
