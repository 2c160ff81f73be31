package com.galbelia.app.ui.editor.components.panels

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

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
