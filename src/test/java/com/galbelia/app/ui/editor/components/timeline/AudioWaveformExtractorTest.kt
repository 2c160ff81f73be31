package com.galbelia.app.ui.editor.components.timeline

import android.media.MediaFormat
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioWaveformExtractorTest {

    @Test
    fun eachTwentyFifthOfASecondGivesItsLoudestSampleOverBothChannels() {
        // 100 stereo frames a second, so 4 frames make a peak; the codec hands the PCM on as is.
        val frames = shortArrayOf(1000, -16384, 0, 0, 0, 0, 0, 0, 32767, 0, 0, 0, 0, 0, 0, 0, 0, 8192)
        val pcm = ByteBuffer.allocate(frames.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(frames) }.array()
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/music/song.pcm"), MediaFormat.createAudioFormat("audio/x-test", 100, 2), pcm)
        ShadowMediaCodec.addDecoder("audio/x-test", ShadowMediaCodec.CodecConfig(8, 8) { input, output -> output.put(input) })

        val peaks = AudioWaveformExtractor.extractAudioPeaks(ApplicationProvider.getApplicationContext(), "file:///music/song.pcm", 25L)

        assertEquals(listOf(0.5f, 32767f / 32768f, 0.25f), peaks)
    }
}
