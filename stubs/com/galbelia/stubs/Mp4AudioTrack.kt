/*
 * Stand-in for the audio extraction behind NativeEngine.extractAudio (the native engine, which is
 * not rebuilt), used by ShadowNativeEngine. It reads an MP4 (ISO base media file) and writes its
 * first sound track ('soun' handler) as an M4A of its own: an ftyp, a moov holding the source's
 * mvhd and that trak unchanged but for its chunk offsets (stco or co64), and an mdat holding that
 * track's chunks, found through its stsc and stsz, in order. Media without a sound track, or not
 * an MP4, gives nothing. Its tracks (handler, first sample entry, samples) and the movie's duration
 * also serve Mp4Tracks.
 */
package com.galbelia.stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal object Mp4AudioTrack {
    /** A box: its header starts at start, its contents at body, and it ends before end. */
    private class Box(val type: String, val start: Int, val body: Int, val end: Int)

    private fun ByteBuffer.boxes(from: Int, to: Int): List<Box> {
        val found = mutableListOf<Box>()
        var at = from
        while (at + 8 <= to) {
            var size = getInt(at).toLong() and 0xFFFFFFFFL
            var body = at + 8
            if (size == 1L) { size = getLong(at + 8); body += 8 } else if (size == 0L) size = (to - at).toLong()
            if (size < body - at || at + size > to) break
            found += Box(String(ByteArray(4) { get(at + 4 + it) }, Charsets.ISO_8859_1), at, body, (at + size).toInt())
            at += size.toInt()
        }
        return found
    }

    private fun ByteBuffer.child(box: Box?, vararg path: String): Box? =
        path.fold(box) { b, type -> b?.let { p -> boxes(p.body, p.end).firstOrNull { it.type == type } } }

    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(ByteBuffer.allocate(8).putInt(8 + parts.sumOf { it.size }).put(type.toByteArray(Charsets.ISO_8859_1)).array())
        parts.forEach { out.write(it) }
        return out.toByteArray()
    }

    /** The handler type of a trak ("soun", "vide", ...): it follows hdlr's version/flags and pre_defined fields. */
    private fun ByteBuffer.handler(trak: Box): String? = child(trak, "mdia", "hdlr")?.let { String(array(), it.body + 8, 4, Charsets.ISO_8859_1) }

    /** The track's chunks in order, each its offset in the file and its length, found through its stsc and stsz. */
    private fun ByteBuffer.chunks(stbl: Box): List<Pair<Long, Int>>? {
        val stsz = child(stbl, "stsz") ?: return null
        val stsc = child(stbl, "stsc") ?: return null
        val offsets = child(stbl, "stco") ?: child(stbl, "co64") ?: return null
        val wide = offsets.type == "co64"
        val fixedSize = getInt(stsz.body + 4)
        val sampleSizes = IntArray(getInt(stsz.body + 8)) { if (fixedSize != 0) fixedSize else getInt(stsz.body + 12 + 4 * it) }
        // stsc: (first chunk, 1-based; samples per chunk; description index) runs.
        val runs = (0 until getInt(stsc.body + 4)).map { getInt(stsc.body + 8 + 12 * it) to getInt(stsc.body + 12 + 12 * it) }
        var sample = 0
        return (0 until getInt(offsets.body + 4)).map { c ->
            val perChunk = runs.lastOrNull { it.first <= c + 1 }?.second ?: 0
            val from = if (wide) getLong(offsets.body + 8 + c * 8) else getInt(offsets.body + 8 + c * 4).toLong() and 0xFFFFFFFFL
            val length = (sample until minOf(sample + perChunk, sampleSizes.size)).sumOf { sampleSizes[it] }
            if (from + length > limit()) return null
            sample += perChunk
            from to length
        }
    }

    /** A track: its handler type, its first sample entry's type and body, and its samples (its chunks end to end). */
    class Track(val handler: String?, val entry: String?, val entryFields: ByteBuffer?, val samples: ByteArray)

    /** Each track of the MP4 that has its sample tables, or null if the file is not an MP4. */
    fun tracks(file: ByteArray): List<Track>? {
        val b = ByteBuffer.wrap(file)
        val moov = b.boxes(0, file.size).firstOrNull { it.type == "moov" } ?: return null
        return b.boxes(moov.body, moov.end).filter { it.type == "trak" }.mapNotNull { trak ->
            val stbl = b.child(trak, "mdia", "minf", "stbl") ?: return@mapNotNull null
            val chunks = b.chunks(stbl) ?: return@mapNotNull null
            // stsd: version/flags and an entry count, then the sample entries as boxes.
            val entry = b.child(trak, "mdia", "minf", "stbl", "stsd")?.let { b.boxes(it.body + 8, it.end).firstOrNull() }
            val samples = ByteArrayOutputStream().apply { chunks.forEach { (from, length) -> write(file, from.toInt(), length) } }
            Track(b.handler(trak), entry?.type, entry?.let { ByteBuffer.wrap(file, it.body, it.end - it.body).slice() }, samples.toByteArray())
        }
    }

    /** The movie's duration in milliseconds from its mvhd (version 0 or 1), or null if the file is not an MP4. */
    fun durationMs(file: ByteArray): Long? {
        val b = ByteBuffer.wrap(file)
        val mvhd = b.child(b.boxes(0, file.size).firstOrNull { it.type == "moov" }, "mvhd") ?: return null
        val wide = b.get(mvhd.body).toInt() == 1
        val duration = if (wide) b.getLong(mvhd.body + 24) else b.getInt(mvhd.body + 16).toLong() and 0xFFFFFFFFL
        return duration * 1000 / b.getInt(mvhd.body + if (wide) 20 else 12)
    }

    fun extract(file: ByteArray): ByteArray? {
        val b = ByteBuffer.wrap(file)
        val moov = b.boxes(0, file.size).firstOrNull { it.type == "moov" } ?: return null
        val mvhd = b.child(moov, "mvhd") ?: return null
        val trak = b.boxes(moov.body, moov.end).filter { it.type == "trak" }.firstOrNull { b.handler(it) == "soun" } ?: return null
        val stbl = b.child(trak, "mdia", "minf", "stbl") ?: return null
        val offsets = b.child(stbl, "stco") ?: b.child(stbl, "co64") ?: return null
        val wide = offsets.type == "co64"
        val entry = { c: Int -> offsets.body + 8 + c * (if (wide) 8 else 4) }
        val chunks = b.chunks(stbl) ?: return null
        val chunkCount = chunks.size
        val data = ByteArrayOutputStream()
        val newOffsets = LongArray(chunkCount)
        chunks.forEachIndexed { c, (from, length) ->
            newOffsets[c] = data.size().toLong()
            data.write(file, from.toInt(), length)
        }

        val ftyp = box("ftyp", "M4A ".toByteArray(), ByteArray(4), "M4A isom".toByteArray())
        val trakCopy = file.copyOfRange(trak.start, trak.end)
        val moovOut = box("moov", file.copyOfRange(mvhd.start, mvhd.end), trakCopy)
        val dataStart = ftyp.size + moovOut.size + 8L
        val patch = ByteBuffer.wrap(moovOut)
        val trakAt = 8 + (mvhd.end - mvhd.start)
        for (c in 0 until chunkCount) {
            val at = trakAt + entry(c) - trak.start
            if (wide) patch.putLong(at, dataStart + newOffsets[c]) else patch.putInt(at, (dataStart + newOffsets[c]).toInt())
        }
        return ftyp + moovOut + box("mdat", data.toByteArray())
    }
}
