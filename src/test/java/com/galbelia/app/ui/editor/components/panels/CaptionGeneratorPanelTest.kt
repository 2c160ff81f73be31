/*
 * Drives the caption generator panel from start to finish under Robolectric. The clip layer's
 * audio is built in memory, and the model file is served from the cache folder. The test then taps
 * download, generate and apply in turn. The shadow media extractor and a pass-through decoder give
 * the panel raw PCM with two stretches of tone. The test expects one timed caption layer per
 * stretch, placed on a new track at the Top position, with times within a few milliseconds of each
 * stretch.
 */
package com.galbelia.app.ui.editor.components.panels

import android.media.MediaFormat
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galbelia.app.captions.CaptionEngine
import com.galbelia.app.captions.parseCaptionWords
import androidx.compose.ui.unit.dp
import com.galbelia.app.data.ServiceHosts
import com.galbelia.app.ui.editor.EditorScreenState
import com.galbelia.app.ui.editor.components.EditorPanelsHost
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.stubs.ModelFileServer
import java.io.File
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class CaptionGeneratorPanelTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** A clip's audio track, 44.1 kHz stereo PCM: 440 Hz from 0.5 to 1.2 s and 2.4 to 3.2 s, else silence. */
    private fun clipWithTwoStretchesOfSound(file: File) {
        val rate = 44100
        // Four seconds of frames, each 4 bytes (two 16-bit channels): 4 × 44100 × 4 = 705,600
        // bytes, written little-endian.
        val pcm = ByteBuffer.allocate(4 * rate * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until 4 * rate) {
            val t = i.toDouble() / rate
            // Amplitude 12000 keeps the tone well inside the 16-bit range, and every other time
            // writes 0. The sound therefore starts at 500 and 2400 ms and lasts 700 and 800 ms,
            // the values asserted at the end.
            val v = if (t in 0.5..1.2 || t in 2.4..3.2) (12000 * sin(2 * PI * 440 * t)).toInt().toShort() else 0
            // The same sample goes to the left and to the right channel.
            pcm.putShort(v).putShort(v)
        }
        // Registers the buffer as a 44.1 kHz stereo raw-audio track for the clip's path, so
        // extracting from that file yields this PCM.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), MediaFormat.createAudioFormat("audio/raw", rate, 2), pcm.array())
        // The decoder copies each input buffer to its output unchanged, so decoding yields the
        // same samples that were written.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
    }

    @Test
    fun downloadModelThenGenerateAndApplyCaptionsAsTimedLayers() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val served = File(activity.cacheDir, "served").apply { mkdirs() }
        // A 50,000-byte file under the base model's name is what the server hands out for the
        // download.
        File(served, "ggml-base.bin").writeBytes(ByteArray(50_000))
        val clip = File(activity.cacheDir, "clip.mp4")
        clipWithTwoStretchesOfSound(clip)
        // Removes any model left from an earlier run so the panel starts by offering the download.
        CaptionEngine.deleteBaseModel(activity)
        val s = EditorScreenState(null, "p", null, null, null, null)
        // The clip layer is 3000 ms long and keeps its file URI URL-encoded in UTF-8.
        s.layers.add(TimelineLayer("aud_1", "Clip", Color.Green, 3000L, uri = URLEncoder.encode(Uri.fromFile(clip).toString(), "UTF-8")))
        s.selectedLayerId = "aud_1"
        s.showCaptionPanelState.value = true
        // The server serves the served folder, and the speech model URL is pointed at its model
        // file before the panel is shown.
        ModelFileServer(served).use { server ->
            ServiceHosts.speechModelUrl = server.url("ggml-base.bin")
            // The panel as the editor's panels host shows it for the selected clip.
            activity.setContent { EditorPanelsHost(s, 50.dp, rememberScrollState()) { s.updateActiveLayer(it) } }
            rule.onNodeWithText("Download Base (148 MB)").performClick()
            // The download finishes asynchronously, so the test polls for up to 10 s for the model
            // file before checking that base is marked active.
            rule.waitUntil(10_000) { CaptionEngine.isBaseModelDownloaded(activity) }
            rule.onNodeWithText("base · active").assertExists()

            // Choosing Top sets where caption layers go, checked at the end as posY = -0.35 × 1080
            // = -378.
            rule.onNodeWithText("Top").performClick()
            rule.onNodeWithText("Generate Captions").performClick()
            // Generation is asynchronous too, so the test polls until an Apply to Timeline node
            // appears before reading the caption count.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Apply to Timeline").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("2 captions").assertExists()
            rule.onNodeWithText("Apply to Timeline").performClick()
        }
        // The clip stays first, so the applied captions are all the layers after it.
        val applied = s.layers.drop(1)
        assertEquals(2, applied.size)
        // Pairs each layer with its stretch (500 ms start for 700 ms, 2400 ms for 800 ms),
        // allowing 20 ms on starts and 30 ms on durations.
        for ((layer, expected) in applied.zip(listOf(500L to 700L, 2400L to 800L))) {
            assertTrue("${layer.startTimeMs}", abs(layer.startTimeMs - expected.first) <= 20)
            assertTrue("${layer.durationMs}", abs(layer.durationMs - expected.second) <= 30)
            assertEquals("440Hz", layer.textVal)
            assertTrue(layer.isCaptionLayer && layer.id.startsWith("caption"))
            assertEquals(1, layer.trackIndex) // a new track below the clip's
            assertEquals(-0.35f * 1080, layer.posY)
            // Each caption holds one word whose time is relative to its layer's start, so that
            // word begins at 0.
            assertEquals(0L, parseCaptionWords(layer.captionWordsJson).single().startMs)
        }
    }
}
