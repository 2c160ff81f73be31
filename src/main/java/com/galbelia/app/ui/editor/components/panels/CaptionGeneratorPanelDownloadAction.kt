package com.galbelia.app.ui.editor.components.panels

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CaptionGeneratorPanelDownloadAction(
    val text: String,
    val scope: CoroutineScope,
    val isDownloading: MutableState<Boolean>,
    val context: Context,
    val isBaseDownloaded: MutableState<Boolean>,
    val cancelDownload: MutableState<Boolean>,
    val downloadError: MutableState<String?>
) : () -> Any? {
    override fun invoke(): Any? {
        // Forwards to handleDownloadAction with the captured state, so this object can serve as a
        // no-argument click callback.
        return handleDownloadAction(text, scope, isDownloading, context, isBaseDownloaded, cancelDownload, downloadError)
    }
}

/**
 * The base-model download button ([text] is its label): a click starts the download, a click while
 * one runs cancels it. This button shows no percentage, so the progress is not kept.
 */
private fun handleDownloadAction(
    text: String,
    scope: CoroutineScope,
    isDownloading: MutableState<Boolean>,
    context: Context,
    isBaseDownloaded: MutableState<Boolean>,
    cancelDownload: MutableState<Boolean>,
    downloadError: MutableState<String?>
): Any? {
    if (isDownloading.value) {
        cancelDownload.value = true
        return null
    }
    cancelDownload.value = false
    downloadError.value = null
    isDownloading.value = true
    return scope.launch {
        downloadBaseModel(context, mutableIntStateOf(0), cancelDownload, isBaseDownloaded, downloadError, isDownloading)
    }
}
