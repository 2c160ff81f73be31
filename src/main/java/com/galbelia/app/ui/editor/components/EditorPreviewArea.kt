package com.galbelia.app.ui.editor.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galbelia.app.native_.NativeEngine
import com.galbelia.app.ui.editor.EditorScreenState
import com.galbelia.app.ui.editor.components.playback.UniversalAudioPlayer

/**
 * The preview under the top bar: the open composition as the engine draws it, fitted to its ratio
 * on a black stage, with the playback, zoom and selection controls, the safe-margin guides and the
 * white-balance picker while they are on, and the pinch gesture. While playing, the playhead follows
 * the engine's clock up to the project's end. The audio layers play through media3, one player for
 * each source file.
 */
@Composable
fun EditorPreviewArea(
    screenState: EditorScreenState,
    isExiting: Boolean,
    customWidth: String,
    customHeight: String,
    compositionBgColor: Color,
    previewQuality: Float,
    minZoomLevelDp: Dp,
    maxZoomLevelDp: Dp
) {
    val s = screenState
    // A size field that is empty or being edited falls back to the compositor's 1920x1080.
    val compositionWidth = customWidth.toIntOrNull()?.takeIf { it > 0 } ?: 1920
    val compositionHeight = customHeight.toIntOrNull()?.takeIf { it > 0 } ?: 1080
    val layers = s.activeLayersList

    LaunchedEffect(compositionWidth, compositionHeight) {
        NativeEngine.nativeSetCompositionSize(compositionWidth, compositionHeight)
    }
    LaunchedEffect(compositionBgColor) {
        NativeEngine.setBgColor(compositionBgColor.red, compositionBgColor.green, compositionBgColor.blue, compositionBgColor.alpha)
    }
    LaunchedEffect(s.isPlaying) {
        while (s.isPlaying) {
            withFrameMillis { }
            val timeMs = NativeEngine.getGlobalTimeUs() / 1000
            s.currentTimeMs = timeMs.coerceIn(0L, s.projectDurationMs)
            if (timeMs >= s.projectDurationMs) s.isPlaying = false
        }
    }
    // The selected layer's keyframed panel values and the camera follow the playhead.
    LaunchedEffect(s.currentTimeMs) { s.updateStateForCurrentTime() }

    val is3DEnvironmentActive = s.showThreeDEnvironmentState.value
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .background(Color.Black)
            .pointerInput(s, is3DEnvironmentActive) { awaitPointerEventScope { pinchZoom(is3DEnvironmentActive, s) } },
        contentAlignment = Alignment.Center
    ) {
        Box(Modifier.aspectRatio(compositionWidth.toFloat() / compositionHeight).background(compositionBgColor)) {
            // Leaving the editor disposes the view, which pauses the engine and removes its layers.
            if (!isExiting) {
                NativeCompositorView(
                    layers = layers,
                    currentTimeMs = s.currentTimeMs,
                    isPlaying = s.isPlaying,
                    layerEffectParams = s.layerEffectParams,
                    layerDisabledEffects = s.layerDisabledEffects,
                    interpolateValue = s::interpolateValue,
                    modifier = Modifier.fillMaxSize(),
                    compositionWidth = compositionWidth,
                    compositionHeight = compositionHeight,
                    previewQuality = previewQuality,
                    cameraX = s.cameraPosX,
                    cameraY = s.cameraPosY,
                    cameraZ = s.cameraPosZ,
                    selectedLayerId = s.selectedLayerId
                )
            }
            // The safe-margin guides: the action-safe and title-safe frames, 90% and 80% of the frame, centred.
            if (s.showSafeMargins) Canvas(Modifier.fillMaxSize()) {
                listOf(0.9f, 0.8f).forEach { f ->
                    drawRect(Color.White.copy(alpha = 0.7f), Offset(size.width * (1 - f) / 2, size.height * (1 - f) / 2), size * f, style = Stroke(1.dp.toPx()))
                }
            }
            WhiteBalancePickerOverlay(s.isPickerActiveState.value, s.selectedLayerId, s.layerEffectParams, s::saveToHistory)
        }
        EditorPreviewControls(s, minZoomLevelDp, maxZoomLevelDp)
    }

    layers.filter { (it.id.startsWith("aud_") || it.id.startsWith("audio_")) && it.uri != null }
        .groupBy { it.uri!! }
        .forEach { (uri, clips) -> key(uri) { UniversalAudioPlayer(uri, clips, s.currentTimeMs, s.isPlaying) } }
}
