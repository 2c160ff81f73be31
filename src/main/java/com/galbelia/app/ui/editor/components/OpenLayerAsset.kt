package com.galbelia.app.ui.editor.components

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log

import com.galbelia.app.native_.NativeEngine
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

import java.io.File
import java.net.URLDecoder

private suspend fun openLayerAsset(
    layer: TimelineLayer,
    context: Context,
    openPfds: MutableMap<String, ParcelFileDescriptor>
) {
    try {
        val decoded = URLDecoder.decode(layer.uri, "UTF-8")
        val uri = Uri.parse(decoded)
        var pfd: ParcelFileDescriptor? = null

        if (uri.scheme == "file") {
            pfd = ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
        } else {
            pfd = context.contentResolver.openFileDescriptor(uri, "r")
        }

        if (pfd != null) {
            // Close any descriptor already held for this layer before replacing it, so opening the
            // same layer twice does not leak the old one.
            openPfds[layer.id]?.close()
            openPfds[layer.id] = pfd

            // The descriptor stays open in openPfds because the engine gets only the raw fd
            // number, which is valid only while the descriptor is open.
            NativeEngine.setVideoPath(layer.id, pfd.fd)
        }
    } catch (e: Exception) {
        Log.e("After Motion", "Failed asset open for ${layer.uri}", e)
    }
}
