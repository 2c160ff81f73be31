/*
 * Calls EditorScreenState's editing methods directly, without any UI. Each test builds the state
 * on a ProjectItem named Trip and reads layers back through find. Covered: adding to the active
 * composition, undo and redo, copy, paste and duplicate, keyframes at the playhead, interpolation,
 * transform and audio edits, null parenting, nest and unnest, and closing panels. Keyframe times
 * are absolute timeline times, as the shifts on paste, duplicate and nest show.
 */
package com.galbelia.app.ui.editor

import androidx.compose.ui.graphics.Color
import com.galbelia.app.data.ProjectItem
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class EditorScreenStateTest {
    // Runs the main-thread work that the state writes scheduled (Compose's snapshot notices):
    // dropped half-done at the test's end, it would leave later tests' activities never idle.
    @After
    fun settle() = ShadowLooper.idleMainLooper()

    /**
     * Builds a layer named after its id, with keyframes given as property-to-list pairs.
     */
    private fun layer(id: String, start: Long, duration: Long, vararg kfs: Pair<String, List<Keyframe>>) =
        TimelineLayer(id = id, name = id, color = Color.Red, durationMs = duration, startTimeMs = start, keyframes = kfs.toMap())

    private fun editor(vararg layers: TimelineLayer) = EditorScreenState(
        ProjectItem("Trip", "16:9", "0:10", "now", layers = layers.toList()), "Trip", null, null, null, null
    )

    /**
     * Looks through the top level and one level of nesting. The call fails if the id is absent or
     * appears twice.
     */
    private fun EditorScreenState.find(id: String) = layers.flatMap { listOf(it) + it.nestedLayers }.single { it.id == id }

    @Test
    fun layersAreAddedAndUpdatedInTheActiveComposition() {
        val comp = layer("c", 0, 5000).copy(isComposition = true, nestedLayers = listOf(layer("n", 0, 1000).copy(trackIndex = 2)))
        val s = editor(comp)
        // Makes composition c the active tab, so the add below goes into its nested layers.
        s.activeTabId = "c"
        s.addActiveLayer(layer("new", 0, 1000).copy(trackIndex = -1))
        assertEquals(listOf("n", "new"), s.activeLayersList.map { it.id })
        // A trackIndex of -1 is replaced with 3, one above n's track 2.
        assertEquals(3, s.find("new").trackIndex)
        // The layer is found and replaced inside the composition.
        s.updateActiveLayer(s.find("n").copy(name = "renamed"))
        assertEquals("renamed", s.find("n").name)
        // "root" makes the top level active again.
        s.activeTabId = "root"
        s.addActiveLayer(layer("top", 0, 1000))
        assertEquals(listOf("c", "top"), s.layers.map { it.id })
    }

    @Test
    fun undoRedoAndUndoAfterRedo() {
        val s = editor(layer("a", 0, 1000))
        s.selectedLayerId = "a"
        // History is saved before the change, so undo returns to scale 100.
        s.saveToHistory()
        s.updateActiveLayer(s.find("a").copy(scale = 50f))
        s.undo()
        assertEquals(100f, s.find("a").scale)
        s.redo()
        assertEquals(50f, s.find("a").scale)
        // The state's own scale field follows the selected layer after redo and undo.
        assertEquals(50f, s.scale)
        s.undo()
        assertEquals(100f, s.scale)
        // A new history entry after undo empties the redo stack.
        s.saveToHistory()
        assertTrue(s.redoStack.isEmpty())
    }

    @Test
    fun copyPasteAndDuplicateKeepSpacingKeyframesAndEffects() {
        val s = editor(layer("a", 2000, 1000, "posX" to listOf(Keyframe(2500, 1f))), layer("b", 3500, 1000))
        s.layerEffectParams["a_blur"] = 7f
        s.selectedLayerIds.addAll(listOf("a", "b"))
        s.copySelectedLayers()
        s.currentTimeMs = 10000
        // The paste starts at the playhead and keeps the 1500 ms gap, giving 10000 and 11500. a's
        // keyframe moves by the same 8000 ms to 10500. The effect parameter is copied under the
        // new id, and the pasted layers become the selection.
        s.pasteCopiedLayers()
        val pasted = s.layers.drop(2)
        assertEquals(listOf(10000L, 11500L), pasted.map { it.startTimeMs })
        assertEquals(10500L, pasted[0].keyframes["posX"]!!.single().timeMs)
        assertEquals(7f, s.layerEffectParams["${pasted[0].id}_blur"])
        assertEquals(pasted.map { it.id }, s.selectedLayerIds.toList())

        s.selectedLayerIds.clear()
        s.selectedLayerId = "a"
        // The copy is placed at a's end, 2000 + 1000 = 3000, and its keyframe moves 1000 ms to
        // 3500.
        s.duplicateSelectedLayers()
        assertEquals(3000L, s.layers.last().startTimeMs)
        assertEquals(3500L, s.layers.last().keyframes["posX"]!!.single().timeMs)
        s.undo()
        // Undo removes only the duplicate, leaving the two originals and the two pasted layers.
        assertEquals(4, s.layers.size)
    }

    @Test
    fun keyframesAtThePlayheadMoveAndNavigate() {
        val s = editor(layer("a", 0, 10000))
        s.selectedLayerId = "a"
        s.currentTimeMs = 1000
        s.toggleKeyframing("opacityVal", true, 80f)
        s.currentTimeMs = 1030
        // The playhead is 30 ms away from the keyframe at 1000, and that keyframe is updated
        // rather than a second one added.
        s.updateOrAddKeyframeAtPlayhead("opacityVal", 60f)
        assertEquals(listOf(Keyframe(1000, 60f)), s.find("a").keyframes["opacityVal"])
        s.currentTimeMs = 500
        // At 500 ms a new keyframe is added, and the list stays ordered by time.
        s.updateOrAddKeyframeAtPlayhead("opacityVal", 20f)
        assertEquals(listOf(500L, 1000L), s.find("a").keyframes["opacityVal"]!!.map { it.timeMs })
        assertTrue(s.stopwatchOpacity)

        s.moveKeyframe("a", 1000, 4000)
        // activeProperty chooses which property's keyframes jumpToNextKeyframe follows. From 500
        // the next keyframe is at 4000.
        s.activeProperty = "Opacity"
        s.jumpToNextKeyframe()
        assertEquals(4000L, s.currentTimeMs)
        s.navigateToPreviousKeyframe("opacityVal")
        assertEquals(500L, s.currentTimeMs)
        assertTrue(s.hasKeyframeAtPlayhead("opacityVal"))

        // Toggling where a keyframe exists removes it. Once the last one is gone the property has
        // no list at all, and the stopwatch turns off.
        s.toggleKeyframeAtPlayhead("opacityVal", 0f)
        s.currentTimeMs = 4000
        s.toggleKeyframeAtPlayhead("opacityVal", 0f)
        assertNull(s.find("a").keyframes["opacityVal"])
        assertFalse(s.stopwatchOpacity)
    }

    @Test
    fun aKeyframeOfALaterLayerMovesToItsAbsoluteTimeWithinTheLayer() {
        val s = editor(layer("a", 5000, 2000, "posX" to listOf(Keyframe(5500, 1f))))
        // The layer covers 5000..7000, so the move to 6000 is kept as it is.
        s.moveKeyframe("a", 5500, 6000)
        assertEquals(listOf(6000L), s.find("a").keyframes["posX"]!!.map { it.timeMs })
        // 9000 lies past the layer's end and is clamped to 7000.
        s.moveKeyframe("a", 6000, 9000)
        assertEquals(listOf(7000L), s.find("a").keyframes["posX"]!!.map { it.timeMs })
    }

    @Test
    fun interpolationHoldsEndsAndFollowsTheBezierEase() {
        val s = editor()
        // The keyframes are given out of order, and the midpoint at 1500 still comes out as 5.
        val linear = listOf(Keyframe(2000, 10f), Keyframe(1000, 0f))
        // Before the first keyframe the first value holds, after the last the last value holds,
        // and with no keyframes the default of 99 is returned.
        assertEquals(0f, s.interpolateValue(0, linear, 99f))
        assertEquals(10f, s.interpolateValue(5000, linear, 99f))
        assertEquals(5f, s.interpolateValue(1500, linear, 99f), 1e-4f)
        assertEquals(99f, s.interpolateValue(1500, emptyList(), 99f))
        // The control points 0.42, 0, 1, 1 ease in. A quarter of the way along, the value must
        // stay well under the linear 2.5.
        val easeIn = listOf(Keyframe(1000, 0f, 0.42f, 0f, 1f, 1f), Keyframe(2000, 10f))
        val early = s.interpolateValue(1250, easeIn, 99f)
        assertTrue("ease-in starts slow: $early", early in 0.1f..2f)
    }

    @Test
    fun selectedLayerTransformAndAudioAreUpdated() {
        val s = editor(layer("a", 0, 4000, "volume" to listOf(Keyframe(0, 1f))))
        s.selectedLayerId = "a"
        // With the posX stopwatch on, changing posX also writes a keyframe at the 2000 ms
        // playhead.
        s.stopwatchPosX = true
        s.currentTimeMs = 2000
        // A non-zero rotX makes the layer 3D. Speed 2 halves the duration from 4000 to 2000.
        s.updateSelectedLayerTransform(pX = 50f, rotX = 30f, sp = 2f)
        val a = s.find("a")
        assertEquals(50f, a.posX)
        assertEquals(listOf(Keyframe(2000, 50f)), a.keyframes["posX"])
        assertTrue(a.is3DLayer)
        assertEquals(2000L, a.durationMs)
        s.updateSelectedLayerTransform(s = 150f)
        assertEquals(150f, s.find("a").scale)

        s.updateSelectedLayerAudio(vol = 0.5f)
        assertEquals(0.5f, s.find("a").volume)
        // volume already has keyframes, so the change adds one at 2000. pan has none, so none is
        // created.
        assertEquals(listOf(0L, 2000L), s.find("a").keyframes["volume"]!!.map { it.timeMs })
        assertNull(s.find("a").keyframes["pan"])
    }

    @Test
    fun layersConnectToAndDisconnectFromANull() {
        val s = editor(layer("a", 0, 1000), layer("n", 0, 1000))
        // n is in the set but is not made its own parent.
        s.connectLayersToNull(setOf("a", "n"), "n")
        assertEquals("n", s.find("a").parentLayerId)
        assertNull(s.find("n").parentLayerId)
        // An unknown target leaves the existing parent in place.
        s.connectLayersToNull(setOf("a"), "missing")
        assertEquals("n", s.find("a").parentLayerId)
        s.disconnectLayersFromNull(setOf("a"))
        assertNull(s.find("a").parentLayerId)
    }

    @Test
    fun connectingANullOnlyToItselfKeepsTheRedoHistory() {
        val s = editor(layer("a", 0, 1000), layer("n", 0, 1000))
        s.connectLayersToNull(setOf("a"), "n")
        s.undo()
        // Connecting n only to itself changes nothing, so the redo entry left by the undo
        // survives.
        s.connectLayersToNull(setOf("n"), "n")
        s.redo()
        assertEquals("n", s.find("a").parentLayerId)
    }

    @Test
    fun nestAndUnnestKeepTimesAndPlace() {
        val a = layer("a", 1000, 2000)
        val b = layer("b", 2000, 3000, "scale" to listOf(Keyframe(2500, 50f)))
        val s = editor(a, layer("x", 0, 500), b)
        // The composition takes the first slot. It spans the earliest start to the latest end,
        // 1000..5000. Its children are ordered by time, not by the order given, with starts
        // relative to the composition, and b's keyframe moves from 2500 to 1500.
        s.nestSelectedLayers(listOf("b", "a"))
        val comp = s.layers.first()
        assertEquals(listOf(comp.id, "x"), s.layers.map { it.id })
        assertTrue(comp.isComposition)
        assertEquals(1000L to 4000L, comp.startTimeMs to comp.durationMs)
        assertEquals(listOf(0L, 1000L), comp.nestedLayers.map { it.startTimeMs })
        assertEquals(1500L, comp.nestedLayers[1].keyframes["scale"]!!.single().timeMs)
        assertEquals(comp.id, s.selectedLayerId)

        s.unnestLayer(comp.id)
        // Unnest brings back a and b unchanged and puts x after them.
        assertEquals(listOf(a, b, s.find("x")), s.layers.toList())
        s.undo()
        assertEquals(comp, s.layers.first())
    }

    @Test
    fun closeAllPanelsClosesThePanelsAndEndsEditing() {
        val s = editor()
        // All four panel states are opened first, so that each one's reset is checked.
        listOf(s.showTransformPanelState, s.showAudioPanelState, s.showMoreMenuState, s.showCompositionPanelState).forEach { it.value = true }
        s.editingLayerId = "a"
        s.closeAllPanels()
        assertFalse(s.showTransformPanelState.value || s.showAudioPanelState.value || s.showMoreMenuState.value || s.showCompositionPanelState.value)
        assertNull(s.editingLayerId)
    }
}
