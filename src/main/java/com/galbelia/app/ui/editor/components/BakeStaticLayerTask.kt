package com.galbelia.app.ui.editor.components

import android.content.Context
import android.util.Log
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import kotlinx.coroutines.CoroutineScope

class BakeStaticLayerTask(
    private val compositionWidth: Int,
    private val compositionHeight: Int,
    private val context: Context,
    private val layer: TimelineLayer,
    private val currentTimeMs: Long,
    private val bakedUris: SnapshotStateMap<String, String>
) : suspend CoroutineScope.() -> Unit {
    /**
     * Failures are logged and swallowed, and the map then has no baked entry for this layer.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Clamp to at least 1 so a zero or negative size never reaches the bake.
            val W = compositionWidth.coerceAtLeast(1)
            val H = compositionHeight.coerceAtLeast(1)
            val path = bakeStaticLayerToPng(context, layer, W, H, currentTimeMs)
            // A snapshot map write, so composables reading this entry recompose.
            bakedUris[layer.id] = path
        } catch (e: Exception) {
            Log.e("After Motion", "Failed to bake static layer ${layer.id}", e)
        }
    }
}
