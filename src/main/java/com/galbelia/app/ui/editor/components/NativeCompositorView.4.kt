package com.galbelia.app.ui.editor.components

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import kotlin.jvm.functions.Function3

// Re-invokes NativeCompositorView with the same arguments when its scope recomposes.
@Composable
private fun NativeCompositorViewLambda85(items: List<Any?>, 
    timeUs: Long,
    enabled: Boolean,
    tracks: Map<String, Uri?>,
    properties: Map<String, Float>,
    
    content: Function3<NativeNodeState, Long, Map<String, Uri?>, Unit>,
    modifier: Modifier,
    width: Int,
    height: Int,
    startX: Float,
    startY: Float,
    endX: Float,
    endY: Float,
    strokeWidth: Float,
    alpha: Float,
    rotation: Float,
    label: String,
    offsetX: Float,
    offsetY: Float,
    scale: Float,
    paddingStart: Float,
    paddingTop: Float,
    paddingEnd: Float,
    paddingBottom: Float,
    cornerRadius: Float,
    elevation: Float,
    opacity: Float
) {
    // Named arguments keep each value bound to the right parameter even if NativeCompositorView
    // declares its parameters in a different order.
    NativeCompositorView(items = items, timeUs = timeUs, enabled = enabled, tracks = tracks, properties = properties, content = content, modifier = modifier, width = width, height = height, startX = startX, startY = startY, endX = endX, endY = endY, strokeWidth = strokeWidth, alpha = alpha, rotation = rotation, label = label, offsetX = offsetX, offsetY = offsetY, scale = scale, paddingStart = paddingStart, paddingTop = paddingTop, paddingEnd = paddingEnd, paddingBottom = paddingBottom, cornerRadius = cornerRadius, elevation = elevation, opacity = opacity)
}

@Composable
fun NativeCompositorViewContent(items: List<Any?>, timeUs: Long, enabled: Boolean, tracks: Map<String, Uri?>, properties: Map<String, Float>, content: Function3<NativeNodeState, Long, Map<String, Uri?>, Unit>, modifier: Modifier, width: Int, height: Int, startX: Float, startY: Float, endX: Float, endY: Float, strokeWidth: Float, alpha: Float, rotation: Float, label: String, offsetX: Float, offsetY: Float, scale: Float, paddingStart: Float, paddingTop: Float, paddingEnd: Float, paddingBottom: Float, cornerRadius: Float, elevation: Float, opacity: Float) {
    // Arguments are passed by position, so their order must match NativeCompositorViewLambda85's
    // parameter list exactly. Many neighbouring parameters are Float, so swapping two of them
    // still compiles but silently moves values.
    NativeCompositorViewLambda85(items, timeUs, enabled, tracks, properties, content, modifier, width, height, startX, startY, endX, endY, strokeWidth, alpha, rotation, label, offsetX, offsetY, scale, paddingStart, paddingTop, paddingEnd, paddingBottom, cornerRadius, elevation, opacity)
}

/**
 * Writing longValue invalidates any composition scope that read this state, so a new timeUs
 * schedules a recompose.
 */
private fun updateLongValue34(state: MutableLongState, timeUs: Long) {
    state.longValue = timeUs
}

/**
 * Same write as updateLongValue34; readers of this state recompose when timeUs changes.
 */
private fun updateLongValue37(state: MutableLongState, timeUs: Long) {
    state.longValue = timeUs
}
