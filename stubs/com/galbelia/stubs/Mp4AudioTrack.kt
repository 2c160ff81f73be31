/*
 * Stand-in for the audio extraction behind NativeEngine.extractAudio (the native engine, which is
 * not rebuilt), used by ShadowNativeEngine. It reads an MP4 (ISO base media file) and writes its
 * first sound track ('soun' handler) as an M4A of its own: an ftyp, a moov holding the source's
 * mvhd and that trak unchanged but for its chunk offsets (stco or co64), and an mdat holding that
 * track's chunks, found through its stsc and stsz, in order. Media without a sound track, or not
 * an MP4, gives nothing.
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

    fun extract(file: ByteArray): ByteArray? {
        val b = ByteBuffer.wrap(file)
        val moov = b.boxes(0, file.size).firstOrNull { it.type == "moov" } ?: return null
        val mvhd = b.child(moov, "mvhd") ?: return null
        // The handler type follows hdlr's version/flags and pre_defined fields.
        val trak = b.boxes(moov.body, moov.end).filter { it.type == "trak" }.firstOrNull { t ->
            b.child(t, "mdia", "hdlr")?.let { String(file, it.body + 8, 4, Charsets.ISO_8859_1) } == "soun"
        } ?: return null
        val stbl = b.child(trak, "mdia", "minf", "stbl") ?: return null
        val stsz = b.child(stbl, "stsz") ?: return null
        val stsc = b.child(stbl, "stsc") ?: return null
        val offsets = b.child(stbl, "stco") ?: b.child(stbl, "co64") ?: return null
        val wide = offsets.type == "co64"

        val fixedSize = b.getInt(stsz.body + 4)
        val sampleSizes = IntArray(b.getInt(stsz.body + 8)) { if (fixedSize != 0) fixedSize else b.getInt(stsz.body + 12 + 4 * it) }
        // stsc: (first chunk, 1-based; samples per chunk; description index) runs.
        val runs = (0 until b.getInt(stsc.body + 4)).map { b.getInt(stsc.body + 8 + 12 * it) to b.getInt(stsc.body + 12 + 12 * it) }
        val chunkCount = b.getInt(offsets.body + 4)
        val entry = { c: Int -> offsets.body + 8 + c * (if (wide) 8 else 4) }
        val data = ByteArrayOutputStream()
        val newOffsets = LongArray(chunkCount)
        var sample = 0
        for (c in 0 until chunkCount) {
            val perChunk = runs.lastOrNull { it.first <= c + 1 }?.second ?: 0
            val from = if (wide) b.getLong(entry(c)) else b.getInt(entry(c)).toLong() and 0xFFFFFFFFL
            val length = (sample until minOf(sample + perChunk, sampleSizes.size)).sumOf { sampleSizes[it] }
            if (from + length > file.size) return null
            newOffsets[c] = data.size().toLong()
            data.write(file, from.toInt(), length)
            sample += perChunk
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
