/*
 * Drives the editor's audio features under Robolectric: importing an audio file from the Add menu,
 * the audio panel's presets and drag wheels, and extracting a clip's sound into a new layer. The
 * panel tests put one layer into a shared EditorScreenState through show(), press a control, and
 * then check both the layer's fields and the four-value audio array that the stub engine
 * ShadowNativeEngine received. In that array, index 1 holds pan, index 2 fade-in and index 3
 * fade-out. The extraction tests write a hand-built MP4 made from nested size-and-type boxes, so
 * the extracted file can be checked byte by byte.
 */
package com.galbelia.app.ui.editor.components

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.galbelia.app.ui.editor.EditorScreen
import com.galbelia.app.ui.editor.EditorScreenState
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.stubs.ShadowNativeEngine
import java.io.File
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Audio import through the editor, and the audio panel as the editor hosts it (EditorPanelsHost over the preview) on a selected clip. */
@RunWith(RobolectricTestRunner::class)
class AudioPanelTest {
    /**
     * An empty rule, because each test builds its own activity and sets its own content.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val activity = Robolectric.buildActivity(ComponentActivity::class.java)
    /**
     * JUnit makes a new instance for each test, so every test starts from a fresh state with no
     * layers.
     */
    private val s = EditorScreenState(null, "p", null, null, null, null)

    @After
    fun close() {
        // Pending composition work finishes before the activity is destroyed. The main looper is
        // then drained so the destroy callbacks run inside this test.
        rule.waitForIdle()
        activity.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The layer is added, selected and synced to the playhead before the panel is shown. Panel
     * edits come back through updateActiveLayer, just as they do in the editor.
     */
    private fun show(layer: TimelineLayer) {
        s.layers.add(layer)
        s.selectedLayerId = layer.id
        s.updateStateForCurrentTime()
        s.showAudioPanelState.value = true
        activity.setup().get().setContent {
            Box {
                EditorPreviewArea(s, false, "1920", "1080", Color.Black, 1f, 10.dp, 500.dp)
                EditorPanelsHost(s, 50.dp, rememberScrollState()) { s.updateActiveLayer(it) }
            }
        }
        rule.waitForIdle()
    }

    private fun audio() = TimelineLayer("aud_1", "Song", Color.Green, 5000L)
    /**
     * getValue fails if the engine never received the layer, and !! fails if the engine got no
     * audio array for it.
     */
    private fun engineAudio() = ShadowNativeEngine.layers.getValue("aud_1").audio!!.toList()

    @Test
    fun anAudioFilePickedFromTheAddMenuBecomesALayer() {
        val editor = activity.setup().get()
        editor.setContent { EditorScreen("p", null, null, null, null, null, {}, {}) }
        rule.onNodeWithContentDescription("Add Layer or Track").performClick()
        // The "Audio" match is limited to the popup menu, so other "Audio" text on screen cannot
        // be clicked by mistake.
        rule.onNode(hasText("Audio") and hasAnyAncestor(isPopup())).performClick()
        val asked = shadowOf(editor).nextStartedActivityForResult.intent
        assertEquals("audio/*", asked.type)
        // The picker's result is delivered back with a content URI, as if the user had chosen a
        // song.
        shadowOf(editor).receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/song.mp3")))
        // The import finishes asynchronously, so each poll drains the main looper before looking
        // for the new layer named "Audio 1".
        rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodesWithText("Audio 1").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun volumePresetReachesTheLayerAndTheEngine() {
        show(audio())
        // Mute sets volume to 0. Pan and both fades are still 0 on a fresh layer, so the whole
        // engine array is zeros.
        rule.onNodeWithText("Mute").performClick()
        rule.waitForIdle()
        assertEquals(0f, s.layers[0].volume)
        assertEquals(listOf(0f, 0f, 0f, 0f), engineAudio())
    }

    @Test
    fun panPresetReachesTheLayerAndTheEngine() {
        show(audio())
        rule.onNodeWithText("L").performClick()
        rule.waitForIdle()
        assertEquals(-1f, s.layers[0].pan)
        assertEquals(-1f, engineAudio()[1])
    }

    @Test
    fun fadeInPresetReachesTheLayerAndTheEngine() {
        show(audio())
        // "500ms" appears in both fade rows. Index 0 is the fade-in row.
        rule.onAllNodesWithText("500ms")[0].performClick()
        rule.waitForIdle()
        assertEquals(500L, s.layers[0].fadeInMs)
        assertEquals(500f, engineAudio()[2])
    }

    @Test
    fun fadeOutPresetReachesTheLayerAndTheEngine() {
        show(audio())
        // Scrolling to item 7 brings the fade-out presets into view. onLast then picks the
        // fade-out row's "2000ms".
        rule.onNode(hasScrollAction()).performScrollToIndex(7)
        rule.onAllNodesWithText("2000ms").onLast().performClick()
        rule.waitForIdle()
        assertEquals(2000L, s.layers[0].fadeOutMs)
        assertEquals(2000f, engineAudio()[3])
    }

    /** Drags the row's wheel (the middle of the row) leftwards, which raises the value. */
    private fun dragUp(row: String) = rule.onNodeWithText(row).performTouchInput {
        // A drag of 400 px to the left from the centre of the row.
        swipe(Offset(width / 2f, height / 2f), Offset(width / 2f - 400f, height / 2f))
    }

    @Test
    fun aFadeMovesTwentyMsAStepAndEndsAtFiveSeconds() {
        // The value starts 100 ms below 5000, and the drag is longer than the steps needed, so the
        // result shows the value stops at 5000 ms.
        show(audio().copy(fadeInMs = 4900L))
        dragUp("Fade In")
        rule.waitForIdle()
        assertEquals(5000L, s.layers[0].fadeInMs)
    }

    @Test
    fun panMovesAPercentAStepAndEndsFullRight() {
        // The value starts 0.02 below full right, so the drag has to stop at 1.
        show(audio().copy(pan = 0.98f))
        dragUp("Stereo Pan")
        rule.waitForIdle()
        assertEquals(1f, s.layers[0].pan)
    }

    /**
     * Each box is a 4-byte big-endian size (8 header bytes plus the payload), then the 4-character
     * type, then the parts. ByteBuffer writes big-endian by default.
     */
    private fun box(type: String, vararg parts: ByteArray) =
        ByteBuffer.allocate(8 + parts.sumOf { it.size }).putInt(8 + parts.sumOf { it.size }).put(type.toByteArray())
            .apply { parts.forEach { put(it) } }.array()

    /**
     * Packs each Int as 4 big-endian bytes.
     */
    private fun ints(vararg v: Int) = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()

    /** A track whose samples (of the given sizes) form one chunk at offset. */
    private fun trak(handler: String, offset: Int, vararg sizes: Int) = box("trak", box("mdia",
        box("hdlr", ints(0, 0), handler.toByteArray(), ByteArray(13)),
        box("minf", box("stbl", box("stsc", ints(0, 1, 1, sizes.size, 1)), box("stsz", ints(0, 0, sizes.size, *sizes)), box("stco", ints(0, 1, offset))))))

    /** An MP4 clip with a video track ("VIDEO-FRAME") and, if asked, a sound track ("AUDIO-SAMPLES" in two samples). */
    private fun clip(withSound: Boolean): TimelineLayer {
        // The video track has one 11-byte sample ("VIDEO-FRAME") at offset `at`. The sound track's
        // 13 bytes ("AUDIO-SAMPLES") start right after it, split into samples of 6 and 7 bytes.
        fun moov(at: Int) = box("moov", box("mvhd", ByteArray(100)), trak("vide", at, 11), *(if (withSound) arrayOf(trak("soun", at + 11, 6, 7)) else arrayOf()))
        val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, "clip.mp4")
        // moov(0) is built only to measure the moov box, since offset values do not change its
        // size. moov(size + 8) then points the chunks just past mdat's 8-byte header.
        file.writeBytes(moov(0).let { moov(it.size + 8) } + box("mdat", "VIDEO-FRAME".toByteArray(), "AUDIO-SAMPLES".toByteArray()))
        // The start time of 1000 ms, length of 4000 ms and media offset of 500 ms are what the
        // extracted layer must copy.
        return TimelineLayer("vid_1", "Clip", Color.Blue, 4000L, startTimeMs = 1000L, mediaStartOffsetMs = 500L, uri = "file://${file.path}")
    }

    private fun extract() {
        // "Extract Audio" sits lower in the panel, so the test scrolls to it first.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Extract Audio"))
        rule.onNodeWithText("Extract Audio").performClick()
    }

    @Test
    fun extractingAClipsAudioAddsItAsASelectedLayerAndSaves() {
        var saved = false
        // Replacing the save hook shows whether extraction saves the project.
        s.saveProjectStateRef.element = { saved = true }
        show(clip(withSound = true))
        extract()
        // Extraction runs asynchronously. Each poll drains the main looper until the second layer
        // appears.
        rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); s.layers.size == 2 }
        val added = s.layers[1]
        assertTrue(added.id.startsWith("audio_extracted_"))
        assertEquals(listOf("Clip Audio", 1000L, 4000L, 500L), listOf(added.name, added.startTimeMs, added.durationMs, added.mediaStartOffsetMs))
        assertEquals(added.id, s.selectedLayerId)
        // ISO-8859-1 turns each byte into exactly one character, so box headers can be compared as
        // text.
        val track = String(File(added.uri!!.removePrefix("file://")).readBytes(), Charsets.ISO_8859_1)
        // The output must start with a 24-byte (0x18) ftyp box of brand "M4A " and end with an
        // mdat box that holds only the audio bytes, with no video bytes anywhere.
        assertTrue(track.startsWith("\u0000\u0000\u0000\u0018ftypM4A ") && track.endsWith("mdat" + "AUDIO-SAMPLES") && "VIDEO" !in track)
        assertTrue(saved)
    }

    @Test
    fun aClipWithoutSoundIsRefused() {
        show(clip(withSound = false))
        extract()
        // The refusal is reported through a toast, which arrives after the background work.
        rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No audio track in Clip", ShadowToast.getTextOfLatestToast())
        assertEquals(1, s.layers.size)
        // The selection stays on the clip, and no "audio_extracted_" temp file is left in
        // cacheDir.
        assertTrue(s.layers[0].id == s.selectedLayerId && ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir.list()!!.none { it.startsWith("audio_extracted_") })
    }
}
