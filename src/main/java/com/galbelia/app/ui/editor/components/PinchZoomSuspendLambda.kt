/*
 * Runs an endless pointer loop that reads the zoom factor of each multi-pointer event and applies
 * it either to the native 3D camera or to the editor state's scale and the selected layer's
 * transform. There is no break, so it ends only when the surrounding coroutine is cancelled.
 */
package com.galbelia.app.ui.editor.components

import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import com.galbelia.app.native_.NativeEngine
import com.galbelia.app.ui.editor.EditorScreenState
import kotlin.ranges.coerceIn

// Pinch gesture: zooms the 3D camera or scales the selected layer

internal suspend fun AwaitPointerEventScope.pinchZoom(
    is3DEnvironmentActive: Boolean,
    state: EditorScreenState,
) {
            while (true) {
                // The Initial pass sees events before child composables do, and nothing is
                // consumed here, so children still receive them.
                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                // Events with fewer than two pointers carry no pinch and are ignored.
                if (event.changes.size >= 2) {
                    val zoom = event.calculateZoom()
                    // A factor of exactly 1 means no change since the last event, so no update is
                    // sent.
                    if (zoom != 1f) {
                        // In 3D environments, zoom through the camera
                        if (is3DEnvironmentActive) {
                            // Inverse of the zoom factor, 1 for non-positive zoom
                            val newZ = if (zoom > 0f) 1.0f / zoom else 1.0f
                            // Spreading the fingers to a zoom of 2 sends 0.5 as the last argument.
                            NativeEngine.nativeUpdateCamera3D(0f, 0f, 0f, 0f, newZ)
                        } else if (state.selectedLayer != null) {
                            // Scale compounds event by event within 5 to 2000: for example, 1500
                            // times 1.5 gives 2250, which is clamped to 2000.
                            val newScale = (state.scale * zoom).coerceIn(5f, 2000f)
                            state.scale = newScale
                            // The same clamped value goes to both state.scale and the layer
                            // transform, so they stay equal.
                            state.updateSelectedLayerTransform(
                                s = newScale,
                            )
                        }
                    }
                }
            }
}
