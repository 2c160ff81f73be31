package com.galbelia.app.captions

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import com.galbelia.app.data.ServiceHosts
import com.galbelia.app.native_.NativeEngine
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * CaptionEngine — offline auto transcription using Whisper.cpp.
 *
 * Pipeline:
 *   1. Extract audio from video → mono 16 kHz 16-bit signed WAV
 *   2. Pass audio to NativeEngine.transcribeAudio() (JNI)
 *   3. Returns a list of CaptionSegment (with word timestamps)
 */
object CaptionEngine {

    /**
     * Main entry point for transcription via Whisper.cpp.
     */
    suspend fun transcribe(
        context: Context,
        videoUri: String,
        language: CaptionLanguage = CaptionLanguage.ENGLISH,
    ): List<CaptionSegment> = withContext(Dispatchers.IO) {
        // 1. Extract model to filesDir
        val modelFile = getOrExtractModel(context)

        // 2. Extract audio to 16kHz mono WAV
        val wavFile = extractAudioToWav(context, videoUri)

        // Audio extraction sits outside this try because it catches its own errors and falls back
        // to silence. The finally block still deletes whatever file it produced.
        try {
            // 3. Call Whisper C++ JNI
            val targetLanguage = when (language) {
                CaptionLanguage.ENGLISH -> "en"
                CaptionLanguage.HINDI -> "hi"
                // Hinglish has no code of its own and is sent as Hindi.
                CaptionLanguage.HINGLISH -> "hi" // Hinglish is transcribed as Hindi
            }

            Log.d("CaptionEngine", "Starting Whisper offline transcription. Model: ${modelFile.name}, Lang: $targetLanguage")

            val jsonResponse = NativeEngine.transcribeAudio(modelFile.absolutePath, wavFile.absolutePath, targetLanguage)
            
            Log.d("CaptionEngine", "Whisper transcription finished. Result length: ${jsonResponse.length}")

            // 4. Parse JSON response
            return@withContext parseWhisperResponse(jsonResponse)

        } catch (e: Exception) {
            Log.e("CaptionEngine", "Whisper transcription failed: ${e.message}", e)
            // Failures are rethrown rather than returned as an empty list, so callers can tell
            // "no speech" from "failed".
            throw e
        } finally {
            // Cleanup temp WAV
            try {
                if (wavFile.exists()) {
                    wavFile.delete()
                    Log.d("CaptionEngine", "Cleaned up temporary WAV file")
                }
            } catch (e: Exception) {
                Log.w("CaptionEngine", "Failed to delete temp wav file", e)
            }
        }
    }

    /**
     * Transcribes the audio of the clip file [sourceFile] and moves the segments and their words by
     * the layer's start [layerStartNs] onto the timeline. [onProgress] gets 0 when the work starts
     * and 100 when the segments are ready.
     */
    suspend fun generateCaptions(
        context: Context,
        sourceFile: File,
        layerStartNs: Long,
        language: CaptionLanguage,
        onProgress: (Int) -> Unit,
    ): Result<List<CaptionSegment>> = runCatching {
        onProgress(0)
        val offsetMs = layerStartNs / 1_000_000L
        transcribe(context, Uri.fromFile(sourceFile).toString(), language).map { seg ->
            seg.copy(startMs = seg.startMs + offsetMs, words = seg.words.map { it.copy(startMs = it.startMs + offsetMs) })
        }.also { onProgress(100) }
    }

    private fun getOrExtractModel(context: Context): File {
        val modelsDir = File(context.filesDir, "models")
        if (!modelsDir.exists()) {
            modelsDir.mkdirs()
        }

        // 1. Prefer ggml-base.bin (downloaded or bundled)
        val baseModelFile = File(modelsDir, "ggml-base.bin")
        // The base model wins whenever it exists, whether downloaded or copied from assets. Tiny
        // is used only when base is unavailable.
        if (baseModelFile.exists()) {
            return baseModelFile
        }

        // Check if bundled in assets as base
        try {
            val assets = context.assets.list("models")
            if (assets != null && assets.contains("ggml-base.bin")) {
                Log.d("CaptionEngine", "Copying ggml-base.bin from assets to ${baseModelFile.absolutePath}")
                val partFile = File(modelsDir, "ggml-base.bin.part")
                context.assets.open("models/ggml-base.bin").use { input ->
                    FileOutputStream(partFile).use { output ->
                        input.copyTo(output)
                    }
                }
                if (partFile.renameTo(baseModelFile)) return baseModelFile
            }
        } catch (e: Exception) {
            Log.w("CaptionEngine", "Error checking for ggml-base.bin in assets", e)
        }

        // 2. Fall back to tiny
        val tinyModelFile = File(modelsDir, "ggml-tiny.bin")
        // If the tiny copy fails, the path is returned anyway and the native call receives a
        // missing file.
        if (!tinyModelFile.exists()) {
            // Extract it from assets
            Log.d("CaptionEngine", "Copying ggml-tiny.bin from assets to ${tinyModelFile.absolutePath}")
            try {
                val partFile = File(modelsDir, "ggml-tiny.bin.part")
                context.assets.open("models/ggml-tiny.bin").use { input ->
                    FileOutputStream(partFile).use { output ->
                        input.copyTo(output)
                    }
                }
                partFile.renameTo(tinyModelFile)
                Log.d("CaptionEngine", "Finished copying ggml-tiny.bin")
            } catch (e: Exception) {
                Log.e("CaptionEngine", "Failed to copy ggml-tiny.bin from assets", e)
            }
        }
        return tinyModelFile
    }

    /**
     * Parse JSON string from JNI C++:
     * [{ "text": "hello", "startMs": 1000, "durationMs": 500, "words": [...] }, ...]
     */
    private fun parseWhisperResponse(jsonString: String): List<CaptionSegment> {
        val list = mutableListOf<CaptionSegment>()
        // Blank output from the native call means no segments, not an error.
        if (jsonString.isBlank()) return list

        try {
            val arr = JSONArray(jsonString)
            // A one-element array whose text starts with "Error:" is how the native side reports
            // failure. The exception thrown here is logged below and rethrown to the caller.
            if (arr.length() == 1) {
                val obj = arr.getJSONObject(0)
                val text = obj.getString("text")
                if (text.startsWith("Error:")) {
                    throw Exception(text)
                }
            }
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val text = o.getString("text").trim()
                // Whitespace-only segments are dropped. Word texts are kept untrimmed.
                if (text.isEmpty()) continue

                val startMs = o.getLong("startMs")
                val durationMs = o.getLong("durationMs")

                val words = mutableListOf<CaptionWord>()
                val wArr = o.optJSONArray("words")
                if (wArr != null) {
                    for (j in 0 until wArr.length()) {
                        val wo = wArr.getJSONObject(j)
                        val wText = wo.getString("text")
                        val wStart = wo.getLong("startMs")
                        val wDuration = wo.getLong("durationMs")
                        words.add(CaptionWord(wText, wStart, wDuration))
                    }
                }

                list.add(CaptionSegment(text, startMs, durationMs, words))
            }
        } catch (e: Exception) {
            Log.e("CaptionEngine", "Failed to parse Whisper response: ${e.message}", e)
            throw e
        }
        return list
    }

    /**
     * Extract the audio track from [videoUri] to a mono 16 kHz WAV file and return it.
     *
     * Uses MediaExtractor + MediaCodec (Android SDK) so no external libraries are needed.
     */
    private fun extractAudioToWav(context: Context, videoUri: String): File {
        // The timestamp keeps concurrent runs from sharing a file. transcribe deletes it when
        // done.
        val wavFile = File(context.cacheDir, "caption_${System.currentTimeMillis()}.wav")

        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        try {
            val uri = Uri.parse(videoUri)
            if (uri.scheme == "file") {
                extractor.setDataSource(uri.path!!)
            } else {
                extractor.setDataSource(context, uri, null)
            }

            // Find the first audio track
            var audioTrackIndex = -1
            // These defaults apply only when the track format omits the rate or channel keys. The
            // resampler trusts these values for the decoded PCM.
            var sourceSampleRate = 44100
            var sourceChannelCount = 1
            for (i in 0 until extractor.trackCount) {
                val fmt = extractor.getTrackFormat(i)
                if (fmt.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                    audioTrackIndex = i
                    sourceSampleRate = if (fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                        fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 44100
                    sourceChannelCount = if (fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                        fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 1
                    break
                }
            }

            // A video with no audio still yields a valid 500 ms silent WAV, so the native call
            // always receives a readable file.
            if (audioTrackIndex == -1) {
                // No audio track — write a short silent WAV instead
                writeSilentWav(wavFile, 16000, 500)
                // The extractor is released here because this early return skips the release after
                // decoding.
                extractor.release()
                return wavFile
            }

            extractor.selectTrack(audioTrackIndex)
            val format = extractor.getTrackFormat(audioTrackIndex)
            val mime = format.getString(MediaFormat.KEY_MIME)!!

            val codec = MediaCodec.createDecoderByType(mime)
            decoder = codec
            codec.configure(format, null, null, 0)
            codec.start()

            val pcmBuffer = mutableListOf<Byte>()
            val bufferInfo = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false

            // Feed input until end of stream, draining available output after each input step
            // until the decoder reports end of stream
            while (!outputDone) {
                val inputIdx = if (inputDone) -1 else codec.dequeueInputBuffer(10_000L)
                if (inputIdx >= 0) {
                    val inputBuf = codec.getInputBuffer(inputIdx)!!
                    val sampleSize = extractor.readSampleData(inputBuf, 0)
                    if (sampleSize < 0) {
                        // End of stream is signalled with an empty buffer once the extractor has
                        // no more samples.
                        codec.queueInputBuffer(inputIdx, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        codec.queueInputBuffer(inputIdx, 0, sampleSize,
                            extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }

                // Output is drained after every input step so the codec does not stall with full
                // output buffers. A format change updates the source rate and channel count; other
                // negative indices, such as try-again, end this inner loop.
                var outIdx = codec.dequeueOutputBuffer(bufferInfo, 10_000L)
                while (outIdx >= 0 || outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val outFormat = codec.outputFormat
                        sourceSampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        sourceChannelCount = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        outIdx = codec.dequeueOutputBuffer(bufferInfo, 0L)
                        continue
                    }
                    val outBuf = codec.getOutputBuffer(outIdx)!!
                    val chunk = ByteArray(bufferInfo.size)
                    outBuf.get(chunk)
                    pcmBuffer.addAll(chunk.toList())
                    codec.releaseOutputBuffer(outIdx, false)

                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) { outputDone = true; break }
                    outIdx = codec.dequeueOutputBuffer(bufferInfo, 0L)
                }
            }

            codec.stop()
            codec.release()
            extractor.release()

            // Resample to 16 kHz mono
            val resampledPcm = resampleToMono16k(
                pcmBuffer.toByteArray(), sourceSampleRate, sourceChannelCount
            )

            // Write WAV file (44-byte header + PCM data)
            writePcmToWav(wavFile, resampledPcm, 16000, 1)

        } catch (e: Exception) {
            // Audio extraction failed — fall back to silence
            try { decoder?.release() } catch (_: Exception) {}
            try { extractor.release() } catch (_: Exception) {}
            writeSilentWav(wavFile, 16000, 500)
        }

        return wavFile
    }

    /**
     * Simple nearest-sample resampler to convert interleaved PCM-16 → mono 16 kHz.
     */
    private fun resampleToMono16k(pcm: ByteArray, srcRate: Int, channels: Int): ByteArray {
        if (pcm.isEmpty()) return ByteArray(0)

        // Frames are whole interleaved 16-bit samples across all channels. For example, 4 stereo
        // bytes make 1 frame.
        val frameCount = pcm.size / 2 / channels.coerceAtLeast(1)
        if (frameCount == 0) return ByteArray(0)

        val dstRate = 16000L
        val srcRateLong = srcRate.toLong()
        // For example, 10 s at 44100 Hz is 441000 frames, giving 441000 * 16000 / 44100 = 160000
        // output samples.
        val outSize = (frameCount * dstRate / srcRateLong).toInt()
        if (outSize <= 0) return ByteArray(0)

        // View bytes as shorts
        val inputShorts = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()

        // Mix down to mono
        val outShorts = ShortArray(outSize)
        for (i in 0 until outSize) {
            // This is nearest-sample picking by integer truncation. At 44100 Hz, output 1 reads
            // source frame 2 (16000 → 2.75 truncated).
            val srcIdx = (i * srcRateLong / dstRate).toInt()
            var sum = 0L
            for (ch in 0 until channels) {
                val smpIdx = srcIdx * channels + ch
                // This guards against a trailing partial frame when the byte count is not a
                // multiple of channels * 2.
                if (smpIdx < inputShorts.limit()) sum += inputShorts.get(smpIdx)
            }
            // The Long sum averages the channels without overflowing Short. If channels is 0, the
            // sum stays 0 and the divisor is clamped to 1.
            outShorts[i] = (sum / channels.coerceAtLeast(1)).toInt().toShort()
        }

        val result = ByteArray(outSize * 2)
        ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(outShorts)
        return result
    }

    private fun writePcmToWav(file: File, pcm: ByteArray, sampleRate: Int, channels: Int) {
        FileOutputStream(file).use { fos ->
            fos.write(wavHeader(pcm.size + 36, sampleRate, channels, pcm.size))
            fos.write(pcm)
        }
    }

    private fun writeSilentWav(file: File, sampleRate: Int, durationMs: Int) {
        // At 16000 Hz, 500 ms is 8000 samples, or 16000 zero bytes.
        val samples = (durationMs * sampleRate / 1000)
        writePcmToWav(file, ByteArray(samples * 2), sampleRate, 1)
    }

    private fun wavHeader(totalLen: Int, sampleRate: Int, channels: Int, dataLen: Int): ByteArray {
        // For 16 kHz mono 16-bit, this is 32000 bytes per second, with 2 bytes per frame.
        val byteRate = sampleRate * channels * 16 / 8
        val blockAlign = channels * 16 / 8
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray())
        header.putInt(totalLen)
        header.put("WAVE".toByteArray())
        header.put("fmt ".toByteArray())
        header.putInt(16)                  // chunk size
        header.putShort(1)                 // PCM
        header.putShort(channels.toShort())
        header.putInt(sampleRate)
        header.putInt(byteRate)
        header.putShort(blockAlign.toShort())
        header.putShort(16)                // bits per sample
        header.put("data".toByteArray())
        header.putInt(dataLen)
        return header.array()
    }

    // ── Model Management ──────────────────────────────────────────────────────

    /** Returns the models directory in internal storage. */
    private fun modelsDir(context: Context): File = File(context.filesDir, "models").also { it.mkdirs() }

    /** Returns true if ggml-base.bin is already downloaded/extracted. */
    fun isBaseModelDownloaded(context: Context): Boolean {
        return File(modelsDir(context), "ggml-base.bin").exists()
    }

    /** Returns the active Whisper model name ("base" or "tiny"). */
    fun activeModelName(context: Context): String {
        // This uses the same existence check that gives base precedence in getOrExtractModel.
        return if (isBaseModelDownloaded(context)) "base" else "tiny"
    }

    /** Downloads ggml-base.bin unless it is already there; the result holds the model file. */
    suspend fun downloadBaseModelIfNeeded(context: Context, isCancelled: () -> Boolean = { false }, onProgress: (Int) -> Unit): Result<File> = runCatching {
        if (!isBaseModelDownloaded(context)) downloadBaseModel(context, onProgress, isCancelled)
        File(modelsDir(context), "ggml-base.bin")
    }

    /**
     * Downloads ggml-base.bin from [ServiceHosts.speechModelUrl] (by default the whisper.cpp
     * repository on Hugging Face) to local files.
     *
     * @param context App context
     * @param onProgress Callback with progress in range [0, 100]
     * @param isCancelled Callback to check if download was cancelled by user
     */
    suspend fun downloadBaseModel(
        context: Context,
        onProgress: (Int) -> Unit,
        isCancelled: () -> Boolean,
    ) = withContext(Dispatchers.IO) {
        val dir = modelsDir(context)
        // The download goes to a .tmp file and is renamed only when complete. This matters because
        // the model checks test existence alone, so a partial download must never appear as
        // ggml-base.bin.
        val tmpFile = File(dir, "ggml-base.bin.tmp")
        val targetFile = File(dir, "ggml-base.bin")

        try {
            val url = URL(ServiceHosts.speechModelUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.requestMethod = "GET"
            conn.connect()

            // An unknown length (-1) becomes 1, so progress jumps to 100 and stays clamped there.
            // With a known length, 1 MiB of 100 MiB reports 1.
            val contentLength = conn.contentLengthLong.coerceAtLeast(1L)
            var downloaded = 0L
            val buffer = ByteArray(8192)

            conn.inputStream.use { input ->
                tmpFile.outputStream().use { output ->
                    var bytesRead: Int
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        if (isCancelled()) {
                            Log.d("CaptionEngine", "Download cancelled by user")
                            tmpFile.delete()
                            // Cancellation returns normally without throwing, after removing the
                            // partial file.
                            return@withContext
                        }
                        output.write(buffer, 0, bytesRead)
                        downloaded += bytesRead
                        val prog = ((downloaded * 100L) / contentLength).toInt()
                        onProgress(prog.coerceIn(0, 100))
                    }
                }
            }

            // Success! Rename to target file
            if (tmpFile.exists()) {
                tmpFile.renameTo(targetFile)
                onProgress(100)
                Log.d("CaptionEngine", "ggml-base.bin downloaded successfully to ${targetFile.absolutePath}")
            }
        } catch (e: Exception) {
            // As in transcribe, download errors are rethrown after the temp file is removed.
            tmpFile.delete()
            Log.e("CaptionEngine", "Failed to download ggml-base.bin", e)
            throw e
        }
    }

    /** Deletes ggml-base.bin and reverts to tiny */
    fun deleteBaseModel(context: Context) {
        val targetFile = File(modelsDir(context), "ggml-base.bin")
        if (targetFile.exists()) {
            targetFile.delete()
            Log.d("CaptionEngine", "ggml-base.bin deleted")
        }
    }
}

/**
 * Keys here must match the ones parseCaptionWords reads back.
 */
fun List<CaptionWord>.toJsonString(): String {
    val arr = JSONArray()
    for (w in this) {
        val obj = JSONObject()
        obj.put("word", w.word)
        obj.put("startMs", w.startMs)
        obj.put("durationMs", w.durationMs)
        arr.put(obj)
    }
    return arr.toString()
}

/**
 * Duration is copied as is. With segmentStartMs 5000, a word at 5200 gets 200 and a word at 4900
 * gets 0.
 */
fun List<CaptionWord>.toRelativeJsonString(segmentStartMs: Long): String {
    val arr = JSONArray()
    for (w in this) {
        val obj = JSONObject()
        obj.put("word", w.word)
        // Make timestamps relative to segment start, never negative
        obj.put("startMs", (w.startMs - segmentStartMs).coerceAtLeast(0L))
        obj.put("durationMs", w.durationMs)
        arr.put(obj)
    }
    return arr.toString()
}

/**
 * Never throws. Null or blank input gives an empty list. On bad JSON or a missing key, the error
 * is logged and the words parsed before it are still returned.
 */
fun parseCaptionWords(jsonStr: String?): List<CaptionWord> {
    if (jsonStr.isNullOrBlank()) return emptyList()
    val words = ArrayList<CaptionWord>()
    try {
        val arr = JSONArray(jsonStr)
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            words.add(CaptionWord(
                word = obj.getString("word"),
                startMs = obj.getLong("startMs"),
                durationMs = obj.getLong("durationMs")
            ))
        }
    } catch (e: Exception) {
        Log.e("CaptionEngine", "Failed to parse caption words: ${e.message}")
    }
    return words
}
