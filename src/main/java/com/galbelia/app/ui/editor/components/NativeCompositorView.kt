/*
 * Keeps a native rendering engine in step with the editor's timeline on every recomposition.
 * Composition layers are first flattened into plain layers placed in parent time and space, and a
 * chain of Compose effects then registers, orders and configures those layers in the engine.
 * Sources are prepared on the IO dispatcher: text, captions and shapes are baked into cached PNGs,
 * images are copied into the cache, and media files are handed over as file descriptors.
 * Transforms, audio levels, effect parameters and the camera are pushed per recomposition, and
 * seeks are filtered against each layer's span widened by transition overlap. A TextureView
 * supplies the output surface, and the dispose paths remove the registered layers, close held
 * descriptors and detach the surface.
 */
package com.galbelia.app.ui.editor.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.galbelia.app.captions.parseCaptionWords
import com.galbelia.app.effects.shake.SShakeGenerator
import com.galbelia.app.export.EffectExportResolver
import com.galbelia.app.native_.NativeEngine
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// Main native compositor composable. It keeps the engine's layers, effects, transitions, audio,
// camera and playback in step with the given timeline state.
// Helpers declared below in this file that it calls:
//   flattenLayers
//   private fun getInterpParam(layer: TimelineLayer, interpolate: (Long, List<Keyframe>, Float) -> Float, time: Long, params: Map<String, Float>, name: String, default: Float): Float
//   private fun syncLayerTransform(layer: TimelineLayer, disabled: Map<String, Boolean>, interpolate: (Long, List<Keyframe>, Float) -> Float, time: Long, params: Map<String, Float>, layers: List<TimelineLayer>, offsetX: Float, offsetY: Float, scale: Float)
//   private fun DisposableEffectScope.observeResumeAndDispose(owner: LifecycleOwner, timeMs: Long): DisposableEffectResult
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
    // The context serves the MIME lookup in isImageLayer and is passed to the IO helpers, which
    // use its content resolver and cache directory.
    val context = LocalContext.current
    // IDs registered with the engine by the last sync. The diff below compares against this set so
    // the engine only hears about additions and removals. Dispose also reads it to remove every
    // registered layer.
    val lastSyncedLayers = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Descriptors that openLayerAsset keeps open for media layers, keyed by layer ID. A descriptor
    // is closed when its layer leaves the flattened set or when the view is disposed. The map is
    // concurrent because openLayerAsset writes to it on the IO dispatcher.
    val layerPfdCache = remember { ConcurrentHashMap<String, ParcelFileDescriptor>() }

    // Flattening runs on every recomposition because a composition child's start, transform and
    // speed depend on currentTimeMs. Every per-layer effect below iterates this list, not the raw
    // layers.
    val flattenedLayers = flattenLayers(layers, currentTimeMs, interpolateValue)

    // The set is rebuilt only when the flattened list changes by equality, and the effect below
    // restarts only when the resulting ID set differs.
    val flatLayerIds = remember(flattenedLayers) {
        flattenedLayers.map { it.id }.toSet()
    }

    // Diffs the new IDs against the last synced set. For example, going from {a, b} to {b, c}
    // calls addLayer(c), then removeLayer(a), closes a's cached descriptor, and stores {b, c}.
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
        // IDs starting with "camera" or "null" count as no selection, and no selection reaches the
        // engine as an empty string.
        val validId = if (selectedLayerId != null && 
            !selectedLayerId.startsWith("camera_") && 
            !selectedLayerId.startsWith("camera") &&
            !selectedLayerId.startsWith("null")) {
            selectedLayerId
        } else null
        NativeEngine.nativeSetSelectedLayerId(validId ?: "")
    }
    
    // Sync Layer Stack / Z-Index Order — only call native when order actually changes
    val stackOrderKey = remember(flattenedLayers) {
        // Sorts by trackIndex, with ties kept in flattened-list order. For example, A(track 1),
        // B(track 0), C(track 1) gives "B,A,C". Keying the effect on this string means
        // setLayerOrder runs only when the order itself changes, not whenever a new list instance
        // arrives.
        flattenedLayers.sortedWith(compareBy<TimelineLayer>({ it.trackIndex }, { flattenedLayers.indexOf(it) }))
            .joinToString(",") { it.id }
    }
    LaunchedEffect(stackOrderKey) {
        // With no layers the key is empty and split returns one empty element. The filter drops
        // it, so the engine receives an empty array.
        val sortedIds = stackOrderKey.split(",").filter { it.isNotEmpty() }.toTypedArray()
        NativeEngine.setLayerOrder(sortedIds)
    }

    val bakedStaticPaths = remember { mutableStateMapOf<String, String>() }
    
    // Cache of MIME-type image checks, by URI
    val asyncImageCache = remember { mutableMapOf<String, Boolean>() }
    // Checks run cheapest first: ID and name patterns, then an extension or "image" anywhere in
    // the URI, then the content resolver's MIME type, memoized per URI. A layer without a URI is
    // never treated as an image.
    fun isImageLayer(layer: TimelineLayer): Boolean {
        val uri = layer.uri ?: return false
        // Check sync layer ID/name patterns
        if (layer.id.startsWith("img") || 
            layer.id.startsWith("image") ||
            layer.name.contains("image", ignoreCase = true) ||
            layer.name.contains("img", ignoreCase = true)) return true
        // Check extension
        val uriLower = uri.lowercase()
        val imageExtensions = listOf(".png", ".jpg", ".jpeg", ".webp", ".bmp", ".heic", "image")
        if (imageExtensions.any { uriLower.contains(it) }) return true
        // Fall back to the content resolver's MIME type
        return asyncImageCache.getOrPut(uri) {
            try {
                val decodedUri = URLDecoder.decode(uri, "UTF-8")
                val mime = context.contentResolver.getType(Uri.parse(decodedUri))
                mime?.startsWith("image/") == true
            } catch (e: Exception) { false }
        }
    }

    // Effect 1: Shape, text, image and media layer setup
    flattenedLayers.forEach { layer ->
        key(layer.id) {
            // Remembered per (id, uri) so the possible MIME lookup runs once per source, not on
            // every recomposition.
            val isStatic = layer.uri != null && remember(layer.id, layer.uri) { isImageLayer(layer) }
            // Shapes are recognised by ID prefix, and IDs starting with "null" are excluded before
            // any prefix is checked.
            val isShape = !layer.id.startsWith("null") && (layer.id.startsWith("shape") || 
                                             layer.id.startsWith("circle") || 
                                             layer.id.startsWith("rect") || 
                                             layer.id.startsWith("star") || 
                                             layer.id.startsWith("square") ||
                                             layer.id.startsWith("ellipse"))
            // A layer counts as text when it has no URI and is not an adjustment, camera, null or
            // shape layer. Such layers are baked into a PNG by renderTextLayer.
            val isText = layer.uri == null && !layer.id.startsWith("adj") && !layer.id.startsWith("camera") && !layer.id.startsWith("null") && !isShape

            if (isShape) {
                // These engine shape codes are chosen by substring, not prefix, so an ID such as
                // "shape_circle_1" becomes code 2. Anything without "circle" or "star" is sent as
                // 1.
                val shapeType = when {
                    layer.id.contains("circle") -> 2
                    layer.id.contains("star") -> 3
                    else -> 1 // rect
                }
                // IDs containing "rect" span the composition width with a 16:9 height taken from
                // that width. For example, width 1920 gives 1920x1080 whatever the composition
                // height is. Every other shape is sent as 360x360.
                val shapeW = if (layer.id.contains("rect")) compositionWidth.toFloat().coerceAtLeast(1f) else 360f
                // 16:9 of the composition width for rect
                val shapeH = if (layer.id.contains("rect")) (compositionWidth.toFloat() * 9f / 16f).coerceAtLeast(1f) else 360f
                // An unspecified or fully transparent colour is replaced by a fixed blue, so a new
                // shape does not render invisible.
                val colorToUse = if (layer.color == Color.Unspecified || layer.color.alpha <= 0f) Color(0xFF2196F3) else layer.color
                // Keyed on colour and composition size, so resizing the composition resends the
                // rect dimensions computed above.
                LaunchedEffect(layer.id, layer.color, compositionWidth, compositionHeight) {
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
                // Estimates the highlighted caption word from the elapsed fraction of the clip.
                // For example, 4 words, start 1000, duration 2000 and playhead 2500 give fraction
                // 0.75 and index 3. Times before the start clamp to 0 and times after the end
                // clamp to the last word. The value is -1 when no highlight applies. It serves
                // only as an effect key, so the text re-bakes when the active word changes rather
                // than on every frame.
                val highlightIdx = if (layer.isCaptionLayer && layer.captionHighlightType != "None" && layer.durationMs > 0) {
                    val words = layer.textVal.split(Regex("\\s+")).filter { it.isNotEmpty() }
                    val progress = (currentTimeMs - layer.startTimeMs).toFloat()
                    val fraction = progress / layer.durationMs.toFloat()
                    (fraction * words.size).toInt().coerceIn(0, (words.size - 1).coerceAtLeast(0))
                } else -1

                // Any styling change re-bakes the layer. A key change cancels the running bake
                // coroutine, and renderTextLayer checks that cancellation before it stores its
                // result.
                LaunchedEffect(layer.id, layer.color, layer.textVal, layer.textColor, layer.textSize, layer.textAlignment, layer.textFontFamily, layer.textFontStyle, layer.textLetterSpacing, layer.textLineHeight, layer.textHasShadow, layer.textStrokeColor, layer.textStrokeWidth, layer.textBgColor, layer.textBgPaddingH, layer.textBgPaddingV, layer.textBgCornerRadius, layer.textTransform, layer.textUnderline, layer.textStrikethrough, layer.captionHighlightType, layer.captionHighlightColor, layer.captionHighlightTextColor, highlightIdx, compositionWidth, compositionHeight) {
                    // Bitmap drawing and the PNG write happen on the IO dispatcher, away from the
                    // main thread.
                    withContext(Dispatchers.IO) {
                        renderTextLayer(compositionWidth, compositionHeight, context, layer, currentTimeMs, bakedStaticPaths)
                    }
                }
            } else if (isStatic) {
                // The image is decoded and copied into the cache once per (id, uri) pair.
                LaunchedEffect(layer.id, layer.uri) {
                    withContext(Dispatchers.IO) {
                        prepareImageLayer(layer, context, bakedStaticPaths)
                    }
                }
            } else if (layer.uri != null) {
                // Media layer: source, then proxy
                LaunchedEffect(layer.id, layer.uri) {
                    withContext(Dispatchers.IO) {
                        // Opens the source and hands the engine a detached descriptor. This runs
                        // only when the layer's URI changes.
                        probeLayerSource(layer, context)
                    }
                }
                // Keyed separately from the source, so toggling or swapping the proxy does not
                // reopen the main media.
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
        // Any layer with a URI that isImageLayer rejects is treated as streamed media.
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
        // The baked path is read during composition so a finished bake restarts the effect below.
        // The effect then reads the map again itself.
        val bakedPath = bakedStaticPaths[layer.id]
        // Order inside the effect: register the layer, then send a static image path, then open a
        // media descriptor.
        LaunchedEffect(layer.id, layer.uri, bakedPath) {
            NativeEngine.addLayer(layer.id)

            val staticPath = bakedStaticPaths[layer.id]
            if (!staticPath.isNullOrEmpty() && !isMedia) {
                NativeEngine.setStaticPath(layer.id, staticPath)
            } else if (isStatic && !layer.uri.isNullOrEmpty()) {
                withContext(Dispatchers.IO) { applyFallbackImage(layer) }
            }

            // Unlike probeLayerSource, this path keeps the descriptor open in layerPfdCache and
            // passes its fd number, so the cache keeps ownership and closes it later.
            if (!layer.uri.isNullOrEmpty() && isMedia) {
                withContext(Dispatchers.IO) { openLayerAsset(layer, context, layerPfdCache) }
            }
        }
    }

    // Effect 3: Track range
    flattenedLayers.forEach { layer ->
        LaunchedEffect(layer.id, layer.startTimeMs, layer.durationMs, layer.mediaStartOffsetMs) {
            // Duration is floored at 1 ms, so a zero-length layer still gets a non-empty range.
            NativeEngine.setTrackRange(
                layer.id, layer.startTimeMs,
                maxOf(layer.durationMs, 1L), layer.mediaStartOffsetMs
            )
        }
    }

    // Outgoing and incoming transitions
    flattenedLayers.forEach { layer ->
        LaunchedEffect(layer.id, layer.transitionId, layer.transitionDurationMs, layer.transitionAlignment, layer.transitionType, layer.isOutgoing) {
            // Only layers flagged isOutgoing send their outgoing transition. All other layers send
            // an empty ID, zero duration and type 0, which replaces any transition sent earlier. A
            // real type is shifted up by one, so type 0 is only ever sent for none.
            val hasTransition = !layer.transitionId.isNullOrEmpty()
            NativeEngine.setLayerTransitionParams(
                layerId = layer.id,
                transitionId = if (hasTransition && layer.isOutgoing) layer.transitionId ?: "" else "",
                durationMs = if (hasTransition && layer.isOutgoing) layer.transitionDurationMs else 0L,
                alignment = if (hasTransition && layer.isOutgoing) layer.transitionAlignment else 0,
                transitionType = if (hasTransition && layer.isOutgoing) (layer.transitionType + 1) else 0,
                isOutgoing = true
            )
        }

        LaunchedEffect(layer.id, layer.incomingTransitionId, layer.incomingTransitionDurationMs, layer.incomingTransitionAlignment, layer.incomingTransitionType) {
            // Incoming transitions are sent regardless of isOutgoing, using the same
            // empty-or-shifted-by-one encoding as the outgoing call.
            val hasIncoming = !layer.incomingTransitionId.isNullOrEmpty()
            NativeEngine.setLayerIncomingTransitionParams(
                layerId = layer.id,
                transitionId = if (hasIncoming) layer.incomingTransitionId ?: "" else "",
                durationMs = if (hasIncoming) layer.incomingTransitionDurationMs else 0L,
                alignment = if (hasIncoming) layer.incomingTransitionAlignment else 0,
                transitionType = if (hasIncoming) (layer.incomingTransitionType + 1) else 0
            )
        }
    }

    // Caches for seeking optimization
    val lastSeekTimeMs = remember { mutableLongStateOf(0L) }
    // Wall-clock time of the last pass through the seek loop, used to throttle seeks while paused.
    val lastSeekTimestamp = remember { mutableLongStateOf(0L) }

    // Effect 4: Seek (throttled)
    LaunchedEffect(currentTimeMs, isPlaying) {
        // The delta is measured from the last handled playhead time, which can differ from the
        // previous frame's time.
        val timeDelta = Math.abs(currentTimeMs - lastSeekTimeMs.longValue)
        val now = System.currentTimeMillis()
        
        // Small steps during playback need no explicit seek
        if (timeDelta <= 0 || (isPlaying && timeDelta <= 250)) {
            // Small steps during playback and repeated times only update the stored time, so the
            // next delta counts from here. For example, playing from 1000 to 1033 gives delta 33
            // and no seek, while a jump to 5000 during playback seeks.
            lastSeekTimeMs.longValue = currentTimeMs
            return@LaunchedEffect
        }

        // While paused, a small step arriving within 33 ms of the last seek waits 33 ms first. A
        // newer playhead value cancels this effect during the delay, so only the last time of a
        // rapid scrub reaches the seek loop.
        if (!isPlaying && now - lastSeekTimestamp.longValue < 33 && timeDelta <= 250) {
            // Rapid seeks while paused: throttle to ~30fps
            delay(33)
        }

        // Each layer is seeked only when the playhead falls inside its span, widened by the
        // transitions that overlap it.
        flattenedLayers.forEach { layer ->
                var effectiveStart = layer.startTimeMs
                // An outgoing transition extends the end: alignment 1 adds the full duration, 2
                // adds nothing, anything else adds half. For example, start 0, duration 4000 and a
                // 1000 ms transition at default alignment give an end of 4500.
                var effectiveEnd = layer.startTimeMs + layer.durationMs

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

                // The previous clip is the first layer on the same track that ends within 15 ms of
                // this layer's start. Its outgoing transition pulls this layer's start earlier:
                // alignment 1 by nothing, 2 by the full duration, anything else by half. For
                // example, a start of 4000 with a 1000 ms default-aligned transition becomes 3500.
                val prevClip = flattenedLayers.firstOrNull { prev ->
                    prev.trackIndex == layer.trackIndex &&
                    Math.abs((prev.startTimeMs + prev.durationMs) - layer.startTimeMs) <= 15
                }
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

                // The range is inclusive at both ends, so a playhead exactly on a boundary seeks
                // this layer.
                if (currentTimeMs in effectiveStart..effectiveEnd) {
                    NativeEngine.seek(layer.id, currentTimeMs)
                }
            }
        
        // Both values are stored after the loop, so the throttle check and the next delta see this
        // seek.
        lastSeekTimestamp.longValue = System.currentTimeMillis()
        lastSeekTimeMs.longValue = currentTimeMs
    }

    // Effect 5: Speed keyframes
    flattenedLayers.forEach { layer ->
        key(layer.id) {
            // Speed is interpolated on every recomposition, but the engine call runs only when the
            // value changes.
            val interpolatedSpeed = interpolateValue(currentTimeMs, layer.keyframes["speed"] ?: emptyList(), layer.speed)
            LaunchedEffect(interpolatedSpeed) {
                NativeEngine.setPlaybackSpeed(layer.id, interpolatedSpeed)
            }
        }
    }

    // Effect 5b: Audio enabled toggle
    flattenedLayers.forEach { layer ->
        LaunchedEffect(layer.id, layer.isAudioEnabled) {
            // The layer's audio on/off flag is sent whenever it changes.
            NativeEngine.setAudioEnabled(layer.id, layer.isAudioEnabled)
        }
    }

    // Effect 5c: Audio params — includes fadeInMs/fadeOutMs
    flattenedLayers.forEach { layer ->
        key(layer.id) {
            // Volume, pan and both fades are interpolated at the playhead on every recomposition.
            // SideEffect sends them after each successful composition, so the audio follows the
            // timeline.
            val interpolatedVolume = interpolateValue(currentTimeMs, layer.keyframes["volume"] ?: emptyList(), layer.volume)
            val interpolatedPan = interpolateValue(currentTimeMs, layer.keyframes["pan"] ?: emptyList(), layer.pan)
            val interpolatedFadeIn = interpolateValue(currentTimeMs, layer.keyframes["fadeInMs"] ?: emptyList(), layer.fadeInMs.toFloat())
            val interpolatedFadeOut = interpolateValue(currentTimeMs, layer.keyframes["fadeOutMs"] ?: emptyList(), layer.fadeOutMs.toFloat())
            // A disabled layer is sent volume 0 instead of its interpolated volume.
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
        // The camera position is sent after every successful recomposition, with no check for
        // change.
        NativeEngine.nativeSetSceneCameraPosition(cameraX, cameraY, cameraZ)
    }

    // Push per-layer transforms with the scene offset and scale
    flattenedLayers.forEach { layer ->
        key(layer.id) {
            val isSelected = layer.id == selectedLayerId
            SideEffect {
                // The flattened list serves as the parent lookup table. Composition children
                // arrive already unparented, while top-level parent links are resolved inside
                // syncLayerTransform.
                syncLayerTransform(
                    layer, layerDisabledEffects, interpolateValue, currentTimeMs,
                    layerEffectParams, flattenedLayers, sceneOffsetX, sceneOffsetY, sceneScale
                )
            }
        }
    }

    // The engine calls in this block run directly during composition each time it composes. Keying
    // the block on time as well as ID gives it a fresh group for every playhead value.
    flattenedLayers.forEach { layer ->
        key(layer.id, currentTimeMs) {
            // Posterize Time quantises the time used to resolve effects. For example, frame rate
            // 12 gives an interval of 83 ms, and time 1000 becomes 996. The frame rate is clamped
            // to 1 through 60.
            var effectTimeMs = currentTimeMs
            val posterizeIdx = layer.effects.indexOfFirst { it.equals("Posterize Time", ignoreCase = true) }
            // Disabled flags are keyed "<layerId>_<effectIndex>". The frame rate comes from
            // keyframes named effect_<idx>_frame_rate when present, else the static parameter,
            // else 12.
            if (posterizeIdx != -1 && !layerDisabledEffects.getOrDefault("${layer.id}_$posterizeIdx", false)) {
                val effectKey = "effect_" + posterizeIdx + "_frame_rate"
                val animatedKfs = layer.keyframes[effectKey]
                val frameRate = if (animatedKfs != null && animatedKfs.isNotEmpty()) {
                    interpolateValue(currentTimeMs, animatedKfs, 12f)
                } else {
                    layerEffectParams["${layer.id}_$effectKey"] ?: 12f
                }
                val interval = (1000f / frameRate.coerceIn(1f, 60f)).toLong().coerceAtLeast(1L)
                effectTimeMs = (currentTimeMs / interval) * interval
            }
            // Only effect resolution uses the quantised time. The filter and adjustment values
            // below are interpolated at the unquantised playhead.
            val resolved = EffectExportResolver.resolveAll(layer.id, layer.effects, layer.keyframes, effectTimeMs, layerEffectParams, layerDisabledEffects)
            
            // The first resolved effect of each type code wins. Chromatic aberration matches codes
            // 6 or 13 and VHS matches 7 or 8.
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

            // The base effect is the last non-transform effect, else the transform, else a default
            // ResolvedEffect.
            val mainEffect = resolved.lastOrNull { it.effectType != 29 } ?: transformEffect ?: EffectExportResolver.ResolvedEffect()

            // Pass chain: every effect except transform (29) and none (0)
            val passChainEffects = resolved.filter { it.effectType != 29 && it.effectType != 0 }
            // These parallel arrays share the order of passChainEffects, so index i in each array
            // describes the same pass.
            val types = passChainEffects.map { it.effectType }.toIntArray()
            val radii = passChainEffects.map { it.blurRadius }.toFloatArray()
            val dirXs = passChainEffects.map { it.blurDirX }.toFloatArray()
            val dirYs = passChainEffects.map { it.blurDirY }.toFloatArray()

            // The filter type is stored as a float parameter and truncated to an integer here.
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
                // Tile values come from the transform effect's generic fields. The third field is
                // truncated to an integer, and the last two are shifted down by 100, so a stored
                // 150 arrives as 50. Without a transform effect, fixed defaults are sent instead.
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
                // Every setter in this section runs whether or not its effect exists. A missing
                // effect sends zero strength, so an effect removed from the layer stops showing in
                // the engine. Gaussian blur keeps direction (1, 1), and box blur's integer
                // argument is never below 1.
                NativeEngine.setGaussianBlurParams(layer.id, fastBlur.blurRadius, fastBlur.blurDirX, fastBlur.blurDirY)
            } else NativeEngine.setGaussianBlurParams(layer.id, 0f, 1f, 1f)

            if (lensBlur != null) {
                NativeEngine.setLensBlurParams(layer.id, lensBlur.blurRadius)
            } else NativeEngine.setLensBlurParams(layer.id, 0f)

            if (boxBlur != null) {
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

            // A preview refresh is requested only while paused; during playback this block
            // requests none.
            if (!isPlaying) {
                NativeEngine.refreshPreview(currentTimeMs)
            }
        }
    }

    // Effect 8: Quality and Play State
    LaunchedEffect(previewQuality) {
        // Preview quality is sent whenever it changes, and again by the surface listener when a
        // surface becomes available.
        NativeEngine.setPreviewQuality(previewQuality)
    }

    LaunchedEffect(isPlaying) {
        // Play and pause follow isPlaying each time it changes.
        if (isPlaying) {
            NativeEngine.play()
        } else {
            NativeEngine.pause()
        }
    }

    // Pause when entering; clean up on dispose
    DisposableEffect(Unit) {
        // Pauses once on entering composition. The returned result pauses again on dispose,
        // removes the registered layers, closes held descriptors and detaches the surface.
        NativeEngine.pause()
        NativeCompositorDisposeEffect(lastSyncedLayers, layerPfdCache)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // The resume observer refreshes at the time captured when this effect started. The effect
        // is keyed only on the lifecycle owner, so later playhead values do not replace that time.
        observeResumeAndDispose(lifecycleOwner, currentTimeMs)
    }

    // AndroidView runs the factory only when it creates the view, so the listener keeps the
    // quality and time values of that moment. Update resizes the surface buffer to the composition
    // size.
    AndroidView(
        modifier = modifier,
        factory = remember(previewQuality, currentTimeMs) { { ctx: Context ->
            TextureView(ctx).apply {
                isOpaque = false
                surfaceTextureListener = CompositorSurfaceListener(previewQuality, currentTimeMs)
            }
        } },
        update = remember(compositionWidth, compositionHeight) { { surfaceView: TextureView ->
            val bufW = compositionWidth.coerceAtLeast(128)
            // Each side of the buffer is at least 128 px. surfaceTexture is null until the surface
            // is available, so the call is skipped until then.
            val bufH = compositionHeight.coerceAtLeast(128)
            surfaceView.surfaceTexture?.setDefaultBufferSize(bufW, bufH)
        } }
    )
}

/**
 * A property's value at [time]: its keyframes when it has any, else the static value stored as
 * "<layerId>_<name>" in [params], else [default].
 */
private fun getInterpParam(
    layer: TimelineLayer,
    interpolate: (Long, List<Keyframe>, Float) -> Float,
    time: Long,
    params: Map<String, Float>,
    name: String,
    default: Float
): Float {
    // For example, for layer "v1" with no "exposure" keyframes and params["v1_exposure"] = 0.4,
    // the result is 0.4. If that entry is missing, the result is the default.
    val kfs = layer.keyframes[name]
    return if (!kfs.isNullOrEmpty()) interpolate(time, kfs, default) else params["${layer.id}_$name"] ?: default
}

/**
 * Pushes the layer's transform at [time], as the export bakes it: position, scale and rotation
 * carried through its parent layers, plus the offsets of its enabled S_Shake effects, then moved
 * and scaled by the scene offset and scale. A hidden layer is sent with opacity 0.
 */
private fun syncLayerTransform(
    layer: TimelineLayer,
    disabled: Map<String, Boolean>,
    interpolate: (Long, List<Keyframe>, Float) -> Float,
    time: Long,
    params: Map<String, Float>,
    layers: List<TimelineLayer>,
    offsetX: Float,
    offsetY: Float,
    scale: Float
) {
    // Interpolates one property of the given layer at the playhead. A missing keyframe list
    // becomes an empty one.
    fun prop(l: TimelineLayer, name: String, value: Float) = interpolate(time, l.keyframes[name] ?: emptyList(), value)
    // Position, scale (percent) and rotation in composition space; a layer naming itself as parent
    // is unparented.
    fun resolve(l: TimelineLayer): List<Float> {
        // Order is x, y, scale in percent, rotation in degrees.
        val local = listOf(prop(l, "posX", l.posX), prop(l, "posY", l.posY), prop(l, "scale", l.scale), prop(l, "rotationAngle", l.rotationAngle))
        // Resolution recurses up the parent chain through the supplied list. A missing parent ID
        // leaves the layer in its local values.
        val parent = l.parentLayerId?.takeIf { it != l.id }?.let { id -> layers.find { it.id == id } } ?: return local
        val (px, py, ps, pr) = resolve(parent)
        val rad = Math.toRadians(pr.toDouble())
        // The child position is scaled by the parent's scale percent, rotated by the parent's
        // rotation and added to the parent position. For example, a parent at (100, 0) with scale
        // 200 and rotation 90 and a child at (10, 0) give (100, 20). Scale multiplies the same
        // way, and rotations add.
        val lx = local[0] * ps / 100f
        val ly = local[1] * ps / 100f
        return listOf(
            px + (lx * cos(rad) - ly * sin(rad)).toFloat(), py + (lx * sin(rad) + ly * cos(rad)).toFloat(),
            local[2] * ps / 100f, pr + local[3]
        )
    }
    val (x, y, s, r) = resolve(layer)
    var shakeX = 0f; var shakeY = 0f; var shakeS = 0f; var shakeR = 0f
    // Only effects whose lowercase name starts with "s_shake" or contains "sapphire" take part,
    // and disabled ones are skipped. Parameters are read as effect_<idx>_<param> with the defaults
    // given. Offsets from several such effects add up.
    layer.effects.forEachIndexed { idx, effName ->
        val name = effName.lowercase()
        if (disabled.getOrDefault("${layer.id}_$idx", false) || !(name.startsWith("s_shake") || name.contains("sapphire"))) return@forEachIndexed
        fun p(param: String, default: Float) = getInterpParam(layer, interpolate, time, params, "effect_${idx}_$param", default)
        val shake = SShakeGenerator.compute(
            time, p("amplitude", 1.0f), p("frequency", 8.0f), p("phase", 0.0f), p("seed", 1.0f),
            p("x_rand_amp", 25.0f), p("y_rand_amp", 20.0f), p("z_rand_amp", 8.0f), p("tilt_rand_amp", 0.1f * 40.0f),
            p("rgb_split", 0.0f), p("motion_blur", 0.0f), p("wrap_mode", 0.0f)
        )
        shakeX += shake.offsetX; shakeY += shake.offsetY; shakeS += shake.offsetScale; shakeR += shake.offsetRot
    }
    // Position is (base + shake) × scene scale + scene offset; for example, x 100, shake 5, scene
    // scale 0.5 and offset 20 give 72.5. Shake scale is a percent, so scale 100 with shakeS 10 and
    // scene scale 0.5 gives 55.
    NativeEngine.setLayerTransformParams(
        layer.id,
        offsetX + (x + shakeX) * scale, offsetY + (y + shakeY) * scale,
        s * (1f + shakeS * 0.01f) * scale, r + shakeR,
        if (layer.isVisible) prop(layer, "opacityVal", layer.opacityVal) else 0f,
        prop(layer, "anchorX", layer.anchorX), prop(layer, "anchorY", layer.anchorY)
    )
    // This call is given no view rotation or orbit zoom, so those go out neutral.
    NativeEngine.setLayer3DTransformParams(
        layer.id,
        prop(layer, "rotationX", layer.rotationX), prop(layer, "rotationY", layer.rotationY),
        prop(layer, "rotationZ", layer.rotationZ), prop(layer, "depthVal", layer.depthVal),
        0f, 0f, 1f, layer.is3DLayer
    )
}

/**
 * Registers a resume observer on the owner and returns a result whose dispose removes that same
 * observer.
 */
private fun DisposableEffectScope.observeResumeAndDispose(owner: LifecycleOwner, timeMs: Long): DisposableEffectResult =
    LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            NativeEngine.refreshPreview(timeMs)
        }
    }.let {
        owner.lifecycle.addObserver(it)
        onDisposeObserver(owner, it)
    }

private fun DisposableEffectScope.onDisposeObserver(
    owner: LifecycleOwner,
    observer: LifecycleEventObserver,
): DisposableEffectResult = LifecycleObserverDisposeEffect(owner, observer)

/**
 * Recursively replaces each composition layer by its children, mapped into the composition's time
 * and space. Other layers pass through in their original order. Children that do not overlap the
 * composition's span are dropped.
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
            val pLayerRadians = Math.toRadians(pLayerRotation.toDouble())
            val pLayerOpacity = interpolateValue(currentTimeMs, layer.keyframes["opacityVal"] ?: emptyList(), layer.opacityVal)
            // The parent speed is floored at 0.01 because the child start and duration are divided
            // by it below.
            val pLayerSpeed = interpolateValue(currentTimeMs, layer.keyframes["speed"] ?: emptyList(), layer.speed).coerceAtLeast(0.01f)
            val pLayerVolume = interpolateValue(currentTimeMs, layer.keyframes["volume"] ?: emptyList(), layer.volume)
            val pLayerPan = interpolateValue(currentTimeMs, layer.keyframes["pan"] ?: emptyList(), layer.pan)
            
            // Playhead relative to the composition's start. Children interpolate their keyframes
            // at this value times the parent speed.
            val cLocalTime = currentTimeMs - layer.startTimeMs
            val cFlatStartTime = layer.startTimeMs
            val cFlatEndTime = layer.startTimeMs + layer.durationMs
            
            // Map nested layers into a temporary flatlist in parent time
            val flatChildren = layer.nestedLayers.map { child ->
                val childCurrentTime = (cLocalTime * pLayerSpeed).toLong()
                // The child's keyframe time is the parent-local time scaled by the parent's speed.
                // For example, with the parent starting at 1000, the playhead at 3000 and speed 2,
                // the result is 2000 * 2 = 4000.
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
                val scaledChildDuration = (child.durationMs / pLayerSpeed).toLong()
                val scaledChildFlatEnd = scaledChildFlatStart + scaledChildDuration
                
                // Apply parent transform to child
                val (finalCLayerX, finalCLayerY, finalCLayerScale, finalCLayerRotation) = if (child.parentLayerId != null) {
                    val parentLayer = layer.nestedLayers.find { it.id == child.parentLayerId }
                    if (parentLayer != null) {
                        val pX = interpolateValue(childCurrentTime, parentLayer.keyframes["posX"] ?: emptyList(), parentLayer.posX)
                        val pY = interpolateValue(childCurrentTime, parentLayer.keyframes["posY"] ?: emptyList(), parentLayer.posY)
                        val pScale = interpolateValue(childCurrentTime, parentLayer.keyframes["scale"] ?: emptyList(), parentLayer.scale) / 100f
                        val pRotation = interpolateValue(childCurrentTime, parentLayer.keyframes["rotationAngle"] ?: emptyList(), parentLayer.rotationAngle)
                        
                        val rad = Math.toRadians(pRotation.toDouble())
                        val cosR = cos(rad)
                        val sinR = sin(rad)
                        
                        val scaledRX = (cLayerX * pScale).toDouble()
                        val scaledRY = (cLayerY * pScale).toDouble()
                        
                        val rotatedX = (scaledRX * cosR - scaledRY * sinR).toFloat()
                        val rotatedY = (scaledRX * sinR + scaledRY * cosR).toFloat()
                        
                        listOf(pX + rotatedX, pY + rotatedY, cLayerScale * pScale, pRotation + cLayerRotation)
                    } else listOf(cLayerX, cLayerY, cLayerScale, cLayerRotation)
                } else listOf(cLayerX, cLayerY, cLayerScale, cLayerRotation)

                // Intersection check with parent layer bounds
                if (scaledChildFlatStart < cFlatEndTime && scaledChildFlatEnd > cFlatStartTime) {
                    val viewStart = maxOf(scaledChildFlatStart, cFlatStartTime)
                    val viewEnd = minOf(scaledChildFlatEnd, cFlatEndTime)
                    val viewDuration = (viewEnd - viewStart).coerceAtLeast(1L)

                    // The composition transform is applied on top of the child's, and opacity is
                    // scaled by the parent's percent. Speeds and volumes multiply, pan adds and is
                    // clamped to -1 through 1. Visibility and audio are ANDed with the parent's
                    // flags. Keyframes are emptied, so later interpolation sees only these
                    // computed values.
                    child.copy(
                        startTimeMs = viewStart,
                        // Compute raw media offset by adding how much time passed within the clip before viewStart
                        mediaStartOffsetMs = child.mediaStartOffsetMs + ((viewStart - scaledChildFlatStart) * cLayerSpeed * pLayerSpeed).toLong(),
                        durationMs = viewDuration,
                        isVisible = child.isVisible && layer.isVisible,
                        isAudioEnabled = child.isAudioEnabled && layer.isAudioEnabled,
                        posX = pLayerX + ((finalCLayerX * cos(pLayerRadians) - finalCLayerY * sin(pLayerRadians)) * pLayerScale / 100f).toFloat(),
                        posY = pLayerY + ((finalCLayerX * sin(pLayerRadians) + finalCLayerY * cos(pLayerRadians)) * pLayerScale / 100f).toFloat(),
                        scale = finalCLayerScale * (pLayerScale / 100f),
                        rotationAngle = finalCLayerRotation + pLayerRotation,
                        opacityVal = cLayerOpacity * (pLayerOpacity / 100f),
                        speed = cLayerSpeed * pLayerSpeed,
                        keyframes = emptyMap(),
                        // The parent's transform is applied above, so it is not applied again.
                        parentLayerId = null,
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

/**
 * Removes the stored observer from its owner when the enclosing effect is disposed.
 */
private class LifecycleObserverDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/**
 * Teardown order: pause first, then remove the registered layers, close every held descriptor and
 * finally detach the output surface.
 */
private class NativeCompositorDisposeEffect(
    private val registeredIds: MutableState<Set<String>>,
    private val openPfds: MutableMap<String, ParcelFileDescriptor>,
) : DisposableEffectResult {
    override fun dispose() {
        NativeEngine.pause()
        // Removes only the IDs recorded by the last layer diff.
        registeredIds.value.forEach { id -> NativeEngine.removeLayer(id) }
        // Close all held ParcelFileDescriptors
        openPfds.values.forEach { it.close() }
        openPfds.clear()
        // Detach the output surface from the native engine
        NativeEngine.setOutputSurface(null)
    }
}

/**
 * Binds the engine's output to a TextureView's surface. Quality and time are fixed when the
 * listener is constructed.
 */
internal class CompositorSurfaceListener(
    private val previewQuality: Float,
    private val currentTimeMs: Long
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        // Each side is at least 128 px. The buffer size is set before the texture is wrapped in a
        // Surface, then output, viewport and quality are sent and a frame is requested.
        val w = width.coerceAtLeast(128); val h = height.coerceAtLeast(128)
        st.setDefaultBufferSize(w, h); val surface = Surface(st)
        NativeEngine.setOutputSurface(surface); NativeEngine.setViewportSize(w, h)
        NativeEngine.setPreviewQuality(previewQuality)
        NativeEngine.refreshPreview(currentTimeMs); Log.i("After Motion", "Compositor: TextureView surface available (${w}x${h}).")
    }
    /**
     * A resize resets the buffer and viewport with the same 128 px floor and redraws at the
     * captured time.
     */
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {
        val w = width.coerceAtLeast(128); val h = height.coerceAtLeast(128)
        st.setDefaultBufferSize(w, h); NativeEngine.setViewportSize(w, h); NativeEngine.refreshPreview(currentTimeMs)
    }
    /**
     * Pauses and detaches before the surface goes away. Returning true tells the TextureView to
     * release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        NativeEngine.pause(); NativeEngine.setOutputSurface(null)
        Log.i("After Motion", "Compositor: TextureView surface destroyed."); return true
    }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}

private suspend fun renderTextLayer(
    compositionWidth: Int,
    compositionHeight: Int,
    context: Context,
    layer: TimelineLayer,
    currentTimeMs: Long,
    bakedUris: SnapshotStateMap<String, String>
) {
    // Any exception, including one from the bake, is logged and leaves the layer's earlier path in
    // the map.
    try {
        // Floors both dimensions at 1 px before they reach bitmap creation.
        val W = compositionWidth.coerceAtLeast(1)
        val H = compositionHeight.coerceAtLeast(1)
        // One bake at a time, and none for a change already superseded: each bake deletes the layer's
        // earlier files, so bakes ending out of order left the engine a deleted file.
        val bake = currentCoroutineContext()
        synchronized(bakedUris) {
            if (bake.isActive) bakedUris[layer.id] = bakeStaticLayerToPng(context, layer, W, H, currentTimeMs)
        }
    } catch (e: Exception) {
        Log.e("After Motion", "Failed to bake static layer ${layer.id}", e)
    }
}

/**
 * Decodes the image and re-encodes it as a PNG in a per-layer cache file whose fixed name means
 * each run overwrites the last. When decoding fails for a file URI, the raw bytes are copied
 * instead. The absolute path is stored only if the destination exists and is non-empty.
 */
private suspend fun prepareImageLayer(
    layer: TimelineLayer,
    context: Context,
    bakedUris: SnapshotStateMap<String, String>
) {
    try {
        // The caller runs this only for layers with a URI. The URI is URL-decoded before parsing.
        val raw = URLDecoder.decode(layer.uri!!, "UTF-8")
        val uri = Uri.parse(raw)
        val dest = File(context.cacheDir, "img_layer_${layer.id}.png")
        
        // File URIs are decoded from their path, and anything else through the content resolver. A
        // null stream leaves the bitmap null.
        val bitmap = if (uri.scheme == "file" && uri.path != null) {
            BitmapFactory.decodeFile(uri.path)
        } else {
            context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it)
            }
        }

        if (bitmap != null) {
            FileOutputStream(dest).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            bitmap.recycle()
        } else if (uri.scheme == "file" && uri.path != null) {
            // Secondary fallback
            val src = File(uri.path!!)
            if (src.exists()) FileInputStream(src).use { i -> FileOutputStream(dest).use { i.copyTo(it) } }
        }

        if (dest.exists() && dest.length() > 0) {
            bakedUris[layer.id] = dest.absolutePath
        }
    } catch (e: Exception) {
        Log.e("After Motion", "Failed to copy image layer ${layer.id}", e)
    }
}

/**
 * Opens the layer's source read-only and hands the engine a raw descriptor number. detachFd moves
 * ownership of the descriptor out of the ParcelFileDescriptor object, so closing that object later
 * does not close the engine's descriptor.
 */
private suspend fun probeLayerSource(
    layer: TimelineLayer,
    context: Context
) {
    try {
        val raw = URLDecoder.decode(layer.uri, "UTF-8")
        val uri = Uri.parse(raw)
        
        // File URIs are opened directly, everything else through the content resolver.
        val pfd = if (uri.scheme == "file" && uri.path != null) {
            ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
        } else {
            context.contentResolver.openFileDescriptor(uri, "r")
        }

        pfd?.let { p ->
            val fd = p.detachFd()
            Log.d("After Motion", "setVideoPath layer=${layer.id} fd=$fd")
            NativeEngine.setVideoPath(layer.id, fd)
        } ?: Log.e("After Motion", "Could not open PFD for video layer ${layer.id} uri=${layer.uri}")
    } catch (e: Exception) {
        Log.e("After Motion", "Failed to open video FD for ${layer.id}", e)
    }
}

private suspend fun applyProxySource(
    layer: TimelineLayer,
    context: Context
) {
    // The proxy URI falls back to the main URI. An inactive proxy or missing URI sends -1 instead
    // of a descriptor.
    val targetUri = layer.proxyUri ?: layer.uri
    if (!layer.isProxyActive || targetUri.isNullOrEmpty()) {
        NativeEngine.setProxyVideoPath(layer.id, -1)
        return
    }
    try {
        val raw = URLDecoder.decode(targetUri, "UTF-8")
        val uri = Uri.parse(raw)
        val pfd = if (uri.scheme == "file" && uri.path != null) {
            ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
        } else {
            context.contentResolver.openFileDescriptor(uri, "r")
        }
        // The detached descriptor goes to the engine. When no descriptor opens, nothing is sent.
        pfd?.let { p ->
            NativeEngine.setProxyVideoPath(layer.id, p.detachFd())
        }
    } catch (e: Exception) {
        Log.e("After Motion", "Failed to open proxy FD for ${layer.id}", e)
    }
}

/**
 * Opens the media and keeps the ParcelFileDescriptor in the shared cache. The engine gets pfd.fd
 * without detaching, so the descriptor stays open until the cache closes it when the layer is
 * removed or the view is disposed.
 */
private suspend fun openLayerAsset(
    layer: TimelineLayer,
    context: Context,
    openPfds: MutableMap<String, ParcelFileDescriptor>
) {
    try {
        val decoded = URLDecoder.decode(layer.uri, "UTF-8")
        val uri = Uri.parse(decoded)
        var pfd: ParcelFileDescriptor? = null

        if (uri.scheme == "file") {
            pfd = ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
        } else {
            pfd = context.contentResolver.openFileDescriptor(uri, "r")
        }

        if (pfd != null) {
            // Close any descriptor this one replaces for the layer, so opening the same layer
            // twice does not leak the old one.
            openPfds.put(layer.id, pfd)?.close()

            NativeEngine.setVideoPath(layer.id, pfd.fd)
        }
    } catch (e: Exception) {
        Log.e("After Motion", "Failed asset open for ${layer.uri}", e)
    }
}

private suspend fun applyFallbackImage(layer: TimelineLayer) {
    try {
        val decoded = URLDecoder.decode(layer.uri, "UTF-8")
        val uri = Uri.parse(decoded)
        if (uri.scheme == "file" && uri.path != null) {
            val file = File(uri.path!!)
            if (file.exists()) {
                NativeEngine.setStaticPath(layer.id, file.absolutePath)
            }
        }
    } catch (e: Exception) {
        Log.e("After Motion", "Failed fallback image set for ${layer.id}", e)
    }
}

// Bakes one timeline layer into a cached PNG and removes the older baked files for that layer.
private fun bakeStaticLayerToPng(
    context: Context,
    layer: TimelineLayer,
    width: Int,
    height: Int,
    currentTimeMs: Long
): String {
    // Bakes into an offscreen bitmap and writes it as a PNG.
    val targetWidth = width
    val targetHeight = height
    
    // Scale wide layers down to at most 800 px to limit memory use
    val scale = if (targetWidth > 800) 800f / targetWidth else 1f
    // Wide compositions are scaled to 800 px wide. For example, 1920x1080 gives a scale of about
    // 0.4167 and an 800x450 bitmap. Text size, paddings, radii, shadow and stroke are multiplied
    // by the same scale.
    val btmpWidth = (targetWidth * scale).toInt().coerceAtLeast(1)
    val btmpHeight = (targetHeight * scale).toInt().coerceAtLeast(1)

    // On OutOfMemoryError the bitmap is retried at half size. Layout below reads the bitmap's real
    // dimensions back.
    val bitmap = try {
        Bitmap.createBitmap(btmpWidth, btmpHeight, Bitmap.Config.ARGB_8888)
    } catch (e: OutOfMemoryError) {
        Bitmap.createBitmap((btmpWidth / 2).coerceAtLeast(1), (btmpHeight / 2).coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    }
    val finalBtmpWidth = bitmap.width
    val finalBtmpHeight = bitmap.height
    val canvas = Canvas(bitmap)
    
    // IDs starting with "text" or "caption" draw text, and IDs starting with "shape" draw a shape.
    // Any other non-adjustment layer without a URI is filled with its colour, and the rest stay
    // transparent.
    if (layer.id.startsWith("text") || layer.id.startsWith("caption")) {
        val finalSize = layer.textSize * scale
        
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = layer.textColor.toArgb()
            this.textSize = finalSize
            
            // Map the font family name to a system font family
            val baseFamily = when (layer.textFontFamily) {
                "SansSerif", "Noto Sans" -> "sans-serif"
                "Serif", "Noto Serif" -> "serif"
                "Monospace" -> "monospace"
                "Cursive" -> "cursive"
                "Samsung Regular" -> "sec-roboto-regular"
                "Samsung Light" -> "sec-roboto-light"
                "Samsung Condensed" -> "sec-roboto-condensed"
                "Roboto Light" -> "sans-serif-light"
                "Roboto Black" -> "sans-serif-black"
                "Roboto Thin" -> "sans-serif-thin"
                "Roboto Condensed" -> "sans-serif-condensed"
                "Roboto Condensed Light" -> "sans-serif-condensed-light"
                "Roboto Medium" -> "sans-serif-medium"
                "Roboto Condensed Medium" -> "sans-serif-condensed-medium"
                "Serif Monospace" -> "serif-monospace"
                "Casual" -> "casual"
                "Smallcaps" -> "sans-serif-smallcaps"
                else -> "sans-serif"
            }
            
            val style = when (layer.textFontStyle) {
                "Bold" -> android.graphics.Typeface.BOLD
                "Italic" -> android.graphics.Typeface.ITALIC
                "BoldItalic" -> android.graphics.Typeface.BOLD_ITALIC
                else -> android.graphics.Typeface.NORMAL
            }
            // Unknown family names fall back to sans-serif, and unknown style names to NORMAL.
            val baseTypeface = Typeface.create(baseFamily, style)
            this.typeface = Typeface.create(baseTypeface, style)
            
            isAntiAlias = true
            isFilterBitmap = true
            isSubpixelText = true
            isLinearText = true
            
            // Replicate advanced font styling
            letterSpacing = layer.textLetterSpacing
            if (layer.textHasShadow) {
                setShadowLayer(layer.textShadowRadius * scale, layer.textShadowDx * scale, layer.textShadowDy * scale, layer.textShadowColor.toArgb())
            }
            isUnderlineText = layer.textUnderline
            isStrikeThruText = layer.textStrikethrough
        }

        // Capitalize splits on single spaces, so runs of spaces are kept, and only the first
        // character of each piece is title-cased.
        val baseText = when (layer.textTransform) {
            "Uppercase" -> layer.textVal.uppercase()
            "Lowercase" -> layer.textVal.lowercase()
            "Capitalize" -> layer.textVal.split(" ").joinToString(" ") { word -> 
                word.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() } 
            }
            else -> layer.textVal
        }

        // --- CAPTION HIGHLIGHTING ---
        val textToDraw = if (layer.isCaptionLayer && layer.captionHighlightType != "None" && baseText.isNotEmpty()) {
            // Highlighting works on spans over baseText, so the drawn characters stay the same and
            // only their styling changes.
            val spannable = SpannableString(baseText)
            val wordsRegex = Regex("\\s+")
            val tokens = baseText.split(wordsRegex)
            
            var currentIdx = 0
            val wordRanges = mutableListOf<Triple<String, Int, Int>>()
            for (token in tokens) {
                if (token.isEmpty()) continue
                // Each search starts at the end of the previous match, so repeated words get
                // distinct ranges. For example, "go go" gives (0, 2) and (3, 5).
                val start = baseText.indexOf(token, currentIdx)
                if (start != -1) {
                    val end = start + token.length
                    wordRanges.add(Triple(token, start, end))
                    currentIdx = end
                }
            }
            
            if (wordRanges.isNotEmpty()) {
                // Time relative to the clip start, compared against each timed word's start and
                // duration.
                val posInClip = currentTimeMs - layer.startTimeMs
                val wordsJson = layer.captionWordsJson
                val words = parseCaptionWords(wordsJson)
                
                val activeWordIdx = if (words.isNotEmpty()) {
                    // Find the precise word happening at this exact millisecond
                    var idx = words.indexOfFirst { posInClip in it.startMs..(it.startMs + it.durationMs) }
                    
                    // Gap Handling: If we are silently waiting between words, hold the last spoken word
                    if (idx == -1) {
                        // When the playhead falls between words, the last word already started
                        // stays active. Before the clip start it is word 0. For example, words at
                        // 0–400 and 600–900 with the playhead at 500 give index 0.
                        idx = if (posInClip < 0) 0 else words.indexOfLast { posInClip >= it.startMs }
                    }
                    if (idx == -1) idx = 0
                    
                    // Safety check in case word parsing count mismatches the fallback wordRanges count
                    if (words.size != wordRanges.size) {
                        // When timed words and text words differ in count, the index is scaled
                        // proportionally. For example, 10 timed words, 5 text words and idx 7 give
                        // 3.5, truncated to 3.
                        val estimatedIdx = (idx.toFloat() / words.size.coerceAtLeast(1)) * wordRanges.size
                        estimatedIdx.toInt().coerceIn(0, wordRanges.size - 1)
                    } else {
                        idx.coerceIn(0, words.size - 1)
                    }
                } else {
                    // Without timed words the index follows the elapsed fraction of the clip,
                    // clamped to the word range.
                    if (layer.durationMs > 0) {
                        val progress = posInClip.toFloat() / layer.durationMs
                        (progress * wordRanges.size).toInt().coerceIn(0, wordRanges.size - 1)
                    } else {
                        0
                    }
                }
                
                // Four styles are handled; any other highlight type leaves the text unstyled.
                // Reveal dims everything after the active word to 25% alpha of the text colour.
                when (layer.captionHighlightType) {
                    "Color" -> {
                        val (_, start, end) = wordRanges[activeWordIdx]
                        spannable.setSpan(ForegroundColorSpan(layer.captionHighlightTextColor.toArgb()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    "Bounce" -> {
                        val (_, start, end) = wordRanges[activeWordIdx]
                        spannable.setSpan(android.text.style.RelativeSizeSpan(1.25f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannable.setSpan(ForegroundColorSpan(layer.captionHighlightTextColor.toArgb()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    "Highlight" -> {
                        val (_, start, end) = wordRanges[activeWordIdx]
                        // Corner radius and paddings scale with the bitmap, like the other text
                        // measurements.
                        val spanDrawable = RoundedBackgroundSpan(
                            backgroundColor = layer.captionHighlightColor.toArgb(),
                            textColor = layer.captionHighlightTextColor.toArgb(),
                            cornerRadius = 5f * scale,
                            horizontalPadding = 6f * scale,
                            verticalPadding = 3f * scale
                        )
                        spannable.setSpan(spanDrawable, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    "Reveal" -> {
                        // Dim everything AFTER the active word
                        if (activeWordIdx < wordRanges.size - 1) {
                            val startOfDim = wordRanges[activeWordIdx + 1].second
                            spannable.setSpan(ForegroundColorSpan(layer.textColor.copy(alpha = 0.25f).toArgb()), startOfDim, baseText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                }
            }
            spannable
        } else {
            baseText
        }
        // ----------------------------

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            isFilterBitmap = true
            isAntiAlias = true
            color = layer.textBgColor.toArgb()
            style = Paint.Style.FILL
        }

        // Anything other than "Left" or "Right" centres the text.
        val align = when (layer.textAlignment) {
            "Left" -> android.text.Layout.Alignment.ALIGN_NORMAL
            "Right" -> android.text.Layout.Alignment.ALIGN_OPPOSITE
            else -> android.text.Layout.Alignment.ALIGN_CENTER
        }

        // Text wraps at 90% of the bitmap width and is centred by offsetting half the remaining
        // 10%. For example, 800 px gives a 720 px wrap width and a 40 px offset.
        val maxWidth = (finalBtmpWidth * 0.9f).toInt()
        
        // Advanced Layout building via StaticLayout (replicates Android TextView wrapping)
        val staticLayout = StaticLayout.Builder.obtain(textToDraw, 0, textToDraw.length, paint, maxWidth)
            .setAlignment(align)
            .setLineSpacing(0f, layer.textLineHeight)
            .build()

        // Draw generic backgrounds
        if (layer.textBgColor != Color.Transparent) {
            // Paddings and corner radius scale with the bitmap.
            val pH = layer.textBgPaddingH * scale
            val pV = layer.textBgPaddingV * scale
            val rCap = layer.textBgCornerRadius * scale
            
            // Warp draws one rounded box per line, fitted to that line's left and right edges
            // after the horizontal offset.
            if (layer.textBgStyle == "Warp") {
                val xOffset = (finalBtmpWidth - maxWidth) / 2f
                val yOffset = (finalBtmpHeight - staticLayout.height) / 2f
                for (i in 0 until staticLayout.lineCount) {
                    // Replicate dynamically Tight Warp wrapping
                    var lLeft = staticLayout.getLineLeft(i)
                    var lRight = staticLayout.getLineRight(i)
                    lLeft += xOffset
                    lRight += xOffset
                    // Lines with no width get no box.
                    if (lRight - lLeft <= 0f) continue
                    
                    canvas.drawRoundRect(
                        lLeft - pH,
                        yOffset + staticLayout.getLineTop(i) - pV,
                        lRight + pH,
                        yOffset + staticLayout.getLineBottom(i) + pV,
                        rCap, rCap, bgPaint
                    )
                }
            } else {
                // Standard fully boxed solid
                var maxW = 0f
                // Other background styles draw one box as wide as the widest line, centred
                // horizontally whatever the alignment, and as tall as the whole layout.
                for (i in 0 until staticLayout.lineCount) {
                    val w = staticLayout.getLineWidth(i)
                    if (w > maxW) maxW = w
                }
                val centerYOffset = (finalBtmpHeight - staticLayout.height) / 2f
                canvas.drawRoundRect(
                    (finalBtmpWidth - maxW) / 2f - pH,
                    centerYOffset - pV,
                    (finalBtmpWidth + maxW) / 2f + pH,
                    centerYOffset + staticLayout.height + pV,
                    rCap, rCap, bgPaint
                )
            }
        }

        // Draw Text Stroke (Outline) on a mirrored TextPaint
        if (layer.textStrokeWidth > 0f && layer.textStrokeColor != Color.Transparent) {
            // The stroke paint copies the fill paint with its shadow cleared and gets its own
            // layout. It is drawn before the fill, so the fill covers the stroke's inner half.
            val strokePaint = TextPaint(paint).apply {
                isFilterBitmap = true
                isAntiAlias = true
                color = layer.textStrokeColor.toArgb()
                style = Paint.Style.STROKE
                this.strokeWidth = layer.textStrokeWidth * scale
                strokeJoin = Paint.Join.ROUND
                isSubpixelText = true
                isLinearText = true
                clearShadowLayer()
            }
            val strokeLayout = StaticLayout.Builder.obtain(textToDraw, 0, textToDraw.length, strokePaint, maxWidth)
                .setAlignment(align)
                .setLineSpacing(0f, layer.textLineHeight)
                .build()
            canvas.save()
            canvas.translate((finalBtmpWidth - maxWidth) / 2f, (finalBtmpHeight - strokeLayout.height) / 2f)
            strokeLayout.draw(canvas)
            canvas.restore()
        }

        // Draw Final Text Layout Engine Native Wrap!
        canvas.save()
        // The fill text is centred vertically using the layout's height.
        canvas.translate((finalBtmpWidth - maxWidth) / 2f, (finalBtmpHeight - staticLayout.height) / 2f)
        staticLayout.draw(canvas)
        canvas.restore()

    } else if (layer.id.startsWith("shape")) {
        // Only "square" and "circle" in the ID pick those shapes; every other "shape" ID draws a
        // star.
        val shapeType = when {
            layer.id.contains("square") -> "Square"
            layer.id.contains("circle") -> "Circle"
            else -> "Star"
        }
        // The base size is 160 px, scaled with the bitmap.
        val finalSize = 160f * scale
        
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = layer.color.toArgb()
            style = Paint.Style.FILL
        }

        val cx = finalBtmpWidth / 2f
        val cy = finalBtmpHeight / 2f

        when (shapeType) {
            "Circle" -> canvas.drawCircle(cx, cy, finalSize / 2f, bgPaint)
            "Square" -> {
                val boxSize = finalSize
                val halfBox = boxSize / 2f
                canvas.drawRoundRect(RectF(cx - halfBox, cy - halfBox, cx + halfBox, cy + halfBox), 4f * scale, 4f * scale, bgPaint)
            }
            "Star" -> {
                val spikes = 5
                val outerRadius = finalSize / 2f
                val innerRadius = outerRadius * 0.4f
                // Starting at 270° puts the first point at the top. Outer and inner points
                // alternate every π/5, with the inner radius at 40% of the outer. For example,
                // finalSize 160 gives radii 80 and 32.
                val rot = Math.PI / 2 * 3
                val stepSpikes = Math.PI / spikes
                val path = android.graphics.Path()
                var rRot = rot
                path.moveTo(cx, cy - outerRadius)
                for (i in 0 until spikes) {
                    path.lineTo(cx + Math.cos(rRot).toFloat() * outerRadius, cy + Math.sin(rRot).toFloat() * outerRadius)
                    rRot += stepSpikes
                    path.lineTo(cx + Math.cos(rRot).toFloat() * innerRadius, cy + Math.sin(rRot).toFloat() * innerRadius)
                    rRot += stepSpikes
                }
                path.close()
                canvas.drawPath(path, bgPaint)
            }
        }
        
    } else if (!layer.id.startsWith("adj") && layer.uri == null) {
        // Fills the whole bitmap with the layer colour.
        canvas.drawColor(layer.color.toArgb())
    }

    // The timestamp gives each bake a new file name, so the stored map value changes and Effect 2
    // restarts with the new path.
    val file = File(context.cacheDir, "baked_layer_${layer.id}_${System.currentTimeMillis()}.png")

    file.outputStream().use { out ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
    }
    bitmap.recycle()
    
    // Delete older baked PNGs of this layer so repeated edits don't pile up files in the cache.
    try {
        val cacheDir = context.cacheDir
        val prefix = "baked_layer_${layer.id}_"
        // Every other PNG whose name starts with this layer's prefix is deleted, keeping only the
        // file just written.
        cacheDir.listFiles { _, name -> name.startsWith(prefix) && name.endsWith(".png") }?.forEach {
            if (it.absolutePath != file.absolutePath) {
                it.delete()
            }
        }
    } catch (e: Exception) {
        Log.e("After Motion", "Failed to clean old baked files for ${layer.id}", e)
    }

    return "file://${file.absolutePath}"
}
