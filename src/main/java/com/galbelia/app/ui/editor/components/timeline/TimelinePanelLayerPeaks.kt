/*
 * Extracts a layer's audio peaks, passes an updated copy of the layer to a callback on the main
 * thread, and always clears the layer's id from extractingIds when done.
 */
package com.galbelia.app.ui.editor.components.timeline

import android.content.Context
import androidx.compose.runtime.MutableState
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun extractAudioPeaks(
    context: Context,
    layer: TimelineLayer,
    onUpdateLayer: (TimelineLayer) -> Unit,
    extractingIds: MutableState<Set<String>>
) {
    try {
        // The stored URI is URL-decoded first, and a null URI is passed through as null.
        val extractedPeaks = AudioWaveformExtractor.extractAudioPeaks(
            context = context,
            uri = layer.uri?.let { URLDecoder.decode(it, "UTF-8") },
            samplesPerSecond = PEAKS_PER_SECOND.toLong()
        )
        // An empty result leaves the layer unchanged.
        if (extractedPeaks.isNotEmpty()) {
            withContext(Dispatchers.Main) {
                onUpdateLayer(layer.copy(audioPeaks = extractedPeaks))
            }
        }
    } catch (e: Exception) {
        // Failures are only logged, and the finally block still runs.
        e.printStackTrace()
    } finally {
        withContext(Dispatchers.Main) {
            // Assigning a new set, rather than changing the old one, lets observers of the state
            // see the change.
            extractingIds.value = extractingIds.value - layer.id
        }
    }
}
