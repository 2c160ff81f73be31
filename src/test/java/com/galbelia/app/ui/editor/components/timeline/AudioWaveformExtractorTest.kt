/*
 * Checks that extractAudioPeaks turns a decoded stereo track into one peak per 40 ms, each scaled
 * by 32768. Robolectric's MediaExtractor and MediaCodec shadows serve a hand-built PCM track
 * through a decoder that copies its input unchanged. The extraction runs on an IO coroutine while
 * the main looper is pumped, and the test checks the layer handed to the update callback.
 */
package com.galbelia.app.ui.editor.components.timeline

import android.media.MediaFormat
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioWaveformExtractorTest {

    @Test
    fun eachTwentyFifthOfASecondGivesItsLoudestSampleOverBothChannels() {
        // 100 stereo frames a second, so 4 frames make a peak; the codec hands the PCM on as is.
        val frames = shortArrayOf(1000, -16384, 0, 0, 0, 0, 0, 0, 32767, 0, 0, 0, 0, 0, 0, 0, 0, 8192)
        // The shorts are written as 16-bit little-endian samples, two bytes each: 18 shorts make
        // 36 bytes, or 9 interleaved stereo frames.
        val pcm = ByteBuffer.allocate(frames.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(frames) }.array()
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/music/song.pcm"), MediaFormat.createAudioFormat("audio/x-test", 100, 2), pcm)
        // The decoder copies each input buffer straight to its output, so the peaks come from the
        // samples above unchanged.
        ShadowMediaCodec.addDecoder("audio/x-test", ShadowMediaCodec.CodecConfig(8, 8) { input, output -> output.put(input) })

        // Through the timeline's fetch, from a layer whose uri is kept encoded as the editor keeps it.
        val layer = TimelineLayer("aud_1", "Song", Color.Green, 1000L, uri = URLEncoder.encode("file:///music/song.pcm", "UTF-8"))
        var updated: TimelineLayer? = null
        val job = CoroutineScope(Dispatchers.IO).launch {
            extractAudioPeaks(ApplicationProvider.getApplicationContext(), layer, { updated = it }, mutableStateOf(setOf("aud_1")))
        }
        // The main looper is idled until the job ends, so anything posted to the main thread while
        // the extraction runs is executed.
        while (job.isActive) shadowOf(Looper.getMainLooper()).idle()

        // Frames 0-3 hold -16384, giving 0.5, and frames 4-7 hold 32767. The ninth frame is alone
        // and holds 8192, giving 0.25, so a short last group still yields a peak.
        assertEquals(listOf(0.5f, 32767f / 32768f, 0.25f), updated!!.audioPeaks)
    }
}
