/*
 * Tears down the export listening when the Compose effect is disposed, by clearing the service's
 * shared progress listener and unregistering the broadcast receiver.
 */
package com.galbelia.app.ui.editor

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.galbelia.app.service.ExportService

class ExportReceiverDisposable(
    private val context: Context,
    private val receiver: ExportProgressReceiver
) : DisposableEffectResult {
    override fun dispose() {
        ExportService.progressListener = null
        context.unregisterReceiver(receiver)
    }
}
