package com.galbelia.app.util

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ProxyTranscoderTest.TimedExtractor::class, ProxyTranscoderTest.LaggingEncoder::class])
class ProxyTranscoderTest {
    /** The host's extractor, its samples 40 ms apart (Robolectric's gives each the time 0). */
    @Implements(MediaExtractor::class)
    class TimedExtractor : ShadowMediaExtractor() {
        private var sample = 0L
        @Implementation override fun advance() = super.advance().also { if (it) sample++ }
        @Implementation fun getSampleTime() = sample * 40_000L
    }

    /** The host's codecs, but an encoder that holds frames back as a real one can: every other ask for its output finds none. */
    @Implements(MediaCodec::class)
    class LaggingEncoder : ShadowMediaCodec() {
        private var encoder = false
        private var asks = 0
        @Implementation override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) =
            super.__constructor__(name, nameIsType, encoder).also { this.encoder = encoder }
        @Implementation override fun native_dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long) =
            if (encoder && asks++ % 2 == 0) MediaCodec.INFO_TRY_AGAIN_LATER else super.native_dequeueOutputBuffer(info, timeoutUs)
    }

    @Test
    fun eachFrameIsEncodedAtItsOwnTimeWhenTheEncoderRunsShortOfInputBuffers() = runBlocking {
        // 30 frames of 8x8 I420, copied through; the lagging encoder's ten input buffers fill up part way.
        val context = ApplicationProvider.getApplicationContext<Context>()
        val clip = Uri.fromFile(File("clip.mp4"))
        val frame = 8 * 8 * 3 / 2
        val copy = ShadowMediaCodec.CodecConfig.Codec { input, output -> output.put(input) }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(frame, frame, copy))
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(frame, frame, copy))
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 8, 8).apply { setLong(MediaFormat.KEY_DURATION, 1_200_000L) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, clip), format, ByteArray(30 * frame))

        // Progress goes by each encoded frame's time, in order, then 1 at the end.
        val progress = mutableListOf<Float>()
        ProxyTranscoder.createProxyVideo(context, clip, "vid_1") { progress += it }
        assertEquals(List(30) { (it * 40_000L).toFloat() / 1_200_000L } + 1f, progress)
    }
}
