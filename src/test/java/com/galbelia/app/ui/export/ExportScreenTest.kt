/*
 * Exercises export end to end from MainActivity. Each test moves through the start screens into a
 * project's export screen, picks settings and presses Export. It then runs the started
 * ExportService through HostServices until the service stops. It checks the screen's result text,
 * the progress broadcasts and the completion notification. It reads back the single MediaStore
 * item and the text description written into it, which lists the settings, the layers and one line
 * per frame, and finally the view intent from Open.
 */
package com.galbelia.app.ui.export

import android.app.NotificationManager
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.galbelia.app.MainActivity
import com.galbelia.app.data.ProjectStore
import com.galbelia.app.service.ExportService
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.stubs.HostServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Export from the app's start: Home, a project, the editor's Export, the export screen. The host
 * starts no service by itself, so each test runs the one the screen started to its end.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ExportScreenTest {
    /**
     * A fresh MainActivity is launched for each test, so the project list and MediaStore start
     * over each time.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application

    private fun openExport(project: String) {
        // The compose clock is moved 2.5 s on before the first Continue is looked for. Each tap
        // after it leads to the next screen, and the last line confirms the export screen is
        // showing.
        rule.mainClock.advanceTimeBy(2500)
        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("Got it").performClick()
        rule.onNodeWithText(project).performClick()
        rule.onNodeWithContentDescription("Export").performClick()
        rule.onNodeWithText("Export Project").assertIsDisplayed()
    }

    /** A saved project: a red solid and a yellow title sliding 200 px right over two seconds. */
    private fun saveProject() = rule.runOnUiThread {
        // The project is saved on the UI thread before openExport, so it is listed when the
        // project's name is tapped. Its title's posX goes from 0 to 200 over 2000 ms, so it should
        // be 100 at 1 s.
        ProjectStore.addOrUpdateProject(
            "Export Me", "16:9", "0:02", layers = listOf(
                TimelineLayer("solid_1", "Solid", Color(0xFFE53935), 2000L),
                TimelineLayer(
                    "text_1", "Title", Color.Blue, 2000L, textVal = "Hello", textColor = Color.Yellow,
                    keyframes = mapOf("posX" to listOf(Keyframe(0L, 0f), Keyframe(2000L, 200f)))
                )
            )
        )
    }

    /**
     * The dropdown is opened by tapping the label it currently shows, then the new format is
     * picked.
     */
    private fun choose(current: String, format: String) {
        rule.onNodeWithText(current).performClick()
        rule.onNodeWithText(format).performClick()
    }

    /** Runs the service the screen started until it stops itself; returns what it was started with. */
    private fun runStartedExport(): Intent = HostServices(app).run(30_000).single().also { rule.waitForIdle() }

    /** The one item of a MediaStore collection: name, folder, type, uri and content. */
    private fun savedItem(collection: Uri): List<String> {
        // The column order fixes the indexes read below: 0 id, 1 name, 2 folder, 3 type.
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE)
        app.contentResolver.query(collection, columns, null, null, null)!!.use { c ->
            assertEquals(1, c.count)
            c.moveToFirst()
            // The item's uri is the collection uri with the row id appended; it is also what Open
            // is expected to view.
            val uri = ContentUris.withAppendedId(collection, c.getLong(0))
            return listOf(c.getString(1), c.getString(2), c.getString(3), uri.toString(), app.contentResolver.openInputStream(uri)!!.use { it.reader().readText() })
        }
    }

    @Test
    fun exportsWithTheChosenSettingsIntoMediaStoreWatchingProgressAndOpensTheResult() {
        saveProject()
        openExport("Export Me")
        choose("MP4 (H.264 Video + Audio)", "MP4 (H.265 Video + Audio)")
        rule.onNodeWithText("720p").performClick()
        rule.onNodeWithText("60fps").performClick()
        // The bitrate slider lies under its label; dragged past its end it stops at 50 Mbps.
        val label = rule.onNodeWithText("Custom Bitrate Optimization").fetchSemanticsNode().boundsInRoot
        // The drag starts 24 dp under the label's bottom edge and ends one pixel short of the
        // screen's right edge, past the slider's end.
        val y = label.bottom + with(rule.density) { 24.dp.toPx() }
        rule.onRoot().performTouchInput { down(Offset(label.left + 10f, y)); moveTo(Offset(width - 1f, y)); up() }
        rule.onNodeWithText("50 Mbps").assertIsDisplayed()

        rule.onNodeWithText("Export").performClick()
        rule.onNodeWithText("Exporting...").assertIsDisplayed()
        runStartedExport()
        rule.onNodeWithText("Export Completed").assertIsDisplayed()

        // Each progress broadcast becomes a (status, progress) pair, with -1 when the progress
        // extra is missing.
        val reports = shadowOf(app).broadcastIntents.filter { it.action == ExportService.ACTION_EXPORT_PROGRESS }
            .map { it.getStringExtra(ExportService.EXTRA_STATUS) to it.getIntExtra(ExportService.EXTRA_PROGRESS, -1) }
        val running = reports.filter { it.first == "RUNNING" }.map { it.second }
        // More than ten running reports, never going down, with the last at 100.
        assertTrue(running.size > 10 && running == running.sorted() && running.last() == 100)
        assertEquals("SUCCESS" to 100, reports.last())
        val notified = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("Export Completed!"), notified.map { it.extras.getString("android.title") })

        val (name, folder, type, uri, content) = savedItem(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        assertTrue(name, name.matches(Regex("galbelia_export_\\d+\\.mp4")))
        assertEquals(listOf("Movies/After Motion", "video/mp4"), listOf(folder, type))
        val lines = content.lines()
        // H.265 is video/hevc, and 720p is 1280x720. 50 Mbps is 50000000 bps, and the composition
        // stays at 1920x1080.
        assertTrue(lines[0], lines[0].startsWith("GALBELIA EXPORT STAND-IN video/hevc video_audio 1280x720 60fps 50000000bps comp 1920x1080"))
        // Each layer is baked to an image at the output size. The solid keeps its red, while the
        // title is listed with its yellow text colour.
        assertTrue(lines[1], lines[1].matches(Regex("layer 0 image baked_layer_solid_1_\\d+\\.png 1280x720 #FFE53935 start 0 duration 2000 .*")))
        assertTrue(lines[2], lines[2].matches(Regex("layer 1 image baked_layer_text_1_\\d+\\.png 1280x720 #FFFFFF00 start 0 duration 2000 .*")))
        val frames = lines.filter { it.startsWith("frame ") }
        // Two seconds at 60 fps is 120 steps; counting both ends gives 121 frames.
        assertEquals(121, frames.size)
        val titleX = Regex("\\| 1 pos ([0-9.]+),").find(frames[60])!!.groupValues[1].toFloat()
        // Frame 60 is at 1 s, halfway through the title's slide, so its x is 100 within 0.1.
        assertEquals(100f, titleX, 0.1f)
        // The final frame, at 2000 ms, ends with a layer entry at opacity 0.0.
        assertTrue(frames[120], frames[120].endsWith("opacity 0.0 media 0us effects []"))

        rule.onNodeWithText("Open").performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, uri, "video/*"), listOf(view.action, view.dataString, view.type))
    }

    @Test
    fun eachFormatGivesItsExtensionCodecAndModeAndAudioIsSavedAsAudio() {
        saveProject()
        openExport("Export Me")
        // current tracks the label the dropdown shows, because choose must tap it to open the
        // menu.
        var current = "MP4 (H.264 Video + Audio)"
        for ((format, expected) in listOf(
            "MP4 (H.265 Video + Audio)" to listOf("mp4", "video/hevc", "video_audio"),
            "MP4 (Video Only - H.264)" to listOf("mp4", "video/avc", "video_only"),
            "MP4 (Video Only - H.265)" to listOf("mp4", "video/hevc", "video_only"),
            "M4A (Audio Only - AAC)" to listOf("m4a", "audio/mp4a-latm", "audio_only"),
            "MP4 (H.264 Video + Audio)" to listOf("mp4", "video/avc", "video_audio"),
            "WAV (Audio Only - Lossless WAV)" to listOf("wav", "audio/wav", "audio_only")
        )) {
            choose(current, format)
            current = format
            rule.onNodeWithText("Export").performClick()
            // Only the WAV export is run. The others read just the started service's intent, and
            // Close then leaves their export screen, so only one item ever reaches MediaStore. WAV
            // comes last in the list, so no later format follows its run.
            val intent = if (expected[0] == "wav") runStartedExport() else shadowOf(app).nextStartedService
            // Each sent value is checked in turn: the output path's extension, the codec and the
            // export mode.
            val sent = listOf(intent.getStringExtra("outputPath")!!.substringAfterLast('.'), intent.getStringExtra("videoCodec"), intent.getStringExtra("exportMode"))
            assertEquals(format, expected, sent)
            if (expected[0] != "wav") rule.onNodeWithText("Close").performClick()
        }

        // A WAV export is saved as WAV among the audio, and the engine was asked for sound only.
        val (name, folder, type, _, content) = savedItem(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        assertTrue(name, name.startsWith("galbelia_audio_") && name.endsWith(".wav"))
        // Audio goes to the Music folder as audio/x-wav, not to Movies.
        assertEquals(listOf("Music/After Motion", "audio/x-wav"), listOf(folder, type))
        assertTrue(content, content.startsWith("GALBELIA EXPORT STAND-IN audio/wav audio_only"))
        // An audio-only export writes no frame lines.
        assertTrue(content.lines().none { it.startsWith("frame ") })
    }

    @Test
    fun anExportWithNothingToDrawFailsWithItsMessage() {
        // This project is listed without saveProject being called, and its export has no visible
        // layers.
        openExport("Cinematic Vlog")
        rule.onNodeWithText("Export").performClick()
        runStartedExport()

        rule.onNodeWithText("Export Failed").assertIsDisplayed()
        rule.onNodeWithText("No visible layers to export.").assertIsDisplayed()
        // A failed export leaves the video collection empty.
        app.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { assertEquals(0, it.count) }
    }
}
