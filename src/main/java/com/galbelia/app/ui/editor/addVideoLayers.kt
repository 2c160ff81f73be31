/*
 * Decodes a URL-encoded, semicolon-separated list of media URIs and builds one timeline layer per
 * non-blank entry, placing the layers end to end. Each entry's MIME type and duration are probed
 * with one shared MediaMetadataRetriever, which is released after the loop. The layers are
 * appended to the shared snapshot list in one batch on the main thread, after every entry is
 * probed. An exception outside the per-entry probe is printed, and no layers are added.
 */
package com.galbelia.app.ui.editor

import android.content.Context
import android.net.Uri

import androidx.compose.ui.graphics.Color

import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addVideoLayers(
    videoUri: String,
    context: Context,
    layers: androidx.compose.runtime.snapshots.SnapshotStateList<TimelineLayer>
) {
    try {
        // For example, "a%3Bb" decodes to "a;b", which splits into two entries.
        val decoded = java.net.URLDecoder.decode(videoUri, "UTF-8")
        val uris = decoded.split(";")
        var currentTimelineOffset = 0L
        val mmr = android.media.MediaMetadataRetriever()
        val newLayers = mutableListOf<TimelineLayer>()
        
        // The index also counts blank entries, so "x;;y" gives "y" index 2, id "video_2" or
        // "img_2" and name "Clip 3" or "Image 3".
        uris.forEachIndexed { index, uriStr ->
            if (uriStr.isBlank()) return@forEachIndexed
            
            val contentResolver = context.contentResolver
            val mimeType = contentResolver.getType(android.net.Uri.parse(uriStr))
            val isVideo = mimeType?.startsWith("video/") == true
            
            var durationMs = 5000L // Default for images
            // Starts from the MIME check; a null MIME type starts as false and becomes true only
            // if the probe finds a duration.
            var mediaType = isVideo
            
            try {
                // Files without a known MIME type are probed as video as well
                if (isVideo || mimeType == null) {
                    mmr.setDataSource(context, Uri.parse(uriStr))
                    val durStr = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
                    if (durStr != null) {
                        // Non-numeric text makes toLong throw, so the catch marks the entry as an
                        // image and keeps the 5000 ms default.
                        durationMs = durStr.toLong()
                        mediaType = true
                    }
                }
            } catch (e: Exception) {
                // If it threw, it wasn't a video
                mediaType = false
            }
            
            val type = if (mediaType) "video" else "img"
            val layerId = "${type}_${index}"
            val layerName = if (mediaType) "Clip ${index+1}" else "Image ${index+1}"
            val color = if (mediaType) Color(0xFF7C4DFF) else Color(0xFF00B0FF)
            
            newLayers.add(
                TimelineLayer(
                    id = layerId,
                    name = layerName,
                    color = color,
                    durationMs = durationMs,
                    startTimeMs = currentTimelineOffset,
                    sourceDurationMs = durationMs,
                    uri = uriStr
                )
            )
            currentTimelineOffset += durationMs
        }
        mmr.release()
        
        // Every layer is added in a single addAll call.
        withContext(Dispatchers.Main) {
            layers.addAll(newLayers)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
