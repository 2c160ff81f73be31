/*
 * Turns an audio file or content uri into a list of loudness peaks. One loop feeds compressed
 * samples from the extractor into the decoder and drains the decoded PCM. Each frame is folded
 * into a running maximum that is flushed to the list every framesPerPeak frames, and that window
 * carries over between output buffers. The frame layout follows the decoder's output format. The
 * decoder and the extractor are released in finally, both on return and on a throw.
 */
package com.galbelia.app.ui.editor.components.timeline

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteOrder
import kotlin.math.abs

/**
 * Reads the waveform the timeline draws on a clip. The first audio track of the media is decoded
 * with MediaExtractor and MediaCodec, and each 1/samplesPerSecond s of sound gives one peak: the
 * loudest sample of that stretch, over all channels, on a 0..1 scale. The peaks are computed while
 * decoding, so no PCM is kept.
 */
object AudioWaveformExtractor {

    /**
     * Each dequeue waits at most 10 ms, so one pass of the loop can serve both input and output
     * without blocking on either.
     */
    private const val TIMEOUT_US = 10_000L

    /** No uri, or media without an audio track, gives an empty list. Decoder errors are thrown. */
    fun extractAudioPeaks(context: Context, uri: String?, samplesPerSecond: Long): List<Float> {
        if (uri == null) return emptyList()
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        try {
            val parsed = Uri.parse(uri)
            if (parsed.scheme == null || parsed.scheme == "file") {
                extractor.setDataSource(parsed.path!!)
            } else {
                extractor.setDataSource(context, parsed, null)
            }
            // The lowest-indexed audio track is used and any others are ignored. The early return
            // still runs finally, which releases the extractor.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return emptyList()
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            // Set before configure and start, so finally releases the codec if either of them
            // throws.
            decoder = codec
            codec.configure(format, null, null, 0)
            codec.start()

            // The output format may differ from the track's; it is read again when it changes.
            var sampleRate = format.intOr(MediaFormat.KEY_SAMPLE_RATE, 44100)
            var channels = format.intOr(MediaFormat.KEY_CHANNEL_COUNT, 1)
            var isFloat = false
            val peaks = ArrayList<Float>()
            var windowPeak = 0f
            var windowFrames = 0L
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            while (!outputDone) {
                if (!inputDone) {
                    val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val size = extractor.readSampleData(codec.getInputBuffer(inIndex)!!, 0)
                        // A negative size means the extractor has no more samples. One empty
                        // buffer carrying the end-of-stream flag is queued, and no input is read
                        // after it.
                        if (size < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val out = codec.outputFormat
                    sampleRate = out.intOr(MediaFormat.KEY_SAMPLE_RATE, sampleRate)
                    channels = out.intOr(MediaFormat.KEY_CHANNEL_COUNT, channels)
                    isFloat = out.intOr(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT) == AudioFormat.ENCODING_PCM_FLOAT
                } else if (outIndex >= 0) {
                    val pcm = codec.getOutputBuffer(outIndex)!!.order(ByteOrder.LITTLE_ENDIAN)
                    pcm.position(info.offset)
                    pcm.limit(info.offset + info.size)
                    // This is integer division. At 44100 Hz and 40 peaks per second it gives 1102
                    // frames, so each peak covers slightly less than 1/samplesPerSecond s. The
                    // floor of 1 covers peak rates above the sample rate.
                    val framesPerPeak = (sampleRate / samplesPerSecond).coerceAtLeast(1L)
                    val frameBytes = channels * if (isFloat) 4 else 2
                    while (pcm.remaining() >= frameBytes) {
                        repeat(channels) {
                            // Dividing a short by 32768 maps -32768 to 1.0. Float samples can
                            // exceed 1, which is why each stored peak is capped.
                            val sample = if (isFloat) abs(pcm.float) else abs(pcm.short.toFloat()) / 32768f
                            if (sample > windowPeak) windowPeak = sample
                        }
                        windowFrames++
                        if (windowFrames == framesPerPeak) {
                            peaks.add(windowPeak.coerceAtMost(1f))
                            windowPeak = 0f
                            windowFrames = 0L
                        }
                    }
                    codec.releaseOutputBuffer(outIndex, false)
                    outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                }
            }
            // The last, shorter stretch still gives a peak.
            if (windowFrames > 0L) peaks.add(windowPeak.coerceAtMost(1f))
            return peaks
        } finally {
            decoder?.let {
                // stop throws if the codec never started, as when configure fails, and release
                // must run either way.
                try { it.stop() } catch (_: IllegalStateException) {}
                it.release()
            }
            extractor.release()
        }
    }

    private fun MediaFormat.intOr(key: String, default: Int): Int = if (containsKey(key)) getInteger(key) else default
}
