package com.galbelia.app.audio

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.galbelia.app.native_.NativeEngine
import java.io.File
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies the audio track of a layer's media into a file of its own. The engine's extractAudio reads
 * the media from one descriptor and writes its audio track, as M4A, to the other.
 */
object AudioTrackExtractor {

    /**
     * uri is a layer's (URL-encoded) file or content uri. Returns the path of the written
     * cacheDir/audio_extracted_<time>.m4a, or null when there is no uri, the media can't be opened
     * or it has no audio track; nothing is left behind then.
     */
    suspend fun extractAudioTrack(context: Context, uri: String?, cacheDir: File): String? = withContext(Dispatchers.IO) {
        if (uri == null) return@withContext null
        val source = Uri.parse(URLDecoder.decode(uri, "UTF-8"))
        val out = File(cacheDir, "audio_extracted_${System.currentTimeMillis()}.m4a")
        try {
            val input = if (source.scheme == null || source.scheme == "file") {
                ParcelFileDescriptor.open(File(source.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
            } else {
                context.contentResolver.openFileDescriptor(source, "r")
            } ?: return@withContext null
            val output = ParcelFileDescriptor.open(
                out, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE
            )
            val extracted = input.use { i -> output.use { o -> NativeEngine.extractAudio(i.fd, o.fd) } }
            if (extracted) out.absolutePath else null
        } catch (e: Exception) {
            null
        }.also { if (it == null) out.delete() }
    }
}
