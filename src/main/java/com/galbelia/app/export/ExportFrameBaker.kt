/*
 * Bakes timeline layers into flat per-frame render arrays for export. bake steps through every
 * frame at the target rate and calls flattenLayers to turn compositions into plain layers on the
 * global timeline. It advances a running media clock for each layer id, then fills each video
 * slot's transform, effect scalars and effect chain. Keyframed values come from interpolate,
 * resolveCompoundTransform applies parent transforms, and S_Shake offsets are added last. The
 * clock map and previous frame time carry state from one frame to the next, so frames must be
 * processed in ascending order; the JSON helpers read and write the parameter, disabled-flag and
 * keyframe maps.
 */
package com.galbelia.app.export

import com.galbelia.app.effects.shake.SShakeGenerator
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.utils.CubicBezierInterpolator
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pre-bakes the timeline keyframe animation into flat per-frame render state arrays.
 *
 * Keyframes are interpolated once per video frame and stored in flat arrays
 * that are read by index during drawing.
 */
object ExportFrameBaker {

    /**
     * Represents a single flattened or nested layer for export.
     * Mirrors TimelineLayer with additional composition fields.
     */
    data class ExportLayer(
        val id: String,
        val startTimeMs: Long,
        val durationMs: Long,
        val mediaStartOffsetMs: Long,
        val speed: Float,
        val effects: List<String>,
        // Base transform values (flat)
        val posX: Float,
        val posY: Float,
        val scale: Float,
        val rotationAngle: Float,
        val opacityVal: Float,
        val anchorX: Float,
        val anchorY: Float,
        // Parenting & composition fields
        val parentLayerId: String? = null,
        val isComposition: Boolean = false,
        val nestedLayers: List<ExportLayer> = emptyList(),
        // Keyframes keyed by property name (e.g., "posX", "effect_0_frame_rate")
        val keyframes: Map<String, List<Keyframe>>,
        // Layer transitions
        val transitionId: String? = null,
        val transitionDurationMs: Long = 0L,
        val transitionAlignment: Int = 0,
        val isOutgoing: Boolean = false,
        val incomingTransitionId: String? = null,
        val incomingTransitionDurationMs: Long = 0L,
        val incomingTransitionAlignment: Int = 0
    ) {
        /**
         * Window [start, end) in ms during which the layer counts as visible, widened by its
         * transitions. Example: start 1000, duration 4000 and an outgoing 600 ms transition with
         * alignment 0 give end 5300; an incoming 400 ms transition with alignment 0 gives start
         * 800.
         */
        val activeRange: Pair<Long, Long>
            get() {
                // The end is the clip end unless the layer is outgoing with a positive transition
                // duration.
                var end = startTimeMs + durationMs
                if (isOutgoing && transitionDurationMs > 0) {
                    // Alignment 1 extends the end by the whole transition, 2 keeps the clip end,
                    // and any other value extends it by half (integer division, so 601 ms adds
                    // 300).
                    val tEnd = when (transitionAlignment) {
                        1 -> startTimeMs + durationMs + transitionDurationMs
                        2 -> startTimeMs + durationMs
                        else -> startTimeMs + durationMs + (transitionDurationMs / 2)
                    }
                    // Every branch gives at least the clip end, so maxOf only ever widens the
                    // range.
                    end = maxOf(end, tEnd)
                }
                var start = startTimeMs
                // The incoming side needs a non-empty incoming id and a positive duration, while
                // the outgoing side tests isOutgoing instead of an id.
                if (!incomingTransitionId.isNullOrEmpty() && incomingTransitionDurationMs > 0) {
                    // Alignment 1 keeps the clip start, 2 starts a whole transition earlier, and
                    // any other value starts half a transition earlier.
                    val tStart = when (incomingTransitionAlignment) {
                        1 -> startTimeMs
                        2 -> startTimeMs - incomingTransitionDurationMs
                        else -> startTimeMs - (incomingTransitionDurationMs / 2)
                    }
                    // minOf only lowers the start, so the range never ends up narrower than the
                    // clip itself.
                    start = minOf(start, tStart)
                }
                // The range is recomputed on every access; bake reads it several times per layer
                // per frame.
                return Pair(start, end)
            }
    }

    /**
     * Per-frame baked render state.
     * All arrays are indexed by: `frameIndex * videoCount + videoIndex`.
     *
     * Parallel [passEffectTypes] / [passParam1..3] hold a chain of up to
     * [passStride] effect instructions per slot.
     */
    data class FrameState(
        val effectTypes: IntArray,          // Primary effect type (last resolved effect)
        val blurRadii: FloatArray,          // Primary pass params (compat)
        val blurDirX: FloatArray,
        val blurDirY: FloatArray,
        val repeatEdge: IntArray,
        val blurChannels: IntArray,
        val gBlurRadii: FloatArray,
        val gBlurDirX: FloatArray,
        val gBlurDirY: FloatArray,
        val lBlurRadii: FloatArray,
        val digGlitchDisplacement: FloatArray,
        val digGlitchContrast: FloatArray,
        val digGlitchBlockHeight: FloatArray,
        val scanGlitchWaviness: FloatArray,
        val scanGlitchSpeed: FloatArray,
        val chromaticSplitAmount: FloatArray, // chromatic aberration distance
        val vhsNoiseIntensity: FloatArray, // VHS Noise Intensity
        val benderJitterAmount: FloatArray, // Digital Bender Jitter Amount
        val tileWidthScale: FloatArray,
        val tileHeightScale: FloatArray,
        val tileMirrorEdges: IntArray,
        // Color grading and image filtering properties
        val brightness: FloatArray,
        val contrast: FloatArray,
        val saturation: FloatArray,
        val filterTypes: IntArray,
        val filterIntensities: FloatArray,
        val exposures: FloatArray,
        val shadows: FloatArray,
        val highlights: FloatArray,
        val sharpens: FloatArray,
        val temperatures: FloatArray,
        val tints: FloatArray,
        val whites: FloatArray,
        val blacks: FloatArray,
        // Interpolated transform per video slot
        val posX: FloatArray,
        val posY: FloatArray,
        val scale: FloatArray,
        val rotation: FloatArray,
        val opacity: FloatArray,
        val anchorX: FloatArray,
        val anchorY: FloatArray,
        // Media playback times in microseconds
        val targetPosUs: LongArray,
        // Effect chain (multi-pass)
        val passEffectTypes: IntArray,   // flat [slot * passStride + k]
        val passParam1: FloatArray,
        val passParam2: FloatArray,
        val passParam3: FloatArray,
        val passStride: Int
    )

    /**
     * Recursively resolves transforms of a layer within a composition,
     * returning absolute XY position, absolute scale (%), and absolute rotation (deg).
     */
    private fun resolveCompoundTransform(
        layer: ExportLayer,
        allLayers: List<ExportLayer>,
        timeMs: Long
    ): List<Float> {
        // Each property is read from its keyframes at timeMs, or from the static field when that
        // property has no keyframes.
        val lx = interpolate(timeMs, layer.keyframes["posX"], layer.posX)
        val ly = interpolate(timeMs, layer.keyframes["posY"], layer.posY)
        val ls = interpolate(timeMs, layer.keyframes["scale"], layer.scale)
        val lr = interpolate(timeMs, layer.keyframes["rotationAngle"], layer.rotationAngle)

        val parentId = layer.parentLayerId
        // A layer that names itself as parent is treated as unparented rather than looked up.
        if (parentId != null && parentId != layer.id) {
            // The parent is searched by id in the list passed in; if no match is found, the local
            // values are returned as absolute.
            val parent = allLayers.find { it.id == parentId }
            if (parent != null) {
                // Recursion resolves the parent's own chain first, so px, py, pScale and pRot are
                // already absolute values.
                val parentTransform = resolveCompoundTransform(parent, allLayers, timeMs)
                val px = parentTransform[0]
                val py = parentTransform[1]
                // Dividing by 100 turns a scale of 200 into a factor of 2.
                val pScale = parentTransform[2] / 100f // parent scale is in percent
                val pRot = parentTransform[3]

                val rad = Math.toRadians(pRot.toDouble())
                val cosR = Math.cos(rad)
                val sinR = Math.sin(rad)

                // The child offset is scaled by the parent factor and then rotated by the parent
                // angle around the parent position. Example: a parent at (100,50) with scale 200
                // and rotation 90, and a child at local (10,0): scaled (20,0), rotated (0,20),
                // absolute (100,70).
                val scaledLx = (lx * pScale).toDouble()
                val scaledLy = (ly * pScale).toDouble()

                val absX = px + (scaledLx * cosR - scaledLy * sinR).toFloat()
                val absY = py + (scaledLx * sinR + scaledLy * cosR).toFloat()

                // Results are returned as [x, y, scale percent, rotation degrees], and every
                // caller indexes them 0 to 3. Scales multiply, while rotations add.
                return listOf(absX, absY, ls * pScale, pRot + lr)
            }
        }
        // Without a usable parent, the local values are the absolute ones.
        return listOf(lx, ly, ls, lr)
    }

    /**
     * Recursively flattens all composition layers at a specific time,
     * mapping nested layers' local time range into the parent composition's global scope.
     */
    private fun flattenLayers(
        layers: List<ExportLayer>,
        currentTimeMs: Long
    ): List<ExportLayer> {
        // Output keeps input order, and each composition's children are spliced in where the
        // composition stood.
        val out = mutableListOf<ExportLayer>()
        for (layer in layers) {
            // Non-composition layers pass through untouched, keyframes included. A composition is
            // replaced by copies of its children whose transform is baked for this instant. Copies
            // that are themselves compositions are flattened again by the recursive call below,
            // using their new global start and speed.
            if (layer.isComposition) {
                // Calculate composition transform
                val cx = interpolate(currentTimeMs, layer.keyframes["posX"], layer.posX)
                val cy = interpolate(currentTimeMs, layer.keyframes["posY"], layer.posY)
                val cs = interpolate(currentTimeMs, layer.keyframes["scale"], layer.scale)
                val cr = interpolate(currentTimeMs, layer.keyframes["rotationAngle"], layer.rotationAngle)
                val co = interpolate(currentTimeMs, layer.keyframes["opacityVal"], layer.opacityVal)

                // Nested layers are in their local time. We must map them to the global parent timeline.
                // Global Start Time = layer.startTimeMs + (local start time / layer.speed)
                val localTimeMs = ((currentTimeMs - layer.startTimeMs) * layer.speed).toLong()
                // Example of the local time: a composition starting at 2000 with speed 2 puts
                // global 3000 at local 2000. Each child's own properties are evaluated at that
                // local time.
                val mappedNested = layer.nestedLayers.map { child ->
                    val childX = interpolate(localTimeMs, child.keyframes["posX"], child.posX)
                    val childY = interpolate(localTimeMs, child.keyframes["posY"], child.posY)
                    val childS = interpolate(localTimeMs, child.keyframes["scale"], child.scale)
                    val childR = interpolate(localTimeMs, child.keyframes["rotationAngle"], child.rotationAngle)
                    val childO = interpolate(localTimeMs, child.keyframes["opacityVal"], child.opacityVal)
                    val childSpeed = interpolate(localTimeMs, child.keyframes["speed"], child.speed)
                    // The composition's speed is taken at global time. Multiplying it with the
                    // child's speed gives the flattened layer one combined playback rate.
                    val compSpeed = interpolate(currentTimeMs, layer.keyframes["speed"], layer.speed)

                    // Calculate composite values for export
                    val nestedParent = if (child.parentLayerId != null) {
                        // A parent is searched only among siblings in the same composition, and
                        // only that one level is applied at this point.
                        layer.nestedLayers.find { it.id == child.parentLayerId }
                    } else null

                    // Without a sibling parent, the child's local values stand as its transform
                    // inside the composition.
                    var absTransform = listOf(childX, childY, childS, childR)
                    if (nestedParent != null) {
                        val parentX = interpolate(localTimeMs, nestedParent.keyframes["posX"], nestedParent.posX)
                        val parentY = interpolate(localTimeMs, nestedParent.keyframes["posY"], nestedParent.posY)
                        val parentScale = interpolate(localTimeMs, nestedParent.keyframes["scale"], nestedParent.scale)
                        val parentRot = interpolate(localTimeMs, nestedParent.keyframes["rotationAngle"], nestedParent.rotationAngle)

                        // The same scale-then-rotate step as resolveCompoundTransform, done with
                        // the sibling parent's values at local time.
                        val rad = Math.toRadians(parentRot.toDouble())
                        val cosR = Math.cos(rad)
                        val sinR = Math.sin(rad)
                        val pScale = parentScale / 100f

                        val scaledX = (childX * pScale).toDouble()
                        val scaledY = (childY * pScale).toDouble()

                        val absX = parentX + (scaledX * cosR - scaledY * sinR).toFloat()
                        val absY = parentY + (scaledX * sinR + scaledY * cosR).toFloat()

                        absTransform = listOf(absX, absY, childS * pScale, parentRot + childR)
                    }

                    // Composite with outer composition's transform
                    val cRad = Math.toRadians(cr.toDouble())
                    // The composition's own transform is applied around its position. Example: a
                    // composition at (0,0) with scale 50 and rotation 0 places a child at
                    // (200,100) at (100,50).
                    val cScale = cs / 100f
                    val finalX = cx + (absTransform[0] * cScale * Math.cos(cRad) - absTransform[1] * cScale * Math.sin(cRad)).toFloat()
                    val finalY = cy + (absTransform[0] * cScale * Math.sin(cRad) + absTransform[1] * cScale * Math.cos(cRad)).toFloat()
                    // Scales compound as percentages: a child at 100 inside a composition at 50
                    // ends at 50.
                    val finalS = absTransform[2] * (cs / 100f)
                    val finalR = absTransform[3] + cr
                    // Opacity is multiplied by the composition's opacity as a fraction of 100: 80
                    // inside 50 gives 40.
                    val finalO = childO * (co / 100f)

                    // Start and duration are converted to global time by dividing by the
                    // composition speed. Example: local start 1000 in a composition starting at
                    // 2000 with speed 2 becomes 2500, and a local duration of 4000 becomes 2000.
                    // Keyframes are cleared because the values are already baked for this frame,
                    // which is why bake flattens again every frame. Id, effects and transition
                    // fields are copied as they are.
                    child.copy(
                        startTimeMs = layer.startTimeMs + (child.startTimeMs / layer.speed).toLong(),
                        durationMs = (child.durationMs / layer.speed).toLong(),
                        speed = childSpeed * compSpeed,
                        posX = finalX,
                        posY = finalY,
                        scale = finalS,
                        rotationAngle = finalR,
                        opacityVal = finalO,
                        // Clear parenting links for exporter, flattening them out
                        parentLayerId = null,
                        keyframes = emptyMap()
                    )
                }
                // Recursively process mapped layers (to support deep nesting)
                out.addAll(flattenLayers(mappedNested, currentTimeMs))
            } else {
                // Plain layers keep their keyframes, so bake still interpolates them itself.
                out.add(layer)
            }
        }
        // bake uses find, so when two flattened layers share an id, the earlier one in this order
        // wins.
        return out
    }

    /**
     * Converts TimelineLayers to ExportLayers.
     */
    fun fromTimelineLayers(layers: List<TimelineLayer>): List<ExportLayer> {
        // One ExportLayer is built per TimelineLayer. The parent, composition and nested fields
        // keep their defaults, so the results have no parenting or nesting.
        return layers.map { tl ->
            ExportLayer(
                id = tl.id,
                startTimeMs = tl.startTimeMs,
                durationMs = tl.durationMs,
                mediaStartOffsetMs = tl.mediaStartOffsetMs,
                speed = tl.speed,
                effects = tl.effects,
                posX = tl.posX,
                posY = tl.posY,
                scale = tl.scale,
                rotationAngle = tl.rotationAngle,
                opacityVal = tl.opacityVal,
                anchorX = tl.anchorX,
                anchorY = tl.anchorY,
                keyframes = tl.keyframes,
                transitionId = tl.transitionId,
                transitionDurationMs = tl.transitionDurationMs,
                transitionAlignment = tl.transitionAlignment,
                isOutgoing = tl.isOutgoing,
                incomingTransitionId = tl.incomingTransitionId,
                incomingTransitionDurationMs = tl.incomingTransitionDurationMs,
                incomingTransitionAlignment = tl.incomingTransitionAlignment
            )
        }
    }

    /**
     * Pre-bake a comprehensive list of export layers into flat per-frame state arrays.
     *
     * @param layers        The export representations; compositions are flattened per frame.
     * @param videoLayerIds Ordered list of layer IDs that map to video slots.
     * @param totalDurationMs Total duration of the exporting composition.
     * @param fps           Target frame rate.
     * @param effectParams  Map of key "layerId_paramName" to persistent/static override.
     * @param disabledEffects Map of key "layerId_effectIndex" to disabled state.
     * @return FrameState with arrays for all frames and video slots.
     */
    fun bake(
        layers: List<ExportLayer>,
        videoLayerIds: List<String>,
        totalDurationMs: Long,
        fps: Int,
        effectParams: Map<String, Float>,
        disabledEffects: Map<String, Boolean>
    ): FrameState {
        // Frame count is floor(duration × fps / 1000), at least 1, plus one so that the frame at
        // the end time is included. Example: 2000 ms at 30 fps gives 61 frames, the last at 2000
        // ms; 0 ms gives 2 frames.
        val numFrames = (totalDurationMs * fps / 1000L).toInt().coerceAtLeast(1) + 1
        val videoCount = videoLayerIds.size
        // Slots are frame-major: with 3 videos, frame 10 video 2 is slot 32.
        val totalSlots = numFrames * videoCount

        // Allocate arrays
        val effectTypes  = IntArray(totalSlots)
        // Each slot is visited once in the loop. Arrays that a branch does not write keep these
        // initial values; for example, gBlurRadii stays 0 when no resolved effect has type 1.
        val blurRadii    = FloatArray(totalSlots)
        val blurDirX     = FloatArray(totalSlots)
        val blurDirY     = FloatArray(totalSlots)
        // Non-zero initial values such as repeatEdge 1, blur directions 1, tile scales 100,
        // contrast and saturation 1, and scale 100 match the values the inactive-slot branch
        // writes.
        val repeatEdge   = IntArray(totalSlots) { 1 }
        val blurChannels = IntArray(totalSlots)
        val gBlurRadii   = FloatArray(totalSlots)
        val gBlurDirX    = FloatArray(totalSlots) { 1f }
        val gBlurDirY    = FloatArray(totalSlots) { 1f }
        val lBlurRadii   = FloatArray(totalSlots)
        val digGlitchDisplacement = FloatArray(totalSlots)
        val digGlitchContrast = FloatArray(totalSlots)
        val digGlitchBlockHeight = FloatArray(totalSlots)
        val scanGlitchWaviness   = FloatArray(totalSlots)
        val scanGlitchSpeed      = FloatArray(totalSlots)
        val chromaticSplitAmount = FloatArray(totalSlots)
        val vhsNoiseIntensity    = FloatArray(totalSlots)
        val benderJitterAmount   = FloatArray(totalSlots)
        val tileWidthScale  = FloatArray(totalSlots) { 100f }
        val tileHeightScale = FloatArray(totalSlots) { 100f }
        val tileMirrorEdges = IntArray(totalSlots)
        val brightness   = FloatArray(totalSlots) { 0f }
        val contrast     = FloatArray(totalSlots) { 1f }
        val saturation   = FloatArray(totalSlots) { 1f }
        val filterTypes  = IntArray(totalSlots)
        val filterIntensities = FloatArray(totalSlots) { 1f }
        val exposures    = FloatArray(totalSlots) { 0f }
        val shadows      = FloatArray(totalSlots) { 0f }
        val highlights   = FloatArray(totalSlots) { 0f }
        val sharpens     = FloatArray(totalSlots) { 0f }
        val temperatures = FloatArray(totalSlots) { 0f }
        val tints        = FloatArray(totalSlots) { 0f }
        val whites       = FloatArray(totalSlots) { 0f }
        val blacks       = FloatArray(totalSlots) { 0f }

        val posX        = FloatArray(totalSlots)
        val posY        = FloatArray(totalSlots)
        val scale       = FloatArray(totalSlots) { 100f }
        val rotation    = FloatArray(totalSlots)
        // Opacity starts at 0, so a slot is invisible unless an active layer fills it.
        val opacity     = FloatArray(totalSlots)
        val anchorX     = FloatArray(totalSlots)
        val anchorY     = FloatArray(totalSlots)

        val targetPosUs = LongArray(totalSlots)
        
        // Per-slot effect chains, laid out at a fixed stride afterwards.
        val effectLists = arrayOfNulls<List<EffectExportResolver.ResolvedEffect>>(totalSlots)

        // Track cumulative media positions in microseconds per layer for correct playback (accounts for speed)
        val layerCurrentPosUs = mutableMapOf<String, Long>()

        // Time of the previous frame, used to measure each frame's clock advance. It starts at 0,
        // matching the time of frame 0.
        var prevTimeMs = 0L
        for (frameIdx in 0 until numFrames) {
            // Integer milliseconds, truncated: at 30 fps the frames fall at 0, 33, 66, 100, so the
            // steps are 33, 33, 34 and add up exactly.
            val currentTimeMs = (frameIdx.toLong() * 1000L) / fps
            
            // Flatten/resolve layers mapping nested comp structure to flat global-timeline instances
            val flat = flattenLayers(layers, currentTimeMs)

            // 1. Advance media/compound playback seek positions up to current time
            for (layer in flat) {
                // Only the range start matters here, so a layer's clock keeps advancing after its
                // range has ended.
                val (start, _) = layer.activeRange
                if (currentTimeMs >= start) {
                    // localStart counts only the part of the interval after the layer starts.
                    // Example at 25 fps: frames 960 and 1000, a layer starting at 980 with speed 2
                    // and a 500 ms media offset get 20 ms × 1000 × 2 added, so the clock reads
                    // 540000 µs.
                    val localStart = maxOf(prevTimeMs, start)
                    val deltaMs = currentTimeMs - localStart
                    if (deltaMs > 0) {
                        val speed = interpolate(currentTimeMs, layer.keyframes["speed"], layer.speed)
                        // A layer seen for the first time begins at its media offset converted to
                        // µs.
                        val startPos = layerCurrentPosUs[layer.id] ?: (layer.mediaStartOffsetMs * 1000L)
                        // Speed is sampled once at the current frame and applied to the whole
                        // step. Flattened composition children have no keyframes, so their
                        // combined speed is used.
                        val added = (deltaMs * 1000f * speed).toLong()
                        layerCurrentPosUs[layer.id] = startPos + added
                    } else if (currentTimeMs == start && !layerCurrentPosUs.containsKey(layer.id)) {
                        layerCurrentPosUs[layer.id] = layer.mediaStartOffsetMs * 1000L
                    }
                }
            }

            // 2. Compute state of each video slot on flattened layers
            for (vidIdx in 0 until videoCount) {
                val layerId = videoLayerIds[vidIdx]
                // Use activeRange so transition overlaps count as active
                val mainLayer = flat.find { l ->
                    val (s, e) = l.activeRange
                    // The end is exclusive, so a layer whose range ends at 2000 is not shown on
                    // the frame at 2000.
                    l.id == layerId && currentTimeMs >= s && currentTimeMs < e
                }
                // Same frame-major layout as described at allocation.
                val slotIdx = frameIdx * videoCount + vidIdx

                if (mainLayer != null) {
                    // 2.1 Resolve Posterize Time target frame time
                    var targetT = currentTimeMs
                    // Only the first effect named Posterize Time (any case) is used. Its list
                    // index builds both the disabled key and the parameter key.
                    val ftIdx = mainLayer.effects.indexOfFirst { it.equals("Posterize Time", ignoreCase = true) }
                    if (ftIdx != -1) {
                        val disKey = "${mainLayer.id}_${ftIdx}"
                        if (!disabledEffects.getOrDefault(disKey, false)) {
                            val kfKey = "effect_${ftIdx}_frame_rate"
                            val kfs = mainLayer.keyframes[kfKey]
                            // Frame rate priority: keyframes at the current time, then the static
                            // override, then 12.
                            val frameRate = if (kfs != null && kfs.isNotEmpty()) {
                                interpolate(currentTimeMs, kfs, 12f)
                            } else {
                                effectParams["${mainLayer.id}_$kfKey"] ?: 12f
                            }
                            // The rate is clamped to 1–60 and turned into a whole-millisecond
                            // interval of at least 1. Example: 12 fps gives 83 ms, so time 200
                            // holds at 166. Time 249 is a multiple of 83, so targetT equals the
                            // current time and the cumulative clock path is used.
                            val frameIntervalMs = (1000f / frameRate.coerceIn(1f, 60f)).toLong().coerceAtLeast(1L)
                            // Floor to the posterize interval so frames are held between steps.
                            targetT = (currentTimeMs / frameIntervalMs) * frameIntervalMs
                        }
                    }
                    // When posterize steps the time, derive the media position from the
                    // stepped timeline position; otherwise use the cumulative media clock.
                    if (targetT != currentTimeMs) {
                        // Step position: original media position + (stepped elapsed at stepped speed)
                        val steppedElapsed = (targetT - mainLayer.activeRange.first).coerceAtLeast(0L)
                        // This position is computed directly from targetT rather than from the
                        // running clock. Elapsed time counts from the range start (which includes
                        // incoming transition widening), is floored at 0, and is multiplied by the
                        // speed at targetT. Example: range start 1000, targetT 1166, speed 1,
                        // offset 0 give 166000 µs.
                        val layerSpeed = interpolate(targetT, mainLayer.keyframes["speed"], mainLayer.speed)
                        val originalOffsetUs = mainLayer.mediaStartOffsetMs * 1000L
                        // Speed keyframes are applied here as one constant over the whole elapsed
                        // time.
                        targetPosUs[slotIdx] = originalOffsetUs + (steppedElapsed * 1000f * layerSpeed).toLong()
                    } else {
                        // No posterize: always use cumulative media clock (each frame advances by its clip delta)
                        targetPosUs[slotIdx] = layerCurrentPosUs[mainLayer.id] ?: (mainLayer.mediaStartOffsetMs * 1000L)
                    }

                    // 2.2 Resolve visual effect CHAIN (all stacked effects, ordered).
                    val allResolved = EffectExportResolver.resolveAll(
                        mainLayer.id, mainLayer.effects, mainLayer.keyframes, targetT, effectParams, disabledEffects
                    )
                    // Entries keep the order returned by resolveAll. Because targetT is passed to
                    // resolveAll, effect keyframes also hold between posterize steps.
                    val resolved = allResolved.filter { it.effectType != 29 && it.effectType != 0 } // Exclude Tile and None effects from the multi-pass chain
                    effectLists[slotIdx] = resolved

                    // Capture per-effect sub-parameters
                    val gBlurRes = allResolved.firstOrNull { it.effectType == 1 }
                    // Each sub-parameter group takes the first resolved entry of its type(s).
                    // blurRadius, blurDirX and blurDirY act as three generic carriers whose
                    // meaning depends on the type; for example, type 9 fills displacement,
                    // contrast and block height.
                    if (gBlurRes != null) {
                        gBlurRadii[slotIdx] = gBlurRes.blurRadius
                        gBlurDirX[slotIdx]  = gBlurRes.blurDirX
                        gBlurDirY[slotIdx]  = gBlurRes.blurDirY
                    } else {
                        // Directions are rewritten to 1 when no type 1 entry exists, matching the
                        // allocation default.
                        gBlurDirX[slotIdx] = 1f
                        gBlurDirY[slotIdx] = 1f
                    }

                    val lBlurRes = allResolved.firstOrNull { it.effectType == 3 }
                    // Groups without an else branch keep their initial 0 when no matching entry
                    // exists.
                    if (lBlurRes != null) lBlurRadii[slotIdx] = lBlurRes.blurRadius

                    val digGlitchRes = allResolved.firstOrNull { it.effectType == 9 }
                    if (digGlitchRes != null) {
                        digGlitchDisplacement[slotIdx] = digGlitchRes.blurRadius
                        digGlitchContrast[slotIdx]     = digGlitchRes.blurDirX
                        digGlitchBlockHeight[slotIdx]  = digGlitchRes.blurDirY
                    }

                    val scanGlitchRes = allResolved.firstOrNull { it.effectType == 10 }
                    if (scanGlitchRes != null) {
                        scanGlitchWaviness[slotIdx] = scanGlitchRes.blurRadius
                        scanGlitchSpeed[slotIdx]    = scanGlitchRes.blurDirX
                    }

                    // Type 6 and type 13 both feed the same split amount, and whichever appears
                    // first in the list wins.
                    val chromaticRes = allResolved.firstOrNull { it.effectType == 6 || it.effectType == 13 }
                    if (chromaticRes != null) {
                        chromaticSplitAmount[slotIdx] = chromaticRes.blurRadius
                    }

                    val vhsRes = allResolved.firstOrNull { it.effectType == 7 || it.effectType == 8 }
                    if (vhsRes != null) {
                        vhsNoiseIntensity[slotIdx] = vhsRes.blurRadius
                    }

                    val benderRes = allResolved.firstOrNull { it.effectType == 11 }
                    if (benderRes != null) {
                        benderJitterAmount[slotIdx] = benderRes.blurRadius
                    }

                    val tileRes = allResolved.firstOrNull { it.effectType == 29 }
                    if (tileRes != null) {
                        tileWidthScale[slotIdx]  = tileRes.blurRadius
                        tileHeightScale[slotIdx] = tileRes.blurDirX
                        // The third carrier is truncated to an integer, so 0.9 gives 0.
                        tileMirrorEdges[slotIdx] = tileRes.blurDirY.toInt()
                    } else {
                        tileWidthScale[slotIdx]  = 100f
                        tileHeightScale[slotIdx] = 100f
                    }

                    // Primary pass = last resolved effect (compat scalars).
                    val primary = allResolved.lastOrNull() ?: EffectExportResolver.ResolvedEffect()
                    // The primary entry is the last one in the unfiltered list, so it may be a
                    // type 0 or type 29 entry. An empty list yields a default-constructed
                    // ResolvedEffect. All colour grading values come only from this entry.
                    effectTypes[slotIdx]  = primary.effectType
                    blurRadii[slotIdx]    = primary.blurRadius
                    blurDirX[slotIdx]     = primary.blurDirX
                    blurDirY[slotIdx]     = primary.blurDirY
                    repeatEdge[slotIdx]   = primary.repeatEdge
                    blurChannels[slotIdx] = primary.blurChannels

                    brightness[slotIdx]   = primary.brightness
                    contrast[slotIdx]     = primary.contrast
                    saturation[slotIdx]   = primary.saturation
                    filterTypes[slotIdx]  = primary.filterType
                    filterIntensities[slotIdx] = primary.filterIntensity
                    exposures[slotIdx]    = primary.exposure
                    shadows[slotIdx]      = primary.shadows
                    highlights[slotIdx]   = primary.highlights
                    sharpens[slotIdx]     = primary.sharpen
                    temperatures[slotIdx] = primary.temperature
                    tints[slotIdx]        = primary.tint
                    whites[slotIdx]       = primary.whites
                    blacks[slotIdx]       = primary.blacks

                    // 2.3 Resolve base keyframed transform (compound parenting flattened)
                    val resTransform = resolveCompoundTransform(mainLayer, flat, targetT)
                    // Resolved against this frame's flattened list at targetT. Flattened
                    // composition children carry no parent id and no keyframes, so their baked
                    // values come back unchanged.
                    val baseX = resTransform[0]
                    val baseY = resTransform[1]
                    val baseS = resTransform[2]
                    val baseR = resTransform[3]

                    // 2.4 Resolve and COMPOSITE calculated S_Shake offsets (multi-instance stacking logic)
                    var accShakeX = 0f
                    // Offsets start at 0, so a layer with no shake effects keeps its base
                    // transform.
                    var accShakeY = 0f
                    var accShakeS = 0f
                    var accShakeR = 0f

                    // Every enabled effect whose lowercase name starts with s_shake or contains
                    // sapphire contributes, and two such effects add their offsets together.
                    for ((idx, effName) in mainLayer.effects.withIndex()) {
                        val disKey = "${mainLayer.id}_$idx"
                        // Disabled flags are keyed by layer id and effect index, the same key form
                        // the Posterize check uses.
                        if (disabledEffects.getOrDefault(disKey, false)) continue
                        
                        val isSShake = effName.lowercase().startsWith("s_shake") || effName.lowercase().contains("sapphire")
                        if (isSShake) {
                            // Local helper to resolve parameters dynamically from keyframes or static overrides
                            fun getParamVal(paramName: String, defaultValue: Float): Float {
                                // Parameter priority: keyframes at targetT, then the static
                                // override under layerId_effect_idx_name, then the given default.
                                val key = "effect_${idx}_${paramName}"
                                val kfs = mainLayer.keyframes[key]
                                return if (kfs != null && kfs.isNotEmpty()) {
                                    interpolate(targetT, kfs, defaultValue)
                                } else {
                                    effectParams["${mainLayer.id}_$key"] ?: defaultValue
                                }
                            }

                            val amplitude = getParamVal("amplitude", 1.0f)
                            val frequency = getParamVal("frequency", 8.0f)
                            val timeOffset = getParamVal("phase", 0.0f)
                            val seed = getParamVal("seed", 1.0f)
                            val xRandAmp = getParamVal("x_rand_amp", 25.0f)
                            val yRandAmp = getParamVal("y_rand_amp", 20.0f)
                            val zRandAmp = getParamVal("z_rand_amp", 8.0f)
                            // The tilt default works out to 4.
                            val tiltRandAmp = getParamVal("tilt_rand_amp", 0.1f * 40.0f)
                            val rgbSplit = getParamVal("rgb_split", 0.0f)
                            val motionBlur = getParamVal("motion_blur", 0.0f)
                            val wrapMode = getParamVal("wrap_mode", 0.0f)

                            // Compute shake displacement
                            val shake = SShakeGenerator.compute(
                                targetT,
                                amplitude,
                                frequency,
                                timeOffset,
                                seed,
                                xRandAmp,
                                yRandAmp,
                                zRandAmp,
                                tiltRandAmp,
                                rgbSplit,
                                motionBlur,
                                wrapMode
                            )

                            // Accumulate and composite the scalars
                            accShakeX += shake.offsetX
                            // The shake is computed at targetT, so it also holds between posterize
                            // steps.
                            accShakeY += shake.offsetY
                            accShakeS += shake.offsetScale
                            accShakeR += shake.offsetRot
                        }
                    }

                    // 2.5 Interpolate and composite layer keyframes using activeTransform
                    posX[slotIdx]    = baseX + accShakeX
                    posY[slotIdx]    = baseY + accShakeY
                    // The scale offset is treated as a percentage: an accumulated 5 turns a base
                    // of 100 into 105. X, Y and rotation offsets are added directly.
                    scale[slotIdx]   = baseS * (1f + accShakeS * 0.01f)
                    rotation[slotIdx] = baseR + accShakeR

                    // Opacity and anchors come from the layer's own keyframes at targetT, without
                    // parent compounding. For flattened composition children the composition
                    // opacity is already multiplied in.
                    opacity[slotIdx] = interpolate(targetT, mainLayer.keyframes["opacityVal"], mainLayer.opacityVal)
                    anchorX[slotIdx] = interpolate(targetT, mainLayer.keyframes["anchorX"], mainLayer.anchorX)
                    anchorY[slotIdx] = interpolate(targetT, mainLayer.keyframes["anchorY"], mainLayer.anchorY)
                } else {
                    // Reset slot to default
                    targetPosUs[slotIdx] = 0L
                    // An inactive slot gets opacity 0, and its effectLists entry stays null, so
                    // its pass chain remains all zeros.
                    posX[slotIdx]  = 0f
                    posY[slotIdx]  = 0f
                    scale[slotIdx] = 100f
                    rotation[slotIdx] = 0f
                    opacity[slotIdx]  = 0f
                    effectTypes[slotIdx] = 0
                    blurRadii[slotIdx]   = 0f
                    blurDirX[slotIdx]    = 0f
                    blurDirY[slotIdx]    = 0f
                    repeatEdge[slotIdx]  = 1
                    blurChannels[slotIdx] = 0
                    brightness[slotIdx]  = 0f
                    contrast[slotIdx]    = 1f
                    saturation[slotIdx]  = 1f
                    filterTypes[slotIdx] = 0
                    filterIntensities[slotIdx] = 1f
                    exposures[slotIdx]    = 0f
                    shadows[slotIdx]      = 0f
                    highlights[slotIdx]   = 0f
                    sharpens[slotIdx]     = 0f
                    temperatures[slotIdx] = 0f
                    tints[slotIdx]        = 0f
                    whites[slotIdx]       = 0f
                    blacks[slotIdx]       = 0f
                    gBlurDirX[slotIdx]    = 1f
                    gBlurDirY[slotIdx]    = 1f
                    tileWidthScale[slotIdx]  = 100f
                    tileHeightScale[slotIdx] = 100f
                }
            }
            // Updated only after every slot is done, so the next frame's clock step is measured
            // from this frame's time.
            prevTimeMs = currentTimeMs
        }

        // Build the parallel per-pass instruction arrays at a fixed stride.
        val stride = (effectLists.maxOfOrNull { it?.size ?: 0 } ?: 0).coerceAtLeast(1)
        // The stride is the longest chain, at least 1. Example: chains of 0, 2 and 3 entries give
        // stride 3, and shorter chains are padded with type 0 and zero parameters.
        val pTypes = IntArray(totalSlots * stride)
        val pP1 = FloatArray(totalSlots * stride)
        val pP2 = FloatArray(totalSlots * stride)
        val pP3 = FloatArray(totalSlots * stride)
        for (slot in 0 until totalSlots) {
            val list = effectLists[slot] ?: continue
            for (k in list.indices) {
                // Example: slot 4, stride 3, pass 1 lands at index 13.
                val idx = slot * stride + k
                pTypes[idx] = list[k].effectType
                pP1[idx] = list[k].blurRadius
                pP2[idx] = list[k].blurDirX
                pP3[idx] = list[k].blurDirY
            }
        }

        // Each array holds numFrames × videoCount entries, except the pass arrays, which are that
        // count times passStride.
        return FrameState(
            effectTypes = effectTypes,
            blurRadii = blurRadii,
            blurDirX = blurDirX,
            blurDirY = blurDirY,
            repeatEdge = repeatEdge,
            blurChannels = blurChannels,
            gBlurRadii = gBlurRadii,
            gBlurDirX = gBlurDirX,
            gBlurDirY = gBlurDirY,
            lBlurRadii = lBlurRadii,
            digGlitchDisplacement = digGlitchDisplacement,
            digGlitchContrast = digGlitchContrast,
            digGlitchBlockHeight = digGlitchBlockHeight,
            scanGlitchWaviness = scanGlitchWaviness,
            scanGlitchSpeed = scanGlitchSpeed,
            chromaticSplitAmount = chromaticSplitAmount,
            vhsNoiseIntensity = vhsNoiseIntensity,
            benderJitterAmount = benderJitterAmount,
            tileWidthScale = tileWidthScale,
            tileHeightScale = tileHeightScale,
            tileMirrorEdges = tileMirrorEdges,
            brightness = brightness,
            contrast = contrast,
            saturation = saturation,
            filterTypes = filterTypes,
            filterIntensities = filterIntensities,
            exposures = exposures,
            shadows = shadows,
            highlights = highlights,
            sharpens = sharpens,
            temperatures = temperatures,
            tints = tints,
            whites = whites,
            blacks = blacks,
            posX = posX,
            posY = posY,
            scale = scale,
            rotation = rotation,
            opacity = opacity,
            anchorX = anchorX,
            anchorY = anchorY,
            targetPosUs = targetPosUs,
            passEffectTypes = pTypes,
            passParam1 = pP1,
            passParam2 = pP2,
            passParam3 = pP3,
            passStride = stride
        )
    }

    /**
     * Parses effect persistent value JSON map.
     */
    fun parseEffectParams(json: String?): Map<String, Float> {
        // Null or blank input gives an empty map; other malformed JSON makes the JSONObject
        // constructor throw.
        if (json.isNullOrBlank()) return emptyMap()
        val map = mutableMapOf<String, Float>()
        val root = JSONObject(json)
        val keys = root.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Values that cannot be read as numbers become 0.
            map[key] = root.optDouble(key, 0.0).toFloat()
        }
        return map
    }

    /**
     * Parses disabled effect map.
     */
    fun parseDisabledEffects(json: String?): Map<String, Boolean> {
        // Same null and blank handling as parseEffectParams.
        if (json.isNullOrBlank()) return emptyMap()
        val map = mutableMapOf<String, Boolean>()
        val root = JSONObject(json)
        val keys = root.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Values that are neither booleans nor true/false strings become false, which the
            // baker treats as enabled.
            map[key] = root.optBoolean(key, false)
        }
        return map
    }

    /**
     * Parses keyframes JSON map.
     */
    fun parseKeyframes(json: String?): Map<String, List<Keyframe>> {
        // Same null and blank handling as the other parsers.
        if (json.isNullOrBlank()) return emptyMap()
        val map = mutableMapOf<String, List<Keyframe>>()
        val root = JSONObject(json)
        val keys = root.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // A key whose value is not an array is skipped entirely.
            val arr = root.optJSONArray(key) ?: continue
            val list = mutableListOf<Keyframe>()
            for (i in 0 until arr.length()) {
                // An array element that is not an object throws, and the whole parse fails.
                val obj = arr.getJSONObject(i)
                // Missing fields default to time 0, value 0 and control points 0.33/0.66. Keys are
                // read in the same shape keyframesToJson writes them.
                list.add(
                    Keyframe(
                        timeMs = obj.optLong("timeMs"),
                        value = obj.optDouble("value", 0.0).toFloat(),
                        cp1x = obj.optDouble("cp1x", 0.33).toFloat(),
                        cp1y = obj.optDouble("cp1y", 0.33).toFloat(),
                        cp2x = obj.optDouble("cp2x", 0.66).toFloat(),
                        cp2y = obj.optDouble("cp2y", 0.66).toFloat()
                    )
                )
            }
            // Keyframes keep their file order here; interpolate sorts them by time when reading.
            map[key] = list
        }
        return map
    }

    /**
     * Serializes keyframe map to a JSON string.
     */
    fun keyframesToJson(keyframes: Map<String, List<Keyframe>>): String {
        // Inverse of parseKeyframes: one array of keyframe objects per property key.
        val root = JSONObject()
        for ((key, list) in keyframes) {
            val keyframeArr = JSONArray()
            for (kf in list) {
                val keyframeObj = JSONObject()
                keyframeObj.put("timeMs", kf.timeMs)
                // Floats are widened to double before being stored in the JSON object.
                keyframeObj.put("value", kf.value.toDouble())
                keyframeObj.put("cp1x", kf.cp1x.toDouble())
                keyframeObj.put("cp1y", kf.cp1y.toDouble())
                keyframeObj.put("cp2x", kf.cp2x.toDouble())
                keyframeObj.put("cp2y", kf.cp2y.toDouble())
                keyframeArr.put(keyframeObj)
            }
            root.put(key, keyframeArr)
        }
        // Produces compact JSON with no added whitespace.
        return root.toString()
    }

    /**
     * Clamps to the first or last value outside the keyframe span. Inside the span, it eases the
     * fraction through the left keyframe's control points and blends linearly. Example: keyframes
     * (0,0) and (1000,100) at time 500 give 50 if the easing maps 0.5 to 0.5.
     */
    private fun interpolate(currentTimeMs: Long, keyframes: List<Keyframe>?, defaultValue: Float): Float {
        // Null or empty keyframes return the static default.
        if (keyframes.isNullOrEmpty()) return defaultValue
        // A sorted copy is made on every call, so callers may pass keyframes in any order.
        val sorted = keyframes.sortedBy { it.timeMs }
        // A single keyframe always hits one of these two clamps.
        if (currentTimeMs <= sorted.first().timeMs) return sorted.first().value
        if (currentTimeMs >= sorted.last().timeMs) return sorted.last().value
        
        // Segments are scanned in time order, and the first one that brackets the time is used.
        for (i in 0 until sorted.size - 1) {
            val leftKf = sorted[i]
            val rightKf = sorted[i + 1]
            // Both ends are inclusive, so a time equal to a shared keyframe time falls into the
            // earlier segment.
            if (currentTimeMs >= leftKf.timeMs && currentTimeMs <= rightKf.timeMs) {
                // Duration is floored at 1 ms so that two keyframes at the same time cannot cause
                // a division by zero.
                val duration = (rightKf.timeMs - leftKf.timeMs).toFloat().coerceAtLeast(1f)
                val fraction = (currentTimeMs - leftKf.timeMs) / duration
                // Easing uses only the left keyframe's control points; the right keyframe's
                // control points shape the following segment.
                val easing = CubicBezierInterpolator(leftKf.cp1x, leftKf.cp1y, leftKf.cp2x, leftKf.cp2y).getInterpolation(fraction)
                return leftKf.value + easing * (rightKf.value - leftKf.value)
            }
        }
        // The clamps above ensure some segment brackets the time, so this return is not reached.
        return defaultValue
    }
}
