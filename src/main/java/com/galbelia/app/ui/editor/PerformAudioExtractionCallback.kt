/*
 * Wraps the editor's audio-extraction step as a function object that takes a layer, so it can be
 * handed around as a callback. It holds the scope, context, editor state, layer list, save
 * reference and tab and selection holders.
 */
package com.galbelia.app.ui.editor

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

class PerformAudioExtractionCallback(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val state: EditorScreenState,
    private val layers: SnapshotStateList<TimelineLayer>,
    private val saveProjectStateRef: Ref.ObjectRef<() -> Unit>,
    private val activeTabId: MutableState<String>,
    private val selectedLayerId: MutableState<String?>
) : (TimelineLayer) -> Unit {
    override fun invoke(layer: TimelineLayer) {
        // The save function is passed as its Ref, not its current value, so the callee sees
        // whatever function the Ref holds when it reads it.
        performAudioExtraction(coroutineScope, context, state, layers, saveProjectStateRef, activeTabId, selectedLayerId, layer)
    }
}
