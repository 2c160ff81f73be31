package com.galbelia.app.ui.editor.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.galbelia.app.native_.NativeEngine
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import kotlin.math.cos
import kotlin.math.sin

/**
 * The playhead time is captured when this observer is built, so every later resume refreshes the
 * preview at that same time.
 */
private fun DisposableEffectScope.observeResumeAndDispose(owner: LifecycleOwner, timeMs: Long): DisposableEffectResult =
    LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            NativeEngine.refreshPreview(timeMs)
        }
    }.let {
        owner.lifecycle.addObserver(it)
        // Removing the observer on dispose keeps it from outliving the effect and refreshing a
        // preview that is gone.
        onDisposeObserver(owner, it)
    }

private fun DisposableEffectScope.onDisposeObserver(
    owner: LifecycleOwner,
    observer: LifecycleEventObserver,
): DisposableEffectResult = onDispose { owner.lifecycle.removeObserver(observer) }

/**
 * Expands each composition into its visible children, retimed and transformed into the parent's
 * time, recursing until only non-composition layers remain. A composition's children take its
 * place in the output order.
 */
private fun flattenLayers(
    layers: List<TimelineLayer>, 
    currentTimeMs: Long, 
    interpolateValue: (Long, List<Keyframe>, Float) -> Float
): List<TimelineLayer> {
    val result = mutableListOf<TimelineLayer>()
    for (layer in layers) {
        if (layer.isComposition) {
            // Composition keyframe animation
            val pLayerX = interpolateValue(currentTimeMs, layer.keyframes["posX"] ?: emptyList(), layer.posX)
            val pLayerY = interpolateValue(currentTimeMs, layer.keyframes["posY"] ?: emptyList(), layer.posY)
            val pLayerScale = interpolateValue(currentTimeMs, layer.keyframes["scale"] ?: emptyList(), layer.scale)
            val pLayerRotation = interpolateValue(currentTimeMs, layer.keyframes["rotationAngle"] ?: emptyList(), layer.rotationAngle)
            val pLayerOpacity = interpolateValue(currentTimeMs, layer.keyframes["opacityVal"] ?: emptyList(), layer.opacityVal)
            // The floor of 0.01 keeps the later divisions by speed finite and positive.
            val pLayerSpeed = interpolateValue(currentTimeMs, layer.keyframes["speed"] ?: emptyList(), layer.speed).coerceAtLeast(0.01f)
            val pLayerVolume = interpolateValue(currentTimeMs, layer.keyframes["volume"] ?: emptyList(), layer.volume)
            val pLayerPan = interpolateValue(currentTimeMs, layer.keyframes["pan"] ?: emptyList(), layer.pan)
            
            val cLocalTime = currentTimeMs - layer.startTimeMs
            val cFlatStartTime = layer.startTimeMs
            val cFlatEndTime = layer.startTimeMs + layer.durationMs
            
            // Map nested layers into a temporary flatlist in parent time
            val flatChildren = layer.nestedLayers.map { child ->
                val childCurrentTime = (cLocalTime * pLayerSpeed - child.startTimeMs).toLong()
                // The child's keyframe time is the parent-local time scaled by the parent's speed.
                // For example, with the parent starting at 1000, the playhead at 3000, speed 2 and
                // the child starting at 1000, the result is 2000 * 2 - 1000 = 3000.
                val cLayerX = interpolateValue(childCurrentTime, child.keyframes["posX"] ?: emptyList(), child.posX)
                val cLayerY = interpolateValue(childCurrentTime, child.keyframes["posY"] ?: emptyList(), child.posY)
                val cLayerScale = interpolateValue(childCurrentTime, child.keyframes["scale"] ?: emptyList(), child.scale)
                val cLayerRotation = interpolateValue(childCurrentTime, child.keyframes["rotationAngle"] ?: emptyList(), child.rotationAngle)
                val cLayerOpacity = interpolateValue(childCurrentTime, child.keyframes["opacityVal"] ?: emptyList(), child.opacityVal)
                val cLayerSpeed = interpolateValue(childCurrentTime, child.keyframes["speed"] ?: emptyList(), child.speed).coerceAtLeast(0.01f)
                val cLayerVolume = interpolateValue(childCurrentTime, child.keyframes["volume"] ?: emptyList(), child.volume)
                val cLayerPan = interpolateValue(childCurrentTime, child.keyframes["pan"] ?: emptyList(), child.pan)
                
                // Scale timeline position down
                val scaledChildFlatStart = cFlatStartTime + (child.startTimeMs / pLayerSpeed).toLong()
                // At parent speed 2, a child starting at 2000 with a duration of 4000 occupies
                // flat time from the parent start plus 1000 to plus 3000.
                val scaledChildDuration = (child.durationMs / pLayerSpeed).toLong()
                val scaledChildFlatEnd = scaledChildFlatStart + scaledChildDuration
                
                // Apply parent transform to child
                val (finalCLayerX, finalCLayerY, finalCLayerScale, finalCLayerRotation) = if (child.parentLayerId != null) {
                    val parentLayer = layer.nestedLayers.find { it.id == child.parentLayerId }
                    if (parentLayer != null) {
                        val pX = interpolateValue(childCurrentTime, parentLayer.keyframes["posX"] ?: emptyList(), parentLayer.posX)
                        val pY = interpolateValue(childCurrentTime, parentLayer.keyframes["posY"] ?: emptyList(), parentLayer.posY)
                        // Scale is kept as a percentage, so 100 means unchanged.
                        val pScale = interpolateValue(childCurrentTime, parentLayer.keyframes["scale"] ?: emptyList(), parentLayer.scale) / 100f
                        val pRotation = interpolateValue(childCurrentTime, parentLayer.keyframes["rotationAngle"] ?: emptyList(), parentLayer.rotationAngle)
                        
                        val rad = Math.toRadians(pRotation.toDouble())
                        val cosR = cos(rad)
                        val sinR = sin(rad)
                        
                        val scaledRX = (cLayerX * pScale).toDouble()
                        val scaledRY = (cLayerY * pScale).toDouble()
                        
                        // The child offset is scaled and then rotated about the parent layer's
                        // position.
                        val rotatedX = (scaledRX * cosR - scaledRY * sinR).toFloat()
                        val rotatedY = (scaledRX * sinR + scaledRY * cosR).toFloat()
                        
                        listOf(pX + rotatedX, pY + rotatedY, cLayerScale * pScale, pRotation + cLayerRotation)
                    } else listOf(cLayerX, cLayerY, cLayerScale, cLayerRotation)
                } else listOf(cLayerX, cLayerY, cLayerScale, cLayerRotation)

                // Intersection check with parent layer bounds
                if (scaledChildFlatStart < cFlatEndTime && scaledChildFlatEnd > cFlatStartTime) {
                    // The comparisons are strict, so a child that only touches the composition
                    // edge is dropped. The window is clamped to the composition bounds.
                    val viewStart = maxOf(scaledChildFlatStart, cFlatStartTime)
                    val viewEnd = minOf(scaledChildFlatEnd, cFlatEndTime)
                    // A clipped child is given a duration of at least 1 ms.
                    val viewDuration = (viewEnd - viewStart).coerceAtLeast(1L)

                    // Keyframes are cleared because the values are already baked at this time, so
                    // the recursive pass sees static values. A nested composition keeps its flag
                    // and is expanded again.
                    child.copy(
                        startTimeMs = viewStart,
                        // Compute raw media offset by adding how much time passed within the clip before viewStart
                        mediaStartOffsetMs = child.mediaStartOffsetMs + ((viewStart - scaledChildFlatStart) * cLayerSpeed * pLayerSpeed).toLong(),
                        durationMs = viewDuration,
                        isVisible = child.isVisible && layer.isVisible,
                        isAudioEnabled = child.isAudioEnabled && layer.isAudioEnabled,
                        posX = finalCLayerX + pLayerX,
                        posY = finalCLayerY + pLayerY,
                        scale = finalCLayerScale * (pLayerScale / 100f),
                        rotationAngle = finalCLayerRotation + pLayerRotation,
                        opacityVal = cLayerOpacity * (pLayerOpacity / 100f),
                        speed = cLayerSpeed * pLayerSpeed,
                        keyframes = emptyMap(),
                        volume = cLayerVolume * pLayerVolume,
                        pan = (cLayerPan + pLayerPan).coerceIn(-1f, 1f)
                    )
                } else {
                    null
                }
            }.filterNotNull()
            
            // Recursive flatten nested children
            result.addAll(flattenLayers(flatChildren, currentTimeMs, interpolateValue))
        } else {
            result.add(layer)
        }
    }
    return result
}
