/*
 * Exercises the 3D panel inside the editor's panels host, drawn over the preview area, while
 * ShadowNativeEngine records what reaches the native engine. open builds one selected layer at
 * posX 40 and shows the panel. shown scrolls a row into either the vertical list or the horizontal
 * presets row. drag swipes a row's scrubber 100 px to the left. The tests compare layer and editor
 * state with the recorded layer transform and camera calls. The last test calls the panel's
 * keyframe helpers directly, without composing anything.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.activity.compose.setContent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.ScrollAxisRange
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import com.galbelia.app.ActivityComposeTest
import com.galbelia.app.ui.editor.EditorScreenState
import com.galbelia.app.ui.editor.components.EditorPanelsHost
import com.galbelia.app.ui.editor.components.EditorPreviewArea
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.stubs.ShadowNativeEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThreeDPanelTest : ActivityComposeTest() {
    /**
     * The latest arguments of each recorded camera call, keyed by native method name; a name with
     * no entry counts as not sent.
     */
    private val cam get() = ShadowNativeEngine.camera

    /** The editor with one layer selected and the 3D panel open over the preview, as the host shows it. */
    private fun open(id: String): EditorScreenState {
        val s = EditorScreenState(null, "p", null, null, null, null)
        // posX 40 lets the first test check that 3D edits leave the 2D position as it was.
        s.layers.add(TimelineLayer(id, id, Color.Red, 5000L, posX = 40f))
        s.selectedLayerId = id
        s.showThreeDPanelState.value = true
        activity.setup().get().setContent {
            Box {
                EditorPreviewArea(s, false, "1920", "1080", Color.Black, 1f, 10.dp, 500.dp)
                EditorPanelsHost(s, 10.dp, ScrollState(0)) { s.updateActiveLayer(it) }
            }
        }
        rule.waitForIdle()
        return s
    }

    /** The node with this text, scrolled into the panel's list (or, by its axis, the presets' row). */
    private fun shown(text: String, axis: SemanticsPropertyKey<ScrollAxisRange> = SemanticsProperties.VerticalScrollAxisRange): SemanticsNodeInteraction {
        // onNode needs exactly one match, so the axis key picks either the panel's vertical list
        // or the presets' horizontal row.
        rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(axis)).performScrollToNode(hasText(text))
        return rule.onNodeWithText(text)
    }

    private fun drag(row: String) {
        shown(row)
        // Swipes from 20 px right of centre to 80 px left of it, 100 px in all. The tests expect
        // this to raise rotations, depth and grid density.
        rule.onNodeWithContentDescription("Scrub $row", useUnmergedTree = true).performTouchInput { swipeLeft(centerX + 20f, centerX - 80f) }
        rule.waitForIdle()
    }

    @Test
    fun aLayerTurnsAndMovesInDepthAsA3DLayer() {
        val s = open("L")
        // After these four drags the layer counts as 3D. Its native transform carries the three
        // rotations and the depth in elements 0 to 3, and 1 in element 7.
        listOf("Rotation X", "Rotation Y", "Rotation Z", "Depth Z").forEach { drag(it) }
        val layer = s.layers.single()
        assertTrue(layer.is3DLayer)
        assertEquals(40f, layer.posX)
        val sent = ShadowNativeEngine.layers.getValue("L").transform3D
        assertEquals(listOf(layer.rotationX, layer.rotationY, layer.rotationZ, layer.depthVal, 1f), listOf(sent[0], sent[1], sent[2], sent[3], sent[7]))
        assertTrue(sent.take(4).all { it > 0f })
    }

    @Test
    fun cameraControlsReachTheEngineAndKeyframesPlayBack() {
        // The camera_1 id brings up the camera rows used in this test.
        val s = open("camera_1")
        shown("Cam Pos X").performClick()
        // Keying Cam Pos X at the 0 ms playhead stores its value 0 there. A second keyframe then
        // appears at 2000 ms when the value is dragged.
        rule.onNodeWithContentDescription("Keyframe").performClick()
        s.currentTimeMs = 2000L
        rule.waitForIdle()
        drag("Cam Pos X")
        val moved = s.cameraPosX
        // The track holds the 0 ms key and the value the drag reached at 2000 ms.
        assertEquals(listOf(Keyframe(0L, 0f), Keyframe(2000L, moved)), s.layers.single().keyframes["cameraPosX"])
        listOf("Cam Rot Y", "Field of View", "Focus Distance", "Aperture Blur").forEach { drag(it) }
        // Rotation goes out as one x, y, z triple, and only y was dragged.
        assertEquals(listOf(0f, s.cameraRotYState.floatValue, 0f), cam["nativeSetSceneCameraRotation"])
        assertEquals(listOf(s.cameraFovState.floatValue), cam["nativeSetCamera3DFov"])
        // Focus distance and aperture blur go out together in one depth-of-field call.
        assertEquals(listOf(s.cameraFocusDistanceState.floatValue, s.cameraApertureBlurState.floatValue), cam["nativeSetCamera3DDoF"])
        assertNotEquals(45f, s.cameraFovState.floatValue)
        // The playhead halfway between the keyframes puts the camera halfway.
        s.currentTimeMs = 1000L
        rule.waitForIdle()
        assertEquals(moved / 2, s.cameraPosX, 0.5f)
        // The position call carries the interpolated x, so keyframe playback reaches the engine
        // too.
        assertEquals(s.cameraPosX, cam.getValue("nativeSetSceneCameraPosition")[0])
    }

    @Test
    fun viewPresetsTurnTheOrbitAndActiveCameraResetsIt() {
        val s = open("L")
        rule.onNodeWithText("Scene").performClick()
        // Scrolling the list to the heading first brings the presets row into view so it can then
        // be scrolled sideways.
        shown("VIEW ANGLE PRESETS")
        shown("Top View", SemanticsProperties.HorizontalScrollAxisRange).performClick()
        assertEquals(listOf(89f, 0f), cam["nativeSetCamera3DOrbit"])
        assertEquals("Top View", s.activeViewNameState.value)
        // Active Camera zeroes both orbit angles; afterwards the recorded calls hold a reset and
        // no orbit entry.
        shown("Active Camera", SemanticsProperties.HorizontalScrollAxisRange).performClick()
        assertEquals(listOf(0f, 0f), listOf(s.cameraOrbitXState.floatValue, s.cameraOrbitYState.floatValue))
        assertTrue("nativeResetCamera3D" in cam && "nativeSetCamera3DOrbit" !in cam)
    }

    @Test
    fun advancedCameraOptionsAreSentTogether() {
        open("camera_1")
        rule.onNodeWithText("Scene").performClick()
        listOf("Camera Dampening", "Focus Range Cones", "Show Camera Gizmo").forEach { shown(it).performClick() }
        // Each toggle sends all five flags in one call. After Dampening, Focus Range Cones and
        // Show Camera Gizmo are turned on, the first, third and fifth flags are true.
        assertEquals(listOf(true, false, true, false, true), cam["nativeSetAdvCameraParams"])
        listOf("Camera Dampening", "Target Tracking", "Show Focus Info Labels").forEach { shown(it).performClick() }
        // Dampening back off and Target Tracking and Show Focus Info Labels on: the earlier cones
        // and gizmo flags stay on in the same five-flag call.
        assertEquals(listOf(false, true, true, true, true), cam["nativeSetAdvCameraParams"])
    }

    @Test
    fun floorGridAxesAndDensity() {
        val s = open("L")
        rule.onNodeWithText("Scene").performClick()
        shown("World Center Axes").performClick()
        // Grid off, axes on and density 100: each grid call carries both flags and the density.
        assertEquals(listOf(false, true, 100f), cam["nativeSetEnvGridParams"])
        shown("Floor Grid").performClick()
        // With the grid turned on, dragging density sends both flags on and a density above 100,
        // and the editor's grid flag follows.
        drag("Grid Density")
        val sent = cam.getValue("nativeSetEnvGridParams")
        assertEquals(listOf(true, true), sent.take(2))
        assertTrue(sent[2] as Float > 100f)
        assertTrue(s.showThreeDGridState.value)
        rule.onNodeWithContentDescription("Reset Grid Density").performClick()
        // Resetting density sends 100 again.
        assertEquals(100f, cam.getValue("nativeSetEnvGridParams")[2])
    }

    @Test
    fun keyframesAreWrittenWhileTheStopwatchRunsOrThePropertyIsKeyed() {
        val keyed = TimelineLayer("k", "k", Color.Red, 1000L, keyframes = mapOf("fovVal" to listOf(Keyframe(500L, 30f))))
        val layers = listOf(keyed, TimelineLayer("plain", "p", Color.Red, 1000L))
        val written = mutableListOf<String>()
        // Logs set calls by key and keyframe writes by key and value for one layer id, always at
        // value 1.
        fun update(id: String, key: String, stopwatch: Boolean) =
            updateProperty({ k, _ -> written += "set $k" }, { k, v -> written += "key $k $v" }, id, layers, key, 1f, stopwatch)
        update("plain", "fovVal", false)
        update("plain", "fovVal", true)
        update("k", "fovVal", false)
        update("k", "apertureBlur", false)
        // Plain layer: set only, then set plus key with the stopwatch on. Keyed layer: fovVal
        // already has keyframes, so it writes a key even with the stopwatch off, while
        // apertureBlur, which has none, is only set.
        assertEquals(listOf("set fovVal", "set fovVal", "key fovVal 1.0", "set fovVal", "key fovVal 1.0", "set apertureBlur"), written)
        assertTrue(hasAnyKeyframe("k", layers, "fovVal"))
        // With no layer id there are no keyframes to find.
        assertFalse(hasAnyKeyframe(null, layers, "fovVal"))
        // A keyframe counts as at the playhead within 50 ms either side.
        assertTrue(hasKeyframeAtPlayhead("k", layers, 450L, "fovVal") && hasKeyframeAtPlayhead("k", layers, 550L, "fovVal"))
        // 551 ms is 51 ms past the 500 ms keyframe, just outside the window.
        assertFalse(hasKeyframeAtPlayhead("k", layers, 551L, "fovVal"))
    }
}
