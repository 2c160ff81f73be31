/*
 * Tests the transition panel as hosted over the preview. The cut where clip a ends and clip b
 * starts is already selected, and the panel is already showing. Each test composes the preview and
 * the panel host once against the shared EditorScreenState, then taps the panel's controls. It
 * checks two things: the transition fields written onto the outgoing and incoming layers, and the
 * arguments ShadowNativeEngine recorded for each layer. Some settings take effect only through
 * Apply Transition, while duration and alignment changes reach an already set transition at once.
 */
package com.galbelia.app.ui.editor.components.timeline

import androidx.activity.compose.setContent
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import com.galbelia.app.ActivityComposeTest
import com.galbelia.app.ui.editor.EditorScreenState
import com.galbelia.app.ui.editor.components.EditorPanelsHost
import com.galbelia.app.ui.editor.components.EditorPreviewArea
import com.galbelia.stubs.ShadowNativeEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The transition panel as the editor hosts it, over the preview, for the cut where clip a (1.2 s) meets clip b (3 s). */
@RunWith(RobolectricTestRunner::class)
class TransitionControlPanelTest : ActivityComposeTest() {
    /**
     * Clip b starts at 1200 ms, where a ends, so a is the outgoing clip and b the incoming one.
     * Both the id set and the single id state name "a", and the panel's show flag is on before
     * anything is composed.
     */
    private val s = EditorScreenState(null, "p", null, null, null, null).apply {
        layers.addAll(listOf(TimelineLayer("a", "A", Color.Red, 1200L), TimelineLayer("b", "B", Color.Blue, 3000L, startTimeMs = 1200L)))
        selectedTransitionOutgoingLayerIds.add("a")
        selectedTransitionOutgoingLayerIdState.value = "a"
        showTransitionPanelState.value = true
    }

    /**
     * The panel host's callback passes each layer change back to s.updateActiveLayer, so the
     * layers read by layer() reflect what the panel wrote.
     */
    private fun show() {
        activity.setup().get().setContent {
            EditorPreviewArea(s, false, "1920", "1080", Color.Black, 1f, 10.dp, 500.dp)
            EditorPanelsHost(s, 10.dp, rememberScrollState()) { s.updateActiveLayer(it) }
        }
        rule.waitForIdle()
    }

    private fun layer(id: String) = s.layers.first { it.id == id }

    /**
     * Map.getValue throws if the engine never saw the layer; the inner lookup is null if that call
     * was never made for it.
     */
    private fun sent(id: String, call: String) = ShadowNativeEngine.layers.getValue(id).effects[call]

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    @Test
    fun applyingSetsBothClipsAndReachesTheEngine() {
        show()
        tap("Dip to Black")
        tap("Apply Transition")
        rule.waitForIdle()
        // The transition id is built from the outgoing layer's id. Duration 1000 ms and alignment
        // 0 are what the panel applies when neither is changed, and only the outgoing side carries
        // isOutgoing.
        assertEquals(listOf("transition_a", 1000L, 0, 2, true), layer("a").run { listOf(transitionId, transitionDurationMs, transitionAlignment, transitionType, isOutgoing) })
        assertEquals(listOf("transition_a", 1000L, 0, 2), layer("b").run { listOf(incomingTransitionId, incomingTransitionDurationMs, incomingTransitionAlignment, incomingTransitionType) })
        // The engine counts types from 1, 0 being none.
        assertEquals(listOf("transition_a", 1000L, 0, 3, true), sent("a", "setLayerTransitionParams"))
        assertEquals(listOf("transition_a", 1000L, 0, 3), sent("b", "setLayerIncomingTransitionParams"))
    }

    @Test
    fun aDurationIsAppliedAndNeverLongerThanTheShorterClip() {
        show()
        tap("Duration")
        tap("0.5s")
        tap("Presets")
        tap("Apply Transition")
        // The 0.5 s picked before applying reaches the incoming clip.
        assertEquals(500L, layer("b").incomingTransitionDurationMs)
        // A set transition takes a new duration at once.
        tap("Duration")
        tap("1.5s")
        rule.waitForIdle()
        // 1.5 s is capped at 1200 ms, the length of clip a, the shorter of 1200 and 3000 ms. It
        // reaches both clips without a second Apply.
        assertEquals(listOf(1200L, 1200L), listOf(layer("a").transitionDurationMs, layer("b").incomingTransitionDurationMs))
        // The duration is the second argument of the engine call.
        assertEquals(1200L, sent("a", "setLayerTransitionParams")!![1])
    }

    @Test
    fun theScrubberStaysWithinATenthOfASecondAndFourSeconds() {
        show()
        tap("Duration")
        // A drag on the wheel, right of the row's label: leftwards lengthens, rightwards shortens.
        fun drag(byDp: Int) = repeat(10) {
            rule.onAllNodesWithText("Duration")[1].performTouchInput {
                val start = Offset(130.dp.toPx(), centerY)
                swipe(start, start + Offset(byDp.dp.toPx(), 0f), 16)
            }
        }
        drag(-100)
        rule.onNodeWithText("4.0s").assertExists()
        drag(100)
        rule.onNodeWithText("0.1s").assertExists()
        tap("Presets")
        tap("Apply Transition")
        // 0.1 s is stored as 100 ms, below the 1200 ms cap.
        assertEquals(100L, layer("a").transitionDurationMs)
    }

    @Test
    fun alignmentKeysAndTheRangesTheyOpen() {
        show()
        tap("Alignment")
        tap("Left (Start)")
        tap("Presets")
        tap("Apply Transition")
        rule.waitForIdle()
        // "Left (Start)" is stored as alignment 1 on both clips.
        assertEquals(listOf(1, 1), listOf(layer("a").transitionAlignment, layer("b").incomingTransitionAlignment))
        tap("Alignment")
        tap("Right (End)")
        rule.waitForIdle()
        // "Right (End)" becomes 2 and reaches the engine without Apply; alignment is the third
        // argument.
        assertEquals(listOf(2, 2), listOf(sent("a", "setLayerTransitionParams")!![2], sent("b", "setLayerIncomingTransitionParams")!![2]))
    }

    @Test
    fun aTypePickedAtACutWithoutATransitionIsNotAppliedToTheNextSelectedCuts() {
        // Clip b gets its own outgoing transition without a type, so its type stays at the layer
        // default, checked below as 0.
        s.layers[1] = layer("b").copy(transitionId = "transition_b", transitionDurationMs = 1000L, isOutgoing = true)
        show()
        tap("Dip to Black")
        // The selection is moved the same way the setup made it: the id set and the single id
        // state together.
        s.selectedTransitionOutgoingLayerIds.apply { clear(); add("b") }
        s.selectedTransitionOutgoingLayerIdState.value = "b"
        rule.waitForIdle()
        tap("Apply Transition")
        rule.waitForIdle()
        // Dip to Black was picked while cut a had no transition, and it is not carried over to cut
        // b.
        assertEquals(0, layer("b").transitionType)
    }

    @Test
    fun removingClearsBothClipsAndTheEngine() {
        show()
        // A transition is applied with the default settings, then removed.
        tap("Apply Transition")
        tap("Remove")
        rule.waitForIdle()
        assertEquals(listOf(null, null), listOf(layer("a").transitionId, layer("b").incomingTransitionId))
        // Removal sends an empty id and zero duration, alignment and type. The outgoing clip's
        // call still carries true as its last argument.
        assertEquals(listOf("", 0L, 0, 0, true), sent("a", "setLayerTransitionParams"))
        assertEquals(listOf("", 0L, 0, 0), sent("b", "setLayerIncomingTransitionParams"))
    }
}
