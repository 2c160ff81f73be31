/*
 * Extracts a timeline layer's audio track into the app cache directory and returns the extractor's
 * result, which may be null.
 */
package com.galbelia.app.ui.editor

import android.content.Context

import com.galbelia.app.audio.AudioTrackExtractor
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

suspend fun extractLayerAudio(context: Context, layer: TimelineLayer): String? {
    val cacheDir = context.cacheDir
    return AudioTrackExtractor.extractAudioTrack(context, layer.uri, cacheDir)
}
