package com.galbelia.app.ui.editor.components

import android.net.Uri
import android.util.Log

import com.galbelia.app.native_.NativeEngine
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

import java.io.File
import java.net.URLDecoder

private suspend fun applyFallbackImage(layer: TimelineLayer) {
    try {
        val decoded = URLDecoder.decode(layer.uri, "UTF-8")
        val uri = Uri.parse(decoded)
        // Only local file URIs that point to an existing file are passed on; content URIs, missing
        // files and null paths leave the layer unchanged.
        if (uri.scheme == "file" && uri.path != null) {
            val file = File(uri.path!!)
            if (file.exists()) {
                NativeEngine.setStaticPath(layer.id, file.absolutePath)
            }
        }
    } catch (e: Exception) {
        Log.e("After Motion", "Failed fallback image set for ${layer.id}", e)
    }
}
