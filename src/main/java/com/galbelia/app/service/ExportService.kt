/*
 * Runs a video or audio export as a foreground Android service. The start intent carries the
 * project's layers and settings as JSON and scalars, and a worker thread parses them, flattens
 * nested compositions, prepares one input per layer and hands everything to a native encoder in
 * one call. Each flattened layer becomes an index into many parallel arrays: media sources get a
 * detached file descriptor, images are copied to cache, and text, shape and solid layers are
 * painted to cache PNGs. ExportFrameBaker precomputes effects, adjustments and keyframed
 * transforms over the export's frames, the encoder writes a cache temp file that is then copied
 * into MediaStore, and status goes out through a static listener, a package-local broadcast and
 * notifications. The isExporting flag allows one export at a time per service instance.
 */
package com.galbelia.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat

import com.galbelia.app.export.ExportFrameBaker
import com.galbelia.app.ui.editor.components.RoundedBackgroundSpan

import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream

import org.json.JSONArray
import org.json.JSONObject

class ExportService : Service() {

    /**
     * Constants shared with whoever listens for progress: the action name and extra keys must
     * match what receivers read. The notification id is used for the ongoing progress
     * notification, and the completion notice is posted under the next id.
     */
    companion object {
        const val CHANNEL_ID = "export_channel"
        const val NOTIFICATION_ID = 999
        const val ACTION_EXPORT_PROGRESS = "com.galbelia.app.EXPORT_PROGRESS"
        const val EXTRA_PROGRESS = "progress"
        const val EXTRA_STATUS = "status"
        const val EXTRA_OUTPUT_PATH = "outputPath"
        const val EXTRA_ERROR = "error"

        /**
         * Process-wide callback receiving progress, status, the output path or saved Uri, and an
         * optional error. It lives in the companion, so it outlives any one service instance and
         * is invoked from whichever thread reports status, such as the export worker thread; a
         * listener that touches UI must move to the main thread itself.
         */
        var progressListener: ((Int, String, String, String?) -> Unit)? = null
    }

    /**
     * Set on the main thread in onStartCommand and cleared on the worker thread when the export
     * finishes or fails; while it is true, further start commands are dropped rather than queued.
     */
    private var isExporting = false
    /**
     * Remembered at export start so updateProgress, which only receives a percentage, can include
     * the path with each RUNNING status.
     */
    private var lastOutputPath: String? = null

    /**
     * Loads the native export library when the service object is constructed, before onCreate;
     * nativeStartExport cannot run without it. Repeated loads of the same library in one process
     * are ignored by the runtime.
     */
    init {
        System.loadLibrary("galbelia_core_v2")
    }

    /**
     * The channel has to exist before startForeground posts the first notification on it.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * Reads the export settings from the intent, enters the foreground and runs performExport on a
     * new thread so encoding never blocks the main thread. Missing extras take defaults: an intent
     * carrying only layers and outputPath exports 1080p at 30 fps as H.264 with audio, against a
     * 1920×1080 composition.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as after a sticky restart, or a second request during an export is
        // dropped. The service only stops itself when idle, so an export that is already running
        // keeps its service alive.
        if (intent == null || isExporting) {
            if (!isExporting) stopSelf()
            return START_NOT_STICKY
        }

        // Layer, effect and disabled-effect data arrive as JSON strings; absent extras become an
        // empty array or object so parsing still succeeds.
        val layersJson = intent.getStringExtra("layers") ?: "[]"
        val effectParamsJson = intent.getStringExtra("effectParams") ?: "{}"
        val disabledEffectsJson = intent.getStringExtra("disabledEffects") ?: "{}"
        val resolution = intent.getStringExtra("resolution") ?: "1080p"
        val fps = intent.getIntExtra("fps", 30)
        val quality = intent.getStringExtra("quality") ?: "High"
        val outputPath = intent.getStringExtra("outputPath") ?: ""
        val projectDurationMs = intent.getLongExtra("projectDurationMs", 0L)
        val videoCodec = intent.getStringExtra("videoCodec") ?: "video/avc"
        val exportMode = intent.getStringExtra("exportMode") ?: "video_audio"
        val customBitrate = intent.getIntExtra("customBitrate", 0)
        // Clamped to at least 1 because performExport divides width by height for the aspect
        // ratio; a zero height would give an infinite ratio.
        val compWidth = intent.getIntExtra("compWidth", 1920).coerceAtLeast(1)
        val compHeight = intent.getIntExtra("compHeight", 1080).coerceAtLeast(1)
        // Packed ARGB in a Long; the default is opaque black.
        val compBgColor = intent.getLongExtra("compBgColor", 0xFF000000L)

        // outputPath is required: its suffix picks WAV, M4A or MP4 output, and it is the path
        // reported in FAILED statuses.
        if (outputPath.isEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Set before the thread starts, so a start command arriving immediately afterwards is
        // already rejected.
        isExporting = true
        // Enters the foreground with an indeterminate progress notification before any work
        // begins.
        startForegroundServiceNotification()

        // performExport catches failures of its encode-and-save stage itself; this catch receives
        // the earlier ones, such as malformed layer JSON, an empty layer list, an unreadable
        // source or a failed PNG bake, and reports them the same way before stopping the service.
        val thread = Thread {
            try {
                performExport(
                    layersJson, effectParamsJson, disabledEffectsJson, resolution, fps, quality, outputPath, projectDurationMs, videoCodec,
                    exportMode, customBitrate, compWidth, compHeight, compBgColor
                )
            } catch (e: Exception) {
                isExporting = false
                broadcastStatus("FAILED", 0, outputPath, e.message ?: "Unknown error")
                showCompletionNotification(false, outputPath, e.message)
                stopSelf()
            }
        }
        thread.start()

        // If the process is killed, the system may recreate the service and call onStartCommand
        // with a null intent, which the first check turns into an immediate stop.
        return START_STICKY
    }

    /**
     * Reports a running percentage through the listener and broadcast and through the ongoing
     * notification. It uses the path stored by performExport, or an empty string if no export has
     * started yet, and runs on whatever thread calls it.
     */
    fun updateProgress(progress: Int) {
        broadcastStatus("RUNNING", progress, lastOutputPath ?: "")
        updateNotificationProgress(progress)
    }

    /**
     * Does the whole export on the worker thread in stages: parse layers and size the output,
     * flatten and order render layers, fill one input per layer into parallel arrays, bake the GPU
     * timelines, then encode natively into a cache file and publish it to MediaStore. Inputs
     * opened or written before encoding are released through releaseExportInputs when a later step
     * throws. Once the temp file is being opened, every failure is caught here, cleaned up and
     * reported as FAILED instead of being rethrown.
     */
    private fun performExport(
        layersJson: String,
        effectParamsJson: String,
        disabledEffectsJson: String,
        resolutionStr: String,
        fps: Int,
        quality: String,
        outputPath: String,
        projectDurationMs: Long,
        videoCodec: String,
        exportMode: String,
        customBitrate: Int,
        compWidth: Int,
        compHeight: Int,
        compBgColor: Long
    ) {
        lastOutputPath = outputPath

        // Parse layers JSON array
        val layersArray = JSONArray(layersJson)
        // Top-level layers as sent; compositions still hold their children in nestedLayers at this
        // point.
        val rawTopLayers = mutableListOf<TimelineLayerData>()
        for (i in 0 until layersArray.length()) {
            val obj = layersArray.getJSONObject(i)
            rawTopLayers.add(parseLayer(obj))
        }

        // Resolve dimensions from composition preset (Native uses comp resolution)
        val compRatio = compWidth.toFloat() / compHeight.toFloat()
        // Fits the shorter side of the composition to the target and scales the longer side by the
        // aspect ratio. For a 1920×1080 comp, 720 gives (1280, 720); for a 1080×1920 comp, ratio
        // 0.5625, it gives (720, 1280).
        fun res(target: Int): Pair<Int, Int> =
            if (compWidth >= compHeight) Pair((target * compRatio).toInt(), target)
            else Pair(target, (target / compRatio).toInt())
        // Each side is then rounded up to an even number, as 4:2:0 video encoding expects: a
        // Native 1921×1080 comp becomes 1922×1080, while 1280 stays 1280.
        val (width, height) = when (resolutionStr) {
            "720p" -> res(720)
            "4K" -> res(2160)
            "Original", "Native", "Custom" -> Pair(compWidth, compHeight)
            else -> res(1080)
        }.let { Pair((it.first + 1) / 2 * 2, (it.second + 1) / 2 * 2) }

        // Null layers are left out of the render
        val allLayers = extractAllLayers(rawTopLayers).filter { !it.id.startsWith("null") }
        // Adjustment layers, whose ids start with adj, move to the front because false sorts
        // before true; all others keep their flattened order. For example [video0, adj1, text2]
        // becomes [adj1, video0, text2]. This order fixes the index of every parallel array below
        // and the id list handed to ExportFrameBaker.
        val flattenedLayers = allLayers.sortedWith(
            compareBy<TimelineLayerData> { !it.id.startsWith("adj") }
                .thenBy { allLayers.indexOf(it) }
        )
        // Thrown before any file or descriptor is touched, so the catch in onStartCommand reports
        // it.
        if (flattenedLayers.isEmpty()) {
            throw Exception("No visible layers to export.")
        }

        // Output file setup
        val outputFile = File(outputPath)
        // Prepares the caller's path by creating its parents and removing an existing file. The
        // encoded result itself goes to a cache temp file and then to MediaStore, not to this
        // path.
        outputFile.parentFile?.mkdirs()
        if (outputFile.exists()) {
            outputFile.delete()
        }

        val layerCount = flattenedLayers.size
        // Every array that follows has one slot per flattened layer. Descriptors start at -1 so
        // releaseExportInputs can tell which slots hold an open descriptor and skip the rest.
        val fds = IntArray(layerCount) { -1 }
        val staticImagePaths = arrayOfNulls<String>(layerCount)
        val isAdjustment = BooleanArray(layerCount)

        val sourceUris = arrayOfNulls<String>(layerCount)
        val startTimes = LongArray(layerCount)
        val durations = LongArray(layerCount)
        val offsets = LongArray(layerCount)
        val scales = FloatArray(layerCount)
        val rotations = FloatArray(layerCount)
        val opacities = FloatArray(layerCount)
        val posX = FloatArray(layerCount)
        val posY = FloatArray(layerCount)
        val anchorX = FloatArray(layerCount)
        val anchorY = FloatArray(layerCount)
        val transitionIds = arrayOfNulls<String>(layerCount)
        val transitionDurationMss = LongArray(layerCount)
        val transitionAlignments = IntArray(layerCount)
        val transitionTypes = IntArray(layerCount)
        val isOutgoings = BooleanArray(layerCount)
        val incomingTransitionIds = arrayOfNulls<String>(layerCount)
        val incomingTransitionDurationMss = LongArray(layerCount)
        val incomingTransitionAlignments = IntArray(layerCount)
        val incomingTransitionTypes = IntArray(layerCount)
        val volumes = FloatArray(layerCount)
        val pans = FloatArray(layerCount)
        val fadeInMss = LongArray(layerCount)
        val fadeOutMss = LongArray(layerCount)
        val speeds = FloatArray(layerCount)

        // Cache files created for this export; they are deleted after the native call returns or
        // throws, or by releaseExportInputs on an earlier failure.
        val tempAssetFiles = mutableListOf<String>()

        // Each layer gets exactly one kind of visual input: an adjustment flag, a baked PNG path,
        // a copied image path or a media file descriptor. Its timing, transform, transition and
        // audio values are copied after that.
        for (i in 0 until layerCount) {
            val layer = flattenedLayers[i]
            val uri = layer.uri

            // Layers without a uri are either adjustment layers, which need no pixels, or
            // generated visuals such as text, shapes and solids, which are rendered to a PNG at
            // the output size.
            if (uri.isNullOrEmpty()) {
                if (layer.id.startsWith("adj")) {
                    fds[i] = -1
                    staticImagePaths[i] = null
                    isAdjustment[i] = true
                } else {
                    fds[i] = -1
                    isAdjustment[i] = false
                    // A failed bake closes the descriptors opened for earlier layers and deletes
                    // their temp files before the error propagates.
                    val bakedPath = try {
                        bakeStaticLayerToPng(layer, width, height)
                    } catch (e: Exception) {
                        releaseExportInputs(fds, tempAssetFiles)
                        throw e
                    }
                    staticImagePaths[i] = bakedPath
                    tempAssetFiles.add(bakedPath)
                }
            } else {
                // The uri may arrive percent-encoded; if decoding throws, the raw string is used
                // as is.
                val decodedPath = try {
                    java.net.URLDecoder.decode(uri, "UTF-8")
                } catch (e: Exception) {
                    uri
                }
                // Image detection is layered: id prefixes, words in the layer name, extension-like
                // substrings of the uri, and last the MIME type reported by the content resolver.
                // Any one match sends the layer down the image path.
                val isImageLayer = layer.id.startsWith("img") || layer.id.startsWith("image") || layer.id.startsWith("gif") ||
                                   layer.name.contains("image", ignoreCase = true) || layer.name.contains("img", ignoreCase = true) ||
                                   layer.name.contains("gif", ignoreCase = true)

                val isImageExtension = isImageLayer ||
                                       uri.lowercase().let { p ->
                                           p.contains(".png") ||
                                           p.contains(".jpg") ||
                                           p.contains(".jpeg") ||
                                           p.contains(".webp") ||
                                           p.contains(".gif") ||
                                           p.contains(".bmp") ||
                                           p.contains(".heic") ||
                                           p.contains("image")
                                       } ||
                                       try {
                                           contentResolver.getType(Uri.parse(java.net.URLDecoder.decode(uri, "UTF-8")))?.startsWith("image/") == true
                                       } catch (e: Exception) {
                                           false
                                       }

                // Images are copied whole into the cache and passed to native code as a file path;
                // all other media are passed as an open descriptor.
                if (isImageExtension) {
                    val tempAssetFile = File(cacheDir, "export_img_${layer.id}.png")
                    try {
                        val uriObj = Uri.parse(decodedPath)
                        // When the resolver returns no stream, nothing is copied and the cache
                        // path below is still recorded for this layer.
                        contentResolver.openInputStream(uriObj)?.use { input ->
                            FileOutputStream(tempAssetFile).use { output ->
                                input.copyTo(output)
                            }
                        }
                    } catch (e: Exception) {
                        // Removes the partial copy and all earlier inputs, then rethrows with the
                        // layer id in the message.
                        tempAssetFile.delete()
                        releaseExportInputs(fds, tempAssetFiles)
                        throw Exception("Failed to copy image layer ${layer.id}: ${e.message}")
                    }
                    fds[i] = -1
                    staticImagePaths[i] = tempAssetFile.absolutePath
                    tempAssetFiles.add(tempAssetFile.absolutePath)
                    isAdjustment[i] = false
                } else {
                    try {
                        val uriObj = Uri.parse(decodedPath)
                        val pfd = contentResolver.openFileDescriptor(uriObj, "r")
                            ?: throw Exception("Could not open file descriptor for $decodedPath")
                        // detachFd hands over the raw descriptor number and leaves the
                        // ParcelFileDescriptor owning nothing, so closing it falls to this code:
                        // releaseExportInputs on a later failure before encoding, otherwise it
                        // goes to the native call as a plain int.
                        fds[i] = pfd.detachFd()
                    } catch (e: Exception) {
                        releaseExportInputs(fds, tempAssetFiles)
                        throw Exception("Failed to open source file: ${e.message}")
                    }
                    staticImagePaths[i] = null
                    isAdjustment[i] = false
                }
            }

            // Every layer with a uri also passes its decoded uri string, including images and
            // media whose contents travel by path or descriptor; layers without one pass null.
            val finalDecodedUri = layer.uri?.let {
                try {
                    java.net.URLDecoder.decode(it, "UTF-8")
                } catch (e: Exception) {
                    it
                }
            }
            sourceUris[i] = finalDecodedUri
            startTimes[i] = layer.startTimeMs
            durations[i] = layer.durationMs
            offsets[i] = layer.mediaStartOffsetMs
            scales[i] = layer.scale
            rotations[i] = layer.rotationAngle
            opacities[i] = layer.opacityVal
            posX[i] = layer.posX
            posY[i] = layer.posY
            anchorX[i] = layer.anchorX
            anchorY[i] = layer.anchorY

            transitionIds[i] = layer.transitionId
            transitionDurationMss[i] = layer.transitionDurationMs
            transitionAlignments[i] = layer.transitionAlignment
            // Transition types are shifted by one so that 0 can mean no transition: a stored type
            // 0 with an id becomes 1, and a missing id gives 0 whatever the stored type. The
            // incoming transition follows the same rule.
            transitionTypes[i] = if (!layer.transitionId.isNullOrEmpty()) layer.transitionType + 1 else 0
            isOutgoings[i] = layer.isOutgoing

            incomingTransitionIds[i] = layer.incomingTransitionId
            incomingTransitionDurationMss[i] = layer.incomingTransitionDurationMs
            incomingTransitionAlignments[i] = layer.incomingTransitionAlignment
            incomingTransitionTypes[i] = if (!layer.incomingTransitionId.isNullOrEmpty()) layer.incomingTransitionType + 1 else 0

            // Audio params
            volumes[i] = layer.volume
            pans[i] = layer.pan
            fadeInMss[i] = layer.fadeInMs
            fadeOutMss[i] = layer.fadeOutMs
            speeds[i] = layer.speed
        }

        // Calculate the span of visible content layers (excluding adjustment/camera/null layers)
        val mainLayerEnd = flattenedLayers.filter {
            // Only content layers count toward the end time, so an adjustment or camera layer
            // running past the last clip does not lengthen the export. Example: clips ending at
            // 5000 and 8000 ms plus an adj_ layer ending at 12000 give 8000.
            !it.id.startsWith("adj_") && !it.id.startsWith("camera_") && !it.id.startsWith("null")
        }.maxOfOrNull { it.startTimeMs + it.durationMs }

        // Use the content-based duration if available, otherwise fall back to the caller's value or layer bounds
        val effectiveDuration = if (mainLayerEnd != null && mainLayerEnd > 0) {
            mainLayerEnd
        } else if (projectDurationMs > 0L) {
            projectDurationMs
        } else {
            // Reached only when no content layer ends after zero and no positive project duration
            // was passed; flattenedLayers is non-empty here, so maxOf cannot throw.
            flattenedLayers.maxOf { it.startTimeMs + it.durationMs }
        }
        val totalDuration = effectiveDuration

        // A positive customBitrate wins; otherwise 720p gets 5 Mbit/s, 4K 30 Mbit/s and every
        // other setting, including Native, 10 Mbit/s.
        val targetBitrate = if (customBitrate > 0) {
            customBitrate
        } else {
            when (resolutionStr) {
                "720p" -> 5_000_000
                "4K" -> 30_000_000
                else -> 10_000_000
            }
        }

        // Parse effect params and disabled effects passed with the intent
        val parsedEffectParams = ExportFrameBaker.parseEffectParams(effectParamsJson)
        val parsedDisabledEffects = ExportFrameBaker.parseDisabledEffects(disabledEffectsJson)
        android.util.Log.i("After Motion-Export", "Parsed effectParams: $parsedEffectParams")
        android.util.Log.i("After Motion-Export", "Parsed disabledEffects: $parsedDisabledEffects")

        // Map parsed layers to ExportFrameBaker.ExportLayer and bake GPU effect frames
        val exportLayers = rawTopLayers.map { mapToExportLayer(it) }
        // The baker gets the unflattened tree, with nesting and keyframes intact, plus the
        // flattened ids in render order, and returns the GPU timeline arrays for totalDuration at
        // fps. A failure here releases every prepared input before rethrowing.
        val bakedFrames = try {
            ExportFrameBaker.bake(exportLayers, flattenedLayers.map { it.id }, totalDuration, fps, parsedEffectParams, parsedDisabledEffects)
        } catch (e: Exception) {
            releaseExportInputs(fds, tempAssetFiles)
            throw e
        }
        android.util.Log.i("After Motion-Export", "Baked ${bakedFrames.effectTypes.size} export frames with GPU effect timeline")

        // Only the suffix of the caller's path decides the container; anything other than .wav or
        // .m4a is encoded as .mp4.
        val isWav = outputPath.endsWith(".wav")
        val isM4a = outputPath.endsWith(".m4a")
        val ext = when {
            isWav -> ".wav"
            isM4a -> ".m4a"
            else -> ".mp4"
        }
        val outputFileName = "galbelia_export_${System.currentTimeMillis()}$ext"
        // Cache file named with the current time; it receives the encoder's output before the copy
        // into MediaStore.
        val tempFile = File(cacheDir, "temp_export_${System.currentTimeMillis()}$ext")

        android.util.Log.e("After Motion-Export", "=== EXPORT START === tempFile=${tempFile.absolutePath}")
        var savedUri: Uri? = null
        try {
            // Opened read-write, created if absent and truncated; the raw descriptor is detached
            // so the native encoder can write to it directly.
            val pfd = ParcelFileDescriptor.open(
                tempFile,
                ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE
            ) ?: throw Exception("Failed to open local temporary file descriptor.")
            val tempFd = pfd.detachFd()
            android.util.Log.e("After Motion-Export", "Temp FD obtained: $tempFd")

            android.util.Log.e("After Motion-Export", "Calling nativeStartExport with $layerCount layers, ${width}x${height}, fps=$fps, bitrate=$targetBitrate")
            try {
                // Argument order must match the native signature exactly: per-layer parallel
                // arrays, then the baked timelines, then composition and output settings, the temp
                // descriptor, the duration, per-layer audio arrays and finally the service itself
                // as the callback object. The code after it inspects the finished temp file, so
                // the call is treated as running the whole encode before returning.
                nativeStartExport(
                    fds,
                    staticImagePaths,
                    isAdjustment,
                    sourceUris,
                    startTimes,
                    durations,
                    offsets,
                    transitionIds,
                    transitionDurationMss,
                    transitionAlignments,
                    transitionTypes,
                    isOutgoings,
                    incomingTransitionIds,
                    incomingTransitionDurationMss,
                    incomingTransitionAlignments,
                    incomingTransitionTypes,
                    scales,
                    rotations,
                    opacities,
                    posX,
                    posY,
                    anchorX,
                    anchorY,
                    // GPU effect timeline
                    bakedFrames.effectTypes,
                    bakedFrames.blurRadii,
                    bakedFrames.blurDirX,
                    bakedFrames.blurDirY,
                    bakedFrames.repeatEdge,
                    bakedFrames.blurChannels,
                    bakedFrames.gBlurRadii,
                    bakedFrames.gBlurDirX,
                    bakedFrames.gBlurDirY,
                    bakedFrames.lBlurRadii,
                    bakedFrames.digGlitchDisplacement,
                    bakedFrames.digGlitchContrast,
                    bakedFrames.digGlitchBlockHeight,
                    bakedFrames.scanGlitchWaviness,
                    bakedFrames.scanGlitchSpeed,
                    bakedFrames.chromaticSplitAmount,
                    bakedFrames.vhsNoiseIntensity,
                    bakedFrames.benderJitterAmount,
                    bakedFrames.tileWidthScale,
                    bakedFrames.tileHeightScale,
                    bakedFrames.tileMirrorEdges,
                    // GPU adjustment timeline
                    bakedFrames.brightness,
                    bakedFrames.contrast,
                    bakedFrames.saturation,
                    bakedFrames.filterTypes,
                    bakedFrames.filterIntensities,
                    bakedFrames.exposures,
                    bakedFrames.shadows,
                    bakedFrames.highlights,
                    bakedFrames.sharpens,
                    bakedFrames.temperatures,
                    bakedFrames.tints,
                    bakedFrames.whites,
                    bakedFrames.blacks,
                    // GPU transform timeline
                    bakedFrames.posX,
                    bakedFrames.posY,
                    bakedFrames.scale,
                    bakedFrames.rotation,
                    bakedFrames.opacity,
                    bakedFrames.anchorX,
                    bakedFrames.anchorY,
                    bakedFrames.targetPosUs,
                    // GPU pass-phase effects
                    bakedFrames.passEffectTypes,
                    bakedFrames.passParam1,
                    bakedFrames.passParam2,
                    bakedFrames.passParam3,
                    bakedFrames.passStride,
                    // End GPU timeline
                    compWidth,
                    compHeight,
                    compBgColor,
                    width,
                    height,
                    fps,
                    targetBitrate,
                    videoCodec,
                    exportMode,
                    tempFd,
                    effectiveDuration,
                    volumes,
                    pans,
                    fadeInMss,
                    fadeOutMss,
                    speeds,
                    this
                )
            } catch (e: Exception) {
                // If native code throws, the temp descriptor is adopted back and closed here, and
                // the error moves on to the outer catch.
                try {
                    ParcelFileDescriptor.adoptFd(tempFd).close()
                } catch (closeEx: Exception) {}
                throw e
            } finally {
                // Runs on both outcomes: copied images and baked PNGs are not needed once the
                // encoder has run or failed.
                tempAssetFiles.forEach {
                    val assetFile = java.io.File(it)
                    if (assetFile.exists()) {
                        assetFile.delete()
                    }
                }
            }

            android.util.Log.e("After Motion-Export", "nativeStartExport returned! Checking temp file...")
            try {
                // Wraps the temp descriptor number in a FileDescriptor by setting its private
                // descriptor field through reflection, flushes it to storage with sync, then
                // closes the stream, which also closes that descriptor. Any failure is only
                // logged; the size check below still decides whether the export counts as
                // successful.
                val fdField = FileDescriptor::class.java.getDeclaredField("descriptor")
                fdField.isAccessible = true
                val fd = FileDescriptor()
                fdField.setInt(fd, tempFd)
                val fos = FileOutputStream(fd)
                fos.fd.sync()
                fos.close()
            } catch (e: Exception) {
                android.util.Log.w("After Motion-Export", "FD close attempt: ${e.message}")
            }

            val tempSize = tempFile.length()
            android.util.Log.e("After Motion-Export", "Temp file size after native export: $tempSize bytes")
            // An empty temp file is treated as a failed encode even when the native call returned
            // normally.
            if (tempSize == 0L) {
                throw Exception("Native export produced 0-byte file. Muxer likely failed to start.")
            }

            // Audio goes to the music collection and video to the movies collection, each under a
            // fixed subfolder. The MediaStore name is a fixed prefix plus the time in seconds plus
            // the extension, which differs from the millisecond-based cache name.
            val isAudio = ext == ".wav" || ext == ".m4a"
            val timestamp = System.currentTimeMillis() / 1000
            val targetFolder = if (isAudio) {
                "${Environment.DIRECTORY_MUSIC}/After Motion"
            } else {
                "${Environment.DIRECTORY_MOVIES}/After Motion"
            }
            val exportFolder = targetFolder
            val fileName = if (isAudio) "galbelia_audio_$timestamp$ext" else "galbelia_export_$timestamp.mp4"
            // WAV is registered as audio/x-wav, M4A as audio/mp4 and everything else as video/mp4.
            val mimeType = if (isWav) "audio/x-wav" else if (isAudio) "audio/mp4" else "video/mp4"

            // DATE_ADDED and DATE_MODIFIED take seconds, while DATE_TAKEN, set for video only,
            // takes milliseconds. On Android 10 and later the row goes into the relative folder
            // and is marked pending, so other apps do not see the file while bytes are still being
            // copied.
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.DATE_ADDED, timestamp)
                put(MediaStore.MediaColumns.DATE_MODIFIED, timestamp)
                if (!isAudio) {
                    put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis())
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, exportFolder)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }

            savedUri = if (isAudio) {
                contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues)
            } else {
                contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
            }

            // savedUri is assigned before this check, so the catch below can delete the row if the
            // copy fails.
            val insertedUri = savedUri ?: throw Exception("Failed to insert media record into MediaStore.")

            // Streams the temp file into the new row; a null output stream becomes an exception
            // that the catch below reports and cleans up.
            contentResolver.openOutputStream(insertedUri)?.use { out ->
                tempFile.inputStream().use { inStream ->
                    inStream.copyTo(out)
                }
            } ?: throw Exception("Failed to open output stream for MediaStore Uri.")

            android.util.Log.e("After Motion-Export", "Copied $tempSize bytes to MediaStore")

            // Clearing IS_PENDING publishes the finished file to other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.clear()
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                contentResolver.update(insertedUri, contentValues, null, null)
            }

            // Rebuilt from the external storage root, the folder and the name; it is used for the
            // media scan, the log and the notification, not for writing.
            val absolutePath = java.io.File(
                Environment.getExternalStorageDirectory(),
                "$exportFolder/$fileName"
            ).absolutePath

            // The scanner request and the scan broadcast below are both best-effort prompts for
            // galleries to pick up the file; a failing broadcast is ignored.
            android.media.MediaScannerConnection.scanFile(
                applicationContext,
                arrayOf(absolutePath),
                arrayOf(mimeType),
                null
            )

            try {
                val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                mediaScanIntent.data = insertedUri
                sendBroadcast(mediaScanIntent)
            } catch (e: Exception) {}

            // On success the temp file is removed, the flag cleared and the saved MediaStore Uri,
            // not the caller's path, is broadcast with progress 100.
            tempFile.delete()
            isExporting = false

            android.util.Log.e("After Motion-Export", "=== EXPORT SUCCESS === size=$tempSize path=$absolutePath")
            broadcastStatus("SUCCESS", 100, insertedUri.toString())
            showCompletionNotification(true, absolutePath)
            stopSelf()

        } catch (e: Exception) {
            // Cleanup for any failure after the temp file stage begins: the partial temp file and
            // any MediaStore row already inserted are removed, so no pending or half-written entry
            // is left, then FAILED is reported with the caller's path.
            android.util.Log.e("After Motion-Export", "=== EXPORT FAILED === ${e.message}", e)
            if (tempFile.exists()) {
                android.util.Log.e("After Motion-Export", "Temp file exists on failure, size=${tempFile.length()}")
                tempFile.delete()
            }
            if (savedUri != null) {
                try {
                    contentResolver.delete(savedUri!!, null, null)
                } catch (cleanupEx: Exception) {}
            }
            isExporting = false
            broadcastStatus("FAILED", 0, outputPath, e.message ?: "Native compiler error: ${e.javaClass.simpleName}")
            showCompletionNotification(false, outputPath, e.message)
            stopSelf()
        }
    }

    /**
     * Turns one layer object into TimelineLayerData, recursing into nestedLayers only for
     * compositions. Missing keys take defaults such as 1000 ms duration, 10000 ms source duration,
     * scale and opacity of 100, speed 1 and centred text, so partial objects still parse.
     */
    private fun parseLayer(obj: JSONObject): TimelineLayerData {
        // Colours come as the packed bits of a Compose Color, the way ProjectStore.toJson writes a layer.
        fun colorArgb(key: String, default: Int) = if (obj.has(key)) Color(obj.optLong(key).toULong()).toArgb() else default
        val startTimeMs = obj.optLong("startTimeMs", 0L)
        val durationMs = obj.optLong("durationMs", 1000L)
        // Effect names are copied in order; a missing array gives an empty list.
        val effectsJsonArray = obj.optJSONArray("effects")
        val effectsList = mutableListOf<String>()
        if (effectsJsonArray != null) {
            for (i in 0 until effectsJsonArray.length()) {
                effectsList.add(effectsJsonArray.optString(i))
            }
        }

        val isComposition = obj.optBoolean("isComposition", false)
        val nestedLayers = mutableListOf<TimelineLayerData>()
        // Children of a composition are parsed with the same rules, so compositions can nest to
        // any depth.
        if (isComposition) {
            val nestedArray = obj.optJSONArray("nestedLayers")
            if (nestedArray != null) {
                for (i in 0 until nestedArray.length()) {
                    nestedLayers.add(parseLayer(nestedArray.getJSONObject(i)))
                }
            }
        }

        // Optional string fields map both an empty string and the text null to Kotlin null, since
        // org.json's optString returns the text null for a JSON null value.
        return TimelineLayerData(
            id = obj.optString("id", ""),
            name = obj.optString("name", "Layer"),
            durationMs = durationMs,
            startTimeMs = startTimeMs,
            mediaStartOffsetMs = obj.optLong("mediaStartOffsetMs", 0L),
            sourceDurationMs = obj.optLong("sourceDurationMs", 10000L),
            uri = obj.optString("uri", "").takeIf { it.isNotEmpty() && it != "null" },
            isVisible = obj.optBoolean("isVisible", true),
            isAudioEnabled = obj.optBoolean("isAudioEnabled", true),
            isComposition = isComposition,
            transitionId = obj.optString("transitionId", "").takeIf { it.isNotEmpty() && it != "null" },
            transitionDurationMs = obj.optLong("transitionDurationMs", 0L),
            transitionAlignment = obj.optInt("transitionAlignment", 0),
            transitionType = obj.optInt("transitionType", 0),
            isOutgoing = obj.optBoolean("isOutgoing", false),
            incomingTransitionId = obj.optString("incomingTransitionId", "").takeIf { it.isNotEmpty() && it != "null" },
            incomingTransitionDurationMs = obj.optLong("incomingTransitionDurationMs", 0L),
            incomingTransitionAlignment = obj.optInt("incomingTransitionAlignment", 0),
            incomingTransitionType = obj.optInt("incomingTransitionType", 0),
            nestedLayers = nestedLayers,
            effects = effectsList,
            keyframesJson = obj.optString("keyframes", ""),
            speed = obj.optDouble("speed", 1.0).toFloat(),
            scale = obj.optDouble("scale", 100.0).toFloat(),
            rotationAngle = obj.optDouble("rotationAngle", 0.0).toFloat(),
            opacityVal = obj.optDouble("opacityVal", 100.0).toFloat(),
            posX = obj.optDouble("posX", 0.0).toFloat(),
            posY = obj.optDouble("posY", 0.0).toFloat(),
            anchorX = obj.optDouble("anchorX", 0.0).toFloat(),
            anchorY = obj.optDouble("anchorY", 0.0).toFloat(),
            parentLayerId = obj.optString("parentLayerId", "").takeIf { it.isNotEmpty() && it != "null" },
            trackIndex = obj.optInt("trackIndex", 0),
            color = colorArgb("color", 0),
            textVal = obj.optString("textVal", "Text"),
            textColor = colorArgb("textColor", 0xFFFFFFFF.toInt()),
            textSize = obj.optDouble("textSize", 36.0).toFloat(),
            textAlignment = obj.optString("textAlignment", "Center"),
            textFontFamily = obj.optString("textFontFamily", "SansSerif"),
            textFontStyle = obj.optString("textFontStyle", "Normal"),
            textLetterSpacing = obj.optDouble("textLetterSpacing", 0.0).toFloat(),
            textLineHeight = obj.optDouble("textLineHeight", 1.2).toFloat(),
            textHasShadow = obj.optBoolean("textHasShadow", true),
            textStrokeColor = colorArgb("textStrokeColor", 0),
            textStrokeWidth = obj.optDouble("textStrokeWidth", 0.0).toFloat(),
            textBgColor = colorArgb("textBgColor", 0),
            textShadowColor = colorArgb("textShadowColor", 0xFF000000.toInt()),
            textShadowRadius = obj.optDouble("textShadowRadius", 5.0).toFloat(),
            textShadowDx = obj.optDouble("textShadowDx", 2.5).toFloat(),
            textShadowDy = obj.optDouble("textShadowDy", 2.5).toFloat(),
            volume = obj.optDouble("volume", 1.0).toFloat(),
            pan = obj.optDouble("pan", 0.0).toFloat(),
            fadeInMs = obj.optLong("fadeInMs", 0L),
            fadeOutMs = obj.optLong("fadeOutMs", 0L),
            textBgPaddingH = obj.optDouble("textBgPaddingH", 12.0).toFloat(),
            textBgPaddingV = obj.optDouble("textBgPaddingV", 6.0).toFloat(),
            textBgCornerRadius = obj.optDouble("textBgCornerRadius", 8.0).toFloat(),
            textTransform = obj.optString("textTransform", "None"),
            textUnderline = obj.optBoolean("textUnderline", false),
            textStrikethrough = obj.optBoolean("textStrikethrough", false),
            isCaptionLayer = obj.optBoolean("isCaptionLayer", false),
            captionWordByWord = obj.optBoolean("captionWordByWord", false),
            captionHighlightType = obj.optString("captionHighlightType", "None"),
            captionHighlightColor = colorArgb("captionHighlightColor", 0),
            captionHighlightTextColor = colorArgb("captionHighlightTextColor", 0xFFFFFFFF.toInt())
        )
    }

    /**
     * Recursively flatten composition layers into a single list of render layers,
     * time-shifting and transforming nested layers into the parent's timeline span.
     * Caption layers with word highlighting are split into one layer per word.
     */
    private fun extractAllLayers(layers: List<TimelineLayerData>): List<TimelineLayerData> {
        val result = mutableListOf<TimelineLayerData>()
        for (layer in layers) {
            if (layer.isComposition) {
                val parentStart = layer.startTimeMs
                val parentEnd = layer.startTimeMs + layer.durationMs
                // Nested times are scaled by the parent's speed, shifted to the parent's start
                // and clipped to the parent's span.
                val parentSpeed = if (layer.speed > 0.01f) layer.speed else 1f
                // Example: a parent at 2000 ms lasting 4000 (end 6000) at speed 2, with a child at
                // -1000 lasting 4000, gives local -500 to 1500, shifted to 1500 to 3500, clipped
                // to 2000 to 3500, so duration 1500, and the media offset grows by (2000 − 1500) ×
                // 1 × 2 = 1000 ms. Children wholly outside the parent are dropped.
                val transformedNested = layer.nestedLayers.mapNotNull { nested ->
                    val localStart = (nested.startTimeMs / parentSpeed).toLong()
                    val localEnd = localStart + (nested.durationMs / parentSpeed).toLong()
                    val nestedStart = localStart + parentStart
                    val nestedEnd = localEnd + parentStart
                    if (nestedStart >= parentEnd || nestedEnd <= parentStart) return@mapNotNull null
                    val cs = maxOf(nestedStart, parentStart)
                    val ce = minOf(nestedEnd, parentEnd)
                    // At least 1 ms, so a clipped child never gets a zero duration.
                    val cd = maxOf(1L, ce - cs)
                    // shift media offset by (clip trim-in) scaled by both speeds
                    val cms = nested.mediaStartOffsetMs + (((cs - nestedStart) * nested.speed * parentSpeed).toLong())
                    // parent speed scales the nested playback rate
                    val outSpeed = nested.speed * parentSpeed
                    // Parent transforms are folded in simply: positions and rotations add, scale,
                    // opacity and volume multiply (scale and opacity as percentages), pan adds and
                    // is clamped to -1..1, and visibility and audio are ANDed, so hiding a
                    // composition hides its children.
                    nested.copy(
                        startTimeMs = cs,
                        durationMs = cd,
                        mediaStartOffsetMs = cms,
                        speed = outSpeed,
                        posX = nested.posX + layer.posX,
                        posY = nested.posY + layer.posY,
                        scale = nested.scale * (layer.scale / 100f),
                        rotationAngle = nested.rotationAngle + layer.rotationAngle,
                        opacityVal = nested.opacityVal * (layer.opacityVal / 100f),
                        volume = nested.volume * layer.volume,
                        pan = (nested.pan + layer.pan).coerceIn(-1f, 1f),
                        isVisible = nested.isVisible && layer.isVisible,
                        isAudioEnabled = nested.isAudioEnabled && layer.isAudioEnabled
                    )
                }
                // The transformed children are flattened again, so deeper compositions pick up
                // each ancestor's offsets in turn, and children hidden here are dropped by the
                // leaf check at the next level.
                result.addAll(extractAllLayers(transformedNested))
            } else {
                // Hidden leaf layers are skipped; compositions have no such check and rely on the
                // ANDed child visibility instead.
                if (!layer.isVisible) continue
                // Highlighted captions become one layer per word so each word gets a PNG with its
                // own highlight. Example: three words over 1000 ms give 333 ms slots starting at
                // 0, 333 and 666, the last lasting 334 to absorb the remainder; offsets 166, 499
                // and 833 mark the slot midpoints.
                if (layer.isCaptionLayer && layer.captionHighlightType != "None" && layer.textVal.isNotEmpty()) {
                    val words = layer.textVal.split(Regex("\\s+")).filter { it.isNotEmpty() }
                    if (words.isNotEmpty()) {
                        val wordDuration = layer.durationMs / words.size
                        words.forEachIndexed { index, _ ->
                            val start = layer.startTimeMs + (index * wordDuration)
                            val dur = if (index == words.size - 1) {
                                layer.durationMs - (index * wordDuration)
                            } else {
                                wordDuration
                            }
                            // Middle of the word's slot, used to pick the highlighted word when baking
                            val mediaOffset = (index * wordDuration) + (dur / 2L)
                            // The word index goes into the id and the full caption length into
                            // sourceDurationMs; bakeStaticLayerToPng divides offset by that
                            // length, so 499 / 1000 × 3 words = 1.497 picks word 1.
                            result.add(layer.copy(
                                id = "${layer.id}_word_$index",
                                startTimeMs = start,
                                durationMs = dur,
                                mediaStartOffsetMs = mediaOffset,
                                sourceDurationMs = layer.durationMs
                            ))
                        }
                    } else {
                        // Text made only of whitespace stays a single layer.
                        result.add(layer)
                    }
                } else {
                    result.add(layer)
                }
            }
        }
        return result
    }

    /**
     * Builds the baker's view of a layer, recursing into nested layers so the tree shape is kept
     * and parsing its keyframes JSON. Only timing, transform, effect, parent and transition fields
     * are passed; text, colour and audio values are not.
     */
    private fun mapToExportLayer(layer: TimelineLayerData): ExportFrameBaker.ExportLayer {
        // Parse keyframes from layer-specific keyframesJson
        val keyframesMap = ExportFrameBaker.parseKeyframes(layer.keyframesJson)

        // Debug: log what we're passing through
        android.util.Log.i("After Motion-Export", "Mapping layer ${layer.id} (${layer.name}) with effects ${layer.effects}")

        return ExportFrameBaker.ExportLayer(
            id = layer.id,
            startTimeMs = layer.startTimeMs,
            durationMs = layer.durationMs,
            mediaStartOffsetMs = layer.mediaStartOffsetMs,
            speed = layer.speed,
            effects = layer.effects,
            posX = layer.posX,
            posY = layer.posY,
            scale = layer.scale,
            rotationAngle = layer.rotationAngle,
            opacityVal = layer.opacityVal,
            anchorX = layer.anchorX,
            anchorY = layer.anchorY,
            parentLayerId = layer.parentLayerId,
            isComposition = layer.isComposition,
            nestedLayers = layer.nestedLayers.map { mapToExportLayer(it) },
            keyframes = keyframesMap,
            transitionId = layer.transitionId,
            transitionDurationMs = layer.transitionDurationMs,
            transitionAlignment = layer.transitionAlignment,
            isOutgoing = layer.isOutgoing,
            incomingTransitionId = layer.incomingTransitionId,
            incomingTransitionDurationMs = layer.incomingTransitionDurationMs,
            incomingTransitionAlignment = layer.incomingTransitionAlignment
        )
    }

    /**
     * Calls the in-process listener first, then sends a broadcast limited to this app's package.
     * The error extra is added only when present, so receivers must treat it as optional.
     */
    private fun broadcastStatus(status: String, progress: Int, outputPath: String, error: String? = null) {
        progressListener?.invoke(progress, status, outputPath, error)
        val intent = Intent(ACTION_EXPORT_PROGRESS).apply {
            setPackage(packageName)
            putExtra(EXTRA_STATUS, status)
            putExtra(EXTRA_PROGRESS, progress)
            putExtra(EXTRA_OUTPUT_PATH, outputPath)
            if (error != null) {
                putExtra(EXTRA_ERROR, error)
            }
        }
        sendBroadcast(intent)
    }

    /**
     * IMPORTANCE_LOW shows these notifications without sound; registering an existing channel id
     * again is allowed, so calling this from each onCreate is fine.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Video Export Engine",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(channel)
    }

    /**
     * Starts as an indeterminate bar until the first progress update arrives. On Android 10 and
     * later the data-sync foreground service type is passed with the call.
     */
    private fun startForegroundServiceNotification() {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Exporting Video Project")
            .setContentText("Initializing hardware renderer...")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setProgress(100, 0, true)
            .setOngoing(true)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Posts under the same id, replacing the ongoing notification with a determinate bar at the
     * given percentage.
     */
    private fun updateNotificationProgress(progress: Int) {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Exporting Video Project")
            .setContentText("Compiling frames and effects... ($progress%)")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setProgress(100, progress, false)
            .setOngoing(true)
            .build()
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * The ongoing notification is cancelled and the result is posted under the next id, so it is
     * separate from the foreground notification and remains after the service stops. It dismisses
     * itself when tapped, and on failure a null error falls back to a generic message.
     */
    private fun showCompletionNotification(success: Boolean, outputPath: String, error: String? = null) {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.cancel(NOTIFICATION_ID)

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(if (success) "Export Completed!" else "Export Failed")
            .setContentText(if (success) "Saved successfully to Internal Storage" else error ?: "An unexpected error occurred during rendering.")
            .setSmallIcon(if (success) android.R.drawable.stat_sys_download_done else android.R.drawable.stat_notify_error)
            .setAutoCancel(true)

        manager.notify(NOTIFICATION_ID + 1, builder.build())
    }

    /**
     * Renders a static visual layer (text, shape, or solid) to a temporary PNG file
     * at the specified output resolution, so it can be passed as a static image asset
     * to the native export engine. Text is rendered with word-wrapping.
     */
    private fun bakeStaticLayerToPng(layer: TimelineLayerData, width: Int, height: Int): String {
        // Every static layer is painted on a transparent bitmap the size of the output, so it
        // lines up with the video frame.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val isText = layer.id.startsWith("text") || layer.id.startsWith("caption")
        val isShape = layer.id.startsWith("shape")
        // Solid covers anything that is not text, shape or adjustment; the caller only sends
        // layers without a uri, so this is the fallback case.
        val isSolid = !isText && !isShape && !layer.id.startsWith("adj") && layer.uri == null

        if (isSolid) {
            canvas.drawColor(layer.color)
        } else if (isShape) {
            // The shape is read from substrings of the id; an id containing neither square nor
            // circle draws a star.
            val shapeType = when {
                layer.id.contains("square") -> "Square"
                layer.id.contains("circle") -> "Circle"
                else -> "Star"
            }
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = layer.color
                style = Paint.Style.FILL
            }
            val cx = width / 2f
            val cy = height / 2f
            // Scale layer designed at a 360px-wide reference to target resolution
            val widthRatio = width.toFloat() / 360f
            val baseSize = 160f * widthRatio
            when (shapeType) {
                "Square" -> {
                    val r = RectF(cx - baseSize / 2f, cy - baseSize / 2f, cx + baseSize / 2f, cy + baseSize / 2f)
                    canvas.drawRoundRect(r, 4f * widthRatio, 4f * widthRatio, paint)
                }
                "Circle" -> {
                    canvas.drawCircle(cx, cy, baseSize / 2f, paint)
                }
                else -> { // Star
                    // Ten points alternating between the outer radius and 40 percent of it,
                    // stepping 36 degrees from straight up, form a five-pointed star centred on
                    // the canvas.
                    val path = Path()
                    val outerRadius = baseSize / 2f
                    val innerRadius = outerRadius * 0.4f
                    val angleStep = Math.PI / 5
                    var angle = -Math.PI / 2
                    path.moveTo(cx, cy - outerRadius)
                    repeat(5) {
                        path.lineTo(cx + outerRadius * Math.cos(angle).toFloat(), cy + outerRadius * Math.sin(angle).toFloat())
                        angle += angleStep
                        path.lineTo(cx + innerRadius * Math.cos(angle).toFloat(), cy + innerRadius * Math.sin(angle).toFloat())
                        angle += angleStep
                    }
                    path.close()
                    canvas.drawPath(path, paint)
                }
            }
        } else if (isText) {
            val textAlignment = layer.textAlignment
            // Left and Right map to the layout's normal and opposite alignment; any other value
            // centres.
            val alignment = when (textAlignment) {
                "Left" -> Layout.Alignment.ALIGN_NORMAL
                "Center" -> Layout.Alignment.ALIGN_CENTER
                "Right" -> Layout.Alignment.ALIGN_OPPOSITE
                else -> Layout.Alignment.ALIGN_CENTER
            }
            
            val baseWidth = 360f
            // Text size, shadow, paddings and stroke width are defined against a 360 px width; at
            // 1080 px all are tripled, so size 36 becomes 108 px.
            val ratioW = width / baseWidth
            
            // Display names resolve to Android system font family names; any unmatched name falls
            // back to sans-serif.
            val fontFamilyName = when (layer.textFontFamily) {
                "SansSerif" -> "sans-serif"
                "Serif" -> "serif"
                "Monospace" -> "monospace"
                "Cursive" -> "cursive"
                "Casual" -> "casual"
                "Roboto Condensed" -> "sans-serif-condensed"
                "Roboto Condensed Light" -> "sans-serif-condensed-light"
                "Roboto Condensed Medium" -> "sans-serif-condensed-medium"
                "Roboto Medium" -> "sans-serif-medium"
                "Roboto Black" -> "sans-serif-black"
                "Roboto Thin" -> "sans-serif-thin"
                "Roboto Light" -> "sans-serif-light"
                "Noto Serif" -> "serif"
                "Serif Monospace" -> "serif-monospace"
                "Smallcaps" -> "sans-serif-smallcaps"
                "Samsung Regular" -> "sec-roboto-regular"
                "Samsung Light" -> "sec-roboto-light"
                "Samsung Condensed" -> "sec-roboto-condensed"
                else -> "sans-serif"
            }
            
            val typefaceStyle = when (layer.textFontStyle) {
                "Bold" -> android.graphics.Typeface.BOLD
                "Italic" -> android.graphics.Typeface.ITALIC
                "BoldItalic" -> android.graphics.Typeface.BOLD_ITALIC
                else -> android.graphics.Typeface.NORMAL
            }
            
            val customTypeface = android.graphics.Typeface.create(fontFamilyName, typefaceStyle)
            
            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = layer.textColor
                // Apply ratio scaling so UI font sizes match on target canvas
                textSize = layer.textSize * ratioW
                typeface = android.graphics.Typeface.create(customTypeface, typefaceStyle)
                isAntiAlias = true
                isFilterBitmap = true
                isSubpixelText = true
                isLinearText = true
                letterSpacing = layer.textLetterSpacing // Letter spacing in ems is ratio-independent
                if (layer.textHasShadow) {
                    setShadowLayer(layer.textShadowRadius * ratioW, layer.textShadowDx * ratioW, layer.textShadowDy * ratioW, layer.textShadowColor)
                }
                // Underline and strikethrough
                isUnderlineText = layer.textUnderline
                isStrikeThruText = layer.textStrikethrough
            }
            
            // Apply text transformation
            val transformedText = when (layer.textTransform) {
                "Uppercase" -> layer.textVal.uppercase()
                "Lowercase" -> layer.textVal.lowercase()
                "Capitalize" -> layer.textVal.split(" ").joinToString(" ") { word ->
                    word.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
                }
                else -> layer.textVal
            }
            
            // Apply word highlighting if enabled for caption layers
            val displayedText: CharSequence = if (layer.isCaptionLayer && layer.captionHighlightType != "None" && transformedText.isNotEmpty()) {
                // Only one word is styled; which word comes from the word layer's offset within
                // its caption, as set up by extractAllLayers.
                val spannable = android.text.SpannableString(transformedText)
                // Scale highlighter padding accordingly
                val pH = 5f * ratioW
                val pV = 6f * ratioW
                val r = 3f * ratioW

                // Regex word positions
                val wordMatches = mutableListOf<Triple<String, Int, Int>>()
                // Spans are found by searching forward from the end of the previous match, so
                // repeated words map to successive occurrences: go go yields spans 0..2 and 3..5.
                var searchPos = 0
                val splitResult = Regex("\\s+").split(transformedText)
                for (word in splitResult) {
                    if (word.isNotEmpty()) {
                        val wordIdx = transformedText.indexOf(word, searchPos)
                        if (wordIdx != -1) {
                            searchPos = wordIdx + word.length
                            wordMatches.add(Triple(word, wordIdx, searchPos))
                        }
                    }
                }

                if (wordMatches.isNotEmpty()) {
                    // Offset over caption length, times the word count, gives the index, clamped
                    // into range; without a positive length the first word is used.
                    val index = if (layer.sourceDurationMs > 0) {
                        val progress = layer.mediaStartOffsetMs.toFloat() / layer.sourceDurationMs.toFloat()
                        val i = (progress * wordMatches.size).toInt()
                        i.coerceIn(0, wordMatches.size - 1)
                    } else 0
                    when (layer.captionHighlightType) {
                        "Highlight" -> {
                            // Background color on current word
                            val current = wordMatches[index]
                            spannable.setSpan(
                                RoundedBackgroundSpan(
                                    backgroundColor = layer.captionHighlightColor,
                                    textColor = layer.captionHighlightTextColor,
                                    horizontalPadding = pH,
                                    verticalPadding = pV,
                                    cornerRadius = r
                                ),
                                current.second, current.third,
                                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                        "Color" -> {
                            // Change text color of current word only
                            val current = wordMatches[index]
                            spannable.setSpan(
                                ForegroundColorSpan(layer.captionHighlightTextColor),
                                current.second, current.third,
                                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                        "Reveal" -> {
                            // Dim future words to a quarter of the text alpha
                            if (index < wordMatches.size - 1) {
                                val nextStart = wordMatches[index + 1].second
                                val trans = android.graphics.Color.argb(
                                    (android.graphics.Color.alpha(layer.textColor) * 0.25f).toInt(),
                                    android.graphics.Color.red(layer.textColor),
                                    android.graphics.Color.green(layer.textColor),
                                    android.graphics.Color.blue(layer.textColor)
                                )
                                spannable.setSpan(
                                    ForegroundColorSpan(trans),
                                    nextStart, transformedText.length,
                                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        }
                        "Bounce" -> {
                            // Scale current word and apply text color
                            val current = wordMatches[index]
                            // Enlarges the word by a quarter and recolours it; each word is a
                            // still image, so no motion is drawn here.
                            spannable.setSpan(
                                RelativeSizeSpan(1.25f),
                                current.second, current.third,
                                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            spannable.setSpan(
                                ForegroundColorSpan(layer.captionHighlightTextColor),
                                current.second, current.third,
                                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                }
                spannable
            } else {
                transformedText
            }
            
            // Create StaticLayout with word wrapping
            val maxWidth = (width * 0.9f).toInt()
            val staticLayout = StaticLayout.Builder.obtain(displayedText, 0, displayedText.length, textPaint, maxWidth)
                .setAlignment(alignment)
                .setLineSpacing(0f, layer.textLineHeight)
                .build()
            
            // A background is drawn only for a non-zero colour, sized to the widest line and the
            // layout height plus scaled padding and centred on the canvas.
            if (layer.textBgColor != 0) {
                var maxEffectiveWidth = 0f
                for (i in 0 until staticLayout.lineCount) {
                    maxEffectiveWidth = maxOf(maxEffectiveWidth, staticLayout.getLineWidth(i))
                }
                val totalTextHeight = staticLayout.height.toFloat()
                
                val hPad = layer.textBgPaddingH * ratioW
                val vPad = layer.textBgPaddingV * ratioW
                val cornerR = layer.textBgCornerRadius * ratioW
                
                val rectLeft = (width - maxEffectiveWidth) / 2f - hPad
                val rectTop = (height - totalTextHeight) / 2f - vPad
                val rectRight = (width + maxEffectiveWidth) / 2f + hPad
                val rectBottom = (height + totalTextHeight) / 2f + vPad
                
                val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = layer.textBgColor
                    style = Paint.Style.FILL
                    isAntiAlias = true
                    isFilterBitmap = true
                }
                canvas.drawRoundRect(rectLeft, rectTop, rectRight, rectBottom, cornerR, cornerR, bgPaint)
            }
            
            // Draw outer stroke outline first if enabled
            if (layer.textStrokeWidth > 0f && layer.textStrokeColor != 0) {
                val strokePaint = TextPaint(textPaint).apply {
                    color = layer.textStrokeColor
                    style = Paint.Style.STROKE
                    strokeWidth = layer.textStrokeWidth * ratioW
                    strokeJoin = Paint.Join.ROUND
                    isAntiAlias = true
                    isFilterBitmap = true
                    isSubpixelText = true
                    isLinearText = true
                    clearShadowLayer()
                }
                val strokeLayout = StaticLayout.Builder.obtain(displayedText, 0, displayedText.length, strokePaint, maxWidth)
                    .setAlignment(alignment)
                    .setLineSpacing(0f, layer.textLineHeight)
                    .build()
                
                canvas.save()
                val strokeTx = (width - maxWidth) / 2f
                val strokeTy = (height - strokeLayout.height) / 2f
                canvas.translate(strokeTx, strokeTy)
                strokeLayout.draw(canvas)
                canvas.restore()
            }
            
            canvas.save()
            // Center text layout in the bitmap
            val tx = (width - maxWidth) / 2f
            // Same translation as the stroke pass, so the fill lands exactly on the outline.
            val ty = (height - staticLayout.height) / 2f
            canvas.translate(tx, ty)
            staticLayout.draw(canvas)
            canvas.restore()
        }

        // The file name joins the layer id and the current time. The bitmap is recycled once
        // written, and deleting the file is left to the caller.
        val tempFile = java.io.File(cacheDir, "baked_layer_${layer.id}_${System.currentTimeMillis()}.png")
        FileOutputStream(tempFile).use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        }
        bitmap.recycle()
        return tempFile.absolutePath
    }

    /**
     * Clears the flag if the service is destroyed while a worker thread is still running; the
     * thread itself is not stopped here.
     */
    override fun onDestroy() {
        isExporting = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Closes every descriptor already detached for this export by adopting it back into a
     * ParcelFileDescriptor, skipping -1 slots, then deletes the listed cache files. Errors while
     * closing are ignored so the remaining cleanup still runs.
     */
    private fun releaseExportInputs(fds: IntArray, tempAssetFiles: List<String>) {
        fds.filter { it >= 0 }.forEach { fd ->
            try {
                ParcelFileDescriptor.adoptFd(fd).close()
            } catch (e: Exception) {}
        }
        tempAssetFiles.forEach { File(it).delete() }
    }

    /**
     * Implemented in the loaded native library. All per-layer arrays are built with one entry per
     * layer in the flattened, adjustment-first order; framePassStride is a single count sent with
     * the pass-effect arrays, and the encoded output goes to outFd.
     */
    private external fun nativeStartExport(
        fds: IntArray,
        staticImagePaths: Array<String?>,
        isAdjustment: BooleanArray,
        sourceUris: Array<String?>,
        startTimes: LongArray,
        durations: LongArray,
        offsets: LongArray,
        transitionIds: Array<String?>,
        transitionDurationMss: LongArray,
        transitionAlignments: IntArray,
        transitionTypes: IntArray,
        isOutgoings: BooleanArray,
        incomingTransitionIds: Array<String?>,
        incomingTransitionDurationMss: LongArray,
        incomingTransitionAlignments: IntArray,
        incomingTransitionTypes: IntArray,
        scales: FloatArray,
        rotations: FloatArray,
        opacities: FloatArray,
        positionsX: FloatArray,
        positionsY: FloatArray,
        anchorsX: FloatArray,
        anchorsY: FloatArray,
        // GPU effect timeline
        frameEffectTypes: IntArray,
        frameBlurRadius: FloatArray,
        frameBlurDirX: FloatArray,
        frameBlurDirY: FloatArray,
        frameRepeatEdge: IntArray,
        frameBlurChannels: IntArray,
        frameGBlurRadii: FloatArray,
        frameGBlurDirX: FloatArray,
        frameGBlurDirY: FloatArray,
        frameLBlurRadii: FloatArray,
        frameDigGlitchDisplacement: FloatArray,
        frameDigGlitchContrast: FloatArray,
        frameDigGlitchBlockHeight: FloatArray,
        frameScanGlitchWaviness: FloatArray,
        frameScanGlitchSpeed: FloatArray,
        frameChromaticSplitAmount: FloatArray,
        frameVhsNoiseIntensity: FloatArray,
        frameBenderJitterAmount: FloatArray,
        frameTileWidthScale: FloatArray,
        frameTileHeightScale: FloatArray,
        frameTileMirrorEdges: IntArray,
        // GPU adjustment timeline
        frameBrightness: FloatArray,
        frameContrast: FloatArray,
        frameSaturation: FloatArray,
        frameFilterType: IntArray,
        frameFilterIntensity: FloatArray,
        frameExposure: FloatArray,
        frameShadows: FloatArray,
        frameHighlights: FloatArray,
        frameSharpen: FloatArray,
        frameTemperature: FloatArray,
        frameTint: FloatArray,
        frameWhites: FloatArray,
        frameBlacks: FloatArray,
        // GPU transform timeline
        framePosX: FloatArray,
        framePosY: FloatArray,
        frameScale: FloatArray,
        frameRotation: FloatArray,
        frameOpacity: FloatArray,
        frameAnchorX: FloatArray,
        frameAnchorY: FloatArray,
        frameTargetPosUs: LongArray,
        // GPU pass-phase effects
        framePassEffectTypes: IntArray,
        framePassParam1: FloatArray,
        framePassParam2: FloatArray,
        framePassParam3: FloatArray,
        framePassStride: Int,
        // End GPU timeline
        compWidth: Int,
        compHeight: Int,
        compBgColor: Long,
        width: Int,
        height: Int,
        fps: Int,
        bitrate: Int,
        videoCodec: String,
        exportMode: String,
        outFd: Int,
        projectDurationMs: Long,
        volumes: FloatArray,
        pans: FloatArray,
        fadeInMss: LongArray,
        fadeOutMss: LongArray,
        speeds: FloatArray,
        callback: Any
    )
}
