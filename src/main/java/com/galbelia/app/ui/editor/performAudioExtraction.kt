package com.galbelia.app.ui.editor

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.utils.updateLayerInTree
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Extracts the layer's audio track into the cache and adds it as an audio layer
 * (audio_extracted_<time>) over the clip's own span, in the active tab, selected; then saves the
 * project. A clip without an audio track adds nothing and says so.
 */
fun performAudioExtraction(
    coroutineScope: CoroutineScope,
    context: Context,
    state: EditorScreenState,
    layers: SnapshotStateList<TimelineLayer>,
    saveProjectStateRef: Ref.ObjectRef<() -> Unit>,
    activeTabId: MutableState<String>,
    selectedLayerId: MutableState<String?>,
    layer: TimelineLayer
) {
    coroutineScope.launch(Dispatchers.Main) {
        val path = extractLayerAudio(context, layer)
        if (path == null) {
            Toast.makeText(context, "No audio track in ${layer.name}", Toast.LENGTH_SHORT).show()
            return@launch
        }
        val audioLayer = TimelineLayer(
            id = "audio_extracted_${System.currentTimeMillis()}",
            name = "${layer.name} Audio",
            color = Color(0xFF00C853),
            durationMs = layer.durationMs,
            startTimeMs = layer.startTimeMs,
            mediaStartOffsetMs = layer.mediaStartOffsetMs,
            sourceDurationMs = layer.sourceDurationMs,
            uri = Uri.fromFile(File(path)).toString()
        )
        state.saveToHistory()
        if (activeTabId.value == "root") {
            layers.add(audioLayer)
        } else {
            val updated = updateLayerInTree(layers, activeTabId.value) { it.copy(nestedLayers = it.nestedLayers + audioLayer) }
            layers.clear()
            layers.addAll(updated)
        }
        selectedLayerId.value = audioLayer.id
        saveProjectStateRef.element()
    }
}
