package com.galbelia.app.captions

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galbelia.app.data.ServiceHosts
import com.galbelia.stubs.ModelFileServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CaptionEngineTest {
    // Runs the main-thread work that the state writes scheduled (Compose's snapshot notices):
    // dropped half-done at the test's end, it would leave later tests' activities never idle.
    @After
    fun settle() = ShadowLooper.idleMainLooper()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun captionJsonRules() {
        val words = listOf(CaptionWord("Hello", 4900L, 300L), CaptionWord("world", 5200L, 400L))
        assertEquals(words, parseCaptionWords(words.toJsonString()))
        // Relative to the segment start, never below 0; durations unchanged.
        assertEquals(listOf(CaptionWord("Hello", 0L, 300L), CaptionWord("world", 200L, 400L)),
            parseCaptionWords(words.toRelativeJsonString(5000L)))
        // Bad input: blank gives nothing, a broken entry keeps the words read before it.
        assertEquals(emptyList<CaptionWord>(), parseCaptionWords(" "))
        assertEquals(listOf(CaptionWord("a", 1L, 2L)),
            parseCaptionWords("""[{"word":"a","startMs":1,"durationMs":2},{"word":"b"}]"""))
        // The engine's "Error:" answer (here: no model yet) is a failure, not "no captions".
        File(context.filesDir, "models/ggml-base.bin").delete()
        assertTrue(runBlocking { CaptionEngine.generateCaptions(context, File("/none.mp4"), 0L, CaptionLanguage.ENGLISH) {} }.isFailure)
    }

    @Test
    fun modelDownloadsFromTheSettingWithProgressAndCancelKeepsNone() = runBlocking {
        val folder = File(context.cacheDir, "served").apply { mkdirs() }
        val model = ByteArray(200_000) { (it * 31).toByte() }
        File(folder, "ggml-base.bin").writeBytes(model)
        ModelFileServer(folder).use { server ->
            val models = File(context.filesDir, "models")
            ServiceHosts.speechModelUrl = server.url("ggml-base.bin")

            val cancelProgress = mutableListOf<Int>()
            CaptionEngine.downloadBaseModel(context, { cancelProgress += it }) { cancelProgress.size >= 3 }
            assertFalse(CaptionEngine.isBaseModelDownloaded(context))
            assertFalse(File(models, "ggml-base.bin.tmp").exists())

            val progress = mutableListOf<Int>()
            val file = CaptionEngine.downloadBaseModelIfNeeded(context) { progress += it }.getOrThrow()
            assertArrayEquals(model, file.readBytes())
            assertEquals(100, progress.last())
            assertTrue(progress.size > 3 && progress == progress.sorted() && progress.first() < 100)

            CaptionEngine.deleteBaseModel(context)
            ServiceHosts.speechModelUrl = server.url("missing.bin")
            assertTrue(CaptionEngine.downloadBaseModelIfNeeded(context) {}.isFailure)
            assertFalse(CaptionEngine.isBaseModelDownloaded(context))
        }
    }
}
