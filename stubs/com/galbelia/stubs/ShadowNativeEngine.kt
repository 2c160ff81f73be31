/*
 * Stand-in for the native engine (library galbelia_core_v2), a renderer that is not rebuilt here.
 * It is a Robolectric shadow of com.galbelia.app.native_.NativeEngine (listed in
 * src/test/resources/robolectric.properties, whose instrumentedPackages turn System.loadLibrary
 * into a no-op): it keeps what the app hands the engine and answers from that. It draws nothing.
 * The clock runs on Robolectric's SystemClock, so a test moves it with ShadowSystemClock.advanceBy
 * or ShadowLooper.idleFor. A pixel pick blends, bottom to top, the shapes and static images that
 * cover the point at the current time over the background colour.
 */
package com.galbelia.stubs

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.SystemClock
import com.galbelia.app.native_.NativeEngine
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import kotlin.math.cos
import kotlin.math.sin

@Implements(NativeEngine::class)
class ShadowNativeEngine {
    /** What the engine holds of one layer. */
    class Layer(val id: String) {
        var startMs = 0L
        var durationMs = Long.MAX_VALUE
        var offsetMs = 0L
        /** shapeType, r, g, b, a, shapeW, shapeH */
        var shape: FloatArray? = null
        var staticPath: String? = null
        var videoFd: Int? = null
        /** posX, posY, scale (percent), rotationAngle, opacity (percent), anchorX, anchorY */
        var transform = floatArrayOf(0f, 0f, 100f, 0f, 100f, 0f, 0f)
        /** rotX, rotY, rotZ, depthZ, viewRotX, viewRotY, orbitZoomScale, is3D (1 or 0) */
        var transform3D = FloatArray(8)
        /** The last setPlaybackSpeed. */
        var speed = 1f
        /** The last arguments of each effect and transition call, by the external's name. */
        val effects = mutableMapOf<String, List<Any>>()
    }

    companion object {
        var initialized = false
        /** Held layers in the order they were added. */
        val layers = linkedMapOf<String, Layer>()
        /** The last setLayerOrder: bottom first, top last. */
        var order = listOf<String>()
        var selectedLayerId = ""
        var background = floatArrayOf(0f, 0f, 0f, 1f)
        var compositionSize = intArrayOf(1920, 1080)
        var playing = false
        /** The last arguments of each scene camera, 3D view and grid call, by the external's name. */
        val camera = mutableMapOf<String, List<Any>>()
        private var anchorMs = 0L
        private var anchorUptimeMs = 0L
        private var pick: IntArray? = null

        fun timeMs(): Long = anchorMs + if (playing) SystemClock.uptimeMillis() - anchorUptimeMs else 0L

        private fun moveTo(timeMs: Long) {
            anchorMs = timeMs
            anchorUptimeMs = SystemClock.uptimeMillis()
        }

        /** The colour seen at (x, y), each 0..1 of the frame, as r, g, b in 0..255. */
        fun colourAt(x: Float, y: Float): IntArray {
            val (w, h) = compositionSize.map { it.toFloat() }
            val rgb = background.copyOf(3).map { it * 255f }.toFloatArray()
            val now = timeMs()
            val drawn = layers.keys.filter { it !in order } + order.filter { it in layers }
            for (layer in drawn.map { layers.getValue(it) }) {
                if (now < layer.startMs || now - layer.startMs >= layer.durationMs) continue
                val t = layer.transform
                // The point in the layer's own frame: centred on its position, unrotated, unscaled.
                val dx = x * w - (w / 2 + t[0])
                val dy = y * h - (h / 2 + t[1])
                val rad = Math.toRadians(-t[3].toDouble())
                val lx = (dx * cos(rad) - dy * sin(rad)).toFloat() * 100f / t[2]
                val ly = (dx * sin(rad) + dy * cos(rad)).toFloat() * 100f / t[2]
                val argb = layer.shape?.let { shapeColour(it, lx, ly) }
                    ?: layer.staticPath?.let { imageColour(it, lx / w + 0.5f, ly / h + 0.5f) }
                    ?: continue
                val alpha = argb[0] * t[4] / 100f
                for (i in 0..2) rgb[i] = rgb[i] * (1 - alpha) + argb[i + 1] * 255f * alpha
            }
            return IntArray(3) { Math.round(rgb[it]) }
        }

        /** a, r, g, b in 0..1 when the point is inside: rect by its box, circle and star by their ellipse. */
        private fun shapeColour(s: FloatArray, lx: Float, ly: Float): FloatArray? {
            val nx = lx / (s[5] / 2)
            val ny = ly / (s[6] / 2)
            val inside = if (s[0] == 1f) Math.abs(nx) <= 1 && Math.abs(ny) <= 1 else nx * nx + ny * ny <= 1
            return if (inside) floatArrayOf(s[4], s[1], s[2], s[3]) else null
        }

        /** The image's pixel at (u, v), each 0..1 of the frame it is stretched over. */
        private fun imageColour(path: String, u: Float, v: Float): FloatArray? {
            if (u !in 0f..1f || v !in 0f..1f) return null
            val bitmap = BitmapFactory.decodeFile(path.removePrefix("file://")) ?: return null
            val c = Color.valueOf(bitmap.getPixel((u * (bitmap.width - 1)).toInt(), (v * (bitmap.height - 1)).toInt()))
            return floatArrayOf(c.alpha(), c.red(), c.green(), c.blue())
        }

        /** Calls can come before addLayer (the compositor sends effect values while composing), so any call holds the layer. */
        private fun layer(id: String) = layers.getOrPut(id) { Layer(id) }

        private fun effect(layerId: String, name: String, vararg args: Any) {
            layer(layerId).effects[name] = args.toList()
        }

        @Resetter
        @JvmStatic
        fun reset() {
            initialized = false
            layers.clear()
            order = listOf()
            selectedLayerId = ""
            background = floatArrayOf(0f, 0f, 0f, 1f)
            compositionSize = intArrayOf(1920, 1080)
            playing = false
            camera.clear()
            anchorMs = 0L
            anchorUptimeMs = 0L
            pick = null
        }
    }

    @Implementation
    fun initEngine() {
        initialized = true
    }

    @Implementation
    fun getEngineStatus(): String =
        if (initialized) "stand-in engine ready, ${layers.size} layers" else "stand-in engine not initialized"

    @Implementation
    fun addLayer(layerId: String) {
        layer(layerId)
    }

    @Implementation
    fun removeLayer(layerId: String) {
        layers.remove(layerId)
    }

    @Implementation
    fun setLayerOrder(layerIds: Array<String>) {
        order = layerIds.toList()
    }

    @Implementation
    fun nativeSetSelectedLayerId(layerId: String) {
        selectedLayerId = layerId
    }

    @Implementation
    fun setTrackRange(layerId: String, startMs: Long, durationMs: Long, offsetMs: Long) {
        layer(layerId).apply { this.startMs = startMs; this.durationMs = durationMs; this.offsetMs = offsetMs }
    }

    @Implementation
    fun setShapeParams(layerId: String, shapeType: Int, r: Float, g: Float, b: Float, a: Float, shapeW: Float, shapeH: Float) {
        layer(layerId).shape = floatArrayOf(shapeType.toFloat(), r, g, b, a, shapeW, shapeH)
    }

    @Implementation
    fun setStaticPath(layerId: String, path: String) {
        layer(layerId).staticPath = path
    }

    @Implementation
    fun setVideoPath(layerId: String, fd: Int) {
        layer(layerId).videoFd = fd
    }

    @Implementation
    fun setLayerTransformParams(layerId: String, posX: Float, posY: Float, scale: Float, rotationAngle: Float, opacity: Float, anchorX: Float, anchorY: Float) {
        layer(layerId).transform = floatArrayOf(posX, posY, scale, rotationAngle, opacity, anchorX, anchorY)
    }

    @Implementation
    fun setLayer3DTransformParams(layerId: String, rotX: Float, rotY: Float, rotZ: Float, depthZ: Float, viewRotX: Float, viewRotY: Float, orbitZoomScale: Float, is3D: Boolean) {
        layer(layerId).transform3D = floatArrayOf(rotX, rotY, rotZ, depthZ, viewRotX, viewRotY, orbitZoomScale, if (is3D) 1f else 0f)
    }

    @Implementation
    fun nativeSetSceneCameraPosition(posX: Float, posY: Float, posZ: Float) {
        camera["nativeSetSceneCameraPosition"] = listOf(posX, posY, posZ)
    }

    @Implementation
    fun nativeSetSceneCameraRotation(rotX: Float, rotY: Float, rotZ: Float) {
        camera["nativeSetSceneCameraRotation"] = listOf(rotX, rotY, rotZ)
    }

    @Implementation
    fun nativeSetCamera3DOrbit(rotX: Float, rotY: Float) {
        camera["nativeSetCamera3DOrbit"] = listOf(rotX, rotY)
    }

    @Implementation
    fun nativeSetCamera3DFov(fovDeg: Float) {
        camera["nativeSetCamera3DFov"] = listOf(fovDeg)
    }

    @Implementation
    fun nativeSetCamera3DDoF(focusDistance: Float, apertureBlur: Float) {
        camera["nativeSetCamera3DDoF"] = listOf(focusDistance, apertureBlur)
    }

    /** A reset puts the 3D view back to the engine's own camera: the orbit is dropped. */
    @Implementation
    fun nativeResetCamera3D() {
        camera.remove("nativeSetCamera3DOrbit")
        camera["nativeResetCamera3D"] = listOf()
    }

    @Implementation
    fun nativeSetEnvGridParams(showGrid: Boolean, showAxes: Boolean, gridDensity: Float) {
        camera["nativeSetEnvGridParams"] = listOf(showGrid, showAxes, gridDensity)
    }

    @Implementation
    fun nativeSetAdvCameraParams(autoDamping: Boolean, targetTracking: Boolean, showFrustumCone: Boolean, showClipLabels: Boolean, showCameraGizmo: Boolean) {
        camera["nativeSetAdvCameraParams"] = listOf(autoDamping, targetTracking, showFrustumCone, showClipLabels, showCameraGizmo)
    }

    @Implementation
    fun setPlaybackSpeed(layerId: String, speed: Float) {
        layer(layerId).speed = speed
    }

    @Implementation
    fun setTileParams(layerId: String, widthScale: Float, heightScale: Float, mirrorEdges: Int, offsetX: Float, offsetY: Float) =
        effect(layerId, "setTileParams", widthScale, heightScale, mirrorEdges, offsetX, offsetY)

    @Implementation
    fun setEffectParams(layerId: String, effectType: Int, blurRadius: Float, blurDirX: Float, blurDirY: Float, repeatEdge: Int, blurChannels: Int, brightness: Float, contrast: Float, saturation: Float) =
        effect(layerId, "setEffectParams", effectType, blurRadius, blurDirX, blurDirY, repeatEdge, blurChannels, brightness, contrast, saturation)

    @Implementation
    fun setEffectPasses(layerId: String, effectTypes: IntArray, params1: FloatArray, params2: FloatArray, params3: FloatArray) =
        effect(layerId, "setEffectPasses", effectTypes.toList(), params1.toList(), params2.toList(), params3.toList())

    @Implementation
    fun setFilterAndAdjustParams(layerId: String, filterType: Int, filterIntensity: Float, exposure: Float, shadows: Float, highlights: Float, sharpen: Float, temperature: Float, tint: Float, whites: Float, blacks: Float) =
        effect(layerId, "setFilterAndAdjustParams", filterType, filterIntensity, exposure, shadows, highlights, sharpen, temperature, tint, whites, blacks)

    @Implementation
    fun setChromaticAberrationParams(layerId: String, splitAmount: Float, angle: Float) = effect(layerId, "setChromaticAberrationParams", splitAmount, angle)

    @Implementation
    fun setDigitalGlitchParams(layerId: String, displacement: Float, contrast: Float, blockHeight: Float) = effect(layerId, "setDigitalGlitchParams", displacement, contrast, blockHeight)

    @Implementation
    fun setCcBenderParams(layerId: String, jitterAmount: Float, wiggleFreq: Float, jitterHeight: Float) = effect(layerId, "setCcBenderParams", jitterAmount, wiggleFreq, jitterHeight)

    @Implementation
    fun setVhsStaticParams(layerId: String, noiseIntensity: Float, scanlineIntensity: Float) = effect(layerId, "setVhsStaticParams", noiseIntensity, scanlineIntensity)

    @Implementation
    fun setBoxBlurParams(layerId: String, radius: Float, passes: Int, channels: Int) = effect(layerId, "setBoxBlurParams", radius, passes, channels)

    @Implementation
    fun setLensBlurParams(layerId: String, radius: Float) = effect(layerId, "setLensBlurParams", radius)

    @Implementation
    fun setDirectionalBlurParams(layerId: String, length: Float, angle: Float) = effect(layerId, "setDirectionalBlurParams", length, angle)

    @Implementation
    fun setGaussianBlurParams(layerId: String, radius: Float, dirX: Float, dirY: Float) = effect(layerId, "setGaussianBlurParams", radius, dirX, dirY)

    @Implementation
    fun setScanlineGlitchParams(layerId: String, waviness: Float, speed: Float) = effect(layerId, "setScanlineGlitchParams", waviness, speed)

    @Implementation
    fun setLayerTransitionParams(layerId: String, transitionId: String, durationMs: Long, alignment: Int, transitionType: Int, isOutgoing: Boolean) =
        effect(layerId, "setLayerTransitionParams", transitionId, durationMs, alignment, transitionType, isOutgoing)

    @Implementation
    fun setLayerIncomingTransitionParams(layerId: String, transitionId: String, durationMs: Long, alignment: Int, transitionType: Int) =
        effect(layerId, "setLayerIncomingTransitionParams", transitionId, durationMs, alignment, transitionType)

    @Implementation
    fun setBgColor(r: Float, g: Float, b: Float, a: Float) {
        background = floatArrayOf(r, g, b, a)
    }

    @Implementation
    fun nativeSetCompositionSize(width: Int, height: Int) {
        compositionSize = intArrayOf(width, height)
    }

    @Implementation
    fun play() {
        if (!playing) moveTo(timeMs())
        playing = true
    }

    @Implementation
    fun pause() {
        moveTo(timeMs())
        playing = false
    }

    @Implementation
    fun seek(layerId: String, timeMs: Long) = moveTo(timeMs)

    /** A refresh shows that time, so while paused it moves the clock there. */
    @Implementation
    fun refreshPreview(currentTimeMs: Long) {
        if (!playing) moveTo(currentTimeMs)
    }

    @Implementation
    fun getGlobalTimeUs(): Long = timeMs() * 1000

    @Implementation
    fun requestPixelPick(x: Float, y: Float) {
        pick = colourAt(x, y)
    }

    @Implementation
    fun getPixelPickResult(): IntArray? = pick.also { pick = null }

    /** Captions from the WAV it is handed: one segment per stretch of sound (SoundStretches). */
    @Implementation
    fun transcribeAudio(modelPath: String, wavPath: String, languageCode: String): String =
        SoundStretches.transcribe(modelPath, wavPath)
}
