/*
 * Runs the caption engine's base-model download, writing progress and reading the cancel flag
 * through the caller's Compose states, then records the outcome.
 */
package com.galbelia.app.ui.editor.components.panels

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.galbelia.app.captions.CaptionEngine

internal suspend fun downloadBaseModel(
    context: Context,
    downloadProgress: MutableIntState,
    cancelDownload: MutableState<Boolean>,
    isBaseDownloaded: MutableState<Boolean>,
    downloadError: MutableState<String?>,
    isDownloading: MutableState<Boolean>
) {
    try {
        // The cancel check is a lambda, so each call reads the flag's current value.
        CaptionEngine.downloadBaseModel(
            context,
            { progress -> downloadProgress.intValue = progress },
            { cancelDownload.value }
        )
        // A cancelled download leaves the downloaded flag untouched
        if (!cancelDownload.value) {
            isBaseDownloaded.value = CaptionEngine.isBaseModelDownloaded(context)
        }
    } catch (e: Exception) {
        downloadError.value = "Download failed: " + e.message
    } finally {
        // Cleared in finally, so success, cancellation and failure all end the busy state.
        isDownloading.value = false
    }
}
