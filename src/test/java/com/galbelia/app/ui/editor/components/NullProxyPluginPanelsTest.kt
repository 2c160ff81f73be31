/*
 * Exercises the null-object, proxy and plugin panels, hosted over the preview as the editor stacks
 * them. The tests cover parenting selected layers to a null, a child following a moved null,
 * making a 360-line proxy through Robolectric's shadow extractor and codecs, refusing an
 * unreadable clip, switching the proxy on and off, and dragging and resetting a plugin parameter.
 * Each test sets up the state before show(). Panel edits go through updateActiveLayer, and results
 * are read from the layer fields and ShadowNativeEngine.
 */
package com.galbelia.app.ui.editor.components

import android.media.MediaFormat
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.galbelia.app.ActivityComposeTest
import com.galbelia.app.ui.editor.EditorScreenState
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.stubs.ShadowNativeEngine
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class NullProxyPluginPanelsTest : ActivityComposeTest() {
    private fun editor(vararg layers: TimelineLayer) =
        EditorScreenState(null, "p", null, null, null, null).apply { this.layers.addAll(layers) }

    /** The panels host over the preview, as the editor stacks them. */
    private fun show(s: EditorScreenState) {
        activity.setup().get().setContent {
            Box {
                EditorPreviewArea(s, false, "1920", "1080", Color.Black, 1f, 10.dp, 500.dp)
                EditorPanelsHost(s, 50.dp, ScrollState(0)) { s.updateActiveLayer(it) }
            }
        }
        rule.waitForIdle()
    }

    private fun shape(id: String) = TimelineLayer(id, id, Color.Red, 5000L)

    /**
     * single throws if no layer, or more than one, has the id.
     */
    private fun EditorScreenState.find(id: String) = layers.single { it.id == id }

    @Test
    fun selectedLayersConnectToANullAndDisconnect() {
        val s = editor(shape("shape_rect_a"), shape("shape_circle_b"))
        // Two layers are selected through selectedLayerIds, which is why the button reads "Connect
        // All (2)".
        s.selectedLayerIds.addAll(listOf("shape_rect_a", "shape_circle_b"))
        s.showNullPanelState.value = true
        show(s)

        rule.onNodeWithText("Create Null Object").performClick()
        // The new null is added as the last layer.
        val nullId = s.layers.last().id
        assertTrue(nullId.startsWith("null_"))
        rule.onNodeWithText("Connect All (2)").performClick()
        // Both selected layers point to the null, and the null itself has no parent.
        assertEquals(listOf(nullId, nullId, null), s.layers.map { it.parentLayerId })
        rule.onNodeWithText("Disconnect All").performClick()
        assertEquals(listOf(null, null, null), s.layers.map { it.parentLayerId })
    }

    @Test
    fun movingANullMovesItsChildInThePreview() {
        val s = editor(shape("null_1").copy(posX = 100f, rotationAngle = 90f), shape("shape_rect_a").copy(posX = 10f, parentLayerId = "null_1"))
        show(s)
        // Only the null changes here. The preview must still send the child's transform again,
        // because the child's posX of 10 is measured from the null.
        s.updateActiveLayer(s.find("null_1").copy(posX = 300f, scale = 200f))
        rule.waitForIdle()
        // The engine transform is read as x, y, scale and rotation at indices 0 to 3.
        val t = ShadowNativeEngine.layers.getValue("shape_rect_a").transform
        // The child's offset (10, 0) doubled and turned a quarter about the null at (300, 0).
        assertEquals(300f, t[0], 0.01f)
        assertEquals(20f, t[1], 0.01f)
        assertEquals(200f, t[2], 0.01f)
        assertEquals(90f, t[3], 0.01f)
    }

    @Test
    fun proxyIsMadeAtThreeSixtyLinesAndSwitchedOff() {
        // The host's extractor reads only tracks registered with it, and its codecs are handed the
        // frames whole: two 96x480 I420 frames in, copied through.
        val clip = Uri.fromFile(File("clip.mp4"))
        // An I420 frame takes 1.5 bytes per pixel: 96 × 480 × 3 / 2 = 69120 bytes.
        val frame = 96 * 480 * 3 / 2
        // The codec copies its input to its output unchanged, so the proxy's size is just the
        // frame count times the frame size.
        val copy = ShadowMediaCodec.CodecConfig.Codec { input: ByteBuffer, output: ByteBuffer -> output.put(input) }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(frame, frame, copy))
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(frame, frame, copy))
        // Only this URI gets a track: two frames of patterned bytes in a 96x480 AVC format.
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(ApplicationProvider.getApplicationContext(), clip),
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 96, 480), ByteArray(2 * frame) { (it % 7).toByte() }
        )
        val s = editor(TimelineLayer("vid_1", "Clip", Color.Red, 5000L, uri = clip.toString()))
        s.selectedLayerId = "vid_1"
        s.showProxyPanelState.value = true
        show(s)

        rule.onNodeWithText("Create & Link 360p Proxy").performClick()
        // Proxy creation runs in the background, so the test waits until the layer is marked
        // active.
        rule.waitUntil(10_000) { s.find("vid_1").isProxyActive }
        // Two frames of 72x360, the source's aspect at 360 lines.
        assertEquals(2L * 72 * 360 * 3 / 2, File(Uri.parse(s.find("vid_1").proxyUri).path!!).length())
        // The engine's proxyFd is -1 when there is no proxy, so a value of 0 or more means a file
        // was opened for it.
        rule.waitUntil(10_000) { (ShadowNativeEngine.layers.getValue("vid_1").proxyFd ?: -1) >= 0 }
        rule.onNodeWithText("PROXY CREATED (360p)").assertExists()

        // OFF sets the engine's proxyFd back to -1.
        rule.onNodeWithText("OFF").performClick()
        rule.waitUntil(10_000) { ShadowNativeEngine.layers.getValue("vid_1").proxyFd == -1 }
    }

    @Test
    fun aClipTheExtractorCannotReadGetsNoProxy() {
        // No track is registered for this URI, so the shadow extractor cannot read it.
        val s = editor(TimelineLayer("vid_1", "Clip", Color.Red, 5000L, uri = "file:///unread.mp4"))
        s.selectedLayerId = "vid_1"
        s.showProxyPanelState.value = true
        show(s)

        rule.onNodeWithText("Create & Link 360p Proxy").performClick()
        // assertIsEnabled throws while the job runs, so runCatching polls until the button is
        // enabled again, which shows the job has ended.
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("Create & Link 360p Proxy").assertIsEnabled() }.isSuccess }
        assertEquals(null to false, s.find("vid_1").let { it.proxyUri to it.isProxyActive })
        rule.onNodeWithText("NO PROXY").assertExists()
    }

    @Test
    fun switchingTheProxyOnForAClipWithoutOneStillOffersToMakeIt() {
        val s = editor(TimelineLayer("vid_1", "Clip", Color.Red, 5000L, uri = "file:///clip.mp4"))
        s.selectedLayerId = "vid_1"
        s.showProxyPanelState.value = true
        show(s)

        // ON with no proxy only sets isProxyActive. proxyUri stays null, so the panel still offers
        // to create one.
        rule.onNodeWithText("ON").performClick()
        assertEquals(null to true, s.find("vid_1").let { it.proxyUri to it.isProxyActive })
        rule.onNodeWithText("Create & Link 360p Proxy").assertExists()
        rule.onNodeWithText("NO PROXY").assertExists()
    }

    @Test
    fun pluginParameterChangesAndResets() {
        // The plugin panel needs no layers.
        val s = editor()
        s.showPluginPanelState.value = true
        show(s)

        // The wheel ends 82 dp left of the row's end (value, diamond, paddings); a drag to the left raises the value.
        rule.onNodeWithText("Frequency").performTouchInput {
            swipe(Offset(right - 86.dp.toPx(), centerY), Offset(right - 146.dp.toPx(), centerY))
        }
        // "25Hz" is the value shown before the drag, so its absence shows the drag changed the
        // value.
        rule.onNodeWithText("25Hz").assertDoesNotExist()
        rule.onNodeWithText("Reset").performClick()
        rule.onNodeWithText("25Hz").assertExists()
    }
}
