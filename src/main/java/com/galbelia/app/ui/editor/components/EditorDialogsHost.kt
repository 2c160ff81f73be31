/*
 * Shows the editor's modal overlays, each only while its flag in the shared EditorScreenState is
 * true, and writes the user's choices back into that same state. The composition panel edits
 * either the root composition, held in separate state fields, or a nested composition layer found
 * by id in the layer tree. Color picks and media imports build new TimelineLayer objects and pass
 * them to addActiveLayer, with saveToHistory called first so the snapshot holds the state before
 * the addition. Imported media are read on a background thread, and the finished layers are handed
 * back on the main looper. The export dialog opens the rendered file in an external app and falls
 * back to a chooser when that fails.
 */
package com.galbelia.app.ui.editor.components

import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.ui.editor.EditorScreenState
import com.galbelia.app.ui.editor.components.dialogs.CompositionSettingsItem
import com.galbelia.app.ui.editor.components.dialogs.BgPickerOverlayDialog
import com.galbelia.app.ui.editor.components.dialogs.ColorPickerOverlayDialog
import com.galbelia.app.ui.editor.components.dialogs.CompositionSettingsDialog
import com.galbelia.app.ui.editor.components.dialogs.ExportProgressDialog
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.utils.calculateCompositionDuration
import com.galbelia.app.ui.editor.utils.collectCompositionSettings
import com.galbelia.app.ui.editor.utils.updateLayerInTree
import com.galbelia.app.ui.media.MediaPickerScreen

@Composable
fun EditorDialogsHost(
    state: EditorScreenState,
    addActiveLayer: (TimelineLayer) -> Unit
) {
    // The context is captured here because the import thread and the intent callbacks use it
    // outside composition.
    val context = LocalContext.current

    // Composition Settings Panel
    if (state.showCompositionPanelState.value) {
        // The nested composition entries are collected from the layer tree again on every
        // recomposition while the panel is open.
        val nestedComps = collectCompositionSettings(state.layers)
        // Width and height are stored as text, so a value that does not parse falls back to a
        // default; for example "abc" becomes 1920 for width or 1080 for height.
        val rootComp = CompositionSettingsItem(
            id = "root",
            name = state.compositionNameState.value,
            displayName = state.compositionNameState.value,
            ratio = state.selectedRatioState.value,
            width = state.customWidthState.value.toIntOrNull() ?: 1920,
            height = state.customHeightState.value.toIntOrNull() ?: 1080,
            fps = state.selectedFpsState.value.toInt(),
            bgColor = state.compositionBgColorState.value,
            lengthMode = state.compositionLengthModeState.value,
            customDurationMs = state.customCompositionLengthMsState.value,
            isRoot = true
        )
        // The root entry always comes first, followed by the nested compositions in the order
        // collectCompositionSettings returns them.
        val allItems = listOf(rootComp) + nestedComps

        CompositionSettingsDialog(
            items = allItems,
            initialActiveTabId = state.activeTabIdState.value,
            onDismiss = { state.showCompositionPanelState.value = false },
            onUpdate = { updatedComp ->
                if (updatedComp.isRoot) {
                    // A root update copies each field back into its own state holder, and width
                    // and height are turned back into strings to match how they are stored.
                    state.compositionNameState.value = updatedComp.name
                    state.selectedRatioState.value = updatedComp.ratio
                    state.customWidthState.value = updatedComp.width.toString()
                    state.customHeightState.value = updatedComp.height.toString()
                    state.selectedFpsState.value = updatedComp.fps
                    state.compositionBgColorState.value = updatedComp.bgColor
                    state.compositionLengthModeState.value = updatedComp.lengthMode
                    state.customCompositionLengthMsState.value = updatedComp.customDurationMs
                } else {
                    // updateLayerInTree finds the layer whose id matches and swaps it for the copy
                    // this lambda returns; both durationMs and sourceDurationMs get the same
                    // value, computed from the new length mode.
                    val newLayers = updateLayerInTree(state.layers, updatedComp.id) { l ->
                        val newDuration = calculateCompositionDuration(l, updatedComp.lengthMode, updatedComp.customDurationMs)
                        l.copy(
                            name = updatedComp.name,
                            durationMs = newDuration,
                            sourceDurationMs = newDuration,
                            compositionRatio = updatedComp.ratio,
                            compositionWidth = updatedComp.width,
                            compositionHeight = updatedComp.height,
                            compositionFps = updatedComp.fps,
                            compositionBgColor = updatedComp.bgColor,
                            compositionLengthMode = updatedComp.lengthMode,
                            compositionCustomDurationMs = updatedComp.customDurationMs
                        )
                    }
                    // The list contents are replaced in place rather than the list being
                    // reassigned, so anything holding state.layers sees the new tree.
                    state.layers.clear()
                    state.layers.addAll(newLayers)
                }
                state.showCompositionPanelState.value = false
            }
        )
    }

    // Composition Color Picker
    if (state.showBgPickerState.value) {
        // A picked background color is written straight into the composition state, and the picker
        // then closes.
        BgPickerOverlayDialog(
            currentBgColor = state.compositionBgColorState.value,
            onDismiss = { state.showBgPickerState.value = false },
            onColorSelected = { c -> 
                state.compositionBgColorState.value = c
                state.showBgPickerState.value = false
            }
        )
    }

    // Shape/Solid Color Picker
    if (state.showColorPickerState.value) {
        // saveToHistory runs before the new layer is built, so the history entry comes before the
        // added layer.
        ColorPickerOverlayDialog(
            pendingLayerType = state.pendingLayerTypeState.value,
            onDismiss = { state.showColorPickerState.value = false },
            onColorSelected = { color ->
                state.saveToHistory()
                val type = state.pendingLayerTypeState.value
                val newLayer = if (type == "Solid") {
                    // A Solid layer starts at the playhead and lasts 5000 ms, with a 30000 ms
                    // source length; its id ends in the current time in milliseconds.
                    TimelineLayer(
                        id = "solid_${System.currentTimeMillis()}",
                        name = "Solid",
                        color = color,
                        durationMs = 5000L,
                        startTimeMs = state.currentTimeMs,
                        sourceDurationMs = 30000L
                    )
                } else {
                    val kind = type.lowercase()
                    // Numbering counts existing layers whose name starts with the type text, plus
                    // one; for example, with "Rect 1" and "Rect 2" present, a new "Rect" layer is
                    // named "Rect 3".
                    val count = state.layers.count { it.name.startsWith(type) } + 1
                    TimelineLayer(
                        id = "shape_${kind}_${System.currentTimeMillis()}",
                        name = "$type $count",
                        color = color,
                        durationMs = 5000L,
                        startTimeMs = state.currentTimeMs,
                        sourceDurationMs = 30000L
                    )
                }
                addActiveLayer(newLayer)
                state.showColorPickerState.value = false
            }
        )
    }

    // Footage Import Media Picker
    if (state.showFootageImportPickerState.value) {
        // The picker is closed at once, and the content resolver and metadata work run on a plain
        // Thread so they do not run on the UI thread.
        MediaPickerScreen(
            onDismiss = { state.showFootageImportPickerState.value = false },
            onImport = { uris ->
                state.showFootageImportPickerState.value = false
                Thread {
                    // One retriever is reused for every selected URI and is released after the
                    // loop.
                    val retriever = MediaMetadataRetriever()
                    val addedLayers = mutableListOf<TimelineLayer>()
                    
                    uris.forEach { uri ->
                        try {
                            val ct = context.contentResolver.getType(uri)
                            // A null MIME type, or any type not starting with "image/", sends the
                            // item down the video path.
                            val isImg = ct != null && ct.startsWith("image/")
                            
                            // The URI is kept URL-encoded in the layer rather than as raw text.
                            val uriEncoded = java.net.URLEncoder.encode(uri.toString(), "UTF-8")
                            // Adding the batch index to the time keeps ids unique within one
                            // import even inside the same millisecond, for example T_0 and T_1.
                            val ts = "${System.currentTimeMillis()}_${addedLayers.size}"
                            
                            if (isImg) {
                                // Start times add up the durations already collected, so the items
                                // play back to back; with the playhead at 2000, a first 5000 ms
                                // image puts the next item at 7000.
                                val newImgLayer = TimelineLayer(
                                    id = "img_$ts",
                                    name = "Image ${state.layers.count { it.id.startsWith("img_") } + addedLayers.count { it.id.startsWith("img_") } + 1}",
                                    color = Color(0xFF00B0FF),
                                    durationMs = 5000L, 
                                    startTimeMs = state.currentTimeMs + addedLayers.sumOf { it.durationMs }, // Automatic Sequencing!
                                    sourceDurationMs = 5000L,
                                    uri = uriEncoded
                                )
                                addedLayers.add(newImgLayer)
                            } else {
                                // The duration stays at 10000 if setDataSource throws, if the
                                // duration key is missing, or if toLong throws on text that is not
                                // a number, because that exception fires before the assignment.
                                var duration = 10000L 
                                try {
                                    retriever.setDataSource(context, uri)
                                    val timeStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                    duration = timeStr?.toLong() ?: 10000L
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                
                                val newVidLayer = TimelineLayer(
                                    id = "vid_$ts",
                                    name = "V${state.layers.count { it.name.startsWith("V") } + addedLayers.count { it.name.startsWith("V") } + 1}",
                                    color = Color(0xFF7C4DFF),
                                    durationMs = duration,
                                    startTimeMs = state.currentTimeMs + addedLayers.sumOf { it.durationMs }, // Automatic Sequencing!
                                    sourceDurationMs = duration,
                                    uri = uriEncoded
                                )
                                addedLayers.add(newVidLayer)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // Errors from release are ignored so that the collected layers are still
                    // delivered.
                    try { retriever.release() } catch (_: Exception) {}
                    
                    // The layers are posted to the main looper because the editor state and
                    // addActiveLayer are used from the UI; one history snapshot covers the whole
                    // batch, then the layers are added in import order.
                    Handler(Looper.getMainLooper()).post {
                        state.saveToHistory()
                        addedLayers.forEach { addActiveLayer(it) }
                    }
                }.start()
            }
        )
    }

    // Dragged effect label following the pointer
    if (state.isDraggingEffectState.value && state.draggedEffectNameState.value != null) {
        // The drag position is in pixels, so toDp needs the density scope; the label sits 14 dp
        // above the pointer, and zIndex 500 draws it above sibling content.
        with(LocalDensity.current) {
            val posOffset = state.dragPositionState.value
            Text(
                text = state.draggedEffectNameState.value!!,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .offset((posOffset.x).toDp(), posOffset.y.toDp() - 14.dp)
                    .zIndex(500f)
            )
        }
    }

    // Export Render Progress Modal Dialog
    if (state.isExportActiveState.value) {
        // A null error gives an empty message, and closing the dialog clears both the active flag
        // and the dialog flag.
        ExportProgressDialog(
            exportProgress = state.exportProgressState.value,
            exportStatus = state.exportStatusState.value,
            outputFinalPath = state.exportOutputPathState.value,
            exportMessage = state.exportErrorState.value ?: "",
            onClose = {
                state.isExportActiveState.value = false
                state.showExportDialogState.value = false
            },
            onOpenVideo = { path ->
                try {
                    val fileUri = if (path.startsWith("content://")) {
                        android.net.Uri.parse(path)
                    } else {
                        val file = java.io.File(path)
                        androidx.core.content.FileProvider.getUriForFile(
                            context,
                            context.packageName + ".fileprovider",
                            file
                        )
                    }
                    // Detect if the output file is an audio-only extraction
                    val isAudioOnly = path.endsWith(".wav") || path.endsWith(".m4a")
                    val mimeType = if (isAudioOnly) "audio/*" else "video/*"
                    // Open the output in an external player
                    val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
                    intent.setDataAndType(fileUri, mimeType)
                    // The read grant lets the receiving app open the URI, and NEW_TASK allows
                    // starting the activity from a context that may not be an Activity.
                    intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } catch (e: Exception) {
                    android.util.Log.e("After Motion", "Failed to launch video player intent: ${e.message}")
                    try {
                        val fallbackUri = android.net.Uri.parse(path)
                        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
                        intent.setDataAndType(fallbackUri, "video/*")
                        intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        val chooser = android.content.Intent.createChooser(intent, "Play Exported Video")
                        chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(chooser)
                    } catch (ex: Exception) {
                        // If the chooser also fails, the user sees the exception message in a long
                        // toast.
                        android.widget.Toast.makeText(context, "No app available to play video: ${ex.message}", android.widget.Toast.LENGTH_LONG).show()
                    }
                }
            }
        )
    }
}
