/*
 * Shows a full-screen picker that samples a pixel from the native engine and sets the selected
 * layer's white balance from it. Each pick converts a touch position to normalized 0..1
 * coordinates and calls NativeEngine.requestPixelPick. A coroutine then polls getPixelPickResult
 * until an RGB array arrives. That colour fills the loupe and, through calculateWhiteBalance, sets
 * the layer's temperature and tint entries in layerEffectParams. touchPos and pickedColor are
 * shared by the gesture handlers and the drawing code, so any pick moves the crosshair and
 * recolours the loupe.
 */
package com.galbelia.app.ui.editor.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.galbelia.app.native_.NativeEngine
import com.galbelia.app.ui.editor.utils.calculateWhiteBalance
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Writes into the caller's layerEffectParams map under keys "<layerId>_temperature" and
 * "<layerId>_tint". For example, layer "bg" gets "bg_temperature" and "bg_tint".
 */
@Composable
fun WhiteBalancePickerOverlay(
    isPickerActive: Boolean,
    selectedLayerId: String?,
    layerEffectParams: MutableMap<String, Float>,
    saveToHistory: () -> Unit,
    modifier: Modifier = Modifier
) {
    // When the picker is inactive, nothing is composed and no gesture is captured. Turning it back
    // on starts with fresh remembered state, because the state is created below this return.
    if (!isPickerActive) return
    
    // The last touch in pixels. It stays null until the first gesture, and until then the
    // crosshair sits at the centre.
    val touchPos = remember { mutableStateOf<Offset?>(null) }
    // The last sampled colour. While it is null, the loupe shows its dark grey background.
    val pickedColor = remember { mutableStateOf<Color?>(null) }
    // Polls are launched here, outside the gesture detectors, so a slow result does not block the
    // next pointer event.
    val coroutineScope = rememberCoroutineScope()
    val localDensity = LocalDensity.current

    LaunchedEffect(isPickerActive) {
        if (!isPickerActive) {
            touchPos.value = null
            pickedColor.value = null
        }
    }

    // Normalization divides by these pixel bounds. For example, a tap at (270, 480) on a 1080x1920
    // box requests a pick at (0.25, 0.25).
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()
        
        val center = Offset(w / 2, h / 2)
        // Both the loupe and the crosshair follow this position.
        val currentTouch = touchPos.value ?: center

        // Runs one automatic pick at the image centre when the overlay first appears. It writes
        // temperature and tint without calling saveToHistory.
        LaunchedEffect(isPickerActive) {
            if (isPickerActive && touchPos.value == null) {
                NativeEngine.requestPixelPick(0.5f, 0.5f)
                
                // Poll the native engine until the pick result is available
                var rgb: IntArray? = null
                // Waits for up to 16 polls of 16 ms, about 256 ms. If no result arrives, rgb stays
                // null and nothing is changed.
                for (attempt in 0 until 16) {
                    delay(16)
                    rgb = NativeEngine.getPixelPickResult()
                    if (rgb != null) break
                }
                
                // Arrays with fewer than three entries are ignored. Only the first three are read,
                // as red, green and blue.
                rgb?.let { 
                    if (it.size >= 3) {
                        // Uses the Color(Int, Int, Int) constructor, so each channel is read as a
                        // 0..255 value.
                        pickedColor.value = Color(it[0], it[1], it[2])
                        // With no selected layer, only the loupe colour updates and no effect
                        // parameter is written.
                        selectedLayerId?.let { id ->
                            val (temp, tint) = calculateWhiteBalance(it[0].toFloat(), it[1].toFloat(), it[2].toFloat())
                            layerEffectParams["${id}_temperature"] = temp
                            layerEffectParams["${id}_tint"] = tint
                        }
                    }
                }
            }
        }

        // Both pointerInput blocks are keyed on selectedLayerId, w and h. If any of these changes,
        // the detectors restart, so their lambdas use the current layer and bounds.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(selectedLayerId, w, h) {
                    // Drag start picks at the finger. Each later move adds dragAmount to the
                    // stored position and clamps it to 0..w and 0..h. For example, x=1070 plus a
                    // drag of 30 on a 1080 px width gives 1080, which normalizes to 1.0.
                    detectDragGestures(
                        onDragStart = { offset ->
                            touchPos.value = offset
                            NativeEngine.requestPixelPick(offset.x / w, offset.y / h)
                            
                            coroutineScope.launch {
                                var rgb: IntArray? = null
                                // Gesture polls stop after 11 tries of 16 ms, about 176 ms, which
                                // is shorter than the initial centre pick.
                                for (attempt in 0 until 11) {
                                    delay(16)
                                    rgb = NativeEngine.getPixelPickResult()
                                    if (rgb != null) break
                                }
                                
                                rgb?.let {
                                    if (it.size >= 3) {
                                        pickedColor.value = Color(it[0], it[1], it[2])
                                        
                                        selectedLayerId?.let { id ->
                                            val (temp, tint) = calculateWhiteBalance(it[0].toFloat(), it[1].toFloat(), it[2].toFloat())
                                            // A history entry is saved before the new values are
                                            // written, once per drag start. The moves that follow
                                            // do not save, so a whole drag can be undone as one
                                            // step.
                                            saveToHistory()
                                            layerEffectParams["${id}_temperature"] = temp
                                            layerEffectParams["${id}_tint"] = tint
                                        }
                                    }
                                }
                            }
                        },
                        onDragEnd = { },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            val adjustedTouch = (touchPos.value ?: center) + dragAmount
                            val clampedTouch = Offset(
                                adjustedTouch.x.coerceIn(0f, w),
                                adjustedTouch.y.coerceIn(0f, h)
                            )
                            
                            touchPos.value = clampedTouch
                            
                            NativeEngine.requestPixelPick(clampedTouch.x / w, clampedTouch.y / h)
                            
                            coroutineScope.launch {
                                // Every move event starts its own poll, and these can overlap.
                                // Whichever finishes last sets the colour and the parameters, and
                                // no history entry is saved here.
                                var rgb: IntArray? = null
                                for (attempt in 0 until 11) {
                                    delay(16)
                                    rgb = NativeEngine.getPixelPickResult()
                                    if (rgb != null) break
                                }
                                
                                rgb?.let {
                                    if (it.size >= 3) {
                                        pickedColor.value = Color(it[0], it[1], it[2])
                                        
                                        selectedLayerId?.let { id ->
                                            val (temp, tint) = calculateWhiteBalance(it[0].toFloat(), it[1].toFloat(), it[2].toFloat())
                                            layerEffectParams["${id}_temperature"] = temp
                                            layerEffectParams["${id}_tint"] = tint
                                        }
                                    }
                                }
                            }
                        }
                    )
                }
                .pointerInput(selectedLayerId, w, h) {
                    // A tap picks once at its offset. Unlike drag moves, the offset is not
                    // clamped.
                    detectTapGestures(
                        onTap = { offset ->
                            touchPos.value = offset
                            NativeEngine.requestPixelPick(offset.x / w, offset.y / h)
                            
                            coroutineScope.launch {
                                var rgb: IntArray? = null
                                for (attempt in 0 until 11) {
                                    delay(16)
                                    rgb = NativeEngine.getPixelPickResult()
                                    if (rgb != null) break
                                }
                                
                                rgb?.let {
                                    if (it.size >= 3) {
                                        pickedColor.value = Color(it[0], it[1], it[2])
                                        
                                        selectedLayerId?.let { id ->
                                            val (temp, tint) = calculateWhiteBalance(it[0].toFloat(), it[1].toFloat(), it[2].toFloat())
                                            // Like drag start, each tap saves history before it
                                            // changes temperature and tint.
                                            saveToHistory()
                                            layerEffectParams["${id}_temperature"] = temp
                                            layerEffectParams["${id}_tint"] = tint
                                        }
                                    }
                                }
                            }
                        }
                    )
                }
        ) {
            // The loupe is placed half this size left of the touch and 90 dp above it. Its bottom
            // edge therefore sits 10 dp above the finger. For example, at density 2 with the touch
            // at y=500 px, the ring spans 320..480 px.
            val ringSize = 80.dp
            // This is the full length of each crosshair arm pair, so each arm reaches 8 dp from
            // the touch.
            val crosshairSize = 16.dp
            
            val borderWidth = 2.dp
            
            // Loupe is drawn above the touch point so the finger does not cover it
            Box(
                modifier = Modifier
                    .offset(
                        x = with(localDensity) { (currentTouch.x - (ringSize / 2).toPx()).toDp() },
                        y = with(localDensity) { (currentTouch.y - 90.dp.toPx()).toDp() }
                    )
                    .size(ringSize)
                    .clip(CircleShape)
                    .background(Color.DarkGray)
                    .border(borderWidth, Color.White, CircleShape)
            ) {
                // This layer fills the clipped circle with the sampled colour. Before the first
                // result it is transparent.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(pickedColor.value ?: Color.Transparent),
                    contentAlignment = Alignment.Center
                ) {
                    // The white dot marks the loupe's centre.
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .background(Color.White, CircleShape)
                    )
                }
            }

            // The canvas covers the whole overlay, so crosshair coordinates are in the same pixel
            // space as touchPos.
            Canvas(modifier = Modifier.fillMaxSize()) {
                // This is the horizontal stroke, centred on currentTouch, with a 1.5 dp width
                // converted to pixels.
                drawLine(
                    color = Color.White,
                    start = Offset(currentTouch.x - crosshairSize.toPx()/2, currentTouch.y),
                    end = Offset(currentTouch.x + crosshairSize.toPx()/2, currentTouch.y),
                    strokeWidth = 1.5f.dp.toPx()
                )
                // This is the vertical stroke, with the same length and width as the horizontal
                // one.
                drawLine(
                    color = Color.White,
                    start = Offset(currentTouch.x, currentTouch.y - crosshairSize.toPx()/2),
                    end = Offset(currentTouch.x, currentTouch.y + crosshairSize.toPx()/2),
                    strokeWidth = 1.5f.dp.toPx()
                )
            }
        }
    }
}
