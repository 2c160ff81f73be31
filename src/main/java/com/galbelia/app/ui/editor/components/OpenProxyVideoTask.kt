package com.galbelia.app.ui.editor.components

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import com.galbelia.app.native_.NativeEngine
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import java.io.File
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope

class OpenProxyVideoTask(
    private val layer: TimelineLayer,
    private val context: Context
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Falls back to the original URI when no proxy URI is set.
        val targetUri = layer.proxyUri ?: layer.uri
        // -1 clears the proxy for this layer when proxying is off or there is nothing to open.
        if (!layer.isProxyActive || targetUri.isNullOrEmpty()) {
            NativeEngine.setProxyVideoPath(layer.id, -1)
            return
        }
        try {
            val raw = URLDecoder.decode(targetUri, "UTF-8")
            val uri = Uri.parse(raw)
            val pfd = if (uri.scheme == "file" && uri.path != null) {
                ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
            } else {
                context.contentResolver.openFileDescriptor(uri, "r")
            }
            // A null descriptor leaves the engine's previous proxy setting unchanged.
            pfd?.let { p ->
                NativeEngine.setProxyVideoPath(layer.id, p.detachFd())
            }
        } catch (e: Exception) {
            // No -1 is sent on failure, so an earlier proxy stays set.
            Log.e("After Motion", "Failed to open proxy FD for ${layer.id}", e)
        }
    }
}
