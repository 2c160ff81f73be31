/*
 * Stand-in for the system's media reading on the host (MediaExtractor and MediaCodec's decoders):
 * Robolectric's extractor finds only the tracks registered for a file, its codec only the decoders
 * registered, its metadata retriever only the metadata registered. The start's pick calls
 * register(file), its media step register(file, the content Uri the file was saved under): each
 * track of the MP4 (as Mp4AudioTrack reads it) is registered for that file's path and that Uri with
 * a format from its sample entry (a sound track's mime, sample rate and channels; a video track's
 * mime, width and height) and its samples, its chunks end to end; and a decoder of 16-bit
 * little-endian PCM ('sowt', audio/raw) that hands its samples on as they are. For the Uri,
 * as the app hands it to MediaMetadataRetriever.setDataSource(context, uri), its duration from the
 * mvhd and a video track's width and height are registered. A track of another sample entry, or a
 * file that is not an MP4, registers nothing.
 */
package com.galbelia.stubs

import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

internal object Mp4Tracks {
    private val mimes = mapOf("sowt" to MediaFormat.MIMETYPE_AUDIO_RAW, "avc1" to MediaFormat.MIMETYPE_VIDEO_AVC)
    private const val BUFFER_SIZE = 8192

    fun register(file: File, uri: Uri = Uri.fromFile(file)) {
        val bytes = file.readBytes()
        val tracks = Mp4AudioTrack.tracks(bytes) ?: return
        val asRetrieved = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri)
        ShadowMediaMetadataRetriever.addMetadata(asRetrieved, MediaMetadataRetriever.METADATA_KEY_DURATION, Mp4AudioTrack.durationMs(bytes).toString())
        for (track in tracks) {
            val mime = mimes[track.entry] ?: continue
            val e = track.entryFields!!
            // After the entry's reserved bytes and data reference index: a sound entry's channel count
            // at 16 and its rate (16.16) at 24; a visual entry's width and height at 24 and 26.
            val format = if (track.handler == "soun") MediaFormat.createAudioFormat(mime, e.getInt(24) ushr 16, e.getShort(16).toInt())
                else MediaFormat.createVideoFormat(mime, e.getShort(24).toInt() and 0xFFFF, e.getShort(26).toInt() and 0xFFFF)
            for (source in setOf(DataSource.toDataSource(file.path), asRetrieved)) ShadowMediaExtractor.addTrack(source, format, track.samples)
            if (track.handler == "vide") {
                ShadowMediaMetadataRetriever.addMetadata(asRetrieved, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, format.getInteger(MediaFormat.KEY_WIDTH).toString())
                ShadowMediaMetadataRetriever.addMetadata(asRetrieved, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, format.getInteger(MediaFormat.KEY_HEIGHT).toString())
            }
        }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE) { input, output -> output.put(input) })
    }
}
