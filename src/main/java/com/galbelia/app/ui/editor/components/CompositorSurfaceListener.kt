package com.galbelia.app.ui.editor.components

import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface
import android.view.TextureView
import com.galbelia.app.native_.NativeEngine

/**
 * Preview quality and time are fixed at construction, so a later change reaches these callbacks
 * only through a new listener.
 */
internal class CompositorSurfaceListener(
    private val previewQuality: Float,
    private val currentTimeMs: Long
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        // Both sides are floored at 128 px, so a 0x0 size during layout becomes 128x128.
        val w = width.coerceAtLeast(128); val h = height.coerceAtLeast(128)
        // The buffer size is set before wrapping, so the engine renders at the clamped size.
        st.setDefaultBufferSize(w, h); val surface = Surface(st)
        NativeEngine.setOutputSurface(surface); NativeEngine.setViewportSize(w, h)
        NativeEngine.setPreviewQuality(previewQuality)
        // Draw the current frame at once rather than waiting for playback.
        NativeEngine.refreshPreview(currentTimeMs); Log.i("After Motion", "Compositor: TextureView surface available (${w}x${h}).")
    }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {
        val w = width.coerceAtLeast(128); val h = height.coerceAtLeast(128)
        st.setDefaultBufferSize(w, h); NativeEngine.setViewportSize(w, h); NativeEngine.refreshPreview(currentTimeMs)
    }
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        // Pause first so the engine stops producing frames before its output is detached.
        // Returning true lets the TextureView release the texture.
        NativeEngine.pause(); NativeEngine.setOutputSurface(null)
        Log.i("After Motion", "Compositor: TextureView surface destroyed."); return true
    }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
