package com.galbelia.app.ui.editor.components

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.TextureView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.native_.NativeEngine
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Main native compositor composable. It keeps the engine's layers, effects, transitions, audio,
// camera and playback in step with the given timeline state.
// Helpers declared elsewhere in this file that it calls:
//   flattenLayers
//   private fun getInterpParam(layer: TimelineLayer, interpolate: (Long, List<Keyframe>, Float) -> Float, time: Long, params: Map<String, Float>, name: String, default: Float): Float
//   private fun syncLayerTransform(layer: TimelineLayer, disabled: Map<String, Boolean>, interpolate: (Long, List<Keyframe>, Float) -> Float, time: Long, params: Map<String, Float>, layers: List<TimelineLayer>, offsetX: Float, offsetY: Float, scale: Float)
//   private fun observeLifecycle(owner: LifecycleOwner, time: Long, scope: DisposableEffectScope): DisposableEffectResult
@Composable
fun NativeCompositorView(
    layers: List<TimelineLayer>,
    currentTimeMs: Long,
    isPlaying: Boolean,
    layerEffectParams: Map<String, Float>,
    layerDisabledEffects: Map<String, Boolean>,
    interpolateValue: (Long, List<Keyframe>, Float) -> Float,
    modifier: Modifier = Modifier,
    compositionWidth: Int = 1920,
    compositionHeight: Int = 1080,
    previewQuality: Float = 1.0f,
    // Camera3D state
    cameraX: Float = 0f,
    cameraY: Float = 0f,
    cameraZ: Float = 1000f,
    // Scene Adjustments
    sceneOffsetX: Float = 0f,
    sceneOffsetY: Float = 0f,
    sceneScale: Float = 1f,
    // Selection state
    selectedLayerId: String? = null,
    reserved7: Float = 0f,
    reserved8: Float = 0f,
    reserved9: Float = 0f,
    reserved10: Float = 0f,
    reserved11: Float = 0f,
    reserved12: Float = 0f,
    reserved13: Float = 100f,
    reserved14: Float = 0f,
    reserved15: Float = 0f,
    reserved16: Float = 0f
) {
    val context = LocalContext.current
    val lastSyncedLayers = remember { mutableStateOf<Set<String>>(emptySet()) }
    // These descriptors are owned here. They are closed when their layer is removed and when the
    // view is disposed.
    val layerPfdCache = remember { mutableMapOf<String, ParcelFileDescriptor>() }

    val flattenedLayers = flattenLayers(layers, currentTimeMs, interpolateValue)

    val flatLayerIds = remember(flattenedLayers) {
        flattenedLayers.map { it.id }.toSet()
    }

    // Adds engine layers for IDs new since the last sync and removes those that are gone, closing
    // any file descriptor cached for a removed layer. Storing the synced set only at the end means
    // a cancelled run is diffed again from the old set next time.
    LaunchedEffect(flatLayerIds) {
        val previousIds = lastSyncedLayers.value
        flatLayerIds.forEach { layerId ->
            if (!previousIds.contains(layerId)) {
                NativeEngine.addLayer(layerId)
            }
        }
        previousIds.forEach { layerId ->
            if (!flatLayerIds.contains(layerId)) {
                NativeEngine.removeLayer(layerId)
                layerPfdCache.remove(layerId)?.close()
            }
        }
        lastSyncedLayers.value = flatLayerIds
    }

    // Sync Selected Layer ID (camera and null layer IDs are passed as no selection)
    LaunchedEffect(selectedLayerId) {
        // Camera and null-object IDs are sent as no selection.
        val validId = if (selectedLayerId != null && 
            !selectedLayerId.startsWith("camera_") && 
            !selectedLayerId.startsWith("camera") &&
            !selectedLayerId.startsWith("null")) {
            selectedLayerId
        } else null
        NativeEngine.nativeSetSelectedLayerId(validId)
    }
    
    // Sync Layer Stack / Z-Index Order — only call native when order actually changes
    val stackOrderKey = remember(flattenedLayers) {
        // Orders layers by trackIndex, with ties kept in list order. As a string key, the effect
        // below runs only when the order actually changes. For example, a(track 1), b(track 0),
        // c(track 1) gives "b,a,c".
        flattenedLayers.sortedWith(compareBy<TimelineLayer>({ it.trackIndex }, { flattenedLayers.indexOf(it) }))
            .joinToString(",") { it.id }
    }
    LaunchedEffect(stackOrderKey) {
        // An empty layer list gives an empty key, and splitting it yields one empty string. The
        // filter turns that into an empty array.
        val sortedIds = stackOrderKey.split(",").filter { it.isNotEmpty() }.toTypedArray()
        NativeEngine.setLayerOrder(sortedIds)
    }

    val bakedStaticPaths = remember { mutableStateMapOf<String, String>() }
    
    // Cache of MIME-type image checks, by layer ID
    val asyncImageCache = remember { mutableMapOf<String, Boolean>() }
    fun isImageLayer(layer: TimelineLayer): Boolean {
        val uri = layer.uri ?: return false
        // Check sync layer ID/name patterns
        if (layer.id.startsWith("img") || 
            layer.id.startsWith("image") ||
            layer.name.contains("image", ignoreCase = true) ||
            layer.name.contains("img", ignoreCase = true)) return true
        // Check extension
        val uriLower = uri.lowercase()
        // The matching is substring-based, so "image" anywhere in the URI also counts.
        val imageExtensions = listOf(".png", ".jpg", ".jpeg", ".webp", ".bmp", ".heic", "image")
        if (imageExtensions.any { uriLower.contains(it) }) return true
        // Fall back to the content resolver's MIME type
        return asyncImageCache.getOrPut(layer.id) {
            try {
                // The URI is URL-decoded before parsing, so an encoded string resolves to the same
                // content URI.
                val decodedUri = URLDecoder.decode(uri, "UTF-8")
                val mime = context.contentResolver.getType(Uri.parse(decodedUri))
                mime?.startsWith("image/") == true
            } catch (e: Exception) { false }
        }
    }

    // Effect 1: Shape, text, image and media layer setup
    flattenedLayers.forEach { layer ->
        key(layer.id) {
            // This is remembered per ID and URI, so the classification is not recomputed on each
            // recomposition.
            val isStatic = layer.uri != null && remember(layer.id, layer.uri) { isImageLayer(layer) }
            // IDs starting with "null" are excluded before the shape prefixes are checked.
            val isShape = !layer.id.startsWith("null") && (layer.id.startsWith("shape") || 
                                             layer.id.startsWith("circle") || 
                                             layer.id.startsWith("rect") || 
                                             layer.id.startsWith("star") || 
                                             layer.id.startsWith("square") ||
                                             layer.id.startsWith("ellipse"))
            val isText = layer.uri == null && !layer.id.startsWith("adj") && !layer.id.startsWith("camera") && !layer.id.startsWith("null") && !isShape

            if (isShape) {
                // "circle" is tested before "star", so an ID containing both becomes type 2.
                val shapeType = when {
                    layer.id.contains("circle") -> 2
                    layer.id.contains("star") -> 3
                    else -> 1 // rect
                }
                // Rect shapes span the composition width at a 16:9 height, for example 1920
                // becoming 1920x1080, and both sides are at least 1. Other shapes are 360x360.
                val shapeW = if (layer.id.contains("rect")) compositionWidth.toFloat().coerceAtLeast(1f) else 360f
                // 16:9 of the composition width for rect
                val shapeH = if (layer.id.contains("rect")) (compositionWidth.toFloat() * 9f / 16f).coerceAtLeast(1f) else 360f
                // An unspecified or fully transparent colour falls back to a fixed opaque colour,
                // so the shape stays visible.
                val colorToUse = if (layer.color == Color.Unspecified || layer.color.alpha <= 0f) Color(0xFF2196F3) else layer.color
                LaunchedEffect(layer.id, layer.color, compositionWidth, compositionHeight) {
                    // The layer is added before its shape parameters, so the engine has a layer to
                    // apply them to.
                    NativeEngine.addLayer(layer.id)
                    NativeEngine.setShapeParams(
                        layer.id, shapeType, 
                        colorToUse.red, colorToUse.green, colorToUse.blue, colorToUse.alpha, 
                        shapeW, shapeH
                    )
                    Log.d("After Motion", "Native shape '${layer.id}': type=$shapeType size=${shapeW}x${shapeH} color=$colorToUse")
                }
            }

            if (isText) {
                // The highlighted word is picked in proportion to the time elapsed in the clip.
                // For example, with 5 words, duration 2000 and 900 ms elapsed, the fraction is
                // 0.45 and the index is 2. The clamp maps times before the start, or no words at
                // all, to 0 and times past the end to the last word.
                val highlightIdx = if (layer.isCaptionLayer && layer.captionHighlightType != "None" && layer.durationMs > 0) {
                    val words = layer.textVal.split(Regex("\\s+")).filter { it.isNotEmpty() }
                    val progress = (currentTimeMs - layer.startTimeMs).toFloat()
                    val fraction = progress / layer.durationMs.toFloat()
                    (fraction * words.size).toInt().coerceIn(0, (words.size - 1).coerceAtLeast(0))
                } else -1

                // highlightIdx is a key, so the text is re-rendered when the highlighted word
                // changes, not on every frame.
                LaunchedEffect(layer.id, layer.color, layer.textVal, layer.textColor, layer.textSize, layer.textAlignment, layer.textFontFamily, layer.textFontStyle, layer.textLetterSpacing, layer.textLineHeight, layer.textHasShadow, layer.textStrokeColor, layer.textStrokeWidth, layer.textBgColor, layer.textBgPaddingH, layer.textBgPaddingV, layer.textBgCornerRadius, layer.textTransform, layer.textUnderline, layer.textStrikethrough, layer.captionHighlightType, layer.captionHighlightColor, layer.captionHighlightTextColor, highlightIdx, compositionWidth, compositionHeight) {
                    withContext(Dispatchers.IO) {
                        renderTextLayer(compositionWidth, compositionHeight, context, layer, currentTimeMs, bakedStaticPaths)
                    }
                }
            } else if (isStatic) {
                LaunchedEffect(layer.id, layer.uri) {
                    withContext(Dispatchers.IO) {
                        prepareImageLayer(layer, context, bakedStaticPaths)
                    }
                }
            } else if (layer.uri != null) {
                // Media layer: source, then proxy
                LaunchedEffect(layer.id, layer.uri) {
                    withContext(Dispatchers.IO) {
                        probeLayerSource(layer, context)
                    }
                }
                LaunchedEffect(layer.id, layer.proxyUri, layer.isProxyActive) {
                    withContext(Dispatchers.IO) {
                        applyProxySource(layer, context)
                    }
                }
            }
        }
    }

    // Effect 2: Add layers and set sources
    flattenedLayers.forEach { layer ->
        val isStatic = isImageLayer(layer)
        val isMedia = layer.uri != null && !isStatic
        val isShape = layer.id.startsWith("shape") || layer.id.startsWith("circle") || 
                       layer.id.startsWith("rect") || layer.id.startsWith("star") || 
                       layer.id.startsWith("square") || layer.id.startsWith("ellipse")
        val sourcePath = when {
            layer.uri == null && !layer.id.startsWith("adj") && !layer.id.startsWith("camera") && !isShape -> bakedStaticPaths[layer.id]
            isStatic -> bakedStaticPaths[layer.id]
            isMedia -> layer.uri
            !isShape -> layer.uri
            else -> null
        }
        val bakedPath = bakedStaticPaths[layer.id]
        // bakedPath is a key. When a background bake writes into bakedStaticPaths, this effect
        // runs again and pushes the new static path.
        LaunchedEffect(layer.id, layer.uri, bakedPath) {
            NativeEngine.addLayer(layer.id)

            val staticPath = bakedStaticPaths[layer.id]
            // Media layers never take a baked path. They are probed from their URI instead.
            if (!staticPath.isNullOrEmpty() && !isMedia) {
                NativeEngine.setStaticPath(layer.id, staticPath)
            } else if (isStatic && !layer.uri.isNullOrEmpty()) {
                withContext(Dispatchers.IO) { bakeImageLayer(layer) }
            }

            if (!layer.uri.isNullOrEmpty() && isMedia) {
                withContext(Dispatchers.IO) { probeVideoLayer(layer, context, layerPfdCache) }
            }
        }
    }

    // Effect 3: Track range
    flattenedLayers.forEach { layer ->
        LaunchedEffect(layer.id, layer.startTimeMs, layer.durationMs, layer.mediaStartOffsetMs) {
            NativeEngine.setTrackRange(
                layer.id, layer.startTimeMs,
                maxOf(layer.durationMs, 1L), layer.mediaStartOffsetMs
            )
        }
    }

    // Outgoing and incoming transitions
    flattenedLayers.forEach { layer ->
        LaunchedEffect(layer.id, layer.transitionId, layer.transitionDurationMs, layer.transitionAlignment, layer.transitionType, layer.isOutgoing) {
            val hasTransition = !layer.transitionId.isNullOrEmpty()
            NativeEngine.setLayerTransitionParams(
                layerId = layer.id,
                transitionId = if (hasTransition && layer.isOutgoing) layer.transitionId ?: "" else "",
                durationMs = if (hasTransition && layer.isOutgoing) layer.transitionDurationMs else 0L,
                alignment = if (hasTransition && layer.isOutgoing) layer.transitionAlignment else 0,
                direction = if (hasTransition && layer.isOutgoing) (layer.transitionType + 1) else 0,
                isOutgoing = true
            )
        }

        LaunchedEffect(layer.id, layer.incomingTransitionId, layer.incomingTransitionDurationMs, layer.incomingTransitionAlignment, layer.incomingTransitionType) {
            val hasIncoming = !layer.incomingTransitionId.isNullOrEmpty()
            NativeEngine.setLayerIncomingTransitionParams(
                layerId = layer.id,
                incomingId = if (hasIncoming) layer.incomingTransitionId ?: "" else "",
                durationMs = if (hasIncoming) layer.incomingTransitionDurationMs else 0L,
                incomingAlignment = if (hasIncoming) layer.incomingTransitionAlignment else 0,
                incomingDirection = if (hasIncoming) (layer.incomingTransitionType + 1) else 0
            )
        }
    }

    // Caches for seeking optimization
    val lastSeekTimeMs = remember { mutableLongStateOf(0L) }
    val lastSeekTimestamp = remember { mutableLongStateOf(0L) }

    // Effect 4: Seek (throttled)
    LaunchedEffect(currentTimeMs, isPlaying) {
        val timeDelta = Math.abs(currentTimeMs - lastSeekTimeMs.longValue)
        val now = System.currentTimeMillis()
        
        // Small steps during playback need no explicit seek
        if (timeDelta <= 0 || (isPlaying && timeDelta <= 250)) {
            lastSeekTimeMs.longValue = currentTimeMs
            return@LaunchedEffect
        }

        // A paused seek that comes within 33 ms of the previous one and moves 250 ms or less waits
        // first. The effect is keyed on currentTimeMs, so a newer time cancels this run during the
        // delay, and only the last seek of a burst reaches the engine.
        if (!isPlaying && now - lastSeekTimestamp.longValue < 33 && timeDelta <= 250) {
            // Rapid seeks while paused: throttle to ~30fps
            delay(33)
        }

        flattenedLayers.forEach { layer ->
                var effectiveStart = layer.startTimeMs
                var effectiveEnd = layer.startTimeMs + layer.durationMs

                // An outgoing transition extends this layer's end. Alignment 1 adds the full
                // duration, 2 adds nothing, and anything else adds half. For example, start 1000,
                // duration 4000 and a 500 ms transition at alignment 0 give an end of 5250.
                layer.transitionId?.takeIf { layer.isOutgoing }?.let {
                    val td = layer.transitionDurationMs
                    if (td > 0) {
                        val add = when (layer.transitionAlignment) {
                            1 -> td
                            2 -> 0L
                            else -> td / 2
                        }
                        effectiveEnd += add
                    }
                }

                // The previous clip is one on the same track whose end is within 15 ms of this
                // layer's start, which allows for rounding in clip boundaries.
                val prevClip = flattenedLayers.firstOrNull { prev ->
                    prev.trackIndex == layer.trackIndex &&
                    Math.abs((prev.startTimeMs + prev.durationMs) - layer.startTimeMs) <= 15
                }
                // The previous clip's outgoing transition pulls this layer's start earlier,
                // mirroring the end extension. Alignment 1 shifts by 0, 2 by the full duration,
                // and anything else by half, so 500 ms at alignment 0 moves a start of 5000 to
                // 4750.
                prevClip?.transitionId?.takeIf { prevClip.isOutgoing }?.let {
                    val td = prevClip.transitionDurationMs
                    if (td > 0) {
                        val shift = when (prevClip.transitionAlignment) {
                            1 -> 0L
                            2 -> td
                            else -> td / 2
                        }
                        effectiveStart -= shift
                    }
                }

                // Only layers whose widened window contains the time are seeked. Both ends are
                // inclusive.
                if (currentTimeMs in effectiveStart..effectiveEnd) {
                    NativeEngine.seek(layer.id, currentTimeMs)
                }
            }
        
        lastSeekTimestamp.longValue = System.currentTimeMillis()
        lastSeekTimeMs.longValue = currentTimeMs
    }

    // Effect 5: Speed keyframes
    flattenedLayers.forEach { layer ->
        key(layer.id) {
            val interpolatedSpeed = interpolateValue(currentTimeMs, layer.keyframes["speed"] ?: emptyList(), layer.speed)
            // This reruns only when the interpolated speed value changes.
            LaunchedEffect(interpolatedSpeed) {
                NativeEngine.setPlaybackSpeed(layer.id, interpolatedSpeed)
            }
        }
    }

    // Effect 5b: Audio enabled toggle
    flattenedLayers.forEach { layer ->
        LaunchedEffect(layer.id, layer.isAudioEnabled) {
            NativeEngine.setAudioEnabled(layer.id, layer.isAudioEnabled)
        }
    }

    // Effect 5c: Audio params — includes fadeInMs/fadeOutMs
    flattenedLayers.forEach { layer ->
        key(layer.id) {
            val interpolatedVolume = interpolateValue(currentTimeMs, layer.keyframes["volume"] ?: emptyList(), layer.volume)
            val interpolatedPan = interpolateValue(currentTimeMs, layer.keyframes["pan"] ?: emptyList(), layer.pan)
            val interpolatedFadeIn = interpolateValue(currentTimeMs, layer.keyframes["fadeInMs"] ?: emptyList(), layer.fadeInMs.toFloat())
            val interpolatedFadeOut = interpolateValue(currentTimeMs, layer.keyframes["fadeOutMs"] ?: emptyList(), layer.fadeOutMs.toFloat())
            // Disabled audio is sent as volume 0, while pan and fades are still updated.
            // SideEffect pushes these after every successful recomposition.
            val effectiveVol = if (layer.isAudioEnabled) interpolatedVolume else 0f
            SideEffect {
                NativeEngine.setLayerAudioParams(
                    layer.id, effectiveVol, interpolatedPan,
                    interpolatedFadeIn, interpolatedFadeOut
                )
            }
        }
    }

    // Camera3D: push position on every recomposition
    SideEffect {
        NativeEngine.nativeSetSceneCameraPosition(cameraX, cameraY, cameraZ)
    }

    // Push per-layer transforms with the scene offset and scale
    flattenedLayers.forEach { layer ->
        key(layer.id) {
            val isSelected = layer.id == selectedLayerId
            SideEffect {
                syncLayerTransform(
                    layer, layerDisabledEffects, interpolateValue, currentTimeMs,
                    layerEffectParams, flattenedLayers, sceneOffsetX, sceneOffsetY, sceneScale
                )
            }
        }
    }

    // The calls in this block run directly during composition, so every recomposition pushes the
    // full effect state of every layer.
    flattenedLayers.forEach { layer ->
        key(layer.id, currentTimeMs) {
            var effectTimeMs = currentTimeMs
            val posterizeIdx = layer.effects.indexOfFirst { it.equals("Posterize Time", ignoreCase = true) }
            // Posterize Time is skipped when its disabled flag, keyed "<layerId>_<index>", is set.
            // The frame rate comes from its keyframes, then its stored param, then 12.
            if (posterizeIdx != -1 && !layerDisabledEffects.getOrDefault("${layer.id}_$posterizeIdx", false)) {
                val effectKey = "effect_" + posterizeIdx + "_frame_rate"
                val animatedKfs = layer.keyframes[effectKey]
                val frameRate = if (animatedKfs != null && animatedKfs.isNotEmpty()) {
                    interpolateValue(currentTimeMs, animatedKfs, 12f)
                } else {
                    layerEffectParams["${layer.id}_$effectKey"] ?: 12f
                }
                // The rate is clamped to 1–60 fps before the time is snapped down to a frame
                // boundary. For example, 12 fps gives an 83 ms interval and maps 1000 ms to 996
                // ms.
                val interval = (1000f / frameRate.coerceIn(1f, 60f)).toLong().coerceAtLeast(1L)
                effectTimeMs = (currentTimeMs / interval) * interval
            }
            val resolved = EffectExportResolver.resolveAll(layer.id, layer.effects, layer.keyframes, effectTimeMs, layerEffectParams, layerDisabledEffects)
            
            // Only the first resolved effect of each type is used below. Types 6 and 13 share the
            // chromatic path, and 7 and 8 share the VHS path.
            val transformEffect = resolved.firstOrNull { it.effectType == 29 } // Transform effect type
            val fastBlur = resolved.firstOrNull { it.effectType == 1 }
            val lensBlur = resolved.firstOrNull { it.effectType == 3 }
            val boxBlur = resolved.firstOrNull { it.effectType == 30 }
            val dirBlur = resolved.firstOrNull { it.effectType == 31 }
            val digGlitch = resolved.firstOrNull { it.effectType == 9 }
            val scanGlitch = resolved.firstOrNull { it.effectType == 10 }
            val chromAb = resolved.firstOrNull { it.effectType == 6 || it.effectType == 13 }
            val vhs = resolved.firstOrNull { it.effectType == 7 || it.effectType == 8 }
            val ccBender = resolved.firstOrNull { it.effectType == 11 }

            // The main effect is the last non-transform effect. When there is none, the transform
            // effect is used, and failing that a default ResolvedEffect.
            val mainEffect = resolved.lastOrNull { it.effectType != 29 } ?: transformEffect ?: EffectExportResolver.ResolvedEffect()

            // Pass chain: every effect except transform (29) and none (0)
            val passChainEffects = resolved.filter { it.effectType != 29 && it.effectType != 0 }
            val types = passChainEffects.map { it.effectType }.toIntArray()
            val radii = passChainEffects.map { it.blurRadius }.toFloatArray()
            val dirXs = passChainEffects.map { it.blurDirX }.toFloatArray()
            val dirYs = passChainEffects.map { it.blurDirY }.toFloatArray()

            val filterTypeVal = (layerEffectParams["${layer.id}_filterType"] ?: 0f).toInt()
            val intensityVal = getInterpParam(layer, interpolateValue, currentTimeMs, layerEffectParams, "filterIntensity", 1.0f)
            val exposureVal = getInterpParam(layer, interpolateValue, currentTimeMs, layerEffectParams, "exposure", 0f)
            val shadowsVal = getInterpParam(layer, interpolateValue, currentTimeMs, layerEffectParams, "shadows", 0f)
            val highlightsVal = getInterpParam(layer, interpolateValue, currentTimeMs, layerEffectParams, "highlights", 0f)
            val sharpenVal = getInterpParam(layer, interpolateValue, currentTimeMs, layerEffectParams, "sharpen", 0f)
            val temperatureVal = getInterpParam(layer, interpolateValue, currentTimeMs, layerEffectParams, "temperature", 0f)
            val tintVal = getInterpParam(layer, interpolateValue, currentTimeMs, layerEffectParams, "tint", 0f)
            val whitesVal = getInterpParam(layer, interpolateValue, currentTimeMs, layerEffectParams, "whites", 0f)
            val blacksVal = getInterpParam(layer, interpolateValue, currentTimeMs, layerEffectParams, "blacks", 0f)

            // Tile parameters from the transform effect
            if (transformEffect != null) {
                NativeEngine.setTileParams(
                    layer.id,
                    transformEffect.blurRadius,
                    transformEffect.blurDirX,
                    transformEffect.blurDirY.toInt(),
                    transformEffect.repeatEdge - 100f,
                    transformEffect.blurChannels - 100f
                )
            } else {
                NativeEngine.setTileParams(layer.id, 100f, 100f, 0, 0f, 0f)
            }

            // Base Adjustments
            NativeEngine.setEffectParams(
                layer.id,
                mainEffect.effectType,
                mainEffect.blurRadius,
                mainEffect.blurDirX,
                mainEffect.blurDirY,
                mainEffect.repeatEdge,
                mainEffect.blurChannels,
                mainEffect.brightness,
                mainEffect.contrast,
                mainEffect.saturation
            )

            // Blurs
            if (fastBlur != null) {
                NativeEngine.setGaussianBlurParams(layer.id, fastBlur.blurRadius, fastBlur.blurDirX, fastBlur.blurDirY)
            } else NativeEngine.setGaussianBlurParams(layer.id, 0f, 1f, 1f)

            if (lensBlur != null) {
                NativeEngine.setLensBlurParams(layer.id, lensBlur.blurRadius)
            } else NativeEngine.setLensBlurParams(layer.id, 0f)

            if (boxBlur != null) {
                // The box blur count is sent as at least 1.
                NativeEngine.setBoxBlurParams(layer.id, boxBlur.blurRadius, maxOf(boxBlur.blurDirX.toInt(), 1), boxBlur.blurChannels)
            } else NativeEngine.setBoxBlurParams(layer.id, 0f, 1, 0)

            if (dirBlur != null) {
                NativeEngine.setDirectionalBlurParams(layer.id, dirBlur.blurRadius, dirBlur.blurDirX)
            } else NativeEngine.setDirectionalBlurParams(layer.id, 0f, 0f)

            // Glitches & Distortions
            if (digGlitch != null) {
                NativeEngine.setDigitalGlitchParams(layer.id, digGlitch.blurRadius, digGlitch.blurDirX, digGlitch.blurDirY)
            } else NativeEngine.setDigitalGlitchParams(layer.id, 0f, 0f, 0f)

            if (scanGlitch != null) {
                NativeEngine.setScanlineGlitchParams(layer.id, scanGlitch.blurRadius, scanGlitch.blurDirX)
            } else NativeEngine.setScanlineGlitchParams(layer.id, 0f, 0f)

            if (chromAb != null) {
                NativeEngine.setChromaticAberrationParams(layer.id, chromAb.blurRadius, chromAb.blurDirX)
            } else NativeEngine.setChromaticAberrationParams(layer.id, 0f, 0f)

            if (vhs != null) {
                NativeEngine.setVhsStaticParams(layer.id, vhs.blurRadius, vhs.blurDirX)
            } else NativeEngine.setVhsStaticParams(layer.id, 0f, 0f)

            if (ccBender != null) {
                NativeEngine.setCcBenderParams(layer.id, ccBender.blurRadius, ccBender.blurDirX, ccBender.blurDirY)
            } else NativeEngine.setCcBenderParams(layer.id, 0f, 0f, 0f)

            // Multi-pass effect chain
            NativeEngine.setEffectPasses(layer.id, types, radii, dirXs, dirYs)

            // Filters & Adjustments
            NativeEngine.setFilterAndAdjustParams(
                layer.id,
                filterTypeVal,
                intensityVal,
                exposureVal,
                shadowsVal,
                highlightsVal,
                sharpenVal,
                temperatureVal,
                tintVal,
                whitesVal,
                blacksVal
            )

            // Refreshing is needed only while paused, because playback renders frames on its own.
            if (!isPlaying) {
                NativeEngine.refreshPreview(currentTimeMs)
            }
        }
    }

    // Effect 8: Quality and Play State
    LaunchedEffect(previewQuality) {
        NativeEngine.setPreviewQuality(previewQuality)
    }

    LaunchedEffect(isPlaying) {
        if (isPlaying) {
            NativeEngine.play()
        } else {
            NativeEngine.pause()
        }
    }

    // Pause when entering; clean up on dispose
    DisposableEffect(Unit) {
        // The engine is paused when this view enters composition, so it stays stopped until
        // isPlaying turns it on.
        NativeEngine.pause()
        onDispose {
            // On dispose, the synced layer set and cached file descriptors are handed over for
            // release.
            releaseCompositorState(lastSyncedLayers, layerPfdCache)
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        observeLifecycle(lifecycleOwner, currentTimeMs, this)
    }

    AndroidView(
        modifier = modifier,
        factory = remember(previewQuality, currentTimeMs) { { ctx: Context ->
            TextureView(ctx).apply {
                isOpaque = false
                surfaceTextureListener = compositorSurfaceListener(previewQuality, currentTimeMs)
            }
        } },
        update = remember(compositionWidth, compositionHeight) { { surfaceView: TextureView ->
            val bufW = compositionWidth.coerceAtLeast(128)
            val bufH = compositionHeight.coerceAtLeast(128)
            surfaceView.surfaceTexture?.setDefaultBufferSize(bufW, bufH)
        } }
    )
}
