/*
 * Builds a proxy video for the selected layer, streaming progress into transcodeProgress; after it
 * returns, isTranscoding is reset and, only if the proxy file exists, the layer is switched to it.
 */
package com.galbelia.app.ui.editor.components.panels

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.galbelia.app.ui.editor.EditorScreenState
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.util.ProxyTranscoder

internal suspend fun applyProxyTranscode(
    context: Context,
    uri: Uri?,
    selectedLayer: TimelineLayer,
    state: EditorScreenState,
    transcodeProgress: MutableFloatState,
    isTranscoding: MutableState<Boolean>,
    isProxyActive: MutableState<Boolean>
) {
    val layer = selectedLayer
    // A null uri throws here before transcoding starts.
    val proxyFile = ProxyTranscoder.createProxyVideo(
        context, uri!!, layer.id
    ) { progress ->
        transcodeProgress.floatValue = progress
    }
    // This is reset even when no proxy was produced.
    isTranscoding.value = false
    if (proxyFile != null && proxyFile.exists()) {
        val proxyUriStr = android.net.Uri.fromFile(proxyFile).toString()
        isProxyActive.value = true
        // Point the selected layer at the generated proxy and switch it to proxy playback
        val updated = state.layers.map { l -> if (l.id == layer.id) l.copy(proxyUri = proxyUriStr, isProxyActive = true) else l }
        // The list is replaced in place so state keeps the same list object.
        state.layers.clear(); state.layers.addAll(updated)
    }
}
