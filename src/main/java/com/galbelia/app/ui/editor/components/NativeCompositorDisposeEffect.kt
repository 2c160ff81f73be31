package com.galbelia.app.ui.editor.components

import android.os.ParcelFileDescriptor

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.galbelia.app.native_.NativeEngine

private class NativeCompositorDisposeEffect(
    private val registeredIds: MutableState<Set<String>>,
    private val openPfds: MutableMap<String, ParcelFileDescriptor>,
) : DisposableEffectResult {
    override fun dispose() {
        // Pause first, then remove layers before closing their descriptors, so no registered layer
        // is left pointing at a closed fd.
        NativeEngine.pause()
        registeredIds.value.forEach { id -> NativeEngine.removeLayer(id) }
        // Close all held ParcelFileDescriptors
        openPfds.values.forEach { it.close() }
        openPfds.clear()
        // Detach the output surface from the native engine
        NativeEngine.setOutputSurface(null)
    }
}
