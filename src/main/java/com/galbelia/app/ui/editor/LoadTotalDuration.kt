/*
 * Adds up the durations of a URL-encoded, semicolon-separated list of media URIs and stores the
 * total in milliseconds in Compose state.
 */
package com.galbelia.app.ui.editor

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

import androidx.compose.runtime.MutableLongState

import java.net.URLDecoder

suspend fun loadTotalDuration(videoUri: String, context: Context, totalDurationMs: MutableLongState) {
    try {
        // If decoding throws, control goes straight to the outer catch and the state keeps its
        // previous value.
        val decoded = URLDecoder.decode(videoUri, "UTF-8")
        val segments = decoded.split(";")
        var total = 0L
        // One retriever is reused for every segment and released once after the loop.
        val retriever = MediaMetadataRetriever()
        for (segment in segments) {
            if (segment.isNotBlank()) {
                // Segments whose duration cannot be read count as 5 seconds
                try {
                    retriever.setDataSource(context, Uri.parse(segment))
                    val durStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    total += durStr?.toLong() ?: 5000L
                } catch (e: Exception) {
                    total += 5000L
                }
            }
        }
        retriever.release()
        // Falls back to 10 seconds only when nothing was added, for example when every segment is
        // blank.
        totalDurationMs.longValue = if (total > 0L) total else 10000L
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
