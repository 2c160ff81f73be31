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

class OpenVideoLayerTask(
    private val layer: TimelineLayer,
    private val context: Context
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val raw = URLDecoder.decode(layer.uri, "UTF-8")
            val uri = Uri.parse(raw)
            
            // File URIs are opened directly, everything else through the content resolver.
            val pfd = if (uri.scheme == "file" && uri.path != null) {
                ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
            } else {
                context.contentResolver.openFileDescriptor(uri, "r")
            }

            pfd?.let { p ->
                val fd = p.detachFd()
                Log.d("After Motion", "setVideoPath layer=${layer.id} fd=$fd")
                NativeEngine.setVideoPath(layer.id, fd)
            } ?: Log.e("After Motion", "Could not open PFD for video layer ${layer.id} uri=${layer.uri}")
        } catch (e: Exception) {
            // On failure the engine is not told anything, and any earlier path for this layer
            // stays as it was.
            Log.e("After Motion", "Failed to open video FD for ${layer.id}", e)
        }
    }
}
