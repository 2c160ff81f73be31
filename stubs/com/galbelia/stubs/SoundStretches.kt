/*
 * Stand-in for the speech recogniser behind NativeEngine.transcribeAudio (whisper.cpp in the native
 * engine, which is not rebuilt), used by ShadowNativeEngine. It recognises no speech: it reads the
 * 16-bit PCM WAV it is handed and answers with a word per stretch of sound between silences and a
 * segment per run of words between pauses of a second or more, each with its real start and
 * duration, in the JSON that CaptionEngine.parseWhisperResponse reads:
 * [{"text", "startMs", "durationMs", "words": [{"text", "startMs", "durationMs"}]}]. The text of a
 * word is its stretch's pitch, counted from zero crossings (e.g. "440Hz"), a segment's its words'.
 * A missing model or an unreadable WAV gets the engine's error answer, one segment whose text
 * starts with "Error:".
 */
package com.galbelia.stubs

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

internal object SoundStretches {
    private const val WINDOW_MS = 10
    /** RMS level, as a share of full scale, under which a window is silence. */
    private const val SILENCE_LEVEL = 0.02
    /** A quiet run shorter than this stays inside the stretch around it. */
    private const val MIN_GAP_MS = 200
    /** A pause at least this long between two stretches starts a new segment. */
    private const val SEGMENT_GAP_MS = 1000

    fun transcribe(modelPath: String, wavPath: String): String {
        if (!File(modelPath).isFile) return errorAnswer("model not found: $modelPath")
        val (samples, rate) = readWav(File(wavPath)) ?: return errorAnswer("cannot read WAV: $wavPath")
        val window = rate * WINDOW_MS / 1000
        val loud = (0 until samples.size / window).map { w ->
            var sum = 0.0
            for (i in w * window until (w + 1) * window) sum += samples[i] * samples[i]
            sqrt(sum / window) > SILENCE_LEVEL
        }
        val words = mutableListOf<JSONObject>()
        var w = 0
        while (w < loud.size) {
            if (!loud[w]) { w++; continue }
            var end = w + 1
            while (end < loud.size && (loud[end] || (end until minOf(end + MIN_GAP_MS / WINDOW_MS, loud.size)).any { loud[it] })) end++
            // Trailing quiet windows inside the look-ahead are not part of the stretch.
            while (!loud[end - 1]) end--
            val startMs = (w * WINDOW_MS).toLong()
            val durationMs = ((end - w) * WINDOW_MS).toLong()
            val text = "${pitch(samples, w * window, end * window, rate)}Hz"
            words += JSONObject().put("text", text).put("startMs", startMs).put("durationMs", durationMs)
            w = end
        }
        val end = { o: JSONObject -> o.getLong("startMs") + o.getLong("durationMs") }
        val segments = mutableListOf<MutableList<JSONObject>>()
        for (word in words) {
            if (segments.isEmpty() || word.getLong("startMs") - end(segments.last().last()) >= SEGMENT_GAP_MS) segments += mutableListOf(word)
            else segments.last() += word
        }
        return JSONArray(segments.map { run ->
            JSONObject().put("text", run.joinToString(" ") { it.getString("text") }).put("startMs", run[0].getLong("startMs"))
                .put("durationMs", end(run.last()) - run[0].getLong("startMs")).put("words", JSONArray(run))
        }).toString()
    }

    /** Zero crossings over the stretch, two per cycle, rounded to 10 Hz. */
    private fun pitch(samples: FloatArray, from: Int, to: Int, rate: Int): Int {
        var crossings = 0
        for (i in from + 1 until to) if ((samples[i - 1] < 0f) != (samples[i] < 0f)) crossings++
        return (crossings / 2.0 * rate / (to - from) / 10).roundToInt() * 10
    }

    /** Mono samples in -1..1 (channels averaged) and the sample rate, or null if not 16-bit PCM. */
    private fun readWav(file: File): Pair<FloatArray, Int>? {
        if (!file.isFile) return null
        val buf = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        if (buf.remaining() < 12 || buf.getInt(0) != 0x46464952 || buf.getInt(8) != 0x45564157) return null
        var channels = 0
        var rate = 0
        var bits = 0
        var pos = 12
        while (pos + 8 <= buf.limit()) {
            val id = buf.getInt(pos)
            val size = buf.getInt(pos + 4)
            val body = pos + 8
            if (id == 0x20746d66) { // "fmt "
                channels = buf.getShort(body + 2).toInt()
                rate = buf.getInt(body + 4)
                bits = buf.getShort(body + 14).toInt()
            } else if (id == 0x61746164) { // "data"
                if (bits != 16 || channels < 1 || rate <= 0) return null
                val frames = minOf(size, buf.limit() - body) / 2 / channels
                val out = FloatArray(frames) { f ->
                    var sum = 0
                    for (c in 0 until channels) sum += buf.getShort(body + (f * channels + c) * 2)
                    sum / channels / 32768f
                }
                return out to rate
            }
            pos = body + size + (size and 1)
        }
        return null
    }

    private fun errorAnswer(message: String): String =
        JSONArray().put(JSONObject().put("text", "Error: $message").put("startMs", 0).put("durationMs", 0)).toString()
}
