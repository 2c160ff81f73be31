/*
 * Transcribes a clip with CaptionEngine in the selected language and writes the result into the
 * caller's state holders. On success it stores the segments and sets DONE. On an empty result or
 * any failure it stores a message and sets ERROR.
 */
package com.galbelia.app.ui.editor.components.panels

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galbelia.app.captions.CaptionEngine
import com.galbelia.app.captions.CaptionLanguage
import com.galbelia.app.captions.CaptionSegment
import kotlinx.coroutines.CancellationException

/**
 * Runs transcription on the given clip and updates the relevant state holders.
 */
internal suspend fun runCaptionTranscription(
    context: Context,
    uri: String,
    captionLanguage: MutableState<CaptionLanguage>,
    errorMessage: MutableState<String>,
    panelState: MutableState<CaptionPanelState>,
    captionSegments: MutableState<List<CaptionSegment>?>,
) {
    try {
        val segments = CaptionEngine.transcribe(context, uri, captionLanguage.value)
        // An empty list is treated as an error, so DONE is set only when at least one segment
        // comes back.
        if (segments.isEmpty()) {
            errorMessage.value = "No speech detected in this clip. Make sure the audio has clear voice."
            panelState.value = CaptionPanelState.ERROR
        } else {
            captionSegments.value = segments
            panelState.value = CaptionPanelState.DONE
        }
    } catch (e: CancellationException) {
        // CancellationException is itself an Exception, so this catch must come first to let
        // cancellation propagate instead of showing as ERROR.
        throw e
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "An unknown error occurred."
        panelState.value = CaptionPanelState.ERROR
    }
}
