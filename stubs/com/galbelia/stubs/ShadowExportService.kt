/*
 * Stand-in for the native export encoder behind ExportService.nativeStartExport (library
 * galbelia_core_v2), which is not rebuilt here. It is a Robolectric shadow of
 * com.galbelia.app.service.ExportService (listed in src/test/resources/robolectric.properties,
 * whose instrumentedPackages turn System.loadLibrary into a no-op and the external method into one
 * this shadow implements). It encodes no video or audio: into the output descriptor it writes a
 * text summary of what it was handed, a header with the settings, a line per layer (a static image
 * with its size and its commonest drawn colour) and, unless the mode is audio_only, a line per baked
 * frame with each slot's transform, media time and effect passes. It calls back updateProgress on the service as the frames go by, and leaves the
 * descriptor open, since the service closes it after the call returns.
 */
package com.galbelia.stubs

import android.graphics.BitmapFactory
import android.graphics.Color
import com.galbelia.app.service.ExportService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowService
import java.io.FileDescriptor
import java.io.FileOutputStream

@Implements(ExportService::class)
class ShadowExportService : ShadowService() {

    @Suppress("UNUSED_PARAMETER")
    @Implementation
    protected fun nativeStartExport(
        fds: IntArray, staticImagePaths: Array<String?>, isAdjustment: BooleanArray, sourceUris: Array<String?>,
        startTimes: LongArray, durations: LongArray, offsets: LongArray,
        transitionIds: Array<String?>, transitionDurationMss: LongArray, transitionAlignments: IntArray, transitionTypes: IntArray,
        isOutgoings: BooleanArray, incomingTransitionIds: Array<String?>, incomingTransitionDurationMss: LongArray,
        incomingTransitionAlignments: IntArray, incomingTransitionTypes: IntArray,
        scales: FloatArray, rotations: FloatArray, opacities: FloatArray, positionsX: FloatArray, positionsY: FloatArray,
        anchorsX: FloatArray, anchorsY: FloatArray,
        frameEffectTypes: IntArray, frameBlurRadius: FloatArray, frameBlurDirX: FloatArray, frameBlurDirY: FloatArray,
        frameRepeatEdge: IntArray, frameBlurChannels: IntArray, frameGBlurRadii: FloatArray, frameGBlurDirX: FloatArray,
        frameGBlurDirY: FloatArray, frameLBlurRadii: FloatArray, frameDigGlitchDisplacement: FloatArray,
        frameDigGlitchContrast: FloatArray, frameDigGlitchBlockHeight: FloatArray, frameScanGlitchWaviness: FloatArray,
        frameScanGlitchSpeed: FloatArray, frameChromaticSplitAmount: FloatArray, frameVhsNoiseIntensity: FloatArray,
        frameBenderJitterAmount: FloatArray, frameTileWidthScale: FloatArray, frameTileHeightScale: FloatArray,
        frameTileMirrorEdges: IntArray,
        frameBrightness: FloatArray, frameContrast: FloatArray, frameSaturation: FloatArray, frameFilterType: IntArray,
        frameFilterIntensity: FloatArray, frameExposure: FloatArray, frameShadows: FloatArray, frameHighlights: FloatArray,
        frameSharpen: FloatArray, frameTemperature: FloatArray, frameTint: FloatArray, frameWhites: FloatArray,
        frameBlacks: FloatArray,
        framePosX: FloatArray, framePosY: FloatArray, frameScale: FloatArray, frameRotation: FloatArray,
        frameOpacity: FloatArray, frameAnchorX: FloatArray, frameAnchorY: FloatArray, frameTargetPosUs: LongArray,
        framePassEffectTypes: IntArray, framePassParam1: FloatArray, framePassParam2: FloatArray,
        framePassParam3: FloatArray, framePassStride: Int,
        compWidth: Int, compHeight: Int, compBgColor: Long, width: Int, height: Int, fps: Int, bitrate: Int,
        videoCodec: String, exportMode: String, outFd: Int, projectDurationMs: Long,
        volumes: FloatArray, pans: FloatArray, fadeInMss: LongArray, fadeOutMss: LongArray, speeds: FloatArray,
        callback: Any
    ) {
        // The raw descriptor wrapped on the JVM (whose FileDescriptor keeps it in "fd"); not closed here.
        val out = FileOutputStream(FileDescriptor().also { d ->
            FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.setInt(d, outFd)
        })
        fun line(text: String) = out.write("$text\n".toByteArray())

        line("GALBELIA EXPORT STAND-IN $videoCodec $exportMode ${width}x$height ${fps}fps ${bitrate}bps " +
            "comp ${compWidth}x$compHeight bg #%08X ${projectDurationMs}ms".format(compBgColor))
        val layerCount = fds.size
        for (i in 0 until layerCount) {
            val source = when {
                isAdjustment[i] -> "adjustment"
                staticImagePaths[i] != null -> "image ${describeImage(staticImagePaths[i]!!)}"
                else -> "video fd ${fds[i]} ${sourceUris[i]}"
            }
            line("layer $i $source start ${startTimes[i]} duration ${durations[i]} offset ${offsets[i]} speed ${speeds[i]} " +
                "volume ${volumes[i]} pan ${pans[i]} fade ${fadeInMss[i]}/${fadeOutMss[i]} " +
                "in ${incomingTransitionTypes[i]}/${incomingTransitionDurationMss[i]} out ${transitionTypes[i]}/${transitionDurationMss[i]}")
        }

        val frames = if (layerCount == 0) 0 else frameTargetPosUs.size / layerCount
        var reported = -1
        for (f in 0 until frames) {
            if (exportMode != "audio_only") {
                val slots = (0 until layerCount).joinToString(" |") { i ->
                    val s = f * layerCount + i
                    val passes = (0 until framePassStride).map { framePassEffectTypes[s * framePassStride + it] }.filter { it != 0 }
                    " $i pos ${framePosX[s]},${framePosY[s]} scale ${frameScale[s]} rot ${frameRotation[s]} " +
                        "opacity ${frameOpacity[s]} media ${frameTargetPosUs[s]}us effects $passes"
                }
                line("frame $f ${f * 1000L / fps}ms |$slots")
            }
            val progress = (f + 1) * 100 / frames
            if (progress != reported) {
                reported = progress
                (callback as ExportService).updateProgress(progress)
            }
        }
        out.flush()
    }

    /** Size and the commonest colour among the drawn pixels (every fourth in each direction). */
    private fun describeImage(path: String): String {
        val bitmap = BitmapFactory.decodeFile(path) ?: return "${path.substringAfterLast('/')} unreadable"
        val counts = HashMap<Int, Int>()
        for (y in 0 until bitmap.height step 4) for (x in 0 until bitmap.width step 4) {
            val c = bitmap.getPixel(x, y)
            if (Color.alpha(c) > 0) counts.merge(c, 1, Int::plus)
        }
        val commonest = counts.maxByOrNull { it.value }?.key?.let { "#%08X".format(it) } ?: "empty"
        return "${path.substringAfterLast('/')} ${bitmap.width}x${bitmap.height} $commonest"
    }
}
